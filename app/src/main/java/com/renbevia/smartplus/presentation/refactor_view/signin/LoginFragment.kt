/*
 * Runs the sign-in screen and hands the work to LoginViewModel. A tap on the login button checks
 * connectivity, disables the button and shows the progress bar, and authenticateUser then
 * validates the input and asks the view model to log in. initObserver, called from onCreate,
 * subscribes to four LiveData streams of the view model. Each handler re-enables the button and
 * hides the progress bar or makes it invisible, then shows a message, starts WelcomeActivity or
 * moves on to verification. Moves to the sign-up, forgot-password and verification screens go
 * through FragmentNavigatorDelegation, and the help and assistant buttons open a web page or
 * another installed app.
 */
package com.renbevia.smartplus.presentation.refactor_view.signin

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication.Companion.appContext
import com.renbevia.smartplus.ThinCloudTokenManager
import com.renbevia.smartplus.di.modules.AndroidInjection
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.hide
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity
import com.renbevia.smartplus.utils.ActivityStackManager
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.util.Locale
import kotlinx.android.synthetic.main.activity_login_new.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Login screen. It reads the optional "emailID" and "amazon_alexa" arguments and hands navigation
 * to a delegate that getInstance sets, or the host activity on a recreated instance.
 */
class LoginFragment : Fragment(R.layout.activity_login_new), View.OnClickListener {

    /**
     * Fragment-scoped instance shared by the login call in authenticateUser and the observers
     * registered in initObserver.
     */
    private val mViewModel by viewModels<LoginViewModel>()

    /**
     * onViewCreated replaces the empty start value with the "emailID" argument, which is null when
     * there are no arguments or no such key. Only a non-null value is written into the email
     * field.
     */
    private var emailId: String? = ""

    /**
     * True only when the "amazon_alexa" argument is true. Missing arguments give false through the
     * elvis fallback, and getBoolean gives false for a missing key.
     */
    private var isAlexaPresent = false

