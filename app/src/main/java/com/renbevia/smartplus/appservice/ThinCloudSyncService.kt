package com.renbevia.smartplus.appservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import co.yonomi.thincloud.tcsdk.thincloud.models.User

import com.evbenia.meshenginelib.core.MeshCore
import com.google.gson.Gson
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ThinCloudTokenManager
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.api.model.NetWorkFileBean
import com.renbevia.smartplus.data.repository.SntpClient
import com.renbevia.smartplus.ext.safeToInt
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.NetworkQueue
import com.renbevia.smartplus.utils.ToastUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import retrofit2.Response

class ThinCloudSyncService : Service(), ITCManagerCallback, LifecycleOwner {
    companion object {
        /**
         * Lives in the companion, so the flag is shared by every instance of the service.
         */
        var isReadyToPut = false

    }
    var currentCmd = ""
    // The cloud version being downloaded; it becomes the local version once its file is imported.
    private var downloadingVersion = 0L
    private val mLifecycleRegistry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle {
        return mLifecycleRegistry
    }

    private fun doSyncFailedLogic() {
        ToastUtil.showToast(
            SmartPlusApplication.appContext,
            getString(R.string.label_sync_locale_network_to_cloud_cue)
        )
        NetworkQueue.instance.isFailToUploadNetwork.value = true
    }

    private fun firstInit() {
        lifecycleScope.launch(Dispatchers.IO) {
            val sharedPreference =
                PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
            val id = sharedPreference.getString("user_id", "")
            // With no stored user matching user_id, no NTP time is saved and the first get and put
            // are never queued.
            val user = AppDatabase.instance.userDao.users.find { it.userId == id } ?: return@launch
            // getGMTTimeByNTP
            LogUtil.e("获取ntp时间")
            val client = SntpClient()
            val ntpTime = ThinCloudSyncUtils.getGMTTimeByNTP(client)
            LogUtil.d("获取到ntp时间")
            val edit = sharedPreference.edit()
            edit.putLong("server_time", ntpTime)
            LogUtil.d("----------alex_check setting timestamp $ntpTime  ------------")
            FileWrite.instance.save("---------- setting timestamp $ntpTime  ------------", FileWrite.Level.DEBUG)
            // Written in the same edit as server_time, so the NTP time and the monotonic clock
            // reading describe the same moment. elapsedRealtime does not change when the wall
            // clock is changed.
            edit.putLong("elapse_real_time", SystemClock.elapsedRealtime())
            edit.apply()
            FileWrite.instance.save("get ntp time ->$ntpTime", FileWrite.Level.INFO)
            LogUtil.e("添加队列获取json")
            FileWrite.instance.save("ThinCloudSyncService firstGetUser", FileWrite.Level.INFO)
            // The follow-up put (1) and the cloud device fetch are only started after this first
            // get (0) succeeds.
            NetworkQueue.instance.addCommandToQueue(0) { isSuccess, _ ->
                LogUtil.e("添加队列上传json the result is $isSuccess")
                if (isSuccess) {
                    isReadyToPut = true
                    LogUtil.e("before addCommandToQueue put user file")
                    FileWrite.instance.save("ThinCloudSyncService firstPutFile", FileWrite.Level.INFO)
                    NetworkQueue.instance.addCommandToQueue(1)
                    lifecycleScope.launch(Dispatchers.IO) {
                        val firstGetDeviceTriple = ThinCloudSyncUtils.firstGetDevice()
                        LogUtil.e("after firstGetDevice api deviceList size")
                        if (firstGetDeviceTriple.first) {
                            with(ThinCloudSyncUtils){
                                insertDevices(firstGetDeviceTriple.second)
                                syncCloudDevicesWithNetwork(firstGetDeviceTriple.second)
                            }

                        }
                    }
                } else {
                    FileWrite.instance.save("first get user error", FileWrite.Level.INFO)
                    LogUtil.e("getUser Error")
                    doSyncFailedLogic()
                }
            }
        }

    }

    private fun getNetFile() {
        ThinCloudManager.getNetworkFile("meshNetwork", this)
    }

    private fun getCloudUser() {
        LogUtil.d("---------Alex test----- check service is running")

        ThinCloudManager.getUser(this)
    }


