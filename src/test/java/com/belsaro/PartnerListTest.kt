/*
 * Robolectric tests of the SDK's partner list, each started through SdkRun against the shared stub
 * API server. They cover row order with and without configured partners, status labels of linked
 * accounts, polling of a pending account and its end once the screens close, search filtering, the
 * error screen reached when the partners call fails, and closing. Each test uses fresh users from
 * newUser, so accounts that other tests leave on the shared server never appear here.
 */
package com.belsaro

import androidx.navigation.findNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.ApiStubServer

@RunWith(RobolectricTestRunner::class)
class PartnerListTest {

    @After
    fun closeSdk() = SdkRun.close()

    /**
     * Puts an account straight into the stub server's map, without going through the SDK. The
     * stub's read only advances "authenticating" and "extracting_data", so a status such as
     * "done", "error", "pending" or "awaiting_2fa" stays exactly as set here until the test
     * changes it.
     */
    private fun account(user: String, partner: String, status: String) =
        ApiStubServer.Account("acc-" + newUser(), user, partner).also {
            it.status = status
            Stubs.api.accounts[it.id] = it
        }

    @Test
    fun configuredPartnersKeepTheirOrderAndLinkedOnesComeFirstOtherwise() {
        val configured = SdkRun(Stubs.api.issueToken(newUser())) { dataPartners(arrayOf("citypower", "northbank")) }
        // With partners configured, only those two rows appear, in the configured order.
        assertEquals(listOf("City Power: Utility", "North Bank: Bank"), configured.waitForRows())

        val user = newUser()
        account(user, "citypower", "done")
        account(user, "bluewave", "error")
        val linked = SdkRun(Stubs.api.issueToken(user))
        // Without configuration all four partners are listed. The expected order puts the user's
        // two accounts (error, then connected) before the unlinked partners.
        assertEquals(
            listOf("Bluewave Mobile: Error", "City Power: Connected", "North Bank: Bank", "Old Savings: Under maintenance"),
            linked.waitForRows()
        )
    }

    @Test
    fun aPendingAccountIsPolledUntilTheListCloses() {
        val user = newUser()
        val account = account(user, "citypower", "pending")
        val run = SdkRun(Stubs.api.issueToken(user))
        assertEquals("City Power: Connecting...", run.waitForRows().first())
        // The stub's read does not advance awaiting_2fa, so the new label can only come from a
        // later poll that fetches it again. waitPolling moves the clock a second at a time so the
        // 3 s poll gets to run.
        account.status = "awaiting_2fa"
        waitPolling("the next poll") { "City Power: Need to update" in run.rows() }
        SdkRun.close()

        // A read would now move the account on to done.
        account.status = "extracting_data"
        // Ten simulated seconds span more than three 3 s poll intervals, so an unchanged status
        // shows that no read reached the server after close.
        passSeconds(10)
        assertEquals("extracting_data", account.status)
    }

    @Test
    fun searchFiltersByName() {
        val run = SdkRun(Stubs.api.issueToken(newUser()))
        run.waitForRows()

        run.type(R.id.searchEditText, "bank")
        assertEquals(listOf("North Bank: Bank"), run.rows())
        run.type(R.id.searchEditText, "")
        // An empty query brings back all four partners.
        assertEquals(4, run.rows().size)
    }

    @Test
    fun aFailingPartnersCallOpensTheErrorScreenWhoseButtonsGoBackOrClose() {
        // The configured id names no partner, and the test expects that start to end on the error
        // screen.
        val run = SdkRun(Stubs.api.issueToken(newUser())) { dataPartners(arrayOf("no-such-partner")) }
        waitUntil("the error screen") { run.destination == R.id.errorFragment }

        // Try again goes back to the list, which asks for the partners again.
        val visited = ArrayList<Int>()
        // NavController calls a newly added listener at once with the current destination. That is
        // why the expected list starts with errorFragment before the moves that Try again causes.
        run.activity.findNavController(R.id.myNavHostFragment).addOnDestinationChangedListener { _, destination, _ ->
            visited.add(destination.id)
        }
        run.click(R.id.btnTryAgain)
        waitUntil("the error screen again") { visited == listOf(R.id.errorFragment, R.id.listFragment, R.id.errorFragment) }
        // Close works the same from the error screen as from the list: the activity finishes and
        // the host gets only onClose.
        run.click(R.id.successToolbarCloseHolder)
        assertTrue(run.activity.isFinishing)
        assertEquals(listOf("close"), run.listener.calls)
    }

    @Test
    fun closeFinishesAndTellsTheHost() {
        val run = SdkRun(Stubs.api.issueToken(newUser()))
        // The list must be showing before the close holder is clicked.
        run.waitForRows()

        run.click(R.id.successToolbarCloseHolder)
        assertTrue(run.activity.isFinishing)
        assertEquals(listOf("close"), run.listener.calls)
    }
}
