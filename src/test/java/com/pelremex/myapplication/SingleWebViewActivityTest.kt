/*
 * Robolectric tests that drive SingleWebViewActivity the way its web page does. Each test builds a
 * fresh activity with `open`, then sends JSON operations through `call`. `call` runs the page
 * bridge on its own thread and drains the main looper, so any message the activity sends back is
 * already recorded in `p`. Assertions read what the activity started, the result it set, whether
 * it is finishing, and the messages the page received. Permission flows run in a fixed order: the
 * activity first asks the page with a RequestPermission code, and only the page's RequestPermision
 * reply triggers the system request.
 */
package com.pelremex.myapplication

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.pelremex.myapplication.zxing.android.CaptureActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SingleWebViewActivityTest {
    /**
     * Answers every query with the same four rows, whatever the selection is. The values line up
     * by position with the projection the activity passes.
     */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
            // Row two has an empty name and row three a null number, so the address-book test can
            // check that both kinds of row are dropped while order is kept.
            addRow(arrayOf("Ann", "123", 1)); addRow(arrayOf("", "456", 2)); addRow(arrayOf("Bob", null, 3)); addRow(arrayOf("Cy", "789", 4))
        }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()
    private val url = "http://localhost:8081/a.html"
    private lateinit var a: SingleWebViewActivity
    private lateinit var p: Page
    /**
     * These are getters rather than stored values, because each `open` replaces `a` with a new
     * activity.
     */
    private val sa get() = shadowOf(a)
    private val bar get() = a.findViewById<Toolbar>(R.id.singleToolbar)

    /**
     * Every call builds a new activity and page. The defaults give no menu, a back key that
     * closes, PageIndex 1, empty GetData and an empty JSON Data.
     */
    private fun open(menu: String = "", stop: String = "false", index: String = "1", data: String = "{}") {
        a = singleWebView("Menu" to menu, "Data" to data, "GetData" to "", "StopBack" to stop, "PageIndex" to index).get()
        p = a.page(R.id.singleWebView)
    }

    /**
     * The arguments alternate key and value; an odd count throws an index error. Values are always
     * put as strings, even numbers and booleans.
     */
    private fun call(op: String, vararg kv: String): Page {
        val j = JSONObject().put("Operation", op)
        for (i in kv.indices step 2) j.put(kv[i], kv[i + 1])
        return p.call(j.toString())
    }

    /**
     * Returns null once no started activity is left, which the CallPhone test relies on.
     */
    private fun started() = sa.nextStartedActivity
    /**
     * The result code as a string, paired with the Data extra (null when no result intent was
     * set).
     */
    private fun result() = listOf(sa.resultCode.toString(), sa.resultIntent?.getStringExtra("Data"))
    /**
     * Polls through `Page.last`, so it waits for messages sent from background threads.
     */
    private fun code(op: String, key: String) = p.last(op).getInt(key)

    @Test
    fun openShowsTitleMenuAndPageThenSendsData() {
        // The apostrophe, escaped quotes and newline check that Data survives being quoted into
        // the page script; `unquote` fails on any quote left unescaped.
        val data = """{"N":"it's \"x\"\n"}"""
        open("add_icon_menu", data = data)
        assertEquals("T", bar.title.toString())
        assertEquals(R.id.menu_add, bar.menu.getItem(0).itemId)
        val w = a.findViewById<WebView>(R.id.singleWebView)
        assertEquals(url, shadowOf(w).lastLoadedUrl)
        // Data reaches the page only after the page finishes loading, so nothing is sent until
        // this callback runs.
        shadowOf(w).webViewClient.onPageFinished(w, url)
        assertEquals(listOf(data), p.drain().messages)
        // An unknown menu name leaves the toolbar without items instead of failing.
        open("no_such_menu")
        assertEquals(0, bar.menu.size())
    }

    @Test
    fun toolbarItemsTellThePage() {
        // Each menu resource name is paired with the item id it inflates and the Operation that
        // clicking the item sends.
        for ((m, id, op) in listOf(Triple("add_icon_menu", R.id.menu_add, "Add"), Triple("print_button_menu", R.id.menu_print_button, "Print"),
                Triple("save_button_menu", R.id.menu_save_button, "Save"), Triple("share_button_menu", R.id.menu_share_button, "Share"))) {
            open(m)
            assertTrue(bar.menu.performIdentifierAction(id, 0))
            assertEquals(listOf(op), p.drain().ops())
        }
    }

    @Test
    fun backArrowKeyAndHomeCloseOrTellThePageWhenStopBack() {
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The toolbar's navigation arrow is its first ImageButton child.
        fun arrow() = (0 until bar.childCount).map(bar::getChildAt).first { it is ImageButton }.performClick()
        open(stop = "true")
        // Draining after each route shows that every route sends exactly one BackKeyDown, making
        // three in all, and none of them finishes the activity.
        arrow(); p.drain()
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, down)); p.drain()
        assertFalse(a.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertEquals(List(3) { "BackKeyDown" }, p.drain().ops())
        assertFalse(a.isFinishing)
        open(); arrow()
        assertTrue(a.isFinishing)
        // With StopBack false, a back key down followed by up finishes the activity through normal
        // back handling.
        open(); a.dispatchKeyEvent(down); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(a.isFinishing)
    }

    @Test
    fun newActivityOpensANestedPageOnTheHost() {
        // With PageIndex 2 the nested page gets 3. The relative Url "/b.html" is resolved against
        // the host of the current page.
        open(index = "2")
        call("NewActivity", "Url", "/b.html", "Title", "B", "Menu", "save_button_menu", "Data", "{}", "GetData", "g", "StopBack", "true")
        val s = sa.nextStartedActivityForResult
        assertEquals(1, s.requestCode)
        assertEquals(SingleWebViewActivity::class.java.name, s.intent.component!!.className)
        assertEquals(listOf("http://localhost:8081/b.html", "B", "save_button_menu", "{}", "g", "true", "3"),
            s.intent.ex("Url", "Title", "Menu", "Data", "GetData", "StopBack", "PageIndex"))
    }

    @Test
    fun inputBoxOpensWithItsFieldsAndItsValueReachesThePage() {
        open()
        call("InputBoxActivity", "KeyName", "Name", "KeyValue", "Ann", "Title", "Name?", "AllowNull", "false", "MaxLong", "8", "MaxLongErrorMsg", "Long")
        val s = sa.nextStartedActivityForResult
        assertEquals(1, s.requestCode)
        assertEquals(InputBoxActivity::class.java.name, s.intent.component!!.className)
        // The input box gets PageIndex 2, which is the default 1 plus one.
        assertEquals(listOf("Name", "Ann", "Name?", "false", "8", "Long", "2"),
            s.intent.ex("KeyName", "KeyValue", "Title", "AllowNull", "MaxLong", "MaxLongErrorMsg", "PageIndex"))
        val v = """{"Operation":"UpdateKeyValue","Key":"Name","Value":"Bo"}"""
        // A cancelled result is ignored. Result code 102 forwards the Data string to the page
        // unchanged, so exactly one message arrives.
        sa.receiveResult(s.intent, RESULT_CANCELED, null)
        sa.receiveResult(s.intent, 102, Intent().putExtra("Data", v))
        assertEquals(listOf(v), p.drain().messages)
    }

    @Test
    fun closeCallsSetTheResultsTheParentReads() {
        open()
        // SetResultToSuperActivity and CloseActivity both set 102, but only CloseActivity
        // finishes. CloseAllActivity and Relogin set 101, and Relogin's Data is JSON holding the
        // Url.
        call("SetResultToSuperActivity", "Data", "s")
        assertEquals(listOf("102", "s"), result())
        assertFalse(a.isFinishing)
        call("CloseActivity", "Data", "c")
        assertEquals(listOf("102", "c"), result())
        assertTrue(a.isFinishing)
        open(); call("CloseAllActivity", "Data", "x")
        assertEquals(listOf("101", "x"), result())
        assertTrue(a.isFinishing)
        open(); call("Relogin", "Url", "/login.html")
        assertEquals("101", result()[0])
        assertEquals("/login.html", JSONObject(result()[1]!!).getString("Url"))
        // A child's 101 result is passed up and finishes this activity at PageIndex 1 but not at
        // 0. The check after the loop sees the index-1 activity's result "d".
        for (index in listOf("0", "1")) {
            open(index = index); call("NewActivity", "Url", "/b.html")
            sa.receiveResult(sa.nextStartedActivityForResult.intent, 101, Intent().putExtra("Data", "d"))
            assertEquals(index == "1", a.isFinishing)
        }
        assertEquals(listOf("101", "d"), result())
    }

    @Test
    fun rateOpensTheMarketPage() {
        open(); call("Rate")
        val s = started()
        assertEquals(Intent.ACTION_VIEW to "market://details?id=com.pelremex.myapplication", s.action to s.dataString)
    }

    @Test
    fun playSoundPlaysEachRawSoundThenReleasesIt() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, s -> players.add(s) }
        // Each name maps to a raw resource of the same name in lower case. "Nx" has none, so it
        // starts no player, and the started players match the sources one for one.
        val names = (0..9).map { "N$it" } + listOf("N00", "Di", "PT", "AC", "BK")
        val sources = names.map { DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/" + app.resources.getIdentifier(it.lowercase(), "raw", app.packageName))) }
        sources.forEach { ShadowMediaPlayer.addMediaInfo(it, ShadowMediaPlayer.MediaInfo(500, 0)) }
        open()
        (names + "Nx").forEach { call("PlaySound", "SoundName", it) }
        val playing = players.filter { it.state == State.STARTED }
        assertEquals(sources, playing.map { it.dataSource })
        // Each clip is given 500 ms, so idling 600 ms passes every completion and each player ends
        // up released (END).
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertTrue(playing.all { it.state == State.END })
    }

    @Test
    fun fullScreenOpensNestedOrReplacesThisPage() {
        open()
        // With the status bar hidden and the page able to go back, the full-screen page opens
        // nested with PageIndex 2 and this activity stays open.
        call("FullScreenActivity", "Url", "/f.html", "Data", "{}", "HideStatusBar", "true")
        val s = started()
        assertEquals(FullScreenActivity::class.java.name, s.component!!.className)
        assertEquals(listOf("/f.html", "{}", "true", "2"), s.ex("Url", "Data", "HideStatusBar", "PageIndex"))
        assertFalse(a.isFinishing)
        // With CanBack false the new page gets PageIndex 0. This activity then sets 101 with the
        // call's Data and finishes.
        call("FullScreenActivity", "Url", "/g.html", "Data", "{}", "CanBack", "false")
        assertEquals(listOf("/g.html", "0"), started().ex("Url", "PageIndex"))
        assertEquals(listOf("101", "{}"), result())
        assertTrue(a.isFinishing)
    }

    @Test
    fun locationAsksPermissionThenSendsTheLastKnownPlace() {
        deny(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        open()
        call("Location")
        // Location uses permission code 80; the system request waits for the page's
        // RequestPermision reply.
        assertEquals(80, code("RequestPermission", "PermissionCode"))
        call("RequestPermision")
        val r = sa.lastRequestedPermission
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), r.requestedPermissions.toList())
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        shadowOf(a.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER,
            Location(LocationManager.PASSIVE_PROVIDER).apply { latitude = 22.5; longitude = 114.25 })
        // IntArray(2) is all zeros, which is PERMISSION_GRANTED for both permissions. The reply
        // then carries the passive provider's last known fix.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(2))
        val l = p.last("Location")
        assertEquals(22.5 to 114.25, l.getDouble("Latitude") to l.getDouble("Longitude"))
    }

    @Test
    fun addressBookListsNamedNumbersOrSaysNoPermission() {
        deny(READ_CONTACTS)
        open()
        call("AddressBook")
        assertEquals(84, code("RequestPermission", "PermissionCode"))
        call("RequestPermision")
        val r = sa.lastRequestedPermission
        assertEquals(listOf(READ_CONTACTS), r.requestedPermissions.toList())
        // -1 is PERMISSION_DENIED, so the page gets NoPermission with the same code 84.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(-1))
        assertEquals(84, code("NoPermission", "Code"))
        grant(READ_CONTACTS)
        // Registering the provider at the contacts authority makes the activity's query read
        // `Contacts`. The expected array keeps Ann and Cy in row order and drops the empty name
        // and the null number.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        call("AddressBook")
        assertEquals("""[{"ContactName":"Ann","PhoneNumber":"123"},{"ContactName":"Cy","PhoneNumber":"789"}]""",
            p.last("AddressBook").getJSONArray("AddressBook").toString())
    }

    @Test
    fun openPermissionOpensSettingsAndClosesUnlessNo() {
        // Only "No" keeps the page open; an empty value closes it.
        for (close in listOf("No", "")) {
            open(); call("OpenPermission", "CloseThisPage", close)
            val s = started()
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.pelremex.myapplication", s.action to s.dataString)
            assertEquals(close != "No", a.isFinishing)
        }
    }

    @Test
    fun callPhoneUrlAndWeChatOpenOtherApps() {
        // While CALL_PHONE is denied, the call only sends code 82 to the page and starts nothing.
        // Once granted, it opens the dialer with ACTION_DIAL rather than placing the call.
        deny(CALL_PHONE)
        open()
        call("CallPhone", "PhoneNumber", "10086")
        assertEquals(82, code("RequestPermission", "PermissionCode"))
        assertNull(started())
        grant(CALL_PHONE)
        call("CallPhone", "PhoneNumber", "10086")
        var s = started()
        assertEquals(Intent.ACTION_DIAL to "tel:10086", s.action to s.dataString)
        call("OpenURL", "Url", "https://example.com/a")
        s = started()
        assertEquals(Intent.ACTION_VIEW to "https://example.com/a", s.action to s.dataString)
        call("OpenWeChat")
        // OpenWeChat starts a fixed component named by package and class, not a chooser.
        assertEquals("com.tencent.mm/com.tencent.mm.ui.LauncherUI", started().component!!.flattenToString())
    }

    @Test
    fun scansReachThePage() {
        grant(CAMERA)
        open()
        call("ScanCode")
        // Scanning uses request code 22. A cancelled scan sends nothing, so exactly one ScanResult
        // reaches the page, taken from the codedContent extra.
        val s = sa.nextStartedActivityForResult
        assertEquals(22, s.requestCode)
        assertEquals(CaptureActivity::class.java.name, s.intent.component!!.className)
        sa.receiveResult(s.intent, RESULT_CANCELED, null)
        sa.receiveResult(s.intent, RESULT_OK, Intent().putExtra("codedContent", "6901234567892"))
        assertEquals(listOf("ScanResult"), p.drain().ops())
        assertEquals("6901234567892", p.last("ScanResult").getString("Result"))
    }
}
