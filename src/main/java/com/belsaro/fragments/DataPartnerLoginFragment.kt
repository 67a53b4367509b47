/*
 * Shows the sign-in form for one data partner and sends the typed credentials as an account
 * request. Activity-scoped view models feed it. The selected provider decides whether the username
 * is a phone number and sets the hints, logo and partner id. The selected country sets the calling
 * code, flag and number format, and the accounts map drives the consent text. Error and
 * token-expiry events navigate away. A connect click builds the username, adding the calling code
 * for phone logins, calls putAccount or postAccount, then navigates to the connecting screen. The
 * companion helpers take the fragment as an argument, so the nested listener and observer classes,
 * which keep only that reference, can reach its state.
 */
package com.belsaro.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.adapters.CountryListAdapter
import com.belsaro.api.Api
import com.belsaro.api.models.LinkedItemsResponse
import com.belsaro.api.models.TextPair
import com.belsaro.api.request.AccountRequest
import com.belsaro.helpers.EditTextWithPasteListener
import com.belsaro.helpers.Event
import com.belsaro.helpers.buildPermissionMessage
import com.belsaro.helpers.buildFlagUrl
import com.belsaro.helpers.buildPartnerImageUrl
import com.belsaro.helpers.getUnmappedPermissions
import com.belsaro.viewmodels.AccountErrorCallback
import com.belsaro.viewmodels.AccountManagementViewModel
import com.belsaro.viewmodels.AccountSuccessCallback
import com.belsaro.viewmodels.CountryViewModel
import com.belsaro.viewmodels.LinkViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import kotlinx.android.synthetic.main.fragment_data_partner_login.*

class DataPartnerLoginFragment : Fragment() {

    // Each of the three models comes from the hosting activity's provider, so values set by other
    // screens of that activity, such as a country choice, reach this screen through the observers
    // registered in onActivityCreated.
    private lateinit var countryModel: CountryViewModel
    private lateinit var viewModel: AccountManagementViewModel
    private lateinit var mainActivityModel: LinkViewModel

    // Empty until LinkResultObserver copies the selected partner's id. submitLogin sends whatever
    // it holds at that moment.
    private var dataPartnerId: String = ""

    private val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

