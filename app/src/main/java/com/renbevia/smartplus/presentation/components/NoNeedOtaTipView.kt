/*
 * Shows a collapsible tip panel: a header line counts distinct device ids, and tapping the header
 * animates the panel's height between its full size and a 43dp strip over 300 ms. Both animators
 * are built in onSizeChanged from the first measured height, and that is also where the header
 * click listener and the arrow-swapping end listeners are attached; until then expand and packUp
 * return without doing anything. setMode rewrites the texts and visibility of the action button,
 * hint and apple tip for each platform or location case, and setOnButtonClick sends the button's
 * taps to a caller's lambda.
 */
package com.renbevia.smartplus.presentation.components

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.dp
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show

class NoNeedOtaTipView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), View.OnClickListener {


    enum class Mode {
        Alexa,
        Google,
        Apple,
        GrantLocationToApp,
        SwitchOnLocationOfSys
    }

    private lateinit var downOrUp: FrameLayout
    private lateinit var arrowImage: ImageView
    private lateinit var tips: TextView
    private lateinit var tipContent: TextView
    private lateinit var tvSpeakerRequired: TextView
    private lateinit var toAlexaApp: Button
    private lateinit var appleTip: TextView

    /**
     * Being a set, adding the same uuid twice leaves the count, and so the header text, unchanged.
     */
    private val deviceUuids = mutableSetOf<String>()
    /**
     * True means full height, which is how the view is first laid out; it flips as soon as an
     * animation starts, not when it ends, and onClick reads it to choose the next animation.
     */
    private var currentStateIsUp = true
    /**
     * Both animators stay uninitialized until the first onSizeChanged, which is why every use
     * checks isInitialized first.
     */
    private lateinit var packUpAnim: ObjectAnimator
    private lateinit var expandAnim: ObjectAnimator

    init {
        inflate(context, R.layout.view_no_need_ota_tip, this)
        downOrUp = findViewById(R.id.downOrUp)
        arrowImage = findViewById(R.id.arrowImage)
        tips = findViewById(R.id.tips)
        tipContent = findViewById(R.id.tipContent)
        tvSpeakerRequired = findViewById(R.id.tvSpeakerRequiredHint)
        appleTip = findViewById(R.id.appleTip)
        toAlexaApp = findViewById(R.id.toAlexaApp)
    }

    /**
     * Runs only once, from onSizeChanged, after both animators exist, so the header cannot be
     * tapped before the first layout.
     */
    private fun initListener() {
        downOrUp.setOnClickListener(this)
        packUpAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
            }

            // The arrow changes only once the collapse finishes; a cancelled run leaves the old
            // icon in place.
            override fun onAnimationEnd(animator: Animator) {
                arrowImage.setImageResource(R.drawable.arrow_up)
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }

        })
        expandAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                arrowImage.setImageResource(R.drawable.arrow_down)
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }

        })
    }


    /**
     * For example, adding "a" and then "b" gives "2 devices are up to date.", while adding "a"
     * twice gives "1 device is up to date.".
     */
    fun addDeviceUuid(deviceUuid: String) {
        deviceUuids.add(deviceUuid)
        tips.text = "${deviceUuids.size}" + if (deviceUuids.size < 2) {
            " device is up to date."
        } else {
            " devices are up to date."
        }
    }

    /**
     * Does not check currentStateIsUp, so a call while already expanded replays the animation from
     * 43dp up to the first measured height.
     */
    fun expand() {
        if (!this@NoNeedOtaTipView::expandAnim.isInitialized) {
            return
        }
        expandAnim.start()
        currentStateIsUp = true
    }

    fun packUp() {
        if (!this@NoNeedOtaTipView::packUpAnim.isInitialized) {
            return
        }
        packUpAnim.start()
        currentStateIsUp = false
    }

    /**
     * Only the header is registered with this listener, so the id check matches just that view.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.downOrUp) {
            if (currentStateIsUp) {
                packUp()
            } else {
                expand()
            }
        }
    }

    // Animated by ObjectAnimator through the "mHeight" property name
    var mHeight: Int
        get() = layoutParams.height
        set(value) {
            // Skipping equal values avoids a requestLayout on animation frames whose height has
            // not changed.
            if (layoutParams.height == value) {
                return
            }
            layoutParams.height = value
            requestLayout()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // h is captured only on the first size change, so later resizes, including those the
        // animation itself causes, keep the original range; for example, with a first h of 300px,
        // packUp animates 300px down to 43.dp.
        if (!this@NoNeedOtaTipView::packUpAnim.isInitialized) {
            packUpAnim = ObjectAnimator.ofInt(this, "mHeight", h, 43.dp)
                .setDuration(300)
        }
        if (!this@NoNeedOtaTipView::expandAnim.isInitialized) {
            expandAnim = ObjectAnimator.ofInt(this, "mHeight", 43.dp, h)
                .setDuration(300)
            // Placed inside this once-only branch so that listeners are never added twice.
            initListener()
        }
    }

    /**
     * Platform modes leave the tips header alone, so the device count stays visible; the location
     * modes replace it but change no visibility, so whatever the previous mode showed or hid stays
     * that way, and Apple leaves the button's old text in place.
     */
    fun setMode(mode: Mode) {

        when (mode) {
            Mode.Alexa -> {
                toAlexaApp.text = context.getString(R.string.take_me_to_alexa_app)
                tipContent.text =
                    context.getString(R.string.go_to_alexa_app_to_setup_your_device_s)
                // The platform name is passed as the format argument, giving the same hint
                // sentence for Amazon and Google.
                tvSpeakerRequired.text =
                    context.getString(R.string.require_speaker_in_dialog, "Amazon")
                tvSpeakerRequired.show()
                toAlexaApp.show()
                appleTip.gone()
            }
            Mode.Google -> {
                toAlexaApp.text = context.getString(R.string.take_me_to_google_home_app)
                tipContent.text =
                    context.getString(R.string.go_to_google_home_app_to_setup_your_device_s)
                tvSpeakerRequired.text =
                    context.getString(R.string.require_speaker_in_dialog, "Google")
                tvSpeakerRequired.show()
                toAlexaApp.show()
                appleTip.gone()
            }

            Mode.Apple -> {
                tipContent.text =
                    context.getString(R.string.go_to_apple_home_kit_app_to_setup_your_device_s)
                tvSpeakerRequired.gone()
                appleTip.show()
                toAlexaApp.gone()
            }
            Mode.GrantLocationToApp -> {
                tips.text = context.getString(R.string.we_need_location_permission_to_scan)
                val buttonText = context.getString(R.string.to_grant_location_permission)
                toAlexaApp.text = buttonText
                // The button label is passed into the description so that it quotes exactly the
                // text shown on the button.
                tipContent.text = context.getString(R.string.location_mandatory_description, buttonText)
                tvSpeakerRequired.text = context.getString(R.string.label_location_tip_cue_1)
            }
            Mode.SwitchOnLocationOfSys -> {
                tips.text = context.getString(R.string.location_required_ble)
                val buttonText = context.getString(R.string.to_system_location_setting)
                toAlexaApp.text = buttonText
                tipContent.text = context.getString(R.string.system_location_is_off)
                tvSpeakerRequired.text = context.getString(R.string.label_location_tip_cue_1)
            }
        }
    }

    /**
     * Replaces any earlier listener on the button; the view is bound in init, so this works
     * straight after construction.
     */
    fun setOnButtonClick(click: (View) -> Unit) {
        toAlexaApp.setOnClickListener(click)
    }
}