    private fun importJsonForNetwork(json: String) {
        MeshEngineManager.shared.mEngine.importNetworkFile(json) { status, code ->
            FileWrite.instance.save(
                "getUserJson success,import status->$code",
                FileWrite.Level.INFO
            )
            when (code) {
                MeshState.ENGINE_SUCCESS.value -> {
                    lifecycleScope.launch(Dispatchers.IO) {
                        AppDatabase.instance.updateUserTimestamp(downloadingVersion)
                        // Raises the stored ivIndex from the imported network before connecting.
                        syncIvIndex()
                        delay(500)
                        withContext(Dispatchers.Main) {
                            MeshEngineManager.shared.mEngine.connectNetwork()
                            LogUtil.d("GET_USER_FILE successfully then importJsonForNetwork")
                            NetworkQueue.instance.sendCallbackToQueue(true)
                            NetworkQueue.instance.mRefreshGroup.value =
                                MeshEngineManager.shared.mEngine.allGroups

                        }
                    }

                    // Runs at once, before the coroutine above connects or reports success to the
                    // queue.
                    NetworkQueue.instance.isFailToUploadNetwork.value = false
                }
                else -> {
                    LogUtil.e("import error")
                    NetworkQueue.instance.sendCallbackToQueue(false)
                }
            }
        }
    }

    private fun putNetFile() {
        // Nothing is exported or sent while the engine is not ready for the cloud.
        if (MeshEngineManager.shared.mEngine.isReadyForCloud) {
            MeshEngineManager.shared.mEngine.exportNetworkFile { _, networkStr ->
                if (networkStr.isNotEmpty()) {
                    FileWrite.instance.save(
                        "ThinCloudSyncService putFile",
                        FileWrite.Level.INFO
                    )
                    ThinCloudManager.putNetworkFile("meshNetwork", networkStr, this)
                } else {
                    LogUtil.e("json files are same, no need to upload")
                }
            }
        }

    }

    private fun updateLocalDatabase() {
        MeshEngineManager.shared.mEngine.exportNetworkFile { _, networkStr ->
            lifecycleScope.launch(Dispatchers.IO) {
                if (networkStr.isEmpty()) {
                    LogUtil.d("json is empty")
                    return@launch
                }
                val sharedPreference =
                    PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                val user_id = sharedPreference.getString("user_id", "")
                val localUser = ThinCloudManager.getUserBean(user_id)
                // Stays 0 when no stored user matches user_id, and the 0 is what gets logged.
                var lastSyncTime = 0
                if (localUser != null) {
                    localUser.networkJson = networkStr
                    // Milliseconds to whole seconds, so 5_000 ms is stored as 5. This is the value
                    // later compared with the cloud's networkJsonVersion.
                    lastSyncTime = (Utility.getServerTimestamp() / 1000).toInt()
                    localUser.timestamp = lastSyncTime.toLong()
                    AppDatabase.instance.userDao.updateUser(localUser)
                }
                LogUtil.d("updateLocalDatabase ->$lastSyncTime")
                FileWrite.instance.save(
                    "updateLocalDatabase ->$lastSyncTime",
                    FileWrite.Level.INFO
                )
                return@launch
            }
        }
    }

