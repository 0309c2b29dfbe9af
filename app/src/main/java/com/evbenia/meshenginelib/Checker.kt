/*
 * Validates preconditions for a mesh command in a fluent chain, then runs the command only if
 * every check passed. Each check call goes through checkFun, which skips its body once an earlier
 * check has stored a failure in result, so the first failing check decides the outcome. run either
 * invokes the callback or reuses the stored failure, turns a thrown exception into exceptionState,
 * calls the error handler on any non-success state and returns the state's ordinal with a message
 * prefixed by the command's str. The companion object holds the value limits, the shared filter
 * timestamp and the lookups into the core, service, device, group and config helpers.
 */
package com.evbenia.meshenginelib

import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.evbenia.meshenginelib.manager.MeshGroupManager

/**
 * Keeps state for one chain: once result is set, later checks and a second run reuse it instead of
 * evaluating again.
 */
class Checker(private val command: MeshCommand): TagObject() {
    /**
     * Null means every check so far passed; otherwise it holds the first failure or the callback's
     * return value.
     */
    private var result: Pair<MeshState, String>? = null
    private var errorHandler: ((MeshCommand, Pair<MeshState, String>)->Unit)? = null

    /**
     * Used by run when the callback throws; unKnownExceptionState replaces it.
     */
    private var exceptionState: MeshState = MeshState.ENGINE_ERR_INVALID_STATE
    /**
     * State reported when checkFilter rejects a call; with the default ENGINE_SUCCESS, a filtered
     * call returns success without running the callback or the error handler.
     */
    private var filterState: MeshState = MeshState.ENGINE_SUCCESS

    /**
     * Runs f only while no failure is recorded, and logs a warning when f itself sets result;
     * returns this so calls can be chained.
     */
    private fun checkFun(f: ()->Unit): Checker {
        if (result == null) {
            f()
            if (null != result){
                LogHelper.w(TAG,"Check Result: $result")
            }
        }
        return this
    }

