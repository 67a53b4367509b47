/*
 * JSON body for an account action, sending an action name and a payload that wraps the token.
 */
package com.belsaro.api.request

import com.google.gson.annotations.SerializedName

class TwoFactorAuthRequest(
        @SerializedName("action") private val action: String,
        @SerializedName("payload") private val payload: TokenPayload) {

    class TokenPayload(@SerializedName("token") private val token: String)
}
