/*
 * Shows one room (a mesh group): its name, a network-status badge, a two-tab pager with a sliding
 * underline indicator, and toolbar actions to rename or delete the room or add a device. Intent
 * extras feed the group name into the view model, and every later read, engine call and database
 * update takes the name from mViewModel.groupName. initView(savedInstanceState) registers the
 * engine observer, reads the extras and builds the tabs. onResume then re-checks visibility and
 * connection, and it relies on initMember having set the group name first. Rename and delete
 * results come back through the dialog delegate callbacks, which call the mesh engine first and
 * update the database only when the engine reports success.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.components.AddEditDialog
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.components.CustomViewPager
import com.renbevia.smartplus.presentation.components.WarningDialog
import com.renbevia.smartplus.presentation.refactor_view.adddevice.AddDeviceActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.utils.AnalyticsManager
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import javax.inject.Inject

/**
 * Acts as the click listener for the add-device button and the proxy badge, and as the delegate
 * for all three dialog types it opens.
 */
class RoomActivity : BaseActivity(R.layout.activity_room_details, BaseActivity.AutoCheckLocationType.CHECKING_WHEN_DEVICE_EXIST), View.OnClickListener, AddEditDialog.EditNameDialogDelegate, ConfirmationDialog.ConfirmationDialogDelegate, WarningDialog.WarningDialogDelegate {
    /**
     * Device count passed by the caller; initMember falls back to 0 when the extra is missing or
     * is not an Int.
     */
    private var mDeviceCount = 0

    /**
     * Holds the state shared across this screen: groupName, indicatorWidth and the indicator
     * layout calculation.
     */
    private val mViewModel: RoomViewModel by viewModels()

    @Inject
    lateinit var mAnalyticsManager: AnalyticsManager

    /**
     * Runs on each resume so the screen reflects devices added or removed elsewhere. The proxy
     * badge depends on whether the engine has any devices at all, while the empty-room layout
     * depends only on this group's components.
     */
    private fun decideVisibility() {
        if (MeshEngineManager.shared.mEngine.getAllDevices().isEmpty()) {
            findViewById<RelativeLayout>(R.id.relative_proxy_indicator).gone()
        } else {
            findViewById<RelativeLayout>(R.id.relative_proxy_indicator).show()
        }

        if (MeshEngineManager.shared.mEngine.getGroupComponent(mViewModel.groupName).toList().isEmpty()) {
            findViewById<RelativeLayout>(R.id.deviceControlContainer).gone()
            findViewById<RelativeLayout>(R.id.rlEmptyRoomLayout).show()
        } else {
            findViewById<RelativeLayout>(R.id.deviceControlContainer).show()
            // The indicator is sized from the tab layout's width, which is still 0 until layout
            // has run, so the refresh is posted.
            findViewById<TabLayout>(R.id.tabs).post { this.refreshIndicatorUI() } //Waiting for tab layout to be drawn
            findViewById<RelativeLayout>(R.id.rlEmptyRoomLayout).gone()
        }
    }

    /**
     * Sets the badge from the engine's current state on resume. In both branches the badge is made
     * non-clickable; only the observer's error branches make it tappable for a manual reconnect.
     */
    private fun initConnectStatus() {
        if (MeshEngineManager.shared.mEngine.isNetworkConnected()) {
            findViewById<ImageView>(R.id.img_status_indicator).setImageResource(R.drawable.network_indicator_green)
            findViewById<TextView>(R.id.btn_status_indicator).text = getString(R.string.label_connected)
            findViewById<RelativeLayout>(R.id.relative_proxy_indicator).setOnClickListener(null)
            findViewById<RelativeLayout>(R.id.relative_proxy_indicator).isClickable = false
        } else {
            findViewById<ImageView>(R.id.img_status_indicator).setImageResource(R.drawable.network_indicator_yellow)
            findViewById<TextView>(R.id.btn_status_indicator).text = getString(R.string.label_connecting)
            findViewById<RelativeLayout>(R.id.relative_proxy_indicator).setOnClickListener(null)
            findViewById<RelativeLayout>(R.id.relative_proxy_indicator).isClickable = false
            // When not connected, a connection attempt starts here; its progress then arrives
            // through the observer from initObserver.
            MeshEngineManager.shared.mEngine.connectNetwork()
        }
    }

