/*
 * JSON body for account create and update; Gson reads the private fields by reflection, nesting
 * credentials as an object and permissions as an array.
 */
package com.belsaro.api.request

import com.google.gson.annotations.SerializedName

class AccountRequest(
        @SerializedName("user") private val user: String,
        @SerializedName("credentials") private val credentials: Credentials,
        @SerializedName("data_partner") private val dataPartner: String,
        @SerializedName("permissions") private val permissions: Array<String>) {

    class Credentials(@SerializedName("username") private val username: String,
                      @SerializedName("password") private val password: String)
}
