/*
 * Hosts a single WebView that shows the app's web pages and acts as the bridge between their
 * JavaScript and native Android features. On start-up it picks a server base address from the
 * device kind, sets up the status bar, toolbar, WebView and bottom tabs, then turns on Huawei push
 * and loads or fetches a push token. Pages call jsInterface.jsData with a JSON "Operation" string,
 * which analysisData dispatches. Replies go back to the page as JSON passed to its global appData
 * function, mostly through the main-thread handler. A permission request is parked in the
 * wait_permission fields until the system answers, and the stored request is then replayed.
 */
package com.pelremex.myapplication

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException
import com.huawei.hms.push.HmsMessaging
import com.pelremex.myapplication.libs.PublicTools
import com.pelremex.myapplication.libs.SystemUtil
import com.pelremex.myapplication.zxing.android.CaptureActivity

import org.json.JSONException
import org.json.JSONObject

import java.net.HttpURLConnection
import java.util.Locale

/**
 * Main screen; every message to the page is a JSON object whose "Operation" key names the action,
 * whichever way it is sent.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var progressView: ProgressView
    private val TAG = "MainActivity"
    private val REQUEST_CODE_SCAN = 22
    private val REQUEST_CODE_ACTIVITY = 1
    private val REQUEST_CODE_PERMISSION_LOCATION = 80
    private val REQUEST_CODE_PERMISSION_CAMERA = 81
    private val REQUEST_CODE_PERMISSION_CALL_PHONE = 82
    private val REQUEST_CODE_PERMISSION_STORAGE = 83
    private val REQUEST_CODE_PERMISSION_READ_CONTACTS = 84
    /**
     * The JSON of the page request that is waiting for a permission; after a grant it is replayed
     * through analysisData and then cleared.
     */
    private var wait_permission_json = ""
    /**
     * Permissions to ask for once the page sends RequestPermision; they are set together with
     * wait_permission_code.
     */
    private var wait_permission_array: Array<String> = arrayOf()
    /**
     * Request code of the pending permission prompt, or -1 when nothing is pending; the handler
     * resets it to -1 after asking, so one page call gives at most one prompt.
     */
    private var wait_permission_code = -1
    private val RESULT_CODE_CLOSE_ALL_ACTIVITY = 101
    private val RESULT_CODE_RETURN_VALUE = 102
    /**
     * Depth of this screen in the page stack; child screens receive PageIndex + 1 as a string,
     * which is "1" while it stays 0.
     */
    private var PageIndex = 0
    /**
     * Set once any page has finished loading.
     */
    private var webViewHasInit = false
    /**
     * Makes the Relogin operation start the login screen at most once for this activity instance.
     */
    private var reloginAlready = false
    private val tabValueArray = arrayOf(0, 0, 0, 0)
    /**
     * Push token sent to pages inside the AppVersion JSON; it stays empty until it is read from
     * preferences, fetched or received by broadcast.
     */
    private var pushToken = ""
    /**
     * Receives the new-token and remote-message broadcasts; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private var huaweiBroadcastReceiver = HuaweiBroadcastReceiver()
    /**
     * Base address that is put before every relative page path; it is empty until onCreate chooses
     * it.
     */
    private var hostAddress = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "**************MainActivity Create************")

        setContentView(R.layout.activity_main)
        // Chooses one of four base addresses, from test versus production device and "Pad" versus
        // any other device type; it must run before initWebView, which loads the first URL from
        // it.
        if (DeviceType.isTestDevice(this)) {
            if (DeviceType.clientDeviceType(this) == "Pad") {
                hostAddress = getString(R.string.host_test_address_pad)
            } else {
                hostAddress = getString(R.string.host_test_address_phone)
            }
        } else {
            if (DeviceType.clientDeviceType(this) == "Pad") {
                hostAddress = getString(R.string.host_address_pad)
            } else {
                hostAddress = getString(R.string.host_address_phone)
            }
        }

        initStatusBar()
        initToolbar()
        initWebView()
        initBottomView()

        // One receiver handles both actions, the new token and the remote message, and the
        // IntentFilter covers them both.
        registerReceiver(huaweiBroadcastReceiver, IntentFilter("com.pelremex.myapplication.huaweiNewToken").apply { addAction("com.pelremex.myapplication.huaweiRemoteMessage") })

        // The result is only logged, so a push failure does not stop the screen from starting.
        HmsMessaging.getInstance(this).turnOnPush().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.i(TAG, "turnOnPush successfully.")
            } else {
                Log.i(TAG, "turnOnPush failed.")
            }
        }

        // A cached token avoids a network fetch; if the value is null or empty, getToken fetches
        // one in the background and reports it later through sendRegTokenToServer.
        var pref = this.getSharedPreferences("huawei_token", Context.MODE_PRIVATE)
        var temp = pref.getString("Token", "")
        if (temp.isNullOrEmpty()) {
            getToken()
        } else {
            pushToken = temp
        }

    }

    /**
     * Each time the screen comes back, for example after a child activity closes, the page gets a
     * PageWillAppear operation so it can refresh itself.
     */
    override fun onResume() {
        var jsonObj = JSONObject()
        jsonObj.put("Operation", "PageWillAppear")
        val jsonData = jsonObj.toString()
        // The JSON is put inside single quotes in a javascript: URL, so the page's appData
        // function gets it as a string argument.
        findViewById<WebView>(R.id.webView).loadUrl("javaScript:appData('$jsonData')")
        super.onResume()
    }

    override fun onDestroy() {
        // Must match the registerReceiver call in onCreate; it unregisters before the activity is
        // torn down.
        unregisterReceiver(huaweiBroadcastReceiver)
        super.onDestroy()
    }

