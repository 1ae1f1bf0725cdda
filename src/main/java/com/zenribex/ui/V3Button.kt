/*
 * Styles a TextView as a clickable capsule button whose look follows buttonStyle. Each style
 * change rebuilds the background drawable and the text colour, and buttonText proxies the view's
 * text.
 */
package com.zenribex.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView

/** A capsule button: PRIMARY is filled with the brand colour, OUTLINE is white with a border. */
class V3Button(context: Context) : TextView(context) {
    enum class Style { PRIMARY, OUTLINE }

    var buttonStyle: Style = Style.PRIMARY
        set(value) { field = value; applyStyle() }

    var buttonText: String
        get() = text.toString()
        set(value) { text = value }

    /**
     * A property initializer does not run its setter, so init has to call applyStyle for the first
     * look. buttonStyle is already set here because its declaration comes before this block.
     */
    init {
        gravity = Gravity.CENTER
        textSize = 16f
        isClickable = true
        applyStyle()
    }

    private fun applyStyle() {
        val density = resources.displayMetrics.density
        background = GradientDrawable().apply {
            cornerRadius = 23 * density
            // The outline border is 1.5 dp truncated to whole pixels, giving 2 px at density 1.5.
            if (buttonStyle == Style.PRIMARY) setColor(0xFF16CCA6.toInt())
            else { setColor(0xFFFFFFFF.toInt()); setStroke((1.5f * density).toInt(), 0xFF16CCA6.toInt()) }
        }
        setTextColor(if (buttonStyle == Style.PRIMARY) 0xFFFFFFFF.toInt() else 0xFF16CCA6.toInt())
    }
}
