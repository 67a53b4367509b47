/*
 * Robolectric tests of how the SDK starts: with a valid user token, with no token (a user is then
 * registered on the stub server), with an expired token that the host is asked to replace, and
 * with an unknown plugin key. A final test checks how Api.instance.updateTokenWithUserToken
 * refuses bad tokens. Tokens come from the stub's issueToken, whose exp is in epoch seconds, so
 * now/1000 − 60 is already a minute past. Results are read from the RecordingListener's call lines
 * and the shared Api.instance.userId.
 */
package com.belsaro

import com.belsaro.api.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After
    fun closeSdk() = SdkRun.close()

    /**
     * The order expected when nothing is configured and the user has no accounts. Old Savings
     * shows its maintenance label in place of a type.
     */
    private val allPartners =
        listOf("North Bank: Bank", "Bluewave Mobile: Telecom", "City Power: Utility", "Old Savings: Under maintenance")

    @Test
    fun startsWithTheUserTokenAndShowsTheList() {
        val user = newUser()
        val run = SdkRun(Stubs.api.issueToken(user))

        assertEquals(allPartners, run.waitForRows())
        assertEquals(user, Api.instance.userId)
        // A start with a valid token reports nothing to the host.
        assertEquals(emptyList<String>(), run.listener.calls)
    }

    @Test
    fun startsWithoutATokenByRegisteringAUser() {
        val run = SdkRun(null)

        assertEquals(allPartners, run.waitForRows())
        val user = Api.instance.userId!!
        // Registration reports exactly one callback, and it names the user id that Api now holds.
        assertEquals(listOf("user created $user"), run.listener.calls)
    }

    @Test
    fun anExpiredTokenAsksTheHostForANewOne() {
        val user = newUser()
        val run = SdkRun(Stubs.api.issueToken(user, System.currentTimeMillis() / 1000 - 60))

        waitUntil("the token-expired screen") { run.destination == R.id.tokenExpireFragment }
        // The host first gets the error, then the token-expired callback, and the user id is
        // cleared.
        assertEquals(listOf("error EXPIRED_TOKEN", "token expired"), run.listener.calls)
        assertNull(Api.instance.userId)

        // Calling the stored handler with a fresh token for the same user resumes the start and
        // shows the list.
        run.listener.tokenHandler!!(Stubs.api.issueToken(user))
        assertEquals(allPartners, run.waitForRows())
        assertEquals(user, Api.instance.userId)
    }

    @Test
    fun aRecreatedTokenExpiredScreenDoesNotAskTheHostAgain() {
        val run = SdkRun(Stubs.api.issueToken(newUser(), System.currentTimeMillis() / 1000 - 60))
        waitUntil("the token-expired screen") { run.destination == R.id.tokenExpireFragment }

        // The activity and its screen are rebuilt, yet the host must still have been asked only
        // once.
        run.recreate()
        assertEquals(R.id.tokenExpireFragment, run.destination)
        assertEquals(1, run.listener.calls.count { it == "token expired" })
    }

    @Test
    fun anUnknownPluginKeyIsAServerError() {
        // Only the plugin key differs from a normal start without a token.
        val run = SdkRun(null) { loginWith("no-such-key", Stubs.api.url) }

        waitUntil("the host told") { run.listener.calls.isNotEmpty() }
        assertEquals(listOf("error SERVER_ERROR"), run.listener.calls)
        assertNull(Api.instance.userId)
    }

    @Test
    fun refusesTokensThatAreUnreadableNameNoUserOrHaveExpired() {
        // The SDK is started normally before Api.instance is called directly.
        SdkRun(Stubs.api.issueToken(newUser()))
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // Header and signature are fixed strings, so only the payload changes between the cases.
        fun token(payload: String) = "e30.${encoder.encodeToString(payload.toByteArray())}.sig"

        // The refused cases are: no dot-separated parts at all, a payload with no user, and an exp
        // of 1 second after the epoch, which is long past.
        for (bad in listOf("not-a-token", token("""{"exp":9999999999}"""), token("""{"user":"u","exp":1}"""))) {
            val refused = runCatching { Api.instance.updateTokenWithUserToken(bad) }.isFailure
            assertTrue(bad, refused)
        }
        // The same fixed header and signature are accepted here, so the payload alone decided the
        // refusals above. The user id is taken from its "user" claim.
        Api.instance.updateTokenWithUserToken(token("""{"user":"u","exp":9999999999}"""))
        assertEquals("u", Api.instance.userId)
    }
}
