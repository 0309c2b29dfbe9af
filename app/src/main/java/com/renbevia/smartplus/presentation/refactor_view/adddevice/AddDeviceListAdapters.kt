/*
 * Shows the Bluetooth devices found while adding devices as rows in a RecyclerView and sends taps
 * on those rows back to a host through BleDeviceDelegate. Scan results enter through addDevice,
 * which adds each device only once, matched by MAC address and category. Later provisioning and
 * rename events change entries in place and then redraw the list. onBindViewHolder works out each
 * row's icons and actions from the device type, its provisioned flag and two shared preference
 * switches, and gives each clickable view its own BleDeviceClickListener. That listener checks the
 * global busy flag in Constants before it calls the delegate.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.hide
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.TestConstants
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

/**
 * The delegate is nullable; if it is null, rows still render but every tap is ignored.
 */
class AddDeviceListAdapters(private val mDeviceDelegate: BleDeviceDelegate?) :
    RecyclerView.Adapter<AddDeviceListAdapters.BleDeviceViewHolder>() {

    /**
     * Each row position maps to an index in this list, so every change to it must be followed by a
     * matching notify call, or the RecyclerView goes out of sync.
     */
    private var mBleDeviceList: MutableList<LEDBleDevice> = mutableListOf<LEDBleDevice>()

    /**
     * Callbacks for the screen that owns the list; the adapter only decides which callback a tap
     * triggers, never what it does.
     */
    interface BleDeviceDelegate {
        fun showMsg(messageID: Int)

        fun updateOTA()

        fun cancelOTA()

        fun reConnectDevice(mHolder: BleDeviceViewHolder?, bluetoothDevice: LEDBleDevice?)

        fun onBleDeviceSelected(device: LEDBleDevice?, mHolder: BleDeviceViewHolder?)

        fun renameComponent(deviceName: String?)

        fun testComponent(deviceName: String?, testManually: Boolean = false)

        fun downloadFirmwareFile(device: LEDBleDevice?, mHolder: BleDeviceViewHolder?)
    }

    /**
     * Adds a new scan result or refreshes an existing one, so repeated advertisements from the
     * same device do not create duplicate rows.
     */
    fun addDevice(device: LEDBleDevice) {
        // Two entries count as the same device only if both MAC address and category match, so one
        // MAC under two categories gives two rows.
        val bleDevice =
            mBleDeviceList.firstOrNull {it.macAddress == device.macAddress && it.deviceCategory == device.deviceCategory }
        if (null == bleDevice) {
            FileWrite.getInstance().save("device found :${device.deviceName}", FileWrite.Level.INFO)
            LogUtil.e("addDevice ${device.deviceName}")
            mBleDeviceList.add(device)
            // The item was appended, so its position is the new last index: for example, the list
            // grows to 3 and position 2 is inserted.
            notifyItemInserted(mBleDeviceList.size - 1)
        } else {
            // The stored entry is updated and redrawn only when the advertised name differs; the
            // type is copied along with the name in that case.
            if (bleDevice.deviceName != device.deviceName) {
                LogUtil.e("notify")
                bleDevice.deviceName = device.deviceName
                bleDevice.deviceType = device.deviceType
                notifyItemChanged(mBleDeviceList.indexOf(bleDevice))
            }
        }
    }

    /**
     * Holders are recycled, so every bind first hides all state-dependent views; otherwise a row
     * could keep icons left over from another device.
     */
    private fun defaultIconsVisibility(holder: BleDeviceViewHolder) {
        gone(holder.imgDownloadFirmware)
        gone(holder.imgAddDevice)
        gone(holder.cancelOTA)
        gone(holder.renameDevice)
        gone(holder.rlBleDeviceProgressContainer)
        gone(holder.cvDeviceProvisionedContainer)
        gone(holder.cvDeviceDisconnectedContainer)
        gone(holder.deviceTypeBulbIcon)
        gone(holder.deviceTypeSwitchIcon)
        gone(holder.deviceTypeOutletIcon)
    }


    override fun onBindViewHolder(holder: BleDeviceViewHolder, position: Int) {
        val device: LEDBleDevice = mBleDeviceList[position]

        defaultIconsVisibility(holder)

        val deviceName = device.deviceName
        holder.bleDeviceName.text = deviceName
        holder.bleDeviceName.tag = deviceName
        // The device kind is inferred from the name alone; any name that is neither a switch nor
        // an outlet gets the bulb icon.
        if(Utility.isDeviceIsSwitch(deviceName))
            show(holder.deviceTypeSwitchIcon)
        else if(Utility.isDeviceIsOutlet(deviceName))
            show(holder.deviceTypeOutletIcon)
        else
            show(holder.deviceTypeBulbIcon)

        // This is true when the Google provisioning test preference is on and the device is not
        // HOME_KIT_UNPROVISIONED, whatever its other type.
        val isGoogleProvisioning =
            PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                .getBoolean(TestConstants.supportGoogleProvision, false) && device.deviceType != MeshEngineBLEAssistant.BLEDeviceType.HOME_KIT_UNPROVISIONED

        // Such devices show the provision (add) icon; all others show the firmware download icon.
        // For example, a HOME_KIT_UNPROVISIONED device gets the download icon even with the Google
        // preference enabled.
        if (device.deviceType == MeshEngineBLEAssistant.BLEDeviceType.MESH_UNPROVISIONED || isGoogleProvisioning) {
            hide(holder.provisioningDeviceLabel)
            show(holder.imgAddDevice)
            holder.progressiveBG.progress = 0
        } else {
            show(holder.imgDownloadFirmware)
            holder.progressiveBG.progress = 0
        }

        // A new listener is made per view and per bind, so the device it acts on always matches
        // the row's current position.
        holder.imgRetryToConnect.setOnClickListener(BleDeviceClickListener(holder, device))
        holder.cancelOTA.setOnClickListener(BleDeviceClickListener(holder, device))
        holder.rlBleDeviceNameContainer.setOnClickListener(BleDeviceClickListener(holder, device))
        holder.imgDownloadFirmware.setOnClickListener(BleDeviceClickListener(holder, device))
        holder.imgAddDevice.setOnClickListener(BleDeviceClickListener(holder, device))


        // Provisioned rows override the choice above: the add and download icons are hidden again
        // and the success container and rename action are shown.
        if (device.isProvisioned) {

            val isTestUIEnable =
                PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                    .getBoolean(TestConstants.testUIEnable, false)

            // Outside the test UI only the part before the first "-" is shown
            if (isTestUIEnable)
                holder.bleDeviceName.text = deviceName
            else {
                // Example: "Lamp-01AB" is shown as "Lamp". A name with no "-" gives a one-element
                // list and appears unchanged.
                val deviceNames = deviceName.split("-")
                holder.bleDeviceName.text = deviceNames[0]
            }
            // The tag keeps the full name even when the visible text is shortened.
            holder.bleDeviceName.tag = deviceName


            show(holder.cvDeviceProvisionedContainer)
            gone(holder.imgAddDevice)
            gone(holder.imgDownloadFirmware)

            show(holder.renameDevice)
            holder.renameDevice.setOnClickListener(BleDeviceClickListener(holder, device))
            holder.imgTestDevice.setOnClickListener(BleDeviceClickListener(holder, device))
        }

    }

    override fun getItemCount(): Int {
        return mBleDeviceList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BleDeviceViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_add_device, parent, false)
        return BleDeviceViewHolder(view)
    }

    /**
     * Holds the row's holder and device so that one class can serve every clickable view in the
     * row, dispatching on the clicked view's id.
     */
    private inner class BleDeviceClickListener(
        private val mHolder: BleDeviceViewHolder, private val mDevice: LEDBleDevice
    ) : View.OnClickListener {


        override fun onClick(view: View) {
            if (mDeviceDelegate == null) return

            // While a device operation is running, every tap except cancel OTA only shows the
            // in-operation message.
            if (Constants.isWorkingWithDevice && view.id != R.id.tvCancelOTA) {
                mDeviceDelegate.showMsg(R.string.device_in_operation)
            } else {

                when (view.id) {
                    R.id.rlAddDeviceListItem -> {
                        LogUtil.e("点击1")
                        // A tap on the row body acts like a tap on whichever action icon is
                        // visible, with download checked first. isShown also needs visible
                        // ancestors, so provisioned rows, where both icons are hidden, do nothing
                        // here.
                        if (mHolder.imgDownloadFirmware.isShown) mDeviceDelegate.downloadFirmwareFile(
                            mDevice,
                            mHolder
                        ) else if (mHolder.imgAddDevice.isShown) mDeviceDelegate.onBleDeviceSelected(
                            mDevice,
                            mHolder
                        )
                    }
                    R.id.ivDownloadFirmware -> {
                        LogUtil.e("点击2")
                        mDeviceDelegate.downloadFirmwareFile(mDevice, mHolder)
                    }
                    R.id.ivProvisionDevice -> {
                        LogUtil.e("点击3")
                        mDeviceDelegate.onBleDeviceSelected(mDevice, mHolder)
                    }
                    R.id.tvCancelOTA -> {
                        LogUtil.e("点击4")
                        mDeviceDelegate.cancelOTA()
                    }
                    R.id.tvRenameDevice -> {
                        mDeviceDelegate.renameComponent(mDevice.deviceName)
                    }
                    R.id.llRetryLayout -> {
                        mDeviceDelegate.reConnectDevice(mHolder, mDevice)
                    }
                    // The test action always asks for a manual test.
                    R.id.llTestLayout -> mDeviceDelegate.testComponent(mDevice.deviceName,true)
                }
            }
        }
    }

    /**
     * Renames only the first entry that has a non-null uuid and exactly the old name, then redraws
     * the whole list because the position is not tracked.
     */
    fun changeDeviceNameInList(oldDeviceName: String, newDeviceName: String) {
        for (device in mBleDeviceList) {
            if (device.uuid != null) {
                if (oldDeviceName == device.deviceName) {
                    device.deviceName = newDeviceName
                    break
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Matches by substring: the stored name must be contained in the reported name. For example,
     * stored "Lamp" matches reported "Lamp-01AB", which then replaces it and marks the entry
     * provisioned.
     */
    fun deviceProvisioned(deviceName: String) {
        for (device in mBleDeviceList) {
            if (device.uuid != null) {
                if (deviceName.contains(device.deviceName)) {
                    device.deviceName = deviceName
                    device.isProvisioned = true
                    break
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Same matching as the single-argument version, but the entry takes the separate rename value
     * instead of the reported name.
     */
    fun deviceProvisioned(deviceName: String,rename:String) {
        for (device in mBleDeviceList) {
            if (device.uuid != null) {
                if (deviceName.contains(device.deviceName)) {
                    device.deviceName = rename
                    device.isProvisioned = true
                    break
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Empties the list and redraws it, for example before a fresh scan.
     */
    fun clearData() {
        mBleDeviceList.clear()
        notifyDataSetChanged()
    }

    /**
     * Looks up all row views once per inflated item so that binding only changes their state and
     * listeners.
     */
    inner class BleDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var bleDeviceName: TextView = itemView.findViewById(R.id.tvAddDeviceName)
        var provisioningDeviceLabel: TextView = itemView.findViewById(R.id.tvAddDeviceUpdateStatus)

        var renameDevice: TextView = itemView.findViewById(R.id.tvRenameDevice)
        var cancelOTA: TextView = itemView.findViewById(R.id.tvCancelOTA)

        var deviceTypeBulbIcon: ImageView = itemView.findViewById(R.id.ivOrangeBulb)
        var deviceTypeSwitchIcon: ImageView = itemView.findViewById(R.id.ivOrangeSwitch)
        var deviceTypeOutletIcon: ImageView = itemView.findViewById(R.id.ivOrangeOutlet)

        var imgAddDevice: ImageView = itemView.findViewById(R.id.ivProvisionDevice)
        var imgDownloadFirmware: ImageView = itemView.findViewById(R.id.ivDownloadFirmware)
        var imgTestDevice: View = itemView.findViewById(R.id.llTestLayout)
        var imgRetryToConnect: View = itemView.findViewById(R.id.llRetryLayout)

        var rlBleDeviceNameContainer: View = itemView.findViewById(R.id.rlAddDeviceListItem)
        var rlBleDeviceProgressContainer: View =
            itemView.findViewById(R.id.cvAddDeviceProgressContainer)
        var cvDeviceProvisionedContainer: View =
            itemView.findViewById(R.id.cvDeviceProvisionedSuccessfully)
        var cvDeviceDisconnectedContainer: View =
            itemView.findViewById(R.id.cvDeviceDisconnected)

        var progressiveBG: ProgressBar = itemView.findViewById(R.id.pBarAddDeviceUpdate)
    }
}
