// Stand-in for the Alipay share SDK's com.alipay.share.sdk.openapi.APAPIFactory (not served by any registry):
// makes the API object that hands a share request to the Alipay app.
package com.alipay.share.sdk.openapi;

import android.content.Context;

public final class APAPIFactory {
    private APAPIFactory() {
    }

    public static ZFBApi createZFBApi(Context context, String appId, boolean checkSignature) {
        return new ZFBApi(context, appId);
    }
}