//  Get Push's token
    private fun getToken() {
        // HmsInstanceId.getToken blocks, so it runs on a plain thread and not on the main thread.
        object : Thread() {
            override fun run() {
                try {
                    // An ApiException is only logged; the token then stays empty until a new-token
                    // broadcast arrives.
                    val token = HmsInstanceId.getInstance(this@MainActivity).getToken("YOUR_APP_ID", "HCM")
                    Log.i(TAG, "get token")
                    // An empty token is dropped, so pushToken is not overwritten with nothing.
                    if (!TextUtils.isEmpty(token)) {
                        sendRegTokenToServer(token)
                    }
                } catch (e: ApiException) {
                    Log.e(TAG, "get token failed, $e")
                }
            }
        }.start()
    }

    /**
     * Can run on the background token thread or from the receiver, so it does not touch views; it
     * stores the token in preferences for the next start, updates pushToken, and posts the
     * AppVersion JSON to the main-thread handler.
     */
    private fun sendRegTokenToServer(token: String) {
        Log.i(TAG, "sending token to server.")

        var pref = getSharedPreferences("huawei_token", Context.MODE_PRIVATE)
        var editor = pref.edit()
        editor.putString("Token", token)
        editor.apply()

        pushToken = token
        Log.d(TAG, ">>>>>GetToken2")

        // The handler treats AppVersion as an unknown operation and passes it on to the page,
        // which then learns the new PushToken.
        var jsonDataString = appVersionJson()
        var msg = Message.obtain()
        msg.obj = jsonDataString
        handler.sendMessage(msg)
    }

    /**
     * 设置状态栏
     */
    private fun initStatusBar() {
        // Light-status-bar mode draws dark icons, so they stay readable on the light gray bar
        // color.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = getColor(R.color.colorLightGray)
    }

    /**
     * 导航栏
     */
    private fun initToolbar() {
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.title_home)
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(getColor(R.color.colorBlack333))
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(getColor(R.color.colorLightGray))
    }

    private fun getCurrentTimeStamp(): String {
        // Whole seconds since the epoch, for example 1700000000123 ms gives "1700000000"; it is
        // used as a ?v= query value so that each tab load asks for a fresh URL.
        val tsLong = System.currentTimeMillis() / 1000
        return tsLong.toString()
    }

    /**
     * 底部导航栏
     */
    private fun initBottomView() {
        // Each tab sets the toolbar title and loads base address + tab path + "?v=<seconds>";
        // returning true marks the item as selected, and unknown ids return false.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener {
            // The Chrome client hides the progress bar at 100%, so it is shown again for every tab
            // switch.
            progressView.visibility = View.VISIBLE
            var version = "?v=" + getCurrentTimeStamp()
            when (it.itemId) {
                R.id.navigation_home -> {
                    findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.title_home)
                    var urlString = hostAddress + getString(R.string.url_home) + version
                    findViewById<WebView>(R.id.webView).loadUrl(urlString)
                    true
                }
                R.id.navigation_find -> {
                    findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.title_find)
                    var urlString = hostAddress + getString(R.string.url_find) + version
                    findViewById<WebView>(R.id.webView).loadUrl(urlString)
                    true
                }
                R.id.navigation_contacts -> {
                    findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.title_contacts)
                    var urlString = hostAddress + getString(R.string.url_contacts) + version
                    findViewById<WebView>(R.id.webView).loadUrl(urlString)
                    true
                }
                R.id.navigation_my -> {
                    findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.title_my)
                    var urlString = hostAddress + getString(R.string.url_my) + version
                    findViewById<WebView>(R.id.webView).loadUrl(urlString)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * WebView
     */
    private fun initWebView() {
        // The page relies on JavaScript, DOM storage, geolocation and opening windows; the
        // settings below turn these on and turn zooming off.
        val webSettings = findViewById<WebView>(R.id.webView).settings
        //如果访问的页面中要与Javascript交互，则webView必须设置支持Javascript
        webSettings.javaScriptEnabled = true
        //开启 application Caches 功能
        webSettings.setAppCacheEnabled(true)
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        //设置支持缩放
        webSettings.setSupportZoom(false)
        //设置内置的缩放控件
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        webSettings.blockNetworkImage = false
        webSettings.loadsImagesAutomatically = true
        // Safe Browsing can only be set from API 26 (O) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.safeBrowsingEnabled = true
        }
        // 启用宽视口布局
        webSettings.useWideViewPort = true
        //设置可以访问文件
        webSettings.allowFileAccess = true
        //支持通过JS打开新窗口
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        //缩放至屏幕大小
        webSettings.loadWithOverviewMode = true
        //开启 DOM storage API 功能
        webSettings.domStorageEnabled = true
        //开启 Geolocation 定位
        webSettings.setGeolocationEnabled(true)
        //支持多窗口
        webSettings.setSupportMultipleWindows(true)
        //设置字体默认缩放大小（改变网页字体大小,100表示使用默认的字体大小）
        webSettings.textZoom = 100
        // 启用宽视口布局
        webSettings.useWideViewPort = true

        // Makes the WebView take the system window insets into account for its layout.
        findViewById<WebView>(R.id.webView).setFitsSystemWindows(true)

        // Hardware layer rendering is used for the WebView.
        findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // JavaScript in loaded pages can call jsInterface.jsData(jsonString), which leads into
        // analysisData.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(JsToJava(), "jsInterface")
        // The first page is the home tab, with the same seconds-based cache-busting query that the
        // tabs use.
        var version = "?v=" + getCurrentTimeStamp()
        var urlString = hostAddress + getString(R.string.url_home) + version
        findViewById<WebView>(R.id.webView).loadUrl(urlString)
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // After every page load, including error pages, the page gets the AppVersion JSON
            // (version, OS, model, brand, push token).
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                webViewHasInit = true
                Log.i(TAG, "onPageFinished:" + url)
                var jsonDataString = appVersionJson()
                findViewById<WebView>(R.id.webView).loadUrl("javaScript:appData('$jsonDataString')")
            }

            // Which navigations stay inside this WebView and which are handed off is decided by
            // PublicTools.openOutsideHost, using the request and the base address.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                PublicTools.openOutsideHost(this@MainActivity, request, hostAddress)

            // Only main-frame failures replace the page; favicon, "undefined", .jpg and .png URLs
            // are ignored, matched case-insensitively anywhere in the URL. For example, a
            // main-frame 404 loads the local 404 page, a 500 loads the 500 page, and any other
            // status loads the generic error page.
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                val errorCode = errorResponse.statusCode
                if (!request.isForMainFrame) {
                    // 页面内资源的错误不替换已打开的页面
                } else if (request.url.toString().lowercase(Locale.getDefault()).indexOf("/favicon.ico") > -1 || request.url.toString().lowercase(Locale.getDefault()).indexOf("undefined") > -1) {
                    // 忽略图标及无效地址的错误
                } else if (request.url.toString().lowercase(Locale.getDefault()).indexOf(".jpg") > -1 || request.url.toString().lowercase(Locale.getDefault()).indexOf(".png") > -1) {
                    // 忽略图片加载错误
                } else if (HttpURLConnection.HTTP_NOT_FOUND == errorCode) {
                    view.loadUrl(getString(R.string.local_url_web_error_404))
                } else if (HttpURLConnection.HTTP_INTERNAL_ERROR == errorCode) {
                    view.loadUrl(getString(R.string.local_url_web_error_500))
                } else {
                    view.loadUrl(getString(R.string.local_url_web_error))
                }
            }

            // Network-level failures such as a lost connection show the generic error page, but
            // only for the main frame.
            override fun onReceivedError(
                view: WebView,
                webResourceRequest: WebResourceRequest,
                webResourceError: WebResourceError
            ) {
                super.onReceivedError(view, webResourceRequest, webResourceError)
                if (webResourceRequest.isForMainFrame) view.loadUrl(getString(R.string.local_url_web_error))
            }

        }

