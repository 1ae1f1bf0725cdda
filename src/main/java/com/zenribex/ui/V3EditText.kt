/*
 * Stacks a small grey caption over a single-line EditText in a vertical LinearLayout. Callers
 * configure the label, hint and input type through setters and read the text through inputValue.
 */
package com.zenribex.ui

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** A labelled text field: a caption above an EditText. */
class V3EditText(context: Context) : LinearLayout(context) {
    private val label = TextView(context).apply { textSize = 13f; setTextColor(0xFF555555.toInt()) }
    private val edit = EditText(context).apply { isSingleLine = true }

    init {
        orientation = VERTICAL
        addView(label)
        addView(edit, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Read on each access, so it always reflects the field's current text.
     */
    val inputValue: String get() = edit.text.toString()

    fun setLabel(text: String) { label.text = text }
    fun setHint(text: String) { edit.hint = text }
    fun setInputType(type: Int) { edit.inputType = type }
}
