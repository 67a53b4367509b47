/*
 * Drives the login part of the SDK under Robolectric. Each test opens the SDK through SdkRun with
 * a token that Stubs.api issues for a new user, then taps a partner row and lands on the login. It
 * then types and clicks, and checks the destination, the fields' hints, texts and tints, the host
 * listener's calls and the accounts that Stubs.api keeps. The @After hook closes the run, so each
 * test starts with a fresh SDK; a test that opens several runs closes each one itself before the
 * next.
 */
package com.belsaro

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.NinePatchDrawable
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import com.belsaro.api.Api
import com.belsaro.api.models.TextPair
import com.belsaro.helpers.buildPermissionMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    @After
    fun closeSdk() = SdkRun.close()

    /**
     * configure is passed to SdkRun as a receiver lambda on BelsaroConfig.Builder. The assertion
     * stops the test early if the tap did not open the login.
     */
    private fun openLogin(partner: String, configure: BelsaroConfig.Builder.() -> Unit = {}): SdkRun {
        val run = SdkRun(Stubs.api.issueToken(newUser()), configure)
        run.waitForRows()
        run.tapRow(partner)
        assertEquals(R.id.dataPartnerLoginFragment, run.destination)
        return run
    }

    private fun SdkRun.connect(username: String, password: String) {
        type(R.id.usernameEditText, username)
        type(R.id.passwordEditText, password)
        click(R.id.btnConnect)
    }

    /**
     * The connect button counts as active when its default background view is visible; the tests
     * use this to see that connect would do nothing.
     */
    private fun SdkRun.isActive() = view<View>(R.id.btnConnectDefaultBgView).visibility == View.VISIBLE

    /**
     * The highlight of a field: the colour filter on its background's current nine-patch.
     */
    private fun SdkRun.tint(id: Int) =
        ((view<EditText>(id).background as DrawableWrapper).drawable!!.current as NinePatchDrawable).paint.colorFilter

    /**
     * Builds a filter equal to the one the login sets, so assertEquals compares colour and mode
     * rather than identity. A background of another kind makes the cast chain in tint throw, which
     * also fails the test.
     */
    private fun SdkRun.red() = PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.colorRed), PorterDuff.Mode.SRC_ATOP)

    @Test
    fun connectsAPartnerAndTellsTheHost() {
        val run = openLogin("North Bank")
        run.connect("ann@example.com", "north-secret")
        assertEquals(R.id.dataPartnerConnectingFragment, run.destination)
        assertEquals("ann@example.com", run.text(R.id.subtitleTextView))

        waitPolling("the connected screen") { run.destination == R.id.dataPartnerAlreadySuccessFragment }
        // single fails unless exactly one account belongs to this test's user, so a duplicate
        // create would also fail here.
        val account = Stubs.api.accounts.values.single { it.user == Api.instance.userId }
        assertEquals("northbank", account.dataPartner)
        // Exactly one host call is made: the connection, with the new account's id and user.
        assertEquals(listOf("connected ${account.id} ${Api.instance.userId}"), run.listener.calls)
    }

    @Test
    fun refusedCredentialsReturnToTheLoginWithItsWarning() {
        val run = openLogin("North Bank")
        // The wrong password is refused, so the connecting screen pops back to the login.
        run.connect("ann@example.com", "wrong")

        waitPolling("the login again") { run.destination == R.id.dataPartnerLoginFragment }
        assertEquals(View.VISIBLE, run.view<View>(R.id.warningText).visibility)
        assertEquals(run.activity.getString(R.string.warning_text_email), run.text(R.id.warningText))
        assertEquals(run.red(), run.tint(R.id.usernameEditText))
        assertEquals(run.red(), run.tint(R.id.passwordEditText))
        // A refusal tells the host nothing.
        assertEquals(emptyList<String>(), run.listener.calls)

        // The retry with the right password reaches the connected screen. The back tap then
        // returns to the list, whose row reads North Bank: Connected.
        run.connect("ann@example.com", "north-secret")
        waitPolling("the connected screen") { run.destination == R.id.dataPartnerAlreadySuccessFragment }
        assertEquals("northbank", Stubs.api.accounts.values.single { it.user == Api.instance.userId }.dataPartner)
        run.click(R.id.toolbarBackHolder)
        waitUntil("the list") { run.destination == R.id.listFragment && "North Bank: Connected" in run.rows() }
    }

    @Test
    fun connectDoesNothingWhileTheInactiveBackgroundShows() {
        val run = openLogin("North Bank")
        // An address the login rejects, and then a blank password, each leave connect inactive, so
        // no account is created.
        run.connect("ann@example", "north-secret")
        assertTrue(!run.isActive())
        assertEquals(run.red(), run.tint(R.id.usernameEditText))
        run.connect("ann@example.com", " ")
        assertTrue(!run.isActive())

        assertEquals(R.id.dataPartnerLoginFragment, run.destination)
        assertTrue(Stubs.api.accounts.values.none { it.user == Api.instance.userId })
    }

    @Test
    fun aPhoneLoginChecksTheNumberAndSendsItWithTheCallingCode() {
        val run = openLogin("Bluewave Mobile")
        assertEquals("Phone number", run.view<EditText>(R.id.usernameEditText).hint)
        assertEquals("PIN", run.view<EditText>(R.id.passwordEditText).hint)
        assertEquals("+1", run.text(R.id.callingCodeText))

        run.type(R.id.passwordEditText, "4321")
        // For example, 650 253 has six digits and keeps connect inactive. 6502530000, ten digits,
        // is shown as 650-253-0000 and activates connect.
        run.type(R.id.usernameEditText, "650 253")
        assertTrue(!run.isActive())
        run.type(R.id.usernameEditText, "6502530000")
        assertEquals("650-253-0000", run.text(R.id.usernameEditText))
        assertTrue(run.isActive())
        run.click(R.id.btnConnect)

        waitPolling("the connected screen") { run.destination == R.id.dataPartnerAlreadySuccessFragment }
        // Stored as the calling code followed by the bare digits: +1 and 6502530000 give
        // +16502530000.
        assertEquals("+16502530000", Stubs.api.accounts.values.single { it.user == Api.instance.userId }.username)
    }

    @Test
    fun theCountryPickerSearchesAndSetsTheCallingCode() {
        val run = openLogin("Bluewave Mobile")
        run.type(R.id.usernameEditText, "701234567")
        run.click(R.id.countryFlagImageView)
        assertEquals(R.id.countryListFragment, run.destination)

        // The search swed leaves one row, Sweden with its code.
        run.type(R.id.searchEditText, "swed")
        assertEquals(listOf("Sweden: +46"), run.rows(R.id.countryNameTextView, R.id.phoneCodeTextView))
        run.view<RecyclerView>(R.id.list).getChildAt(0).performClick()
        waitUntil("the login again") { run.destination == R.id.dataPartnerLoginFragment }

        assertEquals("+46", run.text(R.id.callingCodeText))
        // The number typed before, 701234567, is reformatted for the new code as 70 123 45 67.
        assertEquals("70 123 45 67", run.text(R.id.usernameEditText))
    }

    @Test
    fun theConsentTextNamesTheCompanyAndThePermissions() {
        // With a company name the heading names it. The second run sets only permissions and gets
        // the generic heading. The third run hides both consent blocks.
        val named = openLogin("North Bank") { companyName("Example Shop") }
        assertEquals("Example Shop will be able to", named.text(R.id.consentHeading2))
        assertEquals("View past account and future account information. ", named.text(R.id.consentText2))
        // Closed here so the next openLogin starts a new SDK run; the last run is closed by the
        // @After hook.
        SdkRun.close()

        val unnamed = openLogin("North Bank") { permissions(arrayOf("update-contact-info")) }
        assertEquals("The company will be able to", unnamed.text(R.id.consentHeading2))
        assertEquals("Update contact information. ", unnamed.text(R.id.consentText2))
        SdkRun.close()

        val none = openLogin("North Bank") { showUserConsentOptions(false) }
        assertEquals(View.GONE, none.view<View>(R.id.consentOptions).visibility)
        assertEquals(View.GONE, none.view<View>(R.id.consentOptions2).visibility)
    }

    @Test
    fun permissionSentencesListViewsThenUpdates() {
        // Each key maps to a TextPair whose first is its verb and whose second is its name.
        val mapping = mapOf("a" to "view", "b" to "view", "c" to "view", "d" to "update", "e" to "other").mapValues {
            TextPair().apply { first = it.value; second = it.key }
        }
        // Here a, b and c share view and join as "a, b and c", and d has update. e, whose verb is
        // other, yields no sentence. The views come before the updates.
        assertEquals("View a, b and c information. Update d information. ", buildPermissionMessage(arrayOf("a", "b", "c", "d", "e"), mapping))
        // Two names are joined with "and" alone, with no comma.
        assertEquals("View a and b information. ", buildPermissionMessage(arrayOf("a", "b"), mapping))
    }

    @Test
    fun thePrivacyTextOpensTheTermsAndBackReturns() {
        val run = openLogin("North Bank")
        run.click(R.id.dataPartnerPrivacyTextView)
        assertEquals(R.id.termsConditionsFragment, run.destination)
        // Back on the terms screen returns to the login through the activity.
        run.click(R.id.toolbarBackHolder)
        assertEquals(R.id.dataPartnerLoginFragment, run.destination)
    }
}
