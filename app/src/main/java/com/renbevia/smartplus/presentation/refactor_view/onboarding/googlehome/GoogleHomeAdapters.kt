/*
 * Shows scanned LEDBleDevice entries as rows for enabling them with Google Home or, when isAlexa
 * is set, Alexa. addDevice fills and de-duplicates the row list, and onBindViewHolder chooses each
 * row's icon, button text and click target from its name. The mUpdateDevice triple, matched to a
 * row by device name, drives that row's progress card. Callers set mUpdateDevice and then call
 * upgradeItem so the matching rows are redrawn. Button clicks go to the GoogleHomeClickDelegate
 * and are ignored while Constants.isWorkingWithDevice is true.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome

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
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.logfile.FileWrite

class GoogleHomeAdapters(private val mGoogleHomeDelegate: GoogleHomeClickDelegate, var isAlexa: Boolean = false, var context: Context) : RecyclerView.Adapter<GoogleHomeAdapters.GoogleHomeHolder>() {

    /**
     * Backs every row, so a list index is the adapter position used in the notify calls.
     */
    private val mBleDeviceList = ArrayList<LEDBleDevice>()
    /**
     * Names in this list get their check button hidden at bind time.
     */
    private val mGoogleList = ArrayList<String>()
    /**
     * Written on each bind whose name contains a dash, so it only holds the latest bound row's
     * split.
     */
    private lateinit var deviceNameArray: List<String>
    @set:JvmName("updateDevice")
    var mUpdateDevice: Triple<String, Int, Int> = Triple("", 0, 0)
    fun setMUpdateDevice(device: Triple<String, Int, Int>) { mUpdateDevice = device }

    fun addDevice(device: LEDBleDevice) {
        // A device counts as already listed only if both MAC address and category match, so one
        // MAC with two categories gives two rows.
        val existing = mBleDeviceList.firstOrNull { listDevice ->
            listDevice.macAddress == device.macAddress && listDevice.deviceCategory == device.deviceCategory
        }
        if (existing == null) {
            FileWrite.getInstance().save("device found :"+device.deviceName,FileWrite.Level.INFO)
            LogUtil.e("addDevice ${device.deviceName}")

            mBleDeviceList.add(device)
            // The device was just appended, so its position is size - 1.
            notifyItemInserted(mBleDeviceList.size - 1)
        } else {
            // Only a name change refreshes an existing row. deviceType is copied along with it,
            // but a change to the type alone is not applied.
            if (existing.deviceName != device.deviceName) {
                    LogUtil.e("notify")

                    existing.deviceName = device.deviceName
                    existing.deviceType = device.deviceType
                    notifyItemChanged(mBleDeviceList.indexOf(existing))
            }
        }
    }
    fun addUpDevice(name:String) {
        val listed = mGoogleList.firstOrNull { listedName ->
            listedName ==name
        }
        // Duplicates are skipped, and nothing is notified, so the change only shows when rows are
        // next bound.
        if (listed==null)
        mGoogleList.add(name)


    }

    fun clearDeviceList() {
        mBleDeviceList.clear()
        // Every position is cleared at once, so a full refresh is used instead of per-item
        // removals.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mBleDeviceList.size
    }

    override fun onBindViewHolder(holder: GoogleHomeHolder, position: Int) {
        val device: LEDBleDevice = mBleDeviceList[position]
        var isEnable = true
        holder.deviceName.text = device.deviceName

        // The part after the last dash carries the marker. For example, "Lamp-X1G" splits into
        // ["Lamp", "X1G"]. "X1G" contains "G", so in Google mode the row is shown as already
        // enabled, while in Alexa mode the marker is "M". Because contains is used, the marker may
        // sit anywhere in that last part.
        if (device.deviceName.contains("-")) {
            deviceNameArray = device.deviceName.split("-")
            var marker="G"
            if (isAlexa)
                marker="M"
            if (deviceNameArray[deviceNameArray.size - 1].contains(marker)) {
                holder.deviceIcon.setImageResource(R.drawable.icon_able)
                // isEnable false later switches stage 2 to the upgrading label and is passed to
                // cancelOTA.
                isEnable = false
                holder.deviceCheckForLight.setText(R.string.label_update_2)
                holder.deviceCheckForLight.setOnClickListener {
                    // Clicks do nothing while Constants.isWorkingWithDevice is true.
                    if (!Constants.isWorkingWithDevice)
                        mGoogleHomeDelegate.onCheckForUpdateDevice(device, holder)
                }
                if (mGoogleList.contains(device.deviceName))
                    holder.deviceCheckForLight.gone()
                else
                    holder.deviceCheckForLight.show()
                // Every branch sets both listeners, because recycled holders would otherwise keep
                // click handlers for a previously bound device.
                holder.deviceCancelOTA.setOnClickListener {
                    mGoogleHomeDelegate.cancelOTA(isEnable)
                }
            } else {
                holder.deviceCheckForLight.setText(R.string.label_enable)
                holder.deviceCheckForLight.show()
                holder.deviceIcon.setImageResource(R.drawable.icon_enable)

                holder.deviceCheckForLight.setOnClickListener {
                    if (!Constants.isWorkingWithDevice)
                        mGoogleHomeDelegate.onUpdateClick(device, holder)
                }
                holder.deviceCancelOTA.setOnClickListener {
                    mGoogleHomeDelegate.cancelOTA(isEnable)
                }
            }
        } else {
            holder.deviceCheckForLight.setText(R.string.label_enable)
            holder.deviceCheckForLight.show()
            holder.deviceIcon.setImageResource(R.drawable.icon_enable)

            holder.deviceCheckForLight.setOnClickListener {
                if (!Constants.isWorkingWithDevice)
                    mGoogleHomeDelegate.onUpdateClick(device, holder)
            }
            holder.deviceCancelOTA.setOnClickListener {
                mGoogleHomeDelegate.cancelOTA(isEnable)
            }
        }


        // Runs after the branch above, so for the device under update it overrides that branch's
        // button visibility.
        if (mUpdateDevice.first != device.deviceName) {
            holder.deviceCancelOTA.gone()
            holder.cardLayoutGoogleProgress.gone()
        } else {
            holder.deviceCheckForLight.gone()
            holder.cardLayoutGoogleProgress.show()
            // Any other stage value leaves the label text and the cancel button's visibility
            // unchanged.
            when (mUpdateDevice.second) {
                0 -> {
                    holder.deviceCancelOTA.gone()
                    holder.provisioningDeviceLabel.text = context.getString(R.string.text_retrieving_update)
                }
                1 -> {
                    holder.deviceCancelOTA.show()
                    holder.provisioningDeviceLabel.text = context.getString(R.string.text_downloading)
                }
                2 -> {
                    holder.deviceCancelOTA.show()
                    holder.provisioningDeviceLabel.text = context.getString(if (isEnable) R.string.label_enabling else R.string.text_upgrading)
                }
            }
            holder.googleDeviceProgressBar.progress = mUpdateDevice.third

        }

    }

    /**
     * Inflated with attachToRoot false, because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoogleHomeHolder {
        val inflater = LayoutInflater.from(parent.context)
        val postView: View = inflater.inflate(R.layout.activity_google_home_item, parent, false)
        return GoogleHomeHolder(postView)
    }


    /**
     * Looks each row view up once when the holder is created, so binds reuse these references.
     */
    inner class GoogleHomeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var deviceName: TextView = itemView.findViewById(R.id.textViewDeviceName)
        var deviceIcon: ImageView = itemView.findViewById(R.id.imgLightIcon)
        var deviceCheckForLight: TextView = itemView.findViewById(R.id.buttonCheckForLight)
        var cardLayoutGoogleProgress: View = itemView.findViewById(R.id.cvGoogleAddDeviceProgressContainer)
        var googleDeviceProgressBar: ProgressBar = itemView.findViewById(R.id.pBarGoogleAddDeviceUpdate)
        var provisioningDeviceLabel: TextView = itemView.findViewById(R.id.tvGoogleAddDeviceUpdateStatus)
        var deviceCancelOTA: TextView = itemView.findViewById(R.id.textViewCancelOTA)
    }

    /**
     * The adapter itself only calls onUpdateClick, onCheckForUpdateDevice and cancelOTA.
     */
    interface GoogleHomeClickDelegate {
        fun downloadFirmwareFile(device: BluetoothDevice, mHolder: GoogleHomeHolder, node: String)
        fun onUpdateClick(device: LEDBleDevice, mHolder: GoogleHomeHolder)
        fun onCheckForUpdateDevice(device: LEDBleDevice, mHolder: GoogleHomeHolder)
        fun cancelOTA(isEnablePressed: Boolean)
        fun onNodeClick(node: String, position: Int)
    }

    /**
     * This refreshes every row with a matching name, or the whole list if no row matches.
     */
    fun upgradeItem(name: String) {
        // Rows are matched by name, the same key onBindViewHolder compares with
        // mUpdateDevice.first.
        val indices = mBleDeviceList.indices.filter { mBleDeviceList[it].deviceName == name }
        if (indices.isNotEmpty()) {
            indices.forEach { notifyItemChanged(it) }
        } else {
            // With no matching name, for example after a rename, every row is rebound.
            notifyDataSetChanged()
        }
    }
}
