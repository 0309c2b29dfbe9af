/*
 * Runs one network command at a time, in the order added. addCommandToQueue appends a command with
 * an optional result callback and tries to start the head, while isProcessing blocks a second
 * start. Starting a command only calls the onGetUserFile or onPutUserFile hook. The hook's work
 * must later call sendCallbackToQueue, which removes the head, gives its result to that command's
 * callback and starts the next. The LiveData fields are not used by the queue logic here.
 */
package com.renbevia.smartplus.utils

import androidx.lifecycle.MutableLiveData
import java.util.concurrent.ConcurrentLinkedQueue

class NetworkQueue private constructor() {

    // invoked when a GET_USER_FILE command reaches the head of the queue
    var onGetUserFile = { }
    // invoked when a PUT_USER_FILE command reaches the head of the queue
    var onPutUserFile = { }

    val mRefreshStates: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }
    val mRefreshGroup: MutableLiveData<List<String>> by lazy {
        MutableLiveData<List<String>>()
    }

    val isFailToUploadNetwork: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    val mQueue: ConcurrentLinkedQueue<Pair<Int, ((request: Boolean, data: Any?) -> Unit)?>> =
        ConcurrentLinkedQueue<Pair<Int, ((request: Boolean, data: Any?) -> Unit)?>>()

    @Volatile
    var isProcessing = false

    @Synchronized
    private fun nextQueue() {
        // if sending queue is processing, return
        if (isProcessing) return
        LogUtil.e("nextQueue size->" + mQueue.size)
        // get first element from queue
        val pair = mQueue.peek()
        pair?.let {
            isProcessing = true
            when (it.first) {
                GET_USER_FILE -> {
                    LogUtil.d("###---###--onGetUserFile true invoked")
                    onGetUserFile.invoke()
                }
                PUT_USER_FILE -> {
                    LogUtil.d("###---###--onPutUserFile true invoked")
                    onPutUserFile.invoke()
                }
                else -> {
                    // The flag stays true even for an unknown command, so the queue waits until
                    // sendCallbackToQueue is called.
                    LogUtil.e("queue is other")
                }
            }
        }
    }

    fun addCommandToQueue(
        command: Int, callback: ((request: Boolean, data: Any?) -> Unit)? = null
    ) {
        mQueue.add(Pair(command, callback))
        nextQueue()
    }

    fun sendCallbackToQueue(request: Boolean, data: Any? = null) {
        // If the queue is empty, no callback runs, but the flag is still cleared below.
        val pair = mQueue.poll()
        if (pair != null) {
            val method = pair.second
            method?.invoke(request, data)
        }
        isProcessing = false
        nextQueue()
    }

    companion object {
        const val GET_USER_FILE = 0
        const val PUT_USER_FILE = 1

        val instance: NetworkQueue by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NetworkQueue() }
    }
}
