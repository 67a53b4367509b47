/*
 * Gson model for an error body; ErrorHandler reads its code to detect "token_not_valid".
 */
package com.belsaro.api.models

import com.google.gson.annotations.SerializedName

class ErrorResponse {
    @SerializedName("code")
    var code: String? = null
}
