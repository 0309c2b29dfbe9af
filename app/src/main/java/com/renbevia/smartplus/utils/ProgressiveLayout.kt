/*
 * A FrameLayout that inflates a layout containing a ProgressBar and sets the bar's primary and
 * secondary progress. The starting values come from XML attributes in initViews, which every
 * constructor calls, and later values come from the two setters. The setters find the bar by id on
 * each call and do not change the stored fields.
 */
package com.renbevia.smartplus.utils

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.renbevia.smartplus.R

class ProgressiveLayout : FrameLayout {

    private var primaryProgress: Int = 0
    private var secondaryProgress: Int = 0

    constructor(context: Context) : super(context) {
        initViews(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs) {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        val typedArray: TypedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ProgressViewGroup,
            0, 0
        )

        try {
            // Reads the ProgressViewGroup attributes by index 0 and 1, giving 0 when an attribute
            // is absent or attrs is null.
            primaryProgress = typedArray.getInt(0, 0)
            secondaryProgress = typedArray.getInt(1, 0)
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            typedArray.recycle()
        }


        val inflater = LayoutInflater.from(context)
        // Inflating with this as the root attaches the views as children, so findViewById on this
        // layout finds the bar.
        inflater.inflate(R.layout.proress_viewgroup, this)
        findViewById<ProgressBar>(R.id.progressBar).run {
            this.progress = primaryProgress
            // The qualified this is needed because inside run the receiver is the ProgressBar,
            // whose own secondaryProgress would otherwise be read.
            this.secondaryProgress = this@ProgressiveLayout.secondaryProgress
        }
    }

    fun setPrimaryProgress(progress: Int) {
        val progressbar = findViewById<ProgressBar>(R.id.progressBar)
        progressbar.progress = progress
    }

    fun setSecondaryProgress(progress: Int) {
        val progressbar = findViewById<ProgressBar>(R.id.progressBar)
        progressbar.secondaryProgress = progress
    }

}
