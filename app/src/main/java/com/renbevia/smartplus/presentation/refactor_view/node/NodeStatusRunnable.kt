/*
 * Updates the node screen's connection indicator for one mesh status code, and runs as a Runnable
 * because it touches views that Android only allows on the UI thread. Each branch sets the label
 * text, the coloured icon and whether the proxy indicator can be tapped. Connected and connecting
 * leave the indicator inert. An error or any unrecognised code shows the red reconnect state and
 * routes taps to the activity, which therefore must implement View.OnClickListener.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.utils.LogUtil

class NodeStatusRunnable(
    private val activity: NodeActivity,
    private val status: Int
) : Runnable {

    override fun run() {

        if (status == MeshState.CONNECT_SUCCESS.value) {
            val imgNetworkIndicator = activity.findViewById(R.id.img_status_indicator) as ImageView
            imgNetworkIndicator.setImageResource(R.drawable.network_indicator_green)
            val btnConnectionStatus = activity.findViewById(R.id.btn_status_indicator) as TextView
            btnConnectionStatus.text = activity.getString(R.string.label_connected)
            // The listener is cleared first, but clearing it alone leaves the view clickable,
            // hence the explicit isClickable = false on the next line.
            activity.findViewById<RelativeLayout>(R.id.relative_proxy_indicator)
                .setOnClickListener(null)
            activity.findViewById<RelativeLayout>(R.id.relative_proxy_indicator).isClickable = false
        } else if (status == MeshState.CONNECT_ERROR.value) {
            val btnConnectionStatus = activity.findViewById(R.id.btn_status_indicator) as TextView
            btnConnectionStatus.text = activity.getString(R.string.label_reconnect)
            activity.findViewById<ImageView>(R.id.img_status_indicator)
                .setImageResource(R.drawable.network_indicator_red)
            // setOnClickListener already marks the view clickable; the following assignment states
            // it explicitly so every branch sets both properties.
            activity.findViewById<RelativeLayout>(R.id.relative_proxy_indicator)
                .setOnClickListener(activity)
            activity.findViewById<RelativeLayout>(R.id.relative_proxy_indicator).isClickable = true
        } else if (status == MeshState.CONNECTING.value) {
            // Connecting disables taps like the connected state and differs from it only in label
            // text and the yellow icon.
            val btnConnectionStatus = activity.findViewById(R.id.btn_status_indicator) as TextView
            btnConnectionStatus.text = activity.getString(R.string.label_connecting)
            activity.findViewById<ImageView>(R.id.img_status_indicator)
                .setImageResource(R.drawable.network_indicator_yellow)
            activity.findViewById<RelativeLayout>(R.id.relative_proxy_indicator)
                .setOnClickListener(null)
            activity.findViewById<RelativeLayout>(R.id.relative_proxy_indicator).isClickable = false
        } else {
            // Unknown codes are logged, then treated exactly like CONNECT_ERROR so the user can
            // still tap to reconnect.
            LogUtil.e("network status error")
            val btnConnectionStatus = activity.findViewById(R.id.btn_status_indicator) as TextView
            btnConnectionStatus.text = activity.getString(R.string.label_reconnect)
            activity.findViewById<ImageView>(R.id.img_status_indicator)
                .setImageResource(R.drawable.network_indicator_red)
            activity.findViewById<RelativeLayout>(R.id.relative_proxy_indicator)
                .setOnClickListener(activity)
            activity.findViewById<RelativeLayout>(R.id.relative_proxy_indicator).isClickable = true
        }
    }
}
