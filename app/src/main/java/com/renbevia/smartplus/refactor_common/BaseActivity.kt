/*
 * Abstract base for the app's activities. It injects dependencies, calls the subclass setup hooks,
 * and keeps Bluetooth and location prompts in step with the lifecycle. It also hides the keyboard
 * on outside taps and shows the connection-failure dialogs. In onCreate, injection runs before
 * super.onCreate, the location popups are built after it, then initIntent, initView and the
 * reconnect-check reset run, and then the two repeat blocks and the optional location check start.
 * State shared beyond one activity is the location reject counter in the default SharedPreferences
 * and the two "shown before" flags on the shared mesh engine, which limit each connection dialog
 * to one showing while its flag stays true.
 */
package com.renbevia.smartplus.refactor_common

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.PopupWindow
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ble.BleWrapper
import com.renbevia.smartplus.ble.BleWrapperUiCallbacks
import com.renbevia.smartplus.data.MeshConfig
import com.renbevia.smartplus.di.modules.AndroidInjection
import com.renbevia.smartplus.meshmanagement.MeshConfigManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.components.NoNeedOtaTipView
import com.renbevia.smartplus.presentation.refactor_view.home.HomeActivity
import com.renbevia.smartplus.presentation.refactor_view.home.MeshRepairActivity
import com.renbevia.smartplus.presentation.refactor_view.node.NodeActivity
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity
import com.renbevia.smartplus.refactor_common.BaseActivity.AutoCheckLocationType.AUTO_CHECKING
import com.renbevia.smartplus.refactor_common.BaseActivity.AutoCheckLocationType.CHECKING_WHEN_DEVICE_EXIST
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.KeyBoardUtils
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.PermissionManager
import com.renbevia.smartplus.utils.ToastUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * contentLayoutId goes to the AppCompatActivity constructor, so super.onCreate sets the layout.
 * guideUserWhenLocationDeniedForever decides whether the location popups are built at all. When it
 * is false, both popup fields stay null and the show*Popup methods do nothing.
 */
