/*
 * Shows the routine tasks loaded through the view model, with a mesh network status indicator, and
 * opens the detail screen for a result when a task is tapped. initView sets up the toolbar,
 * registers a status observer with MeshEngineManager, paints the current status once and creates
 * the adapter with an empty list. onResume then reloads the tasks on the IO dispatcher and
 * switches between the list and an empty-state group on the main thread. When the detail screen
 * returns OK, this screen passes the same data to its caller and finishes without animation.
 * onDestroy removes the observer registered in initObserver.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RoutineTaskActivity :
    BaseActivity(
        contentLayoutId = R.layout.activity_routine_task,
        autoCheckLocationType = AutoCheckLocationType.CHECKING_WHEN_DEVICE_EXIST,
    ) {

    private val mViewModel: RoutineTaskViewModel by viewModels()

    /**
     * Set only when the detail screen came back with OK; onDestroy reads it to suppress the
     * transition a second time.
     */
    private var isRoutineTaskDetailActivityBack = false


    override fun initIntent() {}

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // initConnectStatus paints the indicator from isNetworkConnected directly, so the
        // indicator has a state whether or not a status callback has arrived yet.
        initObserver()
        initConnectStatus()
        findViewById<RecyclerView>(R.id.recyclerViewDevices).apply {
            // The list starts empty and is filled by setData in onResume. A tapped task is sent as
            // the "routineTask" extra under REQUEST_CODE, which onActivityResult checks for.
            adapter = RoutineTaskAdapter(mutableListOf()) { routineTask ->
                startActivityForResult(Intent(this@RoutineTaskActivity, RoutineTaskDetailActivity::class.java).apply {
                    putExtra("routineTask", routineTask)
                }, REQUEST_CODE)
            }
        }
    }

    private fun initObserver() {
        MeshEngineManager.shared.observeEnginesChanged(
            this,
            onStatusChanged = { _, status ->
                runOnUiThread {
                    // Any value other than the three known states falls to else and is shown like
                    // an error: red icon and a clickable reconnect label.
                    when (status) {
                        MeshState.CONNECT_SUCCESS.value -> {
                            findViewById<AppCompatImageView>(R.id.img_status_indicator).setImageResource(R.drawable.network_indicator_green)
                            findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                                text = getString(R.string.label_connected)
                                // Clearing the listener and clickability makes taps on the label
                                // do nothing; only the error branches wire onStatusIndicatorClick.
                                setOnClickListener(null)
                                isClickable = false
                            }
                        }
                        MeshState.CONNECT_ERROR.value -> {
                            findViewById<AppCompatImageView>(R.id.img_status_indicator).setImageResource(R.drawable.network_indicator_red)
                            findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                                text = getString(R.string.label_reconnect)
                                setOnClickListener(onStatusIndicatorClick)
                                isClickable = true
                            }
                        }
                        MeshState.CONNECTING.value -> {
                            findViewById<AppCompatImageView>(R.id.img_status_indicator).setImageResource(R.drawable.network_indicator_yellow)
                            findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                                text = getString(R.string.label_connecting)
                                setOnClickListener(null)
                                isClickable = false
                            }
                        }
                        else -> {
                            LogUtil.e("network status error")
                            findViewById<AppCompatImageView>(R.id.img_status_indicator).setImageResource(R.drawable.network_indicator_red)
                            findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                                text = getString(R.string.label_reconnect)
                                setOnClickListener(onStatusIndicatorClick)
                                isClickable = true
                            }
                        }
                    }
                }
            },
        )
    }

    /**
     * Initialized when the activity is constructed, before initView runs, so the observer and its
     * branches never see it unset. Each tap asks the engine to connect again.
     */
    private val onStatusIndicatorClick = fun(_: View) {
        MeshEngineManager.shared.mEngine.connectNetwork()
    }

    private fun initConnectStatus() {
        // When not connected, the indicator shows connecting (yellow) and a connection attempt
        // starts at once; later states arrive through the observer.
        if (MeshEngineManager.shared.mEngine.isNetworkConnected()) {
            findViewById<AppCompatImageView>(R.id.img_status_indicator).setImageResource(R.drawable.network_indicator_green)
            findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                text = getString(R.string.label_connected)
                setOnClickListener(null)
                isClickable = false
            }
        } else {
            findViewById<AppCompatImageView>(R.id.img_status_indicator).setImageResource(R.drawable.network_indicator_yellow)
            findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                text = getString(R.string.label_connecting)
                setOnClickListener(null)
                isClickable = false
            }

            MeshEngineManager.shared.mEngine.connectNetwork()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as cancel, leaves this screen open, and onResume reloads the
        // list.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The detail screen's data is passed through unchanged to whoever started this
            // activity.
            setResult(Activity.RESULT_OK, data)
            finish()
            // Right after finish, so no closing animation plays when this screen ends because the
            // detail screen finished with OK.
            overridePendingTransition(0, 0)
            isRoutineTaskDetailActivityBack = true
        }
    }

    override fun onDestroy() {
        // Unregisters the observer added in initObserver, which was registered with this activity.
        MeshEngineManager.shared.removeObserver(this)
        super.onDestroy()

        if (isRoutineTaskDetailActivityBack) {
            overridePendingTransition(0, 0) // back without transition
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including after returning from the detail screen; the load runs on
        // IO and the result is applied on Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val routineTasks = mViewModel.getAllDevices()

            withContext(Dispatchers.Main) {
                // check empty view
                when (routineTasks.isEmpty()) {
                    // Empty result: the list is hidden and the empty-state group shown; the
                    // adapter keeps whatever data it had.
                    true -> {
                        findViewById<RecyclerView>(R.id.recyclerViewDevices).gone()
                        findViewById<Group>(R.id.emptyIconDevices).show()
                    }
                    // Non-empty result: the adapter gets the new tasks before the list is made
                    // visible and the empty group hidden.
                    false -> {
                        (findViewById<RecyclerView>(R.id.recyclerViewDevices).adapter as RoutineTaskAdapter).setData(routineTasks)
                        findViewById<RecyclerView>(R.id.recyclerViewDevices).show()
                        findViewById<Group>(R.id.emptyIconDevices).gone()
                    }
                }
            }
        }
    }

    // From actionbar back click
    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is routed through the normal back handling before the default result is
        // returned.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    companion object {
        /**
         * Value 200 is used both when launching the detail screen and when matching its result.
         */
        const val REQUEST_CODE = 200
    }
}
