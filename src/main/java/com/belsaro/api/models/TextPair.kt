/*
 * Holds two nullable strings; @JvmField exposes them to Java callers as plain public fields, with
 * no getters or setters.
 */
package com.belsaro.api.models

class TextPair {
    @JvmField
    var first: String? = null

    @JvmField
    var second: String? = null
}
