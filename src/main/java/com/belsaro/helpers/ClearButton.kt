/*
 * Shows an EditText's right-hand drawable only while the field is focused. Releasing a touch on
 * that drawable clears the field, drops focus and hides the keyboard. One closure toggles the
 * captured icon and is called from both a text watcher and a focus listener. Without a right
 * drawable, nothing is installed.
 */
package com.belsaro.helpers

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun EditText.setupClearButton(onFocusChange: ((View, Boolean) -> Unit)? = null) {

    val allCompoundDrawables = this.compoundDrawables
    // Index 2 is the right drawable; keeping this reference lets the icon be restored after it has
    // been removed.
    val clearCompoundDrawable = allCompoundDrawables[2]
    val onTextEntered: (() -> Unit)? = null
    val onTextCleared: (() -> Unit)? = null

    if (clearCompoundDrawable != null) {
        // Shows the icon only when focused; every call also sets the left, top and bottom
        // drawables to null.
        val updateClearIconState: () -> Unit = {
            val visibility = when {
                this.isFocused -> clearCompoundDrawable
                else -> null
            }
            this.setCompoundDrawables(null, null, visibility, null)
        }
        updateClearIconState()


        val afterTextChanged: (String) -> Unit = {
            if (it.isNotEmpty()) {
                onTextEntered?.invoke()
            }
            updateClearIconState()
        }
        this.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

            override fun afterTextChanged(p0: Editable?) {
                afterTextChanged(p0.toString())
            }
        })

        // Replaces any existing focus listener; the caller's callback runs after the icon update.
        this.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            updateClearIconState()
            onFocusChange?.let { it(v, hasFocus) }
        }

        // Clearing the text fires the watcher, which re-shows the icon while focused, so the icon
        // is removed again right after.
        val clearTextAction: (EditText) -> Unit = {
            it.text.clear()
            it.setCompoundDrawables(null, null, null, null)
            onTextCleared?.invoke()
            it.clearFocus()
            val imm = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
        // Touches on the right-hand drawable area are consumed; releasing there clears the text
        this.setOnTouchListener(View.OnTouchListener { v, event ->
            when {
                v is EditText -> {
                    when {
                        // For example, with width 300 and totalPaddingRight 48, touches at x ≥ 252
                        // are consumed, and only ACTION_UP clears.
                        event.x >= (v.width - v.totalPaddingRight) -> {
                            when {
                                event.action == MotionEvent.ACTION_UP -> clearTextAction(this)
                            }
                            true
                        }
                        else -> false
                    }
                }
                else -> false
            }
        })
    }
}
