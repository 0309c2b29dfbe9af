/*
 * The screen sets registered and manuallyLogin, observes the three LiveData holders and calls
 * loadNetwork. loadNetwork sets LiveData.value directly, so it must run under the main dispatcher.
 * The cloud callback's thread does not matter, because suspendCoroutine resumes through the
 * caller's dispatcher.
 */
package com.renbevia.smartplus.presentation.refactor_view.welcome

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudAPI
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.appservice.ThinCloudSyncService
import com.renbevia.smartplus.appservice.ThinCloudSyncUtils
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.logfile.FileWrite
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Start-up of the welcome screen. loadNetwork resumes the signed-in user's cloud session (a session
 * the cloud no longer knows ends in logout), opens or creates the phone's mesh network, starts the
 * cloud sync for a signed-in user and connects; mInitializeSuccess then tells the screen where to go.
 */
class WelcomeViewModel(application: Application) : AndroidViewModel(application) {
    private val tag = "WelcomeViewModel"
    private var registered = false
    /**
     * Set and read back by the screen; loadNetwork does not consult it.
     */
    private var manuallyLogin = false
    private val mInitializeText = MutableLiveData<WelcomeActivity.Init>()
    private val mSnackText = MutableLiveData<String>()
    /**
     * Set once per run: Pair(false, 401 or 404) when the cloud rejects the session, otherwise
     * Pair(true, 200) after the connect request.
     */
    private val mInitializeSuccess = MutableLiveData<Pair<Boolean, Int>>()

    fun setRegistered(registered: Boolean) { this.registered = registered }
    fun setManuallyLogin(manuallyLogin: Boolean) { this.manuallyLogin = manuallyLogin }
    fun getManuallyLogin() = manuallyLogin
    fun getInitializeText(): LiveData<WelcomeActivity.Init> = mInitializeText
    fun getSnackText(): LiveData<String> = mSnackText
    /** first: go on to Home; second: the cloud's answer to the session check (200 when not checked). */
    fun getInitializeSuccess(): LiveData<Pair<Boolean, Int>> = mInitializeSuccess
    fun getTag() = tag

    suspend fun loadNetwork() {
        val app = getApplication<Application>()
        // The user_id preference is read each run, so a sign-in that changed it is picked up the
        // next time.
        val userId = PreferenceManager.getDefaultSharedPreferences(app).getString("user_id", "") ?: ""
        // Loads every user row and picks the first match in memory; with the unique index on
        // userId, at most one can match, and no match leaves user null.
        val user = AppDatabase.getInstance().getUserDao().getUsers().firstOrNull { it.userId == userId }
        // A row with a null or empty token counts as signed out: no session check, no sync service
        // and no rejection code.
        val signedIn = user != null && !user.accessToken.isNullOrEmpty()
        if (signedIn) {
            // Hands the stored token to the cloud API ahead of the getUser request below.
            ThincloudAPI.getInstance().accessToken(user!!.accessToken)
            // Suspends until the cloud answers: success maps to 200 and an error to its own code,
            // so a session answered with 401 resumes with 401. A second callback would throw on
            // the second resume, and with no callback this call never returns.
            val code = suspendCoroutine<Int> { cont ->
                ThinCloudManager.getUser(object : ITCManagerCallback {
                    override fun responseSuccess(cmd: String, obj: Any?) = cont.resume(200)
                    override fun responseError(cmd: String, code: Int, message: String?) = cont.resume(code)
                })
            }
            LogUtil.d("[ACCESS TOKEN] session check of $userId -> $code", tag)
            FileWrite.instance.save("Welcome session check -> $code")
            // Only 401 and 404 stop the run; the screen gets false plus the code, and nothing is
            // synced, started or connected.
            if (code == 401 || code == 404) {
                mInitializeSuccess.value = Pair(false, code)
                return
            }
            // Any other non-200 code, such as 500, only shows the connection hint; start-up goes
            // on with the local data.
            if (code != 200) mSnackText.value = app.getString(R.string.check_internet_connection)
        }
        mInitializeText.value = WelcomeActivity.Init.CHECKING_FOR_NETWORK
        // Runs between the two progress texts; with no user or no stored network file, the
        // argument falls back to the empty string.
        ThinCloudSyncUtils.syncData(user?.networkJson ?: "")
        mInitializeText.value = WelcomeActivity.Init.NETWORK_PRESENT
        // The sync service starts only for a signed-in user, and only after the local network is
        // in place.
        if (signedIn) app.startService(Intent(app, ThinCloudSyncService::class.java))
        // Reached by signed-in and signed-out runs alike; the success pair is set right after the
        // connect request, not once the connection is up.
        MeshEngineManager.shared.mEngine.connectNetwork()
        mInitializeSuccess.value = Pair(true, 200)
    }
}
