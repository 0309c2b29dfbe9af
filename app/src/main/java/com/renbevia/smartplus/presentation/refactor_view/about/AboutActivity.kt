package com.renbevia.smartplus.presentation.refactor_view.about

import android.os.Bundle
import android.webkit.WebViewClient
import com.renbevia.smartplus.R
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.Constants
import kotlinx.android.synthetic.main.activity_about.*

/**
 * A legal or help page: "key_url" is the page (an asset or a web address), "key" which one it is
 * (privacy 0, terms 1, acknowledgements 4, best practice 5, imprint 6), shown as the title.
 */
class AboutActivity : BaseActivity(R.layout.activity_about, AutoCheckLocationType.NEVER, false) {

    override fun initIntent() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = when (intent.getIntExtra(Constants.KEY, -1)) {
            Constants.PRIVACY_POLICY -> getString(R.string.nav_privacy_policy)
            Constants.TERMS_OF_USE -> getString(R.string.nav_terms_of_use)
            Constants.ACKNOWLEDGEMENT -> getString(R.string.nav_acknowledgements)
            Constants.BEST_PRACTICES -> getString(R.string.nav_best_practice)
            Constants.IMPRINT -> getString(R.string.nav_imprint)
            else -> ""
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        // links open inside the page instead of handing off to a browser
        webViewAbout.webViewClient = WebViewClient()
        intent.getStringExtra(Constants.KEY_URL)?.let { webViewAbout.loadUrl(it) }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
