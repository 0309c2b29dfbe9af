/*
 * Lists nearby Bluetooth lights found by a scan, and lets the user download firmware for one of
 * them and send it to the device over the air. A swipe refresh clears the list and starts a scan
 * on the shared MeshEngineBLEManager, whose callback fills the adapter. Tapping update or
 * check-for-update stops the scan and records the chosen device in fields. It then either asks the
 * view model for a firmware URL, which is answered through mDevicesData, or downloads at once from
 * cached data. The sendProgressUpdate observer then starts the OTA, whose status callback drives
 * the adapter row and ends the job. mDeviceName, mDeviceUuid, mSelectedDevice, versionCode and
 * mOTACompleted carry one job through these steps, and resetUI or upgradeCancel clears them.
 */
package com.renbevia.smartplus.presentation.refactor_view.applehomekit

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.Display
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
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
import com.renbevia.smartplus.presentation.components.NoNeedOtaTipView
import com.renbevia.smartplus.presentation.refactor_view.adddevice.AddDeviceViewModel
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import com.telink.ota.fundation.StatusCode

import java.io.File
import java.util.UUID

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_apple_home_kit.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Acts as the adapter's delegate for row buttons, as the swipe-to-refresh listener, as the
 * help-button click listener and as the delegate of the OTA failure dialog.
 */
