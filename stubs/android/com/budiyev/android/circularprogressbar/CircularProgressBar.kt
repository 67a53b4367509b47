// Stand-in for com.budiyev.android.circularprogressbar.CircularProgressBar (not served by the
// registries here): a View that draws its progress, 0 to 100, as an arc over a light track.
package com.budiyev.android.circularprogressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Only View reads attrs here; the library's styling attributes are ignored.
 */
class CircularProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var progress = 0F

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8 * resources.displayMetrics.density
        color = Color.rgb(0x1F, 0x78, 0xD1)
    }

    private val track = Paint(paint).apply { color = Color.rgb(0xE0, 0xE0, 0xE0) }

    private val oval = RectF()

    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = paint.strokeWidth / 2
        oval.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(oval, 0F, 360F, false, track)
        canvas.drawArc(oval, -90F, 360F * progress / 100F, false, paint)
    }
}
