package com.belsaro.viewmodels

import com.belsaro.api.models.AccountResponse
import com.belsaro.helpers.Event

/**
 * Publishes the account that a create or update call returned.
 */
internal class AccountSuccessCallback(private val viewModel: AccountManagementViewModel) : (AccountResponse) -> Unit {
    override fun invoke(p1: AccountResponse) {
        viewModel.account.value = p1
    }
}

/**
 * Any failure of a create or update call raises a one-shot error event.
 */
internal class AccountErrorCallback(private val viewModel: AccountManagementViewModel) : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        viewModel.error.value = Event(true)
    }
}