class AppleHomeKitActivity : BaseActivity(R.layout.activity_apple_home_kit),
    AppleHomeKitAdapters.AppleKitDeviceDelegate,
    SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
    GenericWarningFragmentDialog.GenericWarningFragmentDialogDelegate{

    private var isScanningRelRun = false
    private var keepScanningFlag = false
    /**
     * Supplies the cached firmware data, the URL lookups, the firmware download and its progress
     * reports.
     */
    val mViewModel by viewModels<AddDeviceViewModel>()
    private lateinit var mAppleHomeKitAdapter: AppleHomeKitAdapters
    /**
     * The device whose firmware is being updated. It must be non-null when a download completes,
     * because it is passed with !! to the OTA start.
     */
    private var mSelectedDevice: LEDBleDevice? = null
    /**
     * Set to false when a job starts and to true by the first terminal OTA event. The error,
     * success and disconnect handlers check it, so only one of them finishes the job.
     */
    private var mOTACompleted = false
    /**
     * Version bytes passed to the OTA. Only the check-for-update path sets it; the plain update
     * path leaves it null, which is logged as "No comparison".
     */
    private var versionCode: ByteArray? = null
    /**
     * True when the job was started by onCheckForUpdate; the URL response then also fetches the
     * device version before downloading.
     */
    private var isUpdate = false

    /**
     * Name of the device being updated, used as the key for its adapter row; an empty string means
     * no job.
     */
    private var mDeviceName = ""
    /** Runs the delayed OTA error handling; what it still holds is dropped in onDestroy. */
    private val mHandler = Handler()
        /**
         * Name-based UUID built from the device's uuid bytes and handed to the tip view when the
         * OTA ends.
         */
        private var mDeviceUuid: String? = null
    /**
     * Shared scanner and OTA engine, taken from MeshEngineBLEManager.shared in initObserver.
     */
    private lateinit var mBLEViewModel: MeshEngineBLEManager

    override fun initIntent() {

    }

    /**
     * initObserver must run first, because initView ends in onRefresh, which calls mBLEViewModel;
     * setUpRecyclerView inside initView creates the adapter that onRefresh clears.
     */
    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("AppleHomeKitActivity initView")

        initObserver()
        initListener()
        initView()
        setUpHomeKitText()
        // Starts with the flag cleared, so back navigation is not blocked by a job left over from
        // another screen.
        Constants.isWorkingWithDevice = false
        removeNetworkIndicator()
    }

    private fun initObserver() {
        mBLEViewModel = MeshEngineBLEManager.shared
        // Registers three callbacks with the activity as owner: scan results, OTA status with
        // progress and code, and a disconnect that happens during the OTA.
        mBLEViewModel.observeBLEManagerChanged(
            this, { status, device ->
                if (status == MeshEngineBLEAssistant.BleScanStatus.IN_SUCCESS) {
                    device?.apply {
                        LogUtil.e("Telink添加设备$device")
                        mAppleHomeKitAdapter.addDevice(device)
                       swipeContainer.isRefreshing = false
                    }
                } else {
                    Utility.snackBar(getString(R.string.try_after_some_time), container)
                }
            },
            { status, progress, code ->
                lifecycleScope.launch(Dispatchers.Main) {
                    when (status) {
                        MeshEngineBLEAssistant.BLEOTAStatus.IN_PROGRESS -> {
                            // The second value of the Triple is the stage this screen uses: 0 when
                            // a job starts or is cleared, 1 while downloading, 2 while the OTA
                            // runs. The third value is the percentage.
                            mAppleHomeKitAdapter.setMUpdateDevice(Triple(mDeviceName, 2, progress))
                            mAppleHomeKitAdapter.upgradeItem(mDeviceName)
                        }

                        MeshEngineBLEAssistant.BLEOTAStatus.IN_ERROR -> {
                            LogUtil.e("$mDeviceName upgrade on end error")
                            // The error is handled after 3000 ms. onDestroy removes this delayed
                            // runnable, and mOTACompleted keeps it from acting if success or a
                            // disconnect already finished the job.
                            mHandler.postDelayed({
                                FileWrite.instance.save("$mDeviceName ota error ${code?.desc}", FileWrite.Level.INFO)
                                if (!mOTACompleted) {
                                    swipeContainer.isEnabled = true
                                    Constants.isWorkingWithDevice = false
                                    mOTACompleted = true
                                    upgradeCancel()
                                    Timber.d("Device is Disconnected")
                                    // A code equal to StatusCode.FAIL_GET_VERSION_NEW is treated
                                    // as "version is up to date". It shows the tip view for the
                                    // device rather than the failure snackbar.
                                    if (StatusCode.FAIL_GET_VERSION_NEW.code == code?.code) {
                                        LogUtil.d("dev_check add_name version is up to date -> $mDeviceUuid")
                                        mDeviceUuid?.let { findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).addDeviceUuid(it) }
                                        findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).show()
                                        // expand is posted so it runs after the view made visible
                                        // by show has been laid out.
                                        findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).post {
                                            findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).expand()
                                        }
                                    } else {
                                        Utility.snackBar(getString(R.string.auto_ota_update), container)
                                    }
                                }
                            }, 3000)
                        }

                        // On success the row is set to stage 2 at 100. The job is then ended and a
                        // fresh scan is started through refreshList, which also clears
                        // Constants.isWorkingWithDevice.
                        MeshEngineBLEAssistant.BLEOTAStatus.IN_SUCCESS -> {
                            FileWrite.instance.save("$mDeviceName ota success", FileWrite.Level.INFO)
                            LogUtil.e("$mDeviceName upgrade on end isSuccess")
                            if (!mOTACompleted) {
                                LogUtil.d("dev_check add_name ota successfully -> $mDeviceUuid")
                                mDeviceUuid?.let { findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).addDeviceUuid(it) }
                                findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).show()
                                findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).post {
                                    findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).expand()
                                }
                                mAppleHomeKitAdapter.setMUpdateDevice(Triple(mDeviceName, 2, 100))
                                mAppleHomeKitAdapter.upgradeItem(mDeviceName)

                                swipeContainer.isEnabled = true
                                mOTACompleted = true
                                // Called before upgradeCancel, whose coroutine blanks mDeviceName
                                // once it runs.
                                mAppleHomeKitAdapter.addUpDevice(mDeviceName)

                                upgradeCancel()
                                refreshList()

                            }
                        }
                    }
                }
            }, {
                // Disconnect callback: it ends the job unless it was already finished. The failure
                // dialog is shown in both cases.
                LogUtil.e("$mDeviceName upgrade on error because gatt status code = 1")
                if (!mOTACompleted) {
                    swipeContainer.isEnabled = true
                    Constants.isWorkingWithDevice = false
                    mOTACompleted = true
                    upgradeCancel()
                }
                showPop()
            }
        )

        // The pair's first value reports success. The second is a Triple of request id, firmware
        // path and Bluetooth device. The third is the error message used when the request failed.
        mViewModel.mDevicesData.observe(this) {
            if (it.first) {
                Timber.d("otaFirmwarePath: ${it.second.second}")
                // Builds the final download path from the response and the device name; an empty
                // name is used when the device is null.
                val finalDownloadFirmwarePath = Utility.getFirmwareUrlFromResponse(
                    it.second.second, it.second.third?.name ?: ""
                )

                if (finalDownloadFirmwarePath.isNotEmpty()) {
                    // Stores the latest non-empty firmware path in the default shared preferences.
                    PreferenceManager.getDefaultSharedPreferences(this@AppleHomeKitActivity).edit()
                        .apply {
                            putString(Constants.KEY_LATEST_FIRMWARE_PATH, finalDownloadFirmwarePath)
                            apply()
                        }
                }
                if (finalDownloadFirmwarePath.isNotEmpty()){
                    // Only the "DOWNLOAD_FIRMWARE" request id leads to a download; any other id
                    // frees the screen and reports missing firmware.
                    if(it.second.first == "DOWNLOAD_FIRMWARE"){
                       if(isUpdate){
                           // In check-for-update mode the version for the device name is taken
                           // from the view model and kept as bytes for the OTA.
                           versionCode =  mViewModel.getDeviceVersion(it.second.third?.name!!).toByteArray()
                       }
                        mViewModel.downloadFirmwareFile(  it.second.third!!, finalDownloadFirmwarePath,Constants.APPLE_FIRMWARE)
                    } else {
                        resetUI()
                        Utility.snackBar(getString(R.string.fw_for_device_not_available_on_cloud), container)
                    }
                } else{
                    resetUI()
                    Utility.snackBar(getString(R.string.fw_for_device_not_available_on_cloud), container)
                }
            } else {
                LogUtil.e(it.toString())
                // An error whose message contains "timeout" requests the URL again for the same
                // device. Any other error frees the screen and shows the message.
                if (it.third.contains("timeout")) {
                    getOtaUrl("DOWNLOAD_FIRMWARE", it.second.third!!)
                } else {
                    resetUI()
                    Utility.snackBar(it.third, container)
                }
            }
        }

        // The Triple carries the progress value, the download status and, on completion, the path
        // of the downloaded file.
        mViewModel.sendProgressUpdate.observe(this){
            when(it.second){
                Constants.DOWNLOAD_IN_PROGRESS->{
                    mAppleHomeKitAdapter.setMUpdateDevice(Triple(mDeviceName, 1, it.first))
                    mAppleHomeKitAdapter.upgradeItem(mDeviceName)
                }
                Constants.DOWNLOAD_COMPLETED->{
                 // The OTA reads the firmware from this file, so the transfer starts only if the
                 // file is present; without it the screen is freed as after a failed download.
                 val isFileExists = File(it.third).exists()
                    if (isFileExists) {
                        mAppleHomeKitAdapter.setMUpdateDevice(Triple(mDeviceName, 1, 100))
                        mAppleHomeKitAdapter.upgradeItem(mDeviceName)

                        // Decodes the version bytes only for the log line; a null version is
                        // logged as "No comparison".
                        val newVersion = versionCode?.let { bytes -> String(bytes) } ?: "No comparison"

                        FileWrite.instance.save("startOTAUpgrade deviceName[$mDeviceName] version->$newVersion", FileWrite.Level.INFO)
                        // Hands the downloaded file path, the selected device and the optional
                        // version bytes to the OTA engine, whose status returns through the
                        // callback registered in initObserver.
                        mBLEViewModel.startUnprovisionedOTAUpgrade(it.third,mSelectedDevice!!,versionCode)

                    } else {
                        swipeContainer.isEnabled = true
                        Constants.isWorkingWithDevice = false
                        upgradeCancel()
                        Timber.d("File Not Found")
                    }
                }
                // A failed download frees the screen in the same way as a missing file, and also
                // tells the user to try again.
                Constants.DOWNLOAD_FAILED->{
                    swipeContainer.isEnabled = true
                    Constants.isWorkingWithDevice = false
                    upgradeCancel()
                    Utility.snackBar( "Download Fail, Please try again",container)
                }
            }
        }
    }


    fun initListener() {
        swipeContainer.setOnRefreshListener(this)
        buttonHelp.setOnClickListener(this)
    }

    /**
     * Sets up the toolbar with an up arrow and no title. It puts the tip view in Apple mode,
     * builds the list and starts the first scan.
     */
    fun initView() {
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar?.title = ""
        }

        // Flavors whose name contains "eu" also show the extra logo.
        if (BuildConfig.FLAVOR.contains("eu")) {
            imgLogoEu.visibility = View.VISIBLE
        }
        findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).setMode(NoNeedOtaTipView.Mode.Apple)
        setUpRecyclerView()
        onRefresh()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Clears the job flag and the list, shows the refresh spinner and starts a scan. Results
     * arrive through the scan callback, which stops the spinner.
     */
    override fun onRefresh() {
        LogUtil.d("on refreshing........")
        Constants.isWorkingWithDevice = false
        swipeContainer.isRefreshing = true
        mAppleHomeKitAdapter.clearData()
        mBLEViewModel.startBLEScan()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonHelp -> loadUrl()
        }
    }

    /**
     * While a job is running, back shows a confirmation dialog rather than closing the screen.
     */
    override fun onBackPressed() {
        if (!Constants.isWorkingWithDevice) {
            Constants.isWorkingWithDevice = false
            super.onBackPressed()
        } else {
            showCancelOtaDialog()
        }
    }

    override fun onNodeClick(node: String, position: Int) {

    }

    override fun downloadFirmwareFile(
        device: BluetoothDevice,
        mHolder: AppleHomeKitAdapters.AppleHomeKitHolder,
        node: String
    ) {

    }

    /**
     * Starts an update without a version comparison: versionCode is cleared and isUpdate stays
     * false in both branches.
     */
    override fun onUpdateClick(
        device: LEDBleDevice,
        mHolder: AppleHomeKitAdapters.AppleHomeKitHolder
    ) {

        if (Utility.isConnectedToInternet(this@AppleHomeKitActivity)) {
            stopBLEScan()
            versionCode = null
            swipeContainer.isEnabled = false
            // UUID.nameUUIDFromBytes is deterministic, so the same uuid bytes always give the same
            // UUID string. Without uuid bytes the previous value is kept.
            device.uuidByte?.let { bluetoothDeviceUUID ->
                mDeviceUuid = UUID.nameUUIDFromBytes(bluetoothDeviceUUID).toString()
            }
            mDeviceName = device.deviceName
            mOTACompleted = false
            mSelectedDevice = device
            mAppleHomeKitAdapter.setMUpdateDevice(Triple(mDeviceName, 0, 0))
            mAppleHomeKitAdapter.upgradeItem(mDeviceName)
            Constants.isWorkingWithDevice = true

            // With no cached data the URL is fetched, and the download continues in the
            // mDevicesData observer. Otherwise the URL is looked up by device name and the
            // download starts here.
            if (mViewModel.mBluData.isEmpty()) {
                isUpdate = false
                getOtaUrl("DOWNLOAD_FIRMWARE", device.device)
            } else {
                isUpdate = false
                val response = mViewModel.getDeviceSpecificURL(device.deviceName)
                if (response.isNotEmpty()){
                    mViewModel.downloadFirmwareFile(device.device, response,Constants.APPLE_FIRMWARE)
                } else{
                    resetUI()
                    Utility.snackBar(getString(R.string.fw_for_device_not_available_on_cloud), container)
                }
            }
        } else {
            Utility.snackBar(getString(R.string.NO_INTERNET), container)
        }
    }

    /**
     * Works like onUpdateClick, but sets isUpdate and passes the device's version to the OTA for
     * comparison.
     */
    override fun onCheckForUpdate(
        device: LEDBleDevice,
        mHolder: AppleHomeKitAdapters.AppleHomeKitHolder
    ) {

        if (Utility.isConnectedToInternet(this@AppleHomeKitActivity)) {
            stopBLEScan()

            swipeContainer.isEnabled = false
            device.uuidByte?.let { bluetoothDeviceUUID ->
                mDeviceUuid = UUID.nameUUIDFromBytes(bluetoothDeviceUUID).toString()
            }
            mDeviceName = device.deviceName
            mOTACompleted = false
            mSelectedDevice = device
            mAppleHomeKitAdapter.setMUpdateDevice(Triple(mDeviceName, 0, 0))
            mAppleHomeKitAdapter.upgradeItem(mDeviceName)
            Constants.isWorkingWithDevice = true


            if(mViewModel.mBluData.isEmpty()){
                isUpdate = true
                getOtaUrl("DOWNLOAD_FIRMWARE", device.device)
            } else{

                isUpdate = true
                val verCodeStr = mViewModel.getDeviceVersion(device.deviceName)
                val response = mViewModel.getDeviceSpecificURL(device.deviceName)
                if (response.isNotEmpty()){
                    // The version is stored only when a URL was found; otherwise resetUI ends the
                    // job.
                    versionCode = verCodeStr.toByteArray()
                    mViewModel.downloadFirmwareFile(device.device, response,Constants.APPLE_FIRMWARE)
                } else{
                    resetUI()
                    Utility.snackBar(getString(R.string.fw_for_device_not_available_on_cloud), container)
                }
            }
        } else {
            Utility.snackBar(getString(R.string.NO_INTERNET), container)
        }
    }

    /**
     * Ends a job synchronously. Unlike upgradeCancel it also clears the selected device, marks the
     * job complete and frees the back button and swipe refresh.
     */
    private fun resetUI() {
        Constants.isWorkingWithDevice = false
        swipeContainer.isEnabled = true
        mOTACompleted = true
        mSelectedDevice = null
        mDeviceUuid = null
        mDeviceName = ""
        mAppleHomeKitAdapter.setMUpdateDevice(Triple("", 0, 0))
        mAppleHomeKitAdapter.notifyDataSetChanged()
    }


    /**
     * launchWhenResumed waits until the activity is resumed, so the dialog is not shown through a
     * stopped fragment manager.
     */
    private fun showPop() {
        lifecycleScope.launchWhenResumed {
            withContext(Dispatchers.Main){
                val genericWarning = GenericWarningFragmentDialog.newInstance(
                    getString(R.string.error_ota_upgrade_failed),
                    getString(R.string.device_disconnect_while_ota),
                    positiveButtonText = getString(R.string.label_ok),
                    negativeButtonText = getString(R.string.label_cancel)
                )
                genericWarning.setDialogDelegate(this@AppleHomeKitActivity)
                genericWarning.show(
                    supportFragmentManager,
                    GenericWarningFragmentDialog::class.java.simpleName
                )
            }
        }
    }

    /**
     * Drops the pending OTA error handling, stops the download and the OTA and detaches the
     * observer, so no callback reaches this activity after it is destroyed.
     */
    override fun onDestroy() {
        // Drops the delayed error runnable first, then stops the download and the OTA. The
        // observer is removed before the base class finishes destroying.
        mHandler.removeCallbacksAndMessages(null)
        mViewModel.downLoadManager?.cancel()
        mBLEViewModel.stopUnProvisionedOTAUpgrade()
        mBLEViewModel.removeObserver(this)
        super.onDestroy()
    }


    /**
     * Resolves only "ic_done.png" from the HTML text; other sources get null and show no image.
     * The bounds are set because a drawable with empty bounds draws nothing.
     */
    private inner class ImageGetter : Html.ImageGetter {
        override fun getDrawable(source: String): Drawable? {
            if (source == "ic_done.png") {
                val drawable: Drawable = resources.getDrawable(R.drawable.ic_done, null)
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                return drawable
            }
            return null
        }
    }

    /**
     * With no item animator, each upgradeItem refresh redraws the row without a change animation.
     */
    private fun setUpRecyclerView() {
        recyclerAppleDevice.layoutManager = LinearLayoutManager(this)
        mAppleHomeKitAdapter = AppleHomeKitAdapters(this, this)
        recyclerAppleDevice.itemAnimator = null
        recyclerAppleDevice.adapter = mAppleHomeKitAdapter
    }



    /**
     * Each button of the OTA failure dialog only dismisses it.
     */
    override fun onPositiveButtonClicked(dialog: GenericWarningFragmentDialog) {
        dialog.dismiss()
    }

    override fun onNeutralButtonClicked(dialog: GenericWarningFragmentDialog) {
        dialog.dismiss()
    }

    override fun onNegativeButtonClicked(dialog: GenericWarningFragmentDialog) {
        dialog.dismiss()
    }

    private fun removeNetworkIndicator() {
        relative_proxy_indicator.gone()
    }


    private fun upgradeSuccessfully(deviceName: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            val txtUpgradeSuccess = TextView(this@AppleHomeKitActivity)
            val windowManager =
                this@AppleHomeKitActivity.windowManager //  to get the size of the screen
            val display: Display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            txtUpgradeSuccess.text = """
            ${deviceName}
            ${getString(R.string.label_device_upgrade_success)}
            """.trimIndent()
            txtUpgradeSuccess.gravity = Gravity.CENTER
            val height = (size.y * 0.14).roundToInt()
            txtUpgradeSuccess.height = height
            txtUpgradeSuccess.setTextColor(
                ContextCompat.getColor(
                    txtUpgradeSuccess.context,
                    R.color.black
                )
            )
            txtUpgradeSuccess.textSize = 16F
            val builder = AlertDialog.Builder(this@AppleHomeKitActivity)
            builder.setView(txtUpgradeSuccess)
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()
            delay(3000)
            dialog.dismiss()
        }
    }

    /**
     * Restarting goes through onRefresh, so it also clears the list and the job flag.
     */
    private fun startBLEScan() {
        onRefresh()
    }


    /**
     * Returns the previous isScanningRelRun value and clears it. Passing false keeps the refresh
     * spinner visible.
     */
    private fun stopBLEScan(dismissProgress: Boolean = true): Boolean {
        if (dismissProgress) {
            swipeContainer.isRefreshing = false
        }
        mBLEViewModel.stopBLEScan()
        return isScanningRelRun.also {
            if (it) {
                isScanningRelRun = false
            }
        }
    }

    // Keeps printable ASCII, plus chars from U+0080 up unless extendedChars is set
    private fun String.strip(extendedChars: Boolean = false): String {
        val sb = StringBuilder()
        for (i in 0 until length) {
            val c = this[i]
            if (c in ' '..'~' || !extendedChars && c >= '\u0080') {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * From API 24 the flag-taking fromHtml overload is used with legacy mode; older releases use
     * the overload without flags.
     */
    private fun setUpHomeKitText() {
        val htmlContent = resources.getString(R.string.label_ready_for_apple_homekit_note)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textViewDescription.text = Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_LEGACY,
                ImageGetter(),
                null
            )
        } else {
            textViewDescription.text = Html.fromHtml(htmlContent, ImageGetter(), null)
        }
    }

    /**
     * The answer arrives through the mDevicesData observer, which downloads the firmware or
     * retries on timeout.
     */
    private fun getOtaUrl(id: String, device: BluetoothDevice) {
        mViewModel.getOtaFileUrlForAppleHomeKit(id, device)
    }

    /**
     * Opens the help page in whatever app handles ACTION_VIEW for the link.
     */
    private fun loadUrl() {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://consumer.smartlight.example/our-products/smart/getting-started/p001-microsite-content-page-32.jsp")
            )
        )
    }

    /**
     * Called after a successful OTA, so the list shows the devices as they are now.
     */
    fun refreshList() {
        Constants.isWorkingWithDevice = false
        mAppleHomeKitAdapter.clearData()
        startBLEScan()
    }

    /**
     * Clears the name, UUID and row stage in a coroutine on the main dispatcher, so the fields
     * change only when it runs. It leaves mSelectedDevice and mOTACompleted as they are.
     */
    fun upgradeCancel() {
        lifecycleScope.launch(Dispatchers.Main) {
            mDeviceUuid = null
            mDeviceName = ""
            mAppleHomeKitAdapter.setMUpdateDevice(Triple(mDeviceName, 0, 0))
            mAppleHomeKitAdapter.notifyDataSetChanged()
        }

    }

    /**
     * Confirming clears the job flag and finishes the activity; onDestroy then cancels the
     * download and the OTA.
     */
    private fun showCancelOtaDialog() {
        val confirmationDialog = ConfirmationDialog.newInstance(
            getString(R.string.title_cancel_firmware_update),
            getString(R.string.msg_cancel_firmware_update),
            isCancelDialog = false
        )
        confirmationDialog.setDialogDelegate(object :
            ConfirmationDialog.ConfirmationDialogDelegate {
            override fun onYesClicked() {
                Constants.isWorkingWithDevice = false
                finish()
            }

            override fun onNoClicked() {

            }
        })
        confirmationDialog.show(
            supportFragmentManager,
            ConfirmationDialog::class.java.simpleName
        )
    }

    /**
     * Called by the adapter. It stops the scan, the download and the OTA on the UI thread and
     * clears the row. The job flag is cleared at once on the calling thread, which may happen
     * before that block runs.
     */
    override fun cancelOTA(isEnablePressed: Boolean) {
        runOnUiThread {
            stopBLEScan()
            runOnUiThread {
                swipeContainer.isEnabled = true
                mViewModel.downLoadManager?.cancel()
                mBLEViewModel.stopUnProvisionedOTAUpgrade()
                upgradeCancel()
                Utility.snackBar(getString(R.string.device_upgrade_cancelled), container)
            }
        }
        Constants.isWorkingWithDevice = false

    }
}
