/*
 * Runs the home screen of a mesh lighting app. It lists the signed-in user's rooms and routines,
 * shows the mesh engine's connection state, and offers a navigation drawer with account, legal,
 * help and network actions. initView registers observers on two view models, on the shared
 * NetworkQueue and on the engine, then builds both lists and the drawer, starts the cloud sync
 * service and schedules a periodic BLE job through GcmNetworkManager or WorkManager, depending on
 * the AppTools version check. onResume refreshes connection status, room visibility and routines
 * each time the screen returns. onDestroy cancels the job, drops the engine observer and stops the
 * service that initView set up.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.PeriodicTask
import com.google.android.gms.gcm.Task
import com.google.android.material.navigation.NavigationView
import com.google.zxing.integration.android.IntentIntegrator
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.data.MeshConfig
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.appservice.ThinCloudSyncService
import com.renbevia.smartplus.meshbridge.MeshBLEConnectionService
import com.renbevia.smartplus.meshbridge.MeshBLEConnectionWorker
import com.renbevia.smartplus.meshmanagement.MeshConfigManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.refactor_view.MeshTestActivity
import com.renbevia.smartplus.presentation.refactor_view.about.AboutActivity
import com.renbevia.smartplus.presentation.refactor_view.firmware.FirmwareUpdateActivity
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.presentation.refactor_view.preset.PresetViewModel
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesActivity
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesHorizontalAdapter
import com.renbevia.smartplus.presentation.refactor_view.profile.ProfileActivity
import com.renbevia.smartplus.presentation.refactor_view.qrcode.ImportNetworkActivity
import com.renbevia.smartplus.presentation.refactor_view.qrcode.ShareNetworkActivity
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.utils.AppTools
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.NetworkQueue
import com.renbevia.smartplus.utils.PermissionUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_drawer.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Serves as the click delegate for GroupsAdapter rows, the click listener for its own views, the
 * drawer item listener and the swipe-to-refresh listener, so user input on this screen is handled
 * in this class.
 */
