/*
 * Runs the startup screen: it shows a circular reveal and a status line while it works through a
 * chain of checks, then opens HomeActivity or returns to OnBoardingActivity. initIntent reads the
 * launch extras into WelcomeViewModel. Once Bluetooth is on, bluetoothEnableInitial runs
 * ForceUpdateChecker, whose callbacks lead to checkForNetwork, either directly or through the skip
 * button. checkForNetwork asks the view model to load the network. The view model answers through
 * three LiveData streams observed in initObserver: status enums, snack messages and a success pair
 * that picks the next screen. On failure, logout removes the mesh network, local files, database
 * and stored user before restarting onboarding.
 */
package com.renbevia.smartplus.presentation.refactor_view.welcome

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.animation.ValueAnimator

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.renbevia.smartplus.ForceUpdateChecker
import com.renbevia.smartplus.NetworkConfigManager
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.components.CircleI
import com.renbevia.smartplus.presentation.components.WarningDialog
import com.renbevia.smartplus.presentation.refactor_view.home.HomeActivity
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

import kotlinx.android.synthetic.main.activity_welcome.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.hypot

/**
 * The activity listens for ForceUpdateChecker results and acts as the WarningDialog delegate, so
 * that dialog's OK leads straight to HomeActivity.
 */
class WelcomeActivity : BaseActivity(
    R.layout.activity_welcome, BaseActivity.AutoCheckLocationType.NEVER, false
), ForceUpdateChecker.OnUpdateNeededListener,
    WarningDialog.WarningDialogDelegate {
    /**
     * The lamp animators are fields so the drop animators in animationAll can start them from
     * their update listeners when the drop reaches 100.
     */
    private var mValueAnimatorFirstLamp: ValueAnimator? = null
    private var mValueAnimatorSecondLamp: ValueAnimator? = null
    private val mViewModel: WelcomeViewModel by viewModels()
    /**
     * Passed as the request code when checkLocationPermission asks for location permission.
     */
    protected val requestCodePermissionStorage: Int = 102
    /**
     * Kept so that repeated onUpdateNeeded callbacks reuse one dialog instead of stacking new
     * ones.
     */
    private var mUpdateDialog: AlertDialog? = null

    companion object {
        /**
         * Request code for the system location settings screen opened by openLocationSettings.
         */
        private const val REQUEST_CODE_ENABLE_LOCATION_SERVICES: Int = 250
    }

    /**
     * The base class calls this when Bluetooth is turned on, which resumes the chain that
     * initIntent leaves at BLUETOOTH_DISABLED.
     */
    override fun onBleEnabled() {
        super.onBleEnabled()
        bluetoothEnableInitial()
    }

    override fun initIntent() {
        NetworkConfigManager.start()
        MeshEngineBLEManager.getShared().stopBLEScan()
        // Both extras default to false, so a launch without them counts as an unregistered
        // automatic login.
        mViewModel.setRegistered(intent.getBooleanExtra("registered", false))
        mViewModel.setManuallyLogin(intent.getBooleanExtra("isFirstTimeLogin", false))
        // The progress bar and status text are visible only for a manual login; for an automatic
        // login the text is still updated but stays hidden.
        if (mViewModel.getManuallyLogin()) {
            progressBar.show()
            tv_status_message.show()
        } else {
            progressBar.gone()
            tv_status_message.gone()
        }
        val circle = findViewById<CircleI>(R.id.circle)
        val viewTreeObserver = container.viewTreeObserver
        // A dead observer cannot take listeners, so in that case no reveal is run.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Reveal the circle once its size is known, then stop listening
                    circularReveal(circle.width / 2, circle.height / 2, circle)
                    // Removing the listener stops the reveal from restarting on every later layout
                    // pass.
                    container.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                }
            })
        }
        setInitialisationStatus(Init.INITIALIZING)
        // After 100 ms the Bluetooth state picks the path: if enabled, startup goes on to the
        // update check; if disabled, it stops at BLUETOOTH_DISABLED until onBleEnabled fires.
        lifecycleScope.launch {
            delay(100L)
            if (mBleWrapper.isBluetoothEnabled) {
                bluetoothEnableInitial()
            } else {
                setInitialisationStatus(Init.BLUETOOTH_DISABLED)
            }
        }
    }

    /**
     * On API 23 and above, every creation of this screen opens the system prompt asking to ignore
     * battery optimizations; below that, only a log line is written.
     */
    override fun initView(savedInstanceState: Bundle?) {
        initObserver()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FileWrite.getInstance().save("open Background")
            LogUtil.e("open Background")
            // Ask the user to exempt the app from battery optimizations
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // The package: URI tells the settings prompt which app the request is for.
            intent.data = Uri.parse("package:" + packageName)
            startActivity(intent)
        } else {
            FileWrite.getInstance().save("close Background")
            LogUtil.e("close Background")
        }
        FileWrite.getInstance().save("Welcome Screen is opened")
    }


    private fun initObserver() {
        // Each status enum the view model posts is shown through setInitialisationStatus.
        mViewModel.getInitializeText().observe(this) { init ->
            setInitialisationStatus(init)
        }
        mViewModel.getSnackText().observe(this) { message ->
            Utility.snackBar(message, window.decorView.rootView)
        }
        // The value is a pair, and only its first element is read: true means startup succeeded.
        mViewModel.getInitializeSuccess().observe(this) { isInitializeSuccess ->
            LogUtil.d(
                "[ACCESS TOKEN] WelcomeActivity received mInitializeSuccess ${isInitializeSuccess.first}"
            )

            if (isInitializeSuccess.first) {
                if (mViewModel.getManuallyLogin())
                    switchToHomeActivity()
                else
                    switchToHomeActivity()
            } else {

                // On failure the error snack stays up for 3 seconds before logout clears the
                // session; because the coroutine runs in lifecycleScope, it is dropped if the
                // activity is destroyed first.
                lifecycleScope.launch(Dispatchers.Main) {
                    Utility.snackBar(getString(R.string.unknown_error), window.decorView.rootView)
                    delay(3000L)
                    logout()
                }
            }
        }
    }

    /**
     * The enum's string resource is written both to the log, tagged by the view model, and to the
     * on-screen status text.
     */
    private fun setInitialisationStatus(initEnum: Init) {
        LogUtil.e(getString(initEnum.status), mViewModel.getTag())
        tv_status_message.text = resources.getString(initEnum.status)

    }


    /**
     * x and y are the reveal centre in the view's own coordinates, and the end radius is the
     * distance from that centre to the view's origin corner. For example, a 200 by 100 view gives
     * centre (100, 50) and a radius of about 111.8.
     */
    private fun circularReveal(
        x: Int,
        y: Int,
        view: View
    ) {
        val finalRadius = hypot(x.toDouble(), y.toDouble()).toFloat()
        ViewAnimationUtils.createCircularReveal(view, x, y, 0f, finalRadius)
            .apply {
                duration = 400L
                interpolator = AccelerateInterpolator()
                // The view is made visible just before start, so the growing circle is what brings
                // it into view.
                view.visibility = View.VISIBLE
                start()
            }
    }

    /**
     * Each lamp image drops from -300 to 100, and when the value reaches exactly 100 its second
     * animator lifts it from 100 back to 0. Lamp one starts 150 ms after lamp two.
     */
    private fun animationAll() {
        mValueAnimatorSecondLamp = ValueAnimator.ofFloat(100F, 0F)
        mValueAnimatorSecondLamp?.interpolator = AccelerateDecelerateInterpolator()
        mValueAnimatorSecondLamp?.duration = 300
        mValueAnimatorSecondLamp?.addUpdateListener { animation ->
            val progress = animation.animatedValue as Float
            img_two.translationY = progress
        }

        mValueAnimatorFirstLamp = ValueAnimator.ofFloat(100F, 0F)
        mValueAnimatorFirstLamp?.interpolator = AccelerateDecelerateInterpolator()
        mValueAnimatorFirstLamp?.duration = 300
        mValueAnimatorFirstLamp?.addUpdateListener { animation ->
            val progress = animation.animatedValue as Float
            img_one.translationY = progress
        }
        val valueAnimatorOneHide = ValueAnimator.ofFloat(-300F, 100F)
        valueAnimatorOneHide.interpolator = AccelerateDecelerateInterpolator()
        valueAnimatorOneHide.duration = 300
        valueAnimatorOneHide.startDelay = 150
        valueAnimatorOneHide.addUpdateListener { animation ->
            val progress = animation.animatedValue as Float
            img_one.show()
            img_one.translationY = progress
            if (progress == 100F) {
                mValueAnimatorFirstLamp?.start()
            }
        }

        val valueAnimatorTwoHide = ValueAnimator.ofFloat(-300F, 100F)
        valueAnimatorTwoHide.interpolator = AccelerateDecelerateInterpolator()
        valueAnimatorTwoHide.duration = 300
        valueAnimatorTwoHide.addUpdateListener { animation ->
            val progress = animation.animatedValue as Float
            if (progress == 100F) {
                mValueAnimatorSecondLamp?.start()
            }
            img_two.translationY = progress
        }
        valueAnimatorTwoHide.start()
        valueAnimatorOneHide.start()
    }

    /**
     * The mesh network is disconnected and closed before its files and the database are wiped.
     * After that, the current owner's access token is blanked, the saved user id is cleared, and
     * onboarding starts in a fresh task.
     */
    fun logout() {
        MeshEngineManager.getShared().getMEngine().disconnectNetwork()
        MeshEngineManager.getShared().getMEngine().closeNetwork()
        Utility.deleteNetworkFiles(this)
        Utility.setLocalNetworkVersion(this, 0)
        Utility.resetCompleteDatabase()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        // A missing user_id becomes an empty string; the user whose id matches it, if there is
        // one, has its access token blanked and saved back.
        val ownerId = sharedPref.getString("user_id", "") ?: ""
        AppDatabase.getInstance().getUserDao().getUsers()
            .firstOrNull { id -> ownerId == id.getUserId() }
            ?.apply {
                this.setAccessToken("")
                AppDatabase.getInstance().getUserDao().updateUser(this)
            }

        val preferences = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString("user_id", "")
        editor.apply()
        val intent = Intent(this, OnBoardingActivity::class.java)
        // NEW_TASK combined with CLEAR_TASK removes every activity in the task, so back cannot
        // return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun onOkClicked() {
        switchToHomeActivity()
    }

    /**
     * The dialog reports back through onOkClicked, which opens HomeActivity.
     */
    private fun openInfoDialog() {
        val title = getString(R.string.label_information)
        val message = getString(R.string.msg_virtual_gateway)
        val dialog = WarningDialog.newInstance(title, message)
        dialog.setDialogDelegate(this@WelcomeActivity)
        dialog.show(supportFragmentManager, WarningDialog::class.java.simpleName)
    }

    private fun openLocationSettings() {
        val proceedIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        startActivityForResult(proceedIntent, REQUEST_CODE_ENABLE_LOCATION_SERVICES)
    }

    /**
     * Both onBleEnabled and the delayed check in initIntent call this; the update checker answers
     * through onUpdateNeeded or onUpdateNotNeeded.
     */
    fun bluetoothEnableInitial() {
        setInitialisationStatus(Init.BLUETOOTH_ENABLED)
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check()
    }

    override fun onUpdateNeeded(updateUrl: String?, updatedRequired: Boolean?, updateMsg: String?) {
        // The dialog is built once and reused on later update callbacks. A required update offers no
        // skip.
        if (mUpdateDialog == null) {
            mUpdateDialog =
                AlertDialog.Builder(this).setMessage(updateMsg).setPositiveButton(
                    getString(R.string.label_update)
                ) { dialog, which ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    // finishAffinity closes this activity and the ones below it in the task once
                    // the update link has been opened.
                    finishAffinity()
                }.apply { if (updatedRequired != true) setNegativeButton(getString(R.string.label_skip)) { dialog, which ->
                    dialog.dismiss()
                    checkForNetwork()
                } }.create()
            // Back presses and outside taps cannot dismiss the dialog, so the user must choose
            // update or, when allowed, skip.
            mUpdateDialog?.setCancelable(false)
        }
        // The dialog is shown only while the activity is not finishing and the dialog is not
        // already up, so a repeated callback does not show it twice.
        if (!isFinishing && mUpdateDialog != null && !mUpdateDialog!!.isShowing) mUpdateDialog?.show()
    }


    /**
     * With no update needed, startup goes straight to the network step.
     */
    override fun onUpdateNotNeeded() {
        checkForNetwork()
    }


    /**
     * With permission already granted, the chain continues to checkForNetwork; without it, only
     * the request is made and the network step is not started here.
     */
    private fun checkLocationPermission() {
        if (mPermissionManager.hasLocationPermission(this)) {
            checkForNetwork()
        } else {
            mPermissionManager.requestLocationPermission(this, requestCodePermissionStorage)
        }
    }

    /**
     * Both branches call loadNetwork and differ only in the status and log they write; a manual
     * login also shows LOOKING_FOR_BLUETOOTH_CONNECTION after CHECKING_INTERNET_CONNECTION.
     */
    private fun checkForNetwork() {
        lifecycleScope.launch {
            setInitialisationStatus(Init.CHECKING_INTERNET_CONNECTION)
            if (!mViewModel.getManuallyLogin()) {
                LogUtil.e("Automatic login (do not check the network)")
                FileWrite.getInstance().save("Automatic login (do not check the network)")

                mViewModel.loadNetwork()
            } else {
                setInitialisationStatus(Init.LOOKING_FOR_BLUETOOTH_CONNECTION)
                mViewModel.loadNetwork()
                FileWrite.getInstance().save("InitialiseNetworkCreation from checkForNetwork")
            }
        }
    }

    internal fun switchToHomeActivity() {
        val intent = Intent(this, HomeActivity::class.java)
        // isConnect is passed as 0 every time this screen switches to HomeActivity.
        intent.putExtra("isConnect", 0)
        startActivity(intent)
        finish()
    }

    /**
     * Each entry carries the string resource shown as the startup status; CREATING_NETWORK and
     * BLUETOOTH_CONNECTION_CREATED use the same text.
     */
    enum class Init(val status: Int) {
        INITIALIZING(R.string.label_initializing),
        BLUETOOTH_ENABLED(R.string.text_bluetooth_enabled),
        BLUETOOTH_DISABLED(R.string.text_bluetooth_disabled),
        LOCATION_PERMISSION(R.string.location_permission),
        CHECKING_GPS(R.string.text_checking_gps),
        GPS_ENABLE(R.string.gps_enabled),
        LOCATION_PERMISSION_GRANTED(R.string.location_permission_granted),

        CHECKING_INTERNET_CONNECTION(R.string.ini_msg_checking_internet),
        LOOKING_FOR_BLUETOOTH_CONNECTION(R.string.ini_msg_fetching_network),
        CHECKING_FOR_NETWORK(R.string.ini_msg_checking_network),
        NETWORK_NOT_PRESENT(R.string.ini_msg_network_not_present),
        NETWORK_PRESENT(R.string.ini_msg_network_present),
        NETWORK_CONNECTED(R.string.ini_msg_connected_to_network),
        NETWORK_DISCONNECTED(R.string.ini_msg_connected_fail),
        CREATING_NETWORK(R.string.ini_msg_creating_network),
        BLUETOOTH_CONNECTION_CREATED(R.string.ini_msg_creating_network),
    }

}
