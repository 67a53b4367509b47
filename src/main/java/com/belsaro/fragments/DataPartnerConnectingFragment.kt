/*
 * Waits on a connection attempt. It shows an endlessly repeating progress animation with the
 * chosen partner's name and the subtitle from the activity's view model, then reacts to each
 * account that the activity-scoped AccountManagementViewModel publishes. A waiting status
 * schedules a reload of that account three seconds later, a connected status tells the host and
 * opens the success screen, and a refusal pops back to the login. Results for other screens travel
 * through the main view model's linkResult and accountId. Error events from the view model lead to
 * the error screen.
 */
package com.belsaro.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.models.AccountResponse
import com.belsaro.helpers.Event
import com.belsaro.helpers.ProgressAnimation
import com.belsaro.viewmodels.AccountManagementViewModel
import com.budiyev.android.circularprogressbar.CircularProgressBar

/**
 * Shows the progress of a new or updated connection and polls its account until the partner has
 * accepted or refused the credentials.
 */
class DataPartnerConnectingFragment : Fragment() {

    /**
     * Set in onActivityCreated before the observers are attached, so the observers and DelayedLoad
     * find it initialised.
     */
    private lateinit var viewModel: AccountManagementViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_data_partner_connecting, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to the activity, so this is the same view model the starting screen used, and it
        // keeps its last account after this fragment leaves.
        viewModel = ViewModelProviders.of(requireActivity()).get(AccountManagementViewModel::class.java)
        val mainViewModel = (activity as BelsaroMainActivity).viewModel

        val progressBar = requireView().findViewById<CircularProgressBar>(R.id.circularProgressBar)
        // Each turn lasts 3000 ms and repeats indefinitely.
        progressBar.startAnimation(ProgressAnimation(progressBar).apply {
            duration = 3000
            repeatCount = Animation.INFINITE
        })
        // Null when no provider is selected, which leaves the name empty.
        requireView().findViewById<AppCompatTextView>(R.id.dataPartnerNameTextView).text =
            mainViewModel.selectedProvider.value?.name
        requireView().findViewById<AppCompatTextView>(R.id.subtitleTextView).text = mainViewModel.subtitle.value

        // LiveData hands a new observer its current value, so an account published before this
        // screen opened is handled as soon as the view starts.
        viewModel.account.observe(viewLifecycleOwner, AccountObserver(this))
        viewModel.error.observe(viewLifecycleOwner, ErrorObserver(this))
    }

    /**
     * Holds the id rather than the account, so each run reloads by that id.
     */
    private class DelayedLoad(val accountId: String, val fragment: DataPartnerConnectingFragment) : Runnable {
        override fun run() {
            fragment.viewModel.loadAccount(accountId)
        }
    }

    /**
     * Reloads the account every 3 seconds while the partner is still checking it.
     */
    private class AccountObserver(val fragment: DataPartnerConnectingFragment) : Observer<AccountResponse?> {
        /**
         * A null account, or a status outside the listed ones, matches no branch and does nothing,
         * so no further reload is scheduled.
         */
        override fun onChanged(account: AccountResponse?) {
            val mainViewModel = (fragment.activity as BelsaroMainActivity).viewModel
            when (val status = account?.availability?.connection?.status) {
                "authenticating", "pending", "submitting_2fa", "awaiting_2fa" -> account.id?.let {
                    // For example, a pending status schedules loadAccount for this id 3000 ms
                    // later. If that reload publishes pending again, this observer runs again and
                    // schedules the next reload.
                    Handler().postDelayed(DelayedLoad(it, fragment), 3000)
                }
                "extracting_data", "done" -> {
                    // The host hears of the connection before the screen changes. The status is
                    // passed on under accountStatus, the same key PartnerListFragment uses.
                    Belsaro.instance.config.onBelsaroResultListener.onAccountConnected(account.id!!, Api.instance.userId!!)
                    mainViewModel.linkResult.value = account
                    mainViewModel.accountId.value = account.id
                    fragment.findNavController().navigate(
                        R.id.action_dataPartnerConnectingFragment_to_dataPartnerAlreadySuccessFragment,
                        bundleOf("accountStatus" to status)
                    )
                }
                // Back to the login, which shows the refusal. The retry updates this account.
                "error" -> {
                    mainViewModel.linkResult.value = account
                    mainViewModel.accountId.value = account.id
                    fragment.findNavController().popBackStack()
                }
            }
        }
    }

    private class ErrorObserver(val fragment: DataPartnerConnectingFragment) : Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>) {
            // Only content returned by getContentIfNotHandled navigates; a null return leaves the
            // screen as it is.
            event.getContentIfNotHandled()?.let {
                fragment.findNavController().navigate(R.id.action_dataPartnerConnectingFragment_to_errorFragment)
            }
        }
    }
}
