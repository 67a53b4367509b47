/*
 * Returns the second dot-separated segment of a token, decoded from URL-safe Base64 as UTF-8 text.
 */
package com.belsaro.helpers

import android.util.Base64
import java.io.UnsupportedEncodingException

object JwtDecoder {
    // Decodes the payload (second segment) of a JWT
    @JvmStatic
    @Throws(Exception::class)
    fun decodePayload(JWTEncoded: String): String {
        try {
            val split = JWTEncoded.split(Regex("\\."))
            // Trims trailing empty segments, so "a.b." gives [a, b]. With fewer than two segments,
            // index 1 throws IndexOutOfBoundsException, which is not caught here.
            val subSplit = split.take(split.indexOfLast { it.isNotEmpty() } + 1)
            return String(Base64.decode(subSplit[1], Base64.URL_SAFE), Charsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
            return ""
        }
    }
}
