/*
 * Stores presets as a JSON array in default shared preferences, under a key that ends with the
 * current mesh network name, and exposes the stored list through LiveData. It also sends
 * brightness, HSL, CTL and on/off commands to lights through the shared mesh engine. presetMode
 * chooses which screen callback runs, and presetUuid names the entry that an update changes.
 * Preference reads and writes run on the IO dispatcher, while LiveData values and callbacks are
 * set back on Main.
 */
package com.renbevia.smartplus.presentation.refactor_view.preset

import android.app.Application
import android.widget.FrameLayout
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.data.DeviceType
import com.renbevia.smartplus.data.PresetBean
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import java.util.ArrayList
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PresetViewModel(application: Application) : AndroidViewModel(application) {
    val addPreset = "ADD_PRESET"
    val updatePreset = "UPDATE_PRESET"
    /**
     * Set by generateIndicatorParameter and kept so the last computed tab width can be read later.
     */
    var indicatorWidth = 0
    val mList: MutableLiveData<List<RoutineBean>> by lazy {
        MutableLiveData<List<RoutineBean>>()
    }

    /**
     * Supplies the name returned by getPresetName; when it is unset, that method returns null.
     */
    var presetNameCallback: (() -> String)? = null

    /**
     * switchModelVoid compares this against addPreset and updatePreset; any other value runs
     * neither callback.
     */
    var presetMode = addPreset
    /**
     * Update requests (isType 2) look up the stored entry by this value, not by the uuid of the
     * passed bean.
     */
    var presetUuid = ""
    var mGroupName = ""
    /**
     * Default bean with a fresh random UUID and an empty device list.
     */
    var presetBean = PresetBean(UUID.randomUUID().toString(), "", 0, 0, 100, ArrayList())

    /**
     * init appends the network name, so each mesh network gets its own saved list; every read and
     * write goes through this key.
     */
    var routineKey = "RoutineList_"
    /**
     * Replaces the whole stored list, and apply() writes it to disk asynchronously.
     */
    fun saveData(mlist: String) {
        val perferences = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        val editor = perferences.edit()
        editor.putString(routineKey, mlist)
        editor.apply()
    }

    fun generateIndicatorParameter(tabsWidth: Int, tabCount: Int, indicatorParams: FrameLayout.LayoutParams):
        FrameLayout.LayoutParams {
        // Integer division: a width of 1000 over 3 tabs gives 333, and a tabCount of zero throws
        // ArithmeticException.
        indicatorWidth = tabsWidth / (tabCount)
        indicatorParams.width = (
            indicatorWidth
            )
        return indicatorParams
    }

    fun getAllDevices(): List<String> = MeshEngineManager.shared.mEngine.getAllDevices()

    /**
     * A missing or empty value posts an empty list, while unreadable JSON posts null, so observers
     * must handle both cases.
     */
    fun getPresetInfo() {
        viewModelScope.launch(Dispatchers.IO) {
            val perferences = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)

            val data = perferences.getString(routineKey, "")
            if (data.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    mList.value = arrayListOf()
                }
            } else {
                var list: MutableList<RoutineBean>? = null
                try {
                    list = ArrayList()

                    val gson = Gson()
                    // A value that is not a JSON array throws here, and the catch below turns that
                    // into a null list.
                    val jsonArray = JsonParser.parseString(data).asJsonArray

                    for (jsonElement in jsonArray) {
                        val model = gson.fromJson(jsonElement, RoutineBean::class.java)
                        list.add(model)
                    }
                } catch (ex: Exception) {
                    LogUtil.e(ex)
                    list = null
                }

                withContext(Dispatchers.Main) {
                    mList.value = list
                }
            }
        }
    }

    fun getPresetName(): String? {
        return presetNameCallback?.invoke()
    }

    /**
     * isType 1 appends, 2 updates and 3 deletes; other values change nothing. When nothing is
     * stored yet, presetBean becomes the only entry whatever isType is.
     */
    fun handlePresetInfo(isType: Int, presetBean: PresetBean, saveOrUpdate: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val perferences = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)

            val data = perferences.getString(routineKey, "")
            val set = arrayListOf<PresetBean>()

            if (!data.isNullOrEmpty()) {
                var list: MutableList<PresetBean>? = null
                try {
                    list = ArrayList()

                    val gson = Gson()
                    val jsonArray = JsonParser.parseString(data).asJsonArray

                    for (jsonElement in jsonArray) {
                        val model = gson.fromJson(jsonElement, PresetBean::class.java)
                        list.add(model)
                    }
                } catch (ex: Exception) {
                    LogUtil.e(ex)
                    list = null
                }

                // If parsing failed, list is null, nothing is written, and the callback below
                // still runs.
                list?.let { it ->
                    when (isType) {
                        1 -> {
                            it.add(presetBean)
                            saveData(Gson().toJson(it))
                        }
                        2 -> {
                            // Only the first entry whose uuid matches presetUuid is changed and
                            // its own uuid is kept; if none matches, the list is written back
                            // unchanged.
                            it.filter { it.uuid == presetUuid }.getOrNull(0)?.apply {
                                this.color = presetBean.color
                                this.lightness = presetBean.lightness
                                this.presetName = presetBean.presetName
                                this.saturation = presetBean.saturation
                                this.deviceList = presetBean.deviceList
                            }

                            saveData(Gson().toJson(it))
                        }
                        3 -> {
                            // Only the first entry with a matching uuid is removed, and nothing is
                            // written if there is none.
                            val removeIndex = it.indexOfFirst { it.uuid == presetBean.uuid }
                            if (removeIndex != -1) {
                                it.removeAt(removeIndex)
                                saveData(Gson().toJson(it))
                            }
                        }
                    }
                }
            } else {
                set += presetBean
                saveData(Gson().toJson(set))
            }

            // Runs on Main after every path, including ones that saved nothing.
            withContext(Dispatchers.Main) {
                saveOrUpdate.invoke()
            }
        }
    }

    fun onChangeBrightness(componentName: String, lightness: Int) {
        if (componentName.isEmpty()) return
        // Mesh level is half the percentage, never below 1
        val t = (lightness * 0.5).toInt()
        // For example, lightness 100 sends 50, and lightness 1 becomes 0, which is raised to 1.
        MeshEngineManager.shared.mEngine.setBrightness(componentName, if (t < 1) 1 else t)
    }

    /**
     * A task marked off only sends switch-off. Otherwise a lightness of 80 gives a level of 40. A
     * group first gets that unclamped level and then a 100 ms pause. After that, the device type
     * picks the command, with the level clamped to at least 1.
     */
    suspend fun checkAndCalculateColor(routineTaskBean: RoutineTaskBean) {
        if (routineTaskBean.deviceName.isEmpty()) return
        if (routineTaskBean.isOff) {
            MeshEngineManager.shared.mEngine.setOnOff(routineTaskBean.deviceName, Constants.KEY_SWITCH_OFF)
        } else {
            var t = (routineTaskBean.lightness * 0.5).toInt()
            if (routineTaskBean.isGroup) {
                MeshEngineManager.shared.mEngine.setBrightness(
                    routineTaskBean.deviceName,
                    t
                )
                // Spaces the group brightness command apart from the type-specific command that
                // follows.
                delay(100)
            }

            when (routineTaskBean.deviceType) {
                DeviceType.DEVICE_TYPE_HSL -> {
                    val colors = FloatArray(3)
                    // colorToHSL gives hue in degrees from 0 to 360, which is truncated to an Int;
                    // saturation comes from the bean unchanged.
                    ColorUtils.colorToHSL(routineTaskBean.color, colors)
                    MeshEngineManager.shared.mEngine.setHSL(
                        routineTaskBean.deviceName,
                        colors[0].toInt(),
                        routineTaskBean.saturation,
                        if (t < 1) 1 else t
                    )
                }
                DeviceType.DEVICE_TYPE_CTL -> {
                    MeshEngineManager.shared.mEngine.setCTL(
                        routineTaskBean.deviceName,
                        if (t < 1) 1 else t,
                        routineTaskBean.cct
                    )
                }
                DeviceType.DEVICE_TYPE_LIGHT_DIMMABLE -> {
                    // A dimmable group already got its brightness above, so it is not sent again.
                    if (!routineTaskBean.isGroup) {
                        MeshEngineManager.shared.mEngine.setBrightness(
                            routineTaskBean.deviceName,
                            if (t < 1) 1 else t
                        )
                    }
                }
                DeviceType.DEVICE_TYPE_SWITCH -> MeshEngineManager.shared.mEngine.setOnOff(
                    routineTaskBean.deviceName,
                    Constants.KEY_SWITCH_ON
                )

                else -> {}
            }
        }
    }

    fun performRoutine(routine: RoutineBean) {
        if (routine.routineTaskList.isEmpty()) return
        // Tasks run one after another with 100 ms between them, and the loop stops if the view
        // model is cleared.
        viewModelScope.launch(Dispatchers.Default) {
            routine.routineTaskList.forEach { task ->
                checkAndCalculateColor(task)
                delay(100)
            }
        }
    }

    fun startTracking() {
        MeshEngineManager.shared.mEngine.startTracking()
    }

    fun stopTracking() {
        MeshEngineManager.shared.mEngine.stopTracking()
    }

    fun switchModelVoid(addVoid: () -> Unit, updateVoid: () -> Unit) {
        when (presetMode) {
            addPreset -> {
                addVoid.invoke()
            }
            updatePreset -> {
                updateVoid.invoke()
            }
        }
    }

    /**
     * Runs after the property initializers, so routineKey already holds its base value. An empty
     * network name leaves the base key in use.
     */
    init {
        MeshEngineManager.shared.mEngine.currentNetwork { _, name ->
            if (name.isNotEmpty()) {
                routineKey += name
            }
        }
    }
}
