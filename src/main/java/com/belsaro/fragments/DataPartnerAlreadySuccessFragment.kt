/*
 * Shows the screen for a data partner account that is already linked, switching between an
 * "extracting_data" look and a finished look. onActivityCreated reads accountStatus from the
 * arguments and wires observers to the activity's selected provider, this fragment's view model
 * (account, deletion, error) and the API's token-expiry flag. It then reloads the account every
 * three seconds through Handler runnables until the status becomes "done". AccountObserver and
 * PartnerStatusObserver write accountStatus and partnerName, and updateUi redraws the buttons and
 * texts from those two fields. The lower button either goes back or opens a remove dialog whose
 * positive button calls deleteAccount, and RemovedObserver navigates away once deletion succeeds.
 */
package com.belsaro.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.models.AccountResponse
import com.belsaro.api.models.LinkedItemsResponse
import com.belsaro.helpers.Event
import com.belsaro.helpers.buildPartnerImageUrl
import com.belsaro.viewmodels.AccountManagementViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

class DataPartnerAlreadySuccessFragment : Fragment() {
    private lateinit var viewModel: AccountManagementViewModel

    /**
     * Starts empty and is set only by PartnerStatusObserver, so texts drawn before the provider
     * emits are formatted with an empty name.
     */
    private var partnerName: String? = ""
    /**
     * Null until read from the arguments, then replaced by each loaded account; updateUi and the
     * lower button treat only "extracting_data" specially, and only "done" stops the reload loop.
     */
    private var accountStatus: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_data_partner_already_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raises the view's z so it is drawn above sibling views with a lower z in the same
        // parent.
        ViewCompat.setTranslationZ(view, 1f)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so account, deleteSucceeded and error are separate from the
        // activity's view model that holds selectedProvider and accountId.
        viewModel = ViewModelProviders.of(this).get(AccountManagementViewModel::class.java)

        // Hide keyboard
        view?.let {
            val imm = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Flag 0 requests no extra hide options; this closes any keyboard still open when this
            // screen appears.
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }

        accountStatus = arguments?.getString("accountStatus")

