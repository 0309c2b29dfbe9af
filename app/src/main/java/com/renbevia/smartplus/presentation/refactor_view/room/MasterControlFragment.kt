/*
 * Controls a whole group of mesh devices from one screen: on/off, brightness through a linear and
 * a circular seek bar, color and CCT diamond pickers, and picking a color from a gallery image. On
 * view creation it shows a placeholder brightness of 100 with both sliders disabled. It then asks
 * the mesh engine for every device's brightness, or for on/off when the group has no lights, and
 * the replies go into a map shared with a 3-second main-thread timeout. handleBrightnesses turns
 * that map into the displayed brightness and enables the sliders. User actions go to the
 * activity-scoped RoomViewModel, and on/off and color changes start 5-second coroutine jobs that
 * save the last chosen value once no newer change has restarted them.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.getSp
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.hide
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.ext.toChangedTextSize
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.components.CustomSeekBar
import com.renbevia.smartplus.presentation.components.diamondview.CustomImageColorPicker
import com.renbevia.smartplus.presentation.components.diamondview.DiamondPickerControl
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesActivity
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class MasterControlFragment : Fragment(R.layout.fragment_master_controls), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, CustomSeekBar.OnCircularSeekBarChangeListener {

    /**
     * Scoped to the activity, so the group name and switch state come from the same RoomViewModel
     * instance the host activity and its other fragments use.
     */
    internal val mViewModel: RoomViewModel by activityViewModels()
    /**
     * Snapshot of the image picker view as drawn, so its pixel grid matches touch coordinates one
     * to one; it stays null until an image is picked, and until then touches on the picker are
     * ignored.
     */
    private var bitmap: Bitmap? = null
    private var imageUri: Uri? = null
    /**
     * Only the turn-off click writes this field.
     */
    internal var mLastClickTime: Long = 0

    /**
     * Result of isColorLightAvailableInGroup; onResume compares it against "none" and
     * "temperature_device" to choose which controls to show.
     */
    private var typeOfDevice: String? = null

    /**
     * Nothing in this file assigns these three fields; startTimerColorPicker saves whatever values
     * they hold when its delay ends.
     */
    internal var deviceLastHue = 0
    internal var deviceLastSaturation = 0
    internal var deviceLastCCT = 0
    /**
     * Set by the on/off clicks and saved by startTimer's job five seconds later.
     */
    private var deviceLastState: Boolean = false
    /**
     * Brightness percent shown on screen. setBrightnessLevel keeps it within 1..100, but
     * handleBrightnesses sets it to 0 when no reply arrived.
     */
    internal var lightnessPercent = 0
    /**
     * Each job is paired with the flag below it, which is true while the job's delay is still
     * pending, so a newer change can cancel the pending save first.
     */
    var countDownTimerColorPicker: Job? = null
    var countDownTimer: Job? = null
    internal var isTimerActiveColorPicker = false
    internal var isTimerActive = false
    private var isLightsAvailable = false
    /**
     * Delay after which the brightness screen is shown with whatever replies have arrived by then.
     */
    private val TIMEOUT_FOR_GETTTING_BRIGHTNESS = 3000L //3秒
    /**
     * Bound to the main looper so the timeout callback touches views on the UI thread; its
     * callbacks are cleared on engine failure and in onDetach.
     */
    internal val fetchBrightnessHandle = Handler(Looper.getMainLooper())

    /**
     * Wires every control on the screen to this fragment or to the picker listener classes; it
     * must run after the view exists, since each lookup goes through requireView.
     */
    private fun initListener() {
        // Observed with the view's lifecycle, so updates stop when the view is destroyed; the
        // chosen half of the switch gets the top_radius background and the other half becomes
        // transparent.
        mViewModel.mSwitchOnOff.observe(viewLifecycleOwner) {
            FileWrite.getInstance().save(mViewModel.groupName + " switch onOff[" + it + "]")
            if (it) {
                requireView().findViewById<RelativeLayout>(R.id.grpsDetailsTurnON).setBackgroundResource(R.drawable.top_radius)
                requireView().findViewById<RelativeLayout>(R.id.grpsDetailsTurnOFF).setBackgroundColor(Color.TRANSPARENT)
            } else {
                requireView().findViewById<RelativeLayout>(R.id.grpsDetailsTurnOFF).setBackgroundResource(R.drawable.top_radius)
                requireView().findViewById<RelativeLayout>(R.id.grpsDetailsTurnON).setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // The two diamond pickers share one class and differ only by this control type.
        requireView().findViewById<DiamondPickerControl>(R.id.imageColorPicker).controlType = DiamondPickerControl.ControlType.COLOR
        requireView().findViewById<DiamondPickerControl>(R.id.imageCCTPicker).controlType = DiamondPickerControl.ControlType.CCT

        requireView().findViewById<RelativeLayout>(R.id.layoutButtonChangeColor)?.setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.layoutButtonChangeCCT)?.setOnClickListener(this)

        requireView().findViewById<DiamondPickerControl>(R.id.imageColorPicker)?.onColorChangeListener = MasterControlColorListener(this)
        requireView().findViewById<DiamondPickerControl>(R.id.imageCCTPicker)?.onCCTChangeListener = MasterControlCctListener(this)

        // Samples the touched pixel of the image snapshot and sends it as the group color.
        requireView().findViewById<CustomImageColorPicker>(R.id.ivImageColorPickerMaster).setOnTouchListener { _, event ->
            val x = event.x.toInt()
            val y = event.y.toInt()

            if (bitmap != null) {
                // Start and stop tracking bracket a drag, so the view model knows when a
                // continuous stream of color updates begins and ends.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    mViewModel.startTracking()
                } else if (event.action == MotionEvent.ACTION_UP) {
                    mViewModel.stopTracking()
                }

                // getPixel throws for coordinates outside the bitmap, and a drag can leave the
                // view, producing negative or oversized x and y.
                if (y < bitmap!!.height && y >= 0 && x >= 0 && x < bitmap!!.width) {
                    val pixel = bitmap!!.getPixel(x, y)
                    requireView().findViewById<CustomImageColorPicker>(R.id.ivImageColorPickerMaster).onTouchComplete(
                        Color.red(pixel),
                        Color.green(pixel),
                        Color.blue(pixel)
                    )
                    // onTouchComplete must run first, because it feeds the sampled RGB to the
                    // picker before isValidColor is checked.
                    if (requireView().findViewById<CustomImageColorPicker>(R.id.ivImageColorPickerMaster).isValidColor()) {
                        val color = Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel))
                        // The picker's saturation is scaled by 100 and truncated, so 0.756 is sent
                        // as 75.
                        mViewModel.checkAndCalculateColor(
                            color,
                            requireView().findViewById<CustomImageColorPicker>(R.id.ivImageColorPickerMaster).saturation.times(100).toInt(),
                            mViewModel.groupName, lightnessPercent
                        )
                        setSelectedColor(color)
                        Log.e("Color", "Color : " + Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel)) + " Saturation : " + requireView().findViewById<CustomImageColorPicker>(R.id.ivImageColorPickerMaster).saturation.toInt() + " Lightness : " + lightnessPercent)
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the picker view's own touch handling
            // still runs.
            return@setOnTouchListener false
        }

        requireView().findViewById<SeekBar>(R.id.seekBarRoom)?.setOnSeekBarChangeListener(this)

        requireView().findViewById<RelativeLayout>(R.id.rrTurnOFF).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rrTurnON).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.grpsDetailsTurnON).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.grpsDetailsTurnOFF).setOnClickListener(this)

        requireView().findViewById<CustomSeekBar>(R.id.customseekBarMaster)?.setOnSeekBarChangeListener(this)

        requireView().findViewById<Button>(R.id.btnSelectImageMaster).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnPresetMaster).setOnClickListener(this)
    }

    /**
     * Looks up views in the activity's hierarchy rather than the fragment's. After an image is
     * picked, it gives the color and CCT buttons the drawables each uses when the other tab is
     * selected, and gives the image button its selected background.
     */
    private fun setButtonBackground() {
        activity?.apply {
            findViewById<LinearLayout>(R.id.linearLayoutSwitch)?.background = ContextCompat.getDrawable(this, R.drawable.shape_round_corner_button)
            findViewById<RelativeLayout>(R.id.layoutButtonChangeColor)?.background = ContextCompat.getDrawable(this, R.drawable.shape_color_white)
            findViewById<RelativeLayout>(R.id.layoutButtonChangeCCT)?.background = ContextCompat.getDrawable(this, R.drawable.shape_cct_white_selected)
            findViewById<Button>(R.id.btnSelectImageMaster)?.background = ContextCompat.getDrawable(this, R.drawable.photo_library_selected_bg)
        }
    }

    /**
     * Paints the color_view swatch with the picked color, with 10px rounded corners and a 2px
     * orange stroke; the swatch is made visible first only when it is INVISIBLE.
     */
    private fun setSelectedColor(color: Int) {
        if (requireView().findViewById<View>(R.id.color_view).visibility == View.INVISIBLE)
            requireView().findViewById<View>(R.id.color_view).show()
        val drawable = GradientDrawable()
        drawable.setColor(color)
        drawable.cornerRadius = 10f
        drawable.setStroke(2, ContextCompat.getColor(requireContext(), R.color.orange))
        requireView().findViewById<View>(R.id.color_view).background = drawable
    }

    /**
     * Returns the HSV hue in degrees, so pure red gives 0 and pure green gives 120.
     */
    fun colorToAngle(color: Int): Float {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        return hsv[0]
    }

    /**
     * Callers cancel any pending job before calling this, so only the last on/off tap is saved,
     * five seconds after it. For example, taps at 0s and 3s lead to one save at 8s.
     */
    private fun startTimer() {
        isTimerActive = true
        countDownTimer = lifecycleScope.launch {
            delay(5000.toLong())
            isTimerActive = false
            mViewModel.saveOnOffState(mViewModel.groupName, deviceLastState, true)
        }
    }

    /**
     * With the default isCCT=false it saves hue and saturation, and with true it saves the color
     * temperature. Running in lifecycleScope means the job is cancelled if the fragment is
     * destroyed before the delay ends.
     */
    internal fun startTimerColorPicker(isCCT: Boolean = false) {
        isTimerActiveColorPicker = true
        countDownTimerColorPicker = lifecycleScope.launch {
            delay(5000.toLong())
            isTimerActiveColorPicker = false
            if (isCCT) {
                mViewModel.saveTemperatureValue(mViewModel.groupName, deviceLastCCT)
            } else {
                mViewModel.saveHueValue(mViewModel.groupName, deviceLastHue, deviceLastSaturation)
            }
        }
    }


    /**
     * Can be reached from the timeout, from the engine-failure paths in onViewCreated, and from
     * the command objects passed to the engine. It reveals the content, sets both sliders from the
     * collected brightness map and enables them.
     */
    fun handleBrightnesses(brightnessGroup: MutableMap<String, Int>) {
        // The view check skips all view work when the fragment's view is already destroyed (it may
        // still be attached, kept on the back stack), since requireView would throw then.
        if (view != null) {
            val animFadeIn: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_anim)
            val animFadeOut: Animation =
                AnimationUtils.loadAnimation(context, R.anim.fade_out_anim)
            // The progress bar is made GONE only after its fade-out finishes, so it does not
            // vanish abruptly.
            animFadeOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    requireView().findViewById<ProgressBar>(R.id.pb_refreshing).gone()
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            requireView().findViewById<ProgressBar>(R.id.pb_refreshing).animation = animFadeOut
            requireView().findViewById<RelativeLayout>(R.id.rl_content).show()
            requireView().findViewById<RelativeLayout>(R.id.rl_content).animation = animFadeIn

            LogUtil.d("------Robin test handleBrightnesses brightnessGroup is empty?------>${brightnessGroup.isEmpty()}")
            // With no replies, both sliders show 0 and lightnessPercent is set to 0, below the
            // usual minimum of 1.
            if (brightnessGroup.isEmpty()) {
                requireView().findViewById<SeekBar>(R.id.seekBarRoom)?.progress = 0
                lightnessPercent = 0
                val strProgress = String.format("%s%%", lightnessPercent.toString())
                requireView().findViewById<TextView>(R.id.textProgressPercent)?.toChangedTextSize(strProgress, getSp(10), strProgress.length - 1..strProgress.length)
                requireView().findViewById<CustomSeekBar>(R.id.customseekBarMaster)?.progress = lightnessPercent
            } else {
                // The average is truncated before doubling. For example, replies 40 and 45 average
                // 42.5, truncate to 42 and show 84%; odd averages never show.
                lightnessPercent = (brightnessGroup.values.average().toInt() * 2)
                // Only a lower bound of 1 is applied here, so a reply average of 0 shows 1%.
                lightnessPercent = lightnessPercent.takeIf { it >= 1 } ?: 1
                LogUtil.e(lightnessPercent.toString())
                requireView().findViewById<SeekBar>(R.id.seekBarRoom)?.progress = lightnessPercent
                val strProgress = String.format("%s%%", lightnessPercent.toString())
                FileWrite.getInstance().save(mViewModel.groupName + " getBrightness ->" + strProgress, FileWrite.Level.INFO)
                requireView().findViewById<TextView>(R.id.textProgressPercent)?.toChangedTextSize(strProgress, getSp(10), strProgress.length - 1..strProgress.length)
                requireView().findViewById<CustomSeekBar>(R.id.customseekBarMaster)?.progress = lightnessPercent
            }
            // Undoes the disabling done in onViewCreated, so the sliders accept input only once a
            // brightness has been shown.
            requireView().findViewById<SeekBar>(R.id.seekBarRoom)?.isEnabled = true
            requireView().findViewById<CustomSeekBar>(R.id.customseekBarMaster)?.isEnabled = true
        }
    }

    /**
     * Clamps to 1..100 (0 becomes 1, 150 becomes 100) and restyles the text so its last character,
     * the percent sign, is drawn at 10sp; "84%" has length 3, giving the range 2..3.
     */
    private fun setBrightnessLevel(progress: Int, fromUser: Boolean) {
        lightnessPercent = progress
        if (lightnessPercent < 1) lightnessPercent = 1
        if (lightnessPercent > 100) lightnessPercent = 100
        val strProgress = String.format("%s%%", lightnessPercent.toString())
        requireView().findViewById<TextView>(R.id.textProgressPercent)?.toChangedTextSize(strProgress, getSp(10), strProgress.length - 1..strProgress.length)
        // Only user-driven changes reach the view model; programmatic progress updates just
        // refresh the label.
        if (fromUser) mViewModel.onChangeBrightness(mViewModel.groupName, lightnessPercent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both group checks run before initListener, so onResume and the brightness query below
        // can rely on them.
        typeOfDevice = mViewModel.isColorLightAvailableInGroup(mViewModel.getComponents(mViewModel.groupName))
        isLightsAvailable = mViewModel.isLightAvailableInGroup(mViewModel.getComponents(mViewModel.groupName))
        LogUtil.e("typeOfDevice ->$typeOfDevice , isLightsAvailable ->$isLightsAvailable")
        initListener()

        // Placeholder values shown while replies are awaited; the sliders stay disabled until
        // handleBrightnesses runs.
        requireView().findViewById<SeekBar>(R.id.seekBarRoom)?.progress = 100
        lightnessPercent = 100
        val strProgress = String.format("%s%%", lightnessPercent.toString())
        requireView().findViewById<TextView>(R.id.textProgressPercent)?.toChangedTextSize(strProgress, getSp(10), strProgress.length - 1..strProgress.length)
        requireView().findViewById<CustomSeekBar>(R.id.customseekBarMaster).progress = lightnessPercent
        requireView().findViewById<SeekBar>(R.id.seekBarRoom)?.isEnabled = false
        requireView().findViewById<CustomSeekBar>(R.id.customseekBarMaster)?.isEnabled = false

        val size = mViewModel.getComponents(mViewModel.groupName).size
        LogUtil.d("get device size of ${mViewModel.groupName} is ------> $size")
        // Filled by the command object and read by handleBrightnesses, whichever path finishes
        // first.
        val brightnessGroup: MutableMap<String, Int> = mutableMapOf()
        // A mutable box shared by the timeout lambda and the command object, so each can see
        // whether the timeout or a failure has already fired.
        val isTimeup = Ref.BooleanRef()
        fetchBrightnessHandle.postDelayed({
            LogUtil.d("--------Robin test handleBrightness by time out flow")
            handleBrightnesses(brightnessGroup)
            isTimeup.element = true
        }, TIMEOUT_FOR_GETTTING_BRIGHTNESS)
        if (isLightsAvailable) {
            // Each device's reply is collected until every device has replied or the timeout has fired.
            val cmd = MeshEngineManager.shared.mEngine.getBrightness(mViewModel.groupName, BrightnessCommand(this, isTimeup, brightnessGroup, size))
            LogUtil.d("cmd------>${cmd.toString()}")
            // If the engine refuses the request, no replies will come, so the screen is shown at
            // once and the pending timeout is cleared so it cannot run handleBrightnesses a second
            // time.
            if (cmd.first != MeshState.ENGINE_SUCCESS.value) {
                isTimeup.element = true
                handleBrightnesses(brightnessGroup)
                fetchBrightnessHandle.removeCallbacksAndMessages(null)
            }

        } else {
            // without lights the devices' on/off replies set the switch
            val cmd = MeshEngineManager.shared.mEngine.getOnOff(mViewModel.groupName, OnOffCommand(this, isTimeup, brightnessGroup, size))
            if (cmd.first != MeshState.ENGINE_SUCCESS.value) {
                isTimeup.element = true
                handleBrightnesses(brightnessGroup)
                fetchBrightnessHandle.removeCallbacksAndMessages(null)
            }
        }
    }

    /**
     * Clears a timeout that has not fired yet, so it cannot run after the fragment leaves its
     * activity.
     */
    override fun onDetach() {
        super.onDetach()
        fetchBrightnessHandle.removeCallbacksAndMessages(null)
    }

    /**
     * Routes taps from every registered view; ids not listed here are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.grpsDetailsTurnOFF, R.id.rrTurnOFF -> {
                // Without a mesh connection the tap is dropped, and the snackbar from
                // showErrorMessage is the only feedback.
                if (!showErrorMessage()) return
                mViewModel.mSwitchOnOff.value = false
                // Cancelling and restarting the timer makes the save happen five seconds after the
                // latest tap, not the first.
                deviceLastState = Constants.KEY_SWITCH_OFF

                if (isTimerActive) {
                    countDownTimer?.cancel()
                    isTimerActive = false
                }
                startTimer()
                mLastClickTime = SystemClock.elapsedRealtime()
                mViewModel.setONandOFF(mViewModel.groupName, Constants.KEY_SWITCH_OFF)
            }
            R.id.grpsDetailsTurnON, R.id.rrTurnON -> {
                if (!showErrorMessage()) return
                mViewModel.mSwitchOnOff.value = true
                deviceLastState = Constants.KEY_SWITCH_ON

                if (isTimerActive) {
                    countDownTimer?.cancel()
                    isTimerActive = false
                }
                startTimer()
                mViewModel.setONandOFF(mViewModel.groupName, Constants.KEY_SWITCH_ON)
            }

            // Launches the gallery picker; the result arrives in onActivityResult.
            R.id.btnSelectImageMaster -> {
                // A GONE picker is switched to hidden so it takes up layout space again while the
                // gallery is open.
                if (requireView().findViewById<CustomImageColorPicker>(R.id.ivImageColorPickerMaster).visibility == View.GONE)
                    requireView().findViewById<CustomImageColorPicker>(R.id.ivImageColorPickerMaster).hide()
                val intentImg = Intent(Intent.ACTION_PICK)
                intentImg.type = "image/*"
                // This request code is the one onActivityResult checks for the picked image.
                startActivityForResult(intentImg, Constants.REQUEST_CODE_GALLERY)
            }

            // Switches to the color tab: the CCT picker and the image picker are removed and the
            // swatch is hidden.
            R.id.layoutButtonChangeColor -> {
                requireView().findViewById<LinearLayout>(R.id.linearLayoutSwitch)?.background = ContextCompat.getDrawable(requireActivity(), R.drawable.shape_round_corner_button)
                requireView().findViewById<RelativeLayout>(R.id.layoutButtonChangeColor)?.background = ContextCompat.getDrawable(requireActivity(), R.drawable.shape_color_selected)
                requireView().findViewById<RelativeLayout>(R.id.layoutButtonChangeCCT)?.background = ContextCompat.getDrawable(requireActivity(), R.drawable.shape_cct_white_selected)
                requireView().findViewById<View>(R.id.color_view).hide()
                requireView().findViewById<DiamondPickerControl>(R.id.imageColorPicker)?.show()
                requireView().findViewById<DiamondPickerControl>(R.id.imageCCTPicker)?.gone()
                requireView().findViewById<CustomImageColorPicker>(R.id.ivImageColorPickerMaster)?.gone()
            }
            // Mirror of the color tab, showing the CCT picker instead.
            R.id.layoutButtonChangeCCT -> {
                requireView().findViewById<LinearLayout>(R.id.linearLayoutSwitch)?.background = ContextCompat.getDrawable(requireActivity(), R.drawable.shape_round_corner_button)
                requireView().findViewById<RelativeLayout>(R.id.layoutButtonChangeCCT)?.background = ContextCompat.getDrawable(requireActivity(), R.drawable.shape_cct_selected)
                requireView().findViewById<RelativeLayout>(R.id.layoutButtonChangeColor)?.background = ContextCompat.getDrawable(requireActivity(), R.drawable.shape_color_white)
                requireView().findViewById<View>(R.id.color_view).hide()
                requireView().findViewById<DiamondPickerControl>(R.id.imageCCTPicker)?.show()
                requireView().findViewById<DiamondPickerControl>(R.id.imageColorPicker)?.gone()
                requireView().findViewById<CustomImageColorPicker>(R.id.ivImageColorPickerMaster)?.gone()
            }

            // Opens RoutinesActivity for this group with the extras it reads.
            R.id.btnPresetMaster -> {
                val intent = Intent(context, RoutinesActivity::class.java)
                intent.putExtra("pageType", "useType")
                intent.putExtra("groupName", mViewModel.groupName)
                startActivity(intent)
            }
        }
    }


    /**
     * Ignores other request codes and cancelled picks.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Constants.REQUEST_CODE_GALLERY && resultCode == Activity.RESULT_OK) {
            // Runs on the main dispatcher because it changes views; decoding also happens here, on
            // the UI thread.
            lifecycleScope.launch(Dispatchers.Main) {
                requireView().findViewById<DiamondPickerControl>(R.id.imageColorPicker)?.gone()
                requireView().findViewById<DiamondPickerControl>(R.id.imageCCTPicker)?.gone()
                requireView().findViewById<CustomImageColorPicker>(R.id.ivImageColorPickerMaster)?.show()

                setButtonBackground()
                imageUri = data?.data
                if (imageUri != null) {
                    val inputStream: InputStream? = activity?.contentResolver?.openInputStream(
                        imageUri!!
                    )
                    // The stream is closed right after decoding, because only the decoded bitmap
                    // is needed.
                    var bitmap = BitmapFactory.decodeStream(inputStream)
                    inputStream?.close()
                    requireView().findViewById<CustomImageColorPicker>(R.id.ivImageColorPickerMaster).setImageBitmap(bitmap)
                    // The decoded image is replaced by a snapshot of the view as drawn, so touch
                    // coordinates index the bitmap directly; this needs the view to have a
                    // non-zero size.
                    bitmap = getBitmapFromView(requireView().findViewById<CustomImageColorPicker>(R.id.ivImageColorPickerMaster))
                    this@MasterControlFragment.bitmap = bitmap
                    requireView().findViewById<CustomImageColorPicker>(R.id.ivImageColorPickerMaster).bitmap = bitmap!!
                }
            }
        }
    }

    /**
     * Renders the view into an ARGB_8888 bitmap of its current width and height.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        val returnedBitmap: Bitmap =
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        //Bind a canvas to it
        val canvas = Canvas(returnedBitmap)
        view.draw(canvas)
        return returnedBitmap
    }

    /**
     * Linear seek bar; fromUser decides whether the change is sent to the view model.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        setBrightnessLevel(progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        mViewModel.startTracking()
    }

    /**
     * After a 300 ms pause it sends and saves the final slider value, and waits another 300 ms
     * before stopTracking, so the view model stays in tracking mode briefly after release.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (!showErrorMessage()) return
        lifecycleScope.launch {
            delay(300)
            lightnessPercent = seekBar?.progress ?: 0
            mViewModel.onChangeBrightness(mViewModel.groupName, lightnessPercent)
            mViewModel.saveBrightnessValue(mViewModel.groupName, seekBar?.progress ?: 0)
            FileWrite.getInstance().save(mViewModel.groupName + " seekBar setLightness " + lightnessPercent)
            delay(300)
            mViewModel.stopTracking()
        }
    }

    /**
     * Only user drags are handled. The listener's time flag, not fromUser, decides whether
     * setBrightnessLevel sends the value, so drag updates without that flag only refresh the
     * label.
     */
    override fun onProgressChanged(
        circularSeekBar: CustomSeekBar?,
        progress: Int,
        fromUser: Boolean,
        time: Boolean
    ) {
        if (fromUser) {
            setBrightnessLevel(progress, time)
        }
    }

    override fun onStartTrackingTouch(seekBar: CustomSeekBar?) {
        mViewModel.startTracking()
    }

    /**
     * Uses the progress reported by the circular bar itself rather than reading it back from the
     * view.
     */
    override fun onStopTrackingTouch(seekBar: CustomSeekBar?, progress: Int) {
        if (!showErrorMessage()) return
        LogUtil.e("停止touch ->$progress")
        lifecycleScope.launch {
            delay(300)
            lightnessPercent = progress
            mViewModel.onChangeBrightness(mViewModel.groupName, lightnessPercent)
            mViewModel.saveBrightnessValue(mViewModel.groupName, progress)
            FileWrite.getInstance().save(mViewModel.groupName + " CustomSeekBar setLightness " + lightnessPercent)
            delay(300)
            mViewModel.stopTracking()
        }
    }

    /**
     * Picks the visible controls by group type. A group without lights gets only the switch
     * container, "none" gets only the circular brightness bar, and temperature devices get the CCT
     * picker. In all three cases the image and preset buttons are removed; any other type keeps
     * the full layout.
     */
    override fun onResume() {
        super.onResume()
        if (!isLightsAvailable) {
            requireView().findViewById<TextView>(R.id.textProgressPercent).gone()
            requireView().findViewById<LinearLayout>(R.id.relativeLayoutBrightness).gone()
            requireView().findViewById<LinearLayout>(R.id.linearLayoutSwitch).gone()
            requireView().findViewById<RelativeLayout>(R.id.relativeLayoutDiamondMaster).gone()
            requireView().findViewById<LinearLayout>(R.id.llButtonONOFF).gone()
            requireView().findViewById<ConstraintLayout>(R.id.grpswitchContainer).show()
            requireView().findViewById<Button>(R.id.btnSelectImageMaster).hide()
            requireView().findViewById<Button>(R.id.btnPresetMaster).gone()
        } else if ("none" == typeOfDevice) {
            requireView().findViewById<TextView>(R.id.textProgressPercent).gone()
            requireView().findViewById<LinearLayout>(R.id.relativeLayoutBrightness).gone()
            requireView().findViewById<LinearLayout>(R.id.linearLayoutSwitch).gone()
            requireView().findViewById<RelativeLayout>(R.id.relativeLayoutDiamondMaster).gone()
            requireView().findViewById<CustomSeekBar>(R.id.customseekBarMaster).show()
            requireView().findViewById<Button>(R.id.btnSelectImageMaster).hide()
            requireView().findViewById<Button>(R.id.btnPresetMaster).gone()
        } else if (typeOfDevice == "temperature_device") {
            requireView().findViewById<LinearLayout>(R.id.linearLayoutSwitch).hide()
            requireView().findViewById<DiamondPickerControl>(R.id.imageColorPicker).gone()
            requireView().findViewById<DiamondPickerControl>(R.id.imageCCTPicker).show()
            requireView().findViewById<Button>(R.id.btnSelectImageMaster).hide()
            requireView().findViewById<Button>(R.id.btnPresetMaster).gone()
        }
    }

    /**
     * Returns true when the mesh network is connected. Otherwise it shows a disconnection snackbar
     * and returns false, and callers then return early.
     */
    fun showErrorMessage(): Boolean {
        if (!MeshEngineManager.shared.mEngine.isNetworkConnected()) {
            val message = getString(R.string.label_network_dicsonnection)
            Utility.snackBar(message, requireView().findViewById<RelativeLayout>(R.id.parent_content))
            return false
        }
        return true
    }
}