    /** check CTL value  */
    fun checkCTLValue(temp: Int, lightness: Int): Checker = checkFun{
        if (temp < 0 || temp > MAX_TEMP_VALUE) {
            // Both ranges are checked independently; if both fail, the lightness message replaces
            // this one because it is assigned later.
            result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS,"invalid temp(0~$MAX_TEMP_VALUE): $temp")
        }
        if (lightness < 0 || (lightness > MAX_LIGHTNESS_VALUE)) {
            result = Pair( MeshState.ENGINE_ERR_INVALID_ARGS,"invalid lightness(0~$MAX_LIGHTNESS_VALUE): $lightness")
        }
    }

    /** check exist device by name in mesh network */
    fun checkExistDevice(name: String): Checker = checkFun {
        if (!isDeviceNameExist(name)) {
            result = Pair( MeshState.ENGINE_ERR_NOT_FOUND,"not exist device: $name")
        }
    }

    /** check exist device or group by name in mesh network */
    fun checkExistDeviceOrGroup(name: String): Checker = checkFun {
        // Passes if the name matches either a group or a device; groups are queried first.
        if (!isGroupNameExist(name) && !isDeviceNameExist(name)) {
            result = Pair( MeshState.ENGINE_ERR_NOT_FOUND,"not exist device or group: $name")
        }
    }

    /** check exist group */
    fun checkExistGroup(name: String): Checker = checkFun {
        if (!isGroupNameExist(name)) {
            result = Pair( MeshState.ENGINE_ERR_NOT_FOUND,"not exist group: $name")
        }
    }

    /** check exist network */
    fun checkExistNetwork(networkName: String, provisionName: String): Checker = checkFun {
        if (!isNetworkAndProvisionNameExist(networkName, provisionName)) {
            result = Pair( MeshState.ENGINE_ERR_NOT_FOUND,"not exist network: $networkName $provisionName")
        }
    }


    /** check action is filter */
    fun checkFilter(enableFilter : Boolean,durationMs : Long = DEFAULT_DURATION): Checker = checkFun {
        if (enableFilter) {
            // Example with the default 370 ms: after a call passes at t=1000, a call at t=1200
            // gives 200, which is not above 370, so it is filtered; at t=1400, 400 passes and
            // becomes the new lastTime.
            if (System.currentTimeMillis() - lastTime > durationMs) {
                // lastTime lives in the companion object, so the window is shared by every Checker
                // and every command; it starts at 0, so the first filtered call always passes.
                lastTime = System.currentTimeMillis()
            } else {
                result = Pair(filterState,"action filter")
            }
        }
    }


    /** check HSL value */
    fun checkHSLValue(hue:Int, sat:Int, lightness:Int): Checker = checkFun{
        if (hue < 0 || hue > MAX_HUE_VALUE) {
            result = Pair( MeshState.ENGINE_ERR_INVALID_ARGS,"invalid hue(0~$MAX_HUE_VALUE): $hue")
        }
        if (sat < 0 || sat > MAX_SAT_VALUE) {
            result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS,"invalid sat(0~$MAX_SAT_VALUE): $sat" )
        }
        if (lightness < 0 || lightness > MAX_LIGHTNESS_VALUE) {
            result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS,"invalid lightness(0~$MAX_LIGHTNESS_VALUE): $lightness")
        }
    }

    /** check lightness value */
    fun checkLightnessValue(lightness: Int): Checker = checkFun{
        if (lightness < 0 || lightness > MAX_LIGHTNESS_VALUE) {
            result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS,"invalid lightness(0~$MAX_LIGHTNESS_VALUE): $lightness")
        }
    }


    /** check mesh and service attach state*/
    fun checkMeshAndServiceAttach():Checker = checkFun{
        if(!isMeshAvailable()){
            result = Pair(MeshState.ENGINE_SERVICE_NOT_CONNECTED,"mesh not attach")
        }
        // If both mesh and service are unavailable, this service message wins because it is
        // assigned last.
        if(!isServiceAvailable()){
            result = Pair(MeshState.ENGINE_SERVICE_NOT_CONNECTED,"service not attach")
        }
    }


    /** check mesh attach state*/
    fun checkMeshAttach():Checker = checkFun{
        if(!isMeshAvailable()){
            result = Pair(MeshState.ENGINE_SERVICE_NOT_CONNECTED,"mesh not attach")
        }

    }


    /** check service attach state*/
    fun checkServiceAttach():Checker = checkFun{
        if(!isServiceAvailable()){
            result = Pair(MeshState.ENGINE_SERVICE_NOT_CONNECTED,"service not attach")
        }
    }


    /** check service connect state*/
    fun checkServiceConnect():Checker = checkFun{
        if(!isServiceConnected()){
            result = Pair(MeshState.ENGINE_ERR_NOT_CONNECTED,"mesh proxy node not connected")
        }
    }


    /** check Device Name is valid in mesh network */
    fun checkValidDeviceName(name: String): Checker = checkFun {
        // Requires a new name: empty or already used names are rejected, the inverse of
        // checkExistDevice.
        if(name.isEmpty()){
            result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS,"empty deviceName")
        }else if(isDeviceNameExist(name)){
            result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS,"exist device: $name")
        }
    }

    /** check Device and Group Name is valid in mesh network */
    fun checkValidDeviceOrGroupName(name: String): Checker = checkFun {
        if(name.isEmpty()){
            result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS,"empty Name")
        }else if(isDeviceNameExist(name)){
            result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS,"exist device: $name")
        }else if(isGroupNameExist(name)){
            result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS,"exist group: $name")
        }
    }

    /** check Group Name is valid in mesh network */
    fun checkValidGroupName(name: String): Checker = checkFun {
        if (name.isEmpty()) {
            result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS,"empty groupName")
        }else if(isGroupNameExist(name)){
            result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS,"exist group: $name")
        }
    }

    /** check Network name is valid in mesh network */
    fun checkValidNetworkName(networkName: String, provisionName: String): Checker = checkFun {
        if(networkName.isEmpty()){
            result = Pair( MeshState.ENGINE_ERR_INVALID_ARGS,"empty networkName")
        }else if(isNetworkAndProvisionNameExist(networkName, provisionName)){
            result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS,"exist network: $networkName $provisionName")
        }
        // Checked after the other branches, so an empty provisionName overrides an
        // empty-networkName or existing-network failure.
        if(provisionName.isEmpty()){
            result = Pair( MeshState.ENGINE_ERR_INVALID_ARGS,"empty provisionName")
        }
    }

    /** set filter state */
    fun filterState(status : MeshState): Checker = this.apply { filterState = status }

    /**
     * run function on check pass
     *
     * return Pair(error code, error message)
     */
    fun run(cb:(MeshCommand)->Pair<MeshState, String>):Pair<Int, String>{
        // The callback runs only when all checks passed and no earlier run stored a result.
        if(null == result){
            result = try {
                cb(command)
            } catch (e: Exception) {
                LogHelper.e(TAG,e)
                // Any Exception becomes a failure carrying exceptionState and the exception text
                // instead of propagating to the caller.
                Pair(exceptionState?:MeshState.ENGINE_ERR_INVALID_STATE,e.toString())
            }
        }

        // The callback's own error states reach the error handler just like check failures.
        if (result!!.first != MeshState.ENGINE_SUCCESS) {
            errorHandler?.invoke(command,result!!)
        }
        // The code is the enum ordinal, so reordering MeshState changes the numbers callers
        // receive.
        return Pair(result!!.first.ordinal,"${command.str}: ${result!!.second}")
    }

    /** set handler on error */
    fun handlerError(eh:(MeshCommand,Pair<MeshState, String>)->Unit): Checker = this.apply { errorHandler = eh }

    /** set exception state when unknown exception occurs */
    fun unKnownExceptionState(status: MeshState):Checker  = this.apply { exceptionState = status }

    companion object {
        /**
         * Selects between the two sets of hue, saturation and lightness limits; it is read on
         * every access, so changing it affects later checks at once.
         */
        var IS_LDC_VALUE = false

        /**
         * The temperature limit is fixed and does not depend on IS_LDC_VALUE.
         */
        const val MAX_TEMP_VALUE = 30000

        /**
         * Default filter window in milliseconds for checkFilter.
         */
        const val DEFAULT_DURATION = 370L



        var lastTime = 0L

        /**
         * With IS_LDC_VALUE false the limit is 0xffff (65535); with it true, 360, so a hue of 400
         * passes only in the first mode.
         */
        var MAX_HUE_VALUE = 0xffff
            private set
            get() = if(IS_LDC_VALUE) 360 else 0xffff

        /**
         * 65535 normally, 100 when IS_LDC_VALUE is true.
         */
        var MAX_SAT_VALUE = 0xffff
            private set
            get() = if(IS_LDC_VALUE) 100 else 0xffff

        /**
         * 65535 normally, 50 when IS_LDC_VALUE is true, so a lightness of 60 fails
         * checkLightnessValue, checkCTLValue and checkHSLValue only in that mode.
         */
        var MAX_LIGHTNESS_VALUE = 0xffff
            private set
            get() = if(IS_LDC_VALUE) 50 else 0xffff


        /** check mesh and service attach state*/
        fun isMeshAndServiceAvailable():Boolean = isMeshAvailable() && isServiceAvailable()

        /** check mesh attach state*/
        fun isMeshAvailable():Boolean = MeshCore.getInstance().isAttachMesh

        /** check service attach state*/
        fun isServiceAvailable():Boolean = MeshServiceHelper.isServiceStart()

        /** check service connect state*/
        fun isServiceConnected():Boolean = MeshServiceHelper.isConnected()

        /** check exist device by name in mesh network */
        fun isDeviceNameExist(name: String): Boolean = MeshDeviceManager.existDeviceByName(name)

        /** check device is online */
        fun isDeviceOnline(name: String):Boolean = MeshDeviceManager.isDeviceOnline(name)

        /** check exist group by name in mesh network */
        fun isGroupNameExist(name: String): Boolean = MeshGroupManager.existGroupByName(name)

        /** check group is online */
        fun isGroupOnline(name: String):Boolean = MeshGroupManager.isGroupOnline(name)

        /** check exist network */
        fun isNetworkAndProvisionNameExist(networkName: String, provisionName: String): Boolean = MeshConfigFileDaoHelper.existMeshConfig(networkName)
    }
}
