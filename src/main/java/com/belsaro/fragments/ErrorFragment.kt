/*
 * Shows an error screen with two exits. The close area and the try-again button each post a
 * one-shot Event into a fragment-scoped AccountEventViewModel. Observers on that view model then
 * either finish the host activity or press back. Clicks only write LiveData values, and the
 * navigation happens in the observers, which run while the fragment is at least started.
 */
package com.belsaro.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.belsaro.R
import com.belsaro.helpers.Event
import com.belsaro.viewmodels.AccountEventViewModel

class ErrorFragment : Fragment() {

    /**
     * Presses back through the activity the first time a success Event is consumed; a repeated
     * delivery of the same Event yields null and does nothing.
     */
    private class BackPressObserver(private val fragment: ErrorFragment): Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>) {
            val handled: Boolean? = event.getContentIfNotHandled()
            if (handled == true) {
                fragment.activity?.onBackPressed()
            }
        }
    }

    private class FinishObserver(private val fragment: ErrorFragment): Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>) {
            val handled: Boolean? = event.getContentIfNotHandled()
            if (handled == true) {
                fragment.activity?.finish()
            }
        }
    }

    internal lateinit var viewModel: AccountEventViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_error, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to this fragment, so it and its last posted Event outlive
        // configuration changes. Re-observing after recreation redelivers that Event, and its
        // handled flag stops the action from running twice.
        viewModel = ViewModelProviders.of(this)[AccountEventViewModel::class.java]

        viewModel.successEvent.observe(this, BackPressObserver(this))
        viewModel.failureEvent.observe(this, FinishObserver(this))

        requireView().findViewById<ConstraintLayout>(R.id.successToolbarCloseHolder).setOnClickListener {
            viewModel.failureEvent.value = Event(true)
        }

        requireView().findViewById<AppCompatButton>(R.id.btnTryAgain).setOnClickListener {
            viewModel.successEvent.value = Event(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
