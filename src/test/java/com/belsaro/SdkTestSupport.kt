package com.belsaro

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.api.Api
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.ApiStubServer
import stubserver.PermissionsStubServer
import java.time.Duration
import java.util.UUID

/**
 * The stand-in servers, started once; FirebaseApi is pointed at the permissions store before its
 * first use.
 */
object Stubs {
    /**
     * One server for the whole test JVM, on a free port, which is why each test uses a fresh user.
     */
    val api: ApiStubServer = ApiStubServer().start()
    /**
     * Never read, but first access to Stubs runs every initializer, so touching Stubs.api also
     * starts this server and sets the property.
     */
    private val permissions = PermissionsStubServer().start().also {
        System.setProperty("belsaro.permissions.url", it.url)
    }
}

/**
 * The host's listener: each callback is kept as a line.
 */
class RecordingListener : Belsaro.BelsaroResultListener {
    val calls = ArrayList<String>()
    var tokenHandler: ((String) -> Unit)? = null

    override fun onAccountConnected(accountId: String, userId: String) { calls.add("connected $accountId $userId") }
    override fun onAccountRemoved(accountId: String, userId: String) { calls.add("removed $accountId $userId") }
    /**
     * Only the user id is recorded; the token is new on every run.
     */
    override fun onUserCreated(userToken: String, userId: String) { calls.add("user created $userId") }
    override fun onError(error: BelsaroErrorType) { calls.add("error $error") }
    override fun onTokenExpired(handler: (userId: String) -> Unit) {
        calls.add("token expired")
        tokenHandler = handler
    }
    override fun onClose() { calls.add("close") }
}

fun newUser(): String = "user-" + UUID.randomUUID()

/**
 * Runs the main looper until the condition holds, without moving the clock.
 */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/**
 * Moves the clock a second at a time, so the screens' 3 s polls run, until the condition holds.
 */
fun waitPolling(what: String, condition: () -> Boolean) {
    waitUntil(what) {
        // The condition is checked before each step, so the clock never passes the state waited
        // for.
        condition() || run {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            false
        }
    }
}

/**
 * Moves the clock a second at a time for the given seconds, with time for the stand-ins to answer.
 */
fun passSeconds(seconds: Int) = repeat(seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    Thread.sleep(20)
}

/**
 * Starts the SDK as a host app does: init, then startSDK from the host's activity.
 */
class SdkRun(userToken: String?, configure: BelsaroConfig.Builder.() -> Unit = {}) {
    val listener = RecordingListener()
    private val controller: ActivityController<BelsaroMainActivity>
    val activity: BelsaroMainActivity get() = controller.get()

    init {
        val config = BelsaroConfig.Builder()
            .loginWith("demo-plugin-key", Stubs.api.url, userToken)
            .setCallbackListener(listener)
            .apply(configure)
            .build()
        Belsaro.instance.init(config)
        // The SDK's Api outlives one start: forget the user and any unseen token-expired event of
        // an earlier test's start.
        Api.instance.userId = null
        // Reading the event marks it handled, so a new screen does not act on it.
        Api.instance.showTokenExpireError.value?.getContentIfNotHandled()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        Belsaro.instance.startSDK(host)
        // The SDK activity is built from the intent that startSDK fired from the host.
        controller = Robolectric.buildActivity(BelsaroMainActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        // Kept in the companion so close() in @After can reach it.
        started = controller
    }

    /**
     * A configuration change: the activity and its screens are made anew, their view models kept.
     */
    fun recreate() {
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        private var started: ActivityController<BelsaroMainActivity>? = null

        /**
         * Closes the SDK's screens after a test, so that they stop observing the shared Api.
         */
        fun close() {
            // A second call, or one with no start, finds null and does nothing.
            started?.pause()?.stop()?.destroy()
            started = null
        }
    }

    val destination: Int? get() = activity.findNavController(R.id.myNavHostFragment).currentDestination?.id

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun text(id: Int): String = view<TextView>(id).text.toString()

    fun click(id: Int) {
        view<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(id: Int, text: String) {
        view<EditText>(id).setText(text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The rows that the list shows, as "name: status label" (or the two texts given).
     */
    fun rows(nameId: Int = R.id.dataPartnerNameTextView, statusId: Int = R.id.partnerStatusTextView): List<String> {
        val list = view<RecyclerView>(R.id.list)
        // The RecyclerView has no children until measured and laid out; 4000 px of height leaves
        // room for every row of a short list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            "${it.findViewById<TextView>(nameId).text}: ${it.findViewById<TextView>(statusId).text}"
        }
    }

    fun waitForRows(): List<String> {
        waitUntil("the partner list") { destination == R.id.listFragment && rows().isNotEmpty() }
        return rows()
    }

    /**
     * Taps a partner once the permissions mapping, which the login screen needs, has arrived.
     */
    fun tapRow(name: String) {
        waitUntil("the permissions mapping") { activity.viewModel.accountsMap.value != null }
        // Lays the list out so its rows exist as children.
        rows()
        val list = view<RecyclerView>(R.id.list)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.dataPartnerNameTextView).text == name }
            .performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
