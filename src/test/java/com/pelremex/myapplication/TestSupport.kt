package com.pelremex.myapplication

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.net.Uri
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** The page side of a WebView: calls jsInterface.jsData as the page does and records what appData receives. */
class Page(val webView: WebView) {
    private val shadow = shadowOf(webView)
    private var url: String? = shadow.lastLoadedUrl
    private var script: String? = shadow.lastEvaluatedJavascript
    /** Each appData payload, in order. */
    val messages = mutableListOf<String>()
    /** Each other URL loaded, in order. */
    val urls = mutableListOf<String>()

    /** Calls jsData on a thread of its own, as the WebView's JavaBridge thread does. */
    fun call(json: String): Page {
        val bridge = shadow.getJavascriptInterface("jsInterface")
        var failure: Throwable? = null
        thread(name = "JavaBridge") {
            try { bridge.javaClass.getMethod("jsData", String::class.java).invoke(bridge, json) } catch (e: Throwable) { failure = e }
        }.join()
        failure?.let { throw AssertionError("jsData($json) threw", it) }
        return drain()
    }

    /** Runs the main looper's tasks one at a time, recording each change. */
    fun drain(): Page {
        val looper = shadowOf(Looper.getMainLooper())
        do { record() } while (!looper.isIdle && looper.runOneTask().let { true })
        record()
        return this
    }

    private fun record() {
        val u = shadow.lastLoadedUrl
        if (u !== url && u != null) {
            url = u
            if (u.startsWith("javaScript:appData('")) messages.add(unquote(u.substring(19, u.length - 1))) else urls.add(u)
        }
        val s = shadow.lastEvaluatedJavascript
        if (s !== script && s != null) {
            script = s
            messages.add(unquote(s.substring(8, s.length - 1)))
        }
    }

    fun ops(): List<String> = messages.map { JSONObject(it).optString("Operation") }

    /** The last message with this Operation, waiting up to 10 s for background threads. */
    fun last(op: String, timeoutMs: Long = 10000): JSONObject {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            drain()
            messages.lastOrNull { JSONObject(it).optString("Operation") == op }?.let { return JSONObject(it) }
            if (System.currentTimeMillis() > end) throw AssertionError("no $op in $messages")
            Thread.sleep(20)
        }
    }

    /** The string that a JavaScript string literal holds; a quote left unescaped breaks the script. */
    private fun unquote(literal: String): String {
        val out = StringBuilder()
        var i = 1
        while (i < literal.length - 1) {
            val c = literal[i++]
            if (c == literal[0]) throw AssertionError("broken script: $literal")
            if (c != '\\') { out.append(c); continue }
            when (val e = literal[i++]) {
                'n' -> out.append('\n')
                'r' -> out.append('\r')
                't' -> out.append('\t')
                'u' -> { out.append(literal.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                else -> out.append(e)
            }
        }
        return out.toString()
    }
}

fun Activity.page(webViewId: Int) = Page(findViewById(webViewId))

/** SingleWebViewActivity started as a page's NewActivity call starts it; the given extras replace the defaults. */
fun singleWebView(vararg extras: Pair<String, String>) = Robolectric.buildActivity(SingleWebViewActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), SingleWebViewActivity::class.java).apply {
        for ((key, value) in listOf("Url" to "http://localhost:8081/a.html", "Title" to "T", "Menu" to "", "Data" to "{}") + extras) putExtra(key, value)
    }).setup()

fun Intent.ex(vararg keys: String) = keys.map { getStringExtra(it) }
fun Intent.cls() = component!!.className

fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

fun deny(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*permissions)

/** A push token saved as by an earlier start, so that no token thread races the test's page. */
fun holdPushToken() {
    RuntimeEnvironment.getApplication().getSharedPreferences("huawei_token", 0).edit().putString("Token", "tok").commit()
}

/** A WebView's request for url, of the page itself or (main = false) of a resource in it. */
fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
