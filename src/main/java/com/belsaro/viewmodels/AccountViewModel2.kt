package com.belsaro.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.api.Api
import com.belsaro.api.models.AccountResponse
import com.belsaro.helpers.Event

class AccountViewModel2: ViewModel() {

    val account = MutableLiveData<AccountResponse>()
    private val attemptCount = MutableLiveData<Int>()
    private val errorEvent = MutableLiveData<Event<Boolean>>()
    private val pendingRequests = MutableLiveData<Int>()
    val loaded = MutableLiveData<Boolean>()

    /**
     * Loading is two calls in sequence: the user request first, then the account fetch for the
     * same id, started by the success handler.
     */
    fun loadAccount(currentUserId: String) {
        Api.instance.getUser(
            handler = AccountLoadHandler(this, currentUserId),
            error = AccountLoadErrorHandler(this)
        )
    }

    fun refreshAccount(currentUserId: String) {
        Api.instance.getAccount(currentUserId, AccountLoadedHandler(this), AccountFetchErrorHandler(this))
    }

    /**
     * Requires a loaded account: both the response and its nested account are force-unwrapped, so
     * calling before a successful fetch throws.
     */
    fun saveAccount() {
        Api.instance.updateAccount(
            account.value!!.account!!,
            account.value!!,
            AccountSavedHandler(this),
            AccountUpdateErrorHandler(this)
        )
    }

    private class AccountFetchErrorHandler(private val viewModel: AccountViewModel2): (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            viewModel.emitError()
        }
    }

    private class AccountUpdateErrorHandler(private val viewModel: AccountViewModel2): (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            viewModel.emitError()
        }
    }

    private class AccountSavedHandler(private val viewModel: AccountViewModel2): (AccountResponse) -> Unit {
        override fun invoke(p1: AccountResponse) {
            // Only the save path sets this flag; a plain load or refresh leaves it untouched.
            viewModel.loaded.value = true
        }
    }

    // Once the user request succeeds, the account of that user is fetched.
    private class AccountLoadHandler(private val viewModel: AccountViewModel2, private val currentUserId: String): (AccountResponse) -> Unit {
        override fun invoke(p1: AccountResponse) {
            viewModel.refreshAccount(currentUserId)
        }
    }

    private class AccountLoadErrorHandler(private val viewModel: AccountViewModel2): (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            viewModel.emitError()
        }
    }

    private class AccountLoadedHandler(private val viewModel: AccountViewModel2): (AccountResponse) -> Unit {
        /**
         * Replaces the whole response; anything edited on the previous value and not yet saved is
         * lost.
         */
        override fun invoke(response: AccountResponse) {
            viewModel.account.value = response
        }
    }

    /**
     * Each failure posts a fresh Event, so an observer reading it once per event sees every error,
     * even repeated ones with the same value.
     */
    private fun emitError() {
            errorEvent.value = Event(true)
        }

}
