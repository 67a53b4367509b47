/*
 * Shows a fixed notice with no data of its own. Both handlers are attached in onActivityCreated,
 * once the view exists. Back goes through the activity's own onBackPressed, so it follows whatever
 * the activity does on back. Both handlers do nothing once the fragment is detached from its
 * activity.
 */
package com.belsaro.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.belsaro.R

/**
 * Tells the user that the connection was removed; back returns to the list, close finishes.
 */
class SuccessfullyRemovedFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_successfully_removed, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<ConstraintLayout>(R.id.successToolbarCloseHolder).setOnClickListener {
            activity?.finish()
        }
    }
}
