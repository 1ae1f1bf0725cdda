/*
 * Draws a translucent white card with a thin border and rounded corners, all sized in dp through
 * the display density.
 */
package com.zenribex.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View

/** Translucent white rounded card drawn behind the login form. */
class GlassCardView(context: Context) : View(context) {
    init {
        background = GradientDrawable().apply {
            setColor(0xE6FFFFFF.toInt())
            // The 1 dp stroke and 20 dp radius scale by density, giving 3 px and 60 px at density
            // 3.
            setStroke((1 * resources.displayMetrics.density).toInt(), 0xFFB2E6D8.toInt())
            cornerRadius = 20 * resources.displayMetrics.density
        }
    }
}
