/*
 * Shows the BLE devices found by a mesh scan and runs a firmware update for one chosen device, in
 * one of two modes chosen by the isAlexa extra. A tap on an adapter row goes to onUpdateClick or
 * onCheckForUpdateDevice. These stop the scan and record the device in mDeviceName,
 * mSelectedDevice and versionCode. They then either fetch a firmware URL, answered in the
 * mDevicesData observer, or start the download directly. The sendProgressUpdate observer shows
 * download progress in the adapter and, once the file exists, hands it to the BLE manager for the
 * OTA, whose status comes back through the callbacks registered in initObserver. The global
 * Constants.isWorkingWithDevice flag marks an update in progress: the click handlers set it, and
 * resetUI, upgradeCancel, onRefresh and cancelOTA clear it; back shows the cancel dialog only
 * while it is set.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.components.GenericWarningFragmentDialog
import com.renbevia.smartplus.presentation.components.HTMLWebClientForApp
import com.renbevia.smartplus.presentation.components.NoNeedOtaTipView
import com.renbevia.smartplus.presentation.refactor_view.adddevice.AddDeviceViewModel
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import com.telink.ble.mesh.foundation.MeshService
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.activity_google_home.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Acts as the adapter's click delegate, the ICallBackFroGoogleHome callback, the pull-to-refresh
 * listener and the warning-dialog delegate, so every row tap, refresh and dialog button lands on
 * this one instance.
 */
