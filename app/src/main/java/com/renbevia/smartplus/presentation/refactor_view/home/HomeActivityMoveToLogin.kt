/*
 * Callable action that only sends the activity to the login screen.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

internal class HomeActivityMoveToLogin(
    private val activity: HomeActivity,
) : () -> Unit
{
    override fun invoke() {
        activity.moveTOLogin()
    }
}
