/*
 * Deletes the app's stored logcat text file in the files directory, if it exists, and then
 * dismisses the message dialog in every case.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.presentation.refactor_view.dialog.MessageDialog
import java.io.File

internal class ClearLogcatAction(
    private val msgDialog: MessageDialog,
) : () -> Unit {

    override fun invoke() {
        val file = SmartPlusApplication.appContext.filesDir?.let { File(it, "RenbeviaLogcat.txt") }
        if (file?.exists() == true) {
            file.delete()
        }
        msgDialog.dismiss()
    }
}
