/*
 * Loads one account into LiveData and deletes accounts through Api.instance. Both calls report
 * failure through the shared error event. On a successful delete, the result listener from
 * Belsaro.instance.config is notified first, and only then is deleteSucceeded set.
 */
package com.belsaro.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.Belsaro
import com.belsaro.api.Api
import com.belsaro.api.models.AccountResponse
import com.belsaro.helpers.Event

internal class AccountManagementViewModel : ViewModel() {
    @JvmField
    val account = MutableLiveData<AccountResponse>()
    val deleteSucceeded = MutableLiveData<Event<Boolean>>()
    val error = MutableLiveData<Event<Boolean>>()
    val deletedFlag = MutableLiveData<Boolean>()

    fun loadAccount(accountId: String) {
        Api.instance.getAccount(
            accountId,
            { accountResponse: AccountResponse -> account.value = accountResponse }
        ) { emitError() }
    }

    fun deleteAccount(accountId: String) {
        Api.instance.deleteAccount(accountId, {
            // Runs before deleteSucceeded is set, and a null userId is passed as an empty string.
            Belsaro.instance.config
                .onBelsaroResultListener
                .onAccountRemoved(accountId, Api.instance.userId ?: "")

            deleteSucceeded.value = Event(true)
        }, { emitError() })
    }

    private fun emitError() {
        error.value = Event(true)
    }
}