class HomeActivity : BaseActivity(R.layout.activity_drawer, BaseActivity.AutoCheckLocationType.CHECKING_WHEN_DEVICE_EXIST), GroupsAdapter.MeshGroupClickDelegate,
    View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The drawer header views are found in initLeftView through nullable lookups, so each stays
     * null if the header or the view is absent.
     */
    private var rlProfile: RelativeLayout? = null
    private var navBack: MenuItem? = null
    private var labelEmail: TextView? = null
    /**
     * Internal rather than private, so other classes in the module can reach the drawer name
     * label.
     */
    internal var labelName: TextView? = null
    private var linearOtherHomeExperiences: LinearLayout? = null

    /**
     * Assigned in initAdapter, which initView calls after initObserver. LiveData delivers only to
     * started owners, so if initView runs before the activity starts, observers that touch
     * mAdapter cannot fire before it is assigned.
     */
    private lateinit var mAdapter: GroupsAdapter
    internal val mViewModel: HomeViewModel by viewModels()

    /**
     * Holds the request enqueued by initTaskAsWorkManager so closeWorkRequest can cancel it by id.
     * It stays null on the GcmNetworkManager path.
     */
    private var mPeriocBLEWorkRequest: WorkRequest? = null
    /**
     * Loaded once on first use in showDragDownTip. Its infinite count and reverse mode make the
     * upload icon fade in and out until hideDragDownTip clears it.
     */
    private val breathingAnim: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.breath_fading).apply {
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        }
    }

    /**
     * Built lazily through the adapter's factory with this activity, on first access in
     * initAdapter.
     */
    private val mRoutinesAdapter: RoutinesHorizontalAdapter by lazy { RoutinesHorizontalAdapter.newRoutinesAdapter(this) }
    /**
     * Source of the routines list observed in initObserver and the target of performRoutine.
     */
    private val mRoutinesViewModel: PresetViewModel by viewModels()
    /**
     * The stored user matched by the saved user_id in initIntent. logoutOperation(true) blanks its
     * access token and writes it back to the database.
     */
    private var userBean: UserEntity?= null

    /**
     * Kept after initTask schedules it. closeTasks cancels by tag and service class, not through
     * this field.
     */
    private var periodicBLETask: Task? = null

    /**
     * Rooms scroll vertically and routines horizontally.
     */
    private fun initAdapter() {
        mAdapter = GroupsAdapter(this, null, this)
        var linearLayoutManager = LinearLayoutManager(this)
        recyclerViewRooms.layoutManager = linearLayoutManager
        recyclerViewRooms.itemAnimator = DefaultItemAnimator()
        recyclerViewRooms.adapter = mAdapter

        // A new LinearLayoutManager is needed here because one layout manager can be attached to
        // only one RecyclerView at a time.
        linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        routinesRecyclerView.layoutManager = linearLayoutManager
        routinesRecyclerView.itemAnimator = DefaultItemAnimator()
        routinesRecyclerView.adapter = mRoutinesAdapter
    }

    /**
     * The toggle ties the drawer to the toolbar's navigation icon. syncState makes the icon match
     * the drawer's current open or closed state.
     */
    private fun initActionBarDrawer() {
        val actionBarDrawerToggle = ActionBarDrawerToggle(
            this,
            drawerLayoutHome,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawerLayoutHome.addDrawerListener(actionBarDrawerToggle)
        actionBarDrawerToggle.syncState()
        // A null tint list leaves the drawer menu icons in their own colours instead of the
        // default tint.
        navigationView.itemIconTintList = null
    }

    /**
     * Looks up the signed-in user by the user_id kept in default shared preferences. The database
     * query runs on whatever thread calls this method.
     */
    override fun initIntent() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        val userId = sharedPref.getString("user_id", "") ?: ""

        // firstOrNull leaves userBean null when no stored user has a matching id.
        userBean = AppDatabase.getInstance().getUserDao().getUsers()
            .firstOrNull { it.userId == userId }
    }

    /**
     * These accessors let other classes read or replace the user that logoutOperation updates.
     */
    fun getUserBean() = userBean

    fun setUserBean(userBean: UserEntity?) {
        this.userBean = userBean
    }

    /**
     * Sets up the screen in order: observers, lists, drawer toggle, a device save step in the view
     * model, the sync service, the periodic BLE job, and then drawer contents and click listeners.
     */
    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("HomeActivity initView")
        initObserver()
        initAdapter()
        initActionBarDrawer()
        mViewModel.saveAllProvisionedDevicesToDatabaseIfNotPresent()
        // The cloud sync (network file and device list) runs while the home screen lives.
        startService(Intent(this, ThinCloudSyncService::class.java))

        // onDestroy branches on the same check, so it cancels the kind of job scheduled here.
        when {
            !AppTools.isGreaterThanAndroid12() -> {
                initTask()
            }
            else -> {
                initTaskAsWorkManager()
            }
        }

        // Substring match on the flavor name: any flavor whose name contains eu gets the styled
        // drawer headings.
        if (BuildConfig.FLAVOR.contains("eu")){
            setUpDrawerHeading()
        }
        initLeftView()
        initListener()
    }

    /**
     * Only adds file and log output before the normal state saving.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtil.d("HomeActivity onSaveInstanceState")
        FileWrite.instance.save("HomeActivity onSaveInstanceState")
        super.onSaveInstanceState(outState)
    }

    /**
     * Records the stop in the log file. Nothing is released here; cleanup waits for onDestroy.
     */
    override fun onStop() {
        super.onStop()
        FileWrite.instance.save("HomeActivity onStop")
    }

    /**
     * collectMeshConfig runs in lifecycleScope, so it is cancelled when the activity is destroyed.
     */
    private fun checkMeshConfig() {
        lifecycleScope.launch {
            collectMeshConfig()
        }
    }

    /**
     * Connects every data source that drives this screen. Room data arrives from two places, the
     * queue's refresh signal and the view model's room list, and both are rendered the same way.
     */
    private fun initObserver() {

        // Reads the same user_id key as initIntent to choose the user to observe.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        val userId = sharedPref.getString("user_id", "") ?: ""

        // observeUser is tied to lifecycleScope and stops when the activity is destroyed.
        lifecycleScope.launch {
            observeUser(userId)
        }

        // Engine events go through runOnUiThread, so the view work in the status runnable runs on
        // the main thread whichever thread fires the callback.
        MeshEngineManager.shared.observeEnginesChanged(this) { _, event ->
            runOnUiThread(HomeActivityNetworkStatusRunnable(this, event))
        }

        // Result of a group refresh. It ends the swipe spinner and replaces the adapter data, and
        // toggles the proxy indicator and the empty-screen card.
        NetworkQueue.instance.mRefreshGroup.observe(this) {
            swipeContainer.isRefreshing = false
            mAdapter.setGroupData(it)
            // The proxy indicator is shown only when the engine knows at least one device,
            // whatever the room count.
            if (MeshEngineManager.shared.mEngine.allDevices.isEmpty()) {
                relative_proxy_indicator.gone()
            }
            else {
                relative_proxy_indicator.show()
            }
            // An empty room list swaps the room list for the empty-home card. A non-empty list
            // swaps them back.
            if (it.isEmpty()) {
                cvEmptyHomeScreen.show()
                recyclerViewRooms.gone()
            }
            else {
                cvEmptyHomeScreen.gone()
                recyclerViewRooms.show()
            }
            // "%01d" pads to at least one digit, so 3 rooms give "3" and 12 give "12", inserted
            // into the my_rooms string.
            tvRoomCount.text = String.format(getString(R.string.my_rooms), String.format("%01d", it.size))
        }

        // Only true is acted on. The spinner is turned off by the room-list observers when data
        // arrives.
        NetworkQueue.instance.mRefreshStates.observe(this) {
            if (it){
                swipeContainer.isRefreshing = true
            }
        }

        // Mirrors the queue observer above, so a room list from the view model renders exactly
        // like one from NetworkQueue.
        mViewModel.mRoomList.observe(this, {
            swipeContainer.isRefreshing = false
            mAdapter.setGroupData(it)
            if(MeshEngineManager.shared.mEngine.allDevices.isEmpty()) {
                relative_proxy_indicator.gone()
            } else {
                relative_proxy_indicator.show()
            }
            if (it.isEmpty()) {
                cvEmptyHomeScreen.show()
                recyclerViewRooms.gone()
            }
            else {
                cvEmptyHomeScreen.gone()
                recyclerViewRooms.show()
            }
            tvRoomCount.text = String.format(getString(R.string.my_rooms), String.format("%01d", it.size))
        })

        // While the queue reports a failed network upload, the upload icon pulses. Once the flag
        // clears, the icon is hidden.
        NetworkQueue.instance.isFailToUploadNetwork.observe(this,{
            if (it){
                showDragDownTip()
            }else{
                hideDragDownTip()
            }
        })

        // The routines row is hidden when there are no routines. The adapter still receives the
        // list, including an empty one.
        mRoutinesViewModel.mList.observe(this, {
            LogUtil.d("fetch routines in home page check empty -> ${it.isEmpty()}")
            if(it.isNotEmpty()) {
                routinesRecyclerView.show()
            } else {
                routinesRecyclerView.gone()
            }
            mRoutinesAdapter.setList(it)
        })
        // Starts the mesh config collection last, after every observer is registered.
        checkMeshConfig()
    }

    /**
     * GcmNetworkManager path for devices where the AppTools check is false: a periodic task run by
     * MeshBLEConnectionService.
     */
    private fun initTask() {
        FileWrite.instance.save("HomeActivity initTask Start service")
        // The period is 1800 s with a 900 s flex window. setPersisted keeps the task across
        // reboots. setUpdateCurrent(false) keeps an existing task with the same tag instead of
        // overriding it.
        periodicBLETask = PeriodicTask.Builder()
                .setService(MeshBLEConnectionService::class.java)
                .setFlex(900) // 15 minutes flex window
                .setPeriod(1800L)
                .setPersisted(true)
                .setRequiredNetwork(2)
                .setRequiresCharging(false)
                .setUpdateCurrent(false)
                .setTag(packageName)
                .build()
        // The tag is the package name, which is the key closeTasks uses to cancel it.
        GcmNetworkManager.getInstance(this).schedule(periodicBLETask)
    }

    /**
     * The minimum period WorkManager accepts is 15 minutes, so 1800 s is allowed and the 900 s
     * flex fits inside it. The job is unique work: each call replaces the request enqueued before,
     * even one left by a process that ended without onDestroy, and onDestroy cancels the request
     * stored in mPeriocBLEWorkRequest.
     */
    private fun initTaskAsWorkManager(){
        FileWrite.instance.save("HomeActivity initTask Start service")
        // NOT_REQUIRED lets the worker run with no network connection, and charging is not
        // required either.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
            .setRequiresCharging(false)
            .build()

        // With a 1800 s period and a 900 s flex, WorkManager may run the worker in the last 900 s
        // of each period, that is between minute 15 and minute 30 of every half hour.
        val workRequest = PeriodicWorkRequest.Builder(
            MeshBLEConnectionWorker::class.java,
            1800, TimeUnit.SECONDS, // repeat every 30 minutes
            900, TimeUnit.SECONDS // 15 minutes flex interval
        ).setConstraints(constraints)
            .build()
        // The unique work name is the worker class name, so every HomeActivity instance shares one
        // job slot.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(MeshBLEConnectionWorker::class.java.name, ExistingPeriodicWorkPolicy.REPLACE, workRequest)
        mPeriocBLEWorkRequest = workRequest
    }

    /**
     * Only asks the view model to load. The list arrives through the mList observer in
     * initObserver.
     */
    private fun loadRoutines() {
        mRoutinesViewModel.getPresetInfo()
    }

    /**
     * Handler for a manual pull-down. It queues a user file fetch, and the swipe spinner stays on
     * until a room-list observer or the callback turns it off.
     */
    private fun refreshGroupList() {
        FileWrite.instance.save("Manually pull down refresh getHomePageList start", FileWrite.Level.INFO)
        NetworkQueue.instance.addCommandToQueue(NetworkQueue.GET_USER_FILE, RefreshGroupListCallback(this))
    }


    /**
     * Called back by the groups adapter to get a room's device count, which the view model looks
     * up by group name.
     */
    override fun getDeviceCountOfGroup(groupName: String): Int {
        return mViewModel.getDeviceCount(groupName)
    }

    /**
     * Opens the room screen with the group name, the device count and the device-list flag as
     * extras.
     */
    override fun onMeshGroupClick(group: String, position: Int, deviceList: Boolean, deviceCount: Int?) {
        val intent = Intent(this, RoomActivity::class.java)
        intent.putExtra(Constants.KEY_GROUP, group)
        intent.putExtra(Constants.KEY_DEVICE_COUNT, deviceCount)
        intent.putExtra(Constants.KEY_DEVICE_CLICK, deviceList)
        startActivity(intent)
    }


    /**
     * showErrorMessage decides whether the command may go out. When it returns false, the on/off
     * request is dropped.
     */
    override fun onOnOffButtonClicked(group: String, state: Boolean) {
        if (!showErrorMessage())
            return
        mViewModel.onOnOffButtonClicked(group, state)
    }


    /**
     * Dispatches by view id. Only views that received this activity as their listener end up here.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvRoomCount -> {
                startActivity(Intent(this, MeshTestActivity::class.java))
            }
            R.id.buttonAddRoom -> {
                openAddDeviceActivity()
            }
            R.id.rlProfile -> {
                startActivity(Intent(this, ProfileActivity::class.java))
            }
            R.id.linearOtherHomeExperiences -> {
                logoutFromHome()
            }
            R.id.relative_proxy_indicator -> {
                clickReconnect()
            }
            // The upload icon asks for confirmation first, and syncNetworkLogic then gets the
            // user's answer.
            R.id.upload_cloud_img -> {
                showSyncNetworkDialog {
                    syncNetworkLogic(it)
                }
            }
            else -> { }
        }
    }

    /**
     * Closes the mesh network but keeps files, database and login data (clearAll false), then
     * returns to onboarding.
     */
    private fun logoutFromHome() {
        logoutOperation(false)
        moveTOLogin()
    }

    /**
     * CLEAR_TOP removes any activities above an existing CreateRoomActivity, and the ADD_ROOM
     * request code identifies the result.
     */
    private fun openAddDeviceActivity() {
        val intent = Intent(this, CreateRoomActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, Constants.ADD_ROOM)
    }


    /**
     * Always drops the current connection before connecting again, so the engine reconnects even
     * when it was already connected.
     */
    private fun clickReconnect() {
        MeshEngineManager.shared.mEngine.disconnectNetwork()
        MeshEngineManager.shared.mEngine.connectNetwork()
    }

    /**
     * Updates the drawer's network item and the toolbar indicator only when the engine reports a
     * connection.
     */
    private fun initConnectStatus()
    {
        val navigationView = findViewById<View>(R.id.navigationView) as NavigationView
        val navNetwork = navigationView.menu.findItem(R.id.navConnect)

        val layoutNavNetworkStatus = navNetwork.actionView as RelativeLayout
        val imageViewNetworkStatus = layoutNavNetworkStatus.findViewById<View>(R.id.imageViewNetworkStatus) as ImageView
        val textViewNetworkStatusName = layoutNavNetworkStatus.findViewById<View>(R.id.textViewNetworkStatusName) as TextView

        if (MeshEngineManager.shared.mEngine.isNetworkConnected()) {
            imageViewNetworkStatus.setImageResource(R.drawable.network_indicator_green)
            textViewNetworkStatusName.text = getString(R.string.network_connected_to_network)

            img_status_indicator.setImageResource(R.drawable.network_indicator_green)
            btn_status_indicator.text = getString(R.string.label_connected)

            // Removing the listener and clickability stops a tap on the indicator from forcing a
            // reconnect while connected.
            relative_proxy_indicator.setOnClickListener(null)
            relative_proxy_indicator.isClickable = false
        } else {
            // When not connected, the indicators are left as they are and the engine is asked to
            // reconnect.
            clickReconnect()
        }
    }

    /**
     * Reapplies the indicator and empty-card visibility on each resume from the view model's
     * current groups. It does not touch the adapter or the room count.
     */
    private fun initHomeList() {
        lifecycleScope.launch (Dispatchers.Main){
            if (MeshEngineManager.shared.mEngine.allDevices.isEmpty()) {
                relative_proxy_indicator.gone()
            }
            else {
                relative_proxy_indicator.show()
            }
            // Runs inside a Dispatchers.Main coroutine, so the view changes below stay on the main
            // thread.
            val groups = mViewModel.getGroupData()
                if (groups.isEmpty()) {
                    cvEmptyHomeScreen.show()
                    recyclerViewRooms.gone()
                }
                else {
                    cvEmptyHomeScreen.gone()
                    recyclerViewRooms.show()
                }
            }
    }

    /**
     * Fills the drawer: header views, hidden import and share items, the version line and
     * flavor-specific items. It ends by setting the swipe spinner colour.
     */
    private fun initLeftView() {
        val navigationView = findViewById<NavigationView>(R.id.navigationView)
        val headerLayout = navigationView?.getHeaderView(0)
        rlProfile = headerLayout?.findViewById<View>(R.id.rlProfile) as RelativeLayout?
        labelEmail = navigationView?.getHeaderView(0)?.findViewById<TextView>(R.id.textViewDrawerEmail)
        labelName = navigationView?.getHeaderView(0)?.findViewById<TextView>(R.id.textViewDrawerName)
        linearOtherHomeExperiences = navigationView?.getHeaderView(0)?.findViewById(R.id.linearOtherHomeExperiences)
        navBack = navigationView.menu.findItem(R.id.navBack)
        // The profile row is hidden whenever the header contains it.
        if (rlProfile != null)
            rlProfile!!.visibility = View.GONE

        val navImportNetwork =navigationView.menu.findItem(R.id.navImportNetwork)
        navImportNetwork.isVisible = false

        val navShareNetwork=navigationView.menu.findItem(R.id.navShareNetwork)
        navShareNetwork.isVisible = false


        val navVersion = navigationView.menu.findItem(R.id.version)
        val layoutVersion = navVersion.actionView as RelativeLayout
        val textVersion = layoutVersion.findViewById<View>(R.id.versionText) as TextView
        // A flavor without prod shows v<versionName> (<versionCode>)(<flavor><buildType>), with
        // flavor and build type joined without a space. A prod flavor shows only v<versionName>.
        textVersion.text = "v" + packageManager.getPackageInfo(packageName, 0).versionName + getVersionCodeInfo() + getENVInfo()


        // eu flavors show the imprint item and the back item, and hide the other-home-experiences
        // row.
        if (BuildConfig.FLAVOR.contains("eu")){
            val navImprint =navigationView.menu.findItem(R.id.navImprint)
            navImprint.isVisible = true
            linearOtherHomeExperiences?.visibility= View.GONE
            navBack?.isVisible = true
        }

        // us flavors hide the best-practice item, which onNavigationItemSelected would otherwise
        // open in a custom tab.
        if(BuildConfig.FLAVOR.contains("us")){
            val bestPractice = navigationView.menu.findItem(R.id.bestPractice)
            bestPractice.isVisible = false
        }


        // Sign a color schema for the progress indicator
        swipeContainer.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary))

    }

    /**
     * Suffix for the version line: empty for any flavor containing prod, otherwise the flavor and
     * build type in parentheses.
     */
    private fun getENVInfo(): String {
        val env = BuildConfig.FLAVOR
        return if (env!!.contains("prod")) {
            ""
        } else {
            "(" + BuildConfig.FLAVOR + BuildConfig.BUILD_TYPE + ")"
        }
    }

    /**
     * Version-code suffix with a leading space, omitted for prod flavors like the environment
     * suffix.
     */
    private fun getVersionCodeInfo(): String {
        val env = BuildConfig.FLAVOR
        return if (env!!.contains("prod")) {
            ""
        } else {
            " (" + packageManager.getPackageInfo(packageName, 0).versionCode + ")"
        }
    }

    /**
     * Listeners for the add-room button, the header row, drawer items, pull-to-refresh and the
     * upload icon. All of them point back to this activity.
     */
    private fun initListener() {
        buttonAddRoom.setOnClickListener(this)
        linearOtherHomeExperiences?.setOnClickListener(this)
        navigationView.setNavigationItemSelectedListener(this)
        swipeContainer.setOnRefreshListener(this)
        upload_cloud_img.setOnClickListener(this)
    }


    /**
     * Returns true for every item, which the navigation view treats as handled and shows as
     * selected.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.mesh_repair -> {
                startActivity(Intent(this, MeshRepairActivity::class.java))
            }
            // The feedback mail is built only when the app's files directory is available.
            R.id.help -> {
                val directory = SmartPlusApplication.appContext.filesDir
                if (directory != null) {
                    // The feedback mail is put together on Dispatchers.IO, off the main thread.
                    lifecycleScope.launch (Dispatchers.IO){
                        sendFeedbackEmail(this@HomeActivity)
                    }
                }
            }
            // Shows the searching state at once: yellow indicator, searching text and a spinning
            // connect icon. It then asks the engine to connect.
            R.id.navConnect -> {
                runOnUiThread {
                    val imageViewNetworkStatus = menuItem.actionView?.findViewById<View>(R.id.imageViewNetworkStatus) as ImageView
                    val textViewNetworkStatusName = menuItem.actionView?.findViewById<View>(R.id.textViewNetworkStatusName) as TextView
                    imageViewNetworkStatus.setImageResource(R.drawable.network_indicator_yellow)
                    textViewNetworkStatusName.text = getString(R.string.network_searching_for_network)
                    (menuItem.actionView?.findViewById<View>(R.id.ibConnectNetwork) as ImageView).apply {
                        AnimationUtils.loadAnimation(this@HomeActivity, R.anim.rotation).apply { isFillEnabled = true }
                        // Rotates from 360 to 0 degrees about the icon centre, one turn every 5000
                        // ms, without end until the view is redrawn by other code.
                        val animation = RotateAnimation(360.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                        animation.duration = 5000F.toLong()
                        animation.repeatCount = Animation.INFINITE
                        startAnimation(animation)
                    }
                }
                MeshEngineManager.shared.mEngine.connectNetwork()
            }
            R.id.version -> {
                SmartPlusApplication.appContext.filesDir
            }
            R.id.navFirmwareUpdate -> {
                startActivity(Intent(this, FirmwareUpdateActivity::class.java))
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
            // us builds show bundled terms. Other builds choose a page from the two-letter
            // language code of the default locale, for example "de", and fall back to the default
            // page for unlisted languages.
            R.id.navTermOfUse -> {
                val i = Intent(this, AboutActivity::class.java)
                if(BuildConfig.FLAVOR.contains("us"))
                {
                    i.putExtra("key_url", "file:///android_asset/termsofuse.html")
                }
                else{
                    val currentLanguage = Locale.getDefault().language
                    if (currentLanguage != null) {
                        when (currentLanguage) {
                            "es" -> i.putExtra("key_url","https://vendor-es.example/consumidor/smart/terminos-de-uso-de-la-aplicacion")
                            "fr" -> i.putExtra("key_url","https://www.vendor-fr.example/particuliers/smart/conditions-dutilisation-de-lapplication")
                            "en" -> i.putExtra("key_url","https://www.vendor.example/consumer/smart/terms-of-use-of-app")
                            "de" -> i.putExtra("key_url","https://www.vendor-de.example/consumer/smart/terms-of-use-of-app")
                            "it" -> i.putExtra("key_url","https://www.vendor-it.example/consumatore-privato/smart/termini-duso-dellapp")
                            "ja" -> i.putExtra("key_url","https://www.vendor.example/consumer/smart/terms-of-use-of-app-jp")
                            "ko" -> i.putExtra("key_url","https://www.vendor.example/consumer/smart/terms-of-use-of-app-kr")
                            "tr" -> i.putExtra("key_url","https://www.vendor.example/consumer/smart/terms-of-use-of-app-tr")
                            else ->{
                                i.putExtra("key_url", "https://www.vendor.example/consumer/smart/terms-of-use-of-app")
                            }
                        }
                    }
                    else i.putExtra("key_url", "https://www.vendor.example/consumer/smart/terms-of-use-of-app")
                }
                // AboutActivity gets both the URL and a key naming which page it shows.
                i.putExtra(Constants.KEY, Constants.TERMS_OF_USE)
                startActivity(i)
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
            // Acknowledgements always come from bundled assets: one file for us flavors, an
            // English file for all others.
            R.id.navAcknowledge -> {
                val i = Intent(this, AboutActivity::class.java)
                if(BuildConfig.FLAVOR.contains("us"))
                {
                    i.putExtra("key_url", "file:///android_asset/acknowledgements.html")
                }
                else{
                    i.putExtra("key_url", "file:///android_asset/acknowledgements_eu_eng.html")
                }
                i.putExtra(Constants.KEY, Constants.ACKNOWLEDGEMENT)
                startActivity(i)
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
            // Same choice as the terms page: a bundled asset for us flavors, a language-based page
            // elsewhere.
            R.id.navPrivacyPolicy -> {
                val i = Intent(this, AboutActivity::class.java)
                if(BuildConfig.FLAVOR.contains("us"))
                {
                    i.putExtra("key_url", "file:///android_asset/privacypolicy.html")
                }
                else{
                    val currentLanguage = Locale.getDefault().language
                    if (currentLanguage != null) {
                        when (currentLanguage) {
                            "es" -> i.putExtra("key_url","https://vendor-es.example/consumidor/smart/pol%C3%ADtica-de-privacidad-de-la-aplicacion")
                            "fr" -> i.putExtra("key_url","https://www.vendor-fr.example/particuliers/smart/politique-de-confidentialite-de-lapplication")
                            "en" -> i.putExtra("key_url","https://www.vendor.example/consumer/smart/privacy-policy-for-app")
                            "de" -> i.putExtra("key_url","https://www.vendor-de.example/consumer/smart/app-datenschutzerklaerung")
                            "it" -> i.putExtra("key_url","https://www.vendor-it.example/consumatore-privato/smart/politica-di-privacy-per-lapp")
                            "ja" -> i.putExtra("key_url","https://www.vendor.example/consumer/smart/privacy-policy-for-app-jp")
                            "ko" -> i.putExtra("key_url","https://www.vendor.example/consumer/smart/privacy-policy-for-app-kr")
                            "tr" -> i.putExtra("key_url","https://www.vendor.example/consumer/smart/privacy-policy-for-app-tr")
                            else ->{
                                i.putExtra("key_url", "https://www.vendor.example/consumer/smart/privacy-policy-for-app")
                            }
                        }
                    }
                    else i.putExtra("key_url", "https://www.vendor.example/consumer/smart/privacy-policy-for-app")
                }
                i.putExtra(Constants.KEY, Constants.PRIVACY_POLICY)
                startActivity(i)
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
            // us builds open the page in a custom tab. Other flavors open AboutActivity with a
            // language-based page, and here a tr locale falls back to the default page.
            R.id.bestPractice->
            {
                if(BuildConfig.FLAVOR.contains("us"))
                {
                    Utility.openCustomTab(this, "https://forum.example/t/best-practices-for-using-your-smart-bluetooth-lights/117")
                }
                else{
                    val i = Intent(this, AboutActivity::class.java)
                    val currentLanguage = Locale.getDefault().language
                    if (currentLanguage != null) {
                        when (currentLanguage) {
                            "es" -> i.putExtra("key_url","https://www.vendor-es.example/consumidor/smart/faq/preguntas-frecuentes-sobre-los-productos-smart-bluetooth")
                            "fr" -> i.putExtra("key_url","https://www.vendor-fr.example/particuliers/smart/faq/faq-sur-les-produits-bluetooth-smart")
                            "en" -> i.putExtra("key_url","https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products")
                            "de" -> i.putExtra("key_url","https://www.vendor-de.example/consumer/smart/faq/faq-fuer-smart-bluetooth-produkte")
                            "it" -> i.putExtra("key_url","https://www.vendor-it.example/consumatore-privato/smart/faq/faq-per-i-prodotti-smart-bluetooth")
                            "ja" -> i.putExtra("key_url","https://www.vendor.example/consumer/smart/smart-faq-jp/faq-for-smart-bluetooth-products-jp")
                            "ko" -> i.putExtra("key_url","https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products")
                            else -> {i.putExtra("key_url","https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products")}
                        }
                    }
                    else i.putExtra("key_url", "https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products")

                    i.putExtra(Constants.KEY, Constants.BEST_PRACTICES)
                    startActivity(i)
                }
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
            // The imprint page is chosen only by language, with no flavor check. The item is made
            // visible only for eu flavors in initLeftView.
            R.id.navImprint->{
                val i = Intent(this, AboutActivity::class.java)
                val currentLanguage = Locale.getDefault().language
                if (currentLanguage != null) {
                    when (currentLanguage) {
                        "es" -> i.putExtra("key_url","https://www.vendor-es.example/consumidor/empresa/acerca-de/aviso-legal")
                        "fr" -> i.putExtra("key_url","https://www.vendor-fr.example/particuliers/entreprise/a-propos/mentions-legales")
                        "en" -> i.putExtra("key_url","https://www.vendor.example/professional/company/about-us/legal-notice")
                        "de" -> i.putExtra("key_url","https://www.vendor-de.example/consumer/unternehmen/ueber-uns/impressum")
                        "it" -> i.putExtra("key_url","https://www.vendor-it.example/consumatore-privato/azienda/lazienda/avviso-legale")
                        "ja" -> i.putExtra("key_url","https://www.vendor.example/professional/company/about-us/legal-notice")
                        "ko" -> i.putExtra("key_url","https://www.vendor.example/professional/company/about-us/legal-notice")
                        "tr" -> i.putExtra("key_url","https://www.vendor-tr.example/sirket/hakkinda/yasal-uyari/index.jsp")
                        else ->{
                            i.putExtra("key_url", "https://www.vendor.example/professional/company/about-us/legal-notice")
                        }
                    }
                }
                else i.putExtra("key_url", "https://www.vendor.example/professional/company/about-us/legal-notice")

                i.putExtra(Constants.KEY, Constants.IMPRINT)
                startActivity(i)
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
            // Opens the routines screen in its list mode through the pageType extra.
            R.id.navPreset -> {
                val intent = Intent(this, RoutinesActivity::class.java).apply {
                    putExtra("pageType", "listType")
                }
                startActivity(intent)
            }
            R.id.navMyRooms ->
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            // Starts a zxing scan with ImportNetworkActivity as the capture screen, camera 0, no
            // beep and no saved barcode image. IntentIntegrator delivers the scan result through
            // onActivityResult.
            R.id.navImportNetwork -> {
                IntentIntegrator(this).setCaptureActivity(ImportNetworkActivity::class.java)
                        .setPrompt("")
                        .setCameraId(0)
                        .setBeepEnabled(false)
                        .setBarcodeImageEnabled(false)
                        .initiateScan()
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
            R.id.navShareNetwork -> {
                startActivity(Intent(this, ShareNetworkActivity::class.java))
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
            // Same logout as the header row, followed by closing the drawer.
            R.id.navBack -> {
                logoutFromHome()
                drawerLayoutHome.closeDrawer(GravityCompat.START)
            }
        }
        return true
    }

    /**
     * Shows the upgrade dialog when the config sets a nonzero upgrade type or names a newer
     * Android version. For example, VERSION_CODE 40 with target 42 shows it even when the type is
     * 0.
     */
    internal fun showNewAppSuggestion(isForce: Boolean, meshConfig: MeshConfig) {
        if (meshConfig.targetAppUpgradeType != 0 || BuildConfig.VERSION_CODE < meshConfig.targetVersionAndroid) {
            val title = meshConfig.newAppMessageTitle
            val message = meshConfig.newAppMessageContent
            val mDialog = MeshConfigManager.getNewApplicationDialog(isForce, title, message, {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(meshConfig.newAppPathAndroid))
                startActivity(browserIntent)
            },{
                // Dismissing closes this activity only for a forced upgrade, so the user cannot
                // stay on an outdated build.
                if (isForce) finish()
            })
            // The dialog factory may return null, and then nothing is shown.
            mDialog?.show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
        }
    }

    /**
     * Checked on every return to the screen: permissions, connection state, room visibility and a
     * fresh routines load.
     */
    override fun onResume() {
        super.onResume()
        PermissionUtil.checkPermissionsAndTryRequest(this)
        initConnectStatus()
        initHomeList()
        loadRoutines()
    }

    /**
     * clearAll false only disconnects and closes the engine network. true also wipes local network
     * files, resets the network version and the database, blanks the user's token and clears the
     * saved user_id.
     */
    internal fun logoutOperation(clearAll:Boolean)
    {
        if (!clearAll) {
            MeshEngineManager.shared.mEngine.disconnectNetwork()
            MeshEngineManager.shared.mEngine.closeNetwork()
        }
        else
        {
            MeshEngineManager.shared.mEngine.disconnectNetwork()
            MeshEngineManager.shared.mEngine.closeNetwork()

            // 1. Delete all mesh files
            Utility.deleteNetworkFiles(this)
            // 2. Set local network version to 0
            Utility.setLocalNetworkVersion(this, 0)
            // 3. Reset complete database
            Utility.resetCompleteDatabase()

            // 4. Reset authtoken in the database
            if(userBean != null) {
                // The blanked token is written back, so the stored user no longer carries an
                // access token.
                userBean!!.accessToken = ""
                AppDatabase.getInstance().getUserDao().updateUser(userBean!!)
            }

            // An empty user_id means the next initIntent and initObserver find no signed-in user.
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
            val editor = sharedPref.edit()
            editor.putString("user_id", "")
            editor.apply()
        }
    }

    /**
     * CLEAR_TASK together with NEW_TASK empties the back stack, so Back from onboarding cannot
     * return to this screen.
     */
    internal fun moveTOLogin()
    {
        val intent = Intent(this, OnBoardingActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("ifNoClicked", true)
        startActivity(intent)
        finish()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRefresh() {
        refreshGroupList()
    }

    /**
     * Back sends the whole task to the background instead of finishing, so this activity, its
     * observers and the scheduled job keep running.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            // move your task to back here
            moveTaskToBack(true)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Makes the upload icon visible and starts the infinite breathing fade.
     */
    private fun showDragDownTip() {
        upload_cloud_img.show()
        upload_cloud_img.startAnimation(breathingAnim)
    }

    private fun hideDragDownTip() {
        // The infinite animation is cleared before the icon is hidden, so it does not keep running
        // on a gone view.
        upload_cloud_img.clearAnimation()
        upload_cloud_img.gone()
    }

    /**
     * The dialog cannot be cancelled, so the user must press one of the two buttons: Yes calls
     * block with true, Cancel with false.
     */
    internal fun showSyncNetworkDialog(block: (needSync: Boolean) -> Unit) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.label_sync_locale_network_to_cloud_title))
        builder.setMessage(getString(R.string.label_sync_locale_network_to_cloud_message))
        builder.setPositiveButton(getString(R.string.text_yes)) { dialog: DialogInterface, which: Int ->
            block.invoke(true)
            dialog.dismiss()
        }

        builder.setNegativeButton(getString(R.string.label_cancel)) { dialogInterface: DialogInterface, _: Int ->
            block.invoke(false)
            dialogInterface.dismiss()
        }

        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * On true, it shows the spinner and queues an upload of the user file, and the queue callback
     * turns the spinner off. On false, it only clears the spinner.
     */
    internal fun syncNetworkLogic(needSync: Boolean) {
        if (needSync) {
            LogUtil.d("start to put file after user drag down")
            FileWrite.instance.save("start to put file after user drag down ")
            swipeContainer.isRefreshing = true
            NetworkQueue.instance.addCommandToQueue(NetworkQueue.PUT_USER_FILE) { _, _ ->
                swipeContainer.isRefreshing = false
            }
        } else {
            swipeContainer.isRefreshing = false
        }
    }

    /**
     * Cancels the GCM periodic task scheduled by initTask, matched by tag and service class.
     */
    private fun closeTasks() {
        FileWrite.instance.save("HomeActivity closeTasks stop service")
        // the task was scheduled with the package name as its tag
        GcmNetworkManager.getInstance(this).cancelTask(packageName, MeshBLEConnectionService::class.java)
    }

    /**
     * Cancels only the request this instance enqueued. When mPeriocBLEWorkRequest is null, nothing
     * is cancelled here.
     */
    private fun closeWorkRequest() {
        FileWrite.instance.save("HomeActivity closeTasks stop service")
        mPeriocBLEWorkRequest?.let {
            WorkManager.getInstance(this).cancelWorkById(it.id)
        }
    }

    /**
     * Cancels whichever periodic job initView scheduled. It removes the engine observer so later
     * engine events no longer reach this activity's views, and stops the cloud sync.
     */
    override fun onDestroy() {
        LogUtil.d("HomeActivity onDestroy")
        FileWrite.instance.save("HomeActivity onDestroy")
        when {
            !AppTools.isGreaterThanAndroid12() -> {
                closeTasks()
            }
            else -> {
                closeWorkRequest()
            }
        }
        MeshEngineManager.shared.removeObserver(this)
        stopService(Intent(this, ThinCloudSyncService::class.java))

        finish()
        super.onDestroy()
    }

    /**
     * Lets other classes run a routine through the routines view model.
     */
    internal fun performRoutine(r: RoutineBean) {
        mRoutinesViewModel.performRoutine(r)
    }

    /**
     * Restyles the drawer's group titles with the nav_Header text appearance. initView calls it
     * only for eu flavors.
     */
    private fun setUpDrawerHeading() {
        val navigationView = findViewById<View>(R.id.navigationView) as NavigationView
        val navigationViewMenu: Menu = navigationView.getMenu()

        val itemIds = mutableListOf(R.id.navNetworkStatus, R.id.navHelp, R.id.navLegal)

        // Each title becomes a SpannableString with the style spanning its full length, from 0 to
        // the title length.
        for(id in itemIds) {
            val showcases = navigationViewMenu.findItem(id)
            val spanString = SpannableString(showcases.title)
            spanString.setSpan(TextAppearanceSpan(this, R.style.nav_Header), 0, spanString.length, 0)
            showcases.title = spanString
            navigationView.setNavigationItemSelectedListener(this)

        }
    }



}
