/*
 * Runs firmware updates for the mesh lights shown in a list, one light at a time.
 * checkDeviceVersion claims the single update slot and asks the view model to read the light's
 * version. The OTA engine's version callback passes that version to checkOtaUpgrade, and the
 * mCheckOtaUpgrade observer then either downloads the firmware through fileProcess or ends the
 * attempt. The mDownloadProgress observer starts the OTA upgrade once the file is on disk, and the
 * OTA state callback reports progress and completion. isUpdateInProgress, mNodeName, mBleName,
 * mFirmwareFile and the adapter's otaItemName and currentOtaItem are shared by all these steps,
 * and each path that ends an attempt clears them before calling updateNextDevice.
 */
package com.renbevia.smartplus.presentation.refactor_view.firmware

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.view.View

import androidx.activity.viewModels
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.OtaDevice
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshOTAState
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.meshmanagement.TeLinkEngineOTA
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

import java.io.File

import kotlinx.android.synthetic.main.activity_firmware_update.*

import timber.log.Timber

class FirmwareUpdateActivity : BaseActivity(R.layout.activity_firmware_update, BaseActivity.AutoCheckLocationType.CHECKING_WHEN_DEVICE_EXIST),
    View.OnClickListener,
    ConfirmationDialog.ConfirmationDialogDelegate,
    FirmwareUpdateDeviceListAdapter.FirmwareUpdateDeviceDelegate {

    /**
     * Assigned in initView; because it is lateinit, reading it before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mFirmwareDeviceListAdapter: FirmwareUpdateDeviceListAdapter
    /**
     * Name of the light being updated, or empty when none is. The progress callback matches rows
     * by this name, and onBackPressed uses its emptiness to decide whether to stop the OTA.
     */
    internal var mNodeName = ""
    /**
     * BLE name reported along with the version read, kept so the download-complete step can pass
     * it to startOtaUpgrade.
     */
    private var mBleName = ""
    /**
     * Single-slot guard: set in checkDeviceVersion and cleared by every path that ends an attempt,
     * so only one light is in the pipeline at once.
     */
    internal var isUpdateInProgress: Boolean = false
    /**
     * The third value of the last mCheckOtaUpgrade result, handed to downloadFirmwareFile by
     * fileProcess.
     */
    internal var mFirmwareFile: String = ""

    internal val mViewModel: FirmwareUpdateViewModel by viewModels()

    /** The lights "Update all" has still to update, one after another. */
    private val mUpdateAllQueue = ArrayDeque<String>()

    /** Starts the next light of "Update all", if any. Each path that ends an update calls it. */
    private fun updateNextDevice() {
        // On an empty queue removeFirstOrNull gives null and the chain stops. Every caller clears
        // isUpdateInProgress first; otherwise checkDeviceVersion would return early and the
        // dequeued name would be dropped without an update.
        mUpdateAllQueue.removeFirstOrNull()?.let { checkDeviceVersion(it) }
    }

    private fun checkFirmwareDownloaded(destinationFile: File): Boolean {
        // A zero-length file counts as not downloaded, the same as a missing one.
        return destinationFile.exists() && destinationFile.length() > 0
    }

    /**
     * Called from the OTA engine's connection-failure callback. Its work goes through
     * runOnUiThread so the view and adapter changes happen on the main thread. It resets the row
     * with the same values as the other end paths, then moves on to the next queued light.
     */
    private fun deviceConnectionFailed() {
        runOnUiThread {
            mNodeName = ""
            isUpdateInProgress = false
            Utility.snackBar(getString(R.string.device_not_reachable), firmwareContainer)
            mFirmwareDeviceListAdapter.currentOtaItem?.progress = 0
            mFirmwareDeviceListAdapter.currentOtaItem?.otaState = 4
            mFirmwareDeviceListAdapter.otaItemName = ""
            mFirmwareDeviceListAdapter.notifyDataSetChanged()
            updateNextDevice()
        }
    }

    /**
     * Both branches download again. When a non-empty file already exists it is deleted first, so
     * an existing copy is never reused. Only the else branch marks the row as active before the
     * download starts.
     */
    internal fun fileProcess(deviceModel: String) {
        LogUtil.d("ota url json downloaded success and deviceModel is $deviceModel")
        val destFile: File = Utility.getFirmwareDestFile(deviceModel)
        if (checkFirmwareDownloaded(destFile)) {
            Timber.d("Firmware available on SDCARD")
            destFile.delete()
            mViewModel.downloadFirmwareFile(deviceModel, mFirmwareFile)
        } else {
            mFirmwareDeviceListAdapter.otaItemName = mNodeName
            mFirmwareDeviceListAdapter.notifyDataSetChanged()
            mViewModel.downloadFirmwareFile(deviceModel, mFirmwareFile)
        }
    }

    /**
     * Sets the indicator once from the current connection state; the engine observer in
     * initObserver keeps it current afterwards. Only the disconnected state makes the indicator
     * clickable, and onClick turns that click into connectNetwork.
     */
    private fun initConnectStatus() {
        if (MeshEngineManager.shared.mEngine.isNetworkConnected()) {
            this.img_status_indicator.setImageResource(R.drawable.network_indicator_green)
            this.btn_status_indicator.text = getString(R.string.label_connected)
            this.relative_proxy_indicator.setOnClickListener(null)
            this.relative_proxy_indicator.isClickable = false
        } else {
            this.btn_status_indicator.text = getString(R.string.label_reconnect)
            this.img_status_indicator.setImageResource(R.drawable.network_indicator_red)
            this.relative_proxy_indicator.setOnClickListener(this)
            this.relative_proxy_indicator.isClickable = true
        }
    }

    private fun initObserver() {
        // Any code other than success, error or connecting is logged and shown the same way as an
        // error, with the reconnect click enabled.
        MeshEngineManager.shared.observeEnginesChanged(
            this, null, { _, code: Int ->
                runOnUiThread {
                    if (code == MeshState.CONNECT_SUCCESS.value) {
                        this.img_status_indicator.setImageResource(R.drawable.network_indicator_green)
                        this.btn_status_indicator.text = getString(R.string.label_connected)
                        this.relative_proxy_indicator.setOnClickListener(null)
                        this.relative_proxy_indicator.isClickable = false
                    } else if (code == MeshState.CONNECT_ERROR.value) {
                        this.btn_status_indicator.text = getString(R.string.label_reconnect)
                        this.img_status_indicator.setImageResource(R.drawable.network_indicator_red)
                        this.relative_proxy_indicator.setOnClickListener(this)
                        this.relative_proxy_indicator.isClickable = true
                    } else if (code == MeshState.CONNECTING.value) {
                        this.btn_status_indicator.text = getString(R.string.label_connecting)
                        this.img_status_indicator.setImageResource(R.drawable.network_indicator_yellow)
                        this.relative_proxy_indicator.setOnClickListener(null)
                        this.relative_proxy_indicator.isClickable = false
                    } else {
                        LogUtil.e("network status error")
                        this.btn_status_indicator.text = getString(R.string.label_reconnect)
                        this.img_status_indicator.setImageResource(R.drawable.network_indicator_red)
                        this.relative_proxy_indicator.setOnClickListener(this)
                        this.relative_proxy_indicator.isClickable = true
                    }
                }
            })

        // Registers three callbacks in order: OTA state with percentage, device version read, and
        // connection failure.
        MeshEngineManager.shared.mOTAEngine.observeOTAChanged(
            this,
            { otaUpgradeState: Int, percentage: Int ->
                runOnUiThread {
                    if (otaUpgradeState == MeshOTAState.OTA_UPGRADE_STATUS_IN_PROGRESS.value) {
                        mFirmwareDeviceListAdapter.otaItemName = mNodeName
                        mFirmwareDeviceListAdapter.currentOtaItem?.progress = percentage
                        // Only the row whose name matches mNodeName is refreshed; if no row
                        // matches (-1), the whole list is redrawn instead.
                        val position: Int =
                            mFirmwareDeviceListAdapter.mBleDeviceList.indexOfFirst { device ->
                                device.name == mNodeName
                            }
                        if (position != -1) {
                            mFirmwareDeviceListAdapter.notifyItemChanged(position)
                        } else {
                            mFirmwareDeviceListAdapter.notifyDataSetChanged()
                        }
                        LogUtil.e("Percentage Complete : $percentage")
                    } else if (otaUpgradeState == MeshOTAState.OTA_UPGRADE_STATUS_COMPLETED.value) {
                        Utility.snackBar(
                            getString(R.string.firmware_upgrade_success),
                            firmwareContainer
                        )
                        LogUtil.e("OTA upgrade Success")
                        // This must run before mNodeName is cleared below. The provisioned list is
                        // reloaded from the database so the rows reflect the finished update.
                        mViewModel.updateCheckedOn(mNodeName)
                        mFirmwareDeviceListAdapter.provisionedDeviceList =
                            AppDatabase.instance.provisionedDeviceDao.allProvisionedDevices
                        mFirmwareDeviceListAdapter.currentOtaItem?.progress = 0
                        mFirmwareDeviceListAdapter.currentOtaItem?.otaState = 4
                        mFirmwareDeviceListAdapter.otaItemName = ""
                        mFirmwareDeviceListAdapter.notifyDataSetChanged()
                        isUpdateInProgress = false
                        mNodeName = ""
                        updateNextDevice()
                    } else if (otaUpgradeState == MeshOTAState.OTA_UPGRADE_STATUS_CONNECTED.value) {
                        Utility.snackBar(getString(R.string.device_connected), firmwareContainer)
                        LogUtil.e("Device connected")
                    } else if (otaUpgradeState == MeshOTAState.OTA_UPGRADE_STATUS_DISCONNECTED.value) {
                        // A disconnect mid-update ends the attempt like a failure: the slot is
                        // freed, the row is reset and the queue advances.
                        isUpdateInProgress = false
                        mNodeName = ""
                        mFirmwareDeviceListAdapter.currentOtaItem?.progress = 0
                        mFirmwareDeviceListAdapter.currentOtaItem?.otaState = 4
                        mFirmwareDeviceListAdapter.otaItemName = ""
                        mFirmwareDeviceListAdapter.notifyDataSetChanged()
                        Utility.snackBar(
                            getString(R.string.device_disconnected),
                            firmwareContainer
                        )
                        LogUtil.e("Device disconnected")
                        updateNextDevice()
                    }
                }
            },
            { bluetoothDevice: BluetoothDevice?, deviceBleName: String, versionCode: ByteArray? ->
                versionCode?.let {
                    // Kotlin == on arrays compares references, so this branch is taken only when
                    // the engine hands back those same failure array instances.
                    if (versionCode == TeLinkEngineOTA.FAILED_ORDINARY_BYTE_ARRAY ||
                        versionCode == TeLinkEngineOTA.FAILED_TIME_OUT_BYTE_ARRAY
                    ) {
                        FileWrite.instance.save(
                            "FirmwareUpdate get device version failed [" + bluetoothDevice + "]",
                            FileWrite.Level.ERROR
                        )
                        LogUtil.e("get device version failed.")
                        isUpdateInProgress = false
                        mNodeName = ""
                        mFirmwareDeviceListAdapter.currentOtaItem?.progress = 0
                        mFirmwareDeviceListAdapter.currentOtaItem?.otaState = 4
                        mFirmwareDeviceListAdapter.otaItemName = ""
                        mFirmwareDeviceListAdapter.notifyDataSetChanged()
                        Utility.snackBar(
                            getString(R.string.device_disconnected),
                            firmwareContainer
                        )
                        updateNextDevice()
                    } else {
                        FileWrite.instance.save(
                            "FirmwareUpdate deviceName[" +
                                    deviceBleName + "] versionCode->" + Utility.convertversionBytestoString(
                                versionCode
                            ),
                            FileWrite.Level.INFO
                        )
                        val logVersion =
                            "deviceBLEname = $deviceBleName versionCode =" + Utility.convertversionBytestoString(
                                versionCode
                            )
                        LogUtil.e(logVersion)
                        // Stored here because the OTA start happens later, in the download
                        // observer, which no longer has the callback's arguments.
                        mBleName = deviceBleName
                        mViewModel.checkOtaUpgrade(
                            deviceBleName,
                            Utility.convertversionBytestoString(versionCode)
                        )
                    }
                }
            },
            { code ->
                LogUtil.e("otaDeviceConnectionHandler $code")
                deviceConnectionFailed()
            })

        // The result is a Triple: first tells whether to download, second is the device model
        // (also used as a preference key), and third is the firmware value. The third value is
        // written to both preference keys before first is checked, so it is stored even when no
        // download follows.
        mViewModel.mCheckOtaUpgrade.observe(this) {
            mFirmwareFile = it.third
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putString(Constants.KEY_LATEST_FIRMWARE_PATH, it.third).apply()
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putString(it.second, it.third).apply()
            runOnUiThread {
                if (it.first) {
                    fileProcess(it.second)
                } else {
                    // Marks the light as checked before mNodeName is cleared a few lines below;
                    // the order matters because updateCheckedOn reads the name.
                    mViewModel.updateCheckedOn(mNodeName)
                    mFirmwareDeviceListAdapter.provisionedDeviceList =
                        AppDatabase.instance.provisionedDeviceDao.allProvisionedDevices
                    mFirmwareDeviceListAdapter.otaItemName = ""
                    mFirmwareDeviceListAdapter.notifyDataSetChanged()
                    isUpdateInProgress = false
                    mNodeName = ""
                    // A third value equal to Constants.UNKNWN_ERROR means the cloud had no
                    // firmware for this model; any other value means the light is already up to
                    // date.
                    if (it.third == Constants.UNKNWN_ERROR) {
                        Utility.snackBar(
                            getString(R.string.fw_for_device_not_available_on_cloud),
                            firmwareContainer
                        )
                    } else {
                        Utility.snackBar(
                            getString(R.string.device_on_latest_firmware),
                            firmwareContainer
                        )
                    }
                    updateNextDevice()
                }
            }
        }

        // The state and destination file are copied onto the current row before branching, and a
        // single notifyDataSetChanged after the when redraws the list for all three states.
        mViewModel.mDownloadProgress.observe(this,
            {
                val currentOtaItem = mFirmwareDeviceListAdapter.currentOtaItem
                currentOtaItem?.otaState = it.otaState
                currentOtaItem?.destinationFile = it.destinationFile
                // 1: downloading, 2: download finished, 3: download failed
                when (it.otaState) {
                    Constants.DOWNLOAD_IN_PROGRESS -> {
                        mFirmwareDeviceListAdapter.otaItemName = mNodeName
                        mFirmwareDeviceListAdapter.currentOtaItem?.otaState = Constants.DOWNLOAD_IN_PROGRESS
                        currentOtaItem?.progress = it.progress
                    }
                    Constants.DOWNLOAD_COMPLETED -> {
                        mFirmwareDeviceListAdapter.otaItemName = mNodeName
                        mFirmwareDeviceListAdapter.currentOtaItem?.otaState = Constants.DOWNLOAD_COMPLETED
                        currentOtaItem?.progress = 0
                        // The OTA starts only when the downloaded file is on disk; it passes the
                        // row name, the file path and the BLE name saved from the version
                        // callback.
                        if (File(it.destinationFile).exists()) {
                            mViewModel.startOtaUpgrade(mNodeName, it.destinationFile, mBleName)
                        }
                    }
                    Constants.DOWNLOAD_FAILED -> {
                        // A failed download clears the row selection, isUpdateInProgress and mNodeName.
                        mFirmwareDeviceListAdapter.otaItemName = ""
                        isUpdateInProgress = false
                        mNodeName = ""
                        mFirmwareDeviceListAdapter.currentOtaItem?.otaState = Constants.DOWNLOAD_FAILED
                        currentOtaItem?.progress = 0
                        Utility.snackBar(
                            getString(R.string.text_error_downloading),
                            firmwareContainer
                        )
                        updateNextDevice()
                    }
                }
                mFirmwareDeviceListAdapter.notifyDataSetChanged()
            }
        )
    }

    private fun removeNetworkIndicator() {
        this.relative_proxy_indicator.visibility = View.GONE
    }

    /**
     * Switches between the empty-list image and the device list, along with the message that
     * matches each.
     */
    private fun setVisibility(isDevicePresent: Boolean) {
        if (isDevicePresent) {
            this.ivEmptyFirmwareDevicesList.gone()
            this.rlFirmwareDevicesList.show()
            this.tvFirmwareMessage.text = getString(R.string.firmware_default_msg)
        } else {
            this.ivEmptyFirmwareDevicesList.show()
            this.rlFirmwareDevicesList.gone()
            this.tvFirmwareMessage.text = getString(R.string.msg_firmware_update_no_req)
        }
    }

    /**
     * User cancel. Both the download and any running OTA are stopped, because the cancel can
     * happen in either phase, and so are the lights "Update all" has not reached yet.
     */
    override fun cancelDeviceOTA(device: String) {
        isUpdateInProgress = false
        mUpdateAllQueue.clear()
        mViewModel.downLoadManager?.cancel()
        mViewModel.stopOtaUpgrade()
        mFirmwareDeviceListAdapter.currentOtaItem?.progress = 0
        mFirmwareDeviceListAdapter.currentOtaItem?.otaState = 4
        mFirmwareDeviceListAdapter.otaItemName = ""
        mFirmwareDeviceListAdapter.notifyDataSetChanged()
        Utility.snackBar(
            getString(R.string.device_upgrade_cancelled),
            firmwareContainer
        )
        mNodeName = ""
    }

    /**
     * Entry point for a single light, reached from a row tap through the adapter delegate and from
     * updateNextDevice. A call while another update is running returns at once without any change.
     */
    override fun checkDeviceVersion(device: String) {
        if (isUpdateInProgress)
            return
        isUpdateInProgress = true
        mNodeName = device
        // otaItemName holds the device name of the active row. An empty string means no row is
        // active.
        mFirmwareDeviceListAdapter.otaItemName = device
        mFirmwareDeviceListAdapter.currentOtaItem?.let {
            it.progress = 0
            mFirmwareFile = ""
            it.otaState = 4
        }
        mFirmwareDeviceListAdapter.notifyDataSetChanged()
        FileWrite.instance.save(
            "FirmwareUpdate deviceName[$device]",
            FileWrite.Level.INFO
        )
        // The version comes back asynchronously through the version callback registered in
        // initObserver, which continues the pipeline.
        mViewModel.checkDeviceNameVersionNumber(device)
    }

    override fun initIntent() {
    }

    fun initListener() {
        // Safe calls, so a layout without these views simply gets no listeners.
        this.tvFirmwareUpdateAll?.setOnClickListener(this)
        this.tvFirmwareCancel?.setOnClickListener(this)
    }

    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("FirmwareUpdateActivity initView")

        // The callbacks registered here use mFirmwareDeviceListAdapter, which is assigned a few
        // lines below in this same method.
        initObserver()
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        rvUpdateDeviceList.layoutManager = LinearLayoutManager(this)
        // Each device from the view model is wrapped in an OtaDevice, which carries the per-row
        // progress and OTA state.
        val firmwareDeviceList = mViewModel.getAllDevices()
        mFirmwareDeviceListAdapter = FirmwareUpdateDeviceListAdapter(
            this,
            firmwareDeviceList.map { OtaDevice(it) },
            this
        )
        mFirmwareDeviceListAdapter.provisionedDeviceList =
            AppDatabase.instance.provisionedDeviceDao.allProvisionedDevices
        rvUpdateDeviceList.adapter = mFirmwareDeviceListAdapter
        // With no item animator, the frequent progress refreshes redraw rows without change
        // animations.
        rvUpdateDeviceList.itemAnimator = null

        if (firmwareDeviceList.isNotEmpty()) {
            setVisibility(true)
        } else {
            setVisibility(false)
        }

        initListener()
        initConnectStatus()
    }

    override fun onBackPressed() {
        // An OTA is stopped only when a light is active; with no active light, back just closes
        // the screen.
        if (mNodeName.isNotEmpty())
            mViewModel.stopOtaUpgrade()
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvFirmwareCancel -> {
                val confirmationDialog: ConfirmationDialog = ConfirmationDialog.newInstance(
                    getString(R.string.title_cancel_firmware_update),
                    getString(R.string.msg_cancel_firmware_update)
                )
                confirmationDialog.dialogDelegate = this
                confirmationDialog.show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)

            }
            R.id.relative_proxy_indicator -> MeshEngineManager.shared.mEngine.connectNetwork()
            // Queues every row name in list order and starts the first at once. A tap while an
            // update is running is ignored entirely, so no names are queued.
            R.id.tvFirmwareUpdateAll -> if (!isUpdateInProgress) {
                mUpdateAllQueue.addAll(mFirmwareDeviceListAdapter.mBleDeviceList.map { it.name })
                updateNextDevice()
            }
        }
    }

    override fun onDestroy() {
        // Both observers are removed so that no engine callback reaches this activity's views
        // after it is destroyed.
        MeshEngineManager.shared.removeObserver(this)
        MeshEngineManager.shared.mOTAEngine.removeObserver(this)
        super.onDestroy()
    }

    /**
     * Declining the dialog leaves the running update untouched.
     */
    override fun onNoClicked() {
        Timber.d("Cancel Firmware Update")
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation goes through onBackPressed, so an active OTA is stopped here too.
        this.onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onYesClicked() {
        // Confirming the cancel dialog cancels whichever light mNodeName names at that moment.
        cancelDeviceOTA(mNodeName)
    }
}
