// Stand-in for the SDK's REST API server, on loopback (JDK HttpServer + Gson), with only the
// endpoints that com.belsaro.api.Api calls. Users, tokens and accounts live in memory; partners,
// plugin keys and each partner's accepted logins come from the data files in stubs/server/data.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ApiStubServer {

    /**
     * A connection; a create or update leaves it "authenticating" until the next read checks it.
     */
    class Account(val id: String, val user: String, val dataPartner: String) {
        var username = ""
        var password = ""
        var status = "authenticating"
        var errorCode: String? = null
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val secret = UUID.randomUUID().toString().toByteArray()
    private val partners = readData("partners.json").asJsonArray
    private val plugins = readData("plugins.json").asJsonObject
    private val logins = readData("logins.json").asJsonObject
    private val users = HashSet<String>()
    val accounts = LinkedHashMap<String, Account>()

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    fun start(): ApiStubServer {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        return this
    }

    /**
     * A JWT-shaped token for a user, signed by this server; exp is in seconds since the epoch.
     */
    @Synchronized
    fun issueToken(user: String, exp: Long = System.currentTimeMillis() / 1000 + 3600): String {
        users.add(user)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString(JsonObject().apply {
            addProperty("user", user)
            addProperty("exp", exp)
        }.toString().toByteArray())
        return "$header.$payload.${encoder.encodeToString(sign("$header.$payload"))}"
    }

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(secret, "HmacSHA256"))
            doFinal(text.toByteArray())
        }

    /**
     * The user of a valid "Bearer" token, or null when it is missing, badly signed or expired.
     */
    private fun userOf(exchange: HttpExchange): String? {
        val parts = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.split(".")
        if (parts == null || parts.size != 3) return null
        val signature = Base64.getUrlEncoder().withoutPadding().encodeToString(sign("${parts[0]}.${parts[1]}"))
        if (signature != parts[2]) return null
        val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        val user = claims.get("user").asString
        return if (claims.get("exp").asLong > System.currentTimeMillis() / 1000 && user in users) user else null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split("/")
        val method = exchange.requestMethod
        try {
            when {
                method == "GET" && path.size == 2 && path[0] == "plugins" -> {
                    val client = plugins.get(path[1]) ?: return send(exchange, 404, error("not_found"))
                    send(exchange, 200, JsonObject().apply { add("client", client) })
                }
                method == "POST" && path == listOf("users", "actions") -> register(exchange)
                method == "GET" && path == listOf("data-partners") -> {
                    val limit = query(exchange)["limit"]?.toInt() ?: partners.size()
                    send(exchange, 200, JsonObject().apply { add("results", JsonArray().apply { partners.take(limit).forEach { add(it) } }) })
                }
                path[0] == "accounts" -> {
                    val user = userOf(exchange) ?: return send(exchange, 401, error("token_not_valid"))
                    accounts(exchange, user, method, path.getOrNull(1))
                }
                else -> send(exchange, 404, error("not_found"))
            }
        } catch (e: Exception) {
            send(exchange, 400, error("bad_request"))
        }
    }

    private fun register(exchange: HttpExchange) {
        val request = body(exchange)
        val client = request.getAsJsonObject("payload")?.get("client")?.asString
        if (request.get("action")?.asString != "register" || plugins.entrySet().none { it.value.asString == client }) {
            return send(exchange, 400, error("bad_request"))
        }
        val user = UUID.randomUUID().toString()
        val result = JsonObject().apply {
            addProperty("token", issueToken(user))
            addProperty("user", user)
        }
        send(exchange, 201, JsonObject().apply { add("result", result) })
    }

    private fun accounts(exchange: HttpExchange, user: String, method: String, id: String?) {
        val account = id?.let { accounts[it] }
        if (id != null && account?.user != user) return send(exchange, 404, error("not_found"))
        when {
            method == "GET" && account == null -> {
                if (query(exchange)["user"] != user) return send(exchange, 403, error("forbidden"))
                val results = JsonArray()
                accounts.values.filter { it.user == user }.forEach { results.add(toJson(read(it))) }
                send(exchange, 200, JsonObject().apply { add("results", results) })
            }
            method == "GET" -> send(exchange, 200, toJson(read(account!!)))
            method == "DELETE" -> {
                accounts.remove(id)
                send(exchange, 204, null)
            }
            method == "POST" && account == null || method == "PUT" && account != null -> {
                val request = body(exchange)
                val dataPartner = request.get("data_partner").asString
                if (request.get("user").asString != user || partners.none { it.asJsonObject.get("id").asString == dataPartner }) {
                    return send(exchange, 400, error("bad_request"))
                }
                val saved = account ?: Account(UUID.randomUUID().toString(), user, dataPartner)
                val credentials = request.getAsJsonObject("credentials")
                saved.username = credentials.get("username").asString
                saved.password = credentials.get("password").asString
                saved.status = "authenticating"
                saved.errorCode = null
                accounts[saved.id] = saved
                send(exchange, if (account == null) 201 else 200, toJson(saved))
            }
            else -> send(exchange, 405, error("method_not_allowed"))
        }
    }

    /**
     * A read moves a connection on: its credentials are checked against the partner's logins, and
     * an accepted one is done on the read after.
     */
    private fun read(account: Account): Account {
        when (account.status) {
            "authenticating" -> {
                val accepted = logins.getAsJsonArray(account.dataPartner)?.any {
                    val login = it.asJsonObject
                    login.get("username").asString == account.username && login.get("password").asString == account.password
                } == true
                account.status = if (accepted) "extracting_data" else "error"
                account.errorCode = if (accepted) null else "invalid_credentials"
            }
            "extracting_data" -> account.status = "done"
        }
        return account
    }

    private fun toJson(account: Account) = JsonObject().apply {
        addProperty("id", account.id)
        addProperty("data_partner", account.dataPartner)
        add("availability", JsonObject().apply {
            add("connection", JsonObject().apply {
                addProperty("status", account.status)
                addProperty("error_code", account.errorCode)
            })
        })
    }

    companion object {
        fun readData(name: String): JsonElement =
            ApiStubServer::class.java.getResourceAsStream("/stubserver/$name")!!.reader().use { JsonParser.parseReader(it) }

        fun error(code: String) = JsonObject().apply { addProperty("code", code) }

        fun body(exchange: HttpExchange): JsonObject =
            JsonParser.parseReader(exchange.requestBody.reader()).asJsonObject

        fun query(exchange: HttpExchange): Map<String, String> =
            exchange.requestURI.query?.split("&")?.associate { it.substringBefore("=") to it.substringAfter("=") } ?: emptyMap()

        fun send(exchange: HttpExchange, status: Int, body: JsonElement?) {
            val bytes = if (body == null || body is JsonNull) ByteArray(0) else Gson().toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
