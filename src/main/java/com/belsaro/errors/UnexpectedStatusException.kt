package com.belsaro.errors

/**
 * If the API returns any response status other than 401, 200, 201, or 204.
 */
internal class UnexpectedStatusException : Exception()
