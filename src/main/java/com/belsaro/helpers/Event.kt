/*
 * Wraps a value so it can be consumed once: the first getContentIfNotHandled call returns it, and
 * every later call returns null.
 */
package com.belsaro.helpers

class Event<out T>(private val content: T) {

    private var handled = false

    fun getContentIfNotHandled(): T? {
        return if (handled) {
            null
        } else {
            handled = true
            content
        }
    }

    override fun toString(): String {
        return "Event($content)"
    }
}
