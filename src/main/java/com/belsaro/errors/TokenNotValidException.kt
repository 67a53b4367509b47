package com.belsaro.errors

/**
 * If the backend says the user's token is no longer valid.
 */
internal class TokenNotValidException : Exception()
