/*
 * Exposes success and failure LiveData, each carrying an Event-wrapped boolean, for observers to
 * watch.
 */
package com.belsaro.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.helpers.Event

internal class AccountEventViewModel : ViewModel() {
    val successEvent = MutableLiveData<Event<Boolean>>()
    val failureEvent = MutableLiveData<Event<Boolean>>()
}
