/*
 * Creates a mesh group for a room and reports the outcome through LiveData. addNewGroup stores the
 * name and asks the mesh engine to create the group. On status 0 it saves a matching DeviceEntity
 * with fixed default colour values and then posts (true, name) to mAddGroup; any other status
 * posts (false, name). ITCManagerCallback results for "putNetworkFile" become mPutFile triples
 * that reuse the last groupName.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.utils.LogUtil

class CreateRoomViewModel(application: Application) : AndroidViewModel(application),
    ITCManagerCallback {

    val mAddGroup by lazy { MutableLiveData<Pair<Boolean, String>>() }
    val mPutFile by lazy { MutableLiveData<Triple<Boolean, String, String>>() }
    /**
     * Last name passed to addNewGroup; the callbacks read it, so their triples name the most
     * recent request.
     */
    var groupName = ""
    fun addNewGroup(groupName: String) {
        this.groupName = groupName
        // Results go out with postValue, which can be called from any thread and delivers the
        // value on the main thread.
        MeshEngineManager.shared.mEngine.createGroup(groupName) { group, status ->
            if (status == 0) {
                val deviceEntity = DeviceEntity()
                // The group name doubles as the device id and the device name of the stored
                // entity.
                deviceEntity.deviceId = groupName
                deviceEntity.physicalId = ""
                deviceEntity.deviceName = groupName
                deviceEntity.deviceHue = 0
                deviceEntity.deviceBrightness = 100
                deviceEntity.deviceSaturation = 100
                deviceEntity.deviceCct = 3000
                AppDatabase.getInstance().deviceDao.insertDevice(deviceEntity)
                LogUtil.e("add Group Success")
                mAddGroup.postValue(Pair(true, groupName))
            } else {
                mAddGroup.postValue(Pair(false, groupName))
                LogUtil.e("add Group Error Status->$status")
            }
        }
    }

    fun isNameAlreadyUsed(name: String): Boolean {
        val names = MeshEngineManager.shared.mEngine.allGroups
        // Exact, case-sensitive match against allGroups; for example "Kitchen" does not clash with
        // "kitchen" or "Kitchen ".
        val availableGroup = names.firstOrNull { it == name }
        return availableGroup != null
    }

    override fun responseError(cmd: String, code: Int, message: String?) {
        when (cmd) {
            "updateUserWithNetwork" -> {

            }
            "putNetworkFile" -> {
                // A -1 code whose message contains the lenient-JSON hint is reported as success,
                // just as responseSuccess does. Other errors carry the message, or "Empty Error"
                // when it is null.
                if (code == -1 && message != null && message.contains("Use JsonReader.setLenient(true)")) {
                    mPutFile.postValue(Triple(true, groupName, ""))
                } else {
                    mPutFile.postValue(Triple(false, groupName, message ?: "Empty Error"))
                }

            }
        }
    }

    override fun responseSuccess(cmd: String, obj: Any?) {
        when (cmd) {
            "updateUserWithNetwork" -> {

            }
            "putNetworkFile" -> {
                mPutFile.postValue(Triple(true, groupName, ""))
            }
        }
    }

}
