// Stand-in for the permissions store that com.belsaro.api.FirebaseApi reads, on loopback: serves
// the permissions mapping of stubs/server/data/permissions.json at /permissions.json.
package stubserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class PermissionsStubServer {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    fun start(): PermissionsStubServer {
        server.createContext("/") { exchange ->
            if (exchange.requestMethod == "GET" && exchange.requestURI.path == "/permissions.json") {
                ApiStubServer.send(exchange, 200, ApiStubServer.readData("permissions.json"))
            } else {
                ApiStubServer.send(exchange, 404, ApiStubServer.error("not_found"))
            }
        }
        server.start()
        return this
    }
}
