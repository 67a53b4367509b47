/*
 * Gson maps a JSON object holding a "results" array of accounts onto these classes. Each account
 * has an id, a data partner and, nested under availability.connection, a status and an error code.
 * Every field is nullable.
 */
package com.belsaro.api.models

import com.google.gson.annotations.SerializedName

class AccountListResponse {
    /**
     * Stays null when the JSON has no "results" key.
     */
    @SerializedName("results")
    var results: List<AccountListItem>? = null

    class AccountListItem {
        @SerializedName("id")
        var id: String? = null

        @SerializedName("data_partner")
        var dataPartner: String? = null

        @SerializedName("availability")
        var availability: AccountListItemAvailability? = null

        class AccountListItemAvailability {
            @SerializedName("connection")
            var connection: AccountListItemConnection? = null

            class AccountListItemConnection {
                @SerializedName("status")
                var status: String? = null

                @SerializedName("error_code")
                var errorCode: String? = null
            }
        }
    }
}
