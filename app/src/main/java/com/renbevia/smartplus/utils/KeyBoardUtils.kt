/*
 * Closes the soft keyboard through InputMethodManager, using the window token of the focused view.
 */
package com.renbevia.smartplus.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object KeyBoardUtils {

    /** Hides the soft keyboard of the focused view, if any. */
    fun hideInputForce(activity: Activity) {
        // With no focused view there is no window token to pass, so the call does nothing.
        val view = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }
}
