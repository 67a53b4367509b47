/*
 * Shows a token-expired screen that hands the host's result listener a TokenUpdateCallback
 * wrapping this fragment's view model, once per ResultViewModel. After that, a tokenUpdatedEvent
 * leads to a back press. A tap on the close area posts closeEvent, which finishes the activity.
 * All three events are one-shot Event values on a fragment-scoped view model, so observers
 * registered again after recreation do not repeat their action.
 */
package com.belsaro.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.helpers.Event
import com.belsaro.viewmodels.ResultViewModel

class TokenExpireFragment : Fragment() {

    private class BackPressObserver(private val fragment: TokenExpireFragment): Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>) {
            val handled: Boolean? = event.getContentIfNotHandled()
            if (handled == true) {
                fragment.activity?.onBackPressed()
            }
        }
    }

    private class FinishObserver(private val fragment: TokenExpireFragment): Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>) {
            val handled: Boolean? = event.getContentIfNotHandled()
            if (handled == true) {
                fragment.activity?.finish()
            }
        }
    }

    /**
     * Calls onTokenExpired on the listener configured through Belsaro.instance. The callback it
     * passes reads the viewModel field, so that field must be assigned before this observer fires,
     * which onActivityCreated does.
     */
    private class TokenExpiredObserver(private val fragment: TokenExpireFragment): Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>) {
            val handled: Boolean? = event.getContentIfNotHandled()
            if (handled == true) {
                Belsaro.instance.config.onBelsaroResultListener.onTokenExpired(ResultViewModel.TokenUpdateCallback(fragment.viewModel))
            }
        }
    }

    /**
     * Assigned in onActivityCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: ResultViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_token_expire, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this)[ResultViewModel::class.java]

        // The event is set before observing, so the observer receives it as soon as the fragment
        // is active. It is set only on a new view model, so a recreated screen does not call the
        // listener again: the handler given earlier still reaches this view model.
        if (viewModel.expiredEvent.value == null) viewModel.expiredEvent.value = Event(true)
        viewModel.expiredEvent.observe(this, TokenExpiredObserver(this))

        viewModel.tokenUpdatedEvent.observe(this, BackPressObserver(this))
        viewModel.closeEvent.observe(this, FinishObserver(this))

        requireView().findViewById<ConstraintLayout>(R.id.successToolbarCloseHolder).setOnClickListener {
            viewModel.closeEvent.value = Event(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
