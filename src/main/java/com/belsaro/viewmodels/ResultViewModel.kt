/*
 * Relays the outcome of a user-token update to the result screen through event LiveData.
 */
package com.belsaro.viewmodels

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.Belsaro
import com.belsaro.BelsaroErrorType
import com.belsaro.api.Api
import com.belsaro.helpers.Event

class ResultViewModel : ViewModel() {
    val expiredEvent = MutableLiveData<Event<Boolean>>()
    val tokenUpdatedEvent = MutableLiveData<Event<Boolean>>()
    val closeEvent = MutableLiveData<Event<Boolean>>()

    class TokenUpdateCallback(private val viewModel: ResultViewModel) : (String) -> Unit {
        override fun invoke(userToken: String) {
            try {
                Api.instance.updateTokenWithUserToken(userToken)
                // Reached only if the token update did not throw.
                viewModel.tokenUpdatedEvent.value = Event(true)
            } catch (ex: Exception) {
                // On any exception, the listener is told of an expired token on a background
                // thread. The expired event is then posted back to the main looper because
                // setValue must run on the main thread.
                AsyncTask.execute {
                    Belsaro.instance.config.onBelsaroResultListener.onError(BelsaroErrorType.EXPIRED_TOKEN)
                    Handler(Looper.getMainLooper()).post { viewModel.expiredEvent.setValue(Event(true)) }
                }
            }
        }
    }
}
