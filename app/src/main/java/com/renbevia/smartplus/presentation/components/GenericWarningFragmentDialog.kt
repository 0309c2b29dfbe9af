package com.renbevia.smartplus.presentation.components

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.renbevia.smartplus.R

/** A warning with a positive and an optional negative button; each button is handed to the delegate. */
class GenericWarningFragmentDialog : DialogFragment() {

    interface GenericWarningFragmentDialogDelegate {
        fun onPositiveButtonClicked(dialog: GenericWarningFragmentDialog)
        fun onNeutralButtonClicked(dialog: GenericWarningFragmentDialog)
        fun onNegativeButtonClicked(dialog: GenericWarningFragmentDialog)
    }

    // Callers use both dialogDelegate and setDialogDelegate(); the JVM setter is renamed so both compile.
    @set:JvmName("assignDialogDelegate")
    var dialogDelegate: GenericWarningFragmentDialogDelegate? = null

    fun setDialogDelegate(delegate: GenericWarningFragmentDialogDelegate) {
        dialogDelegate = delegate
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setMessage(args.getString("message"))
            .setPositiveButton(args.getString("positive") ?: getString(R.string.label_ok)) { _, _ -> dialogDelegate?.onPositiveButtonClicked(this) }
        args.getString("negative")?.let { builder.setNegativeButton(it) { _, _ -> dialogDelegate?.onNegativeButtonClicked(this) } }
        return builder.create()
    }

    companion object {
        fun newInstance(title: String, message: String, positiveButtonText: String? = null, negativeButtonText: String? = null) =
            GenericWarningFragmentDialog().apply {
                arguments = bundleOf("title" to title, "message" to message, "positive" to positiveButtonText, "negative" to negativeButtonText)
            }
    }
}