    private fun updateUserNameInLocalDatabase(user: User?, localUser: UserEntity?) {
        lifecycleScope.launch(Dispatchers.IO) {
            // The cloud name is stored as "first$$last", so "Ann$$Lee" splits into ["Ann", "Lee"].
            val userName = user?.name()?.split("\$\$")
            val user_id = user?.userId()
            if ((localUser != null)) {
                // Needs at least two parts and a change from the stored names. A blank part keeps
                // the old value.
                if (!(userName.isNullOrEmpty()) && userName.size > 1 && !((localUser.firstName == userName[0]) && (localUser.lastName == userName[1]))) {
                    if (!userName[0].isNullOrBlank()) {
                        localUser.firstName = userName[0]
                    }
                    if (!userName[1].isNullOrBlank()) {
                        localUser.lastName = userName[1]
                    }
                    localUser.userId = user_id
                    AppDatabase.instance.userDao.updateUser(localUser)
                    FileWrite.instance.save(
                        "ThinCloudSyncService updated User",
                        FileWrite.Level.INFO
                    )
                    LogUtil.d("user was exist when updating at welcome model, user id------> ${localUser.userId}")
                }
                val sharedPreference =
                    PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                val sharedEdit = sharedPreference.edit()
                // Rewritten even when the name did not change, so user_id follows
                // localUser.userId.
                sharedEdit.putString("user_id", localUser.userId)
                sharedEdit.apply()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        LogUtil.e("on bind --------------")
        return null
    }

    override fun onDestroy() {
        NetworkQueue.instance.isProcessing = false
        FileWrite.instance.save("ThinCloudSyncService onDestroy", FileWrite.Level.INFO)
        LogUtil.e("cancel job")
        // Moves the registry to DESTROYED before the engine observer is removed and the scope is
        // cancelled.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        MeshEngineManager.shared.removeObserver(this)
        lifecycleScope.cancel()
        LogUtil.e("cancel job success")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Moves the registry straight to RESUMED. Later starts leave it there.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        LogUtil.e("start ThinCloudSyncService")
        FileWrite.instance.save("start ThinCloudSyncService", FileWrite.Level.INFO)
        NetworkQueue.instance.onGetUserFile = this::getCloudUser
        NetworkQueue.instance.onPutUserFile = this::putNetFile
        // Only these five opcodes trigger a local save and an upload. result.second must be an Int
        // or the cast throws.
        MeshEngineManager.shared.observeEnginesChanged(this, { opcode, result ->
            if (opcode == MeshCommand.RESET_DEVICE.str || opcode == MeshCommand.CREATE_GROUP.str ||
                opcode ==  MeshCommand.DELETE_GROUP.str || opcode ==  MeshCommand.RENAME_COM.str||
                opcode ==  MeshCommand.MOVE_GROUP.str) {
                LogUtil.e("enter in ThinCloudSyncService opcode->$opcode,result->$result")
                FileWrite.instance.save(
                    "enter in ThinCloudSyncService $result",
                    FileWrite.Level.INFO
                )
                if ((result.second as Int) == MeshState.ENGINE_SUCCESS.value) {
                    // currentCmd is only used in the error logs.
                    currentCmd = opcode
                    updateLocalDatabase()
                    FileWrite.instance.save("putFile", FileWrite.Level.INFO)
                    NetworkQueue.instance.addCommandToQueue(1)
                }
            }
        })
        lifecycleScope.launch {
            // firstInit starts its own IO job and returns immediately, so the poll loop begins
            // right away.
            firstInit()

            var secondCount = 0
            // Runs on the main dispatcher but suspends in delay, so it does not block. It only
            // ends when lifecycleScope is cancelled in onDestroy.
            while (true) {
                delay(1000)
                secondCount += 1
                // Every 15 one-second ticks a get (0) is queued, unless the add-device screen is
                // showing. The counter resets either way, so a skipped tick waits another full 15
                // seconds.
                if (secondCount >= 15) {   //15 seconds
                    if (Constants.onAddDeviceScreen.not()) {
                        NetworkQueue.instance.addCommandToQueue(0)
                    }
                    secondCount = 0
                }
            }
        }
        ThinCloudTokenManager.instance.register(this)
        // The service is not recreated if its process is killed.
        return START_NOT_STICKY
    }

    override fun responseError(cmd: String, code: Int, message: String?) {
        if (cmd != "putNetworkFile"){
            FileWrite.instance.save(
                "action ->$cmd , code->$code, message->$message, currentCmd->$currentCmd",
                FileWrite.Level.INFO
            )
        }

        FileWrite.instance.save(
            "cmd ->$cmd , code->$code, message->$message, currentCmd->$currentCmd",
            FileWrite.Level.INFO
        )
        when (cmd) {
            "getUser" -> {
                // A failed user fetch still allows puts. A failed file fetch (below) blocks them.
                isReadyToPut = true
                // A 404 from getUser is treated as a deleted account: the user is removed and the
                // token is flagged as expired.
                if (code == 404) {
                    ThinCloudTokenManager.instance.deleteUser()
                    ThinCloudTokenManager.instance.isAccessTokenExpired.value = true
                    LogUtil.d("[ACCESS TOKEN CHECK]checked the user is delete!")
                }
                NetworkQueue.instance.sendCallbackToQueue(false)
            }
            "getNetworkFile" -> {
                isReadyToPut = false
                NetworkQueue.instance.sendCallbackToQueue(false)
            }

            "putNetworkFile" -> {
                // A Gson "setLenient" message with code -1 means only the reply body could not be
                // parsed, so this is handled exactly like a successful upload: the failure flag is
                // cleared and the queue gets true.
                if (code == -1 && (!message.isNullOrEmpty()) && message.contains("Use JsonReader.setLenient(true)")){
                    NetworkQueue.instance.isFailToUploadNetwork.value = false
                    FileWrite.instance.save("put file success", FileWrite.Level.INFO)
                    LogUtil.e("put success")
                    NetworkQueue.instance.sendCallbackToQueue(true)
                } else{
                    FileWrite.instance.save(
                        "action ->$cmd , code->$code, message->$message, currentCmd->$currentCmd",
                        FileWrite.Level.INFO
                    )
                    doSyncFailedLogic()
                    NetworkQueue.instance.sendCallbackToQueue(false)
                }
            }
        }

    }

    override fun responseSuccess(cmd: String, obj: Any?) {

        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        val user_id = sharedPreference.getString("user_id", "")
        // Every response is dropped when no stored user matches user_id.
        val localUser = AppDatabase.instance.userDao.users.find { it.userId == user_id }
        if (localUser != null) {
            when (cmd) {
                "getUser"->{
                    val response = obj as Response<User>
                    updateUserNameInLocalDatabase(response.body(), localUser)
                    val localTimeStamp = localUser.timestamp.safeToInt()
                    var remoteTimeStamp = 0
                    if (response.body() != null) {
                        remoteTimeStamp = response.body()?.custom()?.networkJsonVersion() ?: 0
                    }
                    LogUtil.e("compare versions :localVersion ->$localTimeStamp networkVersion ->${remoteTimeStamp} ")
                    // Both sides are in seconds (the local value is written as serverTimestamp /
                    // 1000). With local 120 and remote 150 the cloud file is downloaded; with 150
                    // and 150 nothing moves.
                    if (localTimeStamp < remoteTimeStamp) {
                        FileWrite.instance.save(
                            "compare versions :localVersion ->$localTimeStamp networkVersion ->${remoteTimeStamp} success,so getNetworkFile",
                            FileWrite.Level.INFO
                        )
                        // The stored timestamp is set to the remote version only once the file
                        // has been fetched and imported, so a failed fetch or import is tried
                        // again on the next get.
                        NetworkQueue.instance.mRefreshStates.value = true
                        downloadingVersion = remoteTimeStamp.toLong()

                        getNetFile()
                    } else {
                        isReadyToPut = true
                        // The second argument is true when the local copy is newer (e.g. 180 vs
                        // 150) and null when both are equal.
                        NetworkQueue.instance.sendCallbackToQueue(true, if (localTimeStamp > remoteTimeStamp) true else null)
                        LogUtil.e("json files are same, no need to upload")
                    }
                }

                "getNetworkFile"->{
                    val response = obj as Response<ResponseBody>?
                    val json = response?.body()?.string()
                    if (json != null) {
                        // Gson returns null for empty input. Missing names keep the engine's
                        // current values, and only the first provisioner is read.
                        val bean = Gson().fromJson(json, NetWorkFileBean::class.java)
                        if (bean != null) {
                            MeshEngineManager.shared.mEngine.mNetworkName =
                                bean.meshName ?: MeshEngineManager.shared.mEngine.mNetworkName
                            MeshEngineManager.shared.mEngine.mProvisionName =
                                bean.provisioners?.get(0)?.provisionerName
                                    ?: MeshEngineManager.shared.mEngine.mProvisionName
                        }
                        // Switches the engine before the downloaded JSON is imported into it.
                        MeshEngineManager.shared.autoEngineSwitch()
                        FileWrite.instance.save(
                            "Cloud data is up to date, download JSON -> $json",
                            FileWrite.Level.INFO
                        )
                        importJsonForNetwork(json)
                    } else {
                        NetworkQueue.instance.sendCallbackToQueue(false)
                        LogUtil.e("Cloud json is Empty")
                    }
                }

                "putNetworkFile"->{
                    NetworkQueue.instance.isFailToUploadNetwork.value = false
                    FileWrite.instance.save("put file success", FileWrite.Level.INFO)
                    NetworkQueue.instance.sendCallbackToQueue(true)
                }
            }
        }
    }

    private suspend fun syncIvIndex() {
        val sharedPreference =
            PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        val user_id = sharedPreference.getString("user_id", "")
        AppDatabase.instance.userDao.users.find {
            it.userId == user_id
        }?.let { user ->
            val networkIvIndex = MeshCore.instance.currentMeshInfo.ivIndex
            // ivIndex is only ever raised here, never lowered.
            if (user.ivIndex < networkIvIndex) {
                user.ivIndex = networkIvIndex
                AppDatabase.instance.userDao.updateUser(user)
            }
        }
    }

}
