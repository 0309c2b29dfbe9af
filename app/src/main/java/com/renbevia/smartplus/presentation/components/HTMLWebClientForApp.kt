package com.renbevia.smartplus.presentation.components

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome.ICallBackFroGoogleHome

/** Web client of the in-app HTML notes: a tap on the link named tag opens the speaker's app through the host. */
class HTMLWebClientForApp(private val activity: Context, private val tag: String) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (request.url.toString().contains(tag)) (activity as? ICallBackFroGoogleHome)?.googleHomeOpen()
        return true
    }
}