        (activity as? BelsaroMainActivity)?.viewModel?.selectedProvider?.observe(viewLifecycleOwner, PartnerStatusObserver(this))
        // All observers use viewLifecycleOwner, so they are removed when the view is destroyed and
        // added again for a new view.
        viewModel.account.observe(viewLifecycleOwner, AccountObserver(this))
        viewModel.deleteSucceeded.observe(viewLifecycleOwner, RemovedObserver(this))
        viewModel.error.observe(viewLifecycleOwner, ErrorObserver(this))
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, TokenExpireObserver(this))

        // Draws the first state from the arguments alone, before any account has loaded;
        // requireView is safe here because onViewCreated has already run.
        updateUi()

        // A status of "done" starts no reload. Any other value, including a missing argument
        // (null), schedules a first load after 3000 ms, and AccountObserver keeps the loop going
        // from there.
        if (accountStatus != "done") {
            (activity as? BelsaroMainActivity)?.viewModel?.accountId?.value?.let {
                Handler().postDelayed(DelayedLoad(it, this), 3000)
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener(ToolbarBackClickListener(this))

        requireView().findViewById<View>(R.id.lowerButton).setOnClickListener {
            activity?.let { activity ->
                if (accountStatus == "extracting_data") {
                    activity.onBackPressed()
                    return@setOnClickListener
                }

                (this.activity as? BelsaroMainActivity)?.viewModel?.accountId?.value?.let { accId ->
                    if (Api.instance.userId != null) {
                        showRemoveDialog(this, activity, accId)
                    }
                }
            }
        }

        requireView().findViewById<View>(R.id.upperButton).setOnClickListener {
            // The upper button is labelled update_connection by PartnerStatusObserver and leads to
            // the login screen.
            view?.findNavController()?.navigate(R.id.action_dataPartnerAlreadySuccessFragment_to_dataPartnerLoginFragment)
        }
    }

    private fun updateUi() {
        if (accountStatus == "extracting_data") {
            // A null partner list gives a null count, which is not 1, so the label falls back to
            // success_back.
            val onlyOnePartnerLeft = Belsaro.instance.config.dataPartners?.count() == 1

            requireView().findViewById<View>(R.id.upperButton).visibility = View.GONE
            requireView().findViewById<View>(R.id.lowerButton).findViewById<AppCompatTextView>(R.id.label).text = getString(
                if (onlyOnePartnerLeft) R.string.success_add_another_account else R.string.success_back
            )
            // Uses the company-name format when the config has a company name, otherwise the
            // format with the partner name only.
            requireView().findViewById<AppCompatTextView>(R.id.successTextView).text = Belsaro.instance.config.companyName?.let { companyName ->
                getString(
                    R.string.already_success_extracting_data_with_company,
                    partnerName,
                    companyName
                )
            } ?: kotlin.run {
                getString(R.string.already_success_extracting_data, partnerName)
            }
            requireView().findViewById<AppCompatTextView>(R.id.toolbarTitleTextView).text = getString(R.string.already_success_account_loading)
        } else {
            requireView().findViewById<View>(R.id.upperButton).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.lowerButton).findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.remove_connection)
            requireView().findViewById<AppCompatTextView>(R.id.successTextView).text = getString(R.string.already_success_text, partnerName)
            requireView().findViewById<AppCompatTextView>(R.id.toolbarTitleTextView).text = partnerName
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class DelayedLoad(val accountId: String, val fragment: DataPartnerAlreadySuccessFragment) : Runnable {
        override fun run() {
            fragment.viewModel.loadAccount(accountId)
        }
    }

    /**
     * Same load as DelayedLoad, reached through the observer's fragment; scheduled while the
     * status is extracting_data.
     */
    private class DelayedAccountLoad(val accountId: String, val observer: AccountObserver) : Runnable {
        override fun run() {
            observer.fragment.viewModel.loadAccount(accountId)
        }
    }

    /**
     * Identical load, scheduled when the status is neither extracting_data nor done.
     */
    private class DelayedAccountRetry(val accountId: String, val observer: AccountObserver) : Runnable {
        override fun run() {
            observer.fragment.viewModel.loadAccount(accountId)
        }
    }

    private class ToolbarBackClickListener(val fragment: DataPartnerAlreadySuccessFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.activity?.onBackPressed()
        }
    }

    private class AccountObserver(val fragment: DataPartnerAlreadySuccessFragment) : Observer<AccountResponse> {
        override fun onChanged(account: AccountResponse) {
            // Null if availability, connection or status is missing; null falls into the retry
            // branch below.
            fragment.accountStatus = account.availability?.connection?.status

            // Example: "extracting_data" stores the account, schedules a load in 3 s and redraws.
            // A following "done" stores and redraws with no further load. Any other status only
            // retries, with no UI change.
            if (fragment.accountStatus == "extracting_data") {
                (fragment.activity as? BelsaroMainActivity)?.viewModel?.linkResult?.value = account
                (fragment.activity as? BelsaroMainActivity)?.viewModel?.accountId?.value = account.id

                // A null id schedules nothing, so the reload loop ends without reaching "done".
                account.id?.let {
                    Handler().postDelayed(DelayedAccountLoad(it, this), 3000)
                }

                fragment.updateUi()
            } else if (fragment.accountStatus == "done") {
                (fragment.activity as? BelsaroMainActivity)?.viewModel?.linkResult?.value = account
                (fragment.activity as? BelsaroMainActivity)?.viewModel?.accountId?.value = account.id

                fragment.updateUi()
            } else {
                account.id?.let {
                    Handler().postDelayed(DelayedAccountRetry(it, this), 3000)
                }
            }
        }
    }


    private class PartnerStatusObserver(val fragment: DataPartnerAlreadySuccessFragment) : Observer<LinkedItemsResponse.LinkedItem> {
        override fun onChanged(partner: LinkedItemsResponse.LinkedItem) {
            partner.id?.let {
                loadPartnerLogo(
                    fragment,
                    it
                )
            }
            fragment.partnerName = partner.name

            // updateUi never sets this label, so it is set here once per provider emission.
            fragment.requireView().findViewById<View>(R.id.upperButton).findViewById<AppCompatTextView>(R.id.label).text = fragment.getString(R.string.update_connection)

            // Runs before the disabled block so the block below can override its texts and hide
            // the upper button; swapping the order would undo the disabled look.
            fragment.updateUi()

            if (partner.isDisabled) {
                fragment.requireView().findViewById<ImageView>(R.id.connectedPartnerImageView).setImageResource(R.drawable.ic_block_24dp)
                fragment.requireView().findViewById<View>(R.id.upperButton).visibility = View.GONE
                fragment.requireView().findViewById<AppCompatTextView>(R.id.successTextView).text = fragment.getString(R.string.disabled_partner_label, fragment.partnerName)
            }
        }
    }

    private class ErrorObserver(val fragment: DataPartnerAlreadySuccessFragment) :
        Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>) {
            event.getContentIfNotHandled()?.let {
                // Navigates only when getContentIfNotHandled returns content; a null result does
                // nothing.
                fragment.view?.findNavController()?.navigate(R.id.action_dataPartnerAlreadySuccessFragment_to_errorFragment)
            }
        }
    }

    private class RemovedObserver(val fragment: DataPartnerAlreadySuccessFragment) :
        Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>?) {
            // Like ErrorObserver, each removal navigates once, so a view made again later does not
            // open the removed screen again.
            event?.getContentIfNotHandled()?.let {
                fragment.view?.findNavController()?.navigate(R.id.action_dataPartnerAlreadySuccessFragment_to_successfullyRemovedFragment)
            }
        }
    }

    private class TokenExpireObserver(val fragment: DataPartnerAlreadySuccessFragment) : Observer<Any?> {
        override fun onChanged(value: Any?) {
            // Only a value equal to true navigates; false, null and non-Boolean values are
            // ignored. Nothing marks it handled, so a view created later that observes a value
            // that is still true navigates again.
            if (value == true) {
                fragment.view?.findNavController()?.navigate(R.id.action_dataPartnerAlreadySuccessFragment_to_errorFragment)
            }
        }
    }

    internal class PartnerLogoRequestListener(val fragment: Fragment) : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide go on to update the target itself, here by applying any
            // error drawable.
            return false
        }

        override fun onResourceReady(
            resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean
        ): Boolean {
            // False lets Glide place the loaded drawable into the target as usual.
            return false
        }
    }

    private class RemoveClickListener(val fragment: DataPartnerAlreadySuccessFragment, val accountId: String) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // The outcome is not returned here; this screen sees it through the view model's
            // deleteSucceeded and error observers.
            fragment.viewModel.deleteAccount(accountId)
        }
    }

    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Holds no state, so one shared object serves every dialog; cancel closes the dialog
            // without deleting.
            dialog.cancel()
        }
    }

    companion object {
        /**
         * The dialog is built on the activity context, while its strings are read through the
         * fragment.
         */
        fun showRemoveDialog(
            fragment: DataPartnerAlreadySuccessFragment, activity: FragmentActivity, accountId: String
        ) {
            AlertDialog.Builder(activity)
                .setTitle(fragment.getString(R.string.remove_alert_title))
                .setNegativeButton(fragment.getString(R.string.cancel), CancelClickListener)
                .setPositiveButton(fragment.getString(R.string.remove), RemoveClickListener(fragment, accountId))
                .show()
        }

        fun loadPartnerLogo(fragment: DataPartnerAlreadySuccessFragment, partnerId: String) {
            // Ties the request to the logo view's context, circle-crops the image loaded from the
            // URL built from the partner id, and throws through requireView if the fragment has no
            // view.
            Glide.with(fragment.requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView))
                .load(buildPartnerImageUrl(partnerId))
                .apply(RequestOptions.circleCropTransform())
                .listener(PartnerLogoRequestListener(fragment))
                .into(fragment.requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView))
        }
    }

}
