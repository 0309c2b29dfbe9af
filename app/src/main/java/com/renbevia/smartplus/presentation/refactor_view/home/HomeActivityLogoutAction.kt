/*
 * Callable action that logs the activity out with the flag true and then moves to the login
 * screen.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

internal class HomeActivityLogoutAction(
    private val activity: HomeActivity,
) : () -> Unit
{
    override fun invoke() {
       activity.logoutOperation(true)
        activity.moveTOLogin()
    }
}
