/*
 * Plain top-level wrappers that forward to the View.kt extensions, so callers pass the value,
 * context or view as an ordinary argument instead of a receiver.
 */
package com.renbevia.smartplus.ext

import android.content.Context
import android.view.View

// The forms some callers use for the extensions in View.kt. They live in this file because their
// JVM signatures equal those of the extensions.

fun getDp(value: Int): Int = value.dp

fun getSp(value: Int): Int = value.sp

fun setBackgroundAlpha(context: Context, alpha: Float) = context.setBackgroundAlpha(alpha)

fun show(view: View) = view.show()

fun hide(view: View) = view.hide()

fun gone(view: View) = view.gone()
