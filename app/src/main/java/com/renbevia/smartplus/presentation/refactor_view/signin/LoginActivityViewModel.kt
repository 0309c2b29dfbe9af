package com.renbevia.smartplus.presentation.refactor_view.signin

import androidx.lifecycle.ViewModel

/** Shared by the account screens of LoginActivity. */
class LoginActivityViewModel : ViewModel() {
    /** The account whose code was just checked on the forgot-password path; read once by that screen. */
    var verifiedAccount: String? = null
}
