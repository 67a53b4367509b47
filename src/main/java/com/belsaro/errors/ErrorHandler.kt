/*
 * Turns a Retrofit response into either a normal return or an internal exception, checking the
 * error body's code before the HTTP status.
 */
package com.belsaro.errors

import com.belsaro.api.models.ErrorResponse
import com.google.gson.Gson
import retrofit2.Response

/**
 * Handles any unexpected responses.
 */
internal object ErrorHandler {
    /**
     * Parses out the error and throws the appropriate internal exception.
     */
    fun <T> checkResponse(response: Response<T>?) {
        val gson = Gson()
        // On success errorBody() is null, and Gson.fromJson returns null for null input, so
        // errorCode ends up null.
        val errorResponse =
            gson.fromJson(response?.errorBody()?.string(), ErrorResponse::class.java)
        val errorCode = errorResponse?.code
        // Because this check runs first, a 401 whose body code is "token_not_valid" throws
        // TokenNotValidException, not UnauthorizedException.
        if (errorCode == "token_not_valid") {
            throw TokenNotValidException()
        }
        // A null response yields a null code here and falls through to the else branch.
        when (response?.code()) {
            200, 201, 204 -> return
            401 -> throw UnauthorizedException()
            else -> throw UnexpectedStatusException()
        }
    }
}