//        加载进度条
        progressView = ProgressView(applicationContext)
        // The bar is 2 dp high in pixels; see dp2px for the rounding.
        val progressHeight = dp2px(applicationContext, 2)
        progressView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, progressHeight)
        progressView.setColor(Color.LTGRAY)
        // Starts at 10 so that some progress shows before the first callback.
        progressView.setProgress(10)
        findViewById<WebView>(R.id.webView).addView(progressView)
        // At 100 the bar is hidden but keeps its last value; the next tab switch shows it again
        // and the next callbacks update it.
        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress == 100) {
                    progressView.visibility = View.GONE
                } else {
                    progressView.setProgress(newProgress)
                }
                super.onProgressChanged(view, newProgress)
            }
        }

    }

    /**
     * Converts dp to pixels and rounds to the nearest value by adding 0.5 before truncating: 2 dp
     * at density 2.75 gives 5.5 + 0.5 = 6 px, and at density 1.5 it gives 3.0 + 0.5 = 3 px.
     */
    private fun dp2px(context: Context, dpValue: Int): Int {
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * Builds the AppVersion message that onPageFinished, GetPushToken, the token path and the
     * Relogin Data extra all use; PushToken is empty while no token is known.
     */
    private fun appVersionJson(): String {
        var jsonObj = JSONObject()
        jsonObj.put("Operation", "AppVersion")
        jsonObj.put("Version", getVersion())
        jsonObj.put("OS", "Android")
        // SysVer has the form "model (version)", from SystemUtil.
        jsonObj.put("SysVer", SystemUtil.getSystemModel() + " (" + SystemUtil.getSystemVersion() + ")")
        jsonObj.put("DeviceBrand", SystemUtil.getDeviceBrand())
        jsonObj.put("PushToken", pushToken)
        return jsonObj.toString()
    }

    /**
     * Main-thread handler for messages from the JS bridge thread and the token thread; msg.obj may
     * be a String or a JSONObject, so it is turned into text and parsed again.
     */
    private val handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            // Unknown operations are not dropped; the last branch passes them to the page
            // unchanged.
            var jsonObj = JSONObject(msg.obj.toString())
            var dataString = jsonObj.optString("Operation")
            // TabValue sets a badge: TabIndex picks the bottom tab (0 to 3) and TabNumber the
            // count; both are read as strings and parsed with toInt.
            if (dataString == "TabValue"){
                dataString = jsonObj.optString("TabIndex")
                var tabIndex = dataString.toInt()
                dataString = jsonObj.optString("TabNumber")
                var tabNumber = dataString.toInt()
                setTabNumber(tabIndex, tabNumber)
            } else if (dataString == "RequestPermision") {
                // Asks the system only if a request is parked, then clears the code, so a repeated
                // RequestPermision does not ask again; the array and the JSON stay for
                // onRequestPermissionsResult.
                if (wait_permission_code != -1) {
                    requestPermissions(wait_permission_array, wait_permission_code)
                    wait_permission_code = -1
                }
            } else {
                // Serves AppVersion and the RequestPermission notice from sendPermissionCode,
                // among others, by handing the JSON to the page's appData.
                var jsDataString = jsonObj.toString()
                findViewById<WebView>(R.id.webView).loadUrl("javaScript:appData('$jsDataString')")
            }
        }
    }

