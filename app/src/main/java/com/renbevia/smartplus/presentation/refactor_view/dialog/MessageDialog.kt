/*
 * A confirm-style dialog built on BaseDialog, normally created through msgDialog. The DSL block
 * fills in the title, button texts, colours and click handlers, show() displays the dialog, and
 * initView() copies those fields onto the inflated layout's views. The confirm button only calls
 * its handler, while cancel runs its handler and then dismisses. manageUIComponent lets the caller
 * show a progress bar and lock both buttons while work runs.
 */
package com.renbevia.smartplus.presentation.refactor_view.dialog

import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show

open class MessageDialog(val layoutId: Int) :
    BaseDialog(layoutId) {
    var mTitleText: String = ""
        @JvmName("putMTitleText") set
    fun setMTitleText(text: String) { mTitleText = text }
    var mSureText: String = ""
    var mCancelText: String = ""
    var mSureTextColor: Int? = null
    var mCancelTextColor: Int? = null
    private var cancelClicks: (() -> Unit?)? = null
    private var sureClicks: (() -> Unit?)? = null
    override fun initView() {
        // Always disables outside-touch cancel, whatever mTouchOutside is; the back-key block in
        // BaseDialog still depends on mTouchOutside.
        dialog?.setCanceledOnTouchOutside(false)

        // Empty texts leave the layout's own text in place.
        if (mTitleText.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.txt_label).apply {
                text = mTitleText
            }
        }
        if (mSureText.isNotEmpty()) {
            requireView().findViewById<Button>(R.id.btn_yes).apply {
                text = mSureText
            }
        }
        mSureTextColor?.let {
            requireView().findViewById<Button>(R.id.btn_yes).apply {
                setTextColor(it)
                // A custom colour also removes the button's background.
                background = null
            }
        }
        mCancelTextColor?.let {
            requireView().findViewById<Button>(R.id.btn_no).apply {
                setTextColor(it)
                background = null
            }
        }
        // Does not dismiss, so the handler must close the dialog itself if needed.
        requireView().findViewById<Button>(R.id.btn_yes).setOnClickListener {
            sureClicks?.invoke()
        }

        if (mCancelText.isNotEmpty()) {
            requireView().findViewById<Button>(R.id.btn_no).apply {
                text = mCancelText
            }
        }
        requireView().findViewById<Button>(R.id.btn_no)?.apply {
            setOnClickListener {
                cancelClicks?.invoke()
                dismiss()
            }
        }
        // Closing through the icon skips the cancel handler.
        requireView().findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Needs the view to exist; requireView throws before onCreateView or after onDestroyView.
     */
    fun manageUIComponent(progressBarVisible: Boolean) {
        if (progressBarVisible) {
            requireView().findViewById<ProgressBar>(R.id.progressBarLogout).show()
            requireView().findViewById<Button>(R.id.btn_yes).isEnabled = false
            requireView().findViewById<Button>(R.id.btn_no).isEnabled = false
        } else {
            requireView().findViewById<ProgressBar>(R.id.progressBarLogout).gone()
            requireView().findViewById<Button>(R.id.btn_yes).isEnabled = true
            requireView().findViewById<Button>(R.id.btn_no).isEnabled = true

        }
    }

    fun sureClick(key: String? = null, onClick: (() -> Unit)) {
        key?.let {
            // The text is read in initView, so a key must be given before the dialog's view is
            // created; the handler itself is read at click time.
            mSureText = key
        }
        sureClicks = onClick
    }

    fun cancelClick(key: String? = null, onClick: (() -> Unit)) {
        key?.let {
            mCancelText = key
        }
        cancelClicks = onClick
    }

}

fun msgDialog(
    layoutId: Int = R.layout.dialog_logout,
    fragmentManager: FragmentManager,
    tag: String? = "androidx.preference.PreferenceFragment.DIALOG",
    dsl: MessageDialog.() -> Unit,
): MessageDialog {
    val dialog = MessageDialog(layoutId)
    // The DSL runs before show, so every field is set before initView reads it.
    dialog.dsl()
    dialog.show(fragmentManager, tag)
    return dialog
}
