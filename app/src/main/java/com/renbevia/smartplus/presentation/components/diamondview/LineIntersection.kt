/*
 * Finds where two infinite lines through integer points cross. It writes each line as a·x + b·y =
 * c and solves the pair with Cramer's rule in integer arithmetic, so coordinates are truncated
 * toward zero.
 */
package com.renbevia.smartplus.presentation.components.diamondview

import android.graphics.Point

class LineIntersection {

    // Returns (Integer.MAX_VALUE, Integer.MAX_VALUE) if no intersection point was found.
    fun getIntersect(p1L1: Point, p2L1: Point, p1L2: Point, p2L2: Point): Point {
        val a1 = p2L1.y - p1L1.y
        val b1 = p1L1.x - p2L1.x
        val c1 = a1 * p1L1.x + b1 * p1L1.y

        val a2 = p2L2.y - p1L2.y
        val b2 = p1L2.x - p2L2.x
        val c2 = a2 * p1L2.x + b2 * p1L2.y

        // delta is zero when the lines are parallel or coincident, or when a line's two points are
        // the same.
        val delta = a1 * b2 - a2 * b1

        return if (delta == 0) {
            Point(Integer.MAX_VALUE, Integer.MAX_VALUE)
        } else {
            // For example, (0,0)-(2,2) and (0,2)-(2,0) give delta -8, and x = -8/-8 = 1, y = -8/-8
            // = 1.
            Point((b2 * c1 - b1 * c2) / delta, (a1 * c2 - a2 * c1) / delta)
        }
    }

    /**
     * Line endpoints are truncated to ints before solving.
     */
    fun getIntersect(line1: Line, line2: Line): Point {
        return getIntersect(line1.point1, line1.point2, line2.point1, line2.point2)
    }

 }
