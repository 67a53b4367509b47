/*
 * Fetches one account through Api.instance and publishes it in account. The failure callback is
 * empty, so on failure account keeps its previous value.
 */
package com.belsaro.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.api.Api
import com.belsaro.api.models.AccountResponse

internal class AccountViewModel : ViewModel() {
    val account: MutableLiveData<AccountResponse>

    init {
        account = MutableLiveData()
    }

    fun loadAccount(accountId: String) {
        Api.instance.getAccount(accountId, { accountResponse: AccountResponse ->
            account.value = accountResponse
        }) { }
    }
}
