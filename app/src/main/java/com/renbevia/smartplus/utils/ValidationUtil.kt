/*
 * Answers true or false from whole-string matches: the platform's email pattern, and a password
 * rule built from lookaheads.
 */
package com.renbevia.smartplus.utils

import android.util.Patterns

object ValidationUtil {

    /** label_password_rule: at least 8 characters with upper and lower case letters and a number. */
    private val PASSWORD = Regex("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}$")

    fun emailValidationCheck(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * "Abcdefg1" passes; "abcdefg1" fails because it has no upper-case letter.
     */
    fun passwordValidationCheck(password: String): Boolean = PASSWORD.matches(password)
}
