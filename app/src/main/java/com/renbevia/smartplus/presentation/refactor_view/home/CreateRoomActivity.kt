/*
 * Lets the user pick a room name from the fixed all_rooms list, narrowed by a search box, and
 * creates that room through CreateRoomViewModel. initView wires the observer, then the list
 * adapter, then the search listener. Tapping a row calls onGroupSelected, which checks for a name
 * clash, shows a dialog and asks the view model to create the group. The view model answers on
 * mAddGroup. On success the activity either opens RoomActivity or returns the room to its caller
 * as a result, then finishes; on failure it hides the dialog and shows a snackbar.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.AnalyticsManager
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_create_room.*

class CreateRoomActivity : BaseActivity(
    R.layout.fragment_create_room,
    AutoCheckLocationType.NEVER, false
), RoomSearchAdapter.OnGroupSelected {

    // Scoped to this activity; its mAddGroup LiveData carries the (success, name) pair that drives
    // initObserver.
    private val mViewModel: CreateRoomViewModel by viewModels()

    // Set in initAdapter; the search listener filters through it, so initAdapter must run before
    // any text change reaches the listener.
    private lateinit var roomAdapter: RoomSearchAdapter

    // Set in initIntent from the "tag" extra, defaulting to "create" when the extra is absent; it
    // decides how a created room is handed on.
    private var tag: String = ""

    @Inject
    lateinit var mAnalyticsManager: AnalyticsManager


    private fun initAdapter() {
        // Keeps the soft keyboard hidden when the screen opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val rooms = resources.getStringArray(R.array.all_rooms).toList()
        val layoutManager = LinearLayoutManager(this)
        recyclerViewFilteredRooms.layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(
            recyclerViewFilteredRooms.context,
            layoutManager.orientation
        )
        recyclerViewFilteredRooms.addItemDecoration(dividerItemDecoration)

        // The activity is both the context and the OnGroupSelected listener, so a tapped row ends
        // up in onGroupSelected.
        roomAdapter = RoomSearchAdapter(this, rooms as ArrayList<String>, this)
        recyclerViewFilteredRooms.adapter = roomAdapter

    }

    private fun initObserver() {
        mViewModel.mAddGroup.observe(this, Observer {
            // first is the creation status and second the room name, exactly as posted by
            // addNewGroup.
            if (it.first) {
                mAnalyticsManager.sendAddRoomEvent(it.second)
                val intentRoom = Intent(this, RoomActivity::class.java)
                intentRoom.putExtra(Constants.KEY_GROUP, it.second)
                intentRoom.putExtra(Constants.KEY_DEVICE_COUNT, 0)
                intentRoom.putExtra(Constants.KEY_DEVICE_CLICK, true)
                // With tag "create", RoomActivity is started for the new room; any other tag makes
                // the same intent this activity's RESULT_OK data for its caller. Either way
                // finish() follows, so this screen closes.
                if (tag == "create") {
                    startActivityForResult(intentRoom, 5001)
                } else setResult(Activity.RESULT_OK, intentRoom)
                FileWrite.instance.save("Room created : " + it.second, FileWrite.Level.INFO)
                finish()
            } else {
                // Only the failure branch hides the progress dialog shown in onGroupSelected; the
                // success branch finishes the activity instead.
                hideDialog()
                Utility.snackBar("Try after some time", container)
                FileWrite.instance.save("Room creation Failed....", FileWrite.Level.INFO)
            }
        })

    }

    override fun initIntent() {
        if (intent.getStringExtra("tag") == null) tag = "create"
        else tag = intent.getStringExtra("tag") as String
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        relative_proxy_indicator.gone()
    }

    fun initListener() {

        editTextSearch.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?, start: Int,
                count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?, start: Int,
                before: Int, count: Int
            ) {

                // Blank or whitespace-only input is passed to the filter as an empty string
                // instead of the raw text.
                if (!Utility.isStringNullOrWhiteSpace(s.toString())) {
                    roomAdapter.filter.filter(s)
                } else {
                    roomAdapter.filter.filter("")
                }
            }
        })

    }

    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("CreateRoomActivity initView")

        // Order matters: initListener uses roomAdapter, which initAdapter creates.
        initObserver()
        initAdapter()
        initListener()
    }


    override fun onGroupSelected(groupName: String) {
        // The name is trimmed only for the clash test against existing groups; addNewGroup
        // receives it as given. On a clash no dialog is shown and no request is sent.
        if (!mViewModel.isNameAlreadyUsed(groupName.trim())) {
            showDialog()
            mViewModel.addNewGroup(groupName)
        } else {
            val errorMessage = getString(R.string.room_name_exists)
            Utility.snackBar(errorMessage, container)
        }
    }


    override fun onSupportNavigateUp(): Boolean {
        // Treats the toolbar up arrow like the back button.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

}
