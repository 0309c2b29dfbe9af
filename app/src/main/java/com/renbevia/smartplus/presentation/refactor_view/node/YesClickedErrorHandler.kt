package com.renbevia.smartplus.presentation.refactor_view.node

import com.renbevia.smartplus.R
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.TimeoutCancellationException

/**
 * @param activity NodeActivity
 * */
class YesClickedErrorHandler(private val activity: NodeActivity) : (Throwable?) -> Unit {

    /**
     * Receives the completion cause. Null means normal completion and nothing happens; only a
     * timeout hides the dialog and offers a retry.
     */
    override fun invoke(it: Throwable?) {
        LogUtil.e("方法结束")
        if (it == null) {
            return
        }
        LogUtil.e(it)

        // check the reason for cancellation – we only care when a the `withTimeout` times out, which will result in a `TimeoutCancellationException`
        if (it is TimeoutCancellationException) {
            // 隐藏对话框
            activity.hideDialog()
            // retry
            activity.retryResetDevice {
                // A true result shows the dialog again before the device reset; otherwise the
                // dialog is just hidden.
                if (it) {
                    val msg = activity.getString(R.string.msg_unprovision_device)
                    activity.showDialog(msg)
                    // reset device
                    activity.resetDevice()
                } else {
                    activity.hideDialog()
                }
            }
        }
    }
}
