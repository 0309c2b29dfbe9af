/*
 * Runs a two-step password recovery screen inside the sign-in host. The user first enters an
 * email; the fragment checks connectivity and asks ForgetPasswordViewModel to start recovery. On
 * success it swaps to a second panel, where a six-box code and a new password typed twice are sent
 * for confirmation. Both buttons go through onClick, which validates through the view model and
 * disables the button while a request runs, and initObserver turns the view model's LiveData into
 * field errors, snackbars, re-enabled buttons or navigation through mFragmentNavigatorDelegation.
 * A verifiedAccount value on the activity-scoped LoginActivityViewModel is read once per view
 * creation to retitle the screen.
 */
package com.renbevia.smartplus.presentation.refactor_view.forgetpassword

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.R
import com.renbevia.smartplus.di.modules.AndroidInjection
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.hide
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.ext.trimString
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivityViewModel
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginFragment
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import kotlinx.android.synthetic.main.activity_forgot_password_new.*
import kotlinx.coroutines.launch

/**
 * The layout is passed to the Fragment constructor, so the base class inflates it and the
 * synthetic view references work from onViewCreated on; one onClick serves both buttons.
 */
class ForgetPasswordFragment : Fragment(R.layout.activity_forgot_password_new),
    View.OnClickListener {

    /**
     * getInstance sets this, and it is not kept in the arguments bundle, so an instance made any
     * other way takes the host activity in onCreate.
     */
    private lateinit var mFragmentNavigatorDelegation: LoginFragment.FragmentNavigatorDelegation

    /**
     * Scoped to this fragment, so it outlives configuration changes of the fragment but not the
     * fragment itself.
     */
    private val mViewModel: ForgetPasswordViewModel by viewModels()

    /**
     * Shared with the host activity; this fragment only reads and clears verifiedAccount on it.
     */
    val mSuperViewModel: LoginActivityViewModel by activityViewModels()

    companion object {
        // The delegate is set before onCreate runs, so the isInitialized check there keeps it
        // instead of falling back to the host activity.
        fun getInstance(delegate: LoginFragment.FragmentNavigatorDelegation): ForgetPasswordFragment {
            return ForgetPasswordFragment().apply {
                mFragmentNavigatorDelegation = delegate
            }
        }
    }

    /**
     * Joins the six boxes in order, each trimmed; empty boxes add nothing, so
     * "1","2","","4","5","6" gives "12456" and the length check is left to
     * validateFieldsForConfirmingCode.
     */
    private fun getConfirmationCode(): String {
        val builder = StringBuilder()
        with(builder) {
            append(editTextVerificationCodeOne.text.toString().trim())
            append(editTextVerificationCodeTwo.text.toString().trim())
            append(editTextVerificationCodeThree.text.toString().trim())
            append(editTextVerificationCodeFour.text.toString().trim())
            append(editTextVerificationCodeFive.text.toString().trim())
            append(editTextVerificationCodeSix.text.toString().trim())
        }
        return builder.toString()
    }

    /**
     * Hides the keyboard only when some view in the activity holds focus; with no focused view
     * nothing happens.
     */
    private fun hideKeyboard() {
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        activity?.currentFocus?.let {
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * The email field is focused first so showSoftInput has a target; SHOW_IMPLICIT is a request
     * the system may decline.
     */
    private fun initKeyboard() {
        editTextEmailForgotPassword.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editTextEmailForgotPassword, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Every observer is bound to viewLifecycleOwner, so each is removed with the view and attached
     * again for a new view; onViewCreated calls this before any other setup.
     */
    private fun initObserver() {
        mViewModel.mInputError.observe(viewLifecycleOwner) {
            it?.let {
                // Both email errors share textForgotEmail, while the code and password errors show
                // exactly one of their three labels and hide the other two, so a stale message
                // from an earlier attempt does not stay visible.
                when (it) {
                    ForgetPasswordViewModel.ErrorMsgType.INVALID_USERNAME -> {
                        textForgotEmail.text = getString(R.string.error_incorrect_username)
                        textForgotEmail.setTextColor(Color.parseColor("#ff0000"))
                    }
                    ForgetPasswordViewModel.ErrorMsgType.EMPTY_EMAIL -> {
                        textForgotEmail.text = getString(R.string.error_email_empty)
                        textForgotEmail.setTextColor(Color.parseColor("#ff0000"))
                    }
                    ForgetPasswordViewModel.ErrorMsgType.EMPTY_CONFIRMATION_CODE -> {
                        textForgotVerificationCode.show()
                        textForgotNewPassword.gone()
                        textForgotRetypePassword.gone()
                        textForgotVerificationCode.text = getString(R.string.error_code_empty)
                        textForgotVerificationCode.setTextColor(Color.parseColor("#ff0000"))
                    }
                    ForgetPasswordViewModel.ErrorMsgType.EMPTY_PASSWORD -> {
                        textForgotVerificationCode.gone()
                        textForgotNewPassword.show()
                        textForgotRetypePassword.gone()
                        textForgotNewPassword.text = getString(R.string.error_password_empty)
                        textForgotNewPassword.setTextColor(Color.parseColor("#ff0000"))
                    }
                    ForgetPasswordViewModel.ErrorMsgType.PASSWORDS_NOT_EQUAL -> {
                        textForgotVerificationCode.gone()
                        textForgotNewPassword.gone()
                        textForgotRetypePassword.show()
                        textForgotRetypePassword.text = getString(R.string.error_password_not_same)
                        textForgotRetypePassword.setTextColor(Color.parseColor("#ff0000"))
                    }
                    else -> {
                    }
                }
            }
        }

        // LiveData delivers from STARTED on, also when the user comes back to the app after the
        // request ended.
        mViewModel.mForgotPswSuccess.observe(viewLifecycleOwner) {
            if (viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                LogUtil.e("Account verification is successful, send verification code and change UI")
                // Re-enables the button and swaps the email panel for the reset panel, which
                // onViewCreated hid.
                buttonSubmit.isEnabled = true
                progressBarSubmit.hide()
                linearLayoutForgotPass.gone()
                linerLayoutResetPassword.show()
            }
        }

        // The error value is the message text shown in the snackbar; re-enabling the button lets
        // the user retry.
        mViewModel.mForgotPswError.observe(viewLifecycleOwner) {
            buttonSubmit.isEnabled = true
            progressBarSubmit.visibility = View.INVISIBLE
            Utility.snackBar(it, container)
        }

        mViewModel.mVerifyPswSuccess.observe(viewLifecycleOwner) {
            if (viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                LogUtil.e("Password recovered successfully")
                buttonResetPassword.isEnabled = true
                progressBarResetPassword.visibility = View.INVISIBLE
                val message = getString(R.string.label_password_change_success)
                Utility.snackBar(message, container)
                // After the success snackbar, the delegate replaces this screen with sign-in.
                mFragmentNavigatorDelegation.loadFragment(LoginFragment.FragmentNavigatorDelegation.FragmentType.SIGN_IN_FRAGMENT)
            }
        }

        // Any confirmation failure is written into the verification code label, whichever field
        // caused it.
        mViewModel.mVerifyPswError.observe(viewLifecycleOwner) {
            buttonResetPassword.isEnabled = true
            progressBarResetPassword.visibility = View.INVISIBLE
            textForgotVerificationCode.visibility = View.VISIBLE
            textForgotVerificationCode.text = it
            textForgotVerificationCode.setTextColor(Color.parseColor("#ff0000"))
        }

        // A non-null value is an email whose account still needs verifying; it is handed to the
        // verification screen in a bundle under "passedEmail", and null values are ignored.
        mViewModel.mAccountNeedVerified.observe(viewLifecycleOwner) {
            if (it != null) {
                if (viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    val bundle = Bundle()
                    bundle.putString("passedEmail", it)
                    mFragmentNavigatorDelegation.loadFragment(LoginFragment.FragmentNavigatorDelegation.FragmentType.VERIFICATION_FRAGMENT, bundle)
                }
            }
        }
    }

    /**
     * Changes only the title and subtitle; which panel is visible stays as it was.
     */
    private fun showUiAfterVerify() {
        forgetPasswordTitle.setText(R.string.reset_password)
        forgetPasswordSubtitle.setText(R.string.label_cue_4_resetting_password_after_verify)
    }

    /**
     * Chains the six boxes: one character in a box moves focus forward, and emptying it moves
     * focus back. Box one clears its own focus instead, and box six never moves forward. Typing 1
     * to 6 walks focus from box one to box six, and deleting the digit in box four sends focus to
     * box three.
     */
    private fun verificationCodeFocusSetup() {
        editTextVerificationCodeOne?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Only an exact length of 1 advances, so a box holding two or more characters
                // keeps focus.
                if (s?.length == 1) {
                    editTextVerificationCodeTwo?.requestFocus()
                } else if (s?.length == 0) {
                    editTextVerificationCodeOne?.clearFocus()
                }
            }
        })
        editTextVerificationCodeTwo?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s?.length == 1) {
                    editTextVerificationCodeThree?.requestFocus()
                } else if (s?.length == 0) {
                    editTextVerificationCodeOne?.requestFocus()
                }
            }
        })
        editTextVerificationCodeThree?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s?.length == 1) {
                    editTextVerificationCodeFour?.requestFocus()
                } else if (s?.length == 0) {
                    editTextVerificationCodeTwo?.requestFocus()
                }
            }
        })
        editTextVerificationCodeFour?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s?.length == 1) {
                    editTextVerificationCodeFive?.requestFocus()
                } else if (s?.length == 0) {
                    editTextVerificationCodeThree?.requestFocus()
                }
            }
        })
        editTextVerificationCodeFive?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s?.length == 1) {
                    editTextVerificationCodeSix?.requestFocus()
                } else if (s?.length == 0) {
                    editTextVerificationCodeFour?.requestFocus()
                }
            }
        })
        editTextVerificationCodeSix?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // As the last box, it only steps back on empty and has nowhere to advance.
                if (s?.length == 0) {
                    editTextVerificationCodeFive?.requestFocus()
                }
            }
        })
    }

    /**
     * React to the user tapping supported buttons in the fragment.
     *
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonSubmit -> {
                // Runs on lifecycleScope, so the work is cancelled if the fragment is destroyed
                // first.
                lifecycleScope.launch {
                    hideKeyboard()
                    // Requires the host to be LoginActivity; any other host makes this cast throw.
                    if (Utility.isConnectedToInternet(context as LoginActivity)) {
                        val email = editTextEmailForgotPassword.trimString()
                        // When validation fails, no request is sent and the button stays enabled.
                        if (mViewModel.validateEmail(email)) {
                            // Disabling blocks a second request until mForgotPswSuccess or
                            // mForgotPswError turns it back on.
                            buttonSubmit.isEnabled = false
                            progressBarSubmit.show()
                            mViewModel.forgotPassword(editTextEmailForgotPassword.trimString())
                        }
                    } else {
                        val message = getString(R.string.NO_INTERNET)
                        Utility.snackBar(message, container)
                    }
                }
            }
            R.id.buttonResetPassword -> {
                val password = editTextResetNewPassword.text.toString().trim()
                val retypedPassword = editTextResetRetypePassword.text.toString().trim()
                // getConfirmationCode is read here and again for the request; both reads match as
                // long as the boxes don't change in between.
                if (mViewModel.validateFieldsForConfirmingCode(password, retypedPassword, getConfirmationCode())) {
                    // Stays disabled until mVerifyPswSuccess or mVerifyPswError re-enables it.
                    buttonResetPassword.isEnabled = false
                    progressBarResetPassword.visibility = View.VISIBLE
                    mViewModel.verifyForgotPassword(editTextResetNewPassword.text.toString().trim(), getConfirmationCode())
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidInjection.inject(this)
        // Falls back to the host activity, which must implement FragmentNavigatorDelegation or
        // this cast throws.
        if (!::mFragmentNavigatorDelegation.isInitialized) mFragmentNavigatorDelegation = requireActivity() as LoginFragment.FragmentNavigatorDelegation
        LogUtil.e("onCreate")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LogUtil.e("onDestroyView")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogUtil.e("onViewCreated")
        initObserver()
        // The reset panel starts hidden on each new view and appears only when mForgotPswSuccess
        // delivers.
        linerLayoutResetPassword.gone()
        buttonSubmit.setOnClickListener(this@ForgetPasswordFragment)
        buttonResetPassword.setOnClickListener(this@ForgetPasswordFragment)
        progressBarResetPassword.hide()
        progressBarSubmit.hide()
        initKeyboard()
        verificationCodeFocusSetup()
        // verifiedAccount is consumed once: it is cleared here, so a later view creation keeps the
        // default titles.
        if (mSuperViewModel.verifiedAccount != null) {
            showUiAfterVerify()
            mSuperViewModel.verifiedAccount = null
        }
    }
}
