package com.pelremex.myapplication

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullScreenActivityTest {
    private val data = """{"Operation":"Login","PushToken":"pt"}"""
    private fun open(hide: String = "true", index: String = "1", data: String = this.data) = Robolectric.buildActivity(FullScreenActivity::class.java,
        Intent().putExtra("Url", "/f.html")
            .putExtra("Data", data).putExtra("HideStatusBar", hide).putExtra("PageIndex", index)).setup().get()
    private fun Activity.op(o: String, rest: String = "") = page(R.id.fullScreenWebView).call("""{"Operation":"$o"$rest}""")
    private fun Activity.child() = op("NewActivity").let { shadowOf(this).nextStartedActivityForResult.intent }

    @Test // host + Url full screen, Data sent when loaded; "false" shows a back arrow
    fun opens() {
        val a = open()
        val web = a.findViewById<WebView>(R.id.fullScreenWebView)
        assertEquals("http://localhost:8081/f.html", shadowOf(web).lastLoadedUrl)
        assertNotEquals(0, a.window.attributes.flags and FLAG_FULLSCREEN)
        val p = a.page(R.id.fullScreenWebView)
        shadowOf(web).webViewClient.onPageFinished(web, "")
        assertEquals(data, p.drain().messages.last())
        val b = open("false")
        assertEquals(0, b.window.attributes.flags and FLAG_FULLSCREEN)
        assertNotNull(b.findViewById<Toolbar>(R.id.fullScreenToolbar).navigationIcon)
    }

    @Test // nested pages open for result with PageIndex + 1; AppVersion has Data's PushToken, if any; SetFullScreen
    fun calls() {
        val a = open()
        a.op("FullScreenActivity", ""","Url":"/g.html","Data":"d","HideStatusBar":"false"""")
        var i = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(FULL, i.cls())
        assertEquals(listOf("/g.html", "d", "false", "2"), i.ex("Url", "Data", "HideStatusBar", "PageIndex"))
        a.op("NewActivity", ""","Url":"/n.html","Title":"T","StopBack":"true"""")
        i = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(SingleWebViewActivity::class.java.name, i.cls())
        assertEquals(listOf("http://localhost:8081/n.html", "T", "true", "2"), i.ex("Url", "Title", "StopBack", "PageIndex"))
        assertEquals("pt", a.op("AppVersion").last("AppVersion")["PushToken"])
        assertEquals("", open(data = "{}").op("AppVersion").last("AppVersion")["PushToken"])
        a.op("SetFullScreen", ""","FullScreen":true""")
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, a.window.decorView.systemUiVisibility)
    }

    @Test // Close gives 102 + Data, CloseAll 101 + Data, the codes the parents read; MainActivity opens it; all close, as Quit does
    fun closingCalls() {
        for ((o, code) in listOf("CloseActivity" to 102, "CloseAllActivity" to 101)) {
            val a = open()
            a.op(o, ""","Data":"x"""")
            assertEquals(code, shadowOf(a).resultCode)
            assertEquals("x", shadowOf(a).resultIntent.getStringExtra("Data"))
            assertTrue(a.isFinishing)
        }
        val a = open()
        a.op("MainActivity")
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.cls())
        assertTrue(a.isFinishing)
        assertTrue(open().apply { op("Quit") }.isFinishing)
    }

    @Test // a child's 102 Data reaches the page; its 101 closes this with 101 + Data unless PageIndex is 0
    fun childResults() {
        val a = open(index = "0")
        val req = a.child()
        val p = a.page(R.id.fullScreenWebView)
        shadowOf(a).receiveResult(req, 102, Intent().putExtra("Data", """{"A":1}"""))
        assertEquals("""{"A":1}""", p.drain().messages.last())
        shadowOf(a).receiveResult(req, 101, Intent().putExtra("Data", "y"))
        assertFalse(a.isFinishing)
        val b = open()
        shadowOf(b).receiveResult(b.child(), 101, Intent().putExtra("Data", "y"))
        assertEquals(101, shadowOf(b).resultCode)
        assertEquals("y", shadowOf(b).resultIntent.getStringExtra("Data"))
        assertTrue(b.isFinishing)
    }
}
