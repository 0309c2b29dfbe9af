/*
 * Picks each RGB channel on its own from 0 to 255, with alpha fixed at 255.
 */
package com.renbevia.smartplus.utils

import android.graphics.Color
import kotlin.random.Random

object ColorUtils {

    /** An opaque colour with random red, green and blue parts (a new routine's colour). */
    fun getRandomColor(): Int = Color.rgb(Random.nextInt(256), Random.nextInt(256), Random.nextInt(256))
}
