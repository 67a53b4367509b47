/*
 * Keeps the connect button's look in step with the login form as the user types. On each edit it
 * reads the username and password fields through the fragment's findViewCached. It checks the
 * username as a phone number or an email, depending on isPhoneLogin. It then shows exactly one of
 * btnConnectDefaultBgView and btnInActiveConnectDefaultBgView. It ignores the text passed in and
 * rereads both fields, so the outcome is the same whichever field it is attached to.
 */
package com.belsaro.fragments

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.widget.AppCompatEditText

import com.belsaro.R
import com.belsaro.helpers.EditTextWithPasteListener

/**
 * Keeps no state of its own. Every decision is read from the fragment at call time, so a change of
 * isPhoneLogin takes effect on the next edit.
 */
class ButtonStateWatcher internal constructor(private val loginFragment: DataPartnerLoginFragment) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Not needed.
    }

    /**
     * Checks the username first. If it fails, the password is not read or highlighted and the
     * button goes inactive. Only a valid username plus a non-empty password shows the active
     * background. Example: phone mode, valid number, empty password gives a password error
     * highlight, inactive view VISIBLE and active view INVISIBLE.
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
                    // The two backgrounds are always set as a pair, so that exactly one is
                    // visible.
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
                // The password field keeps whatever highlight it had before, because this branch
                // does not touch it.
                loginFragment.highlightUsernameError()
            }
        } else {
            // Email mode mirrors the phone branch. Only the username check differs: isValidEmail
            // is called on the class, not on the fragment instance.
            val username =
                loginFragment.findViewCached(R.id.usernameEditText) as EditTextWithPasteListener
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
     * Nothing to do here, because onTextChanged already sees the updated field text.
     */
    override fun afterTextChanged(s: Editable?) {
        // Not needed.
    }
}
