package com.renbevia.smartplus.presentation.refactor_view.about

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.webkit.WebView
import com.google.android.material.navigation.NavigationView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.renbevia.smartplus.presentation.refactor_view.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The drawer's legal pages: each opens About with its title and loads its bundled page. */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @After
    fun tearDown() = TLMeshEngine.getInstance().destroyController()

    @Test
    fun termsPrivacyAndAcknowledgementsPagesLoaded() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Lets Home's startup work run before its menu is used.
        shadowOf(Looper.getMainLooper()).idle()
        val menu = home.requireViewById<NavigationView>(R.id.navigationView).menu
        val pages = listOf(
            Triple(R.id.navTermOfUse, R.string.nav_terms_of_use, "termsofuse.html"),
            Triple(R.id.navPrivacyPolicy, R.string.nav_privacy_policy, "privacypolicy.html"),
            Triple(R.id.navAcknowledge, R.string.nav_acknowledgements, "acknowledgements.html"))
        for ((item, title, page) in pages) {
            menu.performIdentifierAction(item, 0)
            // nextStartedActivity takes the intent Home just started, so each loop pass gets its
            // own.
            val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            assertEquals(about.getString(title), about.title)
            assertEquals("file:///android_asset/$page", shadowOf(about.requireViewById<WebView>(R.id.webViewAbout)).lastLoadedUrl)
            // open throws if the bundled page is missing, failing the test.
            about.assets.open(page).close()
        }
    }
}
