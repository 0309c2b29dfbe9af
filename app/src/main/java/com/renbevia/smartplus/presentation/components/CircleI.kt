package com.renbevia.smartplus.presentation.components

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The full-screen view the welcome screen reveals with a growing circle. */
class CircleI(context: Context, attrs: AttributeSet?) : View(context, attrs)
