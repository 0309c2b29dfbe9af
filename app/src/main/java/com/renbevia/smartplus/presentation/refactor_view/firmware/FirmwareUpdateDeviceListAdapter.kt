/*
 * Binds OTA-capable devices to RecyclerView rows that show each device's name, icon, progress,
 * update status and last firmware check time, and passes taps on a row or its cancel control to a
 * delegate. The row whose name equals otaItemName gets the OTA look, with the progress container
 * and cancel control shown; the other rows show the download icon. The check time is looked up by
 * device name in provisionedDeviceList, which has to be assigned before rows bind. Callers that
 * change otaItemName, mBleDeviceList or the provisioned list must notify the adapter themselves.
 */
package com.renbevia.smartplus.presentation.refactor_view.firmware

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.data.OtaDevice
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.room.ProvisionedDeviceEntity
import com.renbevia.smartplus.utils.AppTools
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.TestConstants
import com.renbevia.smartplus.utils.Utility
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

class FirmwareUpdateDeviceListAdapter(
    private val mDeviceDelegate: FirmwareUpdateDeviceDelegate?,
    var mBleDeviceList: List<OtaDevice>,
    private val context: Context
) : RecyclerView.Adapter<FirmwareUpdateDeviceListAdapter.FirmwareDeviceViewHolder>() {

    /**
     * Names the device whose row uses the OTA layout; rows are matched by exact name equality.
     */
    var otaItemName = ""

    /**
     * Must be set through provisionedDeviceList before the first bind; getCheckOnDate reads it
     * and throws if it was never assigned.
     */
    private lateinit var provisionedDeviceEntity: List<ProvisionedDeviceEntity>

    override fun getItemViewType(position: Int): Int {
        // The view type depends on otaItemName, so after changing it the list must be
        // notified for rows to switch between the normal and progress layouts.
        return if (otaItemName == mBleDeviceList[position].name) VIEW_TYPE_OTA
        else VIEW_TYPE_NORMAL
    }

    /**
     * Recomputed on each read as the first device whose name equals otaItemName, or null when no
     * row matches.
     */
    val currentOtaItem get() = mBleDeviceList.find {
        it.name == otaItemName
    }

    override fun getItemCount() = mBleDeviceList.size

    override fun onBindViewHolder(holder: FirmwareDeviceViewHolder, position: Int) {
        val device = mBleDeviceList[position]
        // Both view types inflate the same layout, so the two look different only through the
        // visibility toggled here on each bind.
        when (holder.itemViewType) {
            VIEW_TYPE_NORMAL -> {
                defaultIconsVisibility(holder)
            }
            VIEW_TYPE_OTA -> {
                otaIconsVisibility(holder)
            }
        }

        val defaultSharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        // Read from the default preferences on every bind, so changing the flag shows up as rows
        // rebind. When it is set, the raw device name is shown instead of AppTools' display name.
        val testUIEnable = defaultSharedPreferences.getBoolean(TestConstants.testUIEnable, false)

        device?.let {
            if (testUIEnable)
                holder.bleDeviceName.text = it.name
            else {
                val name = AppTools.getDisplayName(it.name)
                holder.bleDeviceName.text = name
            }
            holder.nodeImage.setImageResource(Utility.getIconForDevice(it.name))
            // The progress is applied on every row, even though the progress container stays
            // hidden on normal rows.
            holder.progressiveBG.progress = it.progress
            // Both listeners carry the device name, and BleDeviceClickListener picks the delegate
            // call from the id of the view that was tapped.
            holder.rlBleDeviceNameContainer.setOnClickListener(BleDeviceClickListener(it.name))
            holder.checkedOn.text = getCheckOnDate(it.name)
            holder.cancelOTA.setOnClickListener(BleDeviceClickListener(it.name))

            // Only the listed states set updateStatus; any other state leaves the text the
            // recycled row already had.
            when (it.otaState) {
                4 -> {
                    holder.updateStatus.text = context.getString(R.string.text_retrieving_update)
                }

                Constants.DOWNLOAD_IN_PROGRESS -> {
                    holder.updateStatus.text = context.getString(R.string.text_downloading)
                }

                Constants.DOWNLOAD_FAILED -> {
                    holder.updateStatus.text = context.getString(R.string.label_download_failed)
                }

                // A completed download shows the upgrading text only while the file at
                // destinationFile exists; if the file is missing, the row reports a failed
                // download.
                Constants.DOWNLOAD_COMPLETED -> {
                    val destinationFile = File(it.destinationFile)
                    when {
                        destinationFile.exists() -> {
                            holder.updateStatus.text = context.getString(R.string.text_upgrading)
                        }

                        else -> {
                            holder.updateStatus.text = context.getString(R.string.label_download_failed)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FirmwareDeviceViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_firmware_update_device, parent, false)
        return FirmwareDeviceViewHolder(itemView)
    }

    private fun otaIconsVisibility(holder: FirmwareDeviceViewHolder) {
        show(holder.rlBleDeviceProgressContainer)
        gone(holder.downloadImage)
        show(holder.cancelOTA)
    }

    private fun defaultIconsVisibility(holder: FirmwareDeviceViewHolder) {
        gone(holder.rlBleDeviceProgressContainer)
        show(holder.downloadImage)
        gone(holder.cancelOTA)
    }

    /**
     * Uses the first provisioned entity with the same deviceName. It returns the never-checked
     * string when there is no such entity or when firmwareCheckedOn is null or empty.
     */
    private fun getCheckOnDate(deviceName: String): String {
        // Languages not listed below keep this default, a 12-hour clock with its AM/PM marker;
        // only "en" keeps 12-hour, the others switch to 24-hour.
        var pattern = "dd/MM/yyyy hh:mm a"

        provisionedDeviceEntity.find { t -> t.deviceName == deviceName }?.let {
            it.firmwareCheckedOn?.takeIf { line -> line.isNotEmpty() }?.let { date ->
                if (BuildConfig.FLAVOR.contains("us")) {
                    return date
                }
                when (Locale.getDefault().language) {
                    "de" -> pattern = "dd.MM.yyyy HH:mm"
                    "fr" -> pattern = "dd.MM.yyyy HH:mm"
                    "it" -> pattern = "dd/MM/yyyy HH:mm"
                    "en" -> pattern = "dd/MM/yyyy hh:mm a"
                    "es" -> pattern = "dd/MM/yyyy HH:mm"
                }

                Timber.d("checkedOn : $date")
                // The stored value is parsed in a fixed English locale, in the shape produced by
                // Date.toString(). The output format uses the default locale, so a stored time of
                // 14:30 shows as "02:30 PM" for "en" and "14:30" for "de".
                val inputFormat: DateFormat = SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH)
                val checkedDate: Date? = inputFormat.parse(date)

                return context.getString(R.string.firmware_checked_on) + " " + SimpleDateFormat(pattern).format(checkedDate)
            }
            return context.getString(R.string.update_never_checked)
        }
        return context.getString(R.string.update_never_checked)
    }

    /**
     * Views are looked up once when the holder is created, so these ids must exist in
     * item_firmware_update_device.
     */
    inner class FirmwareDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var bleDeviceName: TextView = itemView.findViewById(R.id.tvDeviceName)
        var nodeImage: ImageView = itemView.findViewById(R.id.ivOrangeBulb)
        var rlBleDeviceNameContainer: View = itemView.findViewById(R.id.rlDeviceListItem)
        var rlBleDeviceProgressContainer: View = itemView.findViewById(R.id.cvDeviceProgressContainer)
        var progressiveBG: ProgressBar = itemView.findViewById(R.id.pBarFirmwareUpdate)
        var updateStatus: TextView = itemView.findViewById(R.id.tvUpdateStatus)
        var checkedOn: TextView = itemView.findViewById(R.id.tvDeviceCheckedOn)
        var downloadImage: ImageView = itemView.findViewById(R.id.ivDownloadFirmware)
        var cancelOTA: TextView = itemView.findViewById(R.id.ivCancelOTA)
    }

    private inner class BleDeviceClickListener(private val mDeviceName: String) : View.OnClickListener {

        override fun onClick(view: View) {
            // With no delegate, taps are ignored.
            mDeviceDelegate ?: return
            when (view.id) {
                R.id.ivCancelOTA -> {
                    mDeviceDelegate.cancelDeviceOTA(mDeviceName)
                }
                R.id.rlDeviceListItem -> {
                    mDeviceDelegate.checkDeviceVersion(mDeviceName)
                }
            }
        }
    }

    /**
     * The setter only replaces the backing list and does not notify, so already bound rows keep
     * their old check dates until they rebind.
     */
    var provisionedDeviceList: List<ProvisionedDeviceEntity>
        get() = provisionedDeviceEntity
        set(provisionedDevices) {
        provisionedDeviceEntity = provisionedDevices
    }

    /**
     * Both calls receive the device name that the tapped row was bound with.
     */
    interface FirmwareUpdateDeviceDelegate {
        fun checkDeviceVersion(device: String)
        fun cancelDeviceOTA(device: String)
    }

    /**
     * These are the values getItemViewType returns and onBindViewHolder switches on.
     */
    companion object {
        const val VIEW_TYPE_NORMAL = 0
        const val VIEW_TYPE_OTA = 1
    }
}
