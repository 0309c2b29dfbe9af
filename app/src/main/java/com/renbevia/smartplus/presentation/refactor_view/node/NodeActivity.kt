/*
 * Shows one mesh node's detail screen and turns user input into commands for that node. Inputs
 * include brightness from a linear or circular seek bar, color or CCT from diamond pickers, a
 * color sampled from a gallery image, on/off buttons, and rename, move and delete from the menu.
 * Most commands go through NodeViewModel, while connection checks, state queries, rename, move and
 * reset call MeshEngineManager.shared.mEngine directly. mNodeName is the shared key for all of
 * them and is rewritten after a successful rename or move, so later calls use the new name.
 * initView sets it, so every handler that reads it needs initView to have run first.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.getSp
import com.renbevia.smartplus.ext.hide
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.ext.toChangedTextSize
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.components.AddEditDialog
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.components.CustomSeekBar
import com.renbevia.smartplus.presentation.components.RoomListDialog
import com.renbevia.smartplus.presentation.components.diamondview.DiamondPickerControl
import com.renbevia.smartplus.presentation.refactor_view.home.CreateRoomActivity
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesActivity
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.AnalyticsManager
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Preferences
import com.renbevia.smartplus.utils.TestConstants
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_device_details.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.properties.Delegates
import kotlin.ranges.IntRange

/**
 * Implements the dialog delegates and both seek-bar listener interfaces itself, so the listeners
 * registered in initListener and every dialog opened here call back into this same instance.
 */
