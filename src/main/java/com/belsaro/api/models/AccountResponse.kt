/*
 * Gson maps one account's JSON onto this class: its id and, nested under availability.connection,
 * a status and an error code. Every field stays null when its key is absent.
 */
package com.belsaro.api.models

import com.google.gson.annotations.SerializedName

class AccountResponse {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("availability")
    var availability: AccountAvailability? = null

    class AccountAvailability {
        @SerializedName("connection")
        var connection: AccountConnection? = null

        class AccountConnection {
            @SerializedName("status")
            var status: String? = null

            @SerializedName("error_code")
            var errorCode: String? = null
        }
    }
}
