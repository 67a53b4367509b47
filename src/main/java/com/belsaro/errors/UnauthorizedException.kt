package com.belsaro.errors

/**
 * To be thrown when a 401 is returned by the API.
 */
internal class UnauthorizedException : Exception()
