/*
 * Runs the screen where a user types the code sent to their email to verify an account.
 * onViewCreated reads the email and password from the fragment arguments and passes them to
 * VerificationViewModel. The verify button checks the trimmed code, then calls verifyUser, and the
 * resend link calls resendCode. The view model's LiveData results come back through the observers.
 * These swap the progress and button state, show snackbars, start WelcomeActivity, or go to
 * another screen through the navigation delegate. The delegate must be set, by getInstance or
 * onCreate, before any observer that uses it fires.
 */
package com.renbevia.smartplus.presentation.refactor_view.createaccount

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.renbevia.smartplus.R
import com.renbevia.smartplus.di.modules.AndroidInjection
import com.renbevia.smartplus.ext.hide
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.ext.trimString
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivityViewModel
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginFragment.FragmentNavigatorDelegation
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

/**
 * This class is responsible for verifying the code which is send to the user email
 */
class VerificationFragment : Fragment(R.layout.fragment_verification_code) {
    /**
     * Only the login-error and reset-password observers use this. If the host activity does not
     * implement FragmentNavigatorDelegation, the fallback cast in onCreate throws.
     */
    private lateinit var mFragmentNavigatorDelegation: FragmentNavigatorDelegation
    /**
     * Scoped to the host activity, so a value stored here outlives this fragment's own view model
     * when the screen changes.
     */
    val mSuperViewModel: LoginActivityViewModel by activityViewModels()
    val mViewModel: VerificationViewModel by viewModels()
    /**
     * Filled in onViewCreated from the arguments. It stays an empty string when no email argument
     * is present.
     */
    private var mEmail: String = ""
    private var mPassword: String = ""
    /**
     * hide keyboard
     */
    private fun hideKeyboard() {
        // Needs an attached activity, because the cast of a null system service result to a
        // non-null type throws.
        val imm: InputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        val view: View? = activity?.currentFocus
        // When no view has focus there is no window token, so nothing is hidden.
        view?.let { imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS) }
    }
    /**
     * hide progress
     */
    private fun hideProgress() {
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBarVerify)
        progressBar.hide()
    }
    /**
     * it shows keyboard
     */
    private fun initKeyboard() {
        // The field gets focus first so the soft keyboard opens for it. SHOW_IMPLICIT is only a
        // request that the system may ignore.
        requireView().findViewById<EditText>(R.id.etVerificationCode).requestFocus()
        val inputMethodManager: InputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(
            requireView().findViewById<EditText>(R.id.etVerificationCode), InputMethodManager.SHOW_IMPLICIT
        )
    }
    /**
     * for observing live data
     */
    private fun initObserver() {
        // Observers are bound to viewLifecycleOwner, so they only run while the view exists and
        // requireView in each callback has a view to return.
        mViewModel.mVerificationSuccess
            .observe(viewLifecycleOwner, Observer {
                // On success the button stays disabled and the progress bar is not hidden here.
                // Only the later login observers hide it.
                setVerifyButtonDisable()
                Utility.snackBar(it, requireView().findViewById(R.id.containerVerification))
            })
        mViewModel.mVerificationError
            .observe(viewLifecycleOwner, Observer {
                // On a verification error the spinner is cleared and the button re-enabled so the
                // user can retry.
                hideProgress()
                setVerifyButtonEnable()
                Utility.snackBar(it, requireView().findViewById(R.id.containerVerification))
            })
        mViewModel.mLoginSuccess
            .observe(viewLifecycleOwner, Observer {
                // A false value is ignored, so nothing changes on screen.
                if (it) {
                    hideProgress()
                    val intent = Intent(activity, WelcomeActivity::class.java)
                    intent.putExtra("isFirstTimeLogin", true)
                    intent.putExtra("registered", true)
                    startActivity(intent)
                    // Finishing the host after starting WelcomeActivity removes the login screen
                    // from the back stack.
                    activity?.finish()
                }
            })
        mViewModel.mResendCode
            .observe(viewLifecycleOwner, Observer {
                // first is the success flag. second is the message shown only when sending failed.
                if(it.first) {
                    Utility.snackBar(
                        getString(R.string.msg_verification_code_sent),
                        requireView().findViewById(R.id.containerVerification)
                    )
                }else{
                    Utility.snackBar(
                        it.second,
                        requireView().findViewById(R.id.containerVerification)
                    )
                }

            })
        mViewModel.mLoginError
            .observe(viewLifecycleOwner, Observer {
                hideProgress()
                Utility.snackBar(it, requireView().findViewById(R.id.containerVerification))
                // After a login error the user is sent back to the sign-in screen.
                mFragmentNavigatorDelegation.loadFragment(
                    FragmentNavigatorDelegation.FragmentType.SIGN_IN_FRAGMENT
                )
            })
        mViewModel.mResetPassWord
            .observe(viewLifecycleOwner, Observer {
                hideProgress()
                mSuperViewModel.verifiedAccount = it
                mFragmentNavigatorDelegation.loadFragment(
                    FragmentNavigatorDelegation.FragmentType.FORGET_PASSWORD_FRAGMENT
                )
            })
    }
    private fun setVerifyButtonDisable() {
        requireView().findViewById<Button>(R.id.buttonVerify).isEnabled = false
    }
    private fun setVerifyButtonEnable() {
        requireView().findViewById<Button>(R.id.buttonVerify).isEnabled = true
    }
    private fun showProgress() {
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBarVerify)
        progressBar.show()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidInjection.inject(this)
        // A fragment the system recreates through the no-argument constructor has no delegate yet,
        // so the host activity is cast and used instead.
        if (!::mFragmentNavigatorDelegation.isInitialized) mFragmentNavigatorDelegation = requireActivity() as FragmentNavigatorDelegation
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initObserver()
        arguments?.getString("passedEmail")?.let {
            mViewModel.isCameFromForgetPwd = true
            mEmail = it
        } ?: kotlin.run {
            mViewModel.isCameFromForgetPwd = false
            mEmail = arguments?.getString("emailID") ?: ""
        }
        mPassword = arguments?.getString("password") ?: ""
        // The credentials reach the view model before any click can trigger verification.
        mViewModel.setCredentials(mEmail, mPassword)
        hideProgress()
        initKeyboard()
        // The account-not-verified notice is shown only on the forget-password path.
        if (mViewModel.isCameFromForgetPwd) {
            val accountNotVerifiedTv = requireView().findViewById<TextView>(R.id.accountNotVerifiedTv)
            accountNotVerifiedTv.show()
        }
        requireView().findViewById<Button>(R.id.buttonVerify).setOnClickListener {
            // Text is trimmed before validation, so a code made only of spaces goes to
            // validateFields as an empty string.
            val code = requireView().findViewById<EditText>(R.id.etVerificationCode).trimString()
            hideKeyboard()
            if (mViewModel.validateFields(code)) {
                FileWrite.getInstance().save("verifying code")
                // The button is disabled before the request so repeated taps cannot send duplicate
                // verifications while one is pending.
                setVerifyButtonDisable()
                showProgress()
                mViewModel.verifyUser(mEmail, code)
            } else {
                FileWrite.getInstance().save("invalid verification code")
                setVerifyButtonEnable()
                hideProgress()
                Utility.snackBar(
                    getString(R.string.error_code_empty),
                    requireView().findViewById(R.id.containerVerification)
                )
            }
        }
        requireView().findViewById<TextView>(R.id.tvResendCode).setOnClickListener {
            FileWrite.getInstance().save("clicked resend button")
            hideKeyboard()
            // Resending leaves the button and progress unchanged. Its outcome arrives only through
            // the mResendCode observer.
            mViewModel.resendCode(mEmail)
        }
    }
    companion object {
        /**
         * Sets the delegate on the instance directly, so onCreate skips its activity cast for
         * fragments built here.
         */
        fun getInstance(delegate: FragmentNavigatorDelegation): VerificationFragment {
            val fragment = VerificationFragment()
            // A system-recreated instance takes the host activity as its delegate in onCreate.
            fragment.mFragmentNavigatorDelegation = delegate
            return fragment
        }
    }
}
