// Stand-in for the Alipay share SDK's API object (not served by any registry): sendReq hands the web page share
// (title, description, URL, thumbnail) to the Alipay app by an intent and says whether the app took it.
package com.alipay.share.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public final class ZFBApi {
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    private final Context context;
    private final String appId;

    ZFBApi(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public boolean sendReq(SendMessageToZFB.Req req) {
        APMediaMessage message = req.message;
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(ALIPAY_PACKAGE)
                .setType("text/plain")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Intent.EXTRA_TITLE, message.title)
                .putExtra(Intent.EXTRA_TEXT, message.description)
                .putExtra("webpageUrl", message.mediaObject == null ? null : message.mediaObject.webpageUrl)
                .putExtra("thumbData", message.thumbData)
                .putExtra("transaction", req.transaction)
                .putExtra("appId", appId);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
