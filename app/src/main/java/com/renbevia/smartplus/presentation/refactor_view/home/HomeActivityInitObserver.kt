/*
 * Collects the user flow for the given id and shows the full name in the name label, but only when
 * both name parts are present.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import com.renbevia.smartplus.utils.LogUtil

suspend fun HomeActivity.observeUser(userId: String) {
    mViewModel.getUser(userId).collect { user ->
        if (user != null) {
            // A null user changes nothing, and a blank first or last name is only logged.
            if (user.firstName.isNullOrEmpty() || user.lastName.isNullOrEmpty()) {
                LogUtil.e("The last name or first name is empty")
            } else {
                labelName?.text = "${user.firstName} ${user.lastName}"
            }
        }
    }
}
