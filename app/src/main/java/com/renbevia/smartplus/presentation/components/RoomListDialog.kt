/*
 * Shows a dialog that lists rooms, so the user can pick a different room or group or ask to add a
 * new one. The room names arrive as a fragment argument built by newInstance, with the current
 * group taken out. onViewCreated reads them and hands them to a RoomListAdapter. The adapter calls
 * back through onGroupSelected. Both that choice and the add-room button go to a
 * MoveRoomDialogDelegate, which gets this dialog as a parameter; neither action closes the dialog
 * itself.
 */
package com.renbevia.smartplus.presentation.components

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R

class RoomListDialog : DialogFragment(), RoomListAdapter.OnGroupSelected {

    private lateinit var cancelButton: Button
    private lateinit var addRoomButton: Button
    private lateinit var recyclerViewRoomList: RecyclerView
    private var mContext: Context? = null
    private var mDialogDelegate: MoveRoomDialogDelegate? = null
    private lateinit var roomAdapter: RoomListAdapter
    private lateinit var mRoomList: ArrayList<String>

    interface MoveRoomDialogDelegate {
        fun addRoomCLicked(dialog: DialogFragment)
        fun onGroupselected(groupName: String, dialog: DialogFragment?)
    }

    /**
     * Needs recyclerViewRoomList and mRoomList to be set first, so it must run after the lookups
     * in onViewCreated. Otherwise the lateinit properties throw.
     */
    fun initView() {
        val layoutManager = LinearLayoutManager(context)
        recyclerViewRoomList.layoutManager = layoutManager
        val itemDecoration = DividerItemDecoration(
            recyclerViewRoomList.context,
            layoutManager.orientation
        )
        recyclerViewRoomList.addItemDecoration(itemDecoration)
        roomAdapter = RoomListAdapter(context, mRoomList, this)
        recyclerViewRoomList.adapter = roomAdapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // The delegate is picked up on its own only when the host context implements the
        // interface. Otherwise setDialogDelegate must be called, or clicks are silently ignored.
        if (context is MoveRoomDialogDelegate) {
            setDialogDelegate(context)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.room_list_dialog, container, false)
    }

    /**
     * Passes this dialog along so the delegate can decide whether to dismiss it.
     */
    override fun onGroupSelected(groupName: String) {
        mDialogDelegate?.onGroupselected(groupName, this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        cancelButton = view.findViewById(R.id.btn_cancel)
        addRoomButton = view.findViewById(R.id.btn_add_room)
        recyclerViewRoomList = view.findViewById(R.id.recyclerViewRoomsList)
        // Throws if the fragment was created without the "roomList" argument, that is, not through
        // newInstance.
        mRoomList = arguments?.getStringArrayList("roomList")!!

        initView()

        cancelButton.setOnClickListener {
            dismiss()
        }

        addRoomButton.setOnClickListener {
            mDialogDelegate?.addRoomCLicked(this)
        }
    }

    fun setDialogDelegate(dialogDelegate: MoveRoomDialogDelegate) {
        mDialogDelegate = dialogDelegate
    }

    companion object {
        fun newInstance(roomList: List<String>, currentGroup: String): RoomListDialog {
            // The current group is left out of the choices
            val choices = ArrayList(roomList)
            // Only the first matching entry is removed, and nothing is removed when currentGroup
            // is absent. For example, ["Kitchen", "Hall"] with "Hall" gives ["Kitchen"].
            choices.remove(currentGroup)
            val bundle = Bundle()
            bundle.putStringArrayList("roomList", choices)

            val fragment = RoomListDialog()
            fragment.arguments = bundle
            return fragment
        }
    }
}
