/*
 * Updates the home screen's network indicators for one mesh status code: the drawer's connect item
 * and the status badge with its label. Each run looks up every view by id and casts it, so the
 * layout must hold these views with these types. Connected and connecting states make the badge
 * ignore taps, while a connect error or any other code makes it clickable, with the activity as
 * the listener. Each branch sets the same views, so every state leaves all indicators consistent.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.utils.LogUtil

/**
 * The status is fixed at construction, so each instance always applies the same state.
 */
internal class HomeActivityNetworkStatusRunnable(
    private val activity: HomeActivity,
    private val status: Int,
) : Runnable {
    override fun run() {
        LogUtil.e("network status:" + status)
        val view = activity.findViewById<View>(R.id.navigationView)
        // The cast throws if the view is missing or is not a NavigationView.
        val navigationView = view as NavigationView
        val navigationConnect = navigationView.menu.findItem(R.id.navConnect)
        // The connect item's action view holds the drawer's status icon and status name text.
        val navNetWork = navigationConnect.actionView
        val actionLayout = navNetWork as RelativeLayout
        val navImageNetWork = actionLayout.findViewById<View>(R.id.imageViewNetworkStatus) as ImageView
        val mTextViewNetworkStatusName = actionLayout.findViewById<View>(R.id.textViewNetworkStatusName) as TextView
        // Connected: green icons and the connected texts.
        if (status == MeshState.CONNECT_SUCCESS.value) {
            navImageNetWork.setImageResource(R.drawable.network_indicator_green)
            mTextViewNetworkStatusName.text = activity.getString(R.string.network_connected_to_network)
            var networkStatusCircle = activity.findViewById<View>(R.id.img_status_indicator) as ImageView
            networkStatusCircle.setImageResource(R.drawable.network_indicator_green)
            var btnState = activity.findViewById<View>(R.id.btn_status_indicator) as TextView
            btnState.text = activity.getString(R.string.label_connected)
            val rl = activity.findViewById<View>(R.id.relative_proxy_indicator) as RelativeLayout
            // Removing the listener and clickability keeps taps on the badge from reaching the
            // activity while connected.
            rl.setOnClickListener(null)
            rl.isClickable = false

        } else if (status == MeshState.CONNECT_ERROR.value) {
            navImageNetWork.setImageResource(R.drawable.network_indicator_red)
            mTextViewNetworkStatusName.text = activity.getString(R.string.network_unable_to_connect)
            var btnState = activity.findViewById<View>(R.id.btn_status_indicator) as TextView
            btnState.text = activity.getString(R.string.label_reconnect)
            var networkStatusCircle = activity.findViewById<View>(R.id.img_status_indicator) as ImageView
            networkStatusCircle.setImageResource(R.drawable.network_indicator_red)
            val rl = activity.findViewById<View>(R.id.relative_proxy_indicator) as RelativeLayout
            // Taps on the badge now go to the activity's click handler, so the activity must be a
            // View.OnClickListener.
            rl.setOnClickListener(activity)
            rl.isClickable = true
        } else if (status == MeshState.CONNECTING.value) {
            navImageNetWork.setImageResource(R.drawable.network_indicator_yellow)
            mTextViewNetworkStatusName.text = activity.getString(R.string.network_searching_for_network)
            var btnState = activity.findViewById<View>(R.id.btn_status_indicator) as TextView
            btnState.text = activity.getString(R.string.label_connecting)
            var networkStatusCircle = activity.findViewById<View>(R.id.img_status_indicator) as ImageView
            networkStatusCircle.setImageResource(R.drawable.network_indicator_yellow)
            val rl = activity.findViewById<View>(R.id.relative_proxy_indicator) as RelativeLayout
            rl.setOnClickListener(null)
            rl.isClickable = false
        } else {
            navImageNetWork.setImageResource(R.drawable.network_indicator_red)
            mTextViewNetworkStatusName.text = activity.getString(R.string.network_unable_to_connect)
            var btnState = activity.findViewById<View>(R.id.btn_status_indicator) as TextView
            btnState.text = activity.getString(R.string.label_reconnect)
            var networkStatusCircle = activity.findViewById<View>(R.id.img_status_indicator) as ImageView
            networkStatusCircle.setImageResource(R.drawable.network_indicator_red)
            val rl = activity.findViewById<View>(R.id.relative_proxy_indicator) as RelativeLayout
            rl.setOnClickListener(activity)
            rl.isClickable = true
        }
    }
}
