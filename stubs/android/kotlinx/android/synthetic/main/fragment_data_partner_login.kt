// Stand-in for the Kotlin Android Extensions accessors of fragment_data_partner_login (the compiler
// plugin is gone from current Kotlin): each property looks its view up by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_data_partner_login

import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.belsaro.R
import com.belsaro.helpers.EditTextWithPasteListener

/**
 * Each property here finds its view again through requireView(), which throws when the fragment
 * has no view. The plugin's accessors cache views by id and give null when getView() is null.
 */
val Fragment.partnerHolder: ConstraintLayout get() = requireView().findViewById(R.id.partnerHolder)
val Fragment.toolbarBackHolder: ConstraintLayout get() = requireView().findViewById(R.id.toolbarBackHolder)
val Fragment.partnerLogoImageView: AppCompatImageView get() = requireView().findViewById(R.id.partnerLogoImageView)
val Fragment.warningText: AppCompatTextView get() = requireView().findViewById(R.id.warningText)
val Fragment.countryFlagImageView: AppCompatImageView get() = requireView().findViewById(R.id.countryFlagImageView)
val Fragment.callingCodeText: AppCompatTextView get() = requireView().findViewById(R.id.callingCodeText)
val Fragment.usernameEditText: EditTextWithPasteListener get() = requireView().findViewById(R.id.usernameEditText)
val Fragment.passwordEditText: AppCompatEditText get() = requireView().findViewById(R.id.passwordEditText)
val Fragment.consentOptions: LinearLayout get() = requireView().findViewById(R.id.consentOptions)
val Fragment.consentHeading1: AppCompatTextView get() = requireView().findViewById(R.id.consentHeading1)
val Fragment.consentText1: AppCompatTextView get() = requireView().findViewById(R.id.consentText1)
val Fragment.consentOptions2: LinearLayout get() = requireView().findViewById(R.id.consentOptions2)
val Fragment.consentHeading2: AppCompatTextView get() = requireView().findViewById(R.id.consentHeading2)
val Fragment.consentText2: AppCompatTextView get() = requireView().findViewById(R.id.consentText2)
val Fragment.dataPartnerPrivacyTextView: AppCompatTextView get() = requireView().findViewById(R.id.dataPartnerPrivacyTextView)
val Fragment.btnConnect: FrameLayout get() = requireView().findViewById(R.id.btnConnect)