    // True when the partner's username type is "phone". It turns on the flag and calling-code
    // views, paste stripping, reformatting on a country change and the calling-code prefix in
    // submitLogin.
    var isPhoneLogin: Boolean = false
    var lastInput: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_data_partner_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raises the whole view by 1 on the z axis, so it draws above sibling views at the default
        // elevation.
        ViewCompat.setTranslationZ(view, 1f)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)
        view?.also { hideKeyboard(it) }

        viewModel = activity!!.run {
            ViewModelProviders.of(this).get(AccountManagementViewModel::class.java)
        }

        countryModel = activity!!.run {
            ViewModelProviders.of(this).get(CountryViewModel::class.java)
        }

        mainActivityModel =
            ViewModelProviders.of(activity as BelsaroMainActivity).get(LinkViewModel::class.java)

        // Clears the shared account and deleted flag before any observer is attached, so this
        // screen starts from a known state.
        viewModel.account.value = null
        viewModel.deletedFlag.value = false

        (activity as? BelsaroMainActivity)?.viewModel?.selectedProvider?.observe(viewLifecycleOwner, LinkResultObserver(this))
        // Every observer is bound to the view lifecycle. Each one stops when the view is destroyed
        // and receives the current value only once the view is started.
        countryModel.selectedCountry.observe(viewLifecycleOwner, CountryObserver(this))
        mainActivityModel.accountsMap.observe(viewLifecycleOwner, AccountsMapObserver(this))
        viewModel.error.observe(viewLifecycleOwner, ErrorObserver(this))

        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, TokenExpireObserver(this))

        // When the current link result reports connection status "error", both fields turn red and
        // a warning appears. Any other status, or no result at all, leaves the form as laid out.
        val linkResult = (activity as? BelsaroMainActivity)?.viewModel?.linkResult?.value
        val errorCode = linkResult?.availability?.connection?.errorCode
        val status = linkResult?.availability?.connection?.status
        if (status == "error") {
            highlightUsernameError()
            highlightPasswordError()

            warningText.visibility = View.VISIBLE

            // Moves the phone input block to 30dp below the now visible warning. applyDimension
            // converts dp to pixels, so at a density of 2.0 the margin is 60 px.
            val set = ConstraintSet()
            set.clone(partnerHolder)
            set.connect(
                R.id.phoneEditLayout,
                ConstraintSet.TOP,
                R.id.warningText,
                ConstraintSet.BOTTOM,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    30f,
                    resources.displayMetrics
                ).toInt()
            )

            set.applyTo(partnerHolder)

            val partnerTextName =
                (activity as? BelsaroMainActivity)?.viewModel?.selectedProvider?.value?.name

            // Credential errors get wording for phone or email. The MFA codes and every other code
            // get the MFA text with the partner name, which is null if no provider is selected.
            // isPhoneLogin still holds its current value here, false on a fresh instance, because
            // the observers above have not delivered yet.
            when (errorCode) {
                "authenticating",
                "invalid_credentials",
                "invalid_auth" ->
                    if (isPhoneLogin) {
                        warningText.text = getString(R.string.warning_text_phone)
                    } else {
                        warningText.text = getString(R.string.warning_text_email)
                    }
                "submitting_2fa",
                "invalid_mfa" ->
                    warningText.text = getString(R.string.warning_text_mfa, partnerTextName)
                else ->
                    warningText.text = getString(R.string.warning_text_mfa, partnerTextName)
            }
        }


        // Runs once here and again from AccountsMapObserver whenever the accounts map changes.
        applyConsentOptions()

        btnConnect.setOnClickListener(ConnectClickListener(this))
        countryFlagImageView.setOnClickListener(FlagClickListener(this))
        // Underlines the phrase inside the privacy text and makes the whole text open the terms
        // screen.
        underlineText(dataPartnerPrivacyTextView, getString(R.string.data_partner_privacy_underlined_text))
        toolbarBackHolder.setOnClickListener(BackClickListener(this))

        usernameEditText?.setOnCutCopyPasteListener(UsernamePasteListener(this))
        usernameEditText?.addTextChangedListener(PhoneFormatWatcher(this))

        passwordEditText?.addTextChangedListener(ButtonStateWatcher(this))
    }

    // Formats in international style, then cuts off the "+" and the calling code. For calling code
    // 44, "+44 20 7946 0000" loses "+44", three characters, and the trim leaves "20 7946 0000".
    private fun formatNationalNumber(number: Phonenumber.PhoneNumber): String = phoneUtil.format(
        number,
        PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
    ).substring("+${number.countryCode}".length).trim()


    // Shows the consent blocks only when the config asks for them. When the accounts map is
    // present, every configured permission must be mapped, or an Error naming the unmapped ones is
    // thrown. The second block's text is built from the permissions and that map.
    private fun applyConsentOptions() {
        if (Belsaro.instance.config.showUserConsentOptions) {
            val configCompanyName = Belsaro.instance.config.companyName
            // A null or empty configured name falls back to "the company" in the texts below.
            val companyName = if (configCompanyName?.isNotEmpty() == true) configCompanyName else "the company"
            val permissions = Belsaro.instance.config.permissions

            Log.d("OPA", "permissionsMapping: " + mainActivityModel.accountsMap.value)
            Log.d("OPA", "permissions: $permissions")
            Log.d(
                "OPA",
                "permissionsMappingClear: ${(mainActivityModel.accountsMap.value == null) || mainActivityModel.accountsMap.value!!.isEmpty()}"
            )

            var permissionMapping = mainActivityModel.accountsMap.value

            if (permissionMapping != null) {

                val invalidPerm: List<String> = getUnmappedPermissions(
                    permissionMapping,
                    permissions
                )

                Log.d("OPA", "invalidPerm:" + invalidPerm.toString())

                if (invalidPerm.isNotEmpty()) throw Error("Invalid permissions: $invalidPerm")
            }

            consentText2.text =
                buildPermissionMessage(permissions, permissionMapping!!)
            Log.d(
                "OPA",
                "permtext:" + buildPermissionMessage(permissions, permissionMapping)
            )

            consentOptions.visibility = View.VISIBLE
            consentOptions2.visibility = View.VISIBLE
            consentHeading1.text = getString(R.string.user_consent_option_heading1)
            // capitalize raises only the first character of the formatted heading.
            consentHeading2.text =
                getString(R.string.user_consent_option_heading2, companyName).capitalize()
            consentText1.text =
                getString(R.string.user_consent_option_text1, companyName)
        } else {
            // With consent turned off, both blocks leave the layout and the accounts map is not
            // read.
            consentOptions.visibility = View.GONE
            consentOptions2.visibility = View.GONE
        }
    }

    /**
     * The login layout's view look-up, for the watchers.
     */
    fun findViewCached(id: Int): View = requireView().findViewById(id)

    // Tints the field background red with SRC_ATOP. The focus methods below use the same filter
    // with the accent colour, and each call replaces the previous filter. Nothing happens while
    // the fragment has no context.
    fun highlightUsernameError() {
        context?.let {
            val color = ContextCompat.getColor(it, R.color.colorRed)
            usernameEditText.background.setColorFilter(
                color,
                PorterDuff.Mode.SRC_ATOP
            )
        }
    }

    fun highlightPasswordError() {
        context?.let {
            val color = ContextCompat.getColor(it, R.color.colorRed)
            passwordEditText.background.setColorFilter(
                color,
                PorterDuff.Mode.SRC_ATOP
            )
        }
    }

    fun highlightUsernameFocus() {
        context?.let {
            val color = ContextCompat.getColor(it, R.color.colorAccent)
            usernameEditText.background.setColorFilter(
                color,
                PorterDuff.Mode.SRC_ATOP
            )
        }
    }

    fun highlightPasswordFocus() {
        context?.let {
            val color = ContextCompat.getColor(it, R.color.colorAccent)
            passwordEditText.background.setColorFilter(
                color,
                PorterDuff.Mode.SRC_ATOP
            )
        }
    }

    // Adds "+" and the selected calling code in front of the input, then lets findNumbers pick
    // numbers from that text with no default region. Only the first match is validated. Calling
    // code 44 with "2079460000" gives "+442079460000". With no match, the result is false.
    fun isValidPhoneNumber(number : CharSequence) : Boolean {
        // Throws if no country has been selected yet.
        var country = countryModel.selectedCountry.value!!
        var numbers = phoneUtil.findNumbers(
            "+${country.callingCode}${number}", null
        )

        var singleCountryNumber = numbers.firstOrNull()

        return if (singleCountryNumber == null) {
            false
        } else {
            var phoneNumber = singleCountryNumber.number()
            phoneUtil.isValidNumber(phoneNumber)
        }
    }

    override fun onResume() {
        super.onResume()
        view?.also { hideKeyboard(it) }
        // Both fields are reset to the accent colour on resume, except after a refused login: the
        // restored text has passed the watchers by now, so its red error tint is set again here.
        if (warningText.visibility == View.VISIBLE) {
            highlightUsernameError()
            highlightPasswordError()
        } else {
            highlightUsernameFocus()
            highlightPasswordFocus()
        }
    }

    companion object {

        /**
         * The whole input must match Android's email pattern, so leading or trailing spaces make
         * it fail.
         */
        fun isValidEmail(email: CharSequence): Boolean {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        /**
         * Removes only spaces, dashes and brackets: "(20) 7946-0000" becomes "2079460000", while
         * dots or letters stay.
         */
        private fun stripPhoneFormatting(number: String): String {
            return number.replace(" ", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "")
        }

        private fun hideKeyboard(view: View) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun getPhoneUtil(fragment: DataPartnerLoginFragment): PhoneNumberUtil {
            return fragment.phoneUtil
        }

        fun formatNumberFor(
            fragment: DataPartnerLoginFragment,
            number: Phonenumber.PhoneNumber
        ): String {
            return fragment.formatNationalNumber(number)
        }

        internal fun getCountryModel(fragment: DataPartnerLoginFragment): CountryViewModel {
            return fragment.countryModel
        }

        fun stripFormatting(number: String): String {
            return stripPhoneFormatting(number)
        }

        /**
         * Input made only of whitespace counts as empty.
         */
        fun isEmptyInput(text: EditText): Boolean {
            return text.text.toString().trim().isEmpty()
        }

        /**
         * Loads the partner image into the logo view with a circle crop. The request listener
         * comes from DataPartnerAlreadySuccessFragment.
         */
        fun loadPartnerLogo(fragment: DataPartnerLoginFragment, partnerId: String) {
            Glide.with(fragment.partnerLogoImageView)
                .load(buildPartnerImageUrl(partnerId))
                .apply(RequestOptions.circleCropTransform())
                .listener(DataPartnerAlreadySuccessFragment.PartnerLogoRequestListener(fragment))
                .into(fragment.partnerLogoImageView)
        }

        /**
         * Runs only when no country is selected yet, so an existing choice is kept. It takes the
         * network's ISO code, falls back to "US" when that is empty, and uppercases it: "gb"
         * becomes "GB".
         */
        fun detectCountry(fragment: DataPartnerLoginFragment) {
            if (fragment.countryModel.selectedCountry.value == null) {
                val telManager = fragment.activity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val country = if (!telManager.networkCountryIso.isNullOrEmpty()) telManager.networkCountryIso else "US"
                fragment.countryModel.selectCountry(country.toUpperCase())
            }
        }

        fun setDataPartnerId(fragment: DataPartnerLoginFragment, dataPartnerId: String) {
            fragment.dataPartnerId = dataPartnerId
        }

        /**
         * Has no effect for non-phone logins. The current text is parsed again with the new
         * country as the default region and rewritten in national form. A parse failure keeps the
         * text as it is. Then the calling code, the field padding and the flag are refreshed.
         */
        fun applyCountrySelection(fragment: DataPartnerLoginFragment, selectedCountry: CountryListAdapter.CountryItem) {
            if (fragment.isPhoneLogin) {
                try {
                    val phoneNumber = fragment.phoneUtil.parse(fragment.usernameEditText.text.toString(), selectedCountry.countryCode)
                    fragment.usernameEditText.setText(fragment.formatNationalNumber(phoneNumber))
                } catch (e: Exception) {
                    // leave the input unformatted if it can't be parsed
                }

                fragment.callingCodeText.text = "+" + selectedCountry.callingCode
                // Posted so the padding is applied after the calling-code view has been laid out
                // with its new text and its width is known.
                fragment.callingCodeText.post(CallingCodeRunnable(fragment))

                Glide.with(fragment.countryFlagImageView)
                    .load(buildFlagUrl(selectedCountry.countryCode))
                    .into(fragment.countryFlagImageView)
            }
        }

        fun applyConsent(fragment: DataPartnerLoginFragment) {
            fragment.applyConsentOptions()
        }

        /**
         * A phone username becomes "+", the calling code and the stripped input: code 44 with "20
         * 7946-0000" gives "+442079460000". The username goes to the activity model's subtitle and
         * the password to its message. When the API has no user id, no request is sent.
         */
        fun submitLogin(fragment: DataPartnerLoginFragment) {
            val userId = Api.instance.userId
            val accountId = (fragment.activity as? BelsaroMainActivity)?.viewModel?.accountId?.value

            var username = fragment.usernameEditText.text.toString()

            if (fragment.isPhoneLogin) {
                username = "+${fragment.countryModel.selectedCountry.value!!.callingCode}${stripPhoneFormatting(username)}"
                (fragment.activity as? BelsaroMainActivity)?.viewModel?.subtitle?.value = username
            } else {
                (fragment.activity as? BelsaroMainActivity)?.viewModel?.subtitle?.value = username
            }

            (fragment.activity as? BelsaroMainActivity)?.viewModel?.message?.value = fragment.passwordEditText.text.toString()

            // Built only when a user id exists. The partner id and the configured permissions
            // travel with the credentials.
            val accountRequest: AccountRequest? =
                if (userId != null) {
                       AccountRequest(
                        userId,
                        AccountRequest.Credentials(username, fragment.passwordEditText.text.toString()),
                        fragment.dataPartnerId,
                        Belsaro.instance.config.permissions
                    )
                } else null

            // With an account id the existing account is updated through putAccount. Without one,
            // a new account is created through postAccount, and each path has its own success and
            // error handlers.
            if (accountId != null) {
                if (accountRequest != null) {
                    Api.instance.putAccount(
                        accountId,
                        accountRequest,
                        AccountSuccessCallback(fragment.viewModel),
                        AccountErrorCallback(fragment.viewModel)
                    )
                }
            } else {
                if (accountRequest != null) {
                    Api.instance.postAccount(
                        accountRequest,
                        AccountSuccessCallback(fragment.viewModel),
                        AccountErrorCallback(fragment.viewModel)
                    )
                }
            }

            // Navigation does not depend on whether a request was sent. A fragment without a view
            // skips it.
            fragment.view?.also {
                val navController = it.findNavController()
                navController.navigate(R.id.action_dataPartnerLoginFragment_to_dataPartnerConnectingFragment)
            }
        }

        fun navigateToTerms(fragment: DataPartnerLoginFragment) {
            fragment.view?.also {
                it.findNavController().navigate(R.id.action_dataPartnerFragment_to_termsConditionsFragment)
            }
        }
    }

    // Applies the chosen partner's configuration: phone or text login, field hints from its
    // labels, the logo, the visibility of the phone views and, if no country is set yet, a
    // detected one.
    private class LinkResultObserver(private val fragment: DataPartnerLoginFragment) :
        Observer<LinkedItemsResponse.LinkedItem> {
        override fun onChanged(partner: LinkedItemsResponse.LinkedItem) {
            // The partner's id goes out as the account request's data_partner.
            setDataPartnerId(fragment, partner.id)
            fragment.isPhoneLogin = partner.configuration?.username?.type == "phone"
            fragment.usernameEditText.hint = partner.configuration?.username?.label
            fragment.passwordEditText.hint = partner.configuration?.password?.label
            loadPartnerLogo(fragment, partner.id)

            // The flag and the calling code belong to phone logins only.
            val phoneViewsVisibility = if (fragment.isPhoneLogin) View.VISIBLE else View.GONE
            fragment.countryFlagImageView.visibility = phoneViewsVisibility
            fragment.callingCodeText.visibility = phoneViewsVisibility
            detectCountry(fragment)
        }
    }

    // Each country change, including the one detectCountry sets, goes through
    // applyCountrySelection.
    private class CountryObserver(private val fragment: DataPartnerLoginFragment) :
        Observer<CountryListAdapter.CountryItem> {
        override fun onChanged(country: CountryListAdapter.CountryItem) {
            applyCountrySelection(fragment, country)
        }
    }

    // The map passed in is ignored here. applyConsentOptions reads the value from the model again.
    private class AccountsMapObserver(private val fragment: DataPartnerLoginFragment) :
        Observer<Map<String, TextPair>> {
        override fun onChanged(accountsMap: Map<String, TextPair>) {
            applyConsent(fragment)
        }
    }

    // Opens the error screen only when getContentIfNotHandled returns content.
    private class ErrorObserver(private val fragment: DataPartnerLoginFragment) : Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>) {
            event.getContentIfNotHandled()?.let {
                fragment.view?.findNavController()?.navigate(R.id.action_dataPartnerLoginFragment_to_errorFragment)
            }
        }
    }

    // Uses the same pattern for the API-wide token-expiry signal, which opens the token-expiry
    // screen.
    private class TokenExpireObserver(private val fragment: DataPartnerLoginFragment) : Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>) {
            event.getContentIfNotHandled()?.let {
                fragment.view?.findNavController()?.navigate(R.id.action_dataPartnerLoginFragment_to_tokenExpireFragment)
            }
        }
    }

    /**
     * Connects only while the active background shows, which the watchers keep for valid input.
     */
    private class ConnectClickListener(private val fragment: DataPartnerLoginFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            if (fragment.findViewCached(R.id.btnConnectDefaultBgView).visibility == View.VISIBLE) {
                submitLogin(fragment)
            }
        }
    }

    // Opens the country list. A choice written to the shared CountryViewModel reaches
    // CountryObserver.
    private class FlagClickListener(private val fragment: DataPartnerLoginFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.view?.findNavController()?.navigate(R.id.action_dataPartnerLoginFragment_to_countryListFragment)
        }
    }

    private class BackClickListener(private val fragment: DataPartnerLoginFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.activity?.onBackPressed()
        }
    }

    /**
     * A pasted phone number loses its spaces, dashes and brackets.
     */
    private class UsernamePasteListener(private val fragment: DataPartnerLoginFragment) :
        EditTextWithPasteListener.CutCopyPasteListener {
        /**
         * setText replaces the whole field after the paste, which runs its text watchers again on
         * the stripped text.
         */
        override fun onPaste() {
            if (fragment.isPhoneLogin) {
                fragment.usernameEditText.setText(stripFormatting(fragment.usernameEditText.text.toString()))
            }
        }
    }

    /**
     * The calling code sits over the start of the username field, so the typed number starts after it.
     */
    private class CallingCodeRunnable(private val fragment: DataPartnerLoginFragment) : Runnable {
        /**
         * Keeps the top, end and bottom padding. Only the start padding becomes the code's width
         * in pixels.
         */
        override fun run() {
            val username = fragment.usernameEditText
            username.setPaddingRelative(
                fragment.callingCodeText.width, username.paddingTop, username.paddingEnd, username.paddingBottom
            )
        }
    }

    // Underlines each occurrence of text in the view's current text and makes the whole view open
    // the terms screen. The search resumes one character after each match, so overlapping matches
    // count too: "aa" in "aaa" is underlined at 0 and at 1. When indexOf returns -1, continue
    // checks the loop condition again, which then fails and ends the loop.
    private fun underlineText(view: TextView, text: String) {
        val textToView = view.text.toString()
        var startIndexOfLink = textToView.indexOf(text)
        val spannableString = SpannableString(view.text)
        var searchFrom = 0
        while (searchFrom < textToView.length && startIndexOfLink != -1) {
            startIndexOfLink = textToView.indexOf(text, searchFrom)
            if (startIndexOfLink == -1) {
                continue
            }
            // A span marks one range, so each occurrence gets its own.
            val underlineSpan = UnderlineSpan()
            spannableString.setSpan(
                underlineSpan,
                startIndexOfLink,
                startIndexOfLink + text.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The text and the listener are set again for each match. Every span lives on the one
            // SpannableString, so the last call still shows them all.
            view.setText(spannableString, TextView.BufferType.SPANNABLE)
            view.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    DataPartnerLoginFragment.navigateToTerms(this@DataPartnerLoginFragment)
                }
            })
            searchFrom = startIndexOfLink + 1
        }

    }
}
