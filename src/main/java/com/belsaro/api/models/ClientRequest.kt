/*
 * Gson model with one string under the key "client".
 */
package com.belsaro.api.models

import com.google.gson.annotations.SerializedName

class ClientRequest {
    /**
     * Reading client before it is assigned throws UninitializedPropertyAccessException.
     */
    @SerializedName("client")
    lateinit var client: String
}
