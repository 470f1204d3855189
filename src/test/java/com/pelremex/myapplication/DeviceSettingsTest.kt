package com.pelremex.myapplication

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceSettingsTest {
    private fun singlePage() = singleWebView().get().page(R.id.singleWebView)

    @Test
    fun lockTypeIsSavedAndReported() {
        val page = singlePage()
        var lock = page.call("{\"Operation\":\"IsDeviceLocked\"}").last("LockType")
        assertEquals("", lock.getString("LockedType"))
        assertEquals(false, lock.getBoolean("IsPad"))
        assertEquals(false, lock.getBoolean("IsTestDevice"))
        page.call("{\"Operation\":\"DeviceLockType\",\"LockType\":\"Fingerprint\"}")
        assertEquals("LockSettingFinished", page.ops().last())
        lock = singlePage().call("{\"Operation\":\"IsDeviceLocked\"}").last("LockType")
        assertEquals("Fingerprint", lock.getString("LockedType"))
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun aPadSaysSo() {
        assertTrue(singlePage().call("{\"Operation\":\"IsDeviceLocked\"}").last("LockType").getBoolean("IsPad"))
    }

    @Test
    fun aTestDeviceUsesTheTestAddresses() {
        val page = singlePage()
        page.call("{\"Operation\":\"SetTestDevice\",\"IsTest\":true}")
        assertEquals("SetTestDeviceFinished", page.ops().last())
        page.call("{\"Operation\":\"IsDeviceLocked\"}")
        assertTrue(page.last("LockType").getBoolean("IsTestDevice"))
        holdPushToken()
        val opened = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(shadowOf(opened.findViewById<WebView>(R.id.webView)).lastLoadedUrl.startsWith("http://localhost:8083/"))
    }
}
