/*
 * Checks and repairs a mesh network. It shows a live connection indicator driven by
 * MeshEngineManager state callbacks, runs a check through MeshRepairViewModel when the checking
 * button is pressed, and renders the view model's LiveData (progress, toasts, defective device
 * names, current repair state) into the layout. The reset button opens a confirmation dialog, and
 * the reset is requested from the view model only when the user confirms. initView wires the
 * listeners and observers once, while onResume re-reads the engine's connection state every time
 * the screen comes back to the foreground.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.refactor_view.home.MeshRepairViewModel.RepairState
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.AnalyticsManager
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.ToastUtil
import com.renbevia.smartplus.utils.logfile.FileWrite
import kotlinx.android.synthetic.main.activity_mesh_repair.*
import kotlinx.coroutines.launch
import javax.inject.Inject

class MeshRepairActivity : BaseActivity(R.layout.activity_mesh_repair, BaseActivity.AutoCheckLocationType.CHECKING_WHEN_DEVICE_EXIST), View.OnClickListener, ConfirmationDialog.ConfirmationDialogDelegate {

    /**
     * Starts with a null list, so the list shows zero rows until the first defective-device update
     * arrives through setData.
     */
    private val mAdapter = DevicesAdapter(null)

    @Inject
    lateinit var mAnalyticsManager: AnalyticsManager
    /**
     * Created lazily by viewModels() and scoped to this activity, so the same instance outlives
     * configuration changes.
     */
    internal val mViewModel: MeshRepairViewModel by viewModels()

    override fun initIntent() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(this.toolbar)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        FileWrite.getInstance().save("Enter page Network analyzing", FileWrite.Level.INFO)
        this.rcBrokenDevices.layoutManager = LinearLayoutManager(this)
        this.rcBrokenDevices.adapter = mAdapter
        this.btn_checking.setOnClickListener(this)
        this.btn_reset_network.setOnClickListener(this)
        initObserver()
    }


    /**
     * The proxy indicator only reaches this handler while its listener is this activity, which the
     * state callback sets only in the error and unknown-state branches.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.relative_proxy_indicator -> {
                mViewModel.clickReconnect()
            }
            R.id.btn_checking -> {
                // The check runs in a coroutine bound to the activity lifecycle, so it is
                // cancelled if the activity is destroyed.
                lifecycleScope.launch {
                    mViewModel.doChecking()
                }
            }
            R.id.btn_reset_network -> {
                openResettingDialog()
            }
        }
    }


    /**
     * When the engine is already connected, the indicator is set to green and locked. Otherwise
     * the indicator is not changed here; a reconnect is requested, and the indicator follows the
     * engine-state callbacks registered in initObserver.
     */
    private fun initConnectStatus() {
        val isConnect = MeshEngineManager.shared.mEngine.isNetworkConnected()
        if (isConnect) {
            this.img_status_indicator.setImageResource(R.drawable.network_indicator_green)
            this.btn_status_indicator.text = getString(R.string.label_connected)
            this.relative_proxy_indicator.setOnClickListener(null)
            this.relative_proxy_indicator.isClickable = false
        } else {
            mViewModel.clickReconnect()
        }
    }

    private fun initObserver() {
        // Registered with this activity as lifecycle owner. The body is posted through
        // runOnUiThread so that the view changes happen on the main thread.
        MeshEngineManager.shared.observeEnginesChanged(this, onEngineErrorWhenConnect = { _, status ->
            runOnUiThread {
                LogUtil.e("network status:$status")
                // Any status other than success or connecting, including an unknown one, is shown
                // as red and makes the indicator clickable so the user can retry.
                when (status) {
                    MeshState.CONNECT_SUCCESS.value -> {
                        this.img_status_indicator.setImageResource(R.drawable.network_indicator_green)
                        this.btn_status_indicator.text = getString(R.string.label_connected)
                        this.relative_proxy_indicator.setOnClickListener(null)
                        this.relative_proxy_indicator.isClickable = false
                        // Only the success branch informs the view model, so it can continue work
                        // that was waiting for a connection.
                        mViewModel.onNetworkConnectSuccessfully()
                    }
                    MeshState.CONNECT_ERROR.value -> {
                        this.btn_status_indicator.text = getString(R.string.label_reconnect)
                        this.img_status_indicator.setImageResource(R.drawable.network_indicator_red)

                        this.relative_proxy_indicator.setOnClickListener(this)
                        this.relative_proxy_indicator.isClickable = true
                    }
                    MeshState.CONNECTING.value -> {
                        this.btn_status_indicator.text = getString(R.string.label_connecting)
                        this.img_status_indicator.setImageResource(R.drawable.network_indicator_yellow)
                        this.relative_proxy_indicator.setOnClickListener(null)
                        this.relative_proxy_indicator.isClickable = false
                    }
                    else -> {
                        this.btn_status_indicator.text = getString(R.string.label_reconnect)
                        this.img_status_indicator.setImageResource(R.drawable.network_indicator_red)
                        this.relative_proxy_indicator.setOnClickListener(this)
                        this.relative_proxy_indicator.isClickable = true
                    }
                }
            }
        })
        //Progress bar
        mViewModel.mProgressBarState.observe(this, Observer {
            if (it) {
                progressBar.show()
            } else {
                progressBar.gone()
            }
        })
        mViewModel.mToast.observe(this, Observer {
            ToastUtil.showToast(this, it)
        })
        //broken device
        mViewModel.mDefectiveDevices.observe(this, Observer {
            // Maps each defective device to its name and replaces the whole adapter contents.
            this.mAdapter.setData(it.map { t-> t.name })
        })
        //Top phase viewing
        mViewModel.mCurrentUIState.observe(this, Observer {
            // The advice text changes for every state. Only DEVICE_PHASE_INCORRECT shows the
            // device list, and IDLE is the one listed state that does not reveal the reset button.
            this.tvCheckingAdvise.text = it.getAdvice()
            //When Button shows
            when (it) {
                RepairState.DEVICE_PHASE_INCORRECT -> {
                    this.rcBrokenDevices.show()
                    fadeInResetButton()
                }
                RepairState.IDLE -> {
                    this.rcBrokenDevices.gone()
                }
                RepairState.MESH_CRASHED -> {
                    this.rcBrokenDevices.gone()
                    fadeInResetButton()
                }
                RepairState.MESH_DISCONNECTED -> {
                    this.rcBrokenDevices.gone()
                    fadeInResetButton()
                }
                RepairState.MESH_CONNECTED -> {
                    this.rcBrokenDevices.gone()
                    fadeInResetButton()
                }
                RepairState.MESH_RESETTING_SUCCESSFULLY -> {
                    this.rcBrokenDevices.gone()
                    fadeInResetButton()
                }
                RepairState.MESH_FIXING_SUCCESSFULLY -> {
                    this.rcBrokenDevices.gone()
                    fadeInResetButton()
                }
                RepairState.MESH_NETKEY_PHASE_1 ->{
                    this.rcBrokenDevices.gone()
                    fadeInResetButton()
                }
            }
        })
    }

    /**
     * Both views share one animation instance loaded from fade_in_anim, and each view is made
     * visible before the animation is attached. Nothing in this activity hides these views again,
     * so once revealed they stay visible through later state changes.
     */
    private fun fadeInResetButton() {
        val fadeIn: Animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_anim)
        this.tvStillHavePro.show()
        this.btn_reset_network.show()
        this.tvStillHavePro.animation = fadeIn
        this.btn_reset_network.animation = fadeIn
    }

    /**
     * The activity is the dialog's delegate, so the user's answer comes back through onYesClicked
     * or onNoClicked. The dialog is tagged with the class's simple name.
     */
    private fun openResettingDialog() {
        ConfirmationDialog.newInstance(getString(R.string.reset_network), getString(R.string.reset_network_warning)).apply {
            setDialogDelegate(this@MeshRepairActivity)
            show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
        }
    }

    /**
     * The back behaviour runs first, and then the superclass result is returned.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }


    /**
     * Holds a nullable list of device names; a null list counts as empty.
     */
    class DevicesAdapter(var mData: ArrayList<String>?) : RecyclerView.Adapter<DevicesAdapter.DeviceNameViewHolder>() {


        override fun getItemCount(): Int {
            return mData?.size ?: 0
        }

        /**
         * Expects position to be within mData; with a null list nothing is bound.
         */
        override fun onBindViewHolder(holder: DeviceNameViewHolder, position: Int) {
            mData?.let {
                val deviceName = it[position]
                holder.tvName.text = deviceName
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceNameViewHolder {
            return DeviceNameViewHolder()
        }


        /**
         * Replaces the list in place, creating it on first use. For example, a null list skips
         * clear and becomes a new list; an existing list of 3 names given 2 new ones ends with
         * exactly those 2. Every row is then rebound.
         */
        fun setData(datas: List<String>) {
            mData?.clear()

            if (mData == null) {
                mData = arrayListOf<String>()
            }
            mData?.addAll(datas)

            this.notifyDataSetChanged()
        }

        /**
         * Each row is inflated from the application context with no parent, so any layout params
         * on the row layout's root are not taken from a parent. viewType is ignored, so every row
         * uses this one layout.
         */
        inner class DeviceNameViewHolder(itemView: View = LayoutInflater.from(SmartPlusApplication.getAppContext()).inflate(R.layout.layout_simple_device_name, null)) : RecyclerView.ViewHolder(itemView) {
            /**
             * Looks up the name view once per holder so that binding only sets text.
             */
            val tvName = itemView.findViewById<TextView>(R.id.textViewDeviceName)


        }

    }

    /**
     * Confirming the dialog starts the network reset in the view model.
     */
    override fun onYesClicked() {
        mViewModel.doResetting()
    }

    /**
     * Declining only dismisses the dialog; no reset is requested.
     */
    override fun onNoClicked() {
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to the screen either refreshes the connected
        // indicator or triggers a reconnect.
        initConnectStatus()
    }
}
