/*
 * Shows one routine in a RecyclerView as an add-task row, one row per task, and a final row with
 * the routine name. The row count and view types come from the routine's task list, and task rows
 * map adapter position p to list index p - 1. The adapter holds the same RoutineBean it was given,
 * so a name edit or a removeTask call changes that bean directly. Task row clicks and the add-task
 * row start activities for result with request code 1, and the hosting activity is expected to
 * handle that result.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.app.Activity
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.DeviceType
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.setImageByDeviceName
import com.renbevia.smartplus.ext.setImageByGroupName
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.presentation.components.AddEditDialog

/**
 * The delete callback is passed through to the name row and runs only when isNotShowDelete is
 * false.
 */
class RoutineDetailAdapter(private val routineBean: RoutineBean,
                           private val isNotShowDelete: Boolean,
                           private val onDeleteClick: (View) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val ITEM_VIEW_TYPE_ADD_TASK = 1
        const val ITEM_VIEW_TYPE_TASK = 2
        const val ITEM_VIEW_TYPE_ROUTINE_NAME = 3
    }

    /**
     * Returns the task count plus two, one row for add-task and one for the name, read from the
     * TASK constant, which is 2. With three tasks this gives 5 rows: position 0 is add-task,
     * positions 1 to 3 are tasks, and position 4 is the name. An empty list gives 2, the same as 0
     * + 2.
     */
    override fun getItemCount(): Int {
        return if (routineBean.routineTaskList.isEmpty())
            ITEM_VIEW_TYPE_TASK
        else {
            routineBean.routineTaskList.size + ITEM_VIEW_TYPE_TASK
        }
    }

    // First row adds a task, last row holds the routine name, tasks sit in between
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> {
                ITEM_VIEW_TYPE_ADD_TASK
            }
            itemCount - 1 -> {
                ITEM_VIEW_TYPE_ROUTINE_NAME
            }
            else -> {
                ITEM_VIEW_TYPE_TASK
            }
        }
    }

    /**
     * Subtracting one skips the add-task row, so position 1 binds task index 0.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is AddTaskViewHolder -> {
                holder.bind(routineBean.routineTaskList.isEmpty())
            }
            is TaskViewHolder -> {
                holder.bind(routineBean.routineTaskList[position - 1])
            }
            is RoutineNameViewHolder -> {
                holder.bind(routineBean, isNotShowDelete, onDeleteClick)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when(viewType) {
            ITEM_VIEW_TYPE_ADD_TASK -> {
                return AddTaskViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_routine_detail_add_task, parent, false)
                )
            }
            ITEM_VIEW_TYPE_TASK -> {
                return TaskViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_routine_detail_task, parent, false)
                )
            }
            ITEM_VIEW_TYPE_ROUTINE_NAME -> {
                return RoutineNameViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_routine_detail_routine_name, parent, false)
                )
            }
        }

        // A view type not matched above falls back to a task row.
        return TaskViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_routine_detail_task, parent, false)
        )
    }

    class AddTaskViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val imageAddTask = view.findViewById<AppCompatTextView>(R.id.imageAddTask)
        private val line = view.findViewById<View>(R.id.line)

        /**
         * With no tasks the add prompt is shown and the divider is hidden. Once tasks exist, the
         * divider separates this row from the first task instead.
         */
        fun bind(isNoTask: Boolean) {
            if (isNoTask) {
                imageAddTask.show()
                line.gone()
            }
            else {
                imageAddTask.gone()
                line.show()
            }

            // The cast assumes the row was inflated from an Activity context, and request code 1
            // is the value the caller reads in its result handling.
            itemView.setOnClickListener {
                (it.context as Activity).startActivityForResult(
                    Intent(it.context, RoutineTaskActivity::class.java),
                    1)
            }
        }
    }

    class TaskViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val deviceIcon = view.findViewById<AppCompatImageView>(R.id.deviceIcon)
        private val deviceName = view.findViewById<AppCompatTextView>(R.id.deviceName)
        private val deviceStatus = view.findViewById<AppCompatTextView>(R.id.deviceStatus)

        /**
         * Group tasks pick their icon by group name, and single devices pick theirs by device
         * name.
         */
        fun bind(routineTaskBean: RoutineTaskBean) {
            if (routineTaskBean.isGroup)
                deviceIcon.setImageByGroupName(routineTaskBean.deviceName)
            else
                deviceIcon.setImageByDeviceName(routineTaskBean.deviceName)
            deviceName.text = routineTaskBean.deviceName
            // An off task shows only the off text. An on task builds text such as "on, brightness:
            // 80%, color:  ⬤" for HSL devices, or ends with the cct value for other types.
            val status: CharSequence = if (routineTaskBean.isOff)
                deviceStatus.context.getString(R.string.turn_off)
            else {
                var statusString = deviceStatus.context.getString(R.string.turn_on) + ", "
                statusString += deviceStatus.context.getString(R.string.brightness) + ": " + routineTaskBean.lightness + "%, "
                statusString += (if (routineTaskBean.deviceType == DeviceType.DEVICE_TYPE_HSL)
                    deviceStatus.context.getString(R.string.color)
                else
                    deviceStatus.context.getString(R.string.temperatures)
                        ) + ": "

                if (routineTaskBean.deviceType == DeviceType.DEVICE_TYPE_HSL) {
                    statusString += " ⬤"
                    // Tint the trailing dot with the task's color
                    SpannableStringBuilder(statusString).apply {
                        // The span covers only the last character, the dot, so the rest of the
                        // text keeps the default color.
                        setSpan(
                            ForegroundColorSpan(routineTaskBean.color),
                            statusString.length - 1, statusString.length, 0
                        )
                    }
                }
                else {
                    "$statusString ${routineTaskBean.cct}"
                }
            }
            deviceStatus.text = status

            // The whole task is put in the intent under the key "routineTask" so the detail screen
            // can edit it.
            itemView.setOnClickListener {
                (it.context as Activity).startActivityForResult(
                    Intent(it.context, RoutineTaskDetailActivity::class.java).apply {
                        putExtra("routineTask", routineTaskBean)
                    },
                    1)
            }
        }
    }

    class RoutineNameViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val name = view.findViewById<AppCompatTextView>(R.id.name)
        private val delete = view.findViewById<AppCompatTextView>(R.id.delete)
        private val editName = view.findViewById<ConstraintLayout>(R.id.editName)

        /**
         * Binds the name row, opens an edit dialog from the editName area, and wires the delete
         * button.
         */
        fun bind(routineBean: RoutineBean, isNotShowDelete: Boolean, onDeleteClick: (View) -> Unit) {
            name.text = routineBean.routineName

            editName.setOnClickListener { view ->
                val dialog =
                    AddEditDialog.newInstance(
                        view.context.getString(R.string.title_edit_routine_name),
                        routineBean.routineName
                    )
                dialog.setDialogDelegate(object : AddEditDialog.EditNameDialogDelegate {
                    override fun onCancelClicked() {
                    }

                    // The new name is written to both the label and the shared bean, so the
                    // adapter's routine holds it without a rebind.
                    override fun onSaveClicked(name: String, dialogFragment: DialogFragment) {
                        this@RoutineNameViewHolder.name.text = name
                        routineBean.routineName = name
                        dialog.dismiss()
                    }
                })
                // Limits the edited name to 25 characters.
                dialog.setTextMaxLength(25)
                dialog.show(
                    (view.context as FragmentActivity).supportFragmentManager,
                    AddEditDialog::class.java.simpleName
                )
            }

            // Visibility is changed only to show the button; when deletion is hidden, the button
            // keeps whatever state the layout gives it.
            if (!isNotShowDelete) {
                delete.show()
                delete.setOnClickListener {
                    onDeleteClick(it)
                }
            }
        }
    }

    /**
     * Removes the task at an adapter position and ignores the add-task and name rows. Position 2
     * removes list index 1.
     */
    fun removeTask(position: Int) {
        if (position == 0 || position == itemCount - 1)
            return
        routineBean.routineTaskList.removeAt(position - 1)
        notifyItemRemoved(position)
        // When the last task is removed, row 0 is rebound so the add prompt reappears and the
        // divider hides.
        if (routineBean.routineTaskList.isEmpty())
            notifyItemChanged(0)
    }
}
