/*
 * Turns a reported brightness into the node screen's slider state. The raw value is doubled and
 * stored on the activity, then capped at 100 for display. It is pushed to both seek bars, logged,
 * and shown as a percent label.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import android.widget.SeekBar
import android.widget.TextView

import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.getSp
import com.renbevia.smartplus.ext.toChangedTextSize
import com.renbevia.smartplus.presentation.components.CustomSeekBar
import com.renbevia.smartplus.utils.logfile.FileWrite

import kotlin.ranges.IntRange

class LightnessUpdate(
    private val activity: NodeActivity,
    private val present: Int
) {

    fun run() {
        // Stored uncapped, so present 60 gives lightnessPercent 120 while the controls show 100.
        activity.lightnessPercent = present * 2
        var curLightness = 100
        if (activity.lightnessPercent <= 100)
            curLightness = activity.lightnessPercent
        activity.findViewById<SeekBar>(R.id.seekBarNode).progress = curLightness
        activity.findViewById<CustomSeekBar>(R.id.customseekBar).progress = curLightness
        val buffText = String.format("%s%%", curLightness.toString())
        FileWrite.getInstance()
            .save("${activity.mNodeName} getBrightness ->$buffText", FileWrite.Level.INFO)
        activity.findViewById<TextView>(R.id.textProgressPercentNode).toChangedTextSize(
            buffText, getSp(10), IntRange(buffText.length - 1, buffText.length)
        )
    }
}
