// The host app's part, run under Robolectric: starts the stand-in servers, builds the config as a
// host app does, calls init and startSDK from its own activity, and prints the list that opens.
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.Belsaro
import com.belsaro.BelsaroConfig
import com.belsaro.BelsaroErrorType
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.ApiStubServer
import stubserver.PermissionsStubServer

/**
 * Robolectric runs the Android classes inside the JVM test, so the host activity and the SDK's
 * views exist without a device.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    /**
     * Prints each callback. onTokenExpired never calls its handler, so a token that expires in
     * this run is not replaced.
     */
    private val listener = object : Belsaro.BelsaroResultListener {
        override fun onAccountConnected(accountId: String, userId: String) = println("host: account $accountId connected for $userId")
        override fun onAccountRemoved(accountId: String, userId: String) = println("host: account $accountId removed for $userId")
        override fun onUserCreated(userToken: String, userId: String) = println("host: user $userId created")
        override fun onError(error: BelsaroErrorType) = println("host: error $error")
        override fun onTokenExpired(handler: (userId: String) -> Unit) = println("host: token expired")
        override fun onClose() = println("host: closed")
    }

    @Test
    fun startTheSdk() {
        // The API server's URL becomes the config's API host below.
        val api = ApiStubServer().start()
        // The permissions server's URL is passed through a system property, set before init and
        // startSDK.
        System.setProperty("belsaro.permissions.url", PermissionsStubServer().start().url)

        val config = BelsaroConfig.Builder()
            .loginWith("demo-plugin-key", api.url)
            .companyName("Example Shop")
            .setCallbackListener(listener)
            .build()
        // setup() takes the activity through create, start and resume, as a launched activity
        // would be.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // init comes before startSDK and before anything uses Api.instance, whose constructor
        // reads the API host from this config.
        Belsaro.instance.init(config)
        Belsaro.instance.startSDK(host)

        // Robolectric launches the activity that startSDK asked for.
        val sdk = Robolectric.buildActivity(BelsaroMainActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val list = sdk.findViewById<RecyclerView>(R.id.list)
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10000 ms. Each turn idles the main looper so posted callbacks and LiveData
        // updates run, then sleeps so the server threads can answer. On time-out the list stays
        // empty and nothing prints.
        while (list.adapter!!.itemCount == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A RecyclerView creates row views only during layout, so the list is measured and laid
        // out at 1080 by 4000 px. Only rows that fit in that height are counted by childCount and
        // printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("row: ${row.findViewById<TextView>(R.id.dataPartnerNameTextView).text} | ${row.findViewById<TextView>(R.id.partnerStatusTextView).text}")
        }
    }
}
