package com.renbevia.smartplus.presentation.components.diamondview

import android.graphics.Point

class RectangleBounds {

    // A utility function to calculate area
    // of triangle formed by (x1, y1), (x2, y2)
    // and (x3, y3)

    private fun areaOfTriangle(
        x1: Int,
        y1: Int,
        x2: Int,
        y2: Int,
        x3: Int,
        y3: Int
    ): Float {
        // Dividing by 2.0 keeps the half of an odd doubled area.
        return Math.abs((x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2)) / 2.0).toFloat()
    }


    /* A function to check whether point P (x, y)
       lies within the rectangle formed by A(x1, y1),
       B(x2, y2), C(x3, y3) and D(x4, y4) */
    fun isPointInsideRectangle(p1: Point, p2: Point, p3: Point, p4: Point, point: Point): Boolean {

        // Corners must be consecutive around the shape, since A splits it along the p1-p3
        // diagonal; points on an edge count as inside. With integer corners every area is a
        // multiple of 0.5, so the exact Float comparison holds while areas stay below 2^23.
        val x1 = p1.x
        val y1 = p1.y
        val x2 = p2.x
        val y2 = p2.y
        val x3 = p3.x
        val y3 = p3.y
        val x4 = p4.x
        val y4 = p4.y
        val x = point.x
        val y = point.y


        /* Calculate area of rectangle ABCD */
        val A: Float = areaOfTriangle(x1, y1, x2, y2, x3, y3) + areaOfTriangle(x1, y1, x4, y4, x3, y3)

        /* Calculate area of triangle PAB */
        val A1: Float = areaOfTriangle(x, y, x1, y1, x2, y2)

        /* Calculate area of triangle PBC */
        val A2: Float = areaOfTriangle(x, y, x2, y2, x3, y3)

        /* Calculate area of triangle PCD */
        val A3: Float = areaOfTriangle(x, y, x3, y3, x4, y4)

        /* Calculate area of triangle PAD */
        val A4: Float = areaOfTriangle(x, y, x1, y1, x4, y4)

        /* Check if sum of A1, A2, A3 and A4
           is same as A */
        return A == A1 + A2 + A3 + A4
    }
}
