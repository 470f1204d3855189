/*
 * Shows a full-screen WebView page at the chosen host plus the "Url" extra, and acts as a bridge
 * between that page and native screens. onCreate picks the host from test-device and device type,
 * sets window flags, loads the page and, after each page finishes, passes the "Data" extra to the
 * page's appData function. The page calls jsData with JSON whose "Operation" field analysisData
 * uses to open nested screens, report app info, toggle the status bar or close. Child screens
 * start with request code 1, and onActivityResult either forwards their results to the page or
 * unwinds the stack while PageIndex is above zero.
 */
package com.pelremex.myapplication

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.pelremex.myapplication.libs.PublicTools
import com.pelremex.myapplication.libs.SystemUtil
import kotlinx.android.synthetic.main.activity_full_screen.*
import org.json.JSONObject
import java.net.HttpURLConnection

class FullScreenActivity : AppCompatActivity() {
    private val TAG = "FullScreenActivity"
    private val REQUEST_CODE_ACTIVITY: Int = 1
    private val RESULT_CODE_CLOSE_ALL_ACTIVITY : Int = 101
    private val RESULT_CODE_RETURN_VALUE : Int = 102
    private var pushToken: String = ""
    private var hostAddress = ""
    /**
     * Depth of this screen in the stack of pages: the root is 0 and each child is given the
     * parent's value plus one, so a child of the root gets 1.
     */
    private var PageIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen)

        // Picks one of four host strings: test or production, each with a "Pad" or other device
        // variant.
        if (DeviceType.isTestDevice(this@FullScreenActivity)) {
            if (DeviceType.clientDeviceType(this@FullScreenActivity) == "Pad"){
                hostAddress = getString(R.string.host_test_address_pad)
            }else{
                hostAddress = getString(R.string.host_test_address_phone)
            }
        } else {
            if (DeviceType.clientDeviceType(this@FullScreenActivity) == "Pad"){
                hostAddress = getString(R.string.host_address_pad)
            }else{
                hostAddress = getString(R.string.host_address_phone)
            }
        }

        val url :String? = intent.getStringExtra("Url")
        val data :String? = intent.getStringExtra("Data")
        val hideStatusBar: String? = intent.getStringExtra("HideStatusBar")

        val index :String? = intent.getStringExtra("PageIndex")
        // The extra arrives as decimal text because children receive it as the string form of the
        // parent's PageIndex plus one.
        if (index != null) {
            PageIndex = index.toInt()
        }

        // String?.toBoolean is true only for "true" in any case, and null gives false, so the
        // status bar and toolbar show unless the extra says "true".
        fullscreen(true, hideStatusBar.toBoolean())

        // The page loads only when a "Data" extra is present, because the same string is handed to
        // appData after loading.
        if (data != null) {
            initWebView(hostAddress+url, data)
        }
        if (hideStatusBar.toBoolean() == false) {
            initToolbar()
        }

        if (data.isNullOrEmpty() == false){
            // The token is kept so the AppVersion reply can include it.
            pushToken = JSONObject(data).optString("PushToken")
        }
    }

    /**
     * 全屏
     */
    @Suppress("DEPRECATION")
    private fun fullscreen(enable: Boolean, hideStatusBar: Boolean) {
        // The disable branch clears FULLSCREEN and NO_LIMITS but leaves LAYOUT_IN_SCREEN set; this
        // file calls it only with true.
        if (enable) {
            //按需隐藏状态栏
            val lp = window.attributes
            if (hideStatusBar) {
                lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            } else {
                lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            }
            window.attributes = lp
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            val attrs = window.attributes
            attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            window.attributes = attrs
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
    }

    @Suppress("DEPRECATION")
    private fun setFullScreen(fullscreen: Boolean){
        // Assigning systemUiVisibility replaces the whole value, so any other UI flags set earlier
        // are dropped; the page triggers this with "SetFullScreen".
        if (fullscreen) {
            //隐藏状态栏
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    private fun initToolbar() {
        fullScreenToolbar.setNavigationIcon(R.drawable.ic_back_white)
        fullScreenToolbar.inflateMenu(R.menu.new_goods_menu)
        // Menu item clicks are consumed by returning true, with no further action.
        fullScreenToolbar.setOnMenuItemClickListener {
            true
        }
        fullScreenToolbar.setNavigationOnClickListener {
            finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(url: String, data: String) {
        val webSettings = fullScreenWebView.settings

        webSettings.javaScriptEnabled = true // 支持js
        webSettings.setAppCacheEnabled(true)
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.setSupportZoom(false)//不支持缩放
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        webSettings.blockNetworkImage = false// 不阻止加载网络图片
        webSettings.loadsImagesAutomatically = true; //支持自动加载图片

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.safeBrowsingEnabled = true //是否开启安全模式
        }
        webSettings.useWideViewPort = true// 支持viewport
        webSettings.loadWithOverviewMode = true // 自适应屏幕
        webSettings.javaScriptCanOpenWindowsAutomatically = true; //支持通过JS打开新窗口
        webSettings.domStorageEnabled = true; //设置DOM storage API 是否可用。
        webSettings.setSupportMultipleWindows(true)
        webSettings.loadWithOverviewMode = true

        webSettings.setGeolocationEnabled(true) //启用地理定位
        webSettings.allowFileAccess = true //设置可以访问文件

        fullScreenWebView.fitsSystemWindows = true

        fullScreenWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)//开启硬件加速
        // The page reaches the bridge as window.jsInterface.jsData(json).
        fullScreenWebView.addJavascriptInterface(JsToJava(), "jsInterface")
        fullScreenWebView.loadUrl(url)
        fullScreenWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // This runs on every page finish, including local error pages, so the page gets
                // the launch data each time it loads.
                callAppData(data)
            }
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                PublicTools.openOutsideHost(this@FullScreenActivity, request, hostAddress)
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                val code = errorResponse.statusCode
                // 页面内资源及下载图标出错，忽略
                if (!request.isForMainFrame || request.url.toString().lowercase().indexOf("/favicon.ico") > -1) {
                    return
                }
                if (HttpURLConnection.HTTP_NOT_FOUND == code) {
                    view.loadUrl(getString(R.string.local_url_web_error_404))
                } else if (HttpURLConnection.HTTP_INTERNAL_ERROR == code) {
                    view.loadUrl(getString(R.string.local_url_web_error_500))
                } else {
                    view.loadUrl(getString(R.string.local_url_web_error))
                }
            }
            override fun onReceivedError(
                view: WebView,
                webResourceRequest: WebResourceRequest,
                webResourceError: WebResourceError
            ) {
                super.onReceivedError(view, webResourceRequest, webResourceError)
                // Failures with no HTTP response, such as a lost connection, show the generic
                // error page, but only for the main frame.
                if (webResourceRequest.isForMainFrame) view.loadUrl(getString(R.string.local_url_web_error))
            }
        }
    }


    inner class JsToJava() {
        @JavascriptInterface
        fun jsData(json: String) {
            analysisData(json)
        }
    }

    fun analysisData(json: String) {
        val objectValue = JSONObject(json)
        // optString returns "" for a missing key, so a missing or unknown Operation matches no
        // branch and nothing happens; malformed JSON makes the JSONObject constructor throw.
        when (objectValue.optString("Operation")) {
            "FullScreenActivity" -> {
                // The Url stays relative here because the child's onCreate prepends its own host,
                // whereas the NewActivity branch prepends hostAddress before starting the child.
                val url :String = objectValue.optString("Url")
                val data :String = objectValue.optString("Data")
                val hideStatusBar :String = objectValue.optString("HideStatusBar")

                val intent = Intent(this, FullScreenActivity::class.java)
                intent.putExtra("Url", url)
                intent.putExtra("Data", data)
                intent.putExtra("HideStatusBar", hideStatusBar)
                intent.putExtra("PageIndex", (PageIndex + 1).toString())
                startActivityForResult(intent, REQUEST_CODE_ACTIVITY)
            }
            "NewActivity" -> {
                var url :String = objectValue.optString("Url")
                val title :String = objectValue.optString("Title")
                val menu :String = objectValue.optString("Menu")
                val data :String = objectValue.optString("Data")
                val stopBack: String = objectValue.optString("StopBack")

                url = hostAddress + url

                intentSingWebViewActivity(url, title, menu, data, stopBack)
            }
            "AppVersion" -> {
                // handleMessage is called directly inside runOnUiThread rather than posted, so the
                // reply's evaluateJavascript runs on the main thread.
                val msg = Message.obtain()
                msg.obj = objectValue
                runOnUiThread {
                    handler.handleMessage(msg)
                }
            }
            "CloseActivity" -> {
                val _data :String? = objectValue.optString("Data")
                // optString never returns null. With empty Data no result is set, so the parent
                // gets the default RESULT_CANCELED and nothing is forwarded to its page.
                if (_data.isNullOrEmpty() == false){
                    val _intent = Intent()
                    _intent.putExtra("Data", _data)
                    setResult(RESULT_CODE_RETURN_VALUE, _intent)
                }
                finish()
            }
            "CloseAllActivity" -> {
                val _intent = Intent()
                val _data :String? = objectValue.optString("Data")
                if (_data.isNullOrEmpty() == false){
                    _intent.putExtra("Data", _data)
                }
                // Code 101 is always set, even without data, so the parent also closes itself if
                // its PageIndex is above zero.
                setResult(RESULT_CODE_CLOSE_ALL_ACTIVITY, _intent)
                finish()
            }
            "MainActivity" -> {
                // Opens MainActivity and closes this screen without setting any result.
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
            "Quit" -> {
                finish()
            }
            "SetFullScreen" -> {
                val fullscreen :Boolean = objectValue.optBoolean("FullScreen")
                runOnUiThread { setFullScreen(fullscreen) }
            }
        }
    }

    val handler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            // msg.obj holds the JSONObject from analysisData, so its text is parsed again to check
            // the operation.
            if (JSONObject(msg.obj.toString()).optString("Operation") == "AppVersion") {
                val returnValue = JSONObject()
                returnValue.put("Operation", "AppVersion")
                returnValue.put("Version", getVersion())
                returnValue.put("OS", "Android")
                // Gives text such as "model (version)" from SystemUtil.
                returnValue.put("SysVer", SystemUtil.getSystemModel() + " (" + SystemUtil.getSystemVersion() + ")")
                returnValue.put("DeviceBrand", SystemUtil.getDeviceBrand())
                // pushToken is "" when the launch Data had no PushToken or was empty.
                returnValue.put("PushToken", pushToken)

                val data = returnValue.toString()
                callAppData(data)
            }
        }
    }

    private fun intentSingWebViewActivity(url:String, title:String, menu:String, data:String, stopBack:String="false") {
        val intent = Intent(this, SingleWebViewActivity::class.java)
        intent.putExtra("Url", url)
        intent.putExtra("Title", title)
        intent.putExtra("Menu", menu)
        intent.putExtra("Data", data)
        intent.putExtra("StopBack", stopBack)
        intent.putExtra("PageIndex", (PageIndex + 1).toString())
        startActivityForResult(intent, REQUEST_CODE_ACTIVITY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_ACTIVITY) {
            when (resultCode) {
                RESULT_CODE_CLOSE_ALL_ACTIVITY -> {
                    //关闭所有页面
                    if (PageIndex > 0) {
                        var resultData = data?.getStringExtra("Data")
                        val intent = Intent()

                        if (resultData.isNullOrEmpty() == false) {
                            intent.putExtra("Data", resultData)
                        }
                        setResult(RESULT_CODE_CLOSE_ALL_ACTIVITY, intent)
                        finish()
                    }
                }
                RESULT_CODE_RETURN_VALUE -> {
                    //把子页面返回的数据传给网页
                    var resultData = data?.getStringExtra("Data")
                    // A missing extra gives null, which callAppData sends as the string "null".
                    callAppData(resultData)
                }
            }
        }
    }

    private fun callAppData(data: String?) {
        // JSONObject.quote makes the value a quoted JavaScript string literal, so appData always
        // receives a string, e.g. appData("{\"a\":1}"), never a parsed object.
        fullScreenWebView.evaluateJavascript("appData(${JSONObject.quote(data.toString())})", null)
    }

    /**
     * 获取版本号
     */
    private fun getVersion(): String {
        var version: String? = null
        try {
            // versionName comes from the package's own manifest entry, and flag 0 requests no
            // extra info.
            version = packageManager.getPackageInfo(packageName, 0).versionName.toString()
        } catch (ex: Exception) { }
        return version!!
    }
}
