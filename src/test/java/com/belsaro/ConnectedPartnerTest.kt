/*
 * Covers a partner the user has already connected. Each test seeds Stubs.api with an account of
 * this test's user, opens the SDK with that user's token and taps the partner's row, expecting the
 * connected screen instead of the login. From there the tests remove the connection, cancel a
 * removal, update the credentials, follow the polling of an account still authenticating, and show
 * a disabled partner. They check screen texts, the stored accounts and the host listener's calls.
 */
package com.belsaro

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import com.belsaro.api.Api
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.ApiStubServer

@RunWith(RobolectricTestRunner::class)
class ConnectedPartnerTest {

    @After
    fun closeSdk() = SdkRun.close()

    /**
     * JUnit makes a new instance for each test, so each test has its own user and sees only its
     * own accounts.
     */
    private val user = newUser()

    /**
     * An account of this test's user at a partner, kept by the API stand-in.
     */
    private fun account(partner: String, status: String, username: String = "ann@example.com", password: String = "north-secret") =
        ApiStubServer.Account("acc-" + newUser(), user, partner).also {
            it.status = status
            it.username = username
            it.password = password
            Stubs.api.accounts[it.id] = it
        }

    private fun openConnected(partner: String, configure: BelsaroConfig.Builder.() -> Unit = {}): SdkRun {
        val run = SdkRun(Stubs.api.issueToken(user), configure)
        run.waitForRows()
        run.tapRow(partner)
        // Fails unless the row opened the connected screen, which PartnerListFragment does only
        // for an account whose status is not error.
        assertEquals(R.id.dataPartnerAlreadySuccessFragment, run.destination)
        return run
    }

    /**
     * Each button is a container, and its text sits in a child with the id label.
     */
    private fun SdkRun.label(buttonId: Int) = view<View>(buttonId).findViewById<android.widget.TextView>(R.id.label).text.toString()

    @Test
    fun removesAConnectionAndTellsTheHost() {
        val account = account("northbank", "done")
        val run = openConnected("North Bank")
        assertEquals("North Bank", run.text(R.id.toolbarTitleTextView))
        assertEquals("Your North Bank account is connected.", run.text(R.id.successTextView))

        run.click(R.id.lowerButton)
        // The positive button of the confirmation dialog confirms the removal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the removed screen") { run.destination == R.id.successfullyRemovedFragment }
        // The host hears of the removal with the account id and this user.
        assertEquals(listOf("removed ${account.id} $user"), run.listener.calls)

        run.click(R.id.toolbarBackHolder)
        // Back from the removed screen returns to the list, whose row no longer shows the
        // connection.
        waitUntil("the list without the connection") { run.destination == R.id.listFragment && "North Bank: Bank" in run.rows() }
        assertEquals(emptyList<ApiStubServer.Account>(), Stubs.api.accounts.values.filter { it.user == user })
    }

    @Test
    fun cancellingTheRemovalKeepsTheAccount() {
        val account = account("northbank", "done")
        val run = openConnected("North Bank")

        run.click(R.id.lowerButton)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Runs the pending main-thread work, so anything the cancel started would show before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(R.id.dataPartnerAlreadySuccessFragment, run.destination)
        // The stored account still equals the seeded one, so nothing removed or replaced it.
        assertEquals(account, Stubs.api.accounts[account.id])
        assertEquals(emptyList<String>(), run.listener.calls)
    }

    @Test
    fun updatingAConnectionSendsTheCredentialsAgainWithPut() {
        val account = account("northbank", "done", password = "old-password")
        val run = openConnected("North Bank")
        assertEquals("Update connection", run.label(R.id.upperButton))

        run.click(R.id.upperButton)
        assertEquals(R.id.dataPartnerLoginFragment, run.destination)
        run.type(R.id.usernameEditText, "ann@example.com")
        run.type(R.id.passwordEditText, "north-secret")
        run.click(R.id.btnConnect)

        waitPolling("the connected screen") { run.destination == R.id.dataPartnerAlreadySuccessFragment }
        // There is still one account, the seeded one, now holding the new password, so the update
        // changed it in place rather than creating another.
        assertEquals(listOf(account), Stubs.api.accounts.values.filter { it.user == user })
        assertEquals("north-secret", account.password)
        assertEquals(listOf("connected ${account.id} $user"), run.listener.calls)
    }

    @Test
    fun pollsWhileTheDataIsExtractedAndStopsAtDone() {
        // The list's read finds the credentials good: the data is being extracted.
        val account = account("northbank", "authenticating")
        val run = openConnected("North Bank") { companyName("Example Shop") }
        // An authenticating account opened from the list shows as extracting, and the text names
        // the company set in configure.
        assertEquals("Extracting data", run.text(R.id.toolbarTitleTextView))
        assertEquals("Your North Bank account is connected. Example Shop is extracting its data.", run.text(R.id.successTextView))
        assertEquals(Api.instance.userId, user)

        waitPolling("done") { run.text(R.id.toolbarTitleTextView) == "North Bank" }
        assertEquals("Remove connection", run.label(R.id.lowerButton))

        // Nothing reads the account any more, so a change on the server stays unseen.
        account.status = "authenticating"
        // Ten seconds pass, yet neither the account's status nor the title changes.
        passSeconds(10)
        assertEquals("authenticating", account.status)
        assertEquals("North Bank", run.text(R.id.toolbarTitleTextView))
    }

    @Test
    fun aDisabledPartnerShowsItsLabelAndNoUpdate() {
        account("oldsavings", "done")
        val run = openConnected("Old Savings")

        assertEquals("Old Savings is disabled for now.", run.text(R.id.successTextView))
        // No update is offered for a disabled partner.
        assertEquals(View.GONE, run.view<View>(R.id.upperButton).visibility)
    }
}
