/*
 * Receives cloud commands for mesh lights and carries them out through the shared mesh engine, the
 * cloud device API and the local device database. A batch command is matched against mesh groups
 * by checkForAllGroup and then sent as spaced group actions or device by device, and one answer
 * for the whole batch follows. Single commands are gathered for a two-second window, and
 * processCommands flushes them either as group actions or one by one through the queue. Several
 * writes and every read finish in mesh callbacks (hslComponent, onCtlComponent,
 * onLightnessComponent, onOffComponent). These callbacks share mutable fields with the senders:
 * mCRequest holds the request being worked, pendingRequestCommand the command a callback may
 * answer, requestDeviceName the target of a follow-up send, and mIsCommandArrived a one-shot gate
 * that lets only the first callback after a command act. Each callback reads these fields as they
 * stand when it runs.
 */
package com.renbevia.smartplus.cloud

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.os.Handler
import co.yonomi.thincloud.tcsdk.cq.CommandHandler
import co.yonomi.thincloud.tcsdk.thincloud.models.Command
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.api.model.CRequest
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_GENERIC_ON_OFF_SERVER
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_CTL
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_DIMMABLE
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshEngine
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.Utility
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayDeque
import java.util.Queue
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import timber.log.Timber

/**
 * Subclass of the SDK's CommandHandler. onEventReceived is the entry point for each incoming
 * command, and onEventProcessed hands back a command once its state and response are set. Every
 * field below is a plain member shared by the senders, the posted blocks and the mesh callbacks.
 */
class YonomiMeshCommandHandler2 : CommandHandler() {
    /**
     * Set while a countdown is pending. executeCommand checks it before cancelling, which also
     * keeps it from touching countDownTimer before startTimer has first assigned it.
     */
    private var isTimerActive: Boolean = false
    /**
     * Commands from single-command events gathered during the current two-second window.
     * processCommands reads the list and then clears it.
     */
    var amazonList: ArrayList<MultiCustom> = ArrayList()
    /**
     * Per-device items handed over by processCommands. Each run of processQueue drains it
     * completely.
     */
    var queue: Queue<MultiCustom> = ArrayDeque()
    /**
     * Replaced on every startTimer call. It is lateinit, so it must not be read before the first
     * call.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * The request of the command parsed most recently. The mesh callbacks read it to decide what
     * to send. It is lateinit, so reading it before any command has set it throws.
     */
    lateinit var mCRequest: CRequest
    /**
     * Copy of pendingRequestCommand's request that a callback edits with a read or computed value
     * before answering that command.
     */
    lateinit var mPendingCRequest: CRequest
    /**
     * Last command received, stored whatever its state or name.
     */
    var mCommand: Command? = null
    /**
     * The command that a mesh callback answers, or whose device ID it updates in the cloud. It is
     * set by executeQueueCommands and by the group hue-only and saturation-only paths.
     */
    var pendingRequestCommand: Command? = null
    /**
     * Target of a callback's follow-up mesh send. A callback sends only while this is non-null,
     * and it clears it afterwards.
     */
    var requestDeviceName: String? = null
    /**
     * One-shot gate. It is raised when a command starts and cleared by the first callback that
     * acts, or by any sender that needs no callback follow-up. After that, later callbacks return
     * without effect.
     */
    var mIsCommandArrived = false
    var mIsDeltaCommand = false
    /**
     * When true, onCtlComponent takes the request's temperature as an absolute value rather than a
     * percentage change.
     */
    var mIsUpdateCommand = false
    /**
     * Marks the pending command as a get_state read, so onOffComponent answers it instead of
     * switching the light.
     */
    var mIsGETCommand = false
    /**
     * Gap in milliseconds added to masterDelay after each posted group action.
     */
    var delayTime = 250
    /**
     * Size of the current batch. The batch answer is posted batchCommandCount × 100 ms later, so 4
     * sub-commands give 400 ms.
     */
    var batchCommandCount = 0
    /**
     * Running offset in milliseconds for the next posted group action. It is reset to 0 at the
     * start of each batch and of each group flush.
     */
    var masterDelay = 0


    /**
     * Only commands in state PENDING whose name is not _update are handled; any other command is
     * stored in mCommand and otherwise ignored. A batch_command carries its sub-commands as a JSON
     * array under "commands". Every other command goes to executeCommand and the two-second
     * gathering window.
     */
    @SuppressLint("CheckResult")
    override fun onEventReceived(command: Command?) {
        Timber.d("ICommandHandlerReceived command: ${command?.commandId()} command:$command")
        mCommand = command
        if (command != null && command.state() == "PENDING" && command.name() != "_update") {
            if (command?.name() == "batch_command") {
                // The outer batch command gets one answer, sent after every sub-command has been
                // given its own.
                val localCommand = command.respond()
                val commands: Array<Command> = Gson().fromJson(command.request().get("commands"), Array<Command>::class.java)
                val dataArray = checkForAllGroup(commands)
                batchCommandCount = commands.size
                // Group actions of this batch are spaced starting from 0 ms.
                masterDelay = 0
                if (dataArray.size > 0) {
                    // The all-devices group replaces every other name, so the whole mesh receives
                    // a single set of actions.
                    if (dataArray.contains("SYLVANIA_ALL_DEVICE_GROUP")) {
                        executeBatchCommandWithGroup(commands[0], "SYLVANIA_ALL_DEVICE_GROUP")
                    } else {
                        // Each entry is either a group name or a device name, and both kinds are
                        // passed as the target. Every target is sent the values of the first
                        // sub-command only.
                        for (groupName in dataArray) {
                            executeBatchCommandWithGroup(commands[0], groupName)
                        }
                    }

                    // Response all Batch commands
                    for (i in commands.indices) {
                        // Each sub-command is answered with its own requested data, not with
                        // device state read back from the mesh.
                        commands[i] = completeBatchCommands(commands[i])
                    }
                    val jsonObject = JsonObject()
                    // Handler() binds to the calling thread's Looper, so this block runs on that
                    // thread 100 ms per sub-command later; 3 sub-commands give 300 ms. Group
                    // actions posted with larger delays may still be pending at that point.
                    Handler().postDelayed({
                        jsonObject.add("commands", Gson().toJsonTree(commands))
                        localCommand.response(Command.Response().result(jsonObject))
                        localCommand.state("completed")
                        onEventProcessed(localCommand)
                    }, (batchCommandCount * 100).toLong())
                } else {
                    for (i in commands.indices) {
                        // Each sub-command gets its own database lookup and BatchCommandConsumer,
                        // and executeBatchCommand returns its answer without waiting for either.
                        commands[i] = executeBatchCommand(commands[i])
                    }
                    val jsonObject = JsonObject()
                    Handler().postDelayed({
                        jsonObject.add("commands", Gson().toJsonTree(commands))
                        localCommand.response(Command.Response().result(jsonObject))
                        localCommand.state("completed")
                        onEventProcessed(localCommand)
                    }, (batchCommandCount * 100).toLong())
                }
            } else {
                executeCommand(command)
            }
        }
    }

