/*
 * Runs the sign-up screen. A consent checkbox gates the sign-up button, the three input fields are
 * validated through CreateAccountViewModel, and account creation is then started. The view model
 * answers through three LiveData streams observed from onCreate. Field errors show and recolour
 * inline labels, success stores the credentials and moves to the verification screen, and failure
 * shows a snackbar. Navigation goes through a FragmentNavigatorDelegation that comes either from
 * getInstance or from the host activity. The terms and privacy phrases in the consent text become
 * tappable spans that open AboutActivity with a document location.
 */
package com.renbevia.smartplus.presentation.refactor_view.createaccount

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ThinCloudTokenManager
import com.renbevia.smartplus.di.modules.AndroidInjection
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.hide
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.ext.trimString
import com.renbevia.smartplus.presentation.refactor_view.about.AboutActivity
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginFragment
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import kotlinx.android.synthetic.main.activity_create_new_account_new.view.*
import java.util.Locale

/**
 * The fragment is its own click and checked-change listener. onClick tells the sign-in link from
 * the sign-up button by view id, so both must keep those ids in the layout.
 */
class CreateAccountFragment : Fragment(R.layout.activity_create_new_account_new), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    companion object {
        /**
         * The delegate lives only in this field and is not put in arguments; an instance the
         * system recreates through the no-arg constructor takes the host activity in onCreate.
         */
        fun getInstance(delegate: LoginFragment.FragmentNavigatorDelegation): CreateAccountFragment {
            val fragment = CreateAccountFragment()
            fragment.mFragmentNavigatorDelegation = delegate
            return fragment
        }
    }

    /**
     * This is set by getInstance, or in onCreate when the fragment was built through the plain
     * constructor. Reading it before either has run throws, because it is lateinit.
     */
    private lateinit var mFragmentNavigatorDelegation: LoginFragment.FragmentNavigatorDelegation
    /**
     * The view model is scoped to this fragment and is created lazily on its first access, which
     * is in initObserver.
     */
    val mViewModel: CreateAccountViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidInjection.inject(this)
        // The cast throws if the host activity does not implement FragmentNavigatorDelegation. So
        // a recreated fragment needs such a host.
        if (!::mFragmentNavigatorDelegation.isInitialized) mFragmentNavigatorDelegation = requireActivity() as LoginFragment.FragmentNavigatorDelegation
        // The observers use the fragment itself as lifecycle owner, not the view's owner. Their
        // handlers reach every widget through requireView().
        initObserver()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().textViewLogin.setOnClickListener(this)
        // The button starts with no listener. It only gets one when the consent box is checked, so
        // taps before consent do nothing.
        requireView().buttonSignUp.setOnClickListener(null)
        requireView().checkboxValidation.setOnCheckedChangeListener(this)
        requireView().progressBarLogin.hide()
        initKeyboard()
        initListener()
    }

    private fun hideKeyboard() {
        // The keyboard is hidden only when some view in the activity holds focus, since its window
        // token is needed.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focusedView = activity?.currentFocus
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    private fun initKeyboard() {
        // This focuses the email field and asks for the soft keyboard. SHOW_IMPLICIT is only a
        // hint that the system may ignore.
        requireView().editTextEmail.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(requireView().editTextEmail, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun initListener() {
        val textView = requireView().textTermsAndPrivacy
        // Each pair is a phrase from string resources and the listener run when that phrase is
        // tapped. The phrases must occur in the TextView's text for the span to land on them.
        textView.makeLinksForTermsAndPrivacyPolicy(
            Pair(getString(R.string.label_consent_full_text_substring_terms_of_use), object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(activity, AboutActivity::class.java)
                    // The terms link sends 1 under "key" and the privacy link sends 0, each with a
                    // "key_url" string for AboutActivity.
                    intent.putExtra("key", 1)
                    // US builds show the bundled document
                    when (BuildConfig.FLAVOR.contains("us")) {
                        true  -> intent.putExtra("key_url", "file:///android_asset/termsofuse.html")
                        false -> {
                            // Other flavors choose the page by device language. Any language not
                            // listed falls back to the same page as "en".
                            when (Locale.getDefault().language) {
                                "en" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/terms-of-use-of-app")
                                "fr" -> intent.putExtra("key_url", "https://www.vendor-fr.example/particuliers/smart/conditions-dutilisation-de-lapplication")
                                "es" -> intent.putExtra("key_url", "https://vendor-es.example/consumidor/smart/terminos-de-uso-de-la-aplicacion")
                                "de" -> intent.putExtra("key_url", "https://www.vendor-de.example/consumer/smart/terms-of-use-of-app")
                                "it" -> intent.putExtra("key_url", "https://www.vendor-it.example/consumatore-privato/smart/termini-duso-dellapp")
                                "ko" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/terms-of-use-of-app-kr")
                                "ja" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/terms-of-use-of-app-jp")
                                else -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/terms-of-use-of-app")
                            }
                        }
                    }
                    startActivity(intent)
                }
            }),
            Pair(getString(R.string.label_consent_full_text_substring_privacy_notice), object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(activity, AboutActivity::class.java)
                    intent.putExtra("key", 0)
                    // US builds show the bundled document
                    when (BuildConfig.FLAVOR.contains("us")) {
                        true  -> intent.putExtra("key_url", "file:///android_asset/privacypolicy.html")
                        false -> {
                            // This is the same language choice as the terms link, so a language
                            // added to one table has to be added to the other to behave alike.
                            when (Locale.getDefault().language) {
                                "en" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/privacy-policy-for-app")
                                "fr" -> intent.putExtra("key_url", "https://www.vendor-fr.example/particuliers/smart/politique-de-confidentialite-de-lapplication")
                                "es" -> intent.putExtra("key_url", "https://vendor-es.example/consumidor/smart/pol%C3%ADtica-de-privacidad-de-la-aplicacion")
                                "de" -> intent.putExtra("key_url", "https://www.vendor-de.example/consumer/smart/app-datenschutzerklaerung")
                                "it" -> intent.putExtra("key_url", "https://www.vendor-it.example/consumatore-privato/smart/politica-di-privacy-per-lapp")
                                "ko" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/privacy-policy-for-app-kr")
                                "ja" -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/privacy-policy-for-app-jp")
                                else -> intent.putExtra("key_url", "https://www.vendor.example/consumer/smart/privacy-policy-for-app")
                            }
                        }
                    }
                    startActivity(intent)
                }
            })
        )
    }

    private fun initObserver() {
        mViewModel.mInputError.observe(this, Observer {
            // EMPTY_EMAIL and INVALID_USERNAME show textEmailAddress and hide textReEnterPassword.
            // EMPTY_PASSWORD and PASSWORDS_NOT_EQUAL do the reverse, and INVALID_PASSWORD hides
            // both. Any other value leaves the screen as it is.
            when (it) {
                CreateAccountViewModel.ErrorMsgType.EMPTY_EMAIL -> {
                    requireView().textEmailAddress.show()
                    requireView().textReEnterPassword.gone()

                    requireView().textEmailAddress.text = getString(R.string.error_email_empty)
                    requireView().textEmailAddress.setTextColor(Color.parseColor("#ff0000"))
                    // 0x61 alpha is 97/255, about 38% black: the neutral hint colour. Every case
                    // except INVALID_PASSWORD resets the password label to it.
                    requireView().textPassword.setTextColor(Color.parseColor("#61000000"))
                }
                CreateAccountViewModel.ErrorMsgType.INVALID_USERNAME -> {
                    requireView().textEmailAddress.show()
                    requireView().textReEnterPassword.gone()

                    requireView().textEmailAddress.text = getString(R.string.error_incorrect_username)
                    requireView().textEmailAddress.setTextColor(Color.parseColor("#ff0000"))
                    requireView().textPassword.setTextColor(Color.parseColor("#61000000"))
                }
                CreateAccountViewModel.ErrorMsgType.EMPTY_PASSWORD -> {
                    requireView().textEmailAddress.gone()
                    requireView().textReEnterPassword.show()
                    requireView().textReEnterPassword.text = getString(R.string.error_password_empty)
                    requireView().textReEnterPassword.setTextColor(Color.parseColor("#ff0000"))
                    requireView().textPassword.setTextColor(Color.parseColor("#61000000"))
                }
                CreateAccountViewModel.ErrorMsgType.PASSWORDS_NOT_EQUAL -> {
                    requireView().textEmailAddress.gone()
                    requireView().textReEnterPassword.show()
                    requireView().textReEnterPassword.text = getString(R.string.error_password_not_same)
                    requireView().textReEnterPassword.setTextColor(Color.parseColor("#ff0000"))
                    requireView().textPassword.setTextColor(Color.parseColor("#61000000"))
                }
                // This is the only case that turns textPassword red. Every other error resets it,
                // so a later, different error clears the red.
                CreateAccountViewModel.ErrorMsgType.INVALID_PASSWORD -> {
                    requireView().textEmailAddress.gone()
                    requireView().textReEnterPassword.gone()
                    requireView().textPassword.setTextColor(Color.parseColor("#ff0000"))
                }
                else -> {
                }
            }
        })

        mViewModel.mUserSuccess.observe(this, Observer {
            // Success undoes what the sign-up tap set: the button is enabled again and the spinner
            // hidden.
            requireView().buttonSignUp.isEnabled = true
            requireView().progressBarLogin.visibility = View.INVISIBLE

            // The email goes to the shared token manager and the password to the host, which is
            // cast to LoginActivity. The host must therefore be that activity.
            ThinCloudTokenManager.getInstance().mEmailId = requireView().editTextEmail.text.toString()
            (activity as LoginActivity).password = requireView().editTextPassword.text.toString()

            // onCreate always sets the delegate, so this check passes whenever the fragment was
            // created normally.
            if (::mFragmentNavigatorDelegation.isInitialized) {
                mFragmentNavigatorDelegation.loadFragment(LoginFragment.FragmentNavigatorDelegation.FragmentType.VERIFICATION_FRAGMENT)
            }
        })

        mViewModel.mUserError.observe(this, Observer {
            // Failure also re-enables the button and hides the spinner. The emitted value is
            // passed straight to the snackbar as its message.
            requireView().buttonSignUp.isEnabled = true
            requireView().progressBarLogin.visibility = View.INVISIBLE
            Utility.snackBar(it, requireView().container)
        })
    }

    /**
     * Checking the box switches the button to the full drawable and attaches this fragment as its
     * listener. Unchecking switches it to the light drawable and detaches the listener.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            requireView().buttonSignUp.setBackgroundResource(R.drawable.button_selector_effect)
            requireView().buttonSignUp.setOnClickListener(this)
        }
        else {
            requireView().buttonSignUp.setBackgroundResource(R.drawable.button_selector_effect_light)
            requireView().buttonSignUp.setOnClickListener(null)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.textViewLogin -> {
                // The text link goes back to the sign-in screen through the same delegate used
                // after success.
                mFragmentNavigatorDelegation.loadFragment(LoginFragment.FragmentNavigatorDelegation.FragmentType.SIGN_IN_FRAGMENT)
            }
            R.id.buttonSignUp  -> {
                hideKeyboard()
                // Connectivity is checked before any validation. Offline, only the no-internet
                // snackbar appears. The context is cast to LoginActivity here as well.
                if (Utility.isConnectedToInternet((this.context as LoginActivity))) {
                    val isValidInput = mViewModel.validateFields(
                        requireView().editTextEmail.trimString(),
                        requireView().editTextPassword.trimString(),
                        requireView().editTextReEnterPassword.trimString()
                    )
                    when (isValidInput) {
                        true -> {
                            // The button stays disabled and the spinner shown until the
                            // mUserSuccess or mUserError handler runs, which blocks a second
                            // request.
                            requireView().buttonSignUp.isEnabled = false
                            requireView().progressBarLogin.show()
                            // createUser gets the trimmed email but the password exactly as typed,
                            // while validation above saw trimmed copies.
                            mViewModel.createUser(
                                requireView().editTextEmail.text.toString().trim(),
                                requireView().editTextPassword.text.toString()
                            )
                        }
                        false -> {
                        }
                    }
                } else {
                    Utility.snackBar(getString(R.string.NO_INTERNET), requireView().container)
                }
            }
        }
    }

    /**
     * For each pair, this finds the first occurrence of the phrase in the current text. It then
     * attaches a ClickableSpan that forwards taps to the paired listener.
     */
    private fun TextView.makeLinksForTermsAndPrivacyPolicy(vararg links: Pair<String, View.OnClickListener>) {
        val spannableString = SpannableString(this.text)
        for (link in links) {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    link.second.onClick(view)
                }
            }
            val startIndexOfLink = this.text.toString().indexOf(link.first)
            // A missing phrase gives -1 from indexOf, so the span starts at 0 and covers the first
            // phrase-length characters. For a 12-character phrase, that is characters 0 to 12. A
            // phrase longer than the text makes setSpan throw.
            val startIndexOfLinkDelta = if (startIndexOfLink == -1) 0 else startIndexOfLink
            LogUtil.e("" + this.text + "\n" + link.first + "\n" + startIndexOfLinkDelta + "\n" + link.first.length)
            spannableString.setSpan(
                clickableSpan, startIndexOfLinkDelta, startIndexOfLinkDelta + link.first.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // LinkMovementMethod is what routes touches to the ClickableSpans. The spannable copy
        // replaces the plain text only after all spans are set.
        this.movementMethod = LinkMovementMethod.getInstance()
        this.setText(spannableString, TextView.BufferType.SPANNABLE)
    }
}
