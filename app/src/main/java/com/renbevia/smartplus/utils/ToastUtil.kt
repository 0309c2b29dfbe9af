/*
 * Shows a short Toast; call it from a thread that has a Looper.
 */
package com.renbevia.smartplus.utils

import android.content.Context
import android.widget.Toast

object ToastUtil {

    fun showToast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