    /**
     * Returns an already completed answer at once, and the device work follows afterwards. The
     * database lookup inside Observable.just runs on the calling thread when the chain is built,
     * because just takes a ready value. Only the delivery of the result to BatchCommandConsumer,
     * 100 ms later, is deferred.
     */
    fun executeBatchCommand(command: Command): Command {
        val localCommand = command.respond()
        Observable.just(AppDatabase.getInstance().deviceDao.getDeviceInfo(command.deviceId()))
                .observeOn(AndroidSchedulers.mainThread())
                .delay(100, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .subscribe(BatchCommandConsumer(this, command, localCommand))
        // Marked completed before the consumer has run. The caller puts this answer into the batch
        // answer.
        localCommand.state("completed")
        return localCommand
    }

    /**
     * Builds a sub-command's answer by echoing its "data" object as the result. The answer
     * therefore reports what was asked, not what the mesh did.
     */
    fun completeBatchCommands(command: Command): Command {
        val localCommand = command.respond()
        val cRequest = Gson().fromJson(command.request().get("data"), CRequest::class.java)
        if (localCommand != null) {
            localCommand.response(Command.Response().result(Gson().toJsonTree(cRequest) as JsonObject))
        }
        localCommand.state("completed")
        return localCommand
    }

    /*All Entries of Devices */
    fun checkForAllGroup(commands: Array<Command>): ArrayList<String> {
        // Returns the all-devices group name when every mesh device supports the command type,
        // their count equals the number of commands, and each commanded device is in the mesh.
        // Otherwise it returns, per group, the group name if the counts match, or else the names
        // of the commanded devices in it. A device in two groups can appear twice. Commands for
        // devices in no group add their own names when anything else was found; otherwise the
        // list stays empty and the batch takes the per-device path.
        val groups: List<String> = MeshEngineManager.shared.mEngine.allGroups
        // The type is taken from the first command alone and assumed for every command.
        val commandType: Int = getCommandsType(commands)
        val dataArray = ArrayList<String>()
        // Example: 4 mesh devices able to dim and 4 dimming commands, each aimed at a mesh device,
        // give the all-devices group. With 5 such devices and 4 commands the counts differ, and
        // the groups are tried one by one.
        if (countOfCommandSupportedDevices(MeshEngineManager.shared.mEngine.allDevices, commandType) == commands.size && checkAllDeviceExistingGroup(MeshEngineManager.shared.mEngine.allDevices, commands)) {
            dataArray.add("SYLVANIA_ALL_DEVICE_GROUP")
        } else {
            for (groupName in groups) {
                val filteredCommands: ArrayList<Command> = getCommandsInGroup(MeshEngineManager.shared.mEngine.getGroupComponent(groupName), commands)
                // A group is taken whole only when the number of its members able to run the type
                // equals the number of commands aimed at it. For example, a group of 3 CTL lights
                // with 3 colour commands matches; with only 2 commands, the commanded devices'
                // names are used instead.
                if (filteredCommands.size > 0 && countOfCommandSupportedDevices(MeshEngineManager.shared.mEngine.getGroupComponent(groupName), commandType) == filteredCommands.size) {
                    dataArray.add(groupName)
                } else {
                    for (command in filteredCommands) {
                        val deviceId = command.deviceId()
                        val deviceName = Utility.getNameFromDeviceID(deviceId)
                        dataArray.add(deviceName)
                    }
                }
            }
            if (dataArray.size > 0) {
                for (command in commands) {
                    val deviceName = Utility.getNameFromDeviceID(command.deviceId())
                    if (groups.none { MeshEngineManager.shared.mEngine.getGroupComponent(it).contains(deviceName) }) {
                        dataArray.add(deviceName)
                    }
                }
            }
        }

        return dataArray
    }

    /**
     * True when each command's device, converted to a name, is in devices. An empty command array
     * gives true.
     */
    fun checkAllDeviceExistingGroup(devices: List<String>, commands: Array<Command>): Boolean {
        for (command in commands) {
            val deviceId = command.deviceId()
            val deviceName = Utility.getNameFromDeviceID(deviceId)
            val containName = devices.contains(deviceName)
            if (!containName) {
                return false
            }
        }
        return true
    }


    /**
     * Keeps, in input order, the commands whose device name is in devices. Duplicates are kept.
     */
    fun getCommandsInGroup(devices: List<String>, commands: Array<Command>): ArrayList<Command> {
        val filteredCommands: ArrayList<Command> = ArrayList()
        for (command in commands) {
            val deviceId = command.deviceId()
            val deviceName = Utility.getNameFromDeviceID(deviceId)
            val containsDevice = devices.contains(deviceName)
            if (containsDevice) {
                filteredCommands.add(command)
            }
        }
        return filteredCommands

    }

    /**
     * Classifies the batch by the first command's "data" only. Full hue, saturation and
     * brightness, or any temperature, gives CTL; brightness alone gives dimmable; anything else
     * gives on/off. For example, {brightness: 40} is dimmable, while {hue, saturation} without
     * brightness is on/off. An empty array throws at commands[0].
     */
    fun getCommandsType(commands: Array<Command>): Int {
        val command: Command = commands[0]
        val cRequest: CRequest = Gson().fromJson(command.request().get("data"), CRequest::class.java)
        return if ((cRequest.hue != null && cRequest.saturation != null && cRequest.brightness != null) || (cRequest.temperature != null)) {
            DEVICE_TYPE_LIGHT_CTL
        } else if (cRequest.brightness != null) {
            DEVICE_TYPE_LIGHT_DIMMABLE
        } else {
            DEVICE_TYPE_GENERIC_ON_OFF_SERVER
        }
    }

    /**
     * Count of devices which support the given command type
     */
    fun countOfCommandSupportedDevices(devices: List<String>, commandType: Int): Int {
        // CTL counts devices that have a CTL component. Dimmable counts devices with a dimmable or
        // a CTL component. Any other type counts every device, so on/off commands match on list
        // size alone. For example, with A as CTL, B as dimmable and C as on/off, the counts are 1
        // for CTL, 2 for dimmable and 3 for on/off.
        return if (commandType == DEVICE_TYPE_LIGHT_CTL) {
            var count = 0
            for (deviceName in devices) {
                val components = MeshEngineManager.shared.mEngine.getComponentType(deviceName)
                if (components.contains(DEVICE_TYPE_LIGHT_CTL)) {
                    count += 1
                }
            }
            count
        } else if (commandType == DEVICE_TYPE_LIGHT_DIMMABLE) {
            var count = 0
            for (deviceName in devices) {
                val components = MeshEngineManager.shared.mEngine.getComponentType(deviceName)
                if (components.contains(DEVICE_TYPE_LIGHT_DIMMABLE) || components.contains(DEVICE_TYPE_LIGHT_CTL)) {
                    count += 1
                }
            }
            count
        } else {
            devices.size
        }
    }

    /**
     * Single commands are not run at once. The device row is looked up, and the query runs on the
     * calling thread when just is built. Then, on the main thread, the command is added to
     * amazonList and the two-second timer is restarted, so commands arriving less than 2 s apart
     * are handled together by processCommands. If the database has no row for the device, nothing
     * is added and the command is never answered.
     */
    fun executeCommand(command: Command) {
        Observable.just(AppDatabase.getInstance().deviceDao.getDeviceInfo(command.deviceId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(Consumer {
                    if (!it.isEmpty()) {
                        val deviceName = it[0].deviceName
                        amazonList.add(MultiCustom(deviceName, command, it[0]))
                        // The timer is restarted rather than a second one added. Commands at 0 s,
                        // 1.5 s and 3 s are therefore all flushed together at 5 s.
                        if (isTimerActive) {
                            isTimerActive = false
                            countDownTimer.cancel()
                        }
                        startTimer()
                    }
                })
    }

    /**
     * Each timer fires once: its interval equals its total, so only onFinish matters.
     * CountDownTimer calls back on the Looper of the thread that creates it, which here is the
     * main thread reached through executeCommand's consumer.
     */
    private fun startTimer() {
        isTimerActive = true
        countDownTimer = object : CountDownTimer(2000, 2000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            // The flag is cleared before processing, so a command that arrives during processing
            // starts a fresh window.
            override fun onFinish() {
                isTimerActive = false
                processCommands()
            }
        }.start()
    }

    //All Entries of Devices
    fun checkForAllGroupAlexa(commands: ArrayList<MultiCustom>): ArrayList<String> {
        // Uses the same matching as checkForAllGroup, applied to gathered items, with two
        // differences. The type comes from each item's whole request rather than from a "data"
        // field. Devices that belong to no group are never added, so they are left out of the
        // result.
        val groups: List<String> = MeshEngineManager.shared.mEngine.allGroups
        val commandType: Int = getCommandsTypeAlexa(commands)
        val dataArray = ArrayList<String>()
        if (countOfCommandSupportedDevices(MeshEngineManager.shared.mEngine.allDevices, commandType) == commands.size && checkAllDeviceExistingGroupAlexa(MeshEngineManager.shared.mEngine.allDevices, commands)) {
            dataArray.add("SYLVANIA_ALL_DEVICE_GROUP")
        } else {
            for (groupName in groups) {
                val filteredCommands: ArrayList<MultiCustom> = getCommandsInGroupAlexa(MeshEngineManager.shared.mEngine.getGroupComponent(groupName), commands)
                if (filteredCommands.size > 0 && countOfCommandSupportedDevices(MeshEngineManager.shared.mEngine.getGroupComponent(groupName), commandType) == filteredCommands.size) {
                    dataArray.add(groupName)
                } else {
                    for (multiCustom in filteredCommands) {
                        val deviceId = multiCustom.mDeviceCommand.deviceId()
                        val deviceName = Utility.getNameFromDeviceID(deviceId)
                        dataArray.add(deviceName)
                    }
                }
            }
        }

        return dataArray
    }

    //First group that holds all commanded devices
    fun checkForGroupAlexa(commands: ArrayList<MultiCustom>): String {
        // The group must contain every commanded device, and its count of supported devices must
        // equal the number of items. Groups are tried in allGroups order, and an empty string
        // means no group matched.
        val groups: List<String> = MeshEngineManager.shared.mEngine.allGroups
        val commandType: Int = getCommandsTypeAlexa(commands)
        for (groupName in groups) {
            Timber.d("Alexa group checkForGroupAlexa--> $groupName")
            if (countOfCommandSupportedDevices(MeshEngineManager.shared.mEngine.getGroupComponent(groupName), commandType) == commands.size && checkAllDeviceExistingGroupAlexa(MeshEngineManager.shared.mEngine.getGroupComponent(groupName), commands)) {
                return groupName
            }
        }
        return ""
    }

    /**
     * Same check as checkAllDeviceExistingGroup, applied to gathered items. An empty list gives
     * true.
     */
    fun checkAllDeviceExistingGroupAlexa(devices: List<String>, commands: ArrayList<MultiCustom>): Boolean {
        for (i in commands) {
            val deviceId = i.mDeviceCommand.deviceId()
            val deviceName = Utility.getNameFromDeviceID(deviceId)
            val containName = devices.contains(deviceName)
            if (!containName) {
                return false
            }
        }
        return true
    }

    /**
     * Same filter as getCommandsInGroup, applied to gathered items and keeping their order.
     */
    fun getCommandsInGroupAlexa(devices: List<String>, commands: ArrayList<MultiCustom>): ArrayList<MultiCustom> {
        val filteredCommands: ArrayList<MultiCustom> = ArrayList()
        for (command in commands) {
            val deviceId = command.mDeviceCommand.deviceId()
            val deviceName = Utility.getNameFromDeviceID(deviceId)
            val containsDevice = devices.contains(deviceName)
            if (containsDevice) {
                filteredCommands.add(command)
            }
        }
        return filteredCommands

    }

    /**
     * Runs when the gathering window ends. If checkForAllGroupAlexa returns more than one name,
     * group actions are sent. If it returns one name or none, each item goes through the queue
     * instead, so a result made of the all-devices group alone, or of a single group, also takes
     * the per-device path. The list is cleared in both cases, so the next window starts empty.
     */
    fun processCommands() {
        if (amazonList.size > 0) {
            val dataArray = checkForAllGroupAlexa(amazonList)
            if (dataArray.size > 1) {
                masterDelay = 0
                for (groupName in dataArray) {
                    // Every name receives the first item's command, and each call answers every
                    // gathered item.
                    val command = amazonList[0].mDeviceCommand
                    executeBatchCommandWithGroupAlexa(command, groupName, amazonList)
                }
                amazonList.clear()
            } else {
                for (item in amazonList) {
                    // Each item is queued and the queue drained at once, so items run one at a
                    // time in arrival order.
                    queue.offer(item)
                    processQueue()
                }
                amazonList.clear()
            }
        }
    }

    /**
     * Drains the queue in FIFO order and sleeps the calling thread for 250 ms after each item.
     * Four items therefore take at least 1 s.
     */
    fun processQueue() {
        while (queue.size > 0) {
            val item = queue.remove()
            val deviceName = item.mDeviceName
            executeQueueCommands(deviceName, item.mDeviceCommand, item.mDeviceEntity)
            Thread.sleep(250)
        }
    }

    /**
     * Classifies like getCommandsType, but parses the first item's whole request instead of its
     * "data" field.
     */
    fun getCommandsTypeAlexa(commands: ArrayList<MultiCustom>): Int {
        val command: MultiCustom = commands[0]
        val cRequest: CRequest = Gson().fromJson(command.mDeviceCommand.request(), CRequest::class.java)
        return if ((cRequest.hue != null && cRequest.saturation != null && cRequest.brightness != null) || (cRequest.temperature != null)) {
            DEVICE_TYPE_LIGHT_CTL
        } else if (cRequest.brightness != null) {
            DEVICE_TYPE_LIGHT_DIMMABLE
        } else {
            DEVICE_TYPE_GENERIC_ON_OFF_SERVER
        }
    }


    /**
     * Runs one gathered command. It sets pendingRequestCommand and raises mIsCommandArrived so
     * that a mesh callback may finish the work; branches that send directly clear the flag again.
     * For update_state, several branches can fire for one request: with power and brightness both
     * set, the light is switched and then dimmed. Every command other than get_state is completed
     * and handed back at the end, before any callback has run.
     */
    fun executeQueueCommands(deviceName: String,
                             command: Command,
                             deviceEntity: DeviceEntity) {
        val localCommand = command.respond()
        mIsCommandArrived = true
        pendingRequestCommand = command
        when (command.name()) {
            "update_state" -> {
                // update_state reads its values from the whole request, not from a "data" field as
                // batches do. The answer echoes those values.
                mCRequest = Gson().fromJson(command.request(), CRequest::class.java)
                if (localCommand != null) {
                    localCommand.response(Command.Response().result(Gson().toJsonTree(mCRequest) as JsonObject))
                }
                if (mCRequest.power != null && mCRequest.power == true) {
                    // The flag is cleared before setOnOff. When onOffComponent is called back, it
                    // finds the flag down and does nothing, unless another command has raised the
                    // flag in the meantime.
                    mIsCommandArrived = false
                    val jsonData = JsonObject()
                    jsonData.addProperty("power", Constants.KEY_SWITCH_ON)
                    // The cloud is told the new power state before the mesh is sent it.
                    ThinCloudManager.updateDeviceWithID(command.deviceId(), jsonData)
                    MeshEngineManager.shared.mEngine.setOnOff(deviceName, Constants.KEY_SWITCH_ON,
                            { type: MeshCommand, count: Int, componentName: String, onOff: Int ->
                                onOffComponent(componentName, onOff) }
                    )
                } else if (mCRequest.power != null) {
                    mIsCommandArrived = false
                    val jsonData = JsonObject()
                    jsonData.addProperty("power", Constants.KEY_SWITCH_OFF)
                    ThinCloudManager.updateDeviceWithID(command.deviceId(), jsonData)
                    MeshEngineManager.shared.mEngine.setOnOff(deviceName, Constants.KEY_SWITCH_OFF,
                            { type: MeshCommand, count: Int, componentName: String, onOff: Int ->
                                onOffComponent(componentName, onOff)
                            }
                    )
                }
                // Full colour needs all three values; if any one is missing, this branch is
                // skipped.
                if (mCRequest.hue != null && mCRequest.saturation != null && mCRequest.brightness != null) {
                    mIsCommandArrived = false
                    changeColor(deviceName,
                            command.deviceId(),
                            mCRequest.hue!!,
                            mCRequest.saturation!!,
                            mCRequest.brightness!!)
                }
                // Brightness counts as plain dimming only when it comes without hue, saturation or
                // temperature.
                if (mCRequest.brightness != null && mCRequest.hue == null && mCRequest.saturation == null && mCRequest.temperature == null) {
                    mIsCommandArrived = false
                    changeBrightness(deviceName, command.deviceId(), mCRequest.brightness!!)
                }
                // Hue or saturation alone reads the present HSL first, and hslComponent merges the
                // requested value into it and sends it to requestDeviceName.
                if (mCRequest.hue != null && mCRequest.brightness ==null && mCRequest.saturation == null) {
                    requestDeviceName = deviceName
                    MeshEngineManager.shared.mEngine.getHSL(deviceName,
                            { type: MeshCommand, count: Int, componentName: String, hue: Int, saturation: Int, lightness: Int ->
                                hslComponent(componentName, lightness, hue, saturation)
                            }
                    )
                }
                // Saturation alone follows the same read-then-merge path as hue alone. In both
                // cases mIsCommandArrived is still up for hslComponent only if no power value
                // cleared it above.
                if (mCRequest.saturation != null && mCRequest.hue == null && mCRequest.brightness == null) {
                    requestDeviceName = deviceName
                    MeshEngineManager.shared.mEngine.getHSL(deviceName,
                            { type: MeshCommand, count: Int, componentName: String, hue: Int, saturation: Int, lightness: Int ->
                                hslComponent(componentName, lightness, hue, saturation)
                            }
                    )
                }
                // changeTemperature sends the temperature with a fixed mid lightness, whatever
                // else the request holds.
                if (mCRequest.temperature != null) {
                    mIsCommandArrived = false
                    changeTemperature(deviceName,command.deviceId(),mCRequest.temperature!!)
                }
            }
            "get_state" -> {
                // onOffComponent answers the read and clears mIsGETCommand.
                mIsGETCommand = true
                MeshEngineManager.shared.mEngine.getOnOff(deviceName,
                        { type: MeshCommand, count: Int, componentName: String, onOff: Int ->
                            this.onOffComponent(componentName, onOff) }
                )
            }
            "delta_state" -> {
                mIsDeltaCommand = true
                mCRequest = Gson().fromJson(command.request(), CRequest::class.java)
                if (mCRequest.brightness != null) {
                    mIsCommandArrived = false
                    // delta_state values are relative. The brightness change is added to the
                    // stored device brightness and clamped to 1..100: 90 + 25 gives 100, and 10 −
                    // 30 gives 1. The answer reports the absolute result.
                    val currentBrightness = deviceEntity.deviceBrightness
                    val newBrightness = currentBrightness + mCRequest.brightness!!
                    mCRequest.brightness = min(100, max(1, newBrightness))
                    if (localCommand != null) {
                        localCommand.response(Command.Response().result(Gson().toJsonTree(mCRequest) as JsonObject))
                    }
                    changeBrightness(deviceName, command.deviceId(), mCRequest.brightness!!)
                }
                if (mCRequest.temperature != null) {
                    mIsCommandArrived = false
                    val  currentDeviceTemp = deviceEntity.deviceCct
                    // The temperature change is a percentage of the stored CCT: 4000 with +10
                    // gives 4400, and with −25 gives 3000; toInt drops any fraction. If brightness
                    // was also given, this answer replaces the earlier one and carries both new
                    // values.
                    val temperature = currentDeviceTemp + (currentDeviceTemp * (mCRequest.temperature!!.toFloat() / 100))
                    mCRequest.temperature = temperature.toInt()
                    if (localCommand != null) {
                        localCommand.response(Command.Response().result(Gson().toJsonTree(mCRequest) as JsonObject))
                    }
                    changeTemperature(deviceName, command.deviceId(), mCRequest.temperature!!)
                }
            }
        }
        // get_state is answered later by onOffComponent; every other command is handed back now.
        if (command.name() != "get_state") {
            localCommand?.state("completed")
            onEventProcessed(localCommand)
        }
    }

    /**
     * Sends a batch's update_state values to one group or device name; any other command name, or
     * an empty name, does nothing. Actions are not sent at once. Each is posted at masterDelay,
     * which grows by delayTime after every post. For example, power on plus brightness for group A
     * and then group B gives A on at 0 ms, A brightness at 250, B on at 500 and B brightness at
     * 750.
     */
    fun executeBatchCommandWithGroup(command: Command, group: String) {
        // Each group action is posted masterDelay ms after the previous one
        if (group.isNotEmpty()) {
            mIsCommandArrived = true
            when (command.name()) {
                "update_state" -> {
                    // Batch sub-commands keep their values under "data".
                    val request = Gson().fromJson(command.request().get("data"), CRequest::class.java)
                    mCRequest = request
                    if (mCRequest.power != null && mCRequest.power == true) {
                        mIsCommandArrived = false
                        // The delayed blocks below read this call's own request when they fire, so
                        // a later call that reassigns mCRequest before then does not change what
                        // they send.
                        Handler().postDelayed(GroupOnRunnable(this, group), masterDelay.toLong())
                        masterDelay += delayTime

                    } else if (mCRequest.power != null) {
                        mIsCommandArrived = false
                        Handler().postDelayed(GroupOffRunnable(this, group), masterDelay.toLong())
                        masterDelay += delayTime
                    }
                    if (mCRequest.hue != null && mCRequest.saturation != null && mCRequest.brightness != null) {
                        mIsCommandArrived = false
                        Handler().postDelayed({
                            changeColor(group,
                                    command.deviceId(),
                                    request.hue!!,
                                    request.saturation!!,
                                    request.brightness!!, true)
                            // Clearing the target when the posted block runs keeps a later
                            // callback from sending a follow-up.
                            requestDeviceName = null
                        }, masterDelay.toLong())
                        masterDelay += delayTime
                    }
                    if (mCRequest.brightness != null && mCRequest.hue == null && mCRequest.saturation == null && mCRequest.temperature == null) {
                        mIsCommandArrived = false
                        Handler().postDelayed({
                            changeBrightness(group, command.deviceId(), request.brightness!!, true)
                            requestDeviceName = null
                        }, masterDelay.toLong())
                        masterDelay += delayTime
                    }
                    // Hue alone or saturation alone is not delayed: the group's HSL is read at
                    // once. pendingRequestCommand is set so that hslComponent updates the first
                    // sub-command's device in the cloud. The flag is still up here only if no
                    // power value cleared it above.
                    if (mCRequest.hue != null && mCRequest.brightness == null && mCRequest.saturation == null) {
                        requestDeviceName = group
                        pendingRequestCommand = command
                        MeshEngineManager.shared.mEngine.getHSL(group,
                                { type: MeshCommand, count: Int, componentName: String, hue: Int, saturation: Int, lightness: Int ->
                                    hslComponent(componentName, lightness, hue, saturation)
                                }
                        )
                    }
                    if (mCRequest.saturation != null && mCRequest.hue == null && mCRequest.brightness == null) {
                        requestDeviceName = group
                        pendingRequestCommand = command
                        MeshEngineManager.shared.mEngine.getHSL(group,
                                { type: MeshCommand, count: Int, componentName: String, hue: Int, saturation: Int, lightness: Int ->
                                    hslComponent(componentName, lightness, hue, saturation)
                                }
                        )
                    }
                    if (mCRequest.temperature != null) {
                        mIsCommandArrived = false
                        Handler().postDelayed({
                            changeTemperature(group, command.deviceId(), request.temperature!!, isGroupCommand = true)
                            requestDeviceName = null
                        }, masterDelay.toLong())
                        masterDelay += delayTime
                    }
                }
            }
        }
    }


    /**
     * Group flush for gathered commands. The first item's command supplies the values, and once
     * they are sent, every gathered item is answered and handed back. delta_state changes are sent
     * immediately, while update_state actions are posted with masterDelay spacing, as in
     * executeBatchCommandWithGroup.
     */
    fun executeBatchCommandWithGroupAlexa(command: Command,
                                          group: String,
                                          commandsList: ArrayList<MultiCustom>) {
        if (group.isNotEmpty()) {
            mIsCommandArrived = true
            when (command.name()) {
                "delta_state" -> {
                    mCRequest  = Gson().fromJson(command.request(), CRequest::class.java)
                    mIsDeltaCommand = true
                    if (mCRequest.brightness != null) {
                        mIsCommandArrived = false
                        // The base for the change is the first item's stored brightness, and the
                        // result is applied to the whole group. For example, stored 50 with a
                        // change of −20 gives 30, clamped to 1..100.
                        val currentBrightness = commandsList[0].mDeviceEntity.deviceBrightness
                        val percentage = mCRequest.brightness!!
                        val newBrightness = currentBrightness + percentage
                        mCRequest.brightness = min(100, max(1, newBrightness))
                        changeBrightness(group, command.deviceId(), mCRequest.brightness!!, true)
                    }
                    if (mCRequest.temperature != null) {
                        mIsCommandArrived = false
                        val  currentDeviceTemp = commandsList[0].mDeviceEntity.deviceCct
                        // Same percentage rule as executeQueueCommands, based on the first item's
                        // stored CCT: 3000 with +20 gives 3600.
                        val temperature = currentDeviceTemp + (commandsList[0].mDeviceEntity.deviceCct * (mCRequest.temperature!!.toFloat() / 100))
                        mCRequest.temperature = temperature.toInt()
                        changeTemperature(group, command.deviceId(), mCRequest.temperature!!, isGroupCommand = true)
                    }
                    // Every item is answered with the absolute values computed in mCRequest, not
                    // with its own request.
                    for (item in commandsList) {
                        val localCommand = item.mDeviceCommand.respond()
                        val cRequest  = Gson().fromJson(item.mDeviceCommand.request(), CRequest::class.java)
                        if (localCommand != null) {
                            localCommand.response(Command.Response().result(Gson().toJsonTree(mCRequest) as JsonObject))
                        }
                        localCommand?.state("completed")
                        onEventProcessed(localCommand)
                    }
                }
                "update_state" -> {
                    val request  = Gson().fromJson(command.request(), CRequest::class.java)
                    mCRequest = request
                    // Unlike executeBatchCommandWithGroup, the power branches here leave
                    // mIsCommandArrived up.
                    if (mCRequest.power != null && mCRequest.power == true) {
                        Handler().postDelayed(GroupOnRunnable(this, group), masterDelay.toLong())
                        masterDelay += delayTime

                    } else if (mCRequest.power != null) {
                        Handler().postDelayed(GroupOffRunnable(this, group), masterDelay.toLong())
                        masterDelay += delayTime
                    }
                    if (mCRequest.hue != null && mCRequest.saturation != null && mCRequest.brightness != null) {
                        mIsCommandArrived = false
                        Handler().postDelayed({
                            changeColor(group,
                                    command.deviceId(),
                                    request.hue!!,
                                    request.saturation!!,
                                    request.brightness!!, true)
                            requestDeviceName = null
                        }, masterDelay.toLong())
                        masterDelay += delayTime
                    }
                    if (mCRequest.brightness != null && mCRequest.hue == null && mCRequest.saturation == null && mCRequest.temperature == null) {
                        mIsCommandArrived = false
                        Handler().postDelayed({
                            changeBrightness(group, command.deviceId(), request.brightness!!, true)
                            requestDeviceName = null
                        }, masterDelay.toLong())
                        masterDelay += delayTime
                    }
                    if (mCRequest.hue != null && mCRequest.brightness == null && mCRequest.saturation == null) {
                        requestDeviceName = group
                        pendingRequestCommand = command
                        MeshEngineManager.shared.mEngine.getHSL(group,
                                { type: MeshCommand, count: Int, componentName: String, hue: Int, saturation: Int, lightness: Int ->
                                    hslComponent(componentName, lightness, hue, saturation)
                                }
                        )
                    }
                    if (mCRequest.saturation != null && mCRequest.hue == null && mCRequest.brightness == null) {
                        requestDeviceName = group
                        pendingRequestCommand = command
                        MeshEngineManager.shared.mEngine.getHSL(group,
                                { type: MeshCommand, count: Int, componentName: String, hue: Int, saturation: Int, lightness: Int ->
                                    hslComponent(componentName, lightness, hue, saturation) }
                        )
                    }
                    if (mCRequest.temperature != null) {
                        mIsCommandArrived = false
                        Handler().postDelayed({
                            changeTemperature(group, command.deviceId(), request.temperature!!, true)
                            requestDeviceName = null
                        }, masterDelay.toLong())
                        masterDelay += delayTime
                    }

                    // Each update_state item is answered with its own request echoed back.
                    for (item in commandsList) {
                        val localCommand = item.mDeviceCommand.respond()
                        val cRequest  = Gson().fromJson(item.mDeviceCommand.request(), CRequest::class.java)
                        if (localCommand != null) {
                            localCommand.response(Command.Response().result(Gson().toJsonTree(cRequest) as JsonObject))
                        }
                        localCommand?.state("completed")
                        onEventProcessed(localCommand)
                    }
                }
            }
        }
    }


    /**
     * Stores the value only when it lies in 1..100, but always sends the halved value to the mesh.
     * Integer division turns 75 into 37.
     */
    fun changeBrightness(deviceName: String, deviceId: String, brightness: Int, isGroupCommand: Boolean = false) {
        if (brightness in 1..100) {
            saveBrightnessValue(deviceName, brightness, isGroupCommand = isGroupCommand)
        }
        // The mesh takes 0..50, so the 1..100 percentage is halved, as in changeColor.
        MeshEngineManager.shared.mEngine.setBrightness(deviceName, brightness / 2, { type: MeshCommand, count: Int, componentName: String, targetBrightness: Int, presentBrightness: Int, remainingTime: Int ->
            onLightnessComponent(componentName, targetBrightness, presentBrightness, remainingTime)
        })
    }

    /**
     * Stores hue, saturation and the 1..100 brightness as given. The lightness it sends has 0
     * replaced by 50 and is then halved: brightness 80 gives 40, and brightness 0 gives 25.
     */
    fun changeColor(deviceName: String, deviceId: String, hue: Int, saturation: Int, brightness: Int, isGroupCommand: Boolean = false) {
        saveHueValue(deviceName, hue, saturation, brightness, isGroupCommand = isGroupCommand)
        MeshEngineManager.shared.mEngine.setHSL(deviceName, hue, saturation, (checkLightnessZero(brightness) / 2), { type: MeshCommand, count: Int, componentName: String, hue: Int, saturation: Int, lightness: Int ->
            hslComponent(componentName, lightness, hue, saturation)
        })
    }

    /**
     * Maps 0 to 50 and returns every other value unchanged, negatives included.
     */
    fun checkLightnessZero(lightness: Int): Int {
        return if (lightness == 0) {
            50
        } else {
            lightness
        }
    }

    /**
     * Always sends lightness 50. This matches the brightness of 100 that saveTemperatureValue
     * stores, once halved like the other sends.
     */
    fun changeTemperature(deviceName: String, deviceId: String, temperature: Int, isGroupCommand: Boolean = false) {
        saveTemperatureValue(deviceName, temperature, isGroupCommand = isGroupCommand)
        MeshEngineManager.shared.mEngine.setCTL(deviceName, 50, temperature, { type: MeshCommand, count: Int, componentName: String, presentLightness: Int, presentTemperature: Int, targetLightness: Int, targetTemperature: Int, remainingTime: Int ->
            onCtlComponent(componentName, presentLightness, presentTemperature, targetLightness, targetTemperature, remainingTime)
        })
    }

    /**
     * Mesh HSL callback, also used as the follow-up for a hue-only or saturation-only request; it
     * acts once per raised mIsCommandArrived. Hue and saturation each come from the request when
     * present and from the read otherwise. Lightness always comes from the read, with 0 taken as
     * 50. For example, request hue 120 with a read of hue 30, saturation 80 and lightness 60 gives
     * setHSL(120, 80, 30). It sends only while requestDeviceName is set, and it needs
     * pendingRequestCommand, whose device ID is forced non-null.
     */
    fun hslComponent(name: String, lightness: Int, hue: Int, saturation: Int) {
        if (mCRequest != null && mIsCommandArrived) {
            mIsCommandArrived = false
            Timber.i("CR Hue : ${mCRequest.hue} - $hue CR sat : ${mCRequest.saturation} - $saturation")
            val hueValue: Short? = if (mCRequest.hue != null) mCRequest.hue!!.toShort() else null
            val saturationValue: Short? = if (mCRequest.saturation != null) mCRequest.saturation!!.toShort() else null
            val lightnessValue: Short? = if (mCRequest.brightness != null) checkLightnessZero(lightness).toShort() else null
            if (requestDeviceName != null) {
                val jsonData = JsonObject()
                jsonData.addProperty("power", Constants.KEY_SWITCH_ON)
                // The cloud update carries only the hue, not the merged saturation.
                jsonData.addProperty("hue", hueValue?.toInt() ?: hue)
                jsonData.addProperty("lastColorMode", "HUE")
                ThinCloudManager.updateDeviceWithID(pendingRequestCommand?.deviceId()!!, jsonData)
                // The read lightness is 0..100 and the mesh takes 0..50, so it is halved as in
                // changeColor.
                MeshEngineManager.shared.mEngine.setHSL(requestDeviceName ?: "",
                        hueValue?.toInt() ?: hue,
                        saturationValue?.toInt() ?: saturation,
                        (lightnessValue?.toInt() ?: checkLightnessZero(lightness)) / 2)
                requestDeviceName = null
            }
        }
    }

    /**
     * Mesh CTL callback; it acts once per raised mIsCommandArrived. Temperature is taken as
     * absolute when mIsUpdateCommand is set. Otherwise it is a percentage change of the present
     * temperature, and the pending command is answered with the result: present 5000 with a
     * request of +10 gives 5500.
     */
    fun onCtlComponent(deviceName: String?, presentLightness: Int, presentTemperature: Int,
                       targetLightness: Int, targetTemperature: Int, remainingTime: Int) {
        Timber.i("presentLightness : $presentLightness - presentTemperature $presentTemperature targetLightness : $targetLightness - targetTemperature $targetTemperature remainingTime $remainingTime")
        if (mCRequest != null && mIsCommandArrived) {
            mIsCommandArrived = false
            var temperatureValue: Short? = null
            if (mIsUpdateCommand) {
                if (mCRequest.temperature != null) {
                    temperatureValue = mCRequest.temperature!!.toShort()
                }
            } else {
                if (mCRequest.temperature != null) {
                    // Delta temperature is a percentage of the present temperature
                    val value = (presentTemperature + mCRequest.temperature!!.toFloat() / 100 * presentTemperature).toInt().toShort()
                    // The pending command is completed here, before any send, and only when the
                    // request has a temperature.
                    val localCommand = pendingRequestCommand?.respond()
                    mPendingCRequest = Gson().fromJson(pendingRequestCommand?.request(), CRequest::class.java)
                    mPendingCRequest.temperature = value.toInt()
                    if (localCommand != null) {
                        localCommand.response(Command.Response().result(Gson().toJsonTree(mPendingCRequest) as JsonObject))
                    }
                    localCommand?.state("completed")
                    onEventProcessed(localCommand)
                    temperatureValue = value
                }
            }
            // Brightness is likewise a percentage change of the present lightness, with 0 taken as
            // 50: present 40 with +25 gives 50.
            val lightnessValue: Short? = if (mCRequest.brightness != null) {
                (checkLightnessZero(presentLightness) + checkLightnessZero(presentLightness) * (mCRequest.brightness!!.toFloat() / 100)).toInt().toShort()
            } else {
                null
            }
            if (requestDeviceName != null) {
                val jsonData = JsonObject()
                // A missing temperature is reported to the cloud as 0.
                jsonData.addProperty("temperature", temperatureValue ?: 0.toShort())
                jsonData.addProperty("power", Constants.KEY_SWITCH_ON)
                jsonData.addProperty("lastColorMode", "TEMPERATURE")
                ThinCloudManager.updateDeviceWithID(pendingRequestCommand?.deviceId()!!, jsonData)
                // Any missing value falls back to the present reading.
                MeshEngineManager.shared.mEngine.setCTL(requestDeviceName ?: "",
                        lightnessValue?.toInt() ?: checkLightnessZero(presentLightness),
                        temperatureValue?.toInt() ?: presentTemperature)
                requestDeviceName = null
            }
        }
    }

    /**
     * Mesh lightness callback. It acts once per raised mIsCommandArrived, and only while
     * pendingRequestCommand's state reads PENDING. For delta_state, the present value, which is on
     * the mesh's half scale, is doubled back and the request's brightness added, with no clamping:
     * present 30 with +15 gives 75. The pending command is then answered with that value. For
     * update_state, the request's value is taken as it is.
     */
    fun onLightnessComponent(deviceName: String?, target: Int, present: Int, remainingTime: Int) {
        Timber.i("presentLightness : $present remainingTime $remainingTime")
        if (mCRequest != null && mIsCommandArrived) {
            mIsCommandArrived = false
            if (pendingRequestCommand?.state() == "PENDING") {
                var brightnessValue: Short? = null
                if (mCRequest.brightness != null) {
                    var value: Short = 0
                    when (pendingRequestCommand?.name()) {
                        "delta_state" -> {
                            value = (present * 2 + mCRequest.brightness!!).toShort()
                            val localCommand = pendingRequestCommand?.respond()
                            mPendingCRequest = Gson().fromJson(
                                    pendingRequestCommand?.request(),
                                    CRequest::class.java
                            )
                            mPendingCRequest.brightness = value.toInt()
                            if (localCommand != null) {
                                localCommand.response(Command.Response().result(Gson().toJsonTree(mPendingCRequest) as JsonObject))
                            }
                            localCommand?.state("completed")
                            onEventProcessed(localCommand)
                        }
                        "update_state" -> {
                            value = mCRequest.brightness!!.toShort()
                        }
                    }
                    brightnessValue = value
                }
                if (requestDeviceName != null) {
                    val jsonData = JsonObject()
                    jsonData.addProperty("power", Constants.KEY_SWITCH_ON)
                    // A missing brightness is reported to the cloud as 0.
                    jsonData.addProperty("brightness", brightnessValue ?: 0.toShort())
                    ThinCloudManager.updateDeviceWithID(pendingRequestCommand?.deviceId()!!, jsonData)
                    // The value goes back to the mesh halved. Without a value, the present reading
                    // is sent back unchanged.
                    MeshEngineManager.shared.mEngine.setBrightness(requestDeviceName ?: "",
                            brightnessValue?.let { it / 2 } ?: present)
                    requestDeviceName = null
                }
            }
        }
    }

    /**
     * Mesh on/off callback; it acts once per raised mIsCommandArrived. For a get_state read, it
     * answers the pending command with power true when onOff is 1 and false otherwise, then stops.
     * Otherwise it switches componentName to match mCRequest.power, where null counts as off.
     */
    fun onOffComponent(componentName: String, onOff: Int) {
        if (mIsCommandArrived) {
            mIsCommandArrived = false
            if (mIsGETCommand) {
                mIsGETCommand = false
                val state = onOff == 1
                val localCommand = pendingRequestCommand?.respond()
                mPendingCRequest = Gson().fromJson(pendingRequestCommand?.request(), CRequest::class.java)
                mPendingCRequest.power = state
                if (localCommand != null) {
                    localCommand.response(Command.Response().result(Gson().toJsonTree(mPendingCRequest) as JsonObject))
                }
                localCommand?.state("completed")
                onEventProcessed(localCommand)
                return
            }
            if (mCRequest.power == true) {
                MeshEngineManager.shared.mEngine.setOnOff(componentName, Constants.KEY_SWITCH_ON)
            } else {
                MeshEngineManager.shared.mEngine.setOnOff(componentName, Constants.KEY_SWITCH_OFF)
            }
        }
    }

    /**
     * For a group, each member that maps to a non-empty device ID gets power on and the new
     * brightness, in both the database and the cloud. After that, the name itself is saved the
     * same way, for groups as well as single devices, without the empty-ID check.
     */
    fun saveBrightnessValue(componentName: String?, brightness: Int = 0, isGroupCommand: Boolean) {
        if (isGroupCommand) {
            val mEngine: MeshEngine = MeshEngineManager.shared.mEngine
            for (deviceName in mEngine.getGroupComponent(componentName ?: "")) {
                val deviceId = Utility.getDeviceIDFromName(deviceName)
                if (deviceId.length > 0) {
                    val jsonData = JsonObject()
                    jsonData.addProperty("power", Constants.KEY_SWITCH_ON)
                    jsonData.addProperty("brightness", brightness)
                    AppDatabase.getInstance().deviceDao.updateGroupBrigtness(deviceId, brightness)
                    ThinCloudManager.updateDeviceWithID(deviceId, jsonData)
                }
            }
        }
        val deviceId = Utility.getDeviceIDFromName(componentName)
        val jsonData = JsonObject()
        jsonData.addProperty("power", Constants.KEY_SWITCH_ON)
        jsonData.addProperty("brightness", brightness)
        AppDatabase.getInstance().deviceDao.updateGroupBrigtness(deviceId, brightness)
        ThinCloudManager.updateDeviceWithID(deviceId, jsonData)
    }

    /**
     * Works like saveBrightnessValue but for colour, except that the group case and the single
     * case exclude each other. The cloud receives hue, saturation and brightness, while the
     * database keeps only the brightness.
     */
    fun saveHueValue(componentName: String?, hue: Int?, saturation: Int?, brightness: Int = 0, isGroupCommand: Boolean) {
        if (isGroupCommand) {
            val mEngine: MeshEngine = MeshEngineManager.shared.mEngine
            for (deviceName in mEngine.getGroupComponent(componentName ?: "")) {
                val deviceId = Utility.getDeviceIDFromName(deviceName)
                if (deviceId.isNotEmpty()) {
                    val jsonData = JsonObject()
                    jsonData.addProperty("power", Constants.KEY_SWITCH_ON)
                    jsonData.addProperty("hue", hue)
                    jsonData.addProperty("brightness", brightness)
                    jsonData.addProperty("saturation", saturation)
                    jsonData.addProperty("lastColorMode", "HUE")
                    AppDatabase.getInstance().deviceDao.updateGroupBrigtness(deviceId, brightness)
                    ThinCloudManager.updateDeviceWithID(deviceId, jsonData)
                }
            }
        } else {
            val deviceId = Utility.getDeviceIDFromName(componentName)
            val jsonData = JsonObject()
            jsonData.addProperty("power", Constants.KEY_SWITCH_ON)
            jsonData.addProperty("hue", hue)
            jsonData.addProperty("brightness", brightness)
            jsonData.addProperty("saturation", saturation)
            jsonData.addProperty("lastColorMode", "HUE")
            AppDatabase.getInstance().deviceDao.updateGroupBrigtness(deviceId, brightness)
            ThinCloudManager.updateDeviceWithID(deviceId, jsonData)
        }
    }

    /**
     * Writes only the power state, and only to the cloud. It covers each group member, or the
     * single device, whose device ID is non-empty; the database is not touched.
     */
    fun saveOnOffState(roomName: String?, state: Boolean, isGroupCommand: Boolean) {
        if (isGroupCommand) {
            val mEngine: MeshEngine = MeshEngineManager.shared.mEngine
            val devices = mEngine.getGroupComponent(roomName ?: "")
            if (!devices.isEmpty()) {
                for (deviceName in devices) {
                    val deviceId = Utility.getDeviceIDFromName(deviceName)
                    if (deviceId.isNotEmpty()) {
                        val jsonData = JsonObject()
                        jsonData.addProperty("power", state)
                        ThinCloudManager.updateDeviceWithID(deviceId, jsonData)
                    }
                }
            }
        } else {
            val deviceId = Utility.getDeviceIDFromName(roomName)
            if (deviceId.length > 0) {
                val jsonData = JsonObject()
                jsonData.addProperty("power", state)
                ThinCloudManager.updateDeviceWithID(deviceId, jsonData)
            }
        }
    }

    /**
     * Temperature is always stored together with brightness 100 and colour mode TEMPERATURE, in
     * both the cloud and the database. A null temperature throws at the !! on the database write.
     */
    fun saveTemperatureValue(componentName: String?, temperature: Int?, isGroupCommand: Boolean) {
        val fullBrightness = 100
        if (isGroupCommand) {
            val mEngine: MeshEngine = MeshEngineManager.shared.mEngine
            for (deviceName in mEngine.getGroupComponent(componentName ?: "")) {
                val deviceId = Utility.getDeviceIDFromName(deviceName)
                if (deviceId.isNotEmpty()) {
                    val jsonData = JsonObject()
                    jsonData.addProperty("power", Constants.KEY_SWITCH_ON)
                    jsonData.addProperty("temperature", temperature)
                    jsonData.addProperty("brightness", fullBrightness)
                    jsonData.addProperty("lastColorMode", "TEMPERATURE")
                    AppDatabase.getInstance().deviceDao.updateGroupTemperature(deviceId, temperature!!)
                    AppDatabase.getInstance().deviceDao.updateGroupBrigtness(deviceId, fullBrightness)
                    ThinCloudManager.updateDeviceWithID(deviceId, jsonData)
                }
            }
        } else {
            val deviceId = Utility.getDeviceIDFromName(componentName)
            val jsonData = JsonObject()
            jsonData.addProperty("power", Constants.KEY_SWITCH_ON)
            jsonData.addProperty("temperature", temperature)
            jsonData.addProperty("brightness", fullBrightness)
            jsonData.addProperty("lastColorMode", "TEMPERATURE")
            AppDatabase.getInstance().deviceDao.updateGroupTemperature(deviceId, temperature!!)
            AppDatabase.getInstance().deviceDao.updateGroupBrigtness(deviceId, fullBrightness)
            ThinCloudManager.updateDeviceWithID(deviceId, jsonData)
        }
    }

    /**
     * Returns a value from 1 to 10 inclusive, since nextInt(10) gives 0..9 and 1 is added.
     */
    fun getrandom(): Long {
        val min = 1
        val max = 10
        val random = Random()
        return (random.nextInt(max) + min).toLong()
    }
}
