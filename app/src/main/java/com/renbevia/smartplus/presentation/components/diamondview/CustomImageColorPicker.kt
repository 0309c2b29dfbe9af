/*
 * Shows an image and lets the user drag a circular marker over it, filling the marker with a
 * colour that callers pass in and not one read from the image. Touch events only move the marker
 * and trigger a redraw. onTouchComplete stores the RGB channels, sets the fill paint and derives
 * the HSL fields. The marker is drawn only when the stored colour is not all zeros, so it stays
 * hidden until onTouchComplete supplies a non-black colour.
 */
package com.renbevia.smartplus.presentation.components.diamondview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.ColorUtils

@SuppressLint("AppCompatCustomView")
class CustomImageColorPicker : AppCompatImageView  {

    /**
     * Marker radius in pixels, shared by the fill and the border so the 6px stroke straddles the
     * fill's edge.
     */
    private val pickerRadius = 50f
    private val pickerFillPaint: Paint = Paint()
    private val pickerPaintBorder: Paint = Paint()
    /**
     * Last touch position in view coordinates; it starts at (0,0) but is only drawn once a valid
     * colour exists.
     */
    private var selectedPoint: PointF = PointF()
    var red = 0
    var green = 0
    var blue = 0
    lateinit var bitmap: Bitmap
    /**
     * Filled by ColorUtils.colorToHSL: hue in degrees 0–360, saturation and lightness as fractions
     * 0–1.
     */
    var hue = 0f
    var saturation = 0f
    var lightness = 0f

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    init {
        pickerPaintBorder.style = Paint.Style.STROKE
        pickerPaintBorder.strokeWidth = 6f
        pickerPaintBorder.color = Color.WHITE
    }


    /**
     * Any single nonzero channel makes the colour valid, so (0,0,1) still shows the marker.
     */
    fun isValidColor(): Boolean {
        return if (this.red == 0 && this.green == 0 && this.blue == 0) {
            // pure black counts as no valid pick
            false
        } else true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The fill is drawn first so the white border stays visible on top of it.
        if (isValidColor()) {
            canvas.drawCircle(selectedPoint.x, selectedPoint.y, pickerRadius, pickerFillPaint)
            canvas.drawCircle(selectedPoint.x, selectedPoint.y, pickerRadius, pickerPaintBorder)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only DOWN and MOVE reposition the marker; UP and CANCEL leave it at the last point
        // drawn.
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                selectedPoint = PointF(event.x, event.y)
                invalidate()
            }
            MotionEvent.ACTION_DOWN -> {
                selectedPoint = PointF(event.x, event.y)
                invalidate()
            }
        }
        // Returning true for every event keeps the view receiving the MOVE events that follow a
        // DOWN.
        return true
    }

    /**
     * The channels are stored even for black, which hides the marker, while the fill paint and HSL
     * fields keep their earlier values.
     */
    fun onTouchComplete(red: Int, green: Int, blue: Int) {
        this.red = red
        this.green = green
        this.blue = blue
        if (isValidColor()) {
            val color = Color.rgb(red, green, blue)
            pickerFillPaint.color = color
            pickerFillPaint.style = Paint.Style.FILL
            Log.e("Color", "color: ${pickerFillPaint.color}")

            // For example, rgb(255,0,0) gives hue 0, saturation 1 and lightness 0.5.
            val hsl = FloatArray(3)
            ColorUtils.colorToHSL(color, hsl)
            Log.e("HSL", "hue: ${hsl[0]} saturation: ${hsl[1]} lightness: ${hsl[2]}")

            hue = hsl[0]
            saturation = hsl[1]
            lightness = hsl[2]
        }
    }
}
