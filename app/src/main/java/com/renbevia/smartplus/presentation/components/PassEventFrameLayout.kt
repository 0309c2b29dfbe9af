/*
 * Logs every intercept check, runs this layout's own onTouchEvent on the event, and returns false
 * so the same event still goes on to the child views.
 */
package com.renbevia.smartplus.presentation.components

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.renbevia.smartplus.utils.LogUtil

class PassEventFrameLayout(context: Context, attr: AttributeSet?) : FrameLayout(context, attr) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        LogUtil.d("dev_check PassEventFrameLayout onInterceptTouchEvent")
        onTouchEvent(ev)
        return false
    }
}