class GoogleHomeActivity :
    BaseActivity(R.layout.activity_google_home),
    View.OnClickListener,
    GoogleHomeAdapters.GoogleHomeClickDelegate,
    ICallBackFroGoogleHome, SwipeRefreshLayout.OnRefreshListener,
    GenericWarningFragmentDialog.GenericWarningFragmentDialogDelegate {

    /**
     * Read and cleared only in stopBLEScan, whose return value reports whether it was true at that
     * moment.
     */
    private var isScanningRelRun: Boolean = false
    /**
     * Created in setUpRecyclerView. initView(savedInstanceState) runs that before initMembers
     * starts the first scan, because onRefresh clears this adapter.
     */
    internal lateinit var mGoogleHomeAdapter: GoogleHomeAdapters
    /**
     * Set from the "amazon_alexa" intent extra in initIntent, and false when the extra is absent.
     * It picks the firmware URL endpoint, the firmware type passed to downloads, the app that is
     * opened, the texts shown and the adapter's mode.
     */
    private var isAlexa: Boolean = false
    /**
     * The shared MeshEngineBLEManager instance, assigned first thing in initObserver; onDestroy
     * removes this activity's observer from it.
     */
    internal lateinit var mBLEViewModel: MeshEngineBLEManager
    internal val mViewModel: AddDeviceViewModel by viewModels()
    /**
     * True after onCheckForUpdateDevice and false after onUpdateClick. When the URL is fetched,
     * the mDevicesData observer reads it to decide whether versionCode holds the device version or
     * null.
     */
    private var isUpdate: Boolean = false
    /**
     * Version bytes passed to startUnprovisionedOTAUpgrade; null means no version comparison, and
     * the log then writes "No comparison".
     */
    private var versionCode: ByteArray? = null
    /** Runs the delayed OTA error handling; what it still holds is dropped in onDestroy. */
    internal val mHandler = Handler()
    /**
     * Name-based UUID built from the device's uuidByte when that is present; cleared by resetUI
     * and upgradeCancel.
     */
    internal var mDeviceUuid: String? = null
    /**
     * Name of the device being updated. The adapter's progress Triple is keyed by this name, and
     * an empty name means no row shows an update.
     */
    internal var mDeviceName: String = ""
    /**
     * Lets the BLE error callback cancel an update only once. The click handlers set it to false;
     * the first error or resetUI sets it to true.
     */
    internal var mOTACompleted = false
    /**
     * Device handed to the OTA when the download completes. It is force-unwrapped there, so a
     * click handler must set it before the download starts; resetUI sets it back to null.
     */
    private var mSelectedDevice: LEDBleDevice? = null


    /**
     * Asks the view model for the firmware URL of one device through the endpoint for the current
     * mode. The reply arrives in the mDevicesData observer, which calls this again whenever the
     * reply reports a timeout.
     */
    private fun getOtaUrl(type:String,device:BluetoothDevice){
        if (isAlexa){
            mViewModel.getOtaFileUrlForAmazon(type, device)
        }else{
            mViewModel.getOtaFileUrlForGoogle(type, device)
        }
    }

    /**
     * Registers the three observers that make up the update pipeline: scan and OTA events from the
     * shared manager, the firmware URL reply, and download progress, each bound to this activity's
     * lifecycle.
     */
    private fun initObserver() {
        mBLEViewModel = MeshEngineBLEManager.shared
        // The first lambda gets scan results, the second gets OTA status with progress and reason,
        // and the third gets the GATT error case, in that order below.
        mBLEViewModel.observeBLEManagerChanged(this@GoogleHomeActivity,{ status, device ->
            if (status == MeshEngineBLEAssistant.BleScanStatus.IN_SUCCESS) {
                // A success carrying a null device is ignored; any other status shows a retry
                // snackbar instead of adding a row.
                device?.let {
                    LogUtil.e("Telink添加设备$device")
                    mGoogleHomeAdapter.addDevice(it)
                    // The refresh spinner stops at the first device found, not when the scan ends.
                    swipeContainer.isRefreshing = false
                }
            } else {
                Utility.snackBar(getString(R.string.try_after_some_time), container)
            }
        }, { status, progress, reason ->
            this@GoogleHomeActivity.lifecycleScope.launch(Dispatchers.Main) {
                handleOtaStatus(this@GoogleHomeActivity,status, progress, reason)
            }
        }, {
            LogUtil.e("${mDeviceName} upgrade on error because gatt status code = 1")
            // Only the first error of an update cancels it; later errors, or errors after resetUI
            // has set mOTACompleted, go straight to the popup.
            if (!mOTACompleted) {
                Constants.isWorkingWithDevice = false
                mOTACompleted = true
                upgradeCancel()
            }
            // The disconnect popup is requested on every error, repeated ones included.
            showPop()
        })

        // Download Firmware Observer
        mViewModel.mDevicesData.observe(this@GoogleHomeActivity, Observer { downloadTriple ->
            if (downloadTriple.first) {
                val urlString = downloadTriple.second.second
                val deviceName = downloadTriple.second.third?.name ?: ""
                // The URL response and the device name give the firmware path; an empty result
                // means there is no firmware for this device.
                val otaFile = Utility.getFirmwareUrlFromResponse(urlString, deviceName)
                Timber.d("otaFirmwarePath: $otaFile")
                // Any non-empty path is saved as the latest firmware path, whatever the request
                // type.
                if (otaFile.isNotEmpty()) {
                    PreferenceManager.getDefaultSharedPreferences(this@GoogleHomeActivity).edit()
                        .putString(Constants.KEY_LATEST_FIRMWARE_PATH, otaFile).apply()
                }
                // Only a DOWNLOAD_FIRMWARE request with a path starts a download. A path for
                // another request type is treated like an empty one: the UI is reset and the
                // not-available message is shown.
                if (otaFile.isNotEmpty() && downloadTriple.second.first == "DOWNLOAD_FIRMWARE") {

                    // In check mode the device version from the view model becomes versionCode, so
                    // the OTA compares against it; in update mode versionCode is cleared.
                    if (isUpdate) {
                        val deviceVersion = mViewModel.getDeviceVersion(downloadTriple.second.third?.name!!)
                        versionCode = deviceVersion.toByteArray()
                        LogUtil.e("比对版本号->$deviceVersion")
                    } else {
                        LogUtil.e("不比对版本号")
                        versionCode = null
                    }
                    // The firmware type constant depends on the mode; the download's result comes
                    // back through sendProgressUpdate.
                    if (isAlexa) {
                        mViewModel.downloadFirmwareFile(
                            downloadTriple.second.third!!,
                            otaFile,
                            Constants.MESH_FIRMWARE
                        )
                    } else {
                        mViewModel.downloadFirmwareFile(
                            downloadTriple.second.third!!,
                            otaFile,
                            Constants.GOOGLE_FIRMWARE
                        )
                    }

                } else {
                    resetUI()
                    Utility.snackBar(
                        getString(R.string.fw_for_device_not_available_on_cloud),
                        container
                    )
                }
            } else {
                LogUtil.e(downloadTriple.third)
                // A failure whose message contains "timeout" is retried for the same device; any
                // other failure resets the UI and shows the message.
                if (downloadTriple.third.contains("timeout")) {
                    getOtaUrl("DOWNLOAD_FIRMWARE",downloadTriple.second.third!!)
                } else {
                    resetUI()
                    Utility.snackBar(downloadTriple.third, container)
                }
            }
        })

        // Send File Observer
        mViewModel.sendProgressUpdate.observe(this@GoogleHomeActivity, Observer { sendFileResponse ->
            when (sendFileResponse.second) {
                Constants.DOWNLOAD_IN_PROGRESS -> {  // in progress
                    // The row named mDeviceName shows state 1 with the download percent, and only
                    // that row is refreshed.
                    mGoogleHomeAdapter.setMUpdateDevice(
                        Triple(
                            mDeviceName,
                            1,
                            sendFileResponse.first
                        )
                    )
                    mGoogleHomeAdapter.upgradeItem(mDeviceName)
                }
                Constants.DOWNLOAD_COMPLETED -> {  // download finished
                    // A completed status counts only if the file exists at the given path;
                    // otherwise the update is cancelled as a failed download.
                    if (File(sendFileResponse.third).exists()) {
                        val versionString = if (versionCode != null) {
                            versionCode!!.toString(Charsets.UTF_8)
                        } else {
                            "No comparison"
                        }
                        FileWrite.getInstance().save(
                            "startOTAUpgrade deviceName[$mDeviceName] version->$versionString",
                            FileWrite.Level.INFO
                        )
                        // The row is pinned at 100 before the OTA starts, so the download step
                        // shows as finished.
                        mGoogleHomeAdapter.setMUpdateDevice(
                            Triple(
                                mDeviceName,
                                1,
                                100
                            )
                        )
                        mGoogleHomeAdapter.upgradeItem(mDeviceName)
                        // Hands the file, the selected device and the optional version to the BLE
                        // manager; from here progress arrives through the OTA status callback in
                        // the first observer.
                        mBLEViewModel.startUnprovisionedOTAUpgrade(
                            sendFileResponse.third,
                            mSelectedDevice!!,
                            versionCode
                        )
                    } else {
                        upgradeCancel()
                        Timber.d("FIle Not Found")
                        Utility.snackBar("Download Fail, Please try again", container)
                    }
                }
                // A failed download ends through upgradeCancel, which, unlike resetUI, leaves
                // mSelectedDevice and mOTACompleted as they were.
                Constants.DOWNLOAD_FAILED -> {  // fail download
                    upgradeCancel()
                    Utility.snackBar("Download Fail, Please try again", container)
                }
            }
        })
    }

    /**
     * Returns true when the package manager knows the package; a NameNotFoundException is the only
     * sign that it is absent.
     */
    private fun isAppInstalled(activity: Activity, packageName: String): Boolean {
        val packageManager: PackageManager = activity.packageManager
        return try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Opens the help page in an external viewer. eu flavors get a German or an English page
     * depending on the default locale's language; other flavors get one fixed page.
     */
    private fun loadUrl() {
        val url = if (BuildConfig.FLAVOR.contains("eu")) {
            if (Locale.getDefault().language == "de") {
                "https://www.renbevia.de/consumer/smart/faq/faq-fuer-smart-bluetooth-produkte/index.jsp"
            } else {
                "https://www.renbevia.com/consumer/smart/faq/faq-for-smart-bluetooth-products/index.jsp"
            }
        } else {
            "https://consumer.ledvanceus.com/our-products/smart/getting-started/p001-microsite-content-page-32.jsp"
        }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * When the app is installed, Alexa mode opens it through a view intent on a web address, and
     * the other mode uses the package's launch intent. When it is missing, non-eu flavors open the
     * store listing and fall back to the web listing if nothing handles the market scheme; eu
     * flavors only show a toast.
     */
    private fun openGoogleHomeApplication() {
        val packageName = if (!isAlexa) Constants.GOOGLE_ASSISTANT_PACKAGE_NAME else Constants.ALEXA_PACKAGE_NAME
        val unavailableMessage =
            if (!isAlexa) "There is no Google Home Application in mobile" else "There is no ALEXA Application in mobile"
        if (isAppInstalled(this, packageName)) {
            val intent = if (isAlexa) {
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://alexa.amazon.com/?fragment=smart-home")
                }
            } else {
                packageManager?.getLaunchIntentForPackage(packageName)
            }
            startActivity(intent)
        } else {
            if (!BuildConfig.FLAVOR.contains("eu")) {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }

            } else {
                Toast.makeText(this, unavailableMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Clears the flag and the list, then startBLEScan goes through onRefresh, which clears them
     * again before scanning.
     */
    fun refreshList() {
        Constants.isWorkingWithDevice = false
        mGoogleHomeAdapter.clearDeviceList()
        startBLEScan()
    }

    /**
     * In eu flavors the open-app button and its hint text are hidden; the guidance there comes
     * from the web view filled in setUpGoogleText.
     */
    private fun removeGoogleHomeForEU() {
        if (BuildConfig.FLAVOR.contains("eu")) {
            button_google_home.gone()
            txt_to_open_google_home.gone()
        }
    }

    private fun removeNetworkIndicator() {
        relative_proxy_indicator.gone()

    }

    /**
     * Ends an update attempt completely and synchronously. It clears the busy flag and marks the
     * OTA finished, so later BLE errors do not cancel again. It also turns pull-to-refresh back on
     * and forgets the device. The empty Triple with state 0 tells the adapter that no row is
     * updating, and the full refresh redraws every row.
     */
    private fun resetUI() {
        Constants.isWorkingWithDevice = false
        mOTACompleted = true
        swipeContainer.isEnabled = true
        mSelectedDevice = null
        mDeviceUuid = null
        mDeviceName = ""
        mGoogleHomeAdapter.setMUpdateDevice(Triple("", 0, 0))
        mGoogleHomeAdapter.notifyDataSetChanged()
    }

    /**
     * eu flavors show only the mode's HTML note in the web view. Other flavors also set the
     * heading and open-app texts. Alexa mode uses the web view there too, while the other mode
     * renders its note into tvHeadingNote, with ImageGetter supplying inline images.
     */
    private fun setUpGoogleText() {
        if (BuildConfig.FLAVOR.contains("eu")) {
            if (isAlexa) {
                setUpWebForEU(R.string.label_alexa_html_data)
            } else {
                setUpWebForEU(R.string.label_google_html_data)
            }
        } else {
            if (isAlexa) {
                txt_to_open_google_home.text =
                    this@GoogleHomeActivity.resources.getString(R.string.label_to_open_amazon_alexa_app)
                tvHeading.text =
                    this@GoogleHomeActivity.resources.getString(R.string.label_ready_for_alexa)
                setUpWebForEU(R.string.label_alexa_html_data)
            } else {
                txt_to_open_google_home.text =
                    this@GoogleHomeActivity.resources.getString(R.string.label_open_google_home_app)
                tvHeading.text =
                    this@GoogleHomeActivity.resources.getString(R.string.label_ready_for_google)
                val htmlAsString =
                    this@GoogleHomeActivity.resources.getString(R.string.label_ready_for_google_home_note)
                // The overload with flags exists from API 24; older releases use the deprecated
                // form with the same image getter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tvHeadingNote.text =
                        Html.fromHtml(htmlAsString, Html.FROM_HTML_MODE_LEGACY, ImageGetter(), null)
                } else {
                    @Suppress("DEPRECATION")
                    tvHeadingNote.text = Html.fromHtml(htmlAsString, ImageGetter(), null)
                }
            }
        }

    }

    /**
     * Item animations are turned off, so the frequent single-row progress refreshes redraw in
     * place.
     */
    private fun setUpRecyclerView() {
        recyclerViewGoogleHome.layoutManager = LinearLayoutManager(this@GoogleHomeActivity)
        mGoogleHomeAdapter = GoogleHomeAdapters(
            this@GoogleHomeActivity, isAlexa,
            this@GoogleHomeActivity
        )
        recyclerViewGoogleHome.adapter = mGoogleHomeAdapter
        recyclerViewGoogleHome.itemAnimator = null
        FileWrite.getInstance().save("$isAlexa Mesh screen : Recycler view is setup")
    }

    /**
     * The HTML string resource is loaded with an empty base URL, and link handling goes to
     * HTMLWebClientForApp with the tag "google_here".
     */
    private fun setUpWebForEU(htmlStringID: Int) {
        webView_google.show()
        webView_google.loadDataWithBaseURL("", getString(htmlStringID), "text/html", "UTF-8", "")
        webView_google.webViewClient =
            HTMLWebClientForApp(
                this@GoogleHomeActivity,
                "google_here"
            )
    }

    /**
     * Yes clears the busy flag and finishes the activity, after which onDestroy stops the download
     * and the OTA; No leaves the update running.
     */
    private fun showCancelOtaDialog() {
        val title = getString(R.string.title_cancel_firmware_update)
        val msg = getString(R.string.msg_cancel_firmware_update)
        val dialog = ConfirmationDialog.newInstance(title, msg, null, null, false)
        dialog.setDialogDelegate(object :
            ConfirmationDialog.ConfirmationDialogDelegate {
            override fun onYesClicked() {
                Constants.isWorkingWithDevice = false
                finish()
            }

            override fun onNoClicked() {
            }
        })
        dialog.show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
    }

    /**
     * launchWhenResumed suspends until the activity is resumed, so a popup requested while in the
     * background appears on return, and the coroutine is cancelled along with the lifecycle.
     */
    private fun showPop() {
        lifecycleScope.launchWhenResumed {
            OtaDisconnectPop.showPopSuspend(this@GoogleHomeActivity)
        }
    }

    private fun startBLEScan() {
        onRefresh()
    }



    /**
     * Stops the manager's scan and, by default, the refresh spinner; returns whether
     * isScanningRelRun was set and clears it.
     */
    internal fun stopBLEScan(dismissProgress: Boolean = true): Boolean {
        if (dismissProgress) {
            swipeContainer.isRefreshing = false
        }
        mBLEViewModel.stopBLEScan(false)
        return if (isScanningRelRun) {
            isScanningRelRun = false
            true
        } else false
    }

    override fun cancelOTA(isEnablePressed: Boolean) {
        // The cancel is posted to the UI thread, while the busy flag is cleared at once on the
        // calling thread.
        runOnUiThread(CancelOtaRunnable(this))
        Constants.isWorkingWithDevice = false
    }

    override fun downloadFirmwareFile(
        device: BluetoothDevice,
        mHolder: GoogleHomeAdapters.GoogleHomeHolder,
        node: String
    ) {

    }

    override fun googleHomeOpen() {
        openGoogleHomeApplication()
    }

    /**
     * A missing extra selects the non-Alexa mode.
     */
    override fun initIntent() {
        isAlexa = intent.getBooleanExtra("amazon_alexa", false)
    }

    /**
     * The three views share onClick, which dispatches by view id; the tip view's button opens the
     * app directly.
     */
    fun initListener() {
        swipeContainer.setOnRefreshListener(this@GoogleHomeActivity)
        imgViewGoogleHome.setOnClickListener(this@GoogleHomeActivity)
        buttonHelp.setOnClickListener(this@GoogleHomeActivity)
        button_google_home.setOnClickListener(this@GoogleHomeActivity)
        noNeedOtaTipView.setOnButtonClick {
            openGoogleHomeApplication()
        }
    }

    /**
     * Starts the first scan; it needs mBLEViewModel from initObserver and the adapter from
     * initView.
     */
    fun initMembers() {
        onRefresh()
    }

    /**
     * The spinner is on from the start and is turned off by the first device found or by
     * stopBLEScan.
     */
    fun initView() {
        setSupportActionBar(toolbar)
        swipeContainer.setColorSchemeResources(R.color.colorPrimary)
        swipeContainer.isRefreshing = true
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        if (BuildConfig.FLAVOR.contains("eu")) {
            imgLogoEu.show()
        }
        noNeedOtaTipView.setMode(if (isAlexa) NoNeedOtaTipView.Mode.Alexa else NoNeedOtaTipView.Mode.Google)
        setUpRecyclerView()
    }

    /**
     * The order matters: initObserver assigns mBLEViewModel, initView builds the adapter, and only
     * then does initMembers scan, because onRefresh uses both.
     */
    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.getInstance()
            .save("GoogleHomeActivity or AlexaActivity initView isAlexa[$isAlexa]")
        initObserver()
        initView()
        setUpGoogleText()
        initMembers()
        initListener()
        removeGoogleHomeForEU()
        Constants.isWorkingWithDevice = false
        removeNetworkIndicator()
    }

    /**
     * While an update is marked in progress, back asks for confirmation instead of leaving.
     */
    override fun onBackPressed() {
        if (Constants.isWorkingWithDevice) {
            showCancelOtaDialog()
        } else {
            Constants.isWorkingWithDevice = false
            super.onBackPressed()
        }
    }

    /**
     * Starts an update with version comparison. It idles the mesh service, stops scanning, records
     * the device and shows its row at state 0 before any network call. If mBluData is empty, the
     * URL is fetched and the observer continues from there. Otherwise the device's URL and version
     * are read from the view model and the download starts here, and an empty URL resets the UI.
     * Without internet, only a snackbar is shown.
     */
    override fun onCheckForUpdateDevice(
        device: LEDBleDevice,
        mHolder: GoogleHomeAdapters.GoogleHomeHolder
    ) {
        if (Utility.isConnectedToInternet(this@GoogleHomeActivity)) {
            MeshService.getInstance().idle(true)
            stopBLEScan()
            device.uuidByte?.let { mDeviceUuid = UUID.nameUUIDFromBytes(it).toString() }
            mDeviceName = device.deviceName
            swipeContainer.isEnabled = false
            mOTACompleted = false
            mSelectedDevice = device
            mGoogleHomeAdapter.setMUpdateDevice(Triple(mDeviceName, 0, 0))
            mGoogleHomeAdapter.upgradeItem(mDeviceName)
            Constants.isWorkingWithDevice = true
            if (mViewModel.mBluData.isEmpty()) {
                isUpdate = true
                getOtaUrl("DOWNLOAD_FIRMWARE",device.device)
            } else {
                isUpdate = true
                val urlForDevice =
                    mViewModel.getDeviceSpecificURL(device.deviceName)
                val version = mViewModel.getDeviceVersion(device.deviceName)
                if (urlForDevice.isNotEmpty()) {
                    // On this path versionCode is set here; on the fetched path the mDevicesData
                    // observer sets it based on isUpdate.
                    versionCode = version.toByteArray()
                    LogUtil.e("可以升级, firmwareUrl->$urlForDevice")

                    if (isAlexa) {
                        mViewModel.downloadFirmwareFile(
                            device.device,
                            urlForDevice,
                            Constants.GOOGLE_FIRMWARE
                        )
                    } else {
                        mViewModel.downloadFirmwareFile(
                            device.device,
                            urlForDevice,
                            Constants.APPLE_FIRMWARE
                        )
                    }
                } else {
                    resetUI()
                    LogUtil.e("不可以升级, firmwareUrl->$urlForDevice")
                    Utility.snackBar(
                        getString(R.string.fw_for_device_not_available_on_cloud),
                        container
                    )
                }
            }

        } else {
            Utility.snackBar(getString(R.string.NO_INTERNET), container)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.imgViewGoogleHome -> openGoogleHomeApplication()
            R.id.buttonHelp -> loadUrl()
            R.id.button_google_home -> openGoogleHomeApplication()
        }
    }

    override fun onDestroy() {
        // The pending OTA error handling is dropped, the download and the OTA are stopped and the
        // BLE observer is removed before the web view and activity are torn down, so no callback
        // reaches destroyed views.
        mHandler.removeCallbacksAndMessages(null)
        mViewModel.downLoadManager?.cancel()
        mBLEViewModel.stopUnProvisionedOTAUpgrade()
        mBLEViewModel.removeObserver(this)
        webView_google.destroy()
        super.onDestroy()
    }


    /**
     * Each of the three warning-dialog buttons only dismisses the dialog.
     */
    override fun onNegativeButtonClicked(dialog: GenericWarningFragmentDialog) {
        dialog.dismiss()
    }

    override fun onNeutralButtonClicked(dialog: GenericWarningFragmentDialog) {
        dialog.dismiss()
    }

    override fun onNodeClick(node: String, position: Int) {

    }

    /**
     * The toolbar's up arrow takes the same path as back, so it also asks before leaving during an
     * update.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPositiveButtonClicked(dialog: GenericWarningFragmentDialog) {
        dialog.dismiss()
    }

    /**
     * Called by pull-to-refresh, initMembers and startBLEScan. It clears the busy flag and the
     * list before scanning, because scan callbacks rebuild the list one device at a time.
     */
    override fun onRefresh() {
        LogUtil.d("on refreshing........")
        Constants.isWorkingWithDevice = false
        mGoogleHomeAdapter.clearDeviceList()
        mBLEViewModel.startBLEScan()
    }

    /**
     * Same preparation as onCheckForUpdateDevice but without version comparison: isUpdate is false
     * and versionCode is null, so the OTA gets no version and the log writes "No comparison".
     */
    @SuppressLint("MissingPermission")
    override fun onUpdateClick(
        device: LEDBleDevice,
        mHolder: GoogleHomeAdapters.GoogleHomeHolder
    ) {
        if (Utility.isConnectedToInternet(this@GoogleHomeActivity)) {
            MeshService.getInstance().idle(true)
            stopBLEScan()
            device.uuidByte?.let { mDeviceUuid = UUID.nameUUIDFromBytes(it).toString() }
            mDeviceName = device.deviceName
            versionCode = null
            swipeContainer.isEnabled = false
            mOTACompleted = false
            mSelectedDevice = device
            mGoogleHomeAdapter.setMUpdateDevice(Triple(mDeviceName, 0, 0))
            mGoogleHomeAdapter.upgradeItem(mDeviceName)
            Constants.isWorkingWithDevice = true

            if (mViewModel.mBluData.isEmpty()) {
                isUpdate = false
                getOtaUrl("DOWNLOAD_FIRMWARE",device.device)
            } else {
                isUpdate = false
                val urlForDevice =
                    mViewModel.getDeviceSpecificURL(device.deviceName)
                if (urlForDevice.isNotEmpty()) {
                    LogUtil.e("可以升级, firmwareUrl->$urlForDevice")

                    if (isAlexa) {
                        mViewModel.downloadFirmwareFile(
                            device.device,
                            urlForDevice,
                            Constants.GOOGLE_FIRMWARE
                        )
                    } else {
                        mViewModel.downloadFirmwareFile(
                            device.device,
                            urlForDevice,
                            Constants.APPLE_FIRMWARE
                        )
                    }
                } else {
                    LogUtil.e("不可以升级, firmwareUrl->$urlForDevice")
                    resetUI()
                    Utility.snackBar(
                        getString(R.string.fw_for_device_not_available_on_cloud),
                        container
                    )
                }
            }

        } else {
            Utility.snackBar(getString(R.string.NO_INTERNET), container)
        }
    }


    /**
     * Runs on the main dispatcher, so a caller on any thread updates views on the main thread;
     * unlike resetUI, it keeps mSelectedDevice and leaves mOTACompleted unchanged.
     */
    fun upgradeCancel() {
        this@GoogleHomeActivity.lifecycleScope.launch(Dispatchers.Main) {
            swipeContainer.isEnabled = true
            Constants.isWorkingWithDevice = false
            mDeviceUuid = null
            mDeviceName = ""
            mGoogleHomeAdapter.setMUpdateDevice(Triple(mDeviceName, 0, 0))
            mGoogleHomeAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Shows a non-cancelable dialog with the device name and success text for three seconds. The
     * delay suspends the coroutine rather than blocking the main thread. The text height is 14% of
     * the display height, so 2000 px gives 280 px.
     */
    private fun upgradeSuccessfully(deviceName: String) {
        this@GoogleHomeActivity.lifecycleScope.launch(Dispatchers.Main) {
            val textView = TextView(this@GoogleHomeActivity)
            val windowManager: WindowManager = this@GoogleHomeActivity.windowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            textView.text = "$deviceName\n${getString(R.string.label_device_upgrade_success)}"
            textView.gravity = Gravity.CENTER
            textView.height = (size.y * 0.14).roundToInt()
            textView.setTextColor(ContextCompat.getColor(this@GoogleHomeActivity, R.color.black))
            textView.textSize = 16F

            val builder = AlertDialog.Builder(this@GoogleHomeActivity)
            builder.setView(textView)
            builder.setCancelable(false)
            val alertDialog: AlertDialog = builder.create()
            alertDialog.show()
            delay(3000)
            alertDialog.dismiss()
        }
    }

    /**
     * Resolves only the source "ic_done.png" to the app drawable, bounded by its intrinsic size;
     * any other source returns null.
     */
    private inner class ImageGetter : Html.ImageGetter {
        override fun getDrawable(source: String): Drawable? {
            var d: Drawable? = null
            if (source == "ic_done.png") {
                d = resources?.getDrawable(R.drawable.ic_done, null)
                d!!.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
            }
            return d
        }
    }
}
