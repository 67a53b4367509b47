package com.belsaro.viewmodels

import com.belsaro.api.models.AccountResponse
import com.belsaro.helpers.Event

/**
 * Publishes the account that a create or update call returned.
 */
internal class AccountSuccessCallback(private val viewModel: AccountManagementViewModel) : (AccountResponse) -> Unit {
    /**
     * LiveData.setValue must run on the main thread, where Retrofit delivers its Android
     * callbacks.
     */
    override fun invoke(account: AccountResponse) {
        viewModel.account.value = account
    }
}

/**
 * Any failure of a create or update call raises a one-shot error event.
 */
internal class AccountErrorCallback(private val viewModel: AccountManagementViewModel) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // The cause is dropped: every failure gives the same event with content true.
        viewModel.error.value = Event(true)
    }
}
