/*
 * Forwards one parsed command result to the handler pair's cmdStateChangedHandler, keyed by the
 * command's str and paired with a single extracted value. Keys are checked in a fixed order
 * (status, content, list, isTracing), and only the first match is sent. For example, a map holding
 * both status and content forwards only the Int status. A map with none of these keys invokes
 * nothing.
 */
package com.renbevia.smartplus.meshmanagement

import com.renbevia.smartplus.utils.LogUtil

/**
 * [CmdStatusChangeTask]
 *
 * According to the acquired data, the trigger
 * corresponds to [EngineChangeHandlerPair]
 *
 * @property result the object of parse receive command
 *
 * @property resultCommand the object of receive command
 *
 * */
@Suppress("kotlin:S6611")
internal class CmdStatusChangeTask(
    private val result: Map<String, Any?>,
    private val pair: EngineChangeHandlerPair,
    private val resultCommand: MeshCommand
) : Runnable {

    override fun run() {
        when {
            // The value must really be an Int; the cast throws otherwise and the handler is not
            // reached.
            result.containsKey("status") -> {
                LogUtil.e("status other")
                // If no cmdStateChangedHandler is set, the result is only logged.
                pair.cmdStateChangedHandler?.invoke(
                    resultCommand.str, Pair( resultCommand, result["status"] as Int)
                )
            }
            result.containsKey("content") -> {
                pair.cmdStateChangedHandler?.invoke(
                    resultCommand.str, Pair( resultCommand, result["content"] as String)
                )
            }
            result.containsKey("list") -> {
                pair.cmdStateChangedHandler?.invoke(
                    resultCommand.str, Pair( resultCommand, result["list"] as List<*>)
                )
            }
            result.containsKey("isTracing") -> {
                pair.cmdStateChangedHandler?.invoke(
                    resultCommand.str, Pair( resultCommand, result["isTracing"] as Boolean)
                )
            }
            result.containsKey("name")
                    && result.containsKey("uuid") -> {
            }
        }
    }
}
