/*
 * Builds the start screen's list and routes a tap on it. Loading starts either when the activity's
 * ready flag turns true or at once when a user is already known. The activity-scoped
 * AccountsViewModel publishes the rows, and AccountsObserver copies them into the adapter. The
 * adapter is a field, so its rows and search query survive a rebuilt view, and every list change
 * or keystroke reapplies the filter. Errors and expired tokens each navigate to their own screen.
 */
package com.belsaro.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.adapters.PartnerListAdapter
import com.belsaro.api.Api
import com.belsaro.helpers.Event
import com.belsaro.helpers.setupClearButton
import com.belsaro.helpers.toolbarTransition
import com.belsaro.viewmodels.AccountsViewModel

/**
 * The start screen: the data partners merged with the user's accounts, with a search by name.
 */
class PartnerListFragment : Fragment() {

    /**
     * Shared with the activity, so hasLoaded and the providers outlast this fragment's view.
     */
    private lateinit var viewModel: AccountsViewModel
    /**
     * Created with the fragment, not the view; onActivityCreated attaches it to each new
     * RecyclerView.
     */
    private val adapter = PartnerListAdapter { partner -> onPartnerSelected(partner) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_partner_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(requireActivity()).get(AccountsViewModel::class.java)
        val mainViewModel = (activity as BelsaroMainActivity).viewModel

        // All four observers use the view's lifecycle, so they stop with the view and are added
        // afresh when it is rebuilt.
        viewModel.accounts.observe(viewLifecycleOwner, AccountsObserver(this))
        viewModel.errorEvent.observe(viewLifecycleOwner, NavigateOnEventObserver(this, R.id.action_listFragment_to_errorFragment))
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, NavigateOnEventObserver(this, R.id.action_listFragment_to_tokenExpireFragment))
        mainViewModel.ready.observe(viewLifecycleOwner, ReadyObserver(this))
        // A token applied through the token-expired screen makes the user known without ready.
        if (mainViewModel.ready.value == null && Api.instance.userId != null) loadAccounts()

        val searchEditText = requireView().findViewById<AppCompatEditText>(R.id.searchEditText)
        searchEditText.addTextChangedListener(SearchTextWatcher(this))
        searchEditText.setupClearButton(toolbarTransition.invoke(requireView().findViewById<ConstraintLayout>(R.id.partnerListView)))

        requireView().findViewById<ConstraintLayout>(R.id.successToolbarCloseHolder).setOnClickListener {
            activity?.finish()
        }

        requireView().findViewById<RecyclerView>(R.id.list).run {
            layoutManager = LinearLayoutManager(context)
            // this@PartnerListFragment selects the fragment's field, since adapter alone names the
            // RecyclerView's own property inside run.
            adapter = this@PartnerListFragment.adapter
        }
    }

    /**
     * The partners are loaded until a list is published; the accounts each time the list shows.
     */
    private fun loadAccounts() {
        // hasLoaded is set only in AccountsObserver, so a partner request that failed is sent
        // again on the next call.
        if (!viewModel.hasLoaded) {
            Api.instance.getDataPartners(
                AccountsViewModel.ProvidersLoadedCallback(viewModel),
                AccountsViewModel.ProvidersErrorCallback(viewModel)
            )
        }
        viewModel.fetchAccounts()
    }

    private fun filter(query: String) {
        // The raw query is kept, null when blank, so AccountsObserver can reapply it after a
        // reload.
        adapter.filterQuery = if (query.isBlank()) null else query
        adapter.filteredPartners.clear()
        // Matching trims the query and ignores case. For example, "  north " keeps North Bank, and
        // a blank query matches every name, so all partners show.
        adapter.filteredPartners.addAll(adapter.partners.filter { it.partnerName.contains(query.trim(), true) })
        // Rebinds every row, since the filtered list is replaced as a whole.
        adapter.notifyDataSetChanged()
    }

    /**
     * A partner with a working account opens its connection; any other opens the login.
     */
    private fun onPartnerSelected(partner: PartnerListAdapter.PartnerItem) {
        val mainViewModel = (activity as BelsaroMainActivity).viewModel
        // Null when the providers are not loaded or none has this id.
        mainViewModel.selectedProvider.value = viewModel.providers?.find { it.id == partner.partnerId }
        mainViewModel.accountId.value = partner.accountId
        // Clears an account result left by an earlier attempt, so it does not carry into the next
        // screen.
        mainViewModel.linkResult.value = null

        // For example, an account with status done opens the connected screen with done as
        // accountStatus. An account with status error, or no account at all, opens the login.
        if (partner.accountId != null && partner.partnerStatus != "error") {
            findNavController().navigate(
                R.id.action_listFragment_to_dataPartnerAlreadySuccessFragment,
                bundleOf("accountStatus" to partner.partnerStatus)
            )
        } else {
            findNavController().navigate(R.id.action_listFragment_to_dataPartnerLoginFragment)
        }
    }

    private class ReadyObserver(private val fragment: PartnerListFragment) : Observer<Boolean> {
        override fun onChanged(ready: Boolean?) {
            // False and null are ignored. A load happens each time true is set, and again when the
            // view is rebuilt while ready is true.
            if (ready == true) fragment.loadAccounts()
        }
    }

    private class AccountsObserver(private val fragment: PartnerListFragment) :
        Observer<List<PartnerListAdapter.PartnerItem>> {
        override fun onChanged(partners: List<PartnerListAdapter.PartnerItem>?) {
            // Set on the first list, even an empty or null one, which stops later partner
            // requests.
            fragment.viewModel.hasLoaded = true
            // A copy, so later changes to the published list do not reach the adapter.
            fragment.adapter.partners = ArrayList(partners ?: emptyList())
            // Reapplies the current search, so a reload keeps the list filtered.
            fragment.filter(fragment.adapter.filterQuery ?: "")
        }
    }

    /**
     * One class serves both the error event and the token-expired event, each with its own
     * navigation action.
     */
    private class NavigateOnEventObserver(private val fragment: PartnerListFragment, private val actionId: Int) :
        Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>) {
            event.getContentIfNotHandled()?.let {
                fragment.findNavController().navigate(actionId)
            }
        }
    }

    private class SearchTextWatcher(private val fragment: PartnerListFragment) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        /**
         * Filters on each change, with the full current text.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            fragment.filter(s.toString())
        }
        override fun afterTextChanged(s: Editable?) {}
    }
}
