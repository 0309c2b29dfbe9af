/*
 * Screen for adding or editing one routine, chosen by the mode stored in the view model.
 * initIntent copies the mode and routine from the launching intent into the view model, and
 * initView reads them to set the title and build the task list adapter. The view model's
 * routineBean is shared by the adapter, the name and task checks, and the save calls. Task results
 * come back through onActivityResult and are merged into the view model. A toolbar indicator
 * follows the mesh network state, and leaving with unsaved changes asks for confirmation.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.LogUtil

class RoutineDetailActivity : BaseActivity(
    R.layout.activity_routine_detail,
    BaseActivity.AutoCheckLocationType.CHECKING_WHEN_DEVICE_EXIST
) {

    companion object {
        /**
         * onActivityResult acts only on results with this request code; any other code is ignored.
         */
        const val REQUEST_CODE = 1
    }

    private val mViewModel: RoutineDetailViewModel by viewModels()
    /**
     * Assigned in initView before the touch helper is attached, because the swipe callback reads
     * its itemCount.
     */
    private lateinit var mRoutineDetailAdapter: RoutineDetailAdapter

    override fun initIntent() {
        intent.let { intent ->
            intent.getStringExtra("routineMode")?.also {
                // A null or empty extra leaves the view model's existing mode unchanged.
                if (!TextUtils.isEmpty(it)) mViewModel.routineMode = it
            }

            // If the extra is missing, the view model keeps whatever routineBean it already holds.
            intent.getParcelableExtra<RoutineBean>("routineBean")?.also {
                mViewModel.routineBean = it
            }
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setDisplayHomeAsUpEnabled(true)
        }

        // Only the add-mode branch sets this, so it stays false in update mode. The adapter gets
        // the value it has once switchModeVoid returns.
        var isAddRoutine = false
        mViewModel.switchModeVoid(
            { // Add routine mode
                findViewById<AppCompatTextView>(R.id.textViewNameTitle).text =
                    getString(R.string.preset_add_title)
                isAddRoutine = true
            },
            { // Update routine mode
                findViewById<AppCompatTextView>(R.id.textViewNameTitle).text =
                    getString(R.string.preset_update_title)
            }
        )

        // The observer is registered before the first status is drawn. initConnectStatus then
        // shows the current state and starts a connection if there is none.
        initObserver()
        initConnectStatus()

        // setup view (RecyclerView)
        mRoutineDetailAdapter =
            RoutineDetailAdapter(mViewModel.routineBean, isAddRoutine) {
                if (nameIsEmpty()) {
                    Toast.makeText(
                        this,
                        getString(R.string.preset_name_not_provided),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                } else mViewModel.handlePresetInfo(3) { finish() }
            }

        findViewById<RecyclerView>(R.id.recyclerViewRoutineDetails).adapter =
            mRoutineDetailAdapter

        val itemTouchHelper =
            ItemTouchHelper(object : ItemTouchHelper.Callback() {
                // With 5 rows, only positions 1 to 3 can be swiped left; rows 0 and 4 get no swipe
                // flag. The drag flags are 0, so rows can never be dragged.
                override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ): Int {
                    // the first and the last row cannot be swiped away
                    return makeMovementFlags(
                        0,
                        if (viewHolder.adapterPosition != 0 && viewHolder.adapterPosition != mRoutineDetailAdapter.itemCount - 1)
                            ItemTouchHelper.LEFT else 0
                    )
                }

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // Reordering is not supported; returning false ignores any move.
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                    val position = viewHolder.adapterPosition
                    // The adapter removes the swiped row itself; the activity keeps no separate
                    // copy of the list.
                    mRoutineDetailAdapter.removeTask(position)
                }

            })
        itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerViewRoutineDetails))
    }

    /**
     * Attached to the status button only in the error and unknown states, so tapping it retries
     * the connection.
     */
    private val onStatusIndicatorClick: (View) -> Unit = {
        MeshEngineManager.shared.mEngine.connectNetwork()
    }

    private fun initConnectStatus() {
        // The connected and connecting looks match the observer's. Unlike the observer, this
        // branch also starts connectNetwork when the network is down.
        if (MeshEngineManager.shared.mEngine.isNetworkConnected()) {
            findViewById<AppCompatImageView>(R.id.img_status_indicator).apply {
                setImageResource(R.drawable.network_indicator_green)
            }
            findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                text = getString(R.string.label_connected)
                setOnClickListener(null)
                isClickable = false
            }
        } else {
            findViewById<AppCompatImageView>(R.id.img_status_indicator).apply {
                setImageResource(R.drawable.network_indicator_yellow)
            }
            findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                text = getString(R.string.label_connecting)
                setOnClickListener(null)
                isClickable = false
            }
            MeshEngineManager.shared.mEngine.connectNetwork()
        }
    }

    /**
     * The callback switches to the UI thread so the views can be updated whatever thread the
     * engine calls from.
     */
    private fun initObserver() {
        MeshEngineManager.shared.observeEnginesChanged(
            this,
            onStatusChanged = { _, status ->
                this.runOnUiThread {
                    if (status == MeshState.CONNECT_SUCCESS.value) {
                        findViewById<AppCompatImageView>(R.id.img_status_indicator).apply {
                            setImageResource(R.drawable.network_indicator_green)
                        }
                        findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                            text = getString(R.string.label_connected)
                            setOnClickListener(null)
                            isClickable = false
                        }
                    } else if (status == MeshState.CONNECT_ERROR.value) {
                        findViewById<AppCompatImageView>(R.id.img_status_indicator).apply {
                            setImageResource(R.drawable.network_indicator_red)
                        }
                        findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                            text = getString(R.string.label_reconnect)
                            setOnClickListener(onStatusIndicatorClick)
                            isClickable = true
                        }
                    } else if (status == MeshState.CONNECTING.value) {
                        findViewById<AppCompatImageView>(R.id.img_status_indicator).apply {
                            setImageResource(R.drawable.network_indicator_yellow)
                        }
                        findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                            text = getString(R.string.label_connecting)
                            setOnClickListener(null)
                            isClickable = false
                        }
                    } else {
                        LogUtil.e("network status error")
                        findViewById<AppCompatImageView>(R.id.img_status_indicator).apply {
                            setImageResource(R.drawable.network_indicator_red)
                        }
                        findViewById<AppCompatTextView>(R.id.btn_status_indicator).apply {
                            text = getString(R.string.label_reconnect)
                            setOnClickListener(onStatusIndicatorClick)
                            isClickable = true
                        }
                    }
                }
            }
        )
    }

    /**
     * A name made only of whitespace counts as empty; for example, "   " trims to "" and fails the
     * check.
     */
    private fun nameIsEmpty(): Boolean {
        mViewModel.routineBean.routineName.let {
            return (it as CharSequence).trim().isEmpty()
        }
    }

    /**
     * The name is checked before the task list, so only one toast shows; the first failing check
     * returns without saving.
     */
    private fun addOrSave() {
        if (nameIsEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.preset_name_not_provided),
                Toast.LENGTH_SHORT
            ).show()
            return
        } else if (mViewModel.routineBean.routineTaskList.isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.routine_no_device_selected),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Add mode passes 1 and update mode passes 2 to handlePresetInfo. In both, the screen
        // closes from the completion callback, not right away.
        mViewModel.switchModeVoid(
            { // Add routine mode
                mViewModel.handlePresetInfo(1) { finish() }
            },
            { // Update routine mode
                mViewModel.handlePresetInfo(2) { finish() }
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The non-null assertion throws if an OK result arrives without the
                    // routineTaskBean extra. The view model either adds the task or updates an
                    // existing one.
                    mViewModel.addOrUpdateRoutineTask(data?.getParcelableExtra<RoutineTaskBean>("routineTaskBean")!!)

                    // notify data set changed
                    findViewById<RecyclerView>(R.id.recyclerViewRoutineDetails).adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onBackPressed() {
        // If the routine is not marked as changed, the screen closes without asking.
        if (!mViewModel.routineBeanIsUpdate) finish()
        else ConfirmationDialog.newInstance("", getString(R.string.routine_back)).apply {
            setDialogDelegate(
                object : ConfirmationDialog.ConfirmationDialogDelegate {
                    override fun onNoClicked() {
                        finish()
                    }

                    // The dialog's Yes button saves. If validation fails, addOrSave shows a toast
                    // and the screen stays open.
                    override fun onYesClicked() {
                        addOrSave()
                    }
                }
            )
        }.show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation goes through the same back logic, so it shows the same unsaved-changes
        // prompt.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.mark_as_confirm_menu, menu)
        // Returning true shows the inflated confirm item in the action bar.
        return true
    }

    override fun onDestroy() {
        // The observer is removed before super so status callbacks stop updating this activity's
        // views.
        MeshEngineManager.shared.removeObserver(this)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.mark_as_confirm -> {
                // The confirm item uses the same validated save path as the back dialog's Yes
                // button.
                addOrSave()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}
