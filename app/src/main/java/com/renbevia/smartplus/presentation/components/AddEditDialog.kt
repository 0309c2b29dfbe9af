package com.renbevia.smartplus.presentation.components

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.renbevia.smartplus.R

/**
 * Asks for a name, starting from the current one. Save hands the text to the delegate and leaves the
 * dialog open (the delegate closes it); Cancel tells the delegate and closes it.
 */
class AddEditDialog : DialogFragment() {

    interface EditNameDialogDelegate {
        fun onSaveClicked(name: String, dialog: DialogFragment)
        fun onCancelClicked()
    }

    private var mDialogDelegate: EditNameDialogDelegate? = null
    private var maxLength = Int.MAX_VALUE

    fun setDialogDelegate(dialogDelegate: EditNameDialogDelegate) {
        mDialogDelegate = dialogDelegate
    }

    fun setTextMaxLength(max: Int) {
        maxLength = max
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val editText = EditText(requireContext()).apply {
            id = android.R.id.edit
            isSingleLine = true
            filters = arrayOf(InputFilter.LengthFilter(maxLength))
            setText(requireArguments().getString("name"))
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString("title"))
            .setView(editText)
            .setPositiveButton(R.string.label_save, null)
            .setNegativeButton(R.string.label_cancel) { _, _ -> mDialogDelegate?.onCancelClicked() }
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { mDialogDelegate?.onSaveClicked(editText.text.toString(), this) }
        }
        return dialog
    }

    companion object {
        fun newInstance(title: String, currentName: String) =
            AddEditDialog().apply { arguments = bundleOf("title" to title, "name" to currentName) }
    }
}
