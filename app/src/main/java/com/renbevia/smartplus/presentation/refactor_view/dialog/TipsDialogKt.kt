@file:JvmName("TipsDialogKt")

package com.renbevia.smartplus.presentation.refactor_view.dialog

import androidx.fragment.app.FragmentManager

fun tipsDialog(
    layoutId: Int =com.renbevia.smartplus.R.layout.dialog_tips,
    fragmentManager: FragmentManager,
    tag: String? = "androidx.preference.PreferenceFragment.DIALOG",
    dsl: TipsDialog.() -> Unit
): TipsDialog {
    val dialog = TipsDialog(layoutId)
    // dsl runs before show, so initView sees the configured fields.
    dsl(dialog)
    // Also blocks back-press dismissal.
    dialog.isCancelable = false
    dialog.show(fragmentManager, tag)
    return dialog
}