abstract class BaseActivity constructor(
    val contentLayoutId: Int,
    val autoCheckLocationType: AutoCheckLocationType = AUTO_CHECKING,
    val guideUserWhenLocationDeniedForever: Boolean = true
) : AppCompatActivity(contentLayoutId), HasAndroidInjector,
    BleWrapperUiCallbacks.InitializationCallback {
    /**
     * Activity-scoped view model, used only to start or reset reconnect checking for the pages
     * listed in startCheckingForSomePage and resetCheckingForSomePage.
     */
    internal val mBaseViewModel by viewModels<BaseActViewModel>()
    /**
     * True from onResume until onPause, false before the first resume.
     */
    internal var isActivityResumed = false
    /**
     * The Bluetooth-enable dialog. It is built once by showBleEnableDialog, reused on later calls
     * and dismissed in onDestroy.
     */
    var mAlertDialog: AlertDialog? = null

    @Inject
    lateinit var mBleWrapper: BleWrapper

    @Inject
    lateinit var mPermissionManager: PermissionManager

    /**
     * Returned from androidInjector, so fragments hosted here are injected from the same graph.
     */
    @Inject
    lateinit var fragmentDispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    /**
     * Progress dialog owned by showDialog and hideDialog; showDialog keeps only the latest one in
     * this field.
     */
    private var mDialog: android.app.AlertDialog? = null
    /**
     * onRequestPermissionsResult acts only on results that carry this code.
     */
    internal val requestCodePermissionLocation = 101
    /**
     * Both popups stay null until initToSetLocationPopup runs in onCreate.
     */
    var toSetLocationPermissionPopup: PopupWindow? = null
    var toSystemlocationSettingsPopup: PopupWindow? = null

    /**
     * AUTO_CHECKING runs enableLocation in every onCreate, CHECKING_WHEN_DEVICE_EXIST runs it only
     * when the engine already has devices, and NEVER skips it.
     */
    enum class AutoCheckLocationType { AUTO_CHECKING, NEVER, CHECKING_WHEN_DEVICE_EXIST }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The lateinit fields must be set before super.onCreate and before onResume reads
        // mBleWrapper.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        // Must follow super.onCreate, because the popup setup looks up android.R.id.content, which
        // exists only once the layout is set.
        if (guideUserWhenLocationDeniedForever) {
            initToSetLocationPopup()
        }

        initIntent()
        initView(savedInstanceState)
        resetCheckingForSomePage()

        // Both blocks get this activity and Lifecycle.State.STARTED; lifecycleScope cancels them
        // when the activity is destroyed.
        lifecycleScope.launch {
            NetworkHealthyRepeatBlock(this@BaseActivity, Lifecycle.State.STARTED, this@BaseActivity).run()
        }
        lifecycleScope.launch {
            ReconnectThresholdRepeatBlock(this@BaseActivity, Lifecycle.State.STARTED, this@BaseActivity).run()
        }

        when (autoCheckLocationType) {
            AUTO_CHECKING -> enableLocation()
            CHECKING_WHEN_DEVICE_EXIST -> {
                // With an empty device list no location check is made on creation.
                if (MeshEngineManager.shared.mEngine.allDevices.isNotEmpty())
                    enableLocation()
            }
            else -> {
            }
        }
    }

    protected abstract fun initIntent()
    protected abstract fun initView(savedInstanceState: Bundle?)

    override fun androidInjector(): AndroidInjector<Any> {
        return fragmentDispatchingAndroidInjector
    }

    override fun onResume() {
        super.onResume()
        isActivityResumed = true
        // The UI callback and the Bluetooth receiver are set up on every resume, and the receiver
        // is unregistered in onPause, so the two calls stay paired.
        mBleWrapper.setUiInitializationCallback(this)
        mBleWrapper.registerBleReceiver()
        if (!mBleWrapper.isBluetoothEnabled) {
            val snack = getString(R.string.ble_required)
            Utility.snackBar(snack, window.decorView.rootView)
            showBleEnableDialog()
        }
        LogUtil.d("robin_check onResume name-> ${this::class.java.name}")
        // Only HomeActivity, RoomActivity and NodeActivity start reconnect checking here.
        startCheckingForSomePage()

        // A location popup still showing on return, for example after its button opened a settings
        // screen, triggers a fresh location check.
        val setLocationPopup = toSetLocationPermissionPopup
        if (setLocationPopup != null && setLocationPopup.isShowing) {
            enableLocation()
        }
        // Copying the field to a local allows the smart cast for the isShowing check.
        val toSystemlocationSettingsPopup = toSystemlocationSettingsPopup
        if (toSystemlocationSettingsPopup != null && toSystemlocationSettingsPopup.isShowing) {
            enableLocation()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see the newest one rather than the
        // launch intent.
        setIntent(intent)
    }

    override fun onDestroy() {
        // Dialogs and popups are dismissed before super.onDestroy, while their window is still
        // attached.
        mDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        mDialog = null
        // The location guide popups and the Bluetooth dialog go with the window too.
        toSetLocationPermissionPopup?.dismiss()
        toSystemlocationSettingsPopup?.dismiss()
        mAlertDialog?.dismiss()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        isActivityResumed = false
        mBleWrapper.unregisterBleReceiver()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only results for the location request code are handled, and other codes are ignored
        // here, as is an interrupted request, which delivers no results.
        if (requestCode == requestCodePermissionLocation && grantResults.isNotEmpty()) {
            // One denied entry is enough to count the whole request as denied.
            val isDenied = grantResults.any { it == PackageManager.PERMISSION_DENIED }

            // The counter persists across launches and is read before this result updates it.
            val rejectCount: Int = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                .getInt(Constants.KEY_USER_REJECT_LOCATION_ACCESS_COUNT, 0)
            if (isDenied) {
                LogUtil.d("robin_check user has rejected the location access onRequestPermissionsResult and rejectCount is $rejectCount ")
                // The first denial (count 0) only shows a toast. From the second denial on, the
                // grant-to-app popup appears. Example: count 0 gives no popup and stores 1; the
                // next denial reads 1, shows the popup and stores 2.
                if (rejectCount >= 1)
                    showGrantLocationToAppPopup()
                val pref = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                val edit: SharedPreferences.Editor = pref.edit()
                edit.putInt(Constants.KEY_USER_REJECT_LOCATION_ACCESS_COUNT, rejectCount + 1)
                edit.apply()

                ToastUtil.showToast(
                    this,
                    getString(R.string.location_permission_required)
                )
            } else {
                LogUtil.d("robin_check user has granted the location access onRequestPermissionsResult ")

                val pref = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                val edit: SharedPreferences.Editor = pref.edit()
                // A grant resets the counter, so a later denial is treated as a first denial
                // again.
                edit.putInt(Constants.KEY_USER_REJECT_LOCATION_ACCESS_COUNT, 0)
                edit.apply()
            }
        }
    }

    /**
     * True only when v is an EditText whose id is among ids; null or any other view type gives
     * false.
     */
    private fun isFocusEditText(v: View?, vararg ids: Int): Boolean {
        if (v is EditText) {
            for (id in ids) {
                if (v.id == id)
                    return true
            }
        }
        return false
    }

    /**
     * Only ACTION_DOWN is inspected, and every path still passes the event to super, so the tapped
     * view always gets it. Touches inside filterViewByIds views are left alone. The keyboard is
     * hidden only when a listed EditText has focus and the touch falls outside every listed
     * EditText.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (isTouchView(filterViewByIds(), ev)) {
                return super.dispatchTouchEvent(ev)
            }
            if (hideSoftByEditViewIds().isEmpty()) {
                return super.dispatchTouchEvent(ev)
            }
            val v = currentFocus
            if (isFocusEditText(v, *hideSoftByEditViewIds())) {
                // Tapping inside one of the listed EditTexts keeps the keyboard up.
                if (isTouchView(hideSoftByEditViewIds(), ev)) {
                    return super.dispatchTouchEvent(ev)
                }
                KeyBoardUtils.hideInputForce(this)
                clearViewFocus(v, *hideSoftByEditViewIds())
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Clears focus only when v's id is in ids; a null view is ignored.
     */
    private fun clearViewFocus(v: View?, vararg ids: Int) {
        if (null != v) {
            for (id in ids) {
                if (v.id == id) {
                    v.clearFocus()
                    break
                }
            }
        }
    }

    /**
     * Ids with no view in the layout are skipped. Edges are exclusive: a 50x40 view at (100,200)
     * contains a touch at (120,210) but not one at x 100.
     */
    private fun isTouchView(ids: IntArray?, ev: MotionEvent): Boolean {
        if (null == ids)
            return false

        val location = IntArray(2)
        for (id in ids) {
            val v = findViewById<View>(id)
            if (null == v)
                continue
            v.getLocationOnScreen(location)
            val x = location[0]
            val y = location[1]
            if ((ev.x > x && ev.x < x + v.width && ev.y > y && ev.y < y + v.height)) {
                return true
            }
        }

        return false
    }

    /**
     * Null or empty array means no touch matches.
     */
    private fun isTouchView(views: Array<View>?, ev: MotionEvent): Boolean {
        if (null == views || views.isEmpty())
            return false

        val location = IntArray(2)
        for (view in views) {
            view.getLocationOnScreen(location)
            val x = location[0]
            val y = location[1]
            if ((ev.x > x && ev.x < x + view.width && ev.y > y && ev.y < y + view.height)) {
                return true
            }
        }
        return false
    }

    /**
     * Subclasses return views where a touch should never hide the keyboard; the default null
     * disables this check.
     */
    open fun filterViewByIds(): Array<View>? {
        return null
    }

    /**
     * Ids of EditTexts whose keyboard should close on outside touches; the default empty array
     * turns this off.
     */
    open fun hideSoftByEditViewIds(): IntArray {
        return intArrayOf()
    }

    override fun finish() {
        // The keyboard is closed while the focused view's window token is still valid.
        hideSoftKeyboard()
        super.finish()
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // Hides the keyboard before another activity is launched through this overload.
        hideSoftKeyboard()
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * With no focused view nothing is hidden.
     */
    private fun hideSoftKeyboard() {
        currentFocus?.let {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
                ?.hideSoftInputFromWindow(
                    it.applicationWindowToken,
                    0
                )
        }
    }

    private fun showBleEnableDialog() {
        // The elvis operator builds the dialog only when none exists yet, so later calls reuse it.
        // Cancel turns Bluetooth off and finishAffinity closes this task's activities.
        mAlertDialog ?: AlertDialog.Builder(this)
            .setMessage(getString(R.string.ble_required))
            .setPositiveButton(getString(R.string.label_ok)) { _, _ ->
                mBleWrapper.enableBluetooth()
            }.setNegativeButton(getString(R.string.label_cancel)) { di, _ ->
                mBleWrapper.disableBluetooth()
                di?.dismiss()
                finishAffinity()
            }.create().also {
                mAlertDialog = it
                // Not cancelable, so the user has to pick one of the two buttons.
                it.setCancelable(false)
            }
        // The isShowing check keeps repeated onResume or onBleDisabled calls from showing it
        // twice.
        if (!isFinishing) {
            mAlertDialog?.let {
                if (!it.isShowing) {
                    it.show()
                }
            }
        }
    }

    /**
     * A showing progress dialog is dismissed first. A non-null dialog that is not showing is
     * simply replaced. The empty default gives a dialog with no message text.
     */
    fun showDialog(message: String = "") {
        val dialog = mDialog
        if (dialog != null) {
            if (dialog.isShowing) {
                dialog.dismiss()
                mDialog = null
            }
        }
        mDialog = dialogDownloadProgress(message)
        mDialog?.show()
    }

    /**
     * Both branches inflate the same progress view; setMessage is used only when the message is
     * non-empty.
     */
    private fun dialogDownloadProgress(message: String): android.app.AlertDialog {
        return if (message.isEmpty()) {
            android.app.AlertDialog.Builder(this)
                .setView(
                    LayoutInflater.from(this)
                        .inflate(R.layout.dialog_progress_view, null, false)
                )
                .setCancelable(false)
                .create()
        } else {
            android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setView(
                    LayoutInflater.from(this)
                        .inflate(R.layout.dialog_progress_view, null, false)
                )
                .setCancelable(false)
                .create()
        }
    }

    fun hideDialog() {
        // The reference stays set, and the next showDialog replaces it.
        mDialog?.dismiss()
    }

    // Keeps the layout independent of the system font size setting.
    override fun getResources(): Resources {
        val resource: Resources = super.getResources()
        // The configuration is changed in place on every getResources call.
        resource.configuration.fontScale = 1f
        return resource
    }

    /**
     * Returns true when the engine reports the network as connected; otherwise it shows a snackbar
     * and returns false.
     */
    fun showErrorMessage(): Boolean {
        if (!MeshEngineManager.shared.mEngine.isNetworkConnected()) {
            val snack = getString(R.string.label_network_dicsonnection)
            Utility.snackBar(snack, window.decorView.rootView)
            return false
        }
        return true
    }

    override fun onBleEnabled() {
    }

    override fun onBleDisabled() {
        // The state is checked again before prompting, so the dialog appears only while Bluetooth
        // is actually off.
        if (!mBleWrapper.isBluetoothEnabled) {
            val snack = getString(R.string.ble_required)
            Utility.snackBar(snack, window.decorView.rootView)
            showBleEnableDialog()
        }
    }

    companion object {
        /**
         * 250 is checked in onActivityResult; returns from the app-details page (252) are not
         * checked there, and onResume re-checks the popups instead.
         */
        private const val REQUEST_CODE_ENABLE_LOCATION_SERVICES = 250
        private const val REQUEST_TO_APP_SETTINGS_PAGE = 252
    }

    private fun switchOnSystemLocationPopupRunnable(
        toSystemlocationSettingsPopup: PopupWindow,
        decorView: ViewGroup,
    ): Runnable {
        // isShowing is read when the posted runnable runs, so two posts in a row still show the
        // popup only once.
        return Runnable {
            if (!toSystemlocationSettingsPopup.isShowing) {
                toSystemlocationSettingsPopup.showAtLocation(decorView, Gravity.TOP, 0, 0)
            }
        }
    }

    private fun grantLocationPopupRunnable(
        toSetLocationPermissionPopup: PopupWindow,
        decorView: ViewGroup,
    ): Runnable {
        // Same late isShowing check as the system-location runnable.
        return Runnable {
            if (!toSetLocationPermissionPopup.isShowing) {
                toSetLocationPermissionPopup.showAtLocation(decorView, Gravity.TOP, 0, 0)
            }
        }
    }

    private fun initToSetLocationPopup() {
        val decorView = findViewById<ViewGroup>(android.R.id.content)
        // The same wrapper layout is inflated twice, once per popup, and each copy's tip view gets
        // its own mode and button action.
        val grantToAppTipBottomSlideWrapper =
            LayoutInflater.from(this)
                .inflate(R.layout.layout_bottom_slide_tip_wrapper, decorView, false)
        val open4SysTipWrapper =
            LayoutInflater.from(this)
                .inflate(R.layout.layout_bottom_slide_tip_wrapper, decorView, false)
        val bottomPopupSwitch4Sys =
            open4SysTipWrapper.findViewById<NoNeedOtaTipView>(R.id.bottomSlideTipView)
        bottomPopupSwitch4Sys.setMode(NoNeedOtaTipView.Mode.SwitchOnLocationOfSys)
        bottomPopupSwitch4Sys.setOnButtonClick {
            openSystemLocationSettings()
        }
        val bottomPopupGrantToApp =
            grantToAppTipBottomSlideWrapper.findViewById<NoNeedOtaTipView>(R.id.bottomSlideTipView)
        bottomPopupGrantToApp.setMode(NoNeedOtaTipView.Mode.GrantLocationToApp)
        bottomPopupGrantToApp.setOnButtonClick {
            // The button opens this app's details page in system settings, where location can be
            // granted by hand.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivityForResult(intent, REQUEST_TO_APP_SETTINGS_PAGE)
        }

        // getIdentifier returns 0 when the dimension is missing, which selects MATCH_PARENT below.
        val resId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        toSystemlocationSettingsPopup =
            if (resId > 0) {
                // Height covers the screen plus the status bar, for example 2000 + 72 = 2072 px.
                // With clipping off, this lets the popup reach past the window bounds.
                PopupWindow(
                    open4SysTipWrapper,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    resources.displayMetrics.heightPixels + resources.getDimensionPixelSize(resId),
                    true
                )
            } else {
                PopupWindow(
                    open4SysTipWrapper,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    true
                )
            }
        toSystemlocationSettingsPopup!!.setClippingEnabled(false)
        // Touches above the tip view are passed through to the activity.
        toSystemlocationSettingsPopup!!.setTouchInterceptor { _, event ->
            if (event.y < bottomPopupSwitch4Sys.top) {
                dispatchTouchEvent(event)
            }
            // Returning false lets the popup handle the event as well, so the tip view's button
            // still gets its clicks.
            false
        }
        // Overrides the focusable true passed to the constructor; it is set before the popup is
        // shown, so it applies when shown.
        toSystemlocationSettingsPopup!!.isFocusable = false

        toSetLocationPermissionPopup =
            if (resId > 0) {
                PopupWindow(
                    grantToAppTipBottomSlideWrapper,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    resources.displayMetrics.heightPixels + resources.getDimensionPixelSize(resId),
                    true
                )
            } else {
                PopupWindow(
                    grantToAppTipBottomSlideWrapper,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    true
                )
            }
        toSetLocationPermissionPopup!!.setClippingEnabled(false)
        toSetLocationPermissionPopup!!.setTouchInterceptor { _, event ->
            if (event.y < bottomPopupGrantToApp.top) {
                dispatchTouchEvent(event)
            }
            false
        }
        toSetLocationPermissionPopup!!.isFocusable = false
    }

    private fun openSystemLocationSettings() {
        val intent = Intent(
            Settings.ACTION_LOCATION_SOURCE_SETTINGS
        )
        // Its result comes back in onActivityResult under REQUEST_CODE_ENABLE_LOCATION_SERVICES.
        startActivityForResult(intent, REQUEST_CODE_ENABLE_LOCATION_SERVICES)
    }

    /**
     * Does nothing when the popups were never built. Posting to the content view defers the show
     * until the current main-thread work finishes.
     */
    internal fun showGrantLocationToAppPopup() {
        if (toSetLocationPermissionPopup != null) {
            LogUtil.d("robin_check showToSetLocationPopup")
            val decorView = findViewById<ViewGroup>(android.R.id.content)
            decorView.post(grantLocationPopupRunnable(toSetLocationPermissionPopup!!, decorView))
        }
    }

    internal fun showSwitchOnSystemLocationPopup() {
        if (toSystemlocationSettingsPopup != null) {
            LogUtil.d("robin_check showSwitchOnSystemLocationPopup")
            val decorView = findViewById<ViewGroup>(android.R.id.content)
            decorView.post(
                switchOnSystemLocationPopupRunnable(
                    toSystemlocationSettingsPopup!!,
                    decorView
                )
            )
        }
    }

    /**
     * A LOCATION_MODE of 0, or a missing setting (read as 0), counts as location off.
     */
    internal fun isLocationEnabled() =
        Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE, 0) != 0

    private fun checkRationaleAndShowLocationDialog(): Boolean {
        val shouldShowRationale: Boolean = shouldShowRequestPermissionRationale(
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        LogUtil.d("robin_check rationale for location access is ->$shouldShowRationale")
        if (shouldShowRationale) {
            val displayMetrics = resources.displayMetrics

            lifecycleScope.launchWhenResumed {
                LocationRationaleDialog(this@BaseActivity, displayMetrics).show()
            }
        }
        return shouldShowRationale
    }

    protected fun enableLocation() {
        // Each call starts a new EnableLocationChecker coroutine in lifecycleScope.
        lifecycleScope.launch {
            EnableLocationChecker(this@BaseActivity).check()
        }
    }

    internal fun openReconnectThresholdDialog() {
        // Only HomeActivity, RoomActivity and NodeActivity may show this dialog; every other
        // activity returns at once.
        when (this) {
            is HomeActivity,
            is RoomActivity,
            is NodeActivity -> {
            }
            else -> {
                return
            }
        }
        // The flag lives on the shared engine, so once set it blocks the dialog in all three
        // activities.
        if (MeshEngineManager.shared.mEngine.hasReconnectThresholdDialogShownBefore) {
            LogUtil.d("robin_check cannot show openReconnectThresholdDialog because it was shown up before")
            return
        }

        val title: String = getString(R.string.title_connection_fail)
        val content: String = getString(R.string.content_connection_fail)
        val confirmString = getString(R.string.connection_fail_confirm_btn)
        val dialog =
            ConfirmationDialog.newInstance(
                title,
                content,
                confirmString,
                null,
                false
            )
        // Yes opens MeshRepairActivity; No does nothing beyond closing the dialog.
        dialog.setDialogDelegate(object : ConfirmationDialog.ConfirmationDialogDelegate {
            override fun onYesClicked() {
                val intent = Intent(
                    this@BaseActivity,
                    MeshRepairActivity::class.java
                )
                startActivity(intent)
            }

            override fun onNoClicked() {}
        })
        FileWrite.instance.save("ReconnectThresholdDialog shows up .", FileWrite.Level.INFO)

        dialog.show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
        // Set right after show, so a second call in the same flow returns early.
        MeshEngineManager.shared.mEngine.hasReconnectThresholdDialogShownBefore = true
    }

    /**
     * Same flow as openReconnectThresholdDialog, with the same strings, but guarded by its own
     * flag and written to the log file under a different message.
     */
    internal fun openNetworkCrashedDialog() {
        when (this) {
            is HomeActivity,
            is RoomActivity,
            is NodeActivity -> {
            }
            else -> {
                return
            }
        }
        if (MeshEngineManager.shared.mEngine.hasNetworkCrashedDialogShownBefore) {
            LogUtil.d("robin_check cannot show openNetworkCrashedDialog because it was shown up before")
            return
        }

        val title: String = getString(R.string.title_connection_fail)
        val content: String = getString(R.string.content_connection_fail)
        val confirmString = getString(R.string.connection_fail_confirm_btn)
        val dialog =
            ConfirmationDialog.newInstance(
                title,
                content,
                confirmString,
                null,
                false
            )
        dialog.setDialogDelegate(object : ConfirmationDialog.ConfirmationDialogDelegate {
            override fun onYesClicked() {
                val intent = Intent(
                    this@BaseActivity,
                    MeshRepairActivity::class.java
                )
                startActivity(intent)
            }

            override fun onNoClicked() {}
        })
        FileWrite.instance.save("ResettingDialog shows up .", FileWrite.Level.INFO)

        dialog.show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
        MeshEngineManager.shared.mEngine.hasNetworkCrashedDialogShownBefore = true
    }

    fun getMeshConfig(): StateFlow<MeshConfig> {
        // Every activity reads the same shared flow from MeshConfigManager.
        return MeshConfigManager.meshConfigFlow
    }

    // The same flow for callers that read it as a property; the JVM name keeps the two apart.
    val meshConfig: StateFlow<MeshConfig>
        @JvmName("meshConfigFlow") get() = getMeshConfig()

    private fun startCheckingForSomePage() {
        // Other activities start no reconnect checking on resume.
        when (this) {
            is HomeActivity,
            is RoomActivity,
            is NodeActivity -> {
                mBaseViewModel.startCheckReconnecting()
            }
        }
    }

    private fun resetCheckingForSomePage() {
        // The three main pages run ResetCheckingForSomePageBlock in lifecycleScope. Every other
        // activity resets reconnect checking directly on the view model.
        when (this) {
            is HomeActivity,
            is RoomActivity,
            is NodeActivity -> {
                LogUtil.d(
                    "robin_check reconnecting 1111"
                )
                lifecycleScope.launch {
                    ResetCheckingForSomePageBlock(this@BaseActivity).run()
                }
            }
            else -> {
                mBaseViewModel.resetCheckReconnecting()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If location is still off after returning from the system location settings, the
        // switch-on popup is shown again.
        if (requestCode == REQUEST_CODE_ENABLE_LOCATION_SERVICES && !isLocationEnabled()) {
            showSwitchOnSystemLocationPopup()
        }
    }
}