//    JS调用入口
    inner class JsToJava {
        /**
         * The WebView calls this on its own background thread, not the main thread, so
         * analysisData moves UI work through the handler or runOnUiThread.
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun jsData(jsonString: String) {
            analysisData(jsonString)
        }
    }

//    JS数据集（各功能入口）
    @Throws(JSONException::class)
    fun analysisData(jsonString: String) {
        val jsonObj = JSONObject(jsonString)
        // Operations that are not listed, or a missing Operation key, which gives "", do nothing.
        when(jsonObj.optString("Operation")) {
            "NewActivity" -> {
                var url = jsonObj.optString("Url")
                var title = jsonObj.optString("Title")
                var subTitle = jsonObj.optString("Menu")
                var data = jsonObj.optString("Data")
                var getData = jsonObj.optString("GetData")
                var stopBack = jsonObj.optString("StopBack")
                // The page's Url is taken as a path under the base address, for example "/orders"
                // becomes base address + "/orders".
                var concatUrl = hostAddress + url
                intentSingWebViewActivity(concatUrl, title, subTitle, data, stopBack, getData)
            }
            "FullScreenActivity" -> {
                var url = jsonObj.optString("Url")
                // A full-screen URL must be relative or on the base address's host; otherwise the
                // request is dropped.
                if (!isHostUrl(url)) return
                var data = jsonObj.optString("Data")
                var hideStatusBar = jsonObj.optString("HideStatusBar")
                var canBack = jsonObj.optString("CanBack")
                val intent = Intent(this, FullScreenActivity::class.java)
                intent.putExtra("Url", url)
                intent.putExtra("Data", data)
                intent.putExtra("HideStatusBar", hideStatusBar)
                // Any non-empty CanBack other than "true", in any case, gives false: "false" or
                // "no" opens the screen as the new root (PageIndex "0") and closes this one, while
                // "" or "true" stacks it on top.
                if (canBack.length > 0 && canBack.toBoolean() == false) {
                    intent.putExtra("PageIndex", "0")
                    startActivity(intent)
                    finish()
                } else {
                    intent.putExtra("PageIndex", (PageIndex + 1).toString())
                    startActivity(intent)
                }
            }
            "CallPhone" -> {
                // With the permission granted the dialer opens with the number filled in;
                // otherwise the request is parked and the page is told the permission code.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    val phoneNumber = jsonObj.optString("PhoneNumber")
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:$phoneNumber")
                    startActivity(intent)
                } else {
                    // Parking the whole request lets onRequestPermissionsResult replay it
                    // unchanged after a grant.
                    wait_permission_json = jsonString
                    wait_permission_array = arrayOf(Manifest.permission.CALL_PHONE)
                    wait_permission_code = REQUEST_CODE_PERMISSION_CALL_PHONE
                    // This only informs the page; the system prompt appears when the page later
                    // sends RequestPermision.
                    sendPermissionCode(wait_permission_code)
                }
            }
            "ScanCode" -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(Intent(this, CaptureActivity::class.java),REQUEST_CODE_SCAN)
                } else {
                    wait_permission_json = jsonString
                    wait_permission_array = arrayOf(Manifest.permission.CAMERA)
                    wait_permission_code = REQUEST_CODE_PERMISSION_CAMERA
                    sendPermissionCode(wait_permission_code)
                }
            }
            "RequestPermision" -> {
                // This local jsonObj shadows the parsed request, so the handler gets a fresh
                // object holding only the Operation.
                var jsonObj: JSONObject = JSONObject()
                jsonObj.put("Operation", "RequestPermision")
                var msg = Message.obtain()
                msg.obj = jsonObj
                handler.sendMessage(msg)
            }
            "GetPushToken" -> {
                // Replies with the full AppVersion JSON, which holds the current pushToken.
                var jsonDataString = appVersionJson()
                var msg = Message.obtain()
                msg.obj = jsonDataString
                handler.sendMessage(msg)
            }
            "OpenPermission" -> {
                openPermission()
            }
            "TabValue" -> {
                var msg = Message.obtain()
                msg.obj = jsonObj
                // The handler runs directly on the main thread here, not queued, because
                // setTabNumber changes views.
                runOnUiThread{ handler.handleMessage(msg) }
            }
            "Quit" -> {
                finish()
            }
            "Relogin" -> {
                // Relogin is ignored for URLs outside the base host; for an accepted URL this
                // activity always finishes, and only the first call starts the login screen.
                if (!isHostUrl(jsonObj.optString("Url"))) return
                // The login screen gets the URL as given, not joined to the base address, along
                // with the AppVersion JSON as its Data.
                if (reloginAlready == false) {
                    reloginAlready = true
                    var url = jsonObj.optString("Url")
                    var jsonData = appVersionJson()
                    val intent = Intent(this, FullScreenActivity::class.java)
                    intent.putExtra("Url", url)
                    intent.putExtra("HideStatusBar", "true")
                    intent.putExtra("Data", jsonData)
                    intent.putExtra("PageIndex", "0")
                    startActivity(intent)
                }
                finish()
            }
        }
    }

    /**
     * True for a URL with neither scheme nor host, such as "/login"; otherwise the scheme must be
     * http or https and the host must match the base address's host, ignoring case. "mailto:x"
     * fails on its scheme.
     */
    private fun isHostUrl(url: String): Boolean {
        val target = Uri.parse(url)
        if (target.scheme == null && target.host == null) return true
        val scheme = target.scheme ?: return false
        if (!scheme.equals("http", true) && !scheme.equals("https", true)) return false
        val host = target.host ?: return false
        // Uri.host has no port, so a different port on the same host still matches.
        return host.equals(Uri.parse(hostAddress).host, true)
    }

    /**
     * Sends RequestPermission, spelled differently from the page's RequestPermision operation,
     * with the code through the handler; the handler's last branch delivers it to the page.
     */
    @Throws(JSONException::class)
    private fun sendPermissionCode(permissionCode: Int) {
        var jsonObj = JSONObject()
        jsonObj.put("Operation", "RequestPermission")
        jsonObj.put("PermissionCode", permissionCode)
        var msg = Message.obtain()
        msg.obj = jsonObj
        handler.sendMessage(msg)
    }

    /**
     * Opens a settings page through JumpPermissionManagement so the user can grant permissions by
     * hand.
     */
    private fun openPermission() {
        var jumpPermission: JumpPermissionManagement = JumpPermissionManagement(this)
        jumpPermission.jumpPermissionPage()
    }

    /**
     * Only the first result is checked, which is enough because each parked request asks for one
     * permission.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // After a grant the parked request runs again through analysisData; this time its
            // permission check passes, so the dialer or scanner opens.
            if (wait_permission_json.isNotEmpty()) {
                analysisData(wait_permission_json)
                wait_permission_json = ""
            }
        } else {
            // On a denial or an empty result the page gets NoPermission with the request code, for
            // example 81 for the camera, and the parked JSON is kept.
            var jsonObj = JSONObject()
            jsonObj.put("Operation", "NoPermission")
            jsonObj.put("Code", requestCode)
            val jsonData = jsonObj.toString()
            findViewById<WebView>(R.id.webView).loadUrl("javaScript:appData('$jsonData')")
        }

    }

    /**
     * Opens a child WebView screen for a result under REQUEST_CODE_ACTIVITY; its reply arrives in
     * onActivityResult.
     */
    private fun intentSingWebViewActivity(url: String, title: String, menu: String, data: String, stopBack: String = "false", getData: String) {
        val intent = Intent(this, SingleWebViewActivity::class.java)
        intent.putExtra("Url", url)
        intent.putExtra("Title", title)
        intent.putExtra("Menu", menu)
        intent.putExtra("Data", data)
        intent.putExtra("GetData", getData)
        intent.putExtra("StopBack", stopBack)
        // The child gets PageIndex + 1 as its depth.
        intent.putExtra("PageIndex", (PageIndex + 1).toString())
        startActivityForResult(intent, REQUEST_CODE_ACTIVITY)
    }

    /**
     * Handles replies from child web screens and from the scanner.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_ACTIVITY) {
            if (resultCode == RESULT_CODE_CLOSE_ALL_ACTIVITY) {
                // CLOSE_ALL returns an operation JSON in Data, which is run here as if the page
                // had sent it, for example to chain another screen.
                data?.getStringExtra("Data")?.let {
                    analysisData(it)
                }
            } else if (resultCode == RESULT_CODE_RETURN_VALUE) {
                val returnData = data?.getStringExtra("Data")
                // JSONObject.quote turns the returned text into a JavaScript string literal, so
                // quotes in it cannot end the call; a missing Data arrives as the text "null".
                findViewById<WebView>(R.id.webView).evaluateJavascript("appData(${JSONObject.quote(returnData.toString())})", null)
            }
        } else if (requestCode == REQUEST_CODE_SCAN) {
            // A cancelled scan or an intent without data sends nothing to the page.
            if (resultCode == RESULT_OK) {
                data?.let {
                    val content = data.getStringExtra("codedContent")
                    var jsonObj = JSONObject()
                    jsonObj.put("Operation", "ScanResult")
                    jsonObj.put("Result", content)
                    // 以JavaScript字符串传给网页，扫码内容原样到达，不会注入脚本
                    findViewById<WebView>(R.id.webView).evaluateJavascript("appData(${JSONObject.quote(jsonObj.toString())})", null)
                }
            }
        }
    }

    /**
     * Lets other code post JSON messages that reach this page through the same dispatch.
     */
    fun getHandler(): Handler { return handler }

    /**
     * 消息提示
     * @param tabIndex tabIndex
     * @param tabNumber tabNumber
     */
    @SuppressLint("SetTextI18n")
    private fun setTabNumber(tabIndex: Int, tabNumber: Int) {
        // The menu view is the first child of the BottomNavigationView, and each item view sits in
        // it at the tab's index.
        val bottomNavigationMenuView = findViewById<BottomNavigationView>(R.id.bottomNavigationView).getChildAt(0) as BottomNavigationMenuView
        val itemView = bottomNavigationMenuView.getChildAt(tabIndex) as BottomNavigationItemView
        // A badge is inflated on every call, but it is attached only while the item has its two
        // default children, so later calls reuse the badge that is already there as child 2.
        val badgeView = LayoutInflater.from(this).inflate(R.layout.menu_badge, itemView,false)

        // 角标尚未添加时才添加
        if (itemView.childCount == 2) {
            itemView.addView(badgeView)
        }

        // Child 2 is the badge that was added above.
        val msgCount: TextView = itemView.getChildAt(2).findViewById(R.id.tv_msg_count)
        msgCount.setBackgroundResource(R.drawable.corner_view)

        var labelNumber = tabNumber
        // Counts are capped at 99, so 150 shows "99"; a count of 0 or less hides the badge but
        // keeps its space.
        if (labelNumber > 99) {
            labelNumber = 99
        }

        msgCount.text = labelNumber.toString()
        if (labelNumber > 0) {
            msgCount.visibility = View.VISIBLE
        } else {
            msgCount.visibility = View.INVISIBLE
        }
    }

    /*
    * 获取版本号*/
    private fun getVersion():String {
        // Returns the installed versionName for the AppVersion JSON.
        var version:String? = null
        try {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName.toString()
        } catch (e: Exception){}
        return version!!
    }

    /*
     * 华为广播
     */
    inner class HuaweiBroadcastReceiver : BroadcastReceiver() {
        /**
         * A null intent is ignored; remote-message broadcasts are received but not acted on.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "com.pelremex.myapplication.huaweiNewToken" -> {
                    var token = intent.getStringExtra("NewToken").toString()
                    // A new token is used only while none is known, so a token that is already
                    // cached or fetched is kept.
                    if (pushToken.isEmpty()) {
                        pushToken = token
                        Log.d(TAG, ">>>>>GetNewToken")
                        // Runs the same save-and-notify path as a fetched token, so the page gets
                        // an updated AppVersion message.
                        sendRegTokenToServer(pushToken)
                    }
                }
                "com.pelremex.myapplication.huaweiRemoteMessage" -> {
                }
            }
        }
    }

}
