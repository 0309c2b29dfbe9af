package com.renbevia.smartplus.presentation.refactor_view.about

import android.os.Bundle
import com.renbevia.smartplus.R
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.Constants
import kotlinx.android.synthetic.main.activity_about.*

/**
 * Shows one page (terms of use, privacy policy, acknowledgements, best practices, imprint): the
 * "key" extra names it in the toolbar and the "key_url" extra (a bundled asset or a web page) is
 * loaded in the WebView.
 */
class AboutActivity : BaseActivity(R.layout.activity_about, BaseActivity.AutoCheckLocationType.NEVER, false) {

    override fun initIntent() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(when (intent.getIntExtra(Constants.KEY, Constants.TERMS_OF_USE)) {
            Constants.PRIVACY_POLICY -> R.string.nav_privacy_policy
            Constants.ACKNOWLEDGEMENT -> R.string.nav_acknowledgements
            Constants.BEST_PRACTICES -> R.string.nav_best_practice
            Constants.IMPRINT -> R.string.nav_imprint
            else -> R.string.nav_terms_of_use
        })
        webViewAbout.loadUrl(intent.getStringExtra(Constants.KEY_URL) ?: "")
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
