package com.zenribex.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Six deployment steps as dots: done steps filled, the rest grey; step 6 means all done. */
class StepProgressView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var step = 0

    /** While running, the next step's dot shows in the accent colour. */
    var isRunning = false
        set(value) { field = value; invalidate() }

    fun setStep(step: Int) {
        this.step = step.coerceIn(0, 6)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val r = height / 3f
        val gap = width / 6f
        for (i in 0 until 6) {
            paint.color = when {
                i < step -> 0xFF16CCA6.toInt()
                i == step && isRunning -> 0xFF3B82F6.toInt()
                else -> 0xFFBBBBBB.toInt()
            }
            canvas.drawCircle(gap * i + gap / 2, height / 2f, r, paint)
        }
    }
}
