// Stand-in for the Alipay share SDK's com.alipay.share.sdk.openapi.APWebPageObject (not served by any registry):
// the web page that a share points to.
package com.alipay.share.sdk.openapi;

public class APWebPageObject {
    public String webpageUrl;
}
