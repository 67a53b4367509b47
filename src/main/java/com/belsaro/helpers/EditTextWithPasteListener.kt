/*
 * Extends AppCompatEditText so that a single registered listener hears when the user pastes from
 * the text context menu. The three constructors mirror the platform ones so the view can be
 * inflated from XML.
 */
package com.belsaro.helpers

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class EditTextWithPasteListener : AppCompatEditText {

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle)

    private var pasteListener: CutCopyPasteListener? = null

    interface CutCopyPasteListener {
        fun onPaste()
    }

    fun setOnCutCopyPasteListener(listener: CutCopyPasteListener) {
        this.pasteListener = listener
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // Super runs first, so the pasted text is already in the field when onPaste fires, and its
        // result is still returned unchanged.
        val consumed = super.onTextContextMenuItem(id)
        when (id){
            android.R.id.paste -> {
                pasteListener?.onPaste()
            }
        }
        return consumed
    }

}