    /**
     * getInstance sets this. A fragment created through the no-arg constructor takes the host
     * activity in onCreate.
     */
    private lateinit var mFragmentNavigatorDelegation: FragmentNavigatorDelegation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidInjection.inject(this)
        // The isInitialized check keeps a delegate already set by getInstance. Otherwise the cast
        // takes the host activity, and it throws ClassCastException if that activity does not
        // implement the interface.
        if (!::mFragmentNavigatorDelegation.isInitialized) mFragmentNavigatorDelegation = requireActivity() as FragmentNavigatorDelegation
        // Registered once per fragment instance, with the fragment rather than its view as
        // lifecycle owner.
        initObserver()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emailId = arguments?.getString("emailID")
        isAlexaPresent = arguments?.getBoolean("amazon_alexa") ?: false
        initListener()
        // Starts hidden. The login tap shows it, and the offline branch or an observer hides it
        // again.
        progressBarLogin.hide()
        when {
            // With the flag set, the label is shown in both branches. For flavours whose name
            // contains "eu", the text and button that open the other app are removed with gone.
            isAlexaPresent -> {
                // Region check on the build flavour name
                if (!BuildConfig.FLAVOR.contains("eu")) {
                    relative_label_Alexa.show()
                } else {
                    relative_label_Alexa.show()
                    txtToOpenAlexa.gone()
                    buttonAlexa.gone()
                }
            }
        }
        if (emailId != null) {
            editTextEmail.setText(emailId)
        }
    }
    companion object {
        fun getInstance(delegate: FragmentNavigatorDelegation): LoginFragment {
            val fragment = LoginFragment()
            // Set before the fragment reaches onCreate, so the isInitialized check there keeps
            // this delegate instead of the host activity.
            fragment.mFragmentNavigatorDelegation = delegate
            return fragment
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonLogin -> {
                // Runs on the main dispatcher and is tied to the fragment lifecycle, so the view
                // changes below happen on the UI thread.
                lifecycleScope.launch(Dispatchers.Main) {
                    FileWrite.getInstance().save("Login button is pressed", FileWrite.Level.INFO)
                    rlErrorField.gone()
                    // Re-enabled only by the offline branch below or by the observers in
                    // initObserver, which blocks repeated taps while a request is pending.
                    buttonLogin.isEnabled = false
                    progressBarLogin.show()
                    if (Utility.isConnectedToInternet(appContext)) {
                        // authenticateUser checks connectivity a second time, through a Utility
                        // call that is also given the container view.
                        authenticateUser()
                    } else {
                        FileWrite.getInstance().save("Internet is not reachable", FileWrite.Level.INFO)
                        buttonLogin.isEnabled = true
                        progressBarLogin.hide()
                        Utility.snackBar(getString(R.string.NO_INTERNET), container)
                    }
                }
            }

            R.id.textViewSignUp -> {
                // Navigation needs a host activity implementing the interface and a delegate set
                // by getInstance or onCreate; if either is missing, the tap does nothing.
                if (activity is FragmentNavigatorDelegation && this::mFragmentNavigatorDelegation.isInitialized) {
                    // Uses the default null arguments bundle. Every loadFragment call in this
                    // fragment passes only a FragmentType.
                    mFragmentNavigatorDelegation.loadFragment(FragmentNavigatorDelegation.FragmentType.SIGN_UP_FRAGMENT)
                }
            }

            R.id.textViewForgotPassword -> {
                if (activity is FragmentNavigatorDelegation && this::mFragmentNavigatorDelegation.isInitialized) {
                    mFragmentNavigatorDelegation.loadFragment(FragmentNavigatorDelegation.FragmentType.FORGET_PASSWORD_FRAGMENT)
                }
            }

            R.id.buttonAlexa -> {
                openAlexaApplication()
            }

            R.id.buttonHelp -> {
                loadUrl()
            }
        }
    }

    private fun authenticateUser() {
        // The email is trimmed before validation, while the password is used exactly as typed, so
        // leading or trailing spaces count.
        val email = editTextEmail.text.toString().trim()
        val password = editTextPassword.text.toString()

        // A request is sent only when validation passes and the second connectivity check
        // succeeds. The keyboard is hidden in all three cases.
        if (mViewModel.validateFields(email, password))
            if (Utility.isConnectedToInternetElseShow(appContext, container))
                mViewModel.login(editTextEmail.text.toString().trim(), editTextPassword.text.toString())
        hideKeyboard()
    }

    private fun hideKeyboard() {
        val imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focusedView = activity?.currentFocus
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    private fun initListener() {
        buttonLogin.setOnClickListener(this)
        textViewSignUp.setOnClickListener(this)
        textViewForgotPassword.setOnClickListener(this)
        buttonAlexa.setOnClickListener(this)
        buttonHelp.setOnClickListener(this)
    }

    private fun initObserver() {
        // Plain messages go to a snackbar. networkError instead fills the inline error row, which
        // the next login tap hides again.
        mViewModel.showMsg.observe(this, Observer {
            buttonLogin.isEnabled = true
            progressBarLogin.hide()
            Utility.snackBar(it, container)
        })

        mViewModel.networkError.observe(this, Observer {
            buttonLogin.isEnabled = true
            progressBarLogin.hide()
            rlErrorField.show()
            textViewError.text = it
        })

        // On login data, WelcomeActivity is started with isFirstTimeLogin set to true, and the
        // onboarding and login activity classes are passed to
        // ActivityStackManager.finishActivities.
        mViewModel.mLoginData.observe(this, Observer {
            buttonLogin.isEnabled = true
            progressBarLogin.hide()
            startActivity(Intent(activity, WelcomeActivity::class.java).apply {
                putExtra("isFirstTimeLogin", true)
            })
            ActivityStackManager.finishActivities(OnBoardingActivity::class.java, LoginActivity::class.java)
        })

        mViewModel.mResendCode.observe(this, Observer {
            // The Pair's first value picks the branch: true means a verification code was sent,
            // and false shows the second value as an inline error.
            if (it.first) {
                buttonLogin.isEnabled = true
                progressBarLogin.visibility = View.INVISIBLE
                Utility.snackBar(getString(R.string.msg_verification_code_sent), container)
                // The trimmed email goes to ThinCloudTokenManager and the raw password to the host
                // LoginActivity before the switch to verification. The cast throws if a different
                // activity hosts this fragment.
                ThinCloudTokenManager.getInstance().setMEmailId(editTextEmail.text.toString().trim())
                (activity as LoginActivity).password = editTextPassword.text.toString()
                // Unlike the click handlers, this path checks only that the delegate is set, not
                // that the host implements the interface.
                if (this::mFragmentNavigatorDelegation.isInitialized) {
                    mFragmentNavigatorDelegation.loadFragment(FragmentNavigatorDelegation.FragmentType.VERIFICATION_FRAGMENT)
                }
            } else {
                buttonLogin.isEnabled = true
                progressBarLogin.visibility = View.INVISIBLE
                rlErrorField.visibility = View.VISIBLE
                textViewError.text = it.second
            }
        })
    }

    /**
     * Implemented by the host activity or passed to getInstance. loadFragment swaps the screen
     * shown for the given type.
     */
    interface FragmentNavigatorDelegation {
        enum class FragmentType {
            SIGN_IN_FRAGMENT, SIGN_UP_FRAGMENT, FORGET_PASSWORD_FRAGMENT, VERIFICATION_FRAGMENT
        }

        fun loadFragment(fragmentType: FragmentType, arguments: Bundle? = null)
    }

    /**
     * Treats a NameNotFoundException from getPackageInfo as the package not being installed.
     */
    private fun isAppInstalled(context: Context?, packageName: String): Boolean {
        val pm = context?.packageManager
        try {
            pm?.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

        return true
    }

    private fun loadUrl() {
        // Flavours whose name contains "eu" pick the page by the default locale's language code:
        // "de" has its own page, and every other code, such as "fr", gets the same page as the
        // else branch. All other flavours use a single page.
        val url = if (BuildConfig.FLAVOR.contains("eu")) when (Locale.getDefault().language) {
            "de" -> "https://www.vendor-de.example/consumer/smart/faq/faq-fuer-smart-bluetooth-produkte/index.jsp"
            "fr" -> "https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products/index.jsp"
            "en" -> "https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products/index.jsp"
            "es" -> "https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products/index.jsp"

            "it" -> {
                "https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products/index.jsp"
            }
            else -> "https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products/index.jsp"
        }
        else "https://consumer.vendor-us.example/our-products/smart/getting-started/p001-microsite-content-page-32.jsp"

        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(browserIntent)
    }

    private fun openAlexaApplication() {
        val AMAZON_ALEXA_PACKAGE_ID = "com.amazon.dee.app"
        // The lookup and launch go through the application context. When the package is absent, a
        // long toast is shown instead of launching anything.
        if (isAppInstalled(appContext, AMAZON_ALEXA_PACKAGE_ID)) {
            val launchIntent = appContext.packageManager?.getLaunchIntentForPackage(AMAZON_ALEXA_PACKAGE_ID)
            startActivity(launchIntent)
        } else {
            Toast.makeText(appContext, "There is no ALEXA Application in mobile", Toast.LENGTH_LONG).show()
        }
    }
}
