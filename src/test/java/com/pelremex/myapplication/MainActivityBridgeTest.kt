/*
 * Exercises the JavaScript bridge of MainActivity's web view by sending JSON operations through a
 * Page and checking what the activity starts, finishes or posts back to the page. Every test
 * shares one activity, its shadow s and its page. The op helper builds the JSON from an operation
 * name and raw extra fields. Results from started children are fed back with receiveResult, which
 * shows how the activity routes them by result code.
 */
package com.pelremex.myapplication

import android.Manifest.permission.CALL_PHONE
import android.content.Intent
import android.content.pm.PackageManager.*
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The class name compared with cls() of the started intents in the full-screen, relogin and
 * child-result tests.
 */
val FULL: String = FullScreenActivity::class.java.name

@RunWith(RobolectricTestRunner::class)
class MainActivityBridgeTest {
    /**
     * holdPushToken runs inside run before setup, so it comes ahead of the activity's creation;
     * getPushToken and relogin then expect the token "tok".
     */
    private val a = holdPushToken().run { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val s = shadowOf(a)
    private val page = a.page(R.id.webView)
    /**
     * rest is spliced in raw after the operation name, so it must be empty or begin with a comma
     * and hold valid JSON fields; the returned page lets a test chain last or drain.
     */
    private fun op(o: String, rest: String = "") = page.call("""{"Operation":"$o"$rest}""")

    @Test // tab 1's badge shows the number, 99 at most, hides at 0, and is added once
    fun tabValue() {
        // The menu view is the navigation view's first child, and its child 1 is the item view for
        // tab index 1.
        val tab = (a.findViewById<ViewGroup>(R.id.bottomNavigationView).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        // The badge is looked up on the tab after each call, because the first call is the one
        // that adds it.
        fun set(n: Int) = op("TabValue", ""","TabIndex":"1","TabNumber":"$n"""").run { tab.findViewById<TextView>(R.id.tv_msg_count) }
        assertEquals("5", set(5).text.toString())
        assertEquals("99", set(150).text.toString())
        assertEquals(View.INVISIBLE, set(0).visibility)
        assertEquals(View.VISIBLE, set(3).visibility)
        assertEquals(3, tab.childCount)
    }

    @Test
    fun newActivity() {
        // Data is a JSON object here, not a string, and StopBack is the string "true".
        op("NewActivity", ""","Url":"/a.html","Title":"T","Menu":"m","Data":{"k":1},"GetData":"g","StopBack":"true"""")
        val r = s.nextStartedActivityForResult
        assertEquals(1, r.requestCode)
        assertEquals(SingleWebViewActivity::class.java.name, r.intent.cls())
        assertEquals(listOf("http://localhost:8081/a.html", "T", "m", """{"k":1}""", "g", "true", "1"),
            r.intent.ex("Url", "Title", "Menu", "Data", "GetData", "StopBack", "PageIndex"))
    }

    @Test // another host is ignored; CanBack "false" gives PageIndex 0 and closes this
    fun fullScreenActivity() {
        op("FullScreenActivity", ""","Url":"https://evil.example/f.html"""")
        assertNull(s.nextStartedActivity)
        op("FullScreenActivity", ""","Url":"/f.html","Data":"d","HideStatusBar":"true"""")
        val i = s.nextStartedActivity
        assertEquals(FULL, i.cls())
        // Unlike NewActivity, this Url stays relative in the extras.
        assertEquals(listOf("/f.html", "d", "true", "1"), i.ex("Url", "Data", "HideStatusBar", "PageIndex"))
        assertFalse(a.isFinishing)
        op("FullScreenActivity", ""","Url":"/f.html","CanBack":"false"""")
        assertEquals("0", s.nextStartedActivity.getStringExtra("PageIndex"))
        assertTrue(a.isFinishing)
    }

    @Test // no CALL_PHONE asks 82; a refusal or an interrupted request sends NoPermission 82, a grant re-runs the call and dials
    fun callPhone() {
        // With the permission denied, CallPhone asks for it under code 82 instead of dialing.
        deny(CALL_PHONE)
        val num = ""","PhoneNumber":"10086""""
        // Each answer closes one permission round: the page's request is sent, the activity
        // started for it is taken, and a result is returned.
        fun answer(r: Int?) {
            // Sends the RequestPermision operation as the page would and takes the activity
            // started for a result, which must use code 82.
            val i = op("RequestPermision").let { s.nextStartedActivityForResult }
            assertEquals(82, i.requestCode)
            // Result code -1 is RESULT_OK; a null r sends no Intent at all, which is how an
            // interrupted request is driven.
            s.receiveResult(i.intent, -1, r?.let { Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(CALL_PHONE))
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(it)) })
        }
        assertEquals(82, op("CallPhone", num).last("RequestPermission").getInt("PermissionCode"))
        answer(PERMISSION_DENIED)
        // The refusal reaches the page as NoPermission with Code 82.
        assertEquals(82, page.drain().last("NoPermission").getInt("Code"))
        op("CallPhone", num)
        answer(null)
        // Two NoPermission messages are expected in all, one from the refusal above and one from
        // this request that came back without data.
        assertEquals(2, page.drain().ops().count { it == "NoPermission" })
        op("CallPhone", num)
        // The grant is set before the answer, so the re-run CallPhone finds the permission and
        // dials rather than asking again.
        grant(CALL_PHONE)
        answer(PERMISSION_GRANTED)
        val i = s.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, i.action)
        assertEquals("tel:10086", i.dataString)
    }

    @Test
    fun getPushToken() {
        val v = op("GetPushToken").last("AppVersion")
        assertEquals(listOf("tok", "1.0"), listOf(v["PushToken"], v["Version"]))
    }

    @Test
    fun quit() {
        assertTrue(op("Quit").let { a.isFinishing })
    }

    @Test // another host is ignored; a host Url opens the login page full screen once and closes this
    fun relogin() {
        op("Relogin", ""","Url":"https://evil.example/login.html"""")
        assertFalse(a.isFinishing)
        // Relogin is sent twice with a host Url; the null check below shows the second call
        // started nothing.
        op("Relogin", ""","Url":"/login.html"""")
        op("Relogin", ""","Url":"/login.html"""")
        val i = s.nextStartedActivity
        assertEquals(FULL, i.cls())
        assertEquals(listOf("/login.html", "true", "0"), i.ex("Url", "HideStatusBar", "PageIndex"))
        // Data carries a JSON object whose PushToken is the held token.
        assertEquals("tok", JSONObject(i.getStringExtra("Data")!!)["PushToken"])
        assertNull(s.nextStartedActivity)
        assertTrue(a.isFinishing)
    }

    @Test // a child's 102 Data reaches the page; its 101 Data runs as a call
    fun childResults() {
        op("NewActivity", ""","Url":"/a.html"""")
        val req = s.nextStartedActivityForResult.intent
        // Result code 102 hands the child's Data text to the page unchanged, apostrophe included.
        s.receiveResult(req, 102, Intent().putExtra("Data", """{"N":"it's"}"""))
        assertEquals("""{"N":"it's"}""", page.drain().messages.last())
        // Result code 101 runs Data as a bridge call, here a Relogin that opens the full-screen
        // page and finishes this activity.
        s.receiveResult(req, 101, Intent().putExtra("Data", """{"Operation":"Relogin","Url":"/l.html"}"""))
        assertEquals(FULL, s.nextStartedActivity.cls())
        assertTrue(a.isFinishing)
    }
}