    private fun initMember() {
        // The safe cast means a missing or non-String extra yields an empty name rather than a
        // crash.
        mViewModel.groupName = (intent?.extras?.get(Constants.KEY_GROUP) as? String) ?: ""
        mDeviceCount = (intent?.extras?.get(Constants.KEY_DEVICE_COUNT) as? Int) ?: 0
        findViewById<TextView>(R.id.textViewName).text = mViewModel.groupName
        findViewById<TextView>(R.id.textViewName).isSelected = true

        // Exactly two tabs are added, so tabCount is 2 when the adapter and the indicator
        // calculation read it.
        findViewById<TabLayout>(R.id.tabs).addTab(findViewById<TabLayout>(R.id.tabs).newTab().setText(getString(R.string.tab_master_controls)))
        findViewById<TabLayout>(R.id.tabs).addTab(findViewById<TabLayout>(R.id.tabs).newTab().setText(getString(R.string.tab_devices)))

        val adapter = ViewPagerAdapter(supportFragmentManager, findViewById<TabLayout>(R.id.tabs).tabCount, this)
        findViewById<CustomViewPager>(R.id.viewPager).adapter = adapter
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<CustomViewPager>(R.id.viewPager))
        // Deferred until the tabs are laid out. If the caller asked for the device tab, page 1 is
        // selected without animation before the indicator is sized, so refreshIndicatorUI reads
        // currentItem 1 and places the underline under the second tab.
        findViewById<TabLayout>(R.id.tabs).post {
            LogUtil.d("tabs post invoked + width ->" + findViewById<TabLayout>(R.id.tabs).width + " ----count--->" + findViewById<TabLayout>(R.id.tabs).tabCount)
            if (intent.hasExtra(Constants.KEY_DEVICE_CLICK) && intent.getBooleanExtra(Constants.KEY_DEVICE_CLICK, false)) {
                findViewById<CustomViewPager>(R.id.viewPager).setCurrentItem(1, false)
            }
            this.refreshIndicatorUI()
        }

