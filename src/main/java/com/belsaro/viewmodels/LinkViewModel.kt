/*
 * Holds observable state for the link screen and the callbacks that fill it. Each nested callback
 * is a function object bound to one view model: when invoked with a result, it writes into that
 * view model's LiveData, so screens observing it react. Because the callbacks assign through
 * value, they must be invoked on the main thread. Both retry callbacks end the flow through the
 * same completion event.
 */
package com.belsaro.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.api.models.AccountResponse
import com.belsaro.api.models.ClientRequest
import com.belsaro.api.models.LinkedItemsResponse
import com.belsaro.api.models.TextPair
import com.belsaro.api.models.TokenEnvelope
import com.belsaro.helpers.Event
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class LinkViewModel : ViewModel() {

    private val subtitleResId: MutableLiveData<Int> = MutableLiveData()
    private val titleResId: MutableLiveData<Int> = MutableLiveData()
    val linkResult = MutableLiveData<AccountResponse>()
    val accountId = MutableLiveData<String>()
    val completed = MutableLiveData<Event<Boolean>>()
    val failed = MutableLiveData<Event<Boolean>>()
    val selectedProvider = MutableLiveData<LinkedItemsResponse.LinkedItem>()
    val ready = MutableLiveData<Boolean>()
    val clientId = MutableLiveData<String>()
    val subtitle = MutableLiveData<String>()
    val message = MutableLiveData<String>()
    val accountsMap = MutableLiveData<Map<String, TextPair>>()

    /**
     * A new Event is created on each call, so every completion is published separately to
     * observers of completed.
     */
    private fun markComplete() {
        completed.value = Event(true)
    }

    class ReadyCallback(private val viewModel: LinkViewModel) : (TokenEnvelope) -> Unit {
        override fun invoke(envelope: TokenEnvelope) {
            viewModel.ready.value = true
        }
    }

    class RetryCallback(private val viewModel: LinkViewModel) : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
            viewModel.markComplete()
        }
    }

    class ClientIdCallback(private val viewModel: LinkViewModel) : (ClientRequest) -> Unit {
        override fun invoke(response: ClientRequest) {
            viewModel.clientId.value = response.client
        }
    }

    class RetryErrorCallback(private val viewModel: LinkViewModel) : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
            viewModel.markComplete()
        }
    }

    class AccountsMapCallback(private val viewModel: LinkViewModel) : (Any) -> Unit {
        override fun invoke(mapping: Any) {
            val gson = Gson()
            val type: Type = object : TypeToken<Map<String, TextPair>>() {}.type
            // The mapping arrives untyped, so Gson turns it into a JSON tree and reads it back
            // using the TypeToken's generic type, which yields a Map<String, TextPair>.
            // asJsonObject throws if the mapping does not serialize to a JSON object.
            val element = gson.toJsonTree(mapping)
            viewModel.accountsMap.value = gson.fromJson(element.asJsonObject, type)
        }
    }
}
