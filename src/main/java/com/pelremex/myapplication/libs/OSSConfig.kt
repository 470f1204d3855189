package com.pelremex.myapplication.libs

import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider
import com.alibaba.sdk.android.oss.common.utils.OSSUtils

/** Signs the OSS client's requests with the account's access key. */
object OSSConfig {
    // Placeholders, as the app's other ids are: no key ships with the app.
    private const val ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID"
    private const val ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET"

    fun newCustomSignerCredentialProvider(): OSSCredentialProvider = object : OSSCustomSignerCredentialProvider() {
        override fun signContent(content: String): String = OSSUtils.sign(ACCESS_KEY_ID, ACCESS_KEY_SECRET, content)
    }
}
