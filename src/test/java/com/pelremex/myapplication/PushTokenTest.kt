/*
 * Checks how MainActivity keeps its push token in the huawei_token preferences: a first start
 * stores the token it reports, a later start reports the same one, and a new-token broadcast is
 * taken only while the held token is empty.
 */
package com.pelremex.myapplication

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("huawei_token", Context.MODE_PRIVATE)

    /**
     * Only create runs, so the AppVersion message can be read from the page straight after
     * creation.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).create().get()

    @Test
    fun firstStartSavesTheTokenAndLaterStartsReadItBack() {
        val token = start().page(R.id.webView).last("AppVersion").getString("PushToken")
        assertTrue(token.length >= 16)
        assertEquals(token, prefs.getString("Token", ""))
        val next = start().page(R.id.webView).call("""{"Operation":"GetPushToken"}""")
        assertEquals(token, next.last("AppVersion").getString("PushToken"))
    }

    @Test
    fun aNewTokenBroadcastIsTakenOnlyWhileNoTokenIsHeld() {
        val a = start()
        val p = a.page(R.id.webView)
        p.last("AppVersion")
        // Sets the private pushToken field to empty by reflection, so the broadcasts find no token
        // held.
        MainActivity::class.java.getDeclaredField("pushToken").apply { isAccessible = true }.set(a, "")
        // Two broadcasts in a row: N1 is taken and stored, and N2 is ignored because N1 is held by
        // then.
        for (t in listOf("N1", "N2")) app.sendBroadcast(Intent("com.pelremex.myapplication.huaweiNewToken").putExtra("NewToken", t))
        assertEquals("N1", p.drain().last("AppVersion").getString("PushToken"))
        assertEquals("N1", prefs.getString("Token", ""))
    }
}
