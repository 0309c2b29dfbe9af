/*
 * Handles the end of a manual pull-down refresh. It logs the result and reloads group data on the
 * IO dispatcher. Back on the main thread, when the second argument is a Boolean true, it marks
 * network upload as failed and keeps the refresh spinner showing. It then opens the sync dialog
 * and passes the user's choice to the activity's sync logic.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renbevia.smartplus.R
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.NetworkQueue
import com.renbevia.smartplus.utils.logfile.FileWrite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Callback for refreshing group list
 *
 * Note: ViewModel and View are accessed through the Activity
 */
internal class RefreshGroupListCallback(
    private val activity: HomeActivity,
) : (Boolean, Any?) -> Unit {

    /**
     * isSuccess is only logged and does not change what happens next.
     */
    override fun invoke(isSuccess: Boolean, isNeedPutfile: Any?) {
        LogUtil.d("drag down to GET_USER isSuccess -> $isSuccess")
        FileWrite.instance.save("Manually pull down refresh getHomePageList end", FileWrite.Level.INFO)

        activity.lifecycleScope.launch(Dispatchers.IO) {
            activity.mViewModel.getGroupData()
            LogUtil.d("drag down to GET_USER after gettting group data isNeedPutfile-> $isNeedPutfile")
            // The view and dialog calls below touch the UI, so they run on Main after the IO work.
            withContext(Dispatchers.Main) {
                // Only a Boolean true passes; null or any other type skips the dialog.
                if(isNeedPutfile is Boolean && isNeedPutfile) {
                    NetworkQueue.instance.isFailToUploadNetwork.value = true
                    val swipeRefreshLayout = activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
                    swipeRefreshLayout.isRefreshing = true
                    LogUtil.d("show sync tip dialog")
                    FileWrite.instance.save("show sync tip dialog ")
                    activity.showSyncNetworkDialog { isRegister ->
                        activity.syncNetworkLogic(isRegister)
                    }
                }
            }
        }
    }
}
