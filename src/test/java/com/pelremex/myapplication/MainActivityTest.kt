/*
 * Covers MainActivity's behaviour outside the bridge operations: the start-up URL, title and
 * AppVersion message, the tablet address, bottom tab switching, mapping of load errors to bundled
 * error pages, the settings shortcut, and error and link handling shared by all three web view
 * activities. The controller is built but not created, so each test drives the lifecycle itself
 * and can assert between create, start and resume. holdPushToken runs before every test. Web view
 * callbacks are called directly on the shadow's WebViewClient in place of real network loading.
 */
package com.pelremex.myapplication

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built but not created; tests choose how far to drive it, and the getters below look the
     * views up again on every use.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val title get() = activity.findViewById<Toolbar>(R.id.toolbar).title.toString()

    /**
     * Runs before each test and so ahead of any create, giving the activity the token "tok" that
     * the version check expects.
     */
    @Before
    fun holdAPushToken() = holdPushToken()

    @Test
    fun startLoadsHomeAndTellsThePageTheAppVersion() {
        controller.create()
        // The home URL must carry a numeric v query parameter; the regex accepts any run of
        // digits.
        assertTrue(shadowOf(webView).lastLoadedUrl.matches(Regex("http://localhost:8081/home\\.html\\?v=\\d+")))
        assertEquals("首页", title)
        // Created between create and resume, so the resume step's PageWillAppear is the only
        // operation drained.
        val page = Page(webView)
        controller.start().resume()
        assertEquals(listOf("PageWillAppear"), page.drain().ops())
        // Finishing the page load is what makes the activity send AppVersion with the token,
        // version and device fields.
        shadowOf(webView).webViewClient.onPageFinished(webView, "http://localhost:8081/home.html")
        val version = page.last("AppVersion")
        assertEquals("tok", version.getString("PushToken"))
        assertEquals("1.0", version.getString("Version"))
        assertEquals("Android", version.getString("OS"))
        // SysVer is the model, a space and the release in parentheses: a model M on release 13
        // gives "M (13)".
        assertEquals(Build.MODEL + " (" + Build.VERSION.RELEASE + ")", version.getString("SysVer"))
        assertEquals(Build.BRAND, version.getString("DeviceBrand"))
    }

    @Test
    @Config(qualifiers = "large")
    fun aPadLoadsFromThePadAddress() {
        controller.create()
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("http://localhost:8082/home.html?v="))
    }

    @Test
    fun bottomTabsSetTitleAndLoadTheirPage() {
        controller.setup()
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Setting selectedItemId fires the selection listener as a tap would, which updates both
        // the title and the loaded URL.
        tabs.selectedItemId = R.id.navigation_contacts
        assertEquals("通讯录", title)
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("http://localhost:8081/contacts.html?v="))
        tabs.selectedItemId = R.id.navigation_my
        assertEquals("我的", title)
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("http://localhost:8081/my.html?v="))
    }

    @Test
    fun pageErrorsOpenTheLocalErrorPages() {
        controller.setup()
        val client = shadowOf(webView).webViewClient
        // Builds a response with the given status; only the code and the request URL matter to
        // these checks.
        fun httpError(url: String, code: Int) = client.onReceivedHttpError(webView, request(url),
            WebResourceResponse("text/html", "utf-8", code, "reason", emptyMap(), null))
        httpError("http://localhost:8081/a.html", 404)
        assertEquals("file:///android_asset/web_error_404.html", shadowOf(webView).lastLoadedUrl)
        httpError("http://localhost:8081/a.html", 500)
        assertEquals("file:///android_asset/web_error_500.html", shadowOf(webView).lastLoadedUrl)
        // Errors for a .ico URL and an upper-case .PNG URL are ignored, so the 500 page loaded
        // before stays in place.
        httpError("http://localhost:8081/favicon.ico", 502)
        httpError("http://localhost:8081/a.PNG", 404)
        assertEquals("file:///android_asset/web_error_500.html", shadowOf(webView).lastLoadedUrl)
        // Any other status, such as 503, loads the generic error page.
        httpError("http://localhost:8081/a.html", 503)
        assertEquals("file:///android_asset/web_error.html", shadowOf(webView).lastLoadedUrl)
        // A finished load with a dummy URL comes before the network error with code -2, which
        // still loads the generic error page.
        client.onPageFinished(webView, "x")
        client.onReceivedError(webView, request("http://localhost:8081/b.html"), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        assertEquals("file:///android_asset/web_error.html", shadowOf(webView).lastLoadedUrl)
        // Each bundled error page must exist in the app's assets and be non-empty.
        for (page in listOf("web_error.html", "web_error_404.html", "web_error_500.html")) {
            assertTrue(RuntimeEnvironment.getApplication().assets.open(page).readBytes().isNotEmpty())
        }
    }

    @Test
    fun openPermissionShowsThisAppsSettings() {
        controller.setup()
        // The JSON goes straight to call here, since this class has no op helper.
        activity.page(R.id.webView).call("{\"Operation\":\"OpenPermission\"}")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The package URI names this app, so the settings screen opens on its own details.
        assertEquals(Uri.parse("package:com.pelremex.myapplication"), intent.data)
    }

    /** The three activities' pages, each with the jsInterface bridge. */
    private fun pages() = listOf(activity to R.id.webView, singleWebView().get() to R.id.singleWebView,
        Robolectric.buildActivity(FullScreenActivity::class.java, Intent().putExtra("Url", "/f.html").putExtra("Data", "{}"))
            .setup().get() to R.id.fullScreenWebView).map { (a, id) -> a to a.findViewById<WebView>(id) }

    @Test // a resource's failure leaves a page that loaded; the page's own 404 shows the error page
    fun onlyThePagesOwnErrorReplacesIt() {
        controller.setup()
        // pages() pairs each activity with its web view: this MainActivity, a new
        // SingleWebViewActivity and a FullScreenActivity started with Url and Data extras.
        for ((_, w) in pages()) {
            val client = shadowOf(w).webViewClient
            fun httpError(url: String, main: Boolean) = client.onReceivedHttpError(w, request(url, main),
                WebResourceResponse("text/html", "utf-8", 404, "reason", emptyMap(), null))
            // The URL loaded at start is kept to show that resource failures do not replace it.
            val loaded = shadowOf(w).lastLoadedUrl
            // A 404 on an API call and a network error on a font, both sent with false, must leave
            // the loaded page alone.
            httpError("http://localhost:8081/api/list", false)
            client.onReceivedError(w, request("http://localhost:8081/font.woff", false), object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription() = "offline"
            })
            assertEquals(loaded, shadowOf(w).lastLoadedUrl)
            // The same 404 on the page's own request, sent with true, loads the 404 page.
            httpError("http://localhost:8081/b.html", true)
            assertEquals("file:///android_asset/web_error_404.html", shadowOf(w).lastLoadedUrl)
        }
    }

    @Test // the pages that hold jsInterface keep to the host: a link to another site opens outside them
    fun linksToOtherSitesOpenOutsideTheAppsPages() {
        controller.setup()
        for ((a, w) in pages()) {
            val client = shadowOf(w).webViewClient
            // false lets the web view load a same-host link itself.
            assertFalse(client.shouldOverrideUrlLoading(w, request("http://localhost:8081/b.html")))
            // true means the activity handled another host's link itself, by starting ACTION_VIEW
            // on the URL as checked below.
            assertTrue(client.shouldOverrideUrlLoading(w, request("https://other.example/a.html")))
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "https://other.example/a.html", i.action to i.dataString)
        }
    }
}
