package com.renbevia.smartplus.presentation.components

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.renbevia.smartplus.R

/** A yes/no question; the answer goes to the delegate and the dialog closes. */
class ConfirmationDialog : DialogFragment() {

    interface ConfirmationDialogDelegate {
        fun onYesClicked()
        fun onNoClicked()
    }

    // Callers use both dialogDelegate and setDialogDelegate(); the JVM setter is renamed so both compile.
    @set:JvmName("assignDialogDelegate")
    var dialogDelegate: ConfirmationDialogDelegate? = null

    fun setDialogDelegate(delegate: ConfirmationDialogDelegate) {
        dialogDelegate = delegate
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setMessage(args.getString("message"))
            .setPositiveButton(args.getString("yesText") ?: getString(R.string.label_yes)) { _, _ -> dialogDelegate?.onYesClicked() }
            .setNegativeButton(args.getString("noText") ?: getString(R.string.label_no)) { _, _ -> dialogDelegate?.onNoClicked() }
            .create()
    }

    companion object {
        /** isCancelDialog false: back and outside taps do not close it, only the buttons do. */
        fun newInstance(title: String, message: String, yesText: String? = null, noText: String? = null, isCancelDialog: Boolean = true) =
            ConfirmationDialog().apply {
                arguments = bundleOf("title" to title, "message" to message, "yesText" to yesText, "noText" to noText)
                isCancelable = isCancelDialog
            }
    }
}
