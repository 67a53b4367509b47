/*
 * Builds a name-sorted list of countries from fixed region codes, each with a localized display
 * name and a telephone calling code. It also publishes a chosen country through selectedCountry.
 * Names come from the default locale, so both the labels and the sort order follow the device
 * language.
 */
package com.belsaro.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.adapters.CountryListAdapter.CountryItem
import com.belsaro.helpers.Event
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

internal class CountryViewModel : ViewModel() {
    private val phoneNumberUtil = PhoneNumberUtil.getInstance()

    val resultEvent: MutableLiveData<Event<Boolean>>
    val selectedCountry: MutableLiveData<CountryItem>
    val sortedCountries: List<CountryItem>

    /**
     * Declared before init because initializers and init blocks run in source order, and init
     * reads this array.
     */
    private val countryCodes = arrayOf(
        "US",
        "CA",
        "GB",
        "BE",
        "BG",
        "CZ",
        "DK",
        "DE",
        "EE",
        "IE",
        "GR",
        "ES",
        "FR",
        "HR",
        "IT",
        "CY",
        "LV",
        "LT",
        "LU",
        "HU",
        "MT",
        "NL",
        "AT",
        "PL",
        "PT",
        "RO",
        "SI",
        "SK",
        "FI",
        "SE",
        "IS",
        "LI",
        "NO",
        "CH"
    )

    init {
        sortedCountries = countryCodes
            .map { countryCode ->
                val locale = Locale("", countryCode)

                CountryItem(
                    countryName = locale.getDisplayCountry(),
                    countryCode = countryCode,
                    callingCode = phoneNumberUtil.getCountryCodeForRegion(countryCode)
                )
            }
            .sortedBy { it.countryName }


        resultEvent = MutableLiveData()
        selectedCountry = MutableLiveData()
    }

    fun selectCountry(countryCode: String) {
        val locale = Locale("", countryCode)

        val selectedCountry = CountryItem(
            countryName = locale.getDisplayCountry(),
            countryCode = countryCode,
            callingCode = phoneNumberUtil.getCountryCodeForRegion(countryCode)
        )

        this.selectedCountry.value = selectedCountry
    }
}
