/*
 * Shows the held popup window anchored to the top of the root view, with zero offset, whenever
 * run.
 */
package com.renbevia.smartplus.refactor_common

import android.view.Gravity
import android.view.ViewGroup
import android.widget.PopupWindow

class GrantLocationPopupRunnable(private val window: PopupWindow, private val rootView: ViewGroup) : Runnable {
    override fun run() {
        window.showAtLocation(rootView, Gravity.TOP, 0, 0)
    }
}
