/*
 * Runs the first screen after launch, where the user picks a setup path: one of two
 * voice-assistant flows, a local-control login, a home-automation flow, a help page, or a
 * companion app. initView(Bundle) reads userBean and ifNoClicked, so initIntent must run before
 * it. A user with a saved network is sent straight on to the welcome screen. Otherwise the screen
 * wires the buttons, shows the layout for the build flavor and starts collecting the mesh
 * configuration, which may raise a dialog suggesting a newer app. Every button click is routed
 * through the single onClick handler.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.PreferenceManager

import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.data.MeshConfig
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshConfigManager
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.refactor_view.applehomekit.AppleHomeKitActivity
import com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome.GoogleHomeActivity
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.PermissionUtil
import com.renbevia.smartplus.utils.logfile.FileWrite

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * The activity is its own click listener, so each button registered in initListener needs a
 * matching branch in onClick.
 */
class OnBoardingActivity : BaseActivity(R.layout.activity_onboarding), View.OnClickListener {
    /**
     * The stored user whose userId equals the saved "user_id" preference, or null when no stored
     * user matches.
     */
    var userBean: UserEntity? = null
    private var mEmailId: String = ""
    /**
     * Read from the "ifNoClicked" extra, defaulting to false; when true, the user stays on this
     * screen even if a saved network exists.
     */
    private var ifNoClicked = false

    /**
     * Each constant carries a string resource id, not a numeric status; setInitialisationStatus
     * turns it into text.
     */
    enum class Init(val status: Int) {
        INITIALIZING(R.string.label_initializing),
        BLUETOOTH_ENABLED(R.string.text_bluetooth_enabled),
        BLUETOOTH_DISABLED(R.string.text_bluetooth_disabled),
        LOCATION_PERMISSION(R.string.location_permission),
        CHECKING_GPS(R.string.text_checking_gps),
        GPS_ENABLE(R.string.gps_enabled),
        LOCATION_PERMISSION_GRANTED(R.string.location_permission_granted),
        CHECKING_INTERNET_CONNECTION(R.string.ini_msg_checking_internet),
        LOOKING_FOR_BLUETOOTH_CONNECTION(R.string.ini_msg_fetching_network),
        CHECKING_FOR_NETWORK(R.string.ini_msg_checking_network),
        NETWORK_NOT_PRESENT(R.string.ini_msg_network_not_present),
        NETWORK_PRESENT(R.string.ini_msg_network_present),
        NETWORK_CONNECTED(R.string.ini_msg_connected_to_network),
        NETWORK_DISCONNECTED(R.string.ini_msg_connected_fail),
        CREATING_NETWORK(R.string.ini_msg_creating_network),
        BLUETOOTH_CONNECTION_CREATED(R.string.ini_msg_creating_network)
    }

    private fun setInitialisationStatus(initEnum: Init) {
        // Resolves the resource to its localized text and passes it to LogUtil.e together with a
        // fixed tag.
        LogUtil.e(getString(initEnum.status), "OnBoradInit")
    }

    private fun buttonSelections() {
        // A substring test, so any flavor name containing "eu" gets the EU layout and the
        // bluetooth-supports block; every other flavor gets the US layout.
        if (BuildConfig.FLAVOR.contains("eu")) {
            findViewById<LinearLayout>(R.id.relative_bluetooth_supports).show()
            findViewById<RelativeLayout>(R.id.relativeOnBoardingEU).show()
        } else {
            findViewById<ConstraintLayout>(R.id.relativeOnBoardingUS).show()
        }
    }

    private fun setUpForUS() {
        // This runs after buttonSelections. For a flavor whose name contains both "eu" and "us",
        // the bluetooth block is first shown and then hidden again. Flavors without "us" lose the
        // Wi-Fi product label and button.
        if (BuildConfig.FLAVOR.contains("us")) {
            findViewById<LinearLayout>(R.id.relative_bluetooth_supports).gone()
        } else {
            findViewById<TextView>(R.id.labelWifiProduct).gone()
            findViewById<Button>(R.id.buttonWifiProduct).gone()
        }
    }

