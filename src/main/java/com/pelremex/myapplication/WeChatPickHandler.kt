package com.pelremex.myapplication

import android.os.Handler
import android.os.Message

class WeChatPickHandler(private val activity: SingleWebViewActivity): Handler() {
    override fun handleMessage(msg: Message) {
        // 用于接收阿里云图片 OSS 的返回信息
        val msgData = msg.obj.toString()
        // Passes the message text to the page's appData function as a JavaScript string.
        activity.sendToPage(msgData)
    }
}
