/*
 * Gson unwraps a JSON "result" object into a token and a user, and getAuthorizationHeader puts the
 * "Bearer " prefix in front of the token so it can serve as an HTTP Authorization header value.
 */
package com.belsaro.api.models

import com.google.gson.annotations.SerializedName

class TokenEnvelope(
    @field:SerializedName("result") val result: TokenResponse
) {
    class TokenResponse(
        @field:SerializedName("token") var token: String?,
        @field:SerializedName("user") var user: String?
    ) {
        override fun toString(): String {
            return "TokenResponse(token=$token"
        }

        fun getAuthorizationHeader(): String? {
            return "Bearer $token"
        }
    }
}