class NodeActivity : BaseActivity(R.layout.activity_device_details),
    View.OnClickListener,
    ConfirmationDialog.ConfirmationDialogDelegate,
    AddEditDialog.EditNameDialogDelegate,
    SeekBar.OnSeekBarChangeListener,
    CustomSeekBar.OnCircularSeekBarChangeListener,
    RoomListDialog.MoveRoomDialogDelegate {

    /**
     * Scoped to this activity by viewModels(). It is internal rather than private, so code outside
     * the class in the same module can use it.
     */
    internal val mViewModel: NodeViewModel by viewModels()

    /**
     * Injected field, read only in returnResult when a delete succeeds.
     */
    @Inject
    lateinit var mAnalyticsManager: AnalyticsManager

    /**
     * Full mesh name of the node, read from the KEY_NODE extra and rewritten after a rename or
     * move. It is the identifier passed to every engine and view model call.
     */
    internal lateinit var mNodeName: String
    /**
     * Group read from the KEY_GROUP extra. It is the source group for a move, the current room
     * shown by RoomListDialog and part of the delete analytics event. Nothing here updates it
     * after a move.
     */
    internal lateinit var mGroupName: String
    /**
     * mNodeName split on '-', e.g. Lamp-Kitchen-3 gives [Lamp, Kitchen, 3]. Index 0 is the
     * displayed name and the last element is the suffix kept on rename and move. An empty name
     * splits to one empty string, so index 0 always exists.
     */
    private lateinit var mDeviceName: List<String>
    /**
     * onResume uses this to choose between a brightness query ("Device") and an on/off query (any
     * other value).
     */
    private var mDeviceType = "Device"
    /**
     * Last brightness percentage. It stays 0 until a slider or the brightness query sets it, and
     * setBrightnessLevel clamps it to 1..100. It is passed along with every color and CCT command.
     */
    internal var lightnessPercent = 0
    private var imageUri: Uri? = null
    private var bitmap: Bitmap? = null
    /**
     * Delegates.notNull: reading this before initView assigns it throws IllegalStateException.
     */
    private var testUIEnable by Delegates.notNull<Boolean>()

    /**
     * Draws the view at its current laid-out size into a new ARGB_8888 bitmap, so pixel
     * coordinates in the result match touch coordinates on the view rather than those of the
     * decoded image. A view with zero width or height makes createBitmap throw
     * IllegalArgumentException.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        val returnedBitmap =
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        view.draw(canvas)
        return returnedBitmap
    }

    /**
     * Init connection status
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initConnectStatus() {
        // This button and field are shown only in test UI mode. Empty input shows a snackbar and
        // sends nothing; otherwise the typed number goes to changeCTLValue together with the
        // current lightnessPercent.
        btn_send_cct.setOnClickListener {
            if (aet_cct.text?.toString().isNullOrEmpty()) {
                Utility.snackBar("Please enter the CCT", aet_cct)
            } else {
                mViewModel.changeCTLValue(
                    aet_cct.text.toString().toInt(),
                    mNodeName,
                    lightnessPercent
                )
            }
        }
        // When connected, the indicator is green and the proxy row ignores clicks. When
        // disconnected, the row becomes a reconnect button whose click reaches onClick, which
        // calls connectNetwork. This runs from initIntent and on every onResume, so the indicator
        // is refreshed whenever the screen comes back.
        if (MeshEngineManager.shared.mEngine.isNetworkConnected()) {
            img_status_indicator.setImageResource(R.drawable.network_indicator_green)
            btn_status_indicator.text = getString(R.string.label_connected)
            relative_proxy_indicator.setOnClickListener(null)
            relative_proxy_indicator.isClickable = false
        } else {
            btn_status_indicator.text = getString(R.string.label_reconnect)
            img_status_indicator.setImageResource(R.drawable.network_indicator_red)
            relative_proxy_indicator.setOnClickListener(this)
            relative_proxy_indicator.isClickable = true
        }
    }

    /**
     * Set listeners for view elements
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initListener() {
        // Every click routes to onClick and both seek bars report to this activity. The two
        // pickers each get a small listener object that holds this activity.
        layoutButtonChangeColorNode?.setOnClickListener(this)
        layoutButtonChangeCCTNode?.setOnClickListener(this)
        seekBarNode?.setOnSeekBarChangeListener(this)
        customseekBar?.setOnSeekBarChangeListener(this)
        rrDetailsTurnON.setOnClickListener(this)
        rrDetailsTurnOFF.setOnClickListener(this)
        rrsDetailsTurnON.setOnClickListener(this)
        rrsDetailsTurnOFF.setOnClickListener(this)
        btnSelectImageMaster.setOnClickListener(this)
        btnPresetMaster.setOnClickListener(this)
        imageNodeColorPicker.setControlType(DiamondPickerControl.ControlType.COLOR)
        imageNodeCCTPicker.setControlType(DiamondPickerControl.ControlType.CCT)
        imageNodeColorPicker?.setOnColorChangeListener(NodeActivityColorListener(this))
        imageNodeCCTPicker?.setOnCCTChangeListener(NodeActivityCctListener(this))

        // Samples the pixel under the finger from bitmap, the rendered copy of the picked image,
        // and sends that color. Before any image has been picked bitmap is null and nothing
        // happens. DOWN and UP bracket the gesture with startTracking and stopTracking, and the
        // MOVE events between them keep sending colors. Returning false passes each event on to
        // the view's own onTouchEvent.
        ivImageColorPickerMaster.setOnTouchListener { _, event ->
            val x: Int = event.x.toInt()
            val y: Int = event.y.toInt()

            bitmap?.let {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    mViewModel.startTracking()
                } else if (event.action == MotionEvent.ACTION_UP) {
                    mViewModel.stopTracking()
                }
                // Coordinates outside the bitmap are skipped, e.g. a drag past the edge giving x =
                // -4 or y equal to the height, so getPixel is never called out of range.
                if (y < it.height && y >= 0) {
                    if (x >= 0 && x < it.width) {
                        val cPixel = it.getPixel(x, y)
                        ivImageColorPickerMaster.onTouchComplete(
                            Color.red(cPixel),
                            Color.green(cPixel),
                            Color.blue(cPixel)
                        )
                        // onTouchComplete hands the RGB values to the picker view first, and only
                        // a color that view then accepts is sent and shown in the swatch.
                        if (ivImageColorPickerMaster.isValidColor()) {
                            val color = Color.rgb(
                                Color.red(cPixel),
                                Color.green(cPixel),
                                Color.blue(cPixel)
                            )
                            // Saturation is scaled to a whole percent and truncated, e.g. 0.734
                            // becomes 73.
                            mViewModel.checkAndCalculateColor(
                                color,
                                (ivImageColorPickerMaster.saturation * 100).toInt(),
                                mNodeName,
                                lightnessPercent
                            )
                            setSelectedColor(color)
                            LogUtil.e(
                                "Color : " + Color.rgb(
                                    Color.red(cPixel),
                                    Color.green(cPixel),
                                    Color.blue(cPixel)
                                ) + " Saturation : " + ivImageColorPickerMaster.saturation.toInt() + " Lightness : " + lightnessPercent
                            )
                        }
                    }
                }
            }
            false
        }
    }

    /**
     * Registers the engine observer that onDestroy removes, and redraws the on/off buttons
     * whenever mSwitchOnOff changes. That value is set by onClick or posted by the on/off query in
     * onResume.
     */
    private fun initObserver() {
        // Engine state callbacks are moved to the UI thread because NodeStatusRunnable touches
        // views.
        MeshEngineManager.shared.observeEnginesChanged(this, onConnectStatusChanged = { _: String, state: Int ->
            LogUtil.e("engine state $state")
            runOnUiThread(NodeStatusRunnable(this, state))
        })
        mViewModel.mSwitchOnOff.observe(
            this
        ) { isOn ->
            FileWrite.instance.save("$mNodeName switch setOnOff[$isOn]")
            // The selected side gets the rounded background and the other side is cleared, so
            // exactly one of the two looks pressed.
            if (isOn) {
                rrsDetailsTurnON.setBackgroundResource(R.drawable.top_radius)
                rrsDetailsTurnOFF.setBackgroundColor(Color.TRANSPARENT)
            } else {
                rrsDetailsTurnOFF.setBackgroundResource(R.drawable.top_radius)
                rrsDetailsTurnON.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * Open the dialog
     * Dialog for deleting node
     */
    private fun openDeviceDeleteDialog() {
        // Confirming leads to onYesClicked; onNoClicked does nothing.
        val title = getString(R.string.title_delete_node)
        val message = getString(R.string.msg_delete_node_confirmation)
        ConfirmationDialog.newInstance(title, message).apply {
            setDialogDelegate(this@NodeActivity)
        }.show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
    }

    /**
     * Open the dialog
     * Dialog for editing node name
     */
    private fun openDeviceRenameDialog() {
        // The dialog is prefilled with mDeviceName[0], the part before the first '-', and input is
        // capped at 25 characters. The entered name comes back through onSaveClicked.
        val title = getString(R.string.title_edit_node_name)
        val editNodeName = mDeviceName[0]
        AddEditDialog.newInstance(title, editNodeName).apply {
            setDialogDelegate(this@NodeActivity)
            setCancelable(true)
            setTextMaxLength(25)
        }.show(supportFragmentManager, AddEditDialog::class.java.simpleName)
    }

    /**
     * reset device
     */
    internal fun resetDevice() {
        // Asks the engine to reset mNodeName. On success, returnResult(true) hands RESULT_OK back
        // to the caller; on failure the screen stays open with a snackbar. Both paths hide the
        // progress dialog opened in onYesClicked.
        LogUtil.e("start resetDevice")
        MeshEngineManager.shared.mEngine.resetDevice(mNodeName) { type: MeshCommand, value: Int ->
            hideDialog()
            LogUtil.e("CypressEngine：$type ---> $value")
            if (value == MeshState.ENGINE_SUCCESS.value) {
                returnResult(true)
                FileWrite.instance.save("Device got reset->$mNodeName")
            } else {
                Utility.snackBar(getString(R.string.error_device_delete), node_container)
                FileWrite.instance.save("Device reset failed")
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick an answer. block receives true for yes
     * and false for cancel, and the dialog is dismissed after block returns.
     */
    internal fun retryResetDevice(block: (Boolean) -> Unit) {
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage("${getString(R.string.label_del_device_not_reachable_cue)}\n${getString(R.string.msg_delete_node_confirmation)}")
        dialog.setPositiveButton(getString(R.string.text_yes)) { di, _ ->
            block(true)
            di.dismiss()
        }

        dialog.setNegativeButton(getString(R.string.label_cancel)) { di, _ ->
            block(false)
            di.dismiss()
        }
        val alertDialog = dialog.create()
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Go back after a delete, or open the target room after a move
     */
    internal fun returnResult(isDeleted: Boolean, moveGroup: String? = null) {
        // The intent carries mNodeName under BULB_UNPROVISIONED, but it is used as the result only
        // on delete. For a move, RoomActivity is started with FLAG_ACTIVITY_CLEAR_TOP, so if it is
        // already in the task the activities above it, including this one, are finished.
        val intent = Intent()
        intent.putExtra("BULB_UNPROVISIONED", mNodeName)
        if (isDeleted) {
            mAnalyticsManager.sendDeleteDeviceEvent(mNodeName, mGroupName, 1)
            this.setResult(RESULT_OK, intent)
            onBackPressed()
        } else {
            val intentRoomMessage = Intent(this, RoomActivity::class.java)
            intentRoomMessage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intentRoomMessage.putExtra(Constants.KEY_GROUP, moveGroup)
            intentRoomMessage.putExtra(Constants.KEY_DEVICE_COUNT, 1)
            intentRoomMessage.putExtra(Constants.KEY_DEVICE_CLICK, true)
            startActivity(intentRoomMessage)
        }
    }

    /**
     * Change the percentage on display
     */
    private fun setBrightnessLevel(progress: Int, isDisableSeekBar: Boolean) {
        // Clamps the value to 1..100, e.g. 0 becomes 1 and 120 becomes 100. It then shows the
        // value with a percent sign, passing the range of the last character (2..3 for "45%") so
        // that sign is drawn at 10sp.
        lightnessPercent = progress
        if (lightnessPercent < 1) {
            lightnessPercent = 1
        }
        if (lightnessPercent > 100) {
            lightnessPercent = 100
        }
        val lightness = String.format("%s%%", lightnessPercent.toString())
        textProgressPercentNode.toChangedTextSize(
            lightness,
            getSp(10),
            IntRange(lightness.length - 1, lightness.length)
        )
        // When false, only the label and lightnessPercent change and nothing is sent. The linear
        // bar always passes true, while the circular bar passes its own flag.
        if (isDisableSeekBar) {
            // Set the progress,  send the command to the device
            mViewModel.onWheelSelected(mNodeName, lightnessPercent)
        }
    }

    /**
     * Marks the image button as selected and the color and CCT buttons as unselected. It is used
     * when a gallery image replaces both pickers.
     */
    private fun setButtonBackground() {
        linearLayoutSwitchNode?.background =
            ContextCompat.getDrawable(this, R.drawable.shape_round_corner_button)
        layoutButtonChangeColorNode?.setBackground(
            ContextCompat.getDrawable(
                this,
                R.drawable.shape_color_white
            )
        );
        layoutButtonChangeCCTNode?.setBackground(
            ContextCompat.getDrawable(
                this,
                R.drawable.shape_cct_white_selected
            )
        );
        btnSelectImageMaster?.setBackground(
            ContextCompat.getDrawable(
                this,
                R.drawable.photo_library_selected_bg
            )
        );
    }

    /**
     * Builds a new GradientDrawable on each call and shows the picked color as a rounded swatch
     * with a 2px orange border, making the swatch visible if it was invisible.
     */
    private fun setSelectedColor(color: Int) {
        if (color_view.visibility == View.INVISIBLE) {
            color_view.show()
        }
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(color)
        gradientDrawable.cornerRadius = 10f
        gradientDrawable.setStroke(2, ContextCompat.getColor(this, R.color.orange));
        color_view.background = gradientDrawable
    }

    /**
     * The new room comes back in onActivityResult under ADD_ROOM_MOVE, and the device is then
     * moved into it.
     */
    override fun addRoomCLicked(dialog: DialogFragment) {
        dialog.dismiss()
        FileWrite.instance.save("click add room button")
        val intent = Intent(this, CreateRoomActivity::class.java)
        intent.putExtra("tag", "move")
        startActivityForResult(intent, Constants.ADD_ROOM_MOVE)
    }

    /**
     * Only refreshes the connection indicator; the intent extras are read in initView.
     */
    override fun initIntent() {
        initConnectStatus()
    }

    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("NodeActivity initView")
        // Test UI mode is read from the default shared preferences. It shows the raw CCT input and
        // the full node name in the title.
        testUIEnable = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.getAppContext()).getBoolean(
            TestConstants.testUIEnable, false
        )
        if (testUIEnable) {
            btn_send_cct.show()
            aet_cct.show()
        } else {
            btn_send_cct.gone()
            aet_cct.gone()
        }
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        // Missing or non-String extras fall back to an empty string, so both lateinit fields are
        // always assigned here.
        mNodeName = intent?.extras?.get(Constants.KEY_NODE) as? String ?: ""
        mGroupName = intent?.extras?.get(Constants.KEY_GROUP) as? String ?: ""
        mDeviceName = mNodeName.split("-")
        // Normal mode shows only the first part of the name, e.g. Lamp for Lamp-Kitchen-3.
        textViewName.text = if (testUIEnable) mNodeName else mDeviceName[0]
        textViewName.isSelected = true
        // Observers and listeners are attached only after mNodeName is set, because their
        // callbacks read it.
        initObserver()
        initListener()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so a cancelled picker or an abandoned room creation leaves
        // the screen unchanged.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                Constants.REQUEST_CODE_GALLERY -> {
                    // Swaps both pickers for the image view and decodes the picked image into it.
                    // The bitmap used for sampling is then rendered from the view rather than
                    // taken from the decoded image, so its pixels line up with touch coordinates.
                    lifecycleScope.launch(Dispatchers.Main) {
                        imageNodeColorPicker?.gone()
                        imageNodeCCTPicker?.gone()
                        ivImageColorPickerMaster?.show()
                        setButtonBackground()
                        imageUri = data?.data
                        if (imageUri != null) {
                            // use closes the stream once decoding finishes; decodeStream returns
                            // null for data it cannot decode.
                            val bmp: Bitmap? = contentResolver.openInputStream(imageUri!!).use {
                                BitmapFactory.decodeStream(it)
                            }
                            ivImageColorPickerMaster.setImageBitmap(bmp)
                            bitmap = getBitmapFromView(ivImageColorPickerMaster)
                            ivImageColorPickerMaster.bitmap = bitmap!!
                        }
                    }
                }
                // The new room's name comes back as KEY_GROUP and is handled as if it had been
                // picked in RoomListDialog, with no dialog to dismiss.
                Constants.ADD_ROOM_MOVE -> {
                    val roomName = data?.getStringExtra(Constants.KEY_GROUP)
                    if (roomName != null) {
                        onGroupselected(roomName, null)
                    }
                }
            }
        }
    }

    override fun onCancelClicked() {
    }

    /**
     * The color and CCT buttons choose which picker is visible and which button looks selected.
     * Both also hide the swatch and the image view.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.layoutButtonChangeColorNode -> {
                linearLayoutSwitchNode?.setBackground(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.shape_round_corner_button
                    )
                );
                layoutButtonChangeColorNode?.setBackground(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.shape_color_selected
                    )
                );
                layoutButtonChangeCCTNode?.setBackground(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.shape_cct_white_selected
                    )
                );
                color_view?.hide()
                ivImageColorPickerMaster?.gone()
                imageNodeCCTPicker?.gone()
                imageNodeColorPicker?.show()
            }
            R.id.layoutButtonChangeCCTNode -> {
                linearLayoutSwitchNode?.setBackground(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.shape_round_corner_button
                    )
                );
                layoutButtonChangeCCTNode?.setBackground(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.shape_cct_selected
                    )
                );
                layoutButtonChangeColorNode?.setBackground(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.shape_color_white
                    )
                );
                color_view?.hide()
                ivImageColorPickerMaster?.gone()
                imageNodeColorPicker?.gone()
                imageNodeCCTPicker?.show()
            }
            // The row is clickable only while disconnected; see initConnectStatus.
            R.id.relative_proxy_indicator -> {
                MeshEngineManager.shared.mEngine.connectNetwork()
            }
            // Opens routines for this node, passing mNodeName under the groupName key.
            R.id.btnPresetMaster -> {
                val intent = Intent(this@NodeActivity, RoutinesActivity::class.java)
                intent.putExtra("pageType", "useType")
                intent.putExtra("groupName", mNodeName)
                startActivity(intent)
            }
            R.id.btnSelectImageMaster -> {
                // If the image view is GONE, it is switched with hide() before the picker opens.
                // The gallery result later renders a bitmap from this view at its laid-out size.
                if (ivImageColorPickerMaster.visibility == View.GONE) {
                    ivImageColorPickerMaster.hide()
                }
                val photoPickerIntent = Intent(Intent.ACTION_PICK)
                photoPickerIntent.type = "image/*"
                startActivityForResult(photoPickerIntent, Constants.REQUEST_CODE_GALLERY)
            }

            // Both button pairs behave the same, and commands go out only when showErrorMessage()
            // returns true. The state is saved and sent first, then mSwitchOnOff is set so the
            // observer redraws the buttons without waiting for the device.
            R.id.rrsDetailsTurnON, R.id.rrDetailsTurnON -> {
                if (showErrorMessage()) {
                    mViewModel.saveOnOffState(mNodeName, Constants.KEY_SWITCH_ON, false)
                    mViewModel.setOnOff(mNodeName, Constants.KEY_SWITCH_ON)
                    mViewModel.mSwitchOnOff.value = true
                }
            }
            R.id.rrsDetailsTurnOFF, R.id.rrDetailsTurnOFF -> {
                if (showErrorMessage()) {
                    mViewModel.saveOnOffState(mNodeName, Constants.KEY_SWITCH_OFF, false)
                    mViewModel.setOnOff(mNodeName, Constants.KEY_SWITCH_OFF)
                    mViewModel.mSwitchOnOff.value = false
                }
            }
            else -> {}
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    /**
     * Removes the observer registered in initObserver before the base class tears down.
     */
    override fun onDestroy() {
        MeshEngineManager.shared.removeObserver(this)
        super.onDestroy()
    }

    /**
     * Moves the node from mGroupName to groupName. On success, mNodeName is rebuilt from its first
     * part, the new group and its last part, e.g. Lamp-Kitchen-3 moved to Hall becomes
     * Lamp-Hall-3. The view model and database are updated with the result.
     */
    override fun onGroupselected(groupName: String, dialog: DialogFragment?) {
        dialog?.dismiss()
        showDialog(getString(R.string.msg_moving_device))
        MeshEngineManager.shared.mEngine.moveComponentToGroup(
            mNodeName,
            mGroupName,
            groupName
        ) { type: MeshCommand, state: Int ->
            LogUtil.e("state  $state")
            if (state == MeshState.ENGINE_SUCCESS.value) {
                mDeviceName = mNodeName.split("-")
                val nodeDeviceName: String
                // With more than two parts, the suffix is stripped first, e.g. Lamp-Kitchen-3
                // becomes Lamp-Kitchen. That intermediate name is written to the view model and
                // database, and the group's devices are reloaded, before mNodeName is rebuilt
                // below. mDeviceName keeps the split taken before the move.
                if (mDeviceName.size > 2) {
                    nodeDeviceName =
                        mNodeName.replace("-" + mDeviceName[mDeviceName.size - 1], "")
                    mViewModel.updateDeviceName(nodeDeviceName, nodeDeviceName, mNodeName)
                    mViewModel.changeDeviceNameInDatabase(mNodeName, nodeDeviceName)
                    mViewModel.getDevicesInGroup(groupName)
                    mNodeName = nodeDeviceName
                }
                // A two-part name such as Lamp-3 skips the block above and still becomes
                // Lamp-Hall-3.
                val sb = StringBuilder()
                sb.append(mDeviceName[0])
                sb.append("-")
                sb.append(groupName)
                sb.append("-")
                sb.append(mDeviceName[mDeviceName.size - 1])
                mNodeName = sb.toString()
                // A name containing both parentheses is cut at the first '(' and passed through
                // Utility.removedSpaceAtLast, e.g. Lamp-Hall (2)-3 is cut to "Lamp-Hall " before
                // that call.
                if (mNodeName.contains("(") && mNodeName.contains(")")) {
                    mNodeName = mNodeName.substring(0, mNodeName.indexOf("("))
                    mNodeName = Utility.removedSpaceAtLast(mNodeName)
                }
                mViewModel.updateDeviceName(
                    mNodeName,
                    mDeviceName[0],
                    "${mDeviceName[0]} - $groupName"
                )
                mViewModel.changeDeviceNameInDatabase(mNodeName, mDeviceName[0])
            }
            // Success opens the target room; a failure stays here with a snackbar.
            NodeGroupSelectedCallback(this, groupName).invoke(type, state)
        }
    }

    override fun onNoClicked() {
    }

    /**
     * Move needs a live mesh connection to list the groups; otherwise a snackbar is shown. Rename
     * and delete open dialogs whose results come back through the delegate methods.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.move -> {
                if (MeshEngineManager.shared.mEngine.isNetworkConnected()) {
                    val groupNames = MeshEngineManager.shared.mEngine.getAllGroups()
                    RoomListDialog.newInstance(groupNames, mGroupName)
                        .show(supportFragmentManager, RoomListDialog::class.java.simpleName)
                    FileWrite.instance.save("Device Move option is selected")
                } else {
                    Utility.snackBar("No Mesh Connection!!", node_container)
                }
                true
            }

            R.id.rename -> {
                FileWrite.instance.save("Device rename option is selected")
                openDeviceRenameDialog()
                true
            }

            R.id.delete -> {
                FileWrite.instance.save("Device delete option is selected")
                openDeviceDeleteDialog()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Progress set from code is ignored. Only drags reach setBrightnessLevel, and this linear bar
     * always asks it to send.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            setBrightnessLevel(progress, true)
        }
    }

    override fun onProgressChanged(
        circularSeekBar: CustomSeekBar?,
        progress: Int,
        fromUser: Boolean,
        isDisableSeekBar: Boolean
    ) {
        // The circular bar decides through isDisableSeekBar whether each drag step is sent or only
        // shown.
        if (fromUser) {
            setBrightnessLevel(progress, isDisableSeekBar)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen: the connection indicator is refreshed, the controls
        // are reconfigured, and the device's current state is queried.
        initConnectStatus()
        // Component types reported by the mesh engine decide which controls are shown
        val componentType = MeshEngineManager.shared.mEngine.getComponentType(mNodeName)
        LogUtil.e(Gson().toJson(componentType))
        // The first match wins, in the order 7, 8, 5, 3, then the name check, and each branch
        // hides the controls it does not use. With no match, mDeviceType keeps its earlier value,
        // which starts as "Device".
        if (componentType.contains(7)) {
            mDeviceType = "Device"
        } else if (componentType.contains(8)) {
            mDeviceType = "Device"
            imageNodeColorPicker.gone()
            imageNodeCCTPicker.show()
            linearLayoutSwitchNode.hide()
            btnSelectImageMaster.hide()
            btnPresetMaster.gone()
        } else if (componentType.contains(5)) {
            mDeviceType = "Device"
            textProgressPercentNode.gone()
            relativeLayoutBrightnessNode.gone()
            colorPickerContainer.gone()
            customseekBar.show()
        } else if (componentType.contains(3)) {
            mDeviceType = "Switch"
            textProgressPercentNode.gone()
            relativeLayoutBrightnessNode.gone()
            colorPickerContainer.gone()
            llnButtonONOFF.gone()
            switchContainer.show()
        } else if (mNodeName.contains("TibeaTW")) {
            mDeviceType = "Plug"
            imageNodeColorPicker.hide()
            imageNodeCCTPicker.show()
            linearLayoutSwitchNode.hide()
            btnSelectImageMaster.hide()
            btnPresetMaster.gone()
        }
        // "Device" types query brightness and apply the light value on the main thread. Other
        // types query on/off, and postValue delivers the result to the observer on the main
        // thread, with 1 meaning on.
        if (mDeviceType == "Device") {
            MeshEngineManager.shared.mEngine.getBrightness(mNodeName) { _: MeshCommand, _: Int, _: String, _: Int, light: Int, _: Int ->
                lifecycleScope.launch(Dispatchers.Main) {
                    LightnessUpdate(this@NodeActivity, light).run()
                }
            }
        } else {
            MeshEngineManager.shared.mEngine.getOnOff(mNodeName) { _: MeshCommand, _: Int, _: String, curOnOff: Int ->
                mViewModel.mSwitchOnOff.postValue(curOnOff == 1)
            }
        }

    }

    /**
     * Keeps the last '-' part of the current name as the suffix, e.g. renaming Lamp-Kitchen-3 to
     * Desk gives Desk-3. A single-part name is replaced outright, and nothing is sent when the
     * result equals mNodeName.
     */
    override fun onSaveClicked(name: String, dialog: DialogFragment) {
        dialog.dismiss()
        val mNewDeviceName: String = if (mDeviceName.size > 1) {
            "$name-${mDeviceName[mDeviceName.size - 1]}"
        } else name
        if (mNodeName != mNewDeviceName) {
            showDialog()
            // The engine receives the name cut at the first '(' and passed through
            // removedSpaceAtLast, e.g. "Desk (1)-3" is cut to "Desk ". The view model, the
            // database and mNodeName get the uncut mNewDeviceName.
            val updatedName: String = if (mNewDeviceName.contains('(')) {
                mNewDeviceName.substring(0, mNewDeviceName.indexOf('('))
            } else {
                mNewDeviceName
            }
            val formattedDeviceName = Utility.removedSpaceAtLast(updatedName)
            MeshEngineManager.shared.mEngine.renameCom(
                mNodeName,
                formattedDeviceName
            ) { _: MeshCommand, state: Int ->
                if (state == MeshState.ENGINE_SUCCESS.value) {
                    FileWrite.instance.save("$mNodeName Rename device Successful - $name")
                    mViewModel.updateDeviceName(mNodeName, mNewDeviceName.split("-")[0], mNewDeviceName)
                    mViewModel.changeDeviceNameInDatabase(mNodeName, mNewDeviceName)
                    // The title shows the typed name, and mDeviceName is re-split so later renames
                    // and moves use the new parts. RESULT_OK is set for the caller before the
                    // progress dialog is hidden.
                    textViewName.text = name
                    mNodeName = mNewDeviceName
                    mDeviceName = mNodeName.split("-")
                    setResult(RESULT_OK)
                    hideDialog()
                } else {
                    hideDialog()
                    FileWrite.instance.save("Renaming device is cancelled")
                    Utility.snackBar(getString(R.string.error_node_name_update), node_container)
                }
            }
        }
    }

    /**
     * Starts tracking for the drag; the matching stopTracking comes in onStopTrackingTouch.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        mViewModel.startTracking()
    }

    override fun onStartTrackingTouch(circularSeekBar: CustomSeekBar?) {
        mViewModel.startTracking()
    }

    /**
     * Returns without stopping tracking when showErrorMessage() is false. Otherwise it stops
     * tracking, waits 300 ms, and sends the final progress once through setBrightnessLevel, then
     * calls stopTracking again 300 ms later. A null seekBar sends 0, which is clamped to 1.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (!showErrorMessage()) return
        mViewModel.stopTracking()
        lifecycleScope.launch {
            delay(300)
            lightnessPercent = seekBar?.progress ?: 0
            FileWrite.instance.save("$mNodeName seekBar setLightness $lightnessPercent")
            setBrightnessLevel(lightnessPercent, true)
            delay(300)
            mViewModel.stopTracking()
        }
    }

    /**
     * Unlike the linear bar, tracking is stopped only after the final send, and the progress comes
     * from the callback argument rather than the bar.
     */
    override fun onStopTrackingTouch(circularSeekBar: CustomSeekBar?, progress: Int) {
        if (!showErrorMessage()) return
        lifecycleScope.launch {
            delay(300)
            lightnessPercent = progress
            FileWrite.instance.save("$mNodeName CustomSeekBar setLightness $lightnessPercent")
            setBrightnessLevel(progress, true)
            delay(300)
            mViewModel.stopTracking()
        }
    }

    /**
     * The toolbar's up arrow behaves like back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Removes the node after the delete is confirmed. If the device is marked as shared, it does a
     * plain reset. Otherwise the view model disables attention and deletes the node first, and it
     * may ask for a force reset, which runs 3 s later. If that force reset fails, retryResetDevice
     * lets the user remove the node anyway.
     */
    override fun onYesClicked() {
        var resetForcefullyCalled = false
        // Every outcome below hides this dialog again.
        showDialog(getString(R.string.msg_unprovision_device))
        lifecycleScope.launch(Dispatchers.Main) {
            if (Preferences.getDeviceIsShareStatus(applicationContext)) {
                resetDevice()
            } else {
                // The completion handler on the returned Job runs resetDevice unless the force
                // path has already set resetForcefullyCalled. The flag is set as soon as the
                // force-reset coroutine starts.
                mViewModel.disableALLAttentionAndDeleteNode(mNodeName) { isForceResetDevice ->
                    if (isForceResetDevice) {
                        lifecycleScope.launch {
                            resetForcefullyCalled = true
                            delay(3000)
                            mViewModel.forceReset(mNodeName) { status ->
                                hideDialog()
                                if (status == MeshState.ENGINE_SUCCESS.value) {
                                    returnResult(true)
                                    FileWrite.instance.save("Device got reset->$mNodeName")
                                } else {
                                    // Yes returns as deleted without another reset attempt. Cancel
                                    // leaves the screen open, with the progress dialog already
                                    // hidden.
                                    retryResetDevice { deleteNode ->
                                        if (deleteNode) {
                                            returnResult(true)
                                            FileWrite.instance.save("Device got reset->$mNodeName")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }.invokeOnCompletion {
                    if (!resetForcefullyCalled) {
                        resetDevice()
                    } else {
                        LogUtil.e("Force reset successful")
                    }
                }
            }
        }.invokeOnCompletion {
            LogUtil.e("delete device finished: $mNodeName")
        }
    }

}
