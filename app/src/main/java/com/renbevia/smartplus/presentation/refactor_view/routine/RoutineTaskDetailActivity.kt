/*
 * Edits one routine task for a mesh lighting device. The task arrives as a parcelable extra, and
 * the user changes on/off, brightness, color or color temperature; the confirm menu item returns
 * the edited task as the result. Edits flow from the views' listeners into
 * RoutineTaskDetailViewModel, whose routineTask is the shared state every handler reads or writes.
 * Drags on the seek bars and diamond pickers are bracketed by startTracking and stopTracking calls
 * on the view model. onResume picks the visible controls from the task's group flag and the
 * device's component list, and a mesh engine observer keeps the connection indicator current until
 * onDestroy removes it.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.DeviceType
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.ext.getSp
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.ext.toChangedTextSize
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.components.CustomSeekBar
import com.renbevia.smartplus.presentation.components.diamondview.DiamondPickerControl
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The activity is itself the listener for clicks, for the standard seek bar and for the circular
 * CustomSeekBar, so the two sets of onProgressChanged, onStartTrackingTouch and
 * onStopTrackingTouch are told apart only by parameter type.
 */
class RoutineTaskDetailActivity : BaseActivity(
    R.layout.activity_routine_task_detail,
    BaseActivity.AutoCheckLocationType.CHECKING_WHEN_DEVICE_EXIST
), View.OnClickListener, SeekBar.OnSeekBarChangeListener, CustomSeekBar.OnCircularSeekBarChangeListener {

    /**
     * Holds "Device", "Switch" or "Plug" as chosen in onResume. Only "Device" makes onResume copy
     * the task's lightness into the seek bars and percent label, and when no branch in onResume
     * matches, the earlier value is kept.
     */
    private var isLight = "Device"

    private val mViewModel by viewModels<RoutineTaskDetailViewModel>()

    /**
     * Sets the indicator from the engine's state at the moment of the call, and when disconnected
     * also starts a connect attempt. It runs from initView and again on every onResume, so each
     * return to the screen while disconnected calls connectNetwork again. Both branches leave the
     * label unclickable; only the observer's error branches make it clickable.
     */
    private fun initConnectStatus() {
        if (MeshEngineManager.shared.mEngine.isNetworkConnected()) {
            findViewById<AppCompatImageView>(R.id.img_status_indicator)
                .setImageResource(R.drawable.network_indicator_green)
            val statusText = findViewById<AppCompatTextView>(R.id.btn_status_indicator)
            statusText.text = getString(R.string.label_connected)
            statusText.setOnClickListener(null)
            statusText.isClickable = false
        } else {
            findViewById<AppCompatImageView>(R.id.img_status_indicator)
                .setImageResource(R.drawable.network_indicator_yellow)
            val statusText = findViewById<AppCompatTextView>(R.id.btn_status_indicator)
            statusText.text = getString(R.string.label_connecting)
            statusText.setOnClickListener(null)
            statusText.isClickable = false
            MeshEngineManager.shared.mEngine.connectNetwork()
        }
    }

    /**
     * Shared by the observer's error branches, so tapping the reconnect label retries the
     * connection.
     */
    private val onStatusIndicatorClick: (View) -> Unit = {
        MeshEngineManager.shared.mEngine.connectNetwork()
    }

    private fun initObserver() {
        // Registered with this activity as owner and removed in onDestroy. View updates go through
        // runOnUiThread, so they run on the main thread whatever thread delivers the state.
        MeshEngineManager.shared.observeEnginesChanged(this, null, { _, netWorkState ->
            runOnUiThread {
                when (netWorkState) {
                    MeshState.CONNECT_SUCCESS.value -> {
                        findViewById<AppCompatImageView>(R.id.img_status_indicator)
                            .setImageResource(R.drawable.network_indicator_green)
                        findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                            text = getString(R.string.label_connected)
                            setOnClickListener(null)
                            isClickable = false
                        }
                    }
                    MeshState.CONNECT_ERROR.value -> {
                        findViewById<AppCompatImageView>(R.id.img_status_indicator)
                            .setImageResource(R.drawable.network_indicator_red)
                        findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                            text = getString(R.string.label_reconnect)
                            setOnClickListener(onStatusIndicatorClick)
                            isClickable = true
                        }
                    }
                    MeshState.CONNECTING.value -> {
                        findViewById<AppCompatImageView>(R.id.img_status_indicator)
                            .setImageResource(R.drawable.network_indicator_yellow)
                        findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                            text = getString(R.string.label_connecting)
                            setOnClickListener(null)
                            isClickable = false
                        }
                    }
                    else -> {
                        // Any state other than the three known values is shown like an error, with
                        // the reconnect action enabled.
                        LogUtil.e("network status error")
                        findViewById<AppCompatImageView>(R.id.img_status_indicator)
                            .setImageResource(R.drawable.network_indicator_red)
                        findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                            text = getString(R.string.label_reconnect)
                            setOnClickListener(onStatusIndicatorClick)
                            isClickable = true
                        }
                    }
                }
            }
        })
        // Only the rrs pair changes background here, although clicks on the rr pair update the
        // same LiveData.
        mViewModel.mSwitchOnOff.observe(this, object : Observer<Boolean> {
            override fun onChanged(isOn: Boolean) {
                if (isOn) {
                    findViewById<LinearLayout>(R.id.rrsDetailsTurnON)
                        .setBackgroundResource(R.drawable.top_radius)
                    // Color 0 is fully transparent, which clears the highlight from the unselected
                    // button.
                    findViewById<LinearLayout>(R.id.rrsDetailsTurnOFF).setBackgroundColor(0x0000)
                } else {
                    findViewById<LinearLayout>(R.id.rrsDetailsTurnOFF)
                        .setBackgroundResource(R.drawable.top_radius)
                    findViewById<LinearLayout>(R.id.rrsDetailsTurnON).setBackgroundColor(0x0000)
                }
            }
        })
    }

    /**
     * Passes the raw progress to the view model, then clamps routineTask.lightness into 1..100
     * before showing it. A lightness of 0 is therefore stored and displayed as 1%.
     */
    private fun setBrightnessLevel(lightnessValue: Int) {
        mViewModel.onWheelSelected(lightnessValue)
        if (mViewModel.routineTask.lightness < 1) mViewModel.routineTask.lightness = 1
        if (mViewModel.routineTask.lightness > 100) mViewModel.routineTask.lightness = 100
        val text = "${mViewModel.routineTask.lightness}%"
        // For "45%" the range is 2..3, which starts at the percent sign, so the sign is drawn at
        // 10sp apart from the digits.
        findViewById<AppCompatTextView>(R.id.textProgressPercentNode)
            .toChangedTextSize(
                text,
                getSp(10),
                IntRange(text.length - 1, text.length)
            )
    }

    override fun initIntent() {
        // Every handler reads routineTask, and the !! throws if the caller did not put a
        // "routineTask" extra.
        mViewModel.routineTask = intent.getParcelableExtra<RoutineTaskBean>("routineTask")!!
    }

    override fun initView(savedInstanceState: Bundle?) {

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The observer is registered first, so state changes that follow the connect attempt in
        // initConnectStatus reach the indicator.
        initObserver()
        initConnectStatus()
        initListener()
    }

    private fun initListener() {
        // change the color node and cct node
        findViewById<AppCompatImageView>(R.id.layoutButtonChangeColorNode).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.layoutButtonChangeCCTNode).setOnClickListener(this)
        findViewById<AppCompatSeekBar>(R.id.seekBarNode).setOnSeekBarChangeListener(this)
        findViewById<CustomSeekBar>(R.id.customSeekBar).setOnSeekBarChangeListener(this)
        findViewById<LinearLayout>(R.id.rrDetailsTurnON).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.rrDetailsTurnOFF).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.rrsDetailsTurnON).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.rrsDetailsTurnOFF).setOnClickListener(this)

        findViewById<DiamondPickerControl>(R.id.imageNodeColorPicker).controlType =
            DiamondPickerControl.ControlType.COLOR
        findViewById<DiamondPickerControl>(R.id.imageNodeCCTPicker).controlType =
            DiamondPickerControl.ControlType.CCT

        findViewById<DiamondPickerControl>(R.id.imageNodeColorPicker).setOnColorChangeListener(object : DiamondPickerControl.OnColorChangeListener {
            // These fields belong to this listener alone: the last color and saturation seen, and
            // whether a drag is in progress.
            private var mColor = 0
            private var lastSaturation = 0
            private var mIsTrackingStarted = false
            override fun onColorSelected(color: Int, saturation: Int) {
                lifecycleScope.launch {
                    mColor = color
                    lastSaturation = saturation
                    // During a drag each update is sent at once; outside a drag the value is only
                    // recorded.
                    if (mIsTrackingStarted) mViewModel.saveHSL(color, saturation)
                }
            }

            override fun onColorMoved(color: Int, saturation: Int) {
                lifecycleScope.launch {
                    mColor = color
                    lastSaturation = saturation
                    if (mIsTrackingStarted) mViewModel.saveHSL(color, saturation)
                }
            }

            override fun onTouchStart() {
                mIsTrackingStarted = true
                mViewModel.startTracking()
            }

            override fun onTouchEnd() {
                // The flag is cleared first so late move events stop sending. After 300 ms the
                // last recorded color is sent once more and tracking stops. The coroutine belongs
                // to lifecycleScope, so it is cancelled if the activity is destroyed during the
                // wait.
                lifecycleScope.launch {
                    mIsTrackingStarted = false
                    delay(300)
                    mViewModel.saveHSL(mColor, lastSaturation)
                    mViewModel.stopTracking()
                }
            }
        })

        findViewById<DiamondPickerControl>(R.id.imageNodeCCTPicker).setOnCCTChangeListener(object : DiamondPickerControl.OnCCTChangeListener {
            // Starts at 2700 and is overwritten by every selected or moved event. If a release
            // arrives with no such event, 2700 is what gets saved.
            private var cctVal = 2700
            private var mIsTrackingStarted = false
            override fun onCCTSelected(cct: Int) {
                lifecycleScope.launch {
                    cctVal = cct
                    if (mIsTrackingStarted) mViewModel.saveCCTValue(cctVal)
                }
            }

            override fun onCCTMoved(cct: Int) {
                lifecycleScope.launch {
                    cctVal = cct
                    if (mIsTrackingStarted) mViewModel.saveCCTValue(cctVal)
                }
            }

            override fun onTouchStart() {
                mIsTrackingStarted = true
                mViewModel.startTracking()
            }

            override fun onTouchEnd() {
                // Follows the same release sequence as the color picker: stop live sends, wait 300
                // ms, send the final temperature, then stopTracking.
                lifecycleScope.launch {
                    mIsTrackingStarted = false
                    delay(300)
                    mViewModel.saveCCTValue(cctVal)
                    mViewModel.stopTracking()
                }
            }
        })
    }

    override fun onClick(v: View) {
        val context = this
        // Either swaps which picker and selector background is shown, or records the on/off
        // choice.
        when (v.id) {
            R.id.layoutButtonChangeColorNode -> {
                findViewById<AppCompatImageView>(R.id.layoutButtonChangeColorNode).setBackground(
                    ContextCompat.getDrawable(context, R.drawable.shape_color_selected)
                )
                findViewById<AppCompatImageView>(R.id.layoutButtonChangeCCTNode).setBackground(
                    ContextCompat.getDrawable(context, R.drawable.shape_cct_white_selected)
                )

                findViewById<DiamondPickerControl>(R.id.imageNodeCCTPicker).gone()
                findViewById<DiamondPickerControl>(R.id.imageNodeColorPicker).show()
            }
            R.id.layoutButtonChangeCCTNode -> {
                findViewById<AppCompatImageView>(R.id.layoutButtonChangeCCTNode).setBackground(
                    ContextCompat.getDrawable(context, R.drawable.shape_cct_selected)
                )
                findViewById<AppCompatImageView>(R.id.layoutButtonChangeColorNode).setBackground(
                    ContextCompat.getDrawable(context, R.drawable.shape_color_white)
                )

                findViewById<DiamondPickerControl>(R.id.imageNodeCCTPicker).show()
                findViewById<DiamondPickerControl>(R.id.imageNodeColorPicker).gone()
            }

            // Both on buttons call saveOnOffState with false and then set mSwitchOnOff to true,
            // which the observer turns into the highlight on the rrs buttons.
            R.id.rrDetailsTurnON, R.id.rrsDetailsTurnON -> {
                mViewModel.saveOnOffState(false)
                mViewModel.mSwitchOnOff.value = true
            }

            // Both off buttons call saveOnOffState with true and then set mSwitchOnOff to false.
            R.id.rrDetailsTurnOFF, R.id.rrsDetailsTurnOFF -> {
                mViewModel.saveOnOffState(true)
                mViewModel.mSwitchOnOff.value = false
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.mark_as_confirm_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Returns the edited task under the key "routineTaskBean", not the "routineTask" key
            // it arrived with. Leaving by back or up sets no result here.
            R.id.mark_as_confirm -> {
                val intent = Intent().apply {
                    putExtra("routineTaskBean", mViewModel.routineTask)
                }
                setResult(RESULT_OK, intent)
                finish()
                true
            }

            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onDestroy() {
        // Removes the mesh observer before the base teardown, so no later state callback touches
        // this activity's views.
        MeshEngineManager.shared.removeObserver(this)
        super.onDestroy()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only user drags change the task. The progress set in onResume arrives with fromUser
        // false and is not written back.
        if (fromUser) {
            setBrightnessLevel(progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        mViewModel.startTracking()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Tracking stops first, then the released position is applied again, so the final value is
        // set even if it was already sent during the drag.
        mViewModel.stopTracking()
        setBrightnessLevel(seekBar.progress)
    }

    override fun onProgressChanged(
        circularSeekBar: CustomSeekBar?,
        progress: Int,
        fromUser: Boolean,
        time: Boolean
    ) {
        if (fromUser) {
            setBrightnessLevel(progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: CustomSeekBar?) {
        mViewModel.startTracking()
    }

    override fun onStopTrackingTouch(seekBar: CustomSeekBar?, progress: Int) {
        mViewModel.stopTracking()
        // Uses the progress passed with the event instead of reading it from the bar.
        setBrightnessLevel(progress)
    }

    /**
     * Runs on every resume: it refreshes the connection indicator, then picks the device type and
     * the visible controls.
     */
    override fun onResume() {
        super.onResume()
        initConnectStatus()
        // Group tasks are always treated as HSL and show the color picker, with no component
        // lookup.
        if (mViewModel.routineTask.isGroup) {
            isLight = "Device"
            mViewModel.routineTask.deviceType = DeviceType.DEVICE_TYPE_HSL
            findViewById<DiamondPickerControl>(R.id.imageNodeCCTPicker).gone()
            findViewById<DiamondPickerControl>(R.id.imageNodeColorPicker).show()
        } else {
            val components =
                MeshEngineManager.shared.mEngine.getComponentType(mViewModel.routineTask.deviceName)

            // The component list is tested for 7, 8, 5 and then 3, and the first match wins, so a
            // list holding both 7 and 8 takes the HSL branch.
            if (components.contains(7)) {
                isLight = "Device"
                mViewModel.routineTask.deviceType = DeviceType.DEVICE_TYPE_HSL
                findViewById<DiamondPickerControl>(R.id.imageNodeCCTPicker).gone()
                findViewById<DiamondPickerControl>(R.id.imageNodeColorPicker).show()
            } else if (components.contains(8)) {
                isLight = "Device"
                mViewModel.routineTask.deviceType = DeviceType.DEVICE_TYPE_CTL
                findViewById<DiamondPickerControl>(R.id.imageNodeColorPicker).gone()
                findViewById<Group>(R.id.colorPickerGroup).gone()
                findViewById<DiamondPickerControl>(R.id.imageNodeCCTPicker).show()
            } else if (components.contains(5)) {
                isLight = "Device"
                mViewModel.routineTask.deviceType = DeviceType.DEVICE_TYPE_LIGHT_DIMMABLE

                // The dimmable layout keeps only the circular CustomSeekBar for brightness.
                findViewById<AppCompatTextView>(R.id.textProgressPercentNode).gone()
                findViewById<Group>(R.id.brightnessNode).gone()
                findViewById<Group>(R.id.colorPickerGroup).gone()
                findViewById<DiamondPickerControl>(R.id.imageNodeColorPicker).gone()
                findViewById<DiamondPickerControl>(R.id.imageNodeCCTPicker).gone()

                findViewById<CustomSeekBar>(R.id.customSeekBar).show()

            } else if (components.contains(3)) {
                // Switch tasks hide brightness and both pickers, and swap the turnButtonONOFF
                // group for switchContainer.
                isLight = "Switch"
                mViewModel.routineTask.deviceType = DeviceType.DEVICE_TYPE_SWITCH

                findViewById<AppCompatTextView>(R.id.textProgressPercentNode).gone()
                findViewById<Group>(R.id.brightnessNode).gone()
                findViewById<Group>(R.id.colorPickerGroup).gone()
                findViewById<DiamondPickerControl>(R.id.imageNodeColorPicker).gone()
                findViewById<DiamondPickerControl>(R.id.imageNodeCCTPicker).gone()
                findViewById<Group>(R.id.turnButtonONOFF).gone()
                findViewById<LinearLayout>(R.id.switchContainer).show()
            } else {
                // With no matched component, only names containing "TibeaTW" change the layout.
                // Other devices keep their previous deviceType, visibility and isLight value.
                if (mViewModel.routineTask.deviceName.contains("TibeaTW")) {
                    isLight = "Plug"
                    findViewById<Group>(R.id.colorPickerGroup).gone()
                    mViewModel.routineTask.deviceType = DeviceType.DEVICE_TYPE_SWITCH

                    findViewById<DiamondPickerControl>(R.id.imageNodeColorPicker).gone()
                    findViewById<DiamondPickerControl>(R.id.imageNodeCCTPicker).show()
                }
            }

        }

        // Syncs both seek bars and the label from the stored lightness. For 45 the text is "45%",
        // with its "%" at 10sp as in setBrightnessLevel.
        if (isLight == "Device") {
            findViewById<AppCompatSeekBar>(R.id.seekBarNode).progress =
                mViewModel.routineTask.lightness
            findViewById<CustomSeekBar>(R.id.customSeekBar).progress =
                mViewModel.routineTask.lightness

            val text = "${mViewModel.routineTask.lightness}%"
            findViewById<AppCompatTextView>(R.id.textProgressPercentNode)
                .toChangedTextSize(
                    text,
                    getSp(10),
                    IntRange(text.length - 1, text.length)
                )
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routes up navigation through onBackPressed, so it behaves like the back key and sets no
        // result.
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
