package com.belsaro.viewmodels

import android.os.Handler
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.Belsaro
import com.belsaro.adapters.PartnerListAdapter.PartnerItem
import com.belsaro.api.Api
import com.belsaro.api.models.AccountListResponse
import com.belsaro.api.models.LinkedItemsResponse
import com.belsaro.helpers.Event

/**
 * Responsible for merging, sorting, and publishing a set of
 * Accounts contained within a user.
 */
class AccountsViewModel : ViewModel() {
    /**
     * A list of accounts to be displayed that is result from the sort operation in this view model.
     */
    val accounts = MutableLiveData<List<PartnerItem>>()

    /**
     * The event that fires when loading the accounts or the data partners has failed.
     */
    val errorEvent = MutableLiveData<Event<Boolean>>()

    /**
     * Whether this view model has loaded accounts.
     */
    var hasLoaded: Boolean = false

    /**
     * A list of available data partners used in conjunction with the user's Belsaro accounts to deduce
     * which accounts already have a connection to Belsaro and which ones do not.
     */
    val providers: List<LinkedItemsResponse.LinkedItem>?
        get() = partners

    private var partners: List<LinkedItemsResponse.LinkedItem>? = null

    /**
     * A response representing the user's accounts on Belsaro.
     */
    private var response: AccountListResponse? = null

    /**
     * Runs the refetches of pollAccounts; cleared with this view model, after which none is scheduled.
     */
    private val handler = Handler()
    private var cleared = false

    override fun onCleared() {
        cleared = true
        handler.removeCallbacksAndMessages(null)
    }

    fun fetchAccounts() {
        Api.instance.getAccounts(
            { loaded ->
                setResponse(loaded)
                onAccountsLoaded()
            },
            { onAccountsFailed() })
    }

    fun sortAndPublish() {
        // Runs only once both the partner list and the accounts response are present; the partner
        // and accounts callbacks both route here, so whichever arrives second triggers the merge.
        if (providers == null || response == null) return

        val dataPartners = Belsaro.instance.config.dataPartners
        val hasDataPartners = dataPartners?.isNotEmpty() == true
        val accountList: List<LinkedItemsResponse.LinkedItem>? =
            if (mergeAccounts()) {
                if (hasDataPartners) {
                    // With configured data partners, items are ordered by status descending, so
                    // any partner with a status comes before partners whose status is null.
                    partners!!.sortedWith(Comparator { a: LinkedItemsResponse.LinkedItem, b: LinkedItemsResponse.LinkedItem -> compareValues(b.status, a.status) })
                } else {
                    // Without configured data partners, linked partners (non-null status) come
                    // first because false sorts before true, then each group is ordered by name.
                    partners!!.sortedWith(compareBy<LinkedItemsResponse.LinkedItem>({ it.status == null }, { it.name }))
                }
            } else partners
        publishProviders(accountList)
        // Polling runs after every publish, so each fetch that still finds a pending connection
        // schedules the next one, 3000 ms later.
        pollAccounts()
    }

    /**
     * Schedules another fetch while any account connection is neither done nor failed.
     */
    private fun pollAccounts() {
        // A response with null results, or one that arrives once the screen is gone, never
        // schedules a refetch.
        if (cleared || response?.results == null) return

        for (result in response!!.results!!) {
            val status = result.availability?.connection?.status
            if (status != "done" && status != "error") {
                // One pending account is enough to schedule a single refetch; the break stops a
                // second fetch being posted for the same response.
                handler.postDelayed({ fetchAccounts() }, 3000)
                break
            }
        }
    }

    /**
     * Returns whether the user has any accounts at all, counted before matching, so it is true
     * even if no account matches a partner.
     */
    private fun mergeAccounts(): Boolean {
        val linkItemsFromAccounts = ArrayList<AccountListResponse.AccountListItem>()
        if (response!!.results != null) {
            linkItemsFromAccounts.addAll(response!!.results!!)
        }
        val linkedAccounts = linkItemsFromAccounts.size > 0
        // Linked fields are cleared first because partners are the same objects on every poll; an
        // account that disappears would otherwise keep its old status.
        partners!!.forEach { item ->
            item.apply {
                status = null
                errorCode = null
                accountId = null
            }
        }

        for (provider in partners!!) {
            if (linkItemsFromAccounts.isNotEmpty()) {
                val linkedItem = linkItemsFromAccounts.find {  i -> i.dataPartner == provider.id}
                if (linkedItem != null) {
                    provider.apply {
                        status = linkedItem.availability?.connection?.status
                        errorCode = linkedItem.availability?.connection?.errorCode
                        accountId = linkedItem.id
                    }
                    // Each account is removed once matched, so it links to at most one partner; a
                    // duplicate partner id is matched only by a later account with the same data
                    // partner.
                    linkItemsFromAccounts.remove(linkedItem)
                }
            }
        }

        return linkedAccounts
    }

    /**
     * Maps a list of [LinkedItemsResponse.LinkedItem]s to [PartnerItem]s and publishes them to
     * [accounts].
     */
    private fun publishProviders(list: List<LinkedItemsResponse.LinkedItem>?) {
        val items = list?.let { linkedItems ->
            linkedItems.map { item ->
                PartnerItem(
                    item.accountId,
                    item.id,
                    item.configuration?.logoUrl ?: "",
                    item.name,
                    item.status ?: "",
                    item.errorCode ?: "",
                    item.type ?: "",
                    item.configuration ?: LinkedItemsResponse.LinkedItem.LinkedItemConfiguration("", null, null),
                    item.isDisabled)
            }
        }
        // A null list publishes null rather than an empty list.
        accounts.value = items
    }

    /**
     * Sets the accounts [AccountListResponse] for this view model.
     */
    private fun setResponse(res: AccountListResponse) {
        this.response = res
    }

    /**
     * Called when the accounts or the data partners have been loaded. The accounts are then
     * merged with the data partners and published.
     */
    private fun onAccountsLoaded() {
        sortAndPublish()
    }

    /**
     * Called when fetching the accounts or the data partners has failed.
     */
    private fun onAccountsFailed() {
        errorEvent.value = Event(true)
    }

    /**
     * Sets the list of [LinkedItemsResponse.LinkedItem] data partners for this view model.
     */
    private fun setProviders(providers: List<LinkedItemsResponse.LinkedItem>?) {
        partners = providers
    }

    /**
     * Keeps the configured data partners in their configured order, or all loaded ones if none are configured.
     */
    class ProvidersLoadedCallback(private val viewModel: AccountsViewModel) : (LinkedItemsResponse) -> Unit {
        override fun invoke(response: LinkedItemsResponse) {
            val partners = response.results

            val dataPartners = Belsaro.instance.config.dataPartners
            // A null or empty configured list means all loaded partners are kept; null results
            // then become an empty list, so sorting still runs.
            val results: List<LinkedItemsResponse.LinkedItem> = if (dataPartners == null || dataPartners.isEmpty()) {
                response.results ?: emptyList()
            } else {
                // Output follows the configured id order, not the server order; any configured id
                // missing from the results throws and aborts the whole callback.
                dataPartners.map { id ->
                    partners?.find { it.id == id }
                        ?: throw TypeCastException("null cannot be cast to non-null type com.belsaro.api.models.LinkedItemsResponse.LinkedItem")
                }
            }
            viewModel.setProviders(results)
            viewModel.onAccountsLoaded()
        }
    }

    class ProvidersErrorCallback(private val viewModel: AccountsViewModel) : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
            viewModel.onAccountsFailed()
        }
    }
}
