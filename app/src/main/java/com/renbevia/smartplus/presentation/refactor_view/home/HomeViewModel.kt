package com.renbevia.smartplus.presentation.refactor_view.home

import android.app.Application
import android.os.CountDownTimer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.ProvisionedDeviceEntity
import com.renbevia.smartplus.room.UserEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn

/*
 * HomeViewModel is responsible for handling the business logic related to the home screen.
 */

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /*
      * Helper variables help to maintain the state of the view
      * easy to identify the state of the view
     */
    private var oldGroupName: String? = null
    private var oldGroupState: Boolean = false
    /**
     * This is only read after startTimer has assigned it, which isTimerActive guards.
     */
    private lateinit var countDownTimer: CountDownTimer
    private var isTimerActive = false

    /*
     * This function is responsible for starting the timer
     * that saves the state of the group after 2 seconds
     */
    private fun startTimer(groupName: String, state: Boolean) {
        isTimerActive = true
        // The timer fires once after 2000 ms; onTick is empty, so the 1 ms interval only sets how
        // often that no-op runs.
        countDownTimer = object : CountDownTimer(2000, 1) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                isTimerActive = false
                saveOnOffState(groupName, state)
            }
        }.start()
    }

    /*
     * This function is responsible for returning the room list
     */

    val mRoomList: MutableLiveData<List<String>> by lazy {
        MutableLiveData(mutableListOf())
    }


    /*
     * This function is responsible for fetching the room list from the meshLib
     */
    suspend fun getGroupData(): List<String> {
        val groups = MeshEngineManager.shared.mEngine.allGroups
        if (!groups.isEmpty()) {
            mRoomList.postValue(groups)
        } else {
            mRoomList.postValue(emptyList())
        }
        return groups
    }

    /*
     * This function is responsible for fetching the user data from the database
     */
    fun getUser(userId: String): Flow<UserEntity> = AppDatabase.instance.userDao.getUser(userId).flowOn(Dispatchers.IO)

    fun getDeviceCount(groupName: String): Int {
        val count = MeshEngineManager.shared.mEngine.getGroupComponent(groupName)
        return count.size

    }

    /*
     * This function is responsible for saving the state of the group when the user clicks on it
     */
    fun onOnOffButtonClicked(group: String, state: Boolean) {
        // Tapping a different group than last time saves at once, with no wait. The first tap ever
        // and repeat taps on the same group go through the 2-second timer.
        if (oldGroupName != null && oldGroupName != group) {
            saveOnOffState(group, state)
        } else {
            // Cancelling first means only the last state is saved: taps at 0 s and 1.5 s save
            // once, at 3.5 s.
            if (isTimerActive) {
                countDownTimer.cancel()
                isTimerActive = false
            }
            startTimer(group, state)
        }
        oldGroupName = group
        oldGroupState = state
        // The mesh command goes out on every tap, whatever the save timing.
        MeshEngineManager.shared.mEngine.setOnOff(group, state)
    }

    /*
     * Called when the on/off state of a group should be saved; currently does nothing
     */
    fun saveOnOffState(groupName: String, state: Boolean) {
    }

    /*
     * This function is responsible for saving the all provisioned devices to the database if not present
     */
    fun saveAllProvisionedDevicesToDatabaseIfNotPresent() {
        val devices = MeshEngineManager.shared.mEngine.allDevices
        val dbDevices = AppDatabase.instance.provisionedDeviceDao.allProvisionedDevices
        if (devices.isNotEmpty()) {
            for (device in devices) {
                var isPresent = false
                // A null stored list is treated as empty. The stored list is read once before the
                // loop, so every device name is checked against that same list.
                if (dbDevices != null) {
                    for (dbDevice in dbDevices) {
                        if (dbDevice.deviceName.equals(device)) {
                            isPresent = true
                            break
                        }
                    }
                }
                if (!isPresent) {
                    val provisionedDeviceEntity = ProvisionedDeviceEntity()
                    provisionedDeviceEntity.deviceName = device
                    AppDatabase.instance.provisionedDeviceDao.insertDevice(provisionedDeviceEntity)
                }
            }
        }
    }

}
