/*
 * Validates the login form and, in phone mode, reformats the typed number in place. onTextChanged
 * runs the same button and highlight logic as ButtonStateWatcher. afterTextChanged parses the text
 * with the fragment's phone util, using the selected country's code. It writes formatNumberFor's
 * result back into the Editable. The fragment's lastInput field stops the recursion that the
 * write-back causes. isPhoneLogin, lastInput and the country model are all shared with the
 * fragment.
 */
package com.belsaro.fragments

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.widget.AppCompatEditText

import com.belsaro.R
import com.belsaro.helpers.EditTextWithPasteListener

class PhoneFormatWatcher internal constructor(private val loginFragment: DataPartnerLoginFragment) :
    TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Not implemented
    }

    /**
     * Runs before afterTextChanged reformats, so it first checks the text as typed. The write-back
     * in afterTextChanged fires this method again, so the formatted text is checked as well.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (loginFragment.isPhoneLogin) {
            val username =
                loginFragment.findViewCached(R.id.usernameEditText) as EditTextWithPasteListener
            if (loginFragment.isValidPhoneNumber(username.text.toString())) {
                loginFragment.highlightUsernameFocus()
                val password = loginFragment.findViewCached(R.id.passwordEditText) as AppCompatEditText
                if (!DataPartnerLoginFragment.isEmptyInput(password)) {
                    loginFragment.highlightPasswordFocus()
                    loginFragment.findViewCached(R.id.btnInActiveConnectDefaultBgView).visibility =
                        View.INVISIBLE
                    loginFragment.findViewCached(R.id.btnConnectDefaultBgView).visibility =
                        View.VISIBLE
                } else {
                    loginFragment.highlightPasswordError()
                    loginFragment.findViewCached(R.id.btnInActiveConnectDefaultBgView).visibility =
                        View.VISIBLE
                    loginFragment.findViewCached(R.id.btnConnectDefaultBgView).visibility =
                        View.INVISIBLE
                }
            } else {
                // The button is deactivated before the username error is shown. The password
                // highlight is left as it was.
                loginFragment.findViewCached(R.id.btnInActiveConnectDefaultBgView).visibility =
                    View.VISIBLE
                loginFragment.findViewCached(R.id.btnConnectDefaultBgView).visibility =
                    View.INVISIBLE
                loginFragment.highlightUsernameError()
            }
        } else {
            val username =
                loginFragment.findViewCached(R.id.usernameEditText) as EditTextWithPasteListener
            // Email mode is only validated here. afterTextChanged never reformats email text.
            if (DataPartnerLoginFragment.isValidEmail(username.text.toString())) {
                loginFragment.highlightUsernameFocus()
                val password = loginFragment.findViewCached(R.id.passwordEditText) as AppCompatEditText
                if (!DataPartnerLoginFragment.isEmptyInput(password)) {
                    loginFragment.highlightPasswordFocus()
                    loginFragment.findViewCached(R.id.btnInActiveConnectDefaultBgView).visibility =
                        View.INVISIBLE
                    loginFragment.findViewCached(R.id.btnConnectDefaultBgView).visibility =
                        View.VISIBLE
                } else {
                    loginFragment.highlightPasswordError()
                    loginFragment.findViewCached(R.id.btnInActiveConnectDefaultBgView).visibility =
                        View.VISIBLE
                    loginFragment.findViewCached(R.id.btnConnectDefaultBgView).visibility =
                        View.INVISIBLE
                }
            } else {
                loginFragment.findViewCached(R.id.btnInActiveConnectDefaultBgView).visibility =
                    View.VISIBLE
                loginFragment.findViewCached(R.id.btnConnectDefaultBgView).visibility =
                    View.INVISIBLE
                loginFragment.highlightUsernameError()
            }
        }
    }

    /**
     * TextWatcher allows the Editable to be changed in this callback, so the formatting is done
     * here and not in onTextChanged.
     */
    override fun afterTextChanged(s: Editable?) {
        // Formatting runs only for phone login.
        if (loginFragment.isPhoneLogin) {
            // lastInput holds the text this method last saw. Text equal to it is skipped, so an
            // unchanged value is not parsed and formatted again.
            if (s.toString() != loginFragment.lastInput) {
                // A missing selected country throws at the !! below. It lands in the same catch as
                // a parse failure, so no formatting happens until a country is set.
                try {
                    val phoneNumber =
                        DataPartnerLoginFragment.getPhoneUtil(loginFragment).parse(s.toString(), DataPartnerLoginFragment.getCountryModel(loginFragment).selectedCountry.value!!.countryCode)
                    // Recorded before the write-back. If formatting returns the same text, for
                    // example when the user typed it already formatted, the nested call from
                    // replace finds s equal to lastInput and returns at once.
                    loginFragment.lastInput = s.toString()
                    val formattedPhoneNumber = DataPartnerLoginFragment.formatNumberFor(loginFragment, phoneNumber)
                    // Writing it back calls this method again. The nested call records the
                    // formatted text in lastInput, and the one after it sees that text and stops.
                    s?.replace(0, s.length, formattedPhoneNumber)
                    if (formattedPhoneNumber.length > loginFragment.lastInput!!.length) {
                        val username =
                            loginFragment.findViewCached(R.id.usernameEditText) as EditTextWithPasteListener
                        // Placing the selection at the new text length moves the cursor after the
                        // last character of the rewritten number.
                        username.setSelection(s!!.length)
                    }
                } catch (e: Exception) {
                    // Input that cannot be parsed is ignored
                }
                // Also runs after a failed parse, so the same unparseable text is not tried again.
                // Any later edit makes the text differ, and it is parsed again.
                loginFragment.lastInput = s.toString()
            }
        }
    }
}