        findViewById<CustomViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                //Here setup for moving the Indicator
                val params = findViewById<View>(R.id.indicator).layoutParams as FrameLayout.LayoutParams
                // The underline slides in step with the scroll. With indicatorWidth 540, position
                // 0 and offset 0.5, leftMargin is 270, halfway between the two tabs.
                params.leftMargin = (mViewModel.indicatorWidth * (position + positionOffset)).toInt()
                findViewById<View>(R.id.indicator).layoutParams = params
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        findViewById<CustomViewPager>(R.id.viewPager).setPagingEnabled(false)
    }

    /**
     * Registers with the shared engine manager, keyed by this activity; onDestroy removes the
     * registration. The callback is wrapped in runOnUiThread because it touches views.
     */
    private fun initObserver() {
        MeshEngineManager.shared.observeEnginesChanged(this, null, fun(opcode: String, status: Int) {
            runOnUiThread {
                // Maps engine states onto the badge. Any status other than the three known ones is
                // logged and shown like a connection error.
                when (status) {
                    MeshState.CONNECT_SUCCESS.value -> {
                        findViewById<ImageView>(R.id.img_status_indicator).setImageResource(R.drawable.network_indicator_green)
                        findViewById<TextView>(R.id.btn_status_indicator).text = getString(R.string.label_connected)
                        findViewById<RelativeLayout>(R.id.relative_proxy_indicator).setOnClickListener(null)
                        findViewById<RelativeLayout>(R.id.relative_proxy_indicator).isClickable = false
                    }
                    MeshState.CONNECTING.value -> {
                        findViewById<TextView>(R.id.btn_status_indicator).text = getString(R.string.label_connecting)
                        findViewById<ImageView>(R.id.img_status_indicator).setImageResource(R.drawable.network_indicator_yellow)
                        findViewById<RelativeLayout>(R.id.relative_proxy_indicator).setOnClickListener(null)
                        findViewById<RelativeLayout>(R.id.relative_proxy_indicator).isClickable = false
                    }
                    MeshState.CONNECT_ERROR.value -> {
                        findViewById<TextView>(R.id.btn_status_indicator).text = getString(R.string.label_reconnect)
                        findViewById<ImageView>(R.id.img_status_indicator).setImageResource(R.drawable.network_indicator_red)
                        // Only the error states attach the click listener, so a tap reaches
                        // onClick's proxy-indicator branch, which calls connectNetwork again.
                        findViewById<RelativeLayout>(R.id.relative_proxy_indicator).setOnClickListener(this)
                        findViewById<RelativeLayout>(R.id.relative_proxy_indicator).isClickable = true
                    }
                    else -> {
                        LogUtil.e("network status error")
                        findViewById<TextView>(R.id.btn_status_indicator).text = getString(R.string.label_reconnect)
                        findViewById<ImageView>(R.id.img_status_indicator).setImageResource(R.drawable.network_indicator_red)
                        findViewById<RelativeLayout>(R.id.relative_proxy_indicator).setOnClickListener(this)
                        findViewById<RelativeLayout>(R.id.relative_proxy_indicator).isClickable = true
                    }
                }
            }
        }, null, null)
    }

    /**
     * Deletion is offered only for an empty room. An empty room gets a confirmation whose Yes
     * leads to onYesClicked. A room with components gets a warning whose OK callback does nothing,
     * so nothing is deleted.
     */
    private fun openDeleteDialog() {
        if (mViewModel.getComponents(mViewModel.groupName).isEmpty()) {
            val fragmentManager = supportFragmentManager
            // Returns without showing any dialog once the fragment manager is destroyed.
            if (fragmentManager.isDestroyed) return

            val title = getString(R.string.title_delete_room)
            val messages = getString(R.string.msg_delete_group_confirmation)

            val dialog = ConfirmationDialog.newInstance(title, messages)
            dialog.setDialogDelegate(this)
            dialog.show(fragmentManager, ConfirmationDialog::class.java.simpleName)

        } else {
            val fragmentManager = supportFragmentManager
            if (fragmentManager.isDestroyed) return

            val title = getString(R.string.title_delete_room)
            val messages = getString(R.string.msg_delete_group_if_group_not_null)
            val warningDialog = WarningDialog.newInstance(title, messages)
            warningDialog.setDialogDelegate(this)
            warningDialog.show(fragmentManager, WarningDialog::class.java.simpleName)
        }
    }

    /**
     * Pre-filled with the current name and limited to 25 characters. Setting isCancelable to false
     * stops back presses and outside touches from dismissing it, so it closes only through its own
     * actions or onSaveClicked.
     */
    private fun openRenameDialog() {
        val addEditGroupDialog = AddEditDialog.newInstance(getString(R.string.title_edit_group_name), mViewModel.groupName)
        addEditGroupDialog.setDialogDelegate(this)
        addEditGroupDialog.setTextMaxLength(25)
        addEditGroupDialog.isCancelable = false
        addEditGroupDialog.show(supportFragmentManager, AddEditDialog::class.java.simpleName)
    }

    /**
     * Left empty; the extras are read in initMember instead.
     */
    override fun initIntent() {

    }

    /**
     * Shows the custom toolbar content with an up arrow, which routes through onSupportNavigateUp.
     */
    fun initView() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The observer is registered before the group name is read. initMember must still run before
     * anything reads mViewModel.groupName.
     */
    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.getInstance().save("RoomActivity initView")

        initObserver()
        initMember()
        initView()

        findViewById<Button>(R.id.buttonAddDevice).setOnClickListener(this)
        mAnalyticsManager.sendAddressEvent(this)
    }

    /**
     * Handles only a RESULT_OK result with request code 5002. toMutableList makes a copy, and
     * newComponents is that same copy, so the removal does not touch the view model's data. For
     * example, components [A, B, C] with B returned report a size of 2. No analytics event is sent
     * when the extra is missing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == 5002) {
            val singleMac = data?.extras?.getString("BULB_UNPROVISIONED")
            val oldComponents = mViewModel.getComponents(mViewModel.groupName).toMutableList()
            val newComponents = oldComponents
            newComponents.remove(singleMac)
            if (singleMac != null) {
                mAnalyticsManager.sendAddDeviceEvent(singleMac, mViewModel.groupName, newComponents.size)
            }
        }
    }

    /**
     * Closes the screen directly instead of using the default back handling.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onCancelClicked() {}

    override fun onClick(v: View) {
        when (v.id) {
            R.id.relative_proxy_indicator -> MeshEngineManager.shared.mEngine.connectNetwork()
            R.id.buttonAddDevice -> {
                val intent = Intent(this, AddDeviceActivity::class.java)
                intent.putExtra("room_name", mViewModel.groupName)
                // If AddDeviceActivity is already in the task, the activities above it are cleared
                // rather than a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                FileWrite.getInstance().save("clicked add Device button")
            }
            else -> {
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_room, menu)
        return true
    }

    /**
     * Unregisters before super.onDestroy so the engine stops calling back into views that are
     * being torn down.
     */
    override fun onDestroy() {
        MeshEngineManager.shared.removeObserver(this)
        super.onDestroy()
    }

    /**
     * The confirmation's No and the warning's OK need no action; only Yes and Save have handlers
     * with effects.
     */
    override fun onNoClicked() {}

    override fun onOkClicked() {}

    /**
     * Both room actions open dialogs, and the real work happens in their delegate callbacks.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {// Handle item selection
        when (item.itemId) {
            R.id.rename_room -> {
                openRenameDialog()
                return true
            }
            R.id.delete_room -> {
                openDeleteDialog()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs on every return to the screen, for example after AddDeviceActivity, so layout
     * visibility and the badge are recomputed.
     */
    override fun onResume() {
        super.onResume()
        decideVisibility()
        initConnectStatus()
    }

    /**
     * An unchanged name does nothing. The dialog is dismissed only on success, so an engine
     * failure leaves it open for another try.
     */
    override fun onSaveClicked(name: String, dialog: DialogFragment) {
        if (mViewModel.groupName != name) {
            FileWrite.getInstance().save("click rename Group")
            val info = MeshEngineManager.shared.mEngine.renameCom(mViewModel.groupName, name)
            showDialog()

            // The engine returns a pair whose first value is converted to Int and compared with
            // the success code.
            if (info.first.toInt() == MeshState.ENGINE_SUCCESS.value) {
                // A stored device entry whose id already equals the new name is deleted before the
                // group's rows are moved from the old name to the new one.
                val deviceEntity = AppDatabase.instance.deviceDao.devices.find { it.deviceId == name }
                if (deviceEntity != null) {
                    AppDatabase.instance.deviceDao.deleteDevice(deviceEntity)
                }
                AppDatabase.instance.deviceDao.updateGroupIDAndName(mViewModel.groupName, name)

                findViewById<TextView>(R.id.textViewName).text = name
                // Updated only after the database calls, since updateGroupIDAndName still needs
                // the old name. Later renames and deletes then use the new one.
                mViewModel.groupName = name
                dialog.dismiss()

                hideDialog()
                Utility.snackBar("Success", findViewById<RelativeLayout>(R.id.container))

            } else {
                hideDialog()
                Utility.snackBar(getString(R.string.error_room_name_update), findViewById<RelativeLayout>(R.id.container))
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Reached only from the confirmation shown for an empty room. The progress dialog stays up
     * until the engine callback reports back.
     */
    override fun onYesClicked() {
        showDialog()
        MeshEngineManager.shared.mEngine.deleteGroup(mViewModel.groupName) { _: MeshCommand, status: Int ->
            if (status == MeshState.ENGINE_SUCCESS.value) {
                FileWrite.getInstance().save("click delete Group")

                // Builds an entity carrying only the group name as its id, and passes it to the
                // delete call for that record.
                val deviceEntity = DeviceEntity()
                deviceEntity.deviceId = mViewModel.groupName

                AppDatabase.instance.deviceDao.deleteDevice(deviceEntity)
                // Tells the caller the room was deleted. On success the activity finishes without
                // calling hideDialog.
                setResult(RESULT_OK)
                Utility.snackBar("Success", findViewById<RelativeLayout>(R.id.container))
                finish()
            } else {
                hideDialog()
                Utility.snackBar(getString(R.string.error_room_delete), findViewById<RelativeLayout>(R.id.container))
            }
        }
    }

    /**
     * Passes the measured tab width and tab count to the view model, which sets indicatorWidth
     * (also read by onPageScrolled) and returns the base params. For any page after the first, the
     * margin is indicatorWidth times the page index, e.g. 540 on page 1 when indicatorWidth is
     * 540. Both callers post this method so that the width is known.
     */
    fun refreshIndicatorUI() {
        //initIndicator
        val tabLayoutWidth = findViewById<TabLayout>(R.id.tabs).width
        val tabCount = findViewById<TabLayout>(R.id.tabs).tabCount
        val params = mViewModel.generateIndicatorParameter(tabLayoutWidth, tabCount, findViewById<View>(R.id.indicator).layoutParams as FrameLayout.LayoutParams)
        if (findViewById<CustomViewPager>(R.id.viewPager).currentItem > 0) {
            params.leftMargin = mViewModel.indicatorWidth * findViewById<CustomViewPager>(R.id.viewPager).currentItem
        }
        findViewById<View>(R.id.indicator).layoutParams = params
    }
}
