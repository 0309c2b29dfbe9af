/*
 * Shows a list of nearby Bluetooth lights as HomeKit rows, each either offering a check-for-update
 * action or an enable action, and forwards row clicks to a delegate. Callers feed discovered
 * devices in through addDevice, which adds new ones and refreshes renamed ones. Callers mark
 * devices whose check has already run through addUpDevice. Progress is set with setMUpdateDevice
 * followed by upgradeItem. Binding reads the shared mUpdateDevice triple, so every row whose name
 * equals its first element is switched from the action button to the progress card.
 */
package com.renbevia.smartplus.presentation.refactor_view.applehomekit

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.logfile.FileWrite

class AppleHomeKitAdapters(private val mAppleKitDelegate: AppleKitDeviceDelegate, var context: Context) :
    RecyclerView.Adapter<AppleHomeKitAdapters.AppleHomeKitHolder>() {
    private val mBleDeviceList = mutableListOf<LEDBleDevice>()
    /**
     * Holds sanitized names whose update check is done; entries are added once, never removed, and
     * survive clearData.
     */
    private val mHomKitUpList = mutableListOf<String>()
    /**
     * The setter gets another JVM name because the default setter name would clash on the JVM with
     * the explicit setMUpdateDevice below.
     */
    @set:JvmName("updateDevice")
    var mUpdateDevice = Triple("", 0, 0)
    fun setMUpdateDevice(device: Triple<String, Int, Int>) { mUpdateDevice = device }

    private fun removeNonASCII(str: String): String {
        return str.strip(true)
    }

    private fun String.strip(extendedChars: Boolean = false): String =
        this.filter { it in ' '..'~' || (!extendedChars && it.toInt() >= 0x80) }

    fun addDevice(device: LEDBleDevice) {
        // A device counts as a duplicate only when both MAC address and category match, so the
        // same MAC under another category gets its own row.
        mBleDeviceList.firstOrNull {
            it.macAddress == device.macAddress && it.deviceCategory == device.deviceCategory
        }.let { existing ->
            if (existing == null) {
                FileWrite.instance.save("device found :" + device.deviceName, FileWrite.Level.INFO)
                LogUtil.e("addDevice ${device.deviceName}")
                mBleDeviceList.add(device)
                notifyItemInserted(mBleDeviceList.size - 1)
            } else if (existing.deviceName != device.deviceName) {
                LogUtil.e("notify")
                existing.deviceName = device.deviceName
                existing.deviceType = device.deviceType
                notifyItemChanged(mBleDeviceList.indexOf(existing))
            }
        }
    }

    /**
     * This adds no notify call, so a row hides its update button only at its next bind.
     */
    fun addUpDevice(name: String) {
        mHomKitUpList.find {
            it == name
        }.let {
            if (it == null)
                mHomKitUpList.add(name)
        }
    }

    fun clearData() {
        mBleDeviceList.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mBleDeviceList.size
    }

    /**
     * Rows are recycled, so every branch sets visibility, text and listeners again rather than
     * relying on inflated defaults.
     */
    override fun onBindViewHolder(holder: AppleHomeKitHolder, position: Int) {
        val device = mBleDeviceList[position]
        var isEnable = false
        with(holder) {

            deviceName.text = removeNonASCII(device.deviceName)
            if (device.deviceType == MeshEngineBLEAssistant.BLEDeviceType.HOME_KIT_UNPROVISIONED) {
                deviceIcon.setImageResource(R.drawable.icon_able)
                deviceCheckEnable.setText(R.string.label_update_2)
                deviceCheckEnable.show()
                // The check uses the sanitized name, so callers of addUpDevice must pass names in
                // the same stripped form.
                if (mHomKitUpList.contains(removeNonASCII(device.deviceName)))
                    deviceCheckEnable.gone()
                else
                    deviceCheckEnable.show()
                deviceCheckEnable.setOnClickListener {
                    // The flag is read at click time, so taps made while another device operation
                    // runs are dropped.
                    if (!Constants.isWorkingWithDevice)
                    mAppleKitDelegate.onCheckForUpdate(device, holder)
                }
                deviceCancelOTA.setOnClickListener {
                    mAppleKitDelegate.cancelOTA(false)
                }
            } else {
                isEnable = true
                deviceCheckEnable.show()
                deviceIcon.setImageResource(R.drawable.icon_enable)
                deviceCheckEnable.setText(R.string.label_enable)
                deviceCheckEnable.setOnClickListener {
                    if (!Constants.isWorkingWithDevice)
                    mAppleKitDelegate.onUpdateClick(device, holder)
                }

                deviceCancelOTA.setOnClickListener {
                    mAppleKitDelegate.cancelOTA(true)
                }

            }

            // This comparison uses the raw name, unlike the sanitized lookup above, so two rows
            // sharing a raw name both show the progress card.
            if (mUpdateDevice.first != device.deviceName) {
                deviceCancelOTA.gone()
                cardLayoutGoogleProgress.gone()

            } else {
                deviceCheckEnable.gone()
                cardLayoutGoogleProgress.show()
                // second: update stage (0 retrieving, 1 downloading, 2 upgrading/enabling)
                when (mUpdateDevice.second) {
                    0 -> {
                        deviceCancelOTA.gone()
                        provisioningDeviceLabel.text =
                            context.getString(R.string.text_retrieving_update)
                    }

                    1 -> {
                        deviceCancelOTA.show()
                        provisioningDeviceLabel.text = context.getString(R.string.text_downloading)
                    }

                    // isEnable was set above for non-unprovisioned devices, so stage 2 reads
                    // "enabling" for them and "upgrading" for unprovisioned ones.
                    2 -> {
                        deviceCancelOTA.show()
                        provisioningDeviceLabel.text =
                            if (isEnable) context.getString(R.string.label_enabling) else context.getString(
                                R.string.text_upgrading
                            )
                    }
                }
                // The third value goes straight to the bar, so it must be within the bar's max set
                // in the layout.
                googleDeviceProgressBar.progress = mUpdateDevice.third
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppleHomeKitHolder {
        return AppleHomeKitHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.activity_apple_homekit_item, parent, false)
        )
    }

    fun upgradeItem(name: String) {
        // Matches every row with this raw name; when none matches, the whole list is redrawn.
        val indices = mBleDeviceList.indices.filter { mBleDeviceList[it].deviceName == name }
        if (indices.isNotEmpty())
            indices.forEach { notifyItemChanged(it) }
        else
            notifyDataSetChanged()
    }

    inner class AppleHomeKitHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var deviceName: TextView = itemView.findViewById(R.id.textViewAppleDeviceName)
        var deviceIcon: ImageView = itemView.findViewById(R.id.imgAppleLightIcon)
        var deviceCheckEnable: TextView = itemView.findViewById(R.id.buttonAppleEnable)
        var cardLayoutGoogleProgress: View = itemView.findViewById(R.id.cvAppleProgressContainer)
        var googleDeviceProgressBar: ProgressBar =
            itemView.findViewById(R.id.pbAppleAddDeviceUpdate)
        var provisioningDeviceLabel: TextView =
            itemView.findViewById(R.id.textViewAppleAddDeviceUpdateStatus)
        var deviceCancelOTA: TextView = itemView.findViewById(R.id.textViewCancelOTA)
    }

    /**
     * Rows call onCheckForUpdate, onUpdateClick and cancelOTA, passing their holder so the
     * delegate can change that row's views. cancelOTA receives true from enable rows and false
     * from update rows.
     */
    interface AppleKitDeviceDelegate {
        fun onCheckForUpdate(device: LEDBleDevice, mHolder: AppleHomeKitHolder)
        fun onUpdateClick(device: LEDBleDevice, mHolder: AppleHomeKitHolder)
        fun onNodeClick(node: String, position: Int)
        fun downloadFirmwareFile(device: BluetoothDevice, mHolder: AppleHomeKitHolder, node: String)
        fun cancelOTA(isEnablePressed: Boolean)
    }
}
