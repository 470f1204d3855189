// Stand-in for the Alipay share SDK's com.alipay.share.sdk.openapi.APMediaMessage (not served by any registry):
// a share's content; setThumbImage keeps the thumbnail as PNG bytes.
package com.alipay.share.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class APMediaMessage {
    public APWebPageObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        thumbData = out.toByteArray();
    }
}
