/*
 * One no-argument callback; neither arguments nor a result pass between the caller and the
 * implementer.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome

/** Implemented by the screen whose web text links to the Google Home (or Alexa) app. */
interface ICallBackFroGoogleHome {
    fun googleHomeOpen()
}
