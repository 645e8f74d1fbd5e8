package com.bank.j5.pace.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import com.bank.j5.pace.R

/**
 * Following-distance gauge: your car, four segments, the car ahead.
 */
class DistanceMeter(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val rect = RectF()

    private var level = 0
    private var lit = 0
    private var dim = 0
    private var ownCar = 0
    private var leadCar = 0

    /**
     * One scale for the whole sketch; every dimension is multiplied by it.
     */
    var unit = 1f

    /**
     * Colour behind the meter, used to ring the wheels so they stand apart
     * from the car bodies.
     */
    var surfaceColor: Int = 0xFF000000.toInt() or PaceStyle.HUD_SURFACE
        set(value) {
            field = value
            invalidate()
        }

    fun set(level: Int, lit: Int, dim: Int, ownCar: Int, leadCar: Int) {
        // Unchanged values skip the string lookup and the redraw.
        if (level == this.level && lit == this.lit && dim == this.dim &&
            ownCar == this.ownCar && leadCar == this.leadCar
        ) return
        this.level = level
        this.lit = lit
        this.dim = dim
        this.ownCar = ownCar
        this.leadCar = leadCar
        contentDescription = context.getString(R.string.following_distance, level)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val carW = 22f * unit
        drawCar(canvas, 0f, h, carW, ownCar)
        // The lead car sits flush with the right edge.
        drawCar(canvas, width - carW, h, carW, leadCar)

        val gap = 4f * unit
        val barLeft = carW + 6f * unit
        val barRight = width - carW - 6f * unit
        // Four segments share the span left after three gaps; width 200 at unit 1 gives span 144,
        // so segments are (144 - 12) / 4 = 33.
        val segW = ((barRight - barLeft) - gap * 3) / 4
        val segH = 3f * unit
        val y0 = (h - segH) / 2f
        for (i in 0 until 4) {
            val x0 = barLeft + i * (segW + gap)
            rect.set(x0, y0, x0 + segW, y0 + segH)
            // Segments light from the left; a level of 0 lights none, and 4 or more lights all.
            paint.color = if (i < level) lit else dim
            canvas.drawRoundRect(rect, segH / 2f, segH / 2f, paint)
        }
    }

    private fun drawCar(canvas: Canvas, left: Float, h: Float, w: Float, color: Int) {
        // The one paint is shared, so its colour is reset for every shape.
        paint.color = color

        // Body.
        rect.set(left, h * 0.42f, left + w, h * 0.80f)
        canvas.drawRoundRect(rect, h * 0.16f, h * 0.16f, paint)

        // Greenhouse, a trapezoid leaning back.
        path.reset()
        path.moveTo(left + w * 0.12f, h * 0.46f)
        path.lineTo(left + w * 0.24f, h * 0.06f)
        path.lineTo(left + w * 0.58f, h * 0.06f)
        path.lineTo(left + w * 0.80f, h * 0.46f)
        path.close()
        canvas.drawPath(path, paint)

        // Two wheels. Cut them out of the surface first: drawn alone they are
        // the same colour as the body.
        val wheelR = h * 0.19f
        val centreY = h * 0.80f
        for (wheelFraction in floatArrayOf(0.25f, 0.76f)) {
            val cx = left + w * wheelFraction
            paint.color = surfaceColor
            // A surface-coloured disc 1.2 units wider leaves a ring around each wheel.
            canvas.drawCircle(cx, centreY, wheelR + unit * 1.2f, paint)
            paint.color = color
            canvas.drawCircle(cx, centreY, wheelR, paint)
        }
    }
}
