/*
 * Shows fixed terms and wires only the toolbar's back holder. The handler casts the activity to
 * BelsaroMainActivity and calls its callSuperOnBackPressed, so this screen works only inside that
 * activity; any other host would make the click throw ClassCastException.
 */
package com.belsaro.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.belsaro.BelsaroMainActivity
import com.belsaro.R

/**
 * The terms behind the login screen's privacy text; back returns to the login.
 */
class TermsConditionsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_terms_conditions, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            (activity as BelsaroMainActivity).callSuperOnBackPressed()
        }
    }
}
