/*
 * Turns one OTA status report into updates on the activity, its adapter and the tip view.
 * handleOtaStatus builds a one-shot OtaStateUpdate and runs it at once. A success or an error is
 * handled only while activity.mOTACompleted is false, and handling sets that flag, so the first
 * final outcome wins. Success sets the flag at once, while an error waits 3000 ms before reading
 * it. Progress reports only refresh the adapter row, and any other status is ignored.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome

import android.widget.RelativeLayout

import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant
import com.renbevia.smartplus.presentation.components.NoNeedOtaTipView
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import com.telink.ota.fundation.StatusCode

import timber.log.Timber

/**
 * progress is read only for IN_PROGRESS, and stateCode only in the delayed error path.
 */
internal class OtaStateUpdate(
    private val activity: GoogleHomeActivity,
    private val status: MeshEngineBLEAssistant.BLEOTAStatus,
    private val progress: Int,
    private val stateCode: StatusCode?
) {
    fun update() {
        when (status) {
            MeshEngineBLEAssistant.BLEOTAStatus.IN_SUCCESS -> {
                LogUtil.e(activity.mDeviceName + " upgrade on end isSuccess")

                FileWrite.instance.save(
                    "ota deviceName[" + activity.mDeviceName + "] Success",
                    FileWrite.Level.ERROR
                )

                // Repeated success reports, or one that comes after a handled error, change
                // nothing here.
                if (!activity.mOTACompleted) {
                    LogUtil.d("jordan_check add_name ota successfully -> ${activity.mDeviceUuid}")
                    // With a null uuid nothing is added, but the tip is still shown and expanded.
                    activity.mDeviceUuid?.let { activity.findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).addDeviceUuid(it) }
                    activity.findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).show()
                    // expand is posted to the view's queue, so it runs after show() has taken
                    // effect, not within the same call.
                    activity.findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).post{
                        activity.findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).expand()
                    }
                    // Success forces the third value to 100, whatever the last reported progress
                    // was; mUpdateDevice is set before upgradeItem is called for the same name.
                    activity.mGoogleHomeAdapter.mUpdateDevice = Triple(activity.mDeviceName,2,100)
                    activity.mGoogleHomeAdapter.upgradeItem(activity.mDeviceName)
                    // Set before upgradeCancel and refreshList, so any report that arrives later
                    // is skipped by the check above.
                    activity.mOTACompleted = true
                    activity.mGoogleHomeAdapter.addUpDevice(activity.mDeviceName)
                    activity.upgradeCancel()
                    activity.refreshList()
                }
            }

            MeshEngineBLEAssistant.BLEOTAStatus.IN_PROGRESS -> {
                // For example, IN_PROGRESS with progress 40 gives Triple(name, 2, 40) for that
                // row.
                activity.mGoogleHomeAdapter.mUpdateDevice = Triple(activity.mDeviceName,2,progress)
                activity.mGoogleHomeAdapter.upgradeItem(activity.mDeviceName)
            }

            MeshEngineBLEAssistant.BLEOTAStatus.IN_ERROR -> {
                LogUtil.e(activity.mDeviceName + " upgrade on end error")
                // Posted on the activity's handler, which drops it in onDestroy. The flag is read
                // only after 3000 ms, so a success that arrives in that window wins.
                activity.mHandler.postDelayed({
                    // The log line is written only when the delay ends, and even if a success has
                    // already been handled.
                    FileWrite.instance.save(
                        "ota deviceName[" + activity.mDeviceName + "] error ->" + stateCode?.desc,
                        FileWrite.Level.ERROR
                    )

                    if (!activity.mOTACompleted) {
                        activity.mOTACompleted = true
                        activity.upgradeCancel()
                        Timber.d("Device is Disconnected")
                        // A null stateCode makes the left side null, which never equals the code,
                        // so it falls to the snackbar branch.
                        if (stateCode?.code == StatusCode.FAIL_GET_VERSION_NEW.code) {
                            LogUtil.d("jordan_check add_name version is up to date -> ${activity.mDeviceUuid}")
                            activity.mDeviceUuid?.let { activity.findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).addDeviceUuid(it) }
                            activity.findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).show()
                            activity.findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).post{
                                activity.findViewById<NoNeedOtaTipView>(R.id.noNeedOtaTipView).expand()
                            }
                        } else {
                            val message: String = activity.getString(R.string.auto_ota_update)
                            Utility.snackBar(message, activity.findViewById<RelativeLayout>(R.id.container))
                        }
                    }
                }, 3000)
            }

            else -> {}
        }
    }
}

/**
 * Entry point; each call makes a new OtaStateUpdate, so no state is kept between reports except
 * the activity's fields.
 */
internal fun handleOtaStatus(activity: GoogleHomeActivity, status: MeshEngineBLEAssistant.BLEOTAStatus, progress: Int, reason: StatusCode?) =
    OtaStateUpdate(activity, status, progress, reason).update()
