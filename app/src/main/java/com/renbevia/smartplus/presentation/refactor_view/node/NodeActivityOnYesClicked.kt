package com.renbevia.smartplus.presentation.refactor_view.node

import com.renbevia.smartplus.R
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref

/**
 * onYesClicked 的 超时 处理
 * @receiver NodeActivity
 * */
internal suspend fun NodeActivity.onYesClickedTimeout() {
    // 显示对话框
    val msg = getString(R.string.msg_unprovision_device)
    showDialog(msg)
    LogUtil.e("是否超时开始时间")
    // 超时块
    withTimeout(10000L) {     // 10 seconds timeout
        // Running past 10 seconds makes withTimeout cancel this block and throw
        // TimeoutCancellationException.
        yesClickedTimeoutBlock(this)
    }
}

/** The timed part: reads the node's on/off and resets it once it answers. */
internal suspend fun NodeActivity.yesClickedTimeoutBlock(scope: CoroutineScope) = NodeYesClickedCoroutine(Ref.BooleanRef(), this).run()
