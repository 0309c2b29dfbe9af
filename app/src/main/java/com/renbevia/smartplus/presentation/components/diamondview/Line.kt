/*
 * Holds a segment between two double-precision points and measures its length, its angle to
 * another segment, and its endpoints rounded to integer Points for intersection tests.
 */
package com.renbevia.smartplus.presentation.components.diamondview

import android.graphics.Point
import kotlin.math.pow
import kotlin.math.sqrt

class Line(private val x1: Double, private val y1: Double, private val x2: Double, private val y2: Double) {

    fun angleInDegreeWith(line: Line): Double {
        // The x difference is reversed. For example, a vertical line (0,0)-(0,10) gives 90° and a
        // horizontal line (0,0)-(10,0) gives 180°, so their angle is -90°, which becomes 270°.
        val angle1 =
            Math.atan2(y2 - y1, x1 - x2).toFloat()

        val angle2 = Math.atan2(
            line.y2 - line.y1, line.x1 - line.x2
        ).toFloat()

        var angle = Math.toDegrees((angle1 - angle2).toDouble()).toFloat()

        // A difference of two atan2 values lies between -360 and 360, so adding 360 once folds
        // negatives into 0..360.
        if (angle < 0) {
            angle += 360f
        }

        return angle.toDouble()
    }

    fun angleInRadianWith(line: Line): Double {
        return Math.toRadians(angleInDegreeWith(line))
    }

    val length: Double
        get() = sqrt((x2 - x1).pow(2.0) + (y2 - y1).pow(2.0) * 1.0)

    /**
     * toInt truncates toward zero, so (2.9, -2.9) becomes (2, -2).
     */
    val point1: Point
        get() = Point(x1.toInt(), y1.toInt())

    val point2: Point
        get() = Point(x2.toInt(), y2.toInt())
}
