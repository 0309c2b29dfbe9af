/*
 * A DialogFragment base where each subclass supplies a layout resource and an initView() step.
 * Public m-fields set before showing control the window's size, gravity, offsets, animation,
 * outside-touch behaviour and background dimming. show() commits the fragment itself and fires the
 * show listener. onCreateView styles the dialog window, inflates the layout and passes the view to
 * the view-loaded listener, and onViewCreated then calls initView(). With mLowerBackground, the
 * host window alpha is scaled down when the view is created and back up when it is destroyed. The
 * dismiss callback runs before all three listeners are cleared.
 */
package com.renbevia.smartplus.presentation.refactor_view.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.renbevia.smartplus.ext.getDp
import com.renbevia.smartplus.ext.setBackgroundAlpha

abstract class BaseDialog(@LayoutRes val layout: Int) : DialogFragment() {

    var mWidth: Int = ViewGroup.LayoutParams.WRAP_CONTENT
        /**
         * Renamed on the JVM so the generated property setter does not clash with the explicit
         * setMWidth(Int) below.
         */
        @JvmName("putMWidth") set
    var mHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    var mTouchOutside = true
    var mGravity: Int = Gravity.CENTER
    var mLowerBackground = false
    var mOffsetX = 0
    var mOffsetY = 0
    var mAnimation: Int? = null
    /**
     * Set in onAttach; reading it earlier throws because it is lateinit.
     */
    lateinit var mContext: Context

    private var viewLoadedListener: ((View) -> Unit?)? = null
    private var disListener: (() -> Unit?)? = null
    private var showListener: (() -> Unit?)? = null

    protected abstract fun initView()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // When the host activity is finishing or destroyed, nothing is shown and the show listener
        // is not called. A dialog not yet added has no activity, so the manager tells.
        val activityNotValid = (activity?.isFinishing == true || activity?.isDestroyed == true || manager.isDestroyed)
        if (activityNotValid) {
            return
        }
        showListener?.invoke()
        // Mirror the private state DialogFragment.show() would set, since the transaction is committed here
        setBooleanField("mDismissed", false)
        setBooleanField("mShownByMe", true)
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        // Allowing state loss means a show after the host has saved its state commits instead of
        // throwing.
        ft.commitAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Runs before inflation; DialogFragment has already built the dialog by this point, and
        // the title feature must be requested before any content is set.
        setStyle()
        val view = inflater.inflate(layout, container, false)
        viewLoadedListener?.invoke(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (mLowerBackground) {
            val lp = activity?.window?.attributes
            var alpha = lp?.alpha ?: 1.0f
            // For example, an alpha of 1.0 becomes 0.35; onDestroyView divides by the same factor
            // to get back to 1.0.
            alpha *= 0.35f
            mContext.setBackgroundAlpha(alpha)
        }
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onDestroyView() {
        if (mLowerBackground) {
            val attributes = activity?.window?.attributes
            var alpha = attributes?.alpha ?: 1.0f
            alpha /= 0.35f
            mContext.setBackgroundAlpha(alpha)
        }
        super.onDestroyView()
    }

    fun setMWidth(width: Int) { mWidth = width }

    fun onViewLoaded(listener: (View) -> Unit?) {
        viewLoadedListener = listener
    }

    fun onDismiss(listener: () -> Unit?) {
        disListener = listener
    }

    fun onShow(listener: () -> Unit?) {
        showListener = listener
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The dismiss callback runs before super; afterwards all listeners are dropped, so a
        // reused instance needs them set again.
        disListener?.invoke()
        super.onDismiss(dialog)
        viewLoadedListener = null
        showListener = null
        disListener = null
    }

    private fun setStyle() {
        val window = dialog?.window
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (mLowerBackground) {
            window?.setDimAmount(0f)
        }
        dialog?.setCanceledOnTouchOutside(mTouchOutside)
        // Throws if the dialog has no window.
        window!!.decorView.setPadding(0, 0, 0, 0)
        val attributes = window.attributes
        attributes.width = mWidth
        attributes.height = mHeight
        attributes.gravity = mGravity
        // Offsets go through getDp before becoming the window's x and y, which are measured
        // relative to mGravity.
        attributes.x = getDp(mOffsetX)
        attributes.y = getDp(mOffsetY)
        mAnimation?.let { window.setWindowAnimations(it) }
        window.attributes = attributes
        if (!mTouchOutside) {
            dialog?.setOnKeyListener(mKeyListener)
        }
    }

    @Suppress("SameParameterValue")
    private fun setBooleanField(field: String, value: Boolean) {
        try {
            // The lookup is done on DialogFragment because getDeclaredField only sees fields
            // declared by that exact class; a missing name is only printed, and show() still
            // commits.
            val declaredField = DialogFragment::class.java.getDeclaredField(field)
            declaredField.isAccessible = true
            declaredField.set(this, value)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    // Swallows back key events so the dialog can't be closed with back when touch outside is disabled
    private val mKeyListener =
        DialogInterface.OnKeyListener { _, keyCode: Int, event: KeyEvent? ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Held-down repeats return false and are not consumed.
                return@OnKeyListener event != null && event.repeatCount == 0
            }
            false
        }

}