    private fun loadUrl() {
        val isEuFlavour: Boolean = BuildConfig.FLAVOR.contains("eu")
        val pageValue: String
        pageValue =
            if (isEuFlavour) {

                // EU builds choose a help page from the device language code. "it", "fr", "es" and
                // "ja" get their own pages, while "en", "de" and any other code share the default
                // page. Non-EU builds always open one fixed page.
                when (Locale.getDefault().language) {
                    "it" -> "https://www.renbevia.it/consumatore-privato/smart/faq/faq-per-i-prodotti-smart-zigbee"
                    "fr" -> "https://www.renbevia.fr/particuliers/smart/faq/faq-pour-les-produits-smart-zigbee"
                    "es" -> "https://www.renbevia.es/consumidor/smart/faq/preguntas-frecuentes-sobre-los-productos-smart-zigbee"
                    "ja" -> "https://www.renbevia.com/consumer/smart/smart-faq-jp/faq-for-smart-zigbee-products-jp"
                    "en" -> "https://www.renbevia.com/consumer/smart/faq/faq-for-smart-zigbee-products"
                    "de" -> "https://www.renbevia.com/consumer/smart/faq/faq-for-smart-zigbee-products"
                    else -> "https://www.renbevia.com/consumer/smart/faq/faq-for-smart-zigbee-products"
                }
            } else {
                "https://consumer.ledvanceus.com/our-products/smart/getting-started/p001-microsite-content-page-35.jsp"
            }
        // An ACTION_VIEW intent with a web URI is handled by whichever installed app claims it,
        // usually a browser.
        val gotoSmartHelp: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(pageValue))
        startActivity(gotoSmartHelp)
    }

    private fun loadUrlForWifiProducts() {
        val pageValue = "https://www.screencast.com/t/hWbvXtkgL"
        val gotoSmartHelp: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(pageValue))
        startActivity(gotoSmartHelp)
    }

    private fun checkMeshConfig() {
        lifecycleScope.launch {
            // Collection starts each time the activity reaches STARTED and is cancelled when it
            // stops. A config emitted again after the user returns can therefore show the dialog
            // again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                getMeshConfig().collect {
                    // Null emissions and configs with isNotifyNewApp false are ignored.
                    if (it != null && it.isNotifyNewApp) {
                        showNewAppSuggestion(it.isForceUpdateNewApp, it)
                    }
                }
            }
        }
    }

    /**
     * Returns the versionName, or an empty string when the package lookup fails.
     */
    private fun getVersionNameOfApplication(): String {
        return try {
            val pInfo = this.packageManager.getPackageInfo(this.packageName, 0)
            pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    private fun isAppInstalled(activity: Activity, packageName: String): Boolean {
        val pm = activity.packageManager
        return try {
            // Success means the package manager knows the package; only NameNotFoundException is
            // treated as not installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    override fun initIntent() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        val userId = sharedPreferences.getString("user_id", "") ?: ""
        // A synchronous lookup that loads all users and keeps the first one whose userId matches.
        userBean = AppDatabase.getInstance().getUserDao().getUsers().firstOrNull { userId == it.userId }
        ifNoClicked = intent.getBooleanExtra("ifNoClicked",false)
    }

    /**
     * A no-argument overload, separate from the BaseActivity override below. For "eu" flavors it
     * only shows the logo.
     */
    fun initView() {
        if (BuildConfig.FLAVOR.contains("eu")) {
            findViewById<ImageView>(R.id.imgLogo).show()
        }
    }

    fun initListener() {
        findViewById<Button>(R.id.buttonAmazonAlexa).setOnClickListener(this)
        findViewById<Button>(R.id.buttonGoogleHome).setOnClickListener(this)
        findViewById<Button>(R.id.buttonLocalControl).setOnClickListener(this)
        findViewById<Button>(R.id.buttonAppleHomeKit).setOnClickListener(this)
        findViewById<Button>(R.id.buttonZigbeeProduct).setOnClickListener(this)
        findViewById<Button>(R.id.buttonGoogleHomeEU).setOnClickListener(this)
        findViewById<Button>(R.id.buttonLocalControlEU).setOnClickListener(this)
        findViewById<Button>(R.id.buttonAmazonAlexaEU).setOnClickListener(this)
        findViewById<Button>(R.id.buttonWifiProduct).setOnClickListener(this)
        findViewById<Button>(R.id.buttonToWifiApp).setOnClickListener(this)
    }

    override fun initView(savedInstanceState: Bundle?) {
        if (userBean == null) {
            println("userBean is null")
        } else {
            println("userBean is is not null:$userBean")
        }
        // For example, a user with a non-empty networkJson and ifNoClicked false is forwarded. The
        // same user opened with ifNoClicked true stays here.
        if(userBean != null && !userBean?.networkJson.isNullOrEmpty() && !ifNoClicked){
            // a user with a saved network goes straight to the welcome screen
            MeshEngineBLEManager.shared.stopBLEScan()
            val welcome: Intent = Intent(this, WelcomeActivity::class.java)
            welcome.putExtra("isFirstTimeLogin", false)
            startActivity(welcome)
            finish()
        }
        // finish() does not return from this method, so the setup calls and log writes below still
        // run after a redirect.
        initView()
        initListener()
        buttonSelections()
        setUpForUS()
        checkMeshConfig()
        // Three INFO lines mark each launch in the log file with the device model, SDK level and
        // app version.
        FileWrite.getInstance().save(
            "$--------------Application launched(OnBoardingActivity).---------------",
            FileWrite.Level.INFO
        )
        FileWrite.getInstance().save("Model : ${Build.MODEL}" + "  Version : ${Build.VERSION.SDK_INT}",FileWrite.Level.INFO)
        FileWrite.getInstance().save("app Version : ${getVersionNameOfApplication()}",FileWrite.Level.INFO)

    }

    override fun onClick(v: View?) {
        // A null view or an unlisted id falls through and does nothing. The EU and non-EU variants
        // of a button lead to the same destination.
        when (v?.id) {
            R.id.buttonGoogleHome -> switchToGoogleHome(isAmazonAlexa = false)
            R.id.buttonAmazonAlexa -> switchToGoogleHome(isAmazonAlexa = true)
            R.id.buttonLocalControl -> switchActivityToLogin(isAmazonAlexa = false)
            R.id.buttonAppleHomeKit -> switchToAppleHomeKit()
            R.id.buttonZigbeeProduct -> loadUrl()
            R.id.buttonGoogleHomeEU -> switchToGoogleHome(isAmazonAlexa = false)
            R.id.buttonLocalControlEU -> switchActivityToLogin(isAmazonAlexa = false)
            R.id.buttonAmazonAlexaEU -> switchToGoogleHome(isAmazonAlexa = true)
            R.id.buttonWifiProduct -> loadUrlForWifiProducts()
            R.id.doNotHaveASmartSpeaker -> startActivity(
                Intent(
                    this,
                    MoreSpeakerActivity::class.java
                )
            )
            R.id.buttonToWifiApp -> {
                val toApp: Intent
                // If the companion package is installed, its launcher intent is started. Otherwise
                // its store listing opens in whatever app handles the link.
                if (isAppInstalled(this, "com.renbevia.smart.wifi")) {
                    toApp = this.packageManager?.getLaunchIntentForPackage("com.renbevia.smart.wifi")!!
                } else {
                    toApp = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.renbevia.smart.wifi")
                    )
                }
                startActivity(toApp)
            }
        }
    }

    /**
     * Request code 1; after signing in, the login screen opens the welcome screen as a first-time
     * login, unlike the saved-network redirect, which passes false.
     */
    private fun switchActivityToLogin(isAmazonAlexa: Boolean) {
        val login: Intent = Intent(this, LoginActivity::class.java)
        // Every caller in onClick passes false here.
        login.putExtra("amazon_alexa", isAmazonAlexa)
        startActivityForResult(login, 1)
    }

    private fun switchToAppleHomeKit() {
        startActivity(Intent(this, AppleHomeKitActivity::class.java))
    }

    private fun switchToGoogleHome(isAmazonAlexa: Boolean) {
        // isAmazonAlexa becomes the "amazon_alexa" extra. onClick passes true for both
        // buttonAmazonAlexa ids and false for both buttonGoogleHome ids, so one destination
        // activity serves both flows.
        val intent = Intent(this, GoogleHomeActivity::class.java)
        intent.putExtra(
            "amazon_alexa", isAmazonAlexa
        )
        startActivity(intent)
    }

    fun showNewAppSuggestion(isForce: Boolean, meshConfig: MeshConfig) {
        // no suggestion when no upgrade type is set and this build is already new enough
        if (meshConfig.targetAppUpgradeType == 0 && BuildConfig.VERSION_CODE >= meshConfig.targetVersionAndroid) return
        val title = meshConfig.newAppMessageTitle
        val content = meshConfig.newAppMessageContent
        // The first callback opens newAppPathAndroid in a viewing app. The trailing callback
        // closes this activity only when the update is forced.
        val dialog = MeshConfigManager.getNewApplicationDialog(isForce, title, content, {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(meshConfig.newAppPathAndroid)
            startActivity(intent)
        }) { if (isForce) finish() }
        // When getNewApplicationDialog returns null, nothing is shown. The class simple name
        // serves as the fragment tag.
        dialog?.show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
    }

    override fun onResume() {
        super.onResume()
        // Permissions are rechecked on every resume, so returning from a permission prompt or from
        // settings triggers another check.
        PermissionUtil.checkPermissionsAndTryRequest(this)
    }

}
