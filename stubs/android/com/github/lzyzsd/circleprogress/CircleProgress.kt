// Stand-in for CircleProgress (com.github.lzyzsd), which no registry here serves: a circle filled
// from the bottom up to its progress, with the percentage in its middle.
package com.github.lzyzsd.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class CircleProgress(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var progress: Int = 0
        set(value) {
            field = value.coerceIn(0, 100)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width, height) / 2f
        paint.color = Color.DKGRAY
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        paint.color = Color.rgb(76, 175, 80)
        canvas.save()
        canvas.clipRect(0f, height / 2f + radius - 2 * radius * progress / 100f, width.toFloat(), height.toFloat())
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        canvas.restore()
        paint.color = Color.WHITE
        paint.textSize = radius / 2
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("$progress%", width / 2f, height / 2f + radius / 6, paint)
    }
}
