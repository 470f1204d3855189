// Stand-in for the Alipay share SDK's com.alipay.share.sdk.openapi.SendMessageToZFB (not served by any
// registry): the share request sent to the Alipay app.
package com.alipay.share.sdk.openapi;

public final class SendMessageToZFB {
    private SendMessageToZFB() {
    }

    public static class Req {
        public APMediaMessage message;
        public String transaction;
    }
}
