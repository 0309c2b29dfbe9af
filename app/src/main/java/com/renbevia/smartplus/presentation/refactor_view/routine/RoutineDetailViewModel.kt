/*
 * Holds the routine being edited on a detail screen and stores it in the default shared
 * preferences as a JSON array of RoutineBean, under a key tied to the current mesh network. Task
 * edits change routineBean in memory through addOrUpdateRoutineTask. handlePresetInfo then reads
 * the stored array on an IO coroutine, adds, replaces or removes the routine by uuid, and writes
 * the array back through saveData. Finally it calls the caller's callback on the main thread.
 * routineMode decides which of two callbacks switchModeVoid runs.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RoutineDetailViewModel(application: Application): AndroidViewModel(application) {

    /**
     * The routine held in memory while editing. handlePresetInfo writes this object into the
     * stored list.
     */
    var routineBean: RoutineBean = RoutineBean()
    /**
     * Both addOrUpdateRoutineTask and handlePresetInfo set this to true, and nothing here sets it
     * back to false.
     */
    var routineBeanIsUpdate: Boolean = false
    var routineKey = "RoutineList_"
    var routineMode = ADD_ROUTINE

    init {
        // Routines are stored per mesh network, so the key gets the network name appended
        MeshEngineManager.shared.mEngine.currentNetwork { _, name ->
            if (name.isNotEmpty()) {
                // When the name is empty, the key stays the bare prefix.
                routineKey += name
            }
        }
    }

    //region routineMode
    fun switchModeVoid(addVoid: () -> Unit, updateVoid: () -> Unit) {
        // A mode other than the two constants runs neither callback.
        when (routineMode) {
            ADD_ROUTINE -> addVoid()
            UPDATE_ROUTINE -> updateVoid()
        }
    }
    //endregion

    fun addOrUpdateRoutineTask(routineTaskBean: RoutineTaskBean) {
        routineBeanIsUpdate = true
        var updateIndex = -1
        val routineBean = this.routineBean
        // Tasks are matched by deviceName and the first match is replaced. For example, a new task
        // for device name X overwrites the existing task for X instead of being appended.
        for (i in routineBean.routineTaskList.indices) {
            if (routineBean.routineTaskList[i].deviceName == routineTaskBean.deviceName) {
                updateIndex = i
                break
            }
        }

        if (updateIndex != -1) {
            routineBean.routineTaskList[updateIndex] = routineTaskBean
        } else {
            routineBean.routineTaskList.add(routineTaskBean)
        }
    }

    fun handlePresetInfo(dataOperateType: Int, saveOrUpdate: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            routineBeanIsUpdate = true
            val spf = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
            val routineList = spf.getString(routineKey, "")
            // With nothing stored, a one-item list holding routineBean is saved, whatever
            // dataOperateType is.
            if (routineList.isNullOrEmpty()) {
                saveData(Gson().toJson(arrayListOf(routineBean)))
            } else {
                val list = try {
                    val routineBeanList: MutableList<RoutineBean> = ArrayList()
                    val gson = Gson()
                    JsonParser.parseString(routineList).asJsonArray.forEach {
                        routineBeanList.add(gson.fromJson(it, RoutineBean::class.java))
                    }
                    routineBeanList
                } catch (e: Exception) {
                    LogUtil.e(e)
                    null
                }

                if (list != null) {
                    when (dataOperateType) {
                        DATA_OPERATE_TYPE_ADD_DATA -> {
                            list.add(routineBean)
                            saveData(Gson().toJson(list))
                        }
                        DATA_OPERATE_TYPE_UPDATE_DATA -> {
                            // Update and remove find the stored entry by matching uuid with the
                            // routine in memory.
                            val index =
                                list.indexOfFirst { it.uuid == routineBean.uuid }
                            list[index] = routineBean
                            saveData(Gson().toJson(list))
                        }
                        DATA_OPERATE_TYPE_REMOVE_DATA -> {
                            val index =
                                list.indexOfFirst { it.uuid == routineBean.uuid }
                            list.removeAt(index)
                            saveData(Gson().toJson(list))
                        }
                    }
                }
            }
            // The callback runs on the main thread, after saveData has been called for any write.
            withContext(Dispatchers.Main) {
                saveOrUpdate()
            }
        }
    }

    private fun saveData(data: String): Unit {
        val spf = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        // apply() changes the in-memory preferences at once and writes them to disk in the
        // background.
        spf.edit().putString(routineKey, data).apply()
    }

    companion object {
        /**
         * Values for handlePresetInfo's dataOperateType. When a stored list exists, any other
         * value leaves it unchanged.
         */
        const val DATA_OPERATE_TYPE_ADD_DATA = 1
        const val DATA_OPERATE_TYPE_UPDATE_DATA = 2
        const val DATA_OPERATE_TYPE_REMOVE_DATA = 3

        const val ADD_ROUTINE = "ADD_ROUTINE"
        const val UPDATE_ROUTINE = "UPDATE_ROUTINE"
    }
}
