package com.renbevia.smartplus.presentation.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.dp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * A circular brightness dial: progress 0..100 along a 270° arc open at the bottom. Dragging reports
 * each step; its last flag is set at most every SEND_INTERVAL ms, telling the listener to send now.
 */
class CustomSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnCircularSeekBarChangeListener {
        fun onProgressChanged(circularSeekBar: CustomSeekBar?, progress: Int, fromUser: Boolean, time: Boolean)
        fun onStartTrackingTouch(seekBar: CustomSeekBar?)
        fun onStopTrackingTouch(seekBar: CustomSeekBar?, progress: Int)
    }

    private var listener: OnCircularSeekBarChangeListener? = null
    private var lastSendTime = 0L
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 12.dp.toFloat(); strokeCap = Paint.Cap.ROUND; color = Color.LTGRAY
    }
    private val progressPaint = Paint(trackPaint).apply { color = ContextCompat.getColor(context, R.color.orange) }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val arc = RectF()

    var progress = 0
        set(value) {
            field = value.coerceIn(0, MAX)
            invalidate()
        }

    fun setOnSeekBarChangeListener(l: OnCircularSeekBarChangeListener?) {
        listener = l
    }

    override fun onDraw(canvas: Canvas) {
        val r = min(width, height) / 2f - trackPaint.strokeWidth
        arc.set(width / 2f - r, height / 2f - r, width / 2f + r, height / 2f + r)
        canvas.drawArc(arc, START, SWEEP, false, trackPaint)
        val sweep = SWEEP * progress / MAX
        canvas.drawArc(arc, START, sweep, false, progressPaint)
        val a = Math.toRadians((START + sweep).toDouble())
        canvas.drawCircle(arc.centerX() + r * cos(a).toFloat(), arc.centerY() + r * sin(a).toFloat(), trackPaint.strokeWidth, thumbPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this)
                moveTo(event)
            }
            MotionEvent.ACTION_MOVE -> moveTo(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onStopTrackingTouch(this, progress)
        }
        return true
    }

    /** The touch angle from the arc start gives the progress; a touch in the open bottom snaps to the nearer end. */
    private fun moveTo(event: MotionEvent) {
        var a = (Math.toDegrees(atan2(event.y - height / 2.0, event.x - width / 2.0)) - START + 720) % 360
        if (a > SWEEP) a = if (a < SWEEP + (360 - SWEEP) / 2) SWEEP.toDouble() else 0.0
        progress = (a / SWEEP * MAX).roundToInt()
        val now = SystemClock.elapsedRealtime()
        val sendNow = now - lastSendTime >= SEND_INTERVAL
        if (sendNow) lastSendTime = now
        listener?.onProgressChanged(this, progress, true, sendNow)
    }

    companion object {
        private const val MAX = 100
        private const val START = 135f
        private const val SWEEP = 270f
        private const val SEND_INTERVAL = 300L
    }
}
