/*
 * Shows a title and message from fragment arguments, with a single OK button that the user must
 * press to close it. Pressing OK notifies a WarningDialogDelegate and then dismisses the dialog.
 * The delegate comes from the host context when that context implements the interface, or from
 * setDialogDelegate. The dialog window is made transparent and non-cancelable when the view is
 * created.
 */
package com.renbevia.smartplus.presentation.components

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.renbevia.smartplus.R

class WarningDialog : DialogFragment(), DialogInterface.OnClickListener {

    private lateinit var titleText: TextView
    private lateinit var messageText: TextView
    private lateinit var okButton: Button

    private var mContext: Context? = null
    private var mDialogDelegate: WarningDialogDelegate? = null

    interface WarningDialogDelegate {
        fun onOkClicked()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        if (context is WarningDialogDelegate) {
            setDialogDelegate(context)
        }
    }

    /**
     * Reacts only to the positive button; any other value of which is ignored.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mDialogDelegate?.onOkClicked()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.warning_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        titleText = view.findViewById(R.id.tv_title)
        messageText = view.findViewById(R.id.tv_message)
        okButton = view.findViewById(R.id.btn_ok)

        // A missing argument leaves the text empty rather than throwing.
        val title = arguments?.getString("title")
        titleText.text = title

        val message = arguments?.getString("message")
        messageText.text = message

        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back press and outside touches no longer close the dialog, so OK is the only way out.
        isCancelable = false

        okButton.setOnClickListener {
            // The delegate is told before dismiss, while the fragment is still attached.
            mDialogDelegate?.onOkClicked()
            dismiss()
        }
    }

    fun setDialogDelegate(dialogDelegate: WarningDialogDelegate) {
        mDialogDelegate = dialogDelegate
    }

    companion object {
        fun newInstance(title: String, message: String): WarningDialog {
            val bundle = Bundle().apply {
                putString("title", title)
                putString("message", message)
            }
            return WarningDialog().apply {
                arguments = bundle
            }
        }
    }
}
