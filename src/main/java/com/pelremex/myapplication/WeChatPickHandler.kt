package com.pelremex.myapplication

import android.os.Handler
import android.os.Message
import android.webkit.WebView

class WeChatPickHandler(private val activity: SingleWebViewActivity): Handler() {
    override fun handleMessage(msg: Message) {
        // 用于接收阿里云图片 OSS 的返回信息
        val msgData = msg.obj.toString()
        val webView = activity.findViewById<WebView>(R.id.singleWebView)
        // Passes the message text to the page's appData function through a javascript: URL.
        webView.loadUrl("javaScript:appData('$msgData')")
    }
}
