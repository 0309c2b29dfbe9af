package com.renbevia.smartplus.presentation.refactor_view.adddevice

import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshProvisionState
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.components.AddEditDialog
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.renbevia.smartplus.utils.AnalyticsManager
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_add_device.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Adds lights to the room of the "room_name" extra: lists the lights a BLE scan finds, provisions a
 * mesh light into the room, renames and tests it, puts the mesh firmware on a light that has other
 * firmware, and uploads the network file after each change. One light is worked on at a time.
 */
class AddDeviceActivity : BaseActivity(R.layout.activity_add_device), AddDeviceListAdapters.BleDeviceDelegate,
    AddEditDialog.EditNameDialogDelegate {

    @Inject
    lateinit var mAnalyticsManager: AnalyticsManager

    private val mViewModel: AddDeviceViewModel by viewModels()
    private val mBLEManager = MeshEngineBLEManager.shared
    private lateinit var mAdapter: AddDeviceListAdapters
    private var mRoomName = ""
    private var mRenameDevice = ""
    private var mFirmwarePath = ""
    private var mSelectedDevice: LEDBleDevice? = null
    private var mHolder: AddDeviceListAdapters.BleDeviceViewHolder? = null

    override fun initIntent() {
        mRoomName = intent.getStringExtra(Constants.ROOM_NAME) ?: ""
    }

    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("AddDeviceActivity initView room[$mRoomName]")
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = mRoomName
        mAdapter = AddDeviceListAdapters(this)
        rvAddDeviceList.adapter = mAdapter
        rvAddDeviceList.itemAnimator = null
        Constants.onAddDeviceScreen = true
        Constants.isWorkingWithDevice = false
        initObserver()
        // The mesh firmware list gives each model's cloud device type and firmware URL.
        mViewModel.getOtaFileUrl("", null)
        mBLEManager.startBLEScan()
    }

    private fun initObserver() {
        mBLEManager.observeBLEManagerChanged(this, { _, device -> mAdapter.addDevice(device) }, { status, progress, _ ->
            lifecycleScope.launch(Dispatchers.Main) { onOtaStatus(status, progress) }
        })
        mViewModel.mDevicesData.observe(this) {
            // The first load only fills mBluData; a firmware download waits for its own request.
            if (it.second.first != "DOWNLOAD_FIRMWARE") return@observe
            if (it.first) downloadFirmware(mViewModel.getDeviceSpecificURL(mSelectedDevice?.deviceName ?: ""))
            else endOperation(it.third)
        }
        // (progress, state, file): 1 downloading, 2 downloaded, 3 failed
        mViewModel.sendProgressUpdate.observe(this) {
            when (it.second) {
                Constants.DOWNLOAD_IN_PROGRESS -> showProgress(R.string.text_downloading, it.first)
                Constants.DOWNLOAD_COMPLETED -> {
                    mFirmwarePath = it.third
                    updateOTA()
                }
                Constants.DOWNLOAD_FAILED -> endOperation(getString(R.string.text_error_downloading))
            }
        }
        mViewModel.mPut.observe(this) {
            if (!it) Utility.snackBar(getString(R.string.label_sync_locale_network_to_cloud_cue), addDeviceContainer)
        }
    }

    private fun onOtaStatus(status: MeshEngineBLEAssistant.BLEOTAStatus, progress: Int) {
        when (status) {
            MeshEngineBLEAssistant.BLEOTAStatus.IN_PROGRESS -> showProgress(R.string.text_upgrading, progress)
            MeshEngineBLEAssistant.BLEOTAStatus.IN_ERROR -> endOperation(getString(R.string.error_ota_upgrade_failed))
            MeshEngineBLEAssistant.BLEOTAStatus.IN_SUCCESS -> {
                endOperation(getString(R.string.firmware_upgrade_success))
                // The light now advertises with the mesh firmware.
                mAdapter.clearData()
                mBLEManager.startBLEScan()
            }
        }
    }

    private fun showProgress(label: Int, progress: Int) {
        mHolder?.apply {
            rlBleDeviceProgressContainer.show()
            provisioningDeviceLabel.show()
            provisioningDeviceLabel.text = getString(label)
            progressiveBG.progress = progress
        }
    }

    /** Frees the screen for the next light; rebinding the rows hides the progress. */
    private fun endOperation(message: String) {
        Constants.isWorkingWithDevice = false
        mSelectedDevice = null
        mHolder = null
        mAdapter.notifyDataSetChanged()
        Utility.snackBar(message, addDeviceContainer)
    }

    override fun showMsg(messageID: Int) = Utility.snackBar(getString(messageID), addDeviceContainer)

    override fun onBleDeviceSelected(device: LEDBleDevice?, mHolder: AddDeviceListAdapters.BleDeviceViewHolder?) {
        val uuid = device?.uuid ?: return
        mSelectedDevice = device
        this.mHolder = mHolder
        Constants.isWorkingWithDevice = true
        mBLEManager.stopBLEScan(false)
        mHolder?.cvDeviceDisconnectedContainer?.gone()
        showProgress(R.string.label_adding_device, 0)
        // The mesh name is the light's name and the end of its MAC address, unique in the network.
        val name = device.deviceName + "-" + device.macAddress.replace(":", "").takeLast(4)
        FileWrite.instance.save("add device $name to room[$mRoomName]", FileWrite.Level.INFO)
        MeshEngineManager.shared.mEngine.provisionDevice(mRoomName, uuid, name) { _, state ->
            runOnUiThread { onProvisionState(device, name, state) }
        }
    }

    private fun onProvisionState(device: LEDBleDevice, name: String, state: Int) {
        when (state) {
            MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value -> {
                mViewModel.addProvisionedDeviceToDatabase(name)
                mViewModel.onCreateDevice(name, device.deviceName)
                mAnalyticsManager.sendAddDeviceEvent(name, mRoomName, MeshEngineManager.shared.mEngine.getGroupComponent(mRoomName).size)
                Constants.isWorkingWithDevice = false
                mSelectedDevice = null
                mHolder = null
                mAdapter.deviceProvisioned(name)
                mViewModel.putFile()
            }
            MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED.value -> {
                mHolder?.rlBleDeviceProgressContainer?.gone()
                mHolder?.cvDeviceDisconnectedContainer?.show()
                Constants.isWorkingWithDevice = false
                mSelectedDevice = null
                mHolder = null
                Utility.snackBar(getString(R.string.error_add_device), addDeviceContainer)
            }
        }
    }

    override fun reConnectDevice(mHolder: AddDeviceListAdapters.BleDeviceViewHolder?, bluetoothDevice: LEDBleDevice?) =
        onBleDeviceSelected(bluetoothDevice, mHolder)

    override fun renameComponent(deviceName: String?) {
        mRenameDevice = deviceName ?: return
        AddEditDialog.newInstance(getString(R.string.title_edit_node_name), mRenameDevice.split("-")[0]).apply {
            setDialogDelegate(this@AddDeviceActivity)
            setTextMaxLength(25)
        }.show(supportFragmentManager, AddEditDialog::class.java.simpleName)
    }

    override fun onSaveClicked(name: String, dialog: DialogFragment) {
        dialog.dismiss()
        // The new name keeps the unique end of the old one, as the device screen does.
        val oldName = mRenameDevice
        val newName = name + "-" + oldName.substringAfterLast("-")
        MeshEngineManager.shared.mEngine.renameCom(oldName, newName) { _, state ->
            runOnUiThread {
                if (state == MeshState.ENGINE_SUCCESS.value) {
                    mAdapter.changeDeviceNameInList(oldName, newName)
                    mViewModel.changeDeviceNameInDatabase(oldName, newName)
                    mViewModel.updateDeviceNameInCloud(oldName, name, newName)
                    mViewModel.putFile()
                } else Utility.snackBar(getString(R.string.error_node_name_update), addDeviceContainer)
            }
        }
    }

    override fun onCancelClicked() {}

    override fun testComponent(deviceName: String?, testManually: Boolean) {
        val name = deviceName ?: return
        lifecycleScope.launch {
            if (Utility.isDeviceIsSwitch(name)) testSwitchComponent(name) else testComponentByBlinking(name)
        }
    }

    /** A light with other firmware gets the mesh firmware, so it can then be added. */
    override fun downloadFirmwareFile(device: LEDBleDevice?, mHolder: AddDeviceListAdapters.BleDeviceViewHolder?) {
        mSelectedDevice = device ?: return
        this.mHolder = mHolder
        Constants.isWorkingWithDevice = true
        mBLEManager.stopBLEScan(false)
        showProgress(R.string.text_retrieving_update, 0)
        mHolder?.cancelOTA?.show()
        if (mViewModel.mBluData.isEmpty()) mViewModel.getOtaFileUrl("DOWNLOAD_FIRMWARE", device.device)
        else downloadFirmware(mViewModel.getDeviceSpecificURL(device.deviceName))
    }

    private fun downloadFirmware(url: String) {
        val device = mSelectedDevice ?: return
        if (url.isEmpty()) endOperation(getString(R.string.fw_for_device_not_available_on_cloud))
        else mViewModel.downloadFirmwareFile(device.device, url, Constants.MESH_FIRMWARE)
    }

    /** Installs the downloaded firmware on the selected light, with no version comparison. */
    override fun updateOTA() {
        mSelectedDevice?.let { mBLEManager.startUnprovisionedOTAUpgrade(mFirmwarePath, it, null) }
    }

    override fun cancelOTA() {
        mViewModel.downLoadManager?.cancel()
        mBLEManager.stopUnProvisionedOTAUpgrade()
        endOperation(getString(R.string.device_upgrade_cancelled))
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        Constants.onAddDeviceScreen = false
        Constants.isWorkingWithDevice = false
        mViewModel.downLoadManager?.cancel()
        mBLEManager.stopBLEScan()
        mBLEManager.removeObserver(this)
        super.onDestroy()
    }
}
