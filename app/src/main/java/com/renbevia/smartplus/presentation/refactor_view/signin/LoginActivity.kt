/*
 * Single-activity host for the account flow. Each screen is created through its getInstance with
 * this activity as navigator, and screens ask it to switch through loadFragment. Fields are
 * injected before super.onCreate, the call in which the fragment manager restores saved screens.
 * The activity hands its dispatching injector to fragments, and password is the one value it keeps
 * between screens.
 */
package com.renbevia.smartplus.presentation.refactor_view.signin

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ThinCloudTokenManager
import com.renbevia.smartplus.di.modules.AndroidInjection
import com.renbevia.smartplus.presentation.refactor_view.createaccount.CreateAccountFragment
import com.renbevia.smartplus.presentation.refactor_view.createaccount.VerificationFragment
import com.renbevia.smartplus.presentation.refactor_view.forgetpassword.ForgetPasswordFragment
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginFragment.FragmentNavigatorDelegation.FragmentType
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import javax.inject.Inject

/**
 * Hosts the account screens in loginFragmentContainer: sign in (first, with the intent's extras as
 * arguments), sign up, forgot password and the code check.
 */
class LoginActivity : AppCompatActivity(R.layout.activity_login), HasAndroidInjector,
    LoginFragment.FragmentNavigatorDelegation {

    /**
     * Returned to fragments from androidInjector; being lateinit, reading it before injection in
     * onCreate throws.
     */
    @Inject
    lateinit var fragmentDispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    /** The password typed on sign in or sign up, for the login that follows the code check. */
    var password: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        // Only on a fresh start; after recreation the fragment manager has already restored the
        // screen and back stack, and loading again would stack a duplicate.
        if (savedInstanceState == null) loadFragment(FragmentType.SIGN_IN_FRAGMENT, intent.extras)
    }

    override fun androidInjector(): AndroidInjector<Any> = fragmentDispatchingAndroidInjector

    /**
     * Creates the requested screen, gives it arguments and replaces the container's content. The
     * first screen goes on no back stack, so back from it leaves the activity, while later screens
     * return to the one before.
     */
    override fun loadFragment(fragmentType: FragmentType, arguments: Bundle?) {
        val fragment = when (fragmentType) {
            FragmentType.SIGN_IN_FRAGMENT -> LoginFragment.getInstance(this)
            FragmentType.SIGN_UP_FRAGMENT -> CreateAccountFragment.getInstance(this)
            FragmentType.FORGET_PASSWORD_FRAGMENT -> ForgetPasswordFragment.getInstance(this)
            FragmentType.VERIFICATION_FRAGMENT -> VerificationFragment.getInstance(this)
        }
        // Sign in and sign up hand the code check its account through the token manager and password.
        fragment.arguments = arguments ?: if (fragmentType == FragmentType.VERIFICATION_FRAGMENT)
            // Caller arguments always win; only a verification screen given null gets the built
            // bundle, so loadFragment(VERIFICATION_FRAGMENT, null) yields emailID from the token
            // manager and the stored password, while any other type given null gets null.
            bundleOf("emailID" to ThinCloudTokenManager.getInstance().mEmailId, "password" to password) else null
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.loginFragmentContainer, fragment)
        // Checked before commit, while the container still shows the old screen; an empty
        // container means this is the first screen.
        if (supportFragmentManager.findFragmentById(R.id.loginFragmentContainer) != null) transaction.addToBackStack(null)
        // commit runs asynchronously, so the fragment is attached after this method returns; a
        // commit after the activity's state is saved throws.
        transaction.commit()
    }
}
