/*
 * Shows the routines held by PresetViewModel in a RecyclerView, with a count in the title and an
 * empty-state group, plus a mesh connection indicator. The page mode from the intent decides
 * whether the add button is hidden or opens RoutineDetailActivity in add mode, which is blocked by
 * a dialog once ten routines exist. Tapping a row asks the view model to perform that routine, and
 * the edit action opens RoutineDetailActivity in update mode with the bean. Each onResume reloads
 * the list and sets the indicator from the engine's current state. After that, engine status
 * callbacks keep the indicator current, and in error states the status text becomes a reconnect
 * button handled by onClick.
 */
package com.renbevia.smartplus.presentation.refactor_view.preset

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.getDp
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.refactor_view.routine.RoutineDetailActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.LogUtil

class RoutinesActivity : BaseActivity(
    R.layout.activity_routines,
    AutoCheckLocationType.CHECKING_WHEN_DEVICE_EXIST,
    false
), View.OnClickListener{

    /**
     * The mode strings that switchModelVoid compares pageType against.
     */
    private val useType = "useType"
    private val listType = "listType"
    private val mViewModel by viewModels<PresetViewModel>()
    private val mAdapter by lazy { PresetAdapter(arrayListOf()) }
    private var mDialog: AlertDialog? = null

    /**
     * When the extra is missing this falls back to list mode. A string that matches neither
     * constant runs neither branch, so the add button stays visible with no listener.
     */
    private var pageType: String = listType


    override fun initIntent() {
        pageType = intent.getStringExtra("pageType") ?: listType
        // The group name becomes an empty string when the extra is absent.
        mViewModel.mGroupName = intent.getStringExtra("groupName")?:""
    }

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initObserver()
        initAdapter()
        switchModelVoid(
            useVoid = {
                findViewById<Button>(R.id.buttonAddDevice).gone()
            },
            listVoid = {
                findViewById<Button>(R.id.buttonAddDevice).setOnClickListener {
                    // A null list counts as zero. With 10 routines the limit dialog shows, and
                    // with 9 the detail screen opens in add mode.
                    if ((mViewModel.mList.value?.size ?: 0) >= 10) {
                        // The dialog is built on the first over-limit tap and reused on later
                        // taps.
                        if (mDialog == null) {
                            mDialog = AlertDialog.Builder(this)
                                .setMessage(getString(R.string.preset_allowed_count_limit))
                                .setTitle(getString(R.string.label_information))
                                .setPositiveButton(getString(R.string.label_ok)) { dialog, _ ->
                                    dialog.dismiss()
                                }
                                .create()
                                .apply {
                                    // The dialog cannot be cancelled, so only the OK button closes
                                    // it.
                                    setCancelable(false)
                                }
                        }
                        // Showing is skipped while the activity is finishing or when the dialog is
                        // already visible, so repeated taps do not stack it.
                        if (!isFinishing && !(mDialog?.isShowing ?: false)) {
                            mDialog?.show()
                        }
                    } else {
                        val intent = Intent(this, RoutineDetailActivity::class.java)
                            .apply {
                                putExtra(
                                    "routineMode",
                                    "ADD_ROUTINE"
                                )
                            }
                        startActivity(intent)
                    }
                }
            }
        )
    }

    /**
     * 初始化 AdapterRoutines
     */
    private fun initAdapter() {
        // Each entry is 10dp converted to pixels, keyed by names that
        // RecyclerViewSpacesItemDecoration receives. There is no top entry.
        val decorationMap = HashMap<String, Int>().apply {
            put("bottom_decoration", getDp(10))
            put("left_decoration", getDp(10))
            put("right_decoration", getDp(10))
        }
        findViewById<RecyclerView>(R.id.recyclerViewPresets).addItemDecoration(RecyclerViewSpacesItemDecoration(decorationMap))
        findViewById<RecyclerView>(R.id.recyclerViewPresets).adapter = mAdapter
        mAdapter.setOnClickListener(object: PresetAdapter.PresetDelegate {
            override fun onItemClicked(routineBean: RoutineBean) {
                // A tap on a row runs the routine straight away through the view model, without
                // opening any screen.
                mViewModel.performRoutine(routineBean)
            }

            override fun onEditClicked(routineBean: RoutineBean) {
                startActivity(Intent(this@RoutinesActivity, RoutineDetailActivity::class.java).apply {
                    putExtra("routineMode", "UPDATE_ROUTINE")
                    // The bean travels as an intent extra, which requires RoutineBean to be
                    // Parcelable or Serializable for this putExtra overload to compile.
                    putExtra("routineBean", routineBean)
                })
            }
        }
        )
    }

    /**
     * 初始化数据监听
     */
    private fun initObserver() {
        // The observer is bound to this activity's lifecycle, so it only delivers updates while
        // the activity is started.
        mViewModel.mList.observe(this, Observer { routineList ->
            LogUtil.json(Gson().toJson(routineList))
            // Null and empty lists are handled the same way: the list is hidden, the placeholder
            // is shown, the title shows "(0)", and the adapter is cleared so old rows do not
            // remain.
            if (routineList.isNullOrEmpty()) {
                findViewById<RecyclerView>(R.id.recyclerViewPresets).gone()
                findViewById<Group>(R.id.emptyIconRoutines).show()
                findViewById<TextView>(R.id.textViewNamePreset).text =
                    getString(R.string.preset_title) + " " + "(0)"

                mAdapter.setList(listOf())
            } else {
                findViewById<RecyclerView>(R.id.recyclerViewPresets).show()
                findViewById<Group>(R.id.emptyIconRoutines).gone()
                findViewById<TextView>(R.id.textViewNamePreset).text =
                    getString(R.string.preset_title) + " " + "(" + routineList.size + ")"
                mAdapter.setList(routineList)
            }

        })
        // The callback may arrive on any thread, so every view change is wrapped in runOnUiThread.
        MeshEngineManager.shared.observeEnginesChanged(
            this,
            null,
            { _: String, status: Int ->
                runOnUiThread {
                    // Success shows green and makes the text inert. Error shows red with a
                    // clickable reconnect action. Connecting shows yellow and is inert. Any other
                    // value is logged and treated like an error.
                    if (status == MeshState.CONNECT_SUCCESS.value) {
                        //连接成功
                        findViewById<AppCompatImageView>(R.id.img_status_indicator).setImageResource(
                            R.drawable.network_indicator_green
                        )
                        findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                            text = getString(R.string.label_connected)
                            //已经在连接状态不做任何操作 设置为false
                            setOnClickListener(null)
                            isClickable = false
                        }
                    } else if (status == MeshState.CONNECT_ERROR.value) {
                        //连接错误
                        findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                            text = getString(R.string.label_reconnect)
                            // The activity itself is the click listener, so taps are routed to
                            // onClick, which starts a reconnect.
                            setOnClickListener(this@RoutinesActivity)
                            isClickable = true
                        }
                        findViewById<AppCompatImageView>(R.id.img_status_indicator).setImageResource(
                            R.drawable.network_indicator_red
                        )
                    } else if (status == MeshState.CONNECTING.value) {
                        //连接中
                        findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                            text = getString(R.string.label_connecting)
                            //已经在连接状态不做任何操作 设置为false
                            setOnClickListener(null)
                            isClickable = false
                        }
                        findViewById<AppCompatImageView>(R.id.img_status_indicator).setImageResource(
                            R.drawable.network_indicator_yellow
                        )
                    } else {
                        LogUtil.e("network status error")
                        findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                            text = getString(R.string.label_reconnect)
                            setOnClickListener(this@RoutinesActivity)
                            isClickable = true
                        }
                        findViewById<AppCompatImageView>(R.id.img_status_indicator).setImageResource(
                            R.drawable.network_indicator_red
                        )
                    }
                }
            }
        )
    }

    private fun switchModelVoid(
        useVoid : ()->Unit,
        listVoid : ()->Unit
    ) {
        // The when has no else branch, so an unmatched pageType leaves the button untouched.
        when (pageType) {
            useType -> {
                useVoid.invoke()
            }
            listType -> {
                listVoid.invoke()
            }
        }
    }
    override fun onSupportNavigateUp(): Boolean {
        // This goes back first and then returns the superclass result.
        onBackPressed()
        return super.onSupportNavigateUp()
    }
    /**
     * This only tells connected from not connected. When not connected it shows the connecting
     * state and calls connectNetwork, and the status callback later switches the indicator to
     * green or red.
     */
    private fun initConnectStatus() {
        if (MeshEngineManager.shared.mEngine.isNetworkConnected()) {
            findViewById<AppCompatImageView>(R.id.img_status_indicator).setImageResource(
                R.drawable.network_indicator_green
            )
            findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                text = getString(R.string.label_connected)
                //已经在连接状态不做任何操作 设置为false
                setOnClickListener(null)
                isClickable = false
            }
        } else {
            findViewById<AppCompatImageView>(R.id.img_status_indicator).setImageResource(
                R.drawable.network_indicator_yellow
            )
            findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                text = getString(R.string.label_connecting)
                setOnClickListener(null)
                isClickable = false
            }
            // This call starts a connection attempt each time the screen resumes while
            // disconnected.
            MeshEngineManager.shared.mEngine.connectNetwork()
        }
    }
    override fun onClick(v: View) {
        // The reconnect listener is attached to btn_status_indicator
        if (v.id == R.id.relative_proxy_indicator || v.id == R.id.btn_status_indicator) {
            MeshEngineManager.shared.mEngine.connectNetwork()
        }
    }

    /**
     * The list is reloaded on every resume, including when returning from RoutineDetailActivity,
     * so added or edited routines show up.
     */
    override fun onResume() {
        super.onResume()
        mViewModel.getPresetInfo()
        // This runs after the observers are registered in initView, so status changes caused by
        // connectNetwork here are already being watched.
        initConnectStatus()
    }
}
