/*
 * Shows a tips dialog whose message holds a tappable link to the Android Bluetooth permissions
 * page, and whose confirm button runs a callback supplied by the caller. tipsDialog creates the
 * dialog, runs the dsl block to set button text, color and the callback (via sureClick), then
 * makes it non-cancelable and shows it. initView reads those fields, so the block runs before
 * show.
 */
package com.renbevia.smartplus.presentation.refactor_view.dialog

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ext.getStringSpanned
import com.renbevia.smartplus.utils.LogUtil

class TipsDialog(val layoutId: Int) : BaseDialog(layoutId) {

    var mTitleText: CharSequence = ""// dialog title

    private var sureClicks: (() -> Unit)? = null

    var mSureText: String = ""// button text

    var mSureTextColor: Int? = null  // text color

    override fun initView() {
        // Together with isCancelable = false in tipsDialog, neither outside taps nor back dismiss
        // the dialog.
        dialog?.setCanceledOnTouchOutside(false)
        val guidanceText = getString(R.string.label_android_bluetooth_guidance)

        requireView().findViewById<TextView>(R.id.tv_tips3).apply {
            text = SmartPlusApplication.appContext.getStringSpanned(
                R.string.label_location_tip_cue_2,
                guidanceText,
                Color.parseColor("#ff6601"),
                true,
                {
                    LogUtil.e("跳转URL")
                    val uri = Uri.parse("https://developer.android.com/guide/topics/connectivity/bluetooth/permissions")
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = uri
                    startActivity(intent)
                }
            )
        }
        // Without LinkMovementMethod the clickable span gets no taps.
        requireView().findViewById<TextView>(R.id.tv_tips3).movementMethod =LinkMovementMethod.getInstance()
        // Empty text keeps the layout's own button label.
        if (mSureText.isNotEmpty()) {
            requireView().findViewById<Button>(R.id.btn_yes).text = mSureText
        }
        // A custom color also removes the button background, leaving text only.
        mSureTextColor?.let {
            requireView().findViewById<Button>(R.id.btn_yes).setTextColor(it)
            requireView().findViewById<Button>(R.id.btn_yes).background = null
        }

        // The listener does not dismiss the dialog; a null callback does nothing.
        requireView().findViewById<Button>(R.id.btn_yes).setOnClickListener {
            sureClicks?.invoke()
        }
    }

    fun sureClick(key: String? = null, onClick: () -> Unit) {
        // A null key leaves mSureText unchanged, so sureClick { } sets only the callback.
        key?.let { mSureText = it }
        sureClicks = onClick
    }
}

fun tipsDialog(
    layoutId: Int = R.layout.dialog_tips,
    fragmentManager: FragmentManager,
    tag: String? = "androidx.preference.PreferenceFragment.DIALOG",
    dsl: TipsDialog.() -> Unit
): TipsDialog {
    val dialog = TipsDialog(layoutId)
    dsl(dialog)
    dialog.isCancelable = false
    dialog.show(fragmentManager, tag)
    return dialog
}
