package com.pelremex.myapplication.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.pelremex.myapplication.R
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

// 微信支付回调：WeChat starts this activity with the payment's result; it is passed on to
// SingleWebViewActivity's receiver as a broadcast.
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, getString(R.string.wechatAppID)).handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        val msgIntent = Intent("com.pelremex.myapplication.WechatPayResult")
        msgIntent.putExtra("ErrorCode", resp.errCode)
        sendBroadcast(msgIntent)
        finish()
    }
}
