/*
 * Hosts one web page in a WebView and bridges it to native features: the page calls
 * jsInterface.jsData with a JSON command, and the command's Operation field picks a branch in
 * analysisData. Native replies go back to the page through its appData function, either as
 * javaScript: URLs or through sendToPage. Bridge calls arrive off the main thread, so most replies
 * are posted as JSON to the handler, which runs on the main thread and forwards them to the page
 * or starts image picking. A command that lacks a runtime permission is parked in the
 * wait_permission fields. The page is told the permission code, asks back with RequestPermision,
 * and a grant replays the parked JSON. Nested instances form a stack numbered by PageIndex, in
 * which result codes 101 and 102 carry close-all and return-value signals from child to parent.
 */
package com.pelremex.myapplication

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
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
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alipay.share.sdk.openapi.APAPIFactory
import com.alipay.share.sdk.openapi.APMediaMessage
import com.alipay.share.sdk.openapi.APWebPageObject
import com.alipay.share.sdk.openapi.SendMessageToZFB
import com.pelremex.myapplication.libs.OSSConfig
import com.pelremex.myapplication.libs.PublicTools
import com.pelremex.myapplication.zxing.android.CaptureActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.ypx.imagepicker.ImagePicker
import com.ypx.imagepicker.bean.MimeType
import com.ypx.imagepicker.data.OnImagePickCompleteListener
import com.ypx.imagepicker.presenter.IPickerPresenter
import com.ypx.imagepickerdemo.style.WeChatPresenter

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.UUID

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

class SingleWebViewActivity : AppCompatActivity() , Application.ActivityLifecycleCallbacks {
    private val TAG = "SingleWebViewActivity"
    /**
     * Request codes passed to startActivityForResult: REQUEST_CODE_SCAN tags the barcode scanner,
     * and REQUEST_CODE_ACTIVITY tags child pages, the input box and the print screen.
     * onActivityResult branches on these values.
     */
    private val REQUEST_CODE_SELECT_IMG: Int = 11
    private val REQUEST_CODE_SCAN: Int = 22
    private val REQUEST_CODE_ACTIVITY = 1
    // 权限请求参数
    private val REQUEST_CODE_PERMISSION_LOCATION = 80
    /**
     * Each code is sent to the page in a RequestPermission notice and comes back as requestCode in
     * onRequestPermissionsResult, where a denial is reported to the page as NoPermission with the
     * same code.
     */
    private val REQUEST_CODE_PERMISSION_CAMERA = 81
    private val REQUEST_CODE_PERMISSION_CALL_PHONE = 82
    private val REQUEST_CODE_PERMISSION_STORAGE = 83
    private val REQUEST_CODE_PERMISSION_READ_CONTACTS = 84
    private val REQUEST_CODE_PERMISSION_BLUETOOTH = 85
    // 当权限临时不足时，将调用请求等待变量先保留下来，获取权限后再重新发起请求。
    private var wait_permission_json: String = ""
    /**
     * Together with wait_permission_json these hold one pending request: the permissions to ask
     * for and the code to ask with. A value of -1 in wait_permission_code means nothing is
     * waiting, and a newer parked command overwrites an older one.
     */
    private var wait_permission_array: Array<String> = arrayOf()
    private var wait_permission_code: Int = -1
    // 返回值定义
    private val RESULT_CODE_CLOSE_ALL_ACTIVITY = 101 // 关闭全部窗口
    private val RESULT_CODE_RETURN_VALUE = 102 // 返回值

    // 阿里OSS参数
    internal var ALIYUN_OSS_BUCKET_NAME: String = ""

    /**
     * Picture limit from the last OpenImageChooserActivity command. It keeps its value between
     * requests, so a later request whose MaxNumber is not an integer reuses the previous limit.
     */
    private var MAX_PICTURE_NUMBER: Int = 1

    /**
     * When true, back presses from the key, the toolbar arrow or the home item are sent to the
     * page as BackKeyDown instead of closing this screen.
     */
    private var STOP_BACK: Boolean = false
    /**
     * Depth of this screen in the stack of web screens: 0 for the root. Each child opened from
     * here, except a full-screen page opened without back, gets this value plus one.
     */
    private var PageIndex: Int = 0

    private lateinit var wx_api: IWXAPI // 微信分享参数

    /**
     * Set when a Wechat payment is sent and its receiver registered, and cleared by the receiver
     * on the first result. It also gates both lifecycle callbacks below.
     */
    private var waitWechatPayResult: Boolean = false // 微信支付
    /**
     * Thin loading bar created in initWebView. Being lateinit, it exists only when both Url and
     * Data extras were passed.
     */
    private lateinit var progressView: ProgressView
    /**
     * One receiver instance is reused: OnlinePay registers it for each payment and it unregisters
     * itself after reporting.
     */
    private val wechatPayResultReceiver: WechatPayResultReceiver = WechatPayResultReceiver()

    /**
     * Server prefix chosen once in onCreate. NewActivity prepends it to relative page paths, and
     * the link filter in initWebView receives it.
     */
    private var hostAddress: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_web_view)

        // 服务器地址区分
        if(DeviceType.isTestDevice(this)){
            // Four host strings are picked by two flags: test device or not, and Pad or phone as
            // reported by clientDeviceType.
            if(DeviceType.clientDeviceType(this) == "Pad"){
                hostAddress = getString(R.string.host_test_address_pad)
            }else{
                hostAddress = getString(R.string.host_test_address_phone)
            }
        }else{
            if(DeviceType.clientDeviceType(this) == "Pad"){
                hostAddress = getString(R.string.host_address_pad)
            }else{
                hostAddress = getString(R.string.host_address_phone)
            }
        }
        // 获取传递过来的值
        var url = intent.getStringExtra("Url")
        val title = intent.getStringExtra("Title")
        val menu = intent.getStringExtra("Menu")
        val data = intent.getStringExtra("Data")
        val getdata = intent.getStringExtra("GetData") // 窗口返回值
        val stopback = intent.getStringExtra("StopBack")
        val pageindex = intent.getStringExtra("PageIndex")
        // Extras arrive as strings. StopBack goes through toBoolean, so only a case-insensitive
        // "true" turns interception on. PageIndex goes through toInt, so a non-numeric value
        // throws here. Absent extras keep the defaults false and 0.
        if(stopback != null) STOP_BACK  = stopback.toBoolean()
        if(pageindex != null) PageIndex  = pageindex.toInt()
        Log.i(TAG, "**************SingleWebViewActivity>>>>>>>>>>>>>>>" +  PageIndex)

        initStatusBar()

        // The toolbar is set up only when both Title and Menu came in, and the page only when both
        // Url and Data did; otherwise that part stays as the layout left it.
        if(title != null && menu != null){
            initToolbar(title,menu)
        }
        if(url != null && data != null){
            initWebView(url,data)
        }

        // The Wechat API object is created and registered with the app id after the page load has
        // started. The share and pay methods below need it, so they must not run before this
        // point.
        wx_api = WXAPIFactory.createWXAPI(this, this.getString(R.string.wechatAppID), true)
        wx_api.registerApp(this.getString(R.string.wechatAppID))
        // Registering on the application makes this instance hear the lifecycle of every activity
        // in the app, not only its own. onDestroy removes the registration.
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        application.unregisterActivityLifecycleCallbacks(this)
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    /**
     * While a Wechat payment is pending, any activity that resumes triggers a broadcast on the
     * pay-result action with ErrorCode 1. The receiver reports whichever broadcast reaches it
     * first and ignores later ones.
     */
    override fun onActivityResumed(activity: Activity) {
        if(waitWechatPayResult){
            val msgIntent = Intent("com.pelremex.myapplication.WechatPayResult")
            msgIntent.putExtra("ErrorCode",1)
            sendBroadcast(msgIntent)
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * If a payment is still pending when any activity is destroyed, the receiver is unregistered
     * here. The waiting flag itself is left set.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if(waitWechatPayResult){
            unregisterReceiver(wechatPayResultReceiver)
        }
    }

    // 设置状态栏颜色
    private fun initStatusBar() {
        // 全面屏模式获取状态栏设置颜色
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // 设置状态栏及背景颜色
        window.statusBarColor = getColor(R.color.colorLightGray)
    }

    // 设置工具栏
    private fun initToolbar(title:String,menu:String) {
        // 界面组件初始化开始------------------------------------------------
        val toolbar = findViewById<Toolbar>(R.id.singleToolbar)
        // The toolbar is styled from the Title extra, and the Menu key selects one of four menus.
        // An unknown key inflates nothing, so the item listener below then never fires.
        toolbar.setNavigationIcon(R.drawable.ic_back_black)
        toolbar.title = title
        toolbar.setTitleTextColor(getColor(R.color.colorBlack333))
        toolbar.setBackgroundColor(getColor(R.color.colorLightGray))
        // Todo:按钮菜单请在此加入
        when(menu){
            "add_icon_menu" ->  toolbar.inflateMenu(R.menu.add_icon_menu)
            "save_button_menu" ->  toolbar.inflateMenu(R.menu.save_button_menu)
            "share_button_menu" ->  toolbar.inflateMenu(R.menu.share_button_menu)
            "print_button_menu" ->  toolbar.inflateMenu(R.menu.print_button_menu)
            else -> null
        }
        // Each item only tells the page which button was pressed, by calling appData with a fixed
        // Operation. This JSON holds no quotes, so it is placed in the javaScript: URL without the
        // escaping sendToPage applies. Every click is reported as handled.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_add -> {
                    val jsonData = JSONObject()
                    jsonData.put("Operation", "Add")
                    val strData = jsonData.toString()
                    val js = "javaScript:appData('$strData')"
                    findViewById<WebView>(R.id.singleWebView).loadUrl(js)
                }
                R.id.menu_print_button -> {
                    val jsonData = JSONObject()
                    jsonData.put("Operation", "Print")
                    val strData = jsonData.toString()
                    val js = "javaScript:appData('$strData')"
                    findViewById<WebView>(R.id.singleWebView).loadUrl(js)
                }
                R.id.menu_save_button -> {
                    val jsonData = JSONObject()
                    jsonData.put("Operation", "Save")
                    val strData = jsonData.toString()
                    val js = "javaScript:appData('$strData')"
                    findViewById<WebView>(R.id.singleWebView).loadUrl(js)
                }
                R.id.menu_share_button -> {
                    val jsonData = JSONObject()
                    jsonData.put("Operation", "Share")
                    val strData = jsonData.toString()
                    val js = "javaScript:appData('$strData')"
                    findViewById<WebView>(R.id.singleWebView).loadUrl(js)
                }
                else -> null
            }
            return@setOnMenuItemClickListener true
        }

        // 工具栏单击事件
        toolbar.setNavigationOnClickListener {
            // 判断是否启动JavaScript拦截模式
            if(STOP_BACK){
                // The back arrow either hands control to the page, which then decides whether to
                // close, or finishes this screen directly.
                val jsonData = JSONObject()
                jsonData.put("Operation", "BackKeyDown")
                val strData = jsonData.toString()
                val js = "javaScript:appData('$strData')"
                findViewById<WebView>(R.id.singleWebView).loadUrl(js)
            }else{
                finish()
            }
        }
        // 界面组件初始化结束-------------------------------------------------
    }

    // 设置网页
    private fun initWebView(url:String,data:String) {
        // 用于配置从Native环境访问javascript环境的支持
        val webSettings = findViewById<WebView>(R.id.singleWebView).settings

        // 设置WebView属性，能够执行Javascript脚本
        webSettings.javaScriptEnabled = true

        // 缓存模式CachePolicy
        webSettings.setAppCacheEnabled(true)
        // Default cache mode: cached resources are used while still valid, and the network is used
        // otherwise.
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        // 网页用户缩放控制，加上这几句，就只是阻止缩放，而不影响触摸效果
        webSettings.setSupportZoom(false) //支持缩放
        webSettings.builtInZoomControls = false //显示缩放按钮
        webSettings.displayZoomControls = false // 是否显示缩放工具条
        webSettings.blockNetworkImage = false //禁止加载图片
        webSettings.loadsImagesAutomatically = true // 设置自动加载图片

        // Safe browsing needs API 26, so older devices skip this setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.safeBrowsingEnabled = true
        }
        // Wide viewport with overview mode lays the page out at its viewport width and zooms it
        // out to fit the screen.
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true // 允许JavaScript弹出窗口
        webSettings.domStorageEnabled = true
        webSettings.setSupportMultipleWindows(true)
        webSettings.loadWithOverviewMode = true
        webSettings.setGeolocationEnabled(true)
        webSettings.allowFileAccess = true
        webSettings.textZoom = 100 // 修改字体不会随系统字体设置而改变

        findViewById<WebView>(R.id.singleWebView).fitsSystemWindows = true
        // The page reaches native code only through the JsToJava object registered below under the
        // name jsInterface; its jsData method is the single entry point for every command.
        val myWebView = findViewById<WebView>(R.id.singleWebView)
        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // 分析js返回
        myWebView.addJavascriptInterface(JsToJava(), "jsInterface")

        // 加载页面
        findViewById<WebView>(R.id.singleWebView).loadUrl(url)
        // 当页面加载完成后，才能调用该方法
        findViewById<WebView>(R.id.singleWebView).webViewClient = object :
            WebViewClient() {
            // This runs each time a page finishes loading in this view, including the local error
            // pages, so Data is pushed again to every page that finishes. The page must define
            // appData to receive it.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                sendToPage(data)
            }
            // The request and the host prefix go to PublicTools.openOutsideHost. If it returns
            // true, the WebView does not load that URL; if false, the WebView loads it as usual.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                PublicTools.openOutsideHost(this@SingleWebViewActivity, request, hostAddress)
            // 避免因为系统、主机服务不能访问等原因而影响用户体验，拦截404和500错误重新返回提示页
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                val errorCode: Int = errorResponse.statusCode
                val reqUrl = request.url.toString().lowercase()
                // Only main-frame requests are handled, and a URL containing any listed piece is
                // skipped. Matching is by substring, so a URL such as /list.jsp also contains .js
                // and is left alone. A 404 or 500 loads a local error page, and other status codes
                // leave the response as shown.
                if(request.isForMainFrame && !reqUrl.contains("/favicon.ico") &&
                    !reqUrl.contains("undefined") &&
                    !reqUrl.contains(".jpg") &&
                    !reqUrl.contains(".png") &&
                    !reqUrl.contains(".mp4") &&
                    !reqUrl.contains(".js")) {
                    if (HttpURLConnection.HTTP_NOT_FOUND == errorCode) {
                        view.loadUrl(getString(R.string.local_url_web_error_404))
                    } else if (HttpURLConnection.HTTP_INTERNAL_ERROR == errorCode) {
                        view.loadUrl(getString(R.string.local_url_web_error_500))
                    }
                }
            }
            // Network-level failures are left to the default handling and get no error page.
            override fun onReceivedError(
                view: WebView,
                webResourceRequest: WebResourceRequest,
                webResourceError: WebResourceError
            ) {
                super.onReceivedError(view, webResourceRequest, webResourceError)
            }
        }

        // 初始化加载进度参数
        progressView = ProgressView(applicationContext)
        // The bar is 2 dp high after conversion to pixels. It is added as a child of the WebView,
        // so it is drawn over the top of the page content.
        progressView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp2px(
                applicationContext,
                2
            )
        )
        progressView.color = Color.LTGRAY
        // The bar starts at 10 so something shows before the first progress callback arrives.
        progressView.progress = 10
        findViewById<WebView>(R.id.singleWebView).addView(progressView)
        findViewById<WebView>(R.id.singleWebView).setWebChromeClient(object :
            WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // At 100 the bar is hidden. Nothing in this code makes it visible again, so later
                // navigations in the same view run without it.
                if (newProgress == 100) {
                    progressView.visibility = View.GONE
                } else {
                    progressView.progress = newProgress
                }
                super.onProgressChanged(view, newProgress)
            }
        })
    }

    // 将dp转换为与之相等的px
    private fun dp2px(context: Context, dipValue: Int): Int {
        // Density is pixels per dp, and adding 0.5 before truncation rounds to the nearest pixel.
        // For 2 dp at density 2.75: 2 × 2.75 + 0.5 = 6.0, so 6 px.
        val scale = context.resources.displayMetrics.density
        return (dipValue.toFloat() * scale + 0.5f).toInt()
    }

    // 以JavaScript字符串参数的形式调用网页的appData
    internal fun sendToPage(data: String) {
        val literal = StringBuilder("'")
        for (c in data) {
            when (c) {
                '\\' -> literal.append("\\\\")
                '\'' -> literal.append("\\'")
                '\n' -> literal.append("\\n")
                '\r' -> literal.append("\\r")
                '\u2028' -> literal.append("\\u2028")
                '\u2029' -> literal.append("\\u2029")
                else -> if (c < ' ') literal.append(String.format("\\u%04x", c.code)) else literal.append(c)
            }
        }
        literal.append("'")
        // evaluateJavascript has to run on the main thread, which is why callers reach this method
        // through the handler, onActivityResult or onRequestPermissionsResult. The script's result
        // is discarded.
        findViewById<WebView>(R.id.singleWebView).evaluateJavascript("appData($literal)", null)
    }

    // Java与JavaScript数据交互部分|----------------------------------
    val handler = object : Handler() {
        // Runs on the main thread, since the Handler is created while the activity is being
        // constructed there. Each posted object is re-parsed through toString, so either a
        // JSONObject or a raw JSON string can be posted; text that is not JSON throws here.
        override fun handleMessage(msg: android.os.Message) {
            val obj = msg.obj
            // 将信息使用json包装后返回给网页
            val msgObj = JSONObject(obj.toString())
            val operation = msgObj.optString("Operation")
            // Image picking starts from this main-thread handler. analysisData only records the
            // bucket name and posts the raw command.
            if(operation == "OpenImageChooserActivity"){
                if(ActivityCompat.checkSelfPermission(
                        this@SingleWebViewActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Worked cases: MaxNumber "3" with Cut absent gives limit 3 and isCut true, so
                    // weChatPick(3, true, format) runs. MaxNumber "1" with Cut absent goes to
                    // pickAndCrop. Format falls back to jpg only when the key is missing.
                    val imageCount = msgObj.optString("MaxNumber")
                    val format = if(msgObj.has("Format")) msgObj.optString("Format") else "jpg"
                    val cut = msgObj.optString("Cut")
                    imageCount.toIntOrNull()?.let { MAX_PICTURE_NUMBER = it }
                    val isCut = if (cut.isEmpty()) true else cut.toBoolean()
                    if (MAX_PICTURE_NUMBER == 1 && isCut) {
                        pickAndCrop()
                    } else {
                        weChatPick(MAX_PICTURE_NUMBER, isCut,format)
                    }
                }else{
                    // Without write permission, the command is parked as text and the page is told
                    // the storage code. Read permission is requested alongside write.
                    wait_permission_json = msgObj.toString()
                    wait_permission_array = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    wait_permission_code = REQUEST_CODE_PERMISSION_STORAGE
                    sendPermissionCode(wait_permission_code)
                }
            }else if(operation == "RequestPermision") {
                // Second half of the permission handshake. The page answers a RequestPermission
                // notice with the RequestPermision command, and only then is the system dialog
                // shown. Resetting the code to -1 makes a repeated ask do nothing until another
                // command is parked.
                if (wait_permission_code != -1) {
                    requestPermissions(wait_permission_array,  wait_permission_code)
                    wait_permission_code = -1
                }
            }else{
                // Every other message is a reply built elsewhere and is passed to the page
                // unchanged. The notice from sendPermissionCode also lands here, because its
                // Operation is spelled differently from the branch above.
                val strData = msgObj.toString()
                sendToPage(strData)
            }
        }
    }

    // 接收Json命令分析
    inner class JsToJava {
        /**
         * Methods marked JavascriptInterface are called on the WebView's own background thread,
         * not the main thread. jsData therefore passes the text straight to analysisData, which
         * routes page replies through the handler.
         */
        @JavascriptInterface
        fun jsData(json: String) {
            analysisData(json)
        }
    }

    /**
     * Dispatches one page command by its Operation, and an unknown operation does nothing. It runs
     * on the bridge thread when called from jsData, and on the main thread when
     * onRequestPermissionsResult replays a parked command. Any exception, including malformed JSON
     * or a failed startActivity, is caught and logged, and the page gets no reply for that
     * command.
     */
    fun analysisData(json: String){
        try {
            Log.i("JSON", json)
            val jsonObj = JSONObject(json)
            when (jsonObj.optString("Operation")) {
                "NewActivity" -> { // 打开新窗口
                    var url = jsonObj.optString("Url")
                    val title = jsonObj.optString("Title")
                    val menu = jsonObj.optString("Menu")
                    val data = jsonObj.optString("Data")
                    val getData = jsonObj.optString("GetData")
                    val stopBack =jsonObj.optString("StopBack")
                    // 加入服务器地址，组成完整网址
                    url = hostAddress + url
                    // Url is a path relative to hostAddress. The two are joined by plain
                    // concatenation with no separator added, and the child opens one level deeper
                    // under REQUEST_CODE_ACTIVITY.
                    intentSingWebViewActivity(url,title,menu,data,getData,stopBack)
                }
                "InputBoxActivity" -> { // 打开键盘输入
                    // The input box starts like a child page, with the next PageIndex and
                    // REQUEST_CODE_ACTIVITY, so its result goes through onActivityResult.
                    val intent = Intent(
                        this@SingleWebViewActivity,
                        InputBoxActivity::class.java
                    )
                    intent.putExtra("KeyName", jsonObj.optString("KeyName"))
                    intent.putExtra("KeyValue", jsonObj.optString("KeyValue"))
                    intent.putExtra("Title", jsonObj.optString("Title"))
                    intent.putExtra("AllowNull", jsonObj.optString("AllowNull"))
                    intent.putExtra("MaxLong", jsonObj.optString("MaxLong"))
                    intent.putExtra("MaxLongErrorMsg", jsonObj.optString("MaxLongErrorMsg"))
                    intent.putExtra("PageIndex", (PageIndex+1).toString())
                    startActivityForResult(intent, REQUEST_CODE_ACTIVITY)
                }
                "ScanCode" -> { // 打开条码扫描
                    if(ContextCompat.checkSelfPermission(
                            this@SingleWebViewActivity,
                            Manifest.permission.CAMERA
                        )== PackageManager.PERMISSION_GRANTED
                    ) {
                        // The scanner's result comes back in onActivityResult under
                        // REQUEST_CODE_SCAN and is sent to the page as ScanResult.
                        startActivityForResult(
                            Intent(
                                this@SingleWebViewActivity,
                                CaptureActivity::class.java
                            ), REQUEST_CODE_SCAN
                        )
                    }else{
                        // The original JSON text is parked, so after a grant the whole command is
                        // replayed through analysisData.
                        wait_permission_json = json
                        wait_permission_array = arrayOf(Manifest.permission.CAMERA)
                        wait_permission_code = REQUEST_CODE_PERMISSION_CAMERA
                        sendPermissionCode(wait_permission_code)
                    }
                }
                "ShareTo" -> {
                    val thumbUrl = jsonObj.optString("ThumbUrl")
                    // The thumbnail is downloaded on a LoadImageThread, which also receives the
                    // full command.
                    loadImage(thumbUrl,jsonObj)
                }
                "CloseActivity" -> { // 关闭本窗口
                    // A non-empty Data is returned to the parent with code 102, and the parent
                    // forwards it to its own page. Without Data, the result stays whatever was set
                    // earlier, such as by SetResultToSuperActivity.
                    val getData = jsonObj.optString("Data")
                    if (!getData.isNullOrEmpty()) {
                        val intent = Intent()
                        intent.putExtra("Data", getData)
                        setResult(RESULT_CODE_RETURN_VALUE, intent)
                    }
                    finish()
                }
                "CloseAllActivity" -> { // 关闭本窗口和登录窗口
                    val data = jsonObj.optString("Data")
                    // Only the Data field travels up with code 101.
                    closeAllActivity(data)
                }
                "Relogin" -> { // 重新登录
                    // Unlike CloseAllActivity, the whole command text is passed up as Data, not
                    // just one field.
                    closeAllActivity(json)
                }
                "IsDeviceLocked" -> { // 得到设备锁定类型
                    // The lock type, Pad flag and test-device flag go back to the page through the
                    // handler as a LockType message.
                    val jsonData = JSONObject()
                    jsonData.put("Operation", "LockType")
                    jsonData.put("LockedType",DeviceType.getDeviceLockedType(this))
                    jsonData.put("IsPad",DeviceType.isPad(this))
                    jsonData.put("IsTestDevice",DeviceType.isTestDevice(this))
                    val msg = Message.obtain()
                    msg.obj = jsonData
                    handler.sendMessage(msg)
                }
                "DeviceLockType" -> { // 手机版设置锁定类型
                    val type = jsonObj.optString("LockType")
                    // The new lock type is stored first, and then the page is told
                    // LockSettingFinished.
                    DeviceType.setDeviceLockedType(this,type)
                    val jsonData = JSONObject()
                    jsonData.put("Operation", "LockSettingFinished")
                    val msg = Message.obtain()
                    msg.obj = jsonData
                    handler.sendMessage(msg)
                }
                "SetResultToSuperActivity" -> { // 设置上级窗口返回值
                    val intent = Intent()
                    val getData = jsonObj.optString("Data")
                    if (!getData.isNullOrEmpty()) {
                        intent.putExtra("Data", getData)
                    }
                    // Sets code 102 without finishing, so the value reaches the parent whenever
                    // this screen later closes; a later setResult replaces it.
                    setResult(RESULT_CODE_RETURN_VALUE, intent)
                }
                "Rate" -> {
                    // Opens the app store page for this app.
                    rate()
                }
                "PlaySound" -> { // 播放声音
                    var strUri:String = ""
                    val soundCode = jsonObj.optString("SoundName")
                    // SoundName picks one raw resource by code. The URI is the android.resource
                    // scheme followed by the package name and the numeric resource id.
                    when(soundCode) {
                        "N0" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.n0
                        "N1" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.n1
                        "N2" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.n2
                        "N3" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.n3
                        "N4" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.n4
                        "N5" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.n5
                        "N6" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.n6
                        "N7" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.n7
                        "N8" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.n8
                        "N9" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.n9
                        "N00" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.n00
                        "Di" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.di
                        "PT" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.pt
                        "AC" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.ac
                        "BK" ->  strUri = "android.resource://com.pelremex.myapplication/"+R.raw.bk
                    }
                    val uriPath: Uri = Uri.parse(strUri)
                    playSound(uriPath)
                }
                "FullScreenActivity" -> { // 工作区全屏模式
                    var url = jsonObj.optString("Url")
                    val data = jsonObj.optString("Data")
                    var hideStatusBar = jsonObj.optString("HideStatusBar")
                    val canBack = jsonObj.optString("CanBack")
                    val intent = Intent(this@SingleWebViewActivity, FullScreenActivity::class.java)
                    intent.putExtra("Url",url)
                    intent.putExtra("Data",data)
                    intent.putExtra("HideStatusBar", hideStatusBar)
                    // With CanBack given and not "true", the full-screen page starts as index 0
                    // and this screen closes with code 101, so every parent above index 0 closes
                    // as well. Otherwise the full-screen page opens as the next level and this
                    // screen stays.
                    if(canBack.isNotEmpty() && !canBack.toBoolean()){
                        intent.putExtra("PageIndex","0")
                        startActivity(intent)
                        closeAllActivity(data)
                    }else{
                        intent.putExtra("PageIndex",(PageIndex+1).toString())
                        startActivity(intent)
                    }
                }
                "SetTestDevice" -> { // 设置是否为测试设备
                    // optBoolean accepts either a JSON true or the string "true". The page is told
                    // SetTestDeviceFinished once the flag is stored.
                    val isTest = jsonObj.optBoolean("IsTest")
                    DeviceType.setTestDevice(this, isTest)
                    val jsonData = JSONObject()
                    jsonData.put("Operation", "SetTestDeviceFinished")
                    val msg = Message.obtain()
                    msg.obj = jsonData
                    handler.sendMessage(msg)
                }
                "Location" -> { // 给出当前位置信息
                    // Only fine location is checked here, while getLocation also accepts coarse.
                    // Both location permissions are requested when this check fails.
                    if(ContextCompat.checkSelfPermission(
                            this@SingleWebViewActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED
                    ){
                        // The JSON string from getLocation is posted as is, and the handler
                        // re-parses it before passing it to the page.
                        val strData = getLocation()
                        val msg = Message.obtain()
                        msg.obj = strData
                        handler.sendMessage(msg)
                    }else{
                        wait_permission_json = json
                        wait_permission_array = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION)
                        wait_permission_code = REQUEST_CODE_PERMISSION_LOCATION
                        sendPermissionCode(wait_permission_code)
                    }
                }
                "PrintActivity" -> { // 打开打印模块
                    // 安卓12蓝牙打开权限处理
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&  // 安卓12打开蓝牙新权限
                        ContextCompat.checkSelfPermission(
                            this@SingleWebViewActivity,
                            Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED
                    ) {
                        // On Android 12 and later, a missing connect permission parks the command
                        // and requests all three Bluetooth permissions together. Earlier versions
                        // open the print screen directly.
                        wait_permission_json = json
                        wait_permission_array = arrayOf(Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_ADVERTISE)
                        wait_permission_code = REQUEST_CODE_PERMISSION_BLUETOOTH
                        sendPermissionCode(wait_permission_code)
                    }else{
                        // 发起打印组件
                        val intent = Intent(this@SingleWebViewActivity, PrintActivity::class.java)
                        intent.putExtra("Data",jsonObj.optString("Data"))
                        intent.putExtra("PrintType",jsonObj.optString("PrintType"))
                        // Model falls back to "Old" only when the key is absent.
                        if(jsonObj.has("Model")){
                            intent.putExtra("Model",jsonObj.optString("Model"))
                        }else{
                            intent.putExtra("Model","Old")
                        }
                        intent.putExtra("PrinterSetting",jsonObj.optString("PrinterSetting"))
                        intent.putExtra("PageIndex",(PageIndex+1).toString())
                        startActivityForResult(intent, REQUEST_CODE_ACTIVITY)
                    }
                }
                "PrintImageSlip" -> {
                    var imageUrl = jsonObj.optString("ImageUrl")
                }
                "AddressBook" -> { // 读取通讯录
                    if(ContextCompat.checkSelfPermission(
                            this@SingleWebViewActivity,
                            Manifest.permission.READ_CONTACTS)== PackageManager.PERMISSION_GRANTED
                    ) {
                        // The contact list is read on the calling thread and sent as an
                        // AddressBook reply through the handler.
                        val jsonData = JSONObject()
                        jsonData.put("Operation", "AddressBook")
                        jsonData.put("AddressBook", getContacts())
                        val msg = Message.obtain()
                        msg.obj = jsonData
                        handler.sendMessage(msg)
                    }else{
                        wait_permission_json = json
                        wait_permission_array = arrayOf(Manifest.permission.READ_CONTACTS)
                        wait_permission_code = REQUEST_CODE_PERMISSION_READ_CONTACTS
                        sendPermissionCode(wait_permission_code)
                    }
                }
                "RequestPermision" -> {
                    // Posted to the handler so that requestPermissions runs on the main thread
                    // with the parked array and code.
                    val jsonData = JSONObject()
                    jsonData.put("Operation", "RequestPermision")
                    val msg = Message.obtain()
                    msg.obj = jsonData
                    handler.sendMessage(msg)
                }
                "OpenPermission" -> {
                    // CloseThisPage is passed as text, and openPermission decides from it whether
                    // this screen closes.
                    val closeThisPage = jsonObj.optString("CloseThisPage")
                    openPermission(closeThisPage)
                }
                "OpenImageChooserActivity" -> {
                    // BucketName replaces the stored bucket only when it has at least one
                    // character. The raw JSON then goes to the handler, which checks storage
                    // permission and starts the picker.
                    val bucketName = jsonObj.optString("BucketName") // 从脚本获得阿里OSS资源库名
                    if(bucketName.length > 0) ALIYUN_OSS_BUCKET_NAME = bucketName
                    val msg = Message.obtain()
                    msg.obj = json
                    handler.sendMessage(msg)
                }
                "ShareImageToWechat" -> {
                    val imageUrl = jsonObj.optString("ImageUrl")
                    // This uses the same LoadImageThread path as ShareTo, with the image URL in
                    // place of the thumbnail URL.
                    loadImage(imageUrl,jsonObj)
                }
                "ShareToTimeLine" -> { // 分享图片，朋友圈版本
                    if(ContextCompat.checkSelfPermission(
                            this@SingleWebViewActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED
                    ){
                        // Without write permission, the command is parked and replayed after a
                        // grant, like the other permission-gated branches.
                        runOnUiThread { shareToTimeline(jsonObj) } // 进度框只能在界面线程建立
                    }else{
                        wait_permission_json = json
                        wait_permission_array = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        wait_permission_code = REQUEST_CODE_PERMISSION_STORAGE
                        sendPermissionCode(wait_permission_code)
                    }
                }
                "CallPhone" -> { // 拨打电话
                    if(ContextCompat.checkSelfPermission(
                            this@SingleWebViewActivity,
                            Manifest.permission.CALL_PHONE)== PackageManager.PERMISSION_GRANTED
                    ){
                        // ACTION_DIAL only fills in the dialer; the call permission is still
                        // required first by this branch.
                        val number = jsonObj.optString("PhoneNumber")
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
                        startActivity(intent)
                    }else{
                        wait_permission_json = json
                        wait_permission_array = arrayOf(Manifest.permission.CALL_PHONE)
                        wait_permission_code = REQUEST_CODE_PERMISSION_CALL_PHONE
                        sendPermissionCode(wait_permission_code)
                    }
                }
                "OpenURL" -> {
                    val strURL = jsonObj.optString("Url")
                    // The URL is handed to the system as is. If nothing can open it, startActivity
                    // throws and the catch below logs the failure.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(strURL)))
                }
                "OpenWeChat" -> openWechat()
                "OnlinePay" -> { // 在线支付信息发出
                    val payType = jsonObj.optString("PayType")
                    val data = jsonObj.optString("Data")
                    // The receiver is registered and the flag set before the request is sent. Any
                    // PayType other than "wechat" does nothing.
                    if(payType == "wechat"){
                        val intentFilter = IntentFilter()
                        intentFilter.addAction("com.pelremex.myapplication.WechatPayResult")
                        registerReceiver(wechatPayResultReceiver, intentFilter)
                        waitWechatPayResult = true
                        weChatPay(data)
                    }
                }
            }
        } catch (e: Exception) {
            // All failures end here with a stack trace and a log line; nothing is reported to the
            // page.
            e.printStackTrace()
            println("BAD")
        }
    }

    // 发出系统请求权限的消息，调用后，系统会弹出所需权限的请求确认框。
    private fun sendPermissionCode(permissionCode: Int) {
        // First half of the permission handshake: it tells the page, through the handler, which
        // permission code is needed. Because of its Operation spelling, the handler forwards it to
        // the page instead of asking the system.
        val jsonData = JSONObject()
        jsonData.put("Operation", "RequestPermission")
        jsonData.put("PermissionCode", permissionCode)
        val msg = Message.obtain()
        msg.obj = jsonData
        handler.sendMessage(msg)
    }

    // 开启APP权限管理界面
    private fun openPermission(closeThisPage: String) {
        // 打开应用详情界面
        val jumpPermissionManagement = JumpPermissionManagement(this)
        // JumpPermissionManagement opens the app's permission settings. Any value other than "No"
        // also finishes this screen.
        jumpPermissionManagement.jumpPermissionPage()
        if (closeThisPage != "No") {
            finish()
        }
    }

    // 选择图片模块----------------------------------------------------------
    // 发出带剪切框的图片选择
    private fun pickAndCrop() {
        // Single pick with a 4:4 crop, limited to JPEG and PNG.
        val mimeTypes: MutableSet<MimeType> = HashSet()
        mimeTypes.add(MimeType.JPEG)
        mimeTypes.add(MimeType.PNG)
        ImagePicker.withMulti(WeChatPresenter()) //指定presenter
            .setColumnCount(4)
            .mimeTypes(mimeTypes)
            .setSingleCropCutNeedTop(true)
            .showCamera(true)//显示相机按钮
            .cropSaveInDCIM(false)
            .cropRectMinMargin(160)
            .cropStyle(1)
            .setCropRatio(4, 4)//裁剪比
            .cropGapBackgroundColor(Color.TRANSPARENT) // 设置旋转时背景的填充颜色
            // 获取选中图片的裁剪图片list
            .crop(this,OnImagePickCompleteListener { items ->
                for (imageItem in items) {
                    println(imageItem.cropUrl)
                    // For each cropped image, a random UUID name ending in .jpg is added to
                    // uploadFileList, with a 0 at the same index in uploadPercentList. Both
                    // entries are added before the upload thread starts, because the progress
                    // callback looks the name up by index.
                    val fileName: String = UUID.randomUUID().toString() + ".jpg"
                    uploadFileList.add(fileName)
                    uploadPercentList.add(0)
                    println(fileName)
                    val progressHandler = PickAndCropHandler(this)
                    // Each upload runs on its own thread with a PickAndCropHandler, which receives
                    // the start, progress and result messages.
                    thread {
                        uploadFileToAliyunOSS(ALIYUN_OSS_BUCKET_NAME, fileName, imageItem.cropUrl, progressHandler)  // 上传阿里OSS
                    }
                }
            })
    }

    private fun weChatPick(count: Int, cut: Boolean, format: String) { // 可多选
        // 设置imagePresenter （此为微信样式）
        val imagePresenter: IPickerPresenter = WeChatPresenter()
        // 设置选择的模式 （包括 图片，视频，音频）
        val mimeTypes: MutableSet<MimeType> = HashSet()
        // The format "jpg" limits the picker to JPEG and PNG; any other value switches it to MP4
        // and MPEG video.
        if(format == "jpg"){
            mimeTypes.add(MimeType.JPEG)
            mimeTypes.add(MimeType.PNG)
        }else{
            mimeTypes.add(MimeType.MP4)
            mimeTypes.add(MimeType.MPEG)
        }
        // 0 单选图片
        // 1复选图片
        val selectMode: Int = if (count == 1) {
            if (cut) 3 else 0
        } else {
            1
        }
        // The picked items go to WeChatPickListener along with the format and this activity.
        ImagePicker.withMulti(imagePresenter)
            .setCropRatio(4,4) // 裁剪比
            .cropRectMinMargin(160)
            .setMaxCount(count)
            .setColumnCount(4)
            .setOriginal(false)
            .mimeTypes(mimeTypes)  // 需要展示的文件类型
            .setSelectMode(selectMode)
            .setDefaultOriginal(false)
            .setPreviewVideo(false) // 是否可以预览视频
            .showCamera(true) // 是否显示拍摄按钮
            .showCameraOnlyInAllMediaSet(true)  //拍照按钮的展示只在全部媒体下，即AllMediaSet
            .setPreview(true)
            .setVideoSinglePick(true)
            .setSinglePickWithAutoComplete(true)
            .setSinglePickImageOrVideoType(true)
            .setMaxVideoDuration(15000L) // 视频最大时长15秒
            .setMinVideoDuration(2000L) // 视频最小时长2秒
            .setSingleCropCutNeedTop(true) // true剪切框在上方
            .pick(this, WeChatPickListener(format,this))
    }

    // 阿里OSS上传模块-------------------------------------------------------
    internal var uploadFileList: MutableList<String> = Collections.synchronizedList(ArrayList<String>())
    /**
     * Parallel lists shared between upload threads and SDK callbacks: index i of uploadPercentList
     * holds the last reported percent for the file named at index i of uploadFileList. Both are
     * synchronized lists because several threads touch them, and entries are only ever appended in
     * pairs.
     */
    internal var uploadPercentList: MutableList<Int> = Collections.synchronizedList(ArrayList<Int>())
    /**
     * Image URLs from the latest ShareToTimeLine command, split on commas.
     */
    var imageList:List<String> = emptyList()
    /**
     * Announces ImageUploadStart with the object's public URL, which is the bucket name, a dot,
     * the endpoint host, a slash and then the file name. It then builds an OSS client with a
     * custom-signer credential provider and starts an asynchronous put. Progress and completion
     * messages go to progressHandler.
     */
    internal fun uploadFileToAliyunOSS(bucketName: String, fileName: String, filePath: String, progressHandler: Handler) {
        // 启动阿里云上传模块 上传单张照片
        val endpoint = "oss-cn-shenzhen.aliyuncs.com"
        val fileUrl = "https://" + bucketName + "." + endpoint + "/" + fileName
        var msg = Message.obtain()
        var jsonData = JSONObject()
        jsonData.put("Operation", "ImageUploadStart")
        jsonData.put("ImageFileName", fileUrl)
        msg.obj = jsonData
        progressHandler.sendMessage(msg)
        /*
        自定义签名
        请从访问凭证管理获取OSSAccessKeyId、AccessKeySecret。
        强烈建议不要把OSSAccessKeyId、AccessKeySecret保存到应用客户端，否则容易导致密钥泄露，危害您账号下所有资源的安全。
        如果采用硬编码方式或将AccessKey明文保存在配置文件中，一旦代码或安装包泄露，会给系统带来安全隐患。
        建议通过从STS获取AccessKey的方式，详情请参见访问凭证管理。
        */
        var credentialProvider = OSSConfig.newCustomSignerCredentialProvider()

        // 配置类如果不设置，会有默认配置。
        val conf = ClientConfiguration()
        conf.connectionTimeout = 15 * 1000; // 连接超时，默认15秒。
        conf.socketTimeout = 15 * 1000; // socket超时，默认15秒。
        conf.maxConcurrentRequest = 5; // 最大并发请求数，默认5个。
        conf.maxErrorRetry = 2; // 失败重试次数，默认2次。
        // OSS端的Entpoint，例如杭州为oss-cn-hangzhou。请以实际情况为准。
        val oss = OSSClient(applicationContext, endpoint, credentialProvider,conf)

        // A new client is built for every file. The object key is the generated file name, so it
        // matches the entry in uploadFileList.
        val put = PutObjectRequest(bucketName, fileName, filePath)
        // 异步设置进度回调函数
        put.setProgressCallback { request, currentSize, totalSize ->
            val fileUrl = "https://" + request.bucketName + "." + endpoint + "/" + request.objectKey
            // Percent uses Long integer division, so it truncates. For example, 25000 of 200000
            // bytes gives 12.
            val percent = 100 * currentSize / totalSize
            Log.d("PutObject", request.objectKey + " currentSize: " + currentSize + " totalSize: " + totalSize + " percent: " + percent)
            // indexOf depends on the key having been added to uploadFileList before the upload
            // began; the percent list is read and written at the same index.
            val idx = uploadFileList.indexOf(request.objectKey)
            val lastPercent = uploadPercentList[idx]
            // A step is reported only when it is at least 10 above the last reported value and
            // still under 100. With a 200000-byte total, 12 percent (12 − 0 > 9) is stored and
            // sent. Then 20 percent (20 − 12 = 8) is not sent, and 23 percent (23 − 12 = 11) is.
            // Completion is left to UploadFileCallback.
            if (percent - lastPercent > 9 && percent < 100) {
                uploadPercentList[idx] = percent.toInt()
                val msg = Message.obtain()
                msg.sendingUid = 1
                val jsonData = JSONObject()
                jsonData.put("Operation", "ImageUploadProgress")
                jsonData.put("ImageFileName", fileUrl)
                jsonData.put("TotalSize", totalSize)
                jsonData.put("CurrentSize", currentSize)
                msg.obj = jsonData
                progressHandler.sendMessage(msg)
            }
        }
        // 异步上传
        oss.asyncPutObject(put, UploadFileCallback(fileUrl, progressHandler))
    }

    // 权限请求模块------------------------------------------------------------
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first grant result decides the outcome. When several permissions are requested,
        // a grant of the first counts as success even if later ones are refused.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {    // 权限被打开
            // 如果在试图调用某功能时，因权限不足，请将变量保留在wait_permission_json当中，本处给予重调。
            if(!wait_permission_json.isNullOrEmpty()){
                analysisData(wait_permission_json)
                wait_permission_json = ""
            }else if(requestCode == REQUEST_CODE_PERMISSION_READ_CONTACTS){
                val jsonData = JSONObject()
                jsonData.put("Operation", "AddressBook")
                jsonData.put("AddressBook", getContacts())
                val strData = jsonData.toString()
                sendToPage(strData)
            }
        } else { // 没有权限
            // On denial, the parked command stays in wait_permission_json, so a later grant of any
            // request replays it. The page gets NoPermission with the request code.
            val jsonData = JSONObject()
            jsonData.put("Operation", "NoPermission")
            jsonData.put("Code", requestCode)
            val strData = jsonData.toString()
            val js = "javaScript:appData('$strData')"
            findViewById<WebView>(R.id.singleWebView).loadUrl(js)
        }
    }


    // 关闭本级窗口
    private fun closeAllActivity(data: String) {
        // Finishes this screen with code 101, adding Data only when it is non-empty. Parents then
        // cascade the close through onActivityResult.
        val intent = Intent()
        if (!data.isNullOrEmpty()) {
            intent.putExtra("Data", data)
        }
        setResult(RESULT_CODE_CLOSE_ALL_ACTIVITY, intent)
        finish()
    }

    // 打开新窗口---------------------------------------------------------
    private fun intentSingWebViewActivity(
        url: String,
        title: String,
        menu: String,
        data: String,
        getData: String,
        stopBack: String = "false"
    ) {
        // Every child screen gets its options as string extras, and its PageIndex is one more than
        // this screen's. Its result returns under REQUEST_CODE_ACTIVITY.
        val intent = Intent(
            this@SingleWebViewActivity,
            SingleWebViewActivity::class.java
        )
        intent.putExtra("Url", url)
        intent.putExtra("Title", title)
        intent.putExtra("Menu", menu)
        intent.putExtra("Data", data)
        intent.putExtra("GetData", getData)
        intent.putExtra("StopBack", stopBack)
        intent.putExtra("PageIndex", (PageIndex+1).toString())
        startActivityForResult(intent, REQUEST_CODE_ACTIVITY)
    }

    /**
     * Results under REQUEST_CODE_ACTIVITY come from child screens. Code 101 walks up the stack:
     * with screens 0, 1 and 2, screen 2 finishes with 101, and screen 1 (index above 0) passes 101
     * and its Data up and finishes. Screen 0 stops the chain and stays open. Code 102 forwards
     * Data to this page, and other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_ACTIVITY) { // 下一级处理信息
            var strData: String? = null
            if (resultCode == RESULT_CODE_CLOSE_ALL_ACTIVITY) { // 关闭所有窗口
                if(PageIndex >0) {
                    if (data != null) {
                        strData = data.getStringExtra("Data")
                    }
                    val intent = Intent()
                    if (!strData.isNullOrEmpty()) {
                        intent.putExtra("Data", strData)
                    }
                    setResult(RESULT_CODE_CLOSE_ALL_ACTIVITY, intent)
                    finish()
                }
            } else if (resultCode == RESULT_CODE_RETURN_VALUE) { // 返回值
                if (data != null) {
                    strData = data.getStringExtra("Data")
                }
                sendToPage(strData.toString())
            }
        } else if (requestCode == REQUEST_CODE_SCAN) { // 获得扫描条码
            // Only a RESULT_OK with data counts, and the scanned text is read from the
            // codedContent extra.
            if(resultCode == RESULT_OK && data != null) {
                val result = data.getStringExtra("codedContent")
                val jsonData = JSONObject()
                jsonData.put("Operation", "ScanResult")
                jsonData.put("Result", result)
                val strData = jsonData.toString()
                sendToPage(strData) // 将信息发回网页处理
            }
        }
    }

    // 得到当前位置
    private fun getLocation(): String {
        // Without fine or coarse permission, the method returns an empty object with no Operation,
        // which the handler passes to the page unchanged. Otherwise it reads the passive
        // provider's last known fix without asking for a new one. With no cached fix, only
        // Operation is set.
        val jsonObj = JSONObject()
        val locationManager =  getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val providers: List<String> = locationManager.getProviders(true)
        if (ActivityCompat.checkSelfPermission(this@SingleWebViewActivity, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this@SingleWebViewActivity, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return jsonObj.toString()
        }

        // 被动的方式获取位置所在
        val location: Location? = locationManager.getLastKnownLocation(
            LocationManager.PASSIVE_PROVIDER)

        // 获得了位置经纬度
        jsonObj.put("Operation", "Location")
        if (location != null) {
            jsonObj.put("Latitude", location.getLatitude())
            jsonObj.put("Longitude", location.getLongitude())
        }
        return jsonObj.toString()
    }

    // 得到通讯录内容
    private fun getContacts(): JSONArray {

        // ContentProvider展示数据类似一个单个数据库表
        // ContentResolver实例带的方法可实现找到指定的ContentProvider并获取到ContentProvider的数据
        // 获得ContentResolver
        val data = JSONArray()
        // There is one entry per row of the phone table, so a contact with two numbers appears
        // twice. Columns are read by projection position: 0 is the name and 1 is the number.
        val resolver: ContentResolver = contentResolver
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        )

        val cursor = resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            null,
            null, null
        )!!

        while (cursor.moveToNext()) {
            // 拿到姓名
            val contactName = cursor.getString(0)
            // 拿到电话
            val number = cursor.getString(1)

            // 如果姓名或电话为空.则不继续进行
            if (TextUtils.isEmpty(contactName) || TextUtils.isEmpty(number)) {
                // A row with an empty name or number is dropped, not sent with blanks.
                continue
            }
            val jsonItem = JSONObject()
            jsonItem.put("ContactName", contactName)
            jsonItem.put("PhoneNumber", number)
            data.put(jsonItem)
        }
        try {
            cursor.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return data
    }

    // BACK键拦截
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is intercepted only while STOP_BACK is on. The page gets BackKeyDown and super is
        // skipped for this key; all other keys take the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && STOP_BACK) {
            val jsonData = JSONObject()
            jsonData.put("Operation", "BackKeyDown")
            val strData = jsonData.toString()
            val js = "javaScript:appData('$strData')"
            findViewById<WebView>(R.id.singleWebView).loadUrl(js)
            return false
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    // 声音播放模块--------------------------------------------------------------
    private fun playSound(soundUri: Uri) {
        // Each call creates its own player, which is released when playback completes. Sounds
        // requested in quick succession therefore overlap instead of replacing each other.
        val mediaPlayer:MediaPlayer = MediaPlayer.create(this, soundUri)
        mediaPlayer.setOnCompletionListener(OnCompletionListener {
            mediaPlayer.release()
        })
        mediaPlayer.setLooping(false)
        mediaPlayer.seekTo(0) // 从0开始播放
        mediaPlayer.start()
    }

    //  触发系统默认的Back行为
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item behaves like the back key: with STOP_BACK on, the page is notified and the
        // default handling is skipped.
        when (item.getItemId()) {
            android.R.id.home -> {
                if(STOP_BACK){
                    val jsonData = JSONObject()
                    jsonData.put("Operation", "BackKeyDown")
                    val strData = jsonData.toString()
                    val js = "javaScript:appData('$strData')"
                    findViewById<WebView>(R.id.singleWebView).loadUrl(js)
                    return false
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // 分享到各种应用,如微信等-------------------------------------------------
    // 从网络得到分享的图片
    private fun loadImage(urlStr:String, jsonobj:JSONObject) {
        // Starts a LoadImageThread with the URL, this activity and the full command; what happens
        // with the downloaded image is decided there.
        val exe = LoadImageThread(urlStr,this,jsonobj)
        exe.start()
    }
    // 发送到微信(webUrl-网页网址，shareScene-分享到场景：0-会话(默认) 1-朋友圈 2-收藏)
    internal fun shareToWeChat(shareScene: Int, webUrl: String, title: String, desc: String, thumbBmp: Bitmap) {
        // Sends a Wechat web-page card with link, title, description and a thumbnail converted by
        // PublicTools.bmpToByteArray. The transaction tag is "webpage" followed by the current
        // time in milliseconds, and the scene value picks chat, moments or favorites.
        val webPage = WXWebpageObject()
        webPage.webpageUrl = webUrl // Can be url (http://www.qq.com)
        val msg = WXMediaMessage(webPage)
        msg.title = title
        msg.description = desc
        msg.thumbData = PublicTools.bmpToByteArray(thumbBmp, 32)
        val request = SendMessageToWX.Req()
        request.transaction = buildTransaction("webpage")
        request.message = msg
        request.scene = shareScene  // 朋友圈用SendMessageToWX.Req.WXSceneTimeline
        wx_api.sendReq(request)
    }

    // 分享图片
    internal fun shareImageToWeChat(shareScene: Int, bmp: Bitmap) {
        // Sends the bitmap as an image message to the given scene. The transaction tag starts with
        // "img".
        val imgObj = WXImageObject(bmp)
        val msg = WXMediaMessage()
        msg.mediaObject = imgObj
        val request = SendMessageToWX.Req()
        request.transaction = buildTransaction("img")
        request.message = msg
        request.scene = shareScene
        wx_api.sendReq(request)
    }

    /**
     * The caption from Script goes to the clipboard, with each <br/> turned into a line break.
     */
    private fun shareToTimeline(jsonObj:JSONObject){
        val script = jsonObj.optString("Script")
        val newString = script.replace("<br/>", "\n", false)
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(null, newString)
        clipboard.setPrimaryClip(clip)

        val images = jsonObj.optString("Images")
        imageList = images.split(',')
        Log.e("ContentValues", "startShare>>>>>clearTmpFile")
        // Old temporary files are removed before the new images are saved.
        FileManager.clearTmpFile(this)

        // The dialog stays up until the background work calls shareReady.
        val dialog = ProgressDialog(this)
        dialog.setMessage("请稍后...")
        dialog.show()

        thread {
            val files = ArrayList<File>()
            // Images that fail to download or decode are skipped, so paths can be shorter than
            // imageList.
            for(i in imageList){
                var bitmap = getBitmapFromUrl(i)
                if (bitmap != null) {
                    files.add(FileManager.saveBitmap(this, bitmap))
                }
            }
            val paths = files.map { it.absolutePath }.toTypedArray()
            if (paths.isEmpty()) runOnUiThread { dialog.cancel(); this.shareReady() } // 没有图片可扫描时不等回调
            val mimeTypes = Array(paths.size) { "image/*" }
            val uris = ArrayList<Uri>();
            // The scan callback fires once per path on another thread. uris collects the non-null
            // results, and only the call that brings its size up to paths.size closes the dialog.
            // With 3 saved files, the first two callbacks return early and the third triggers
            // ShareReady.
            MediaScannerConnection.scanFile(this, paths, mimeTypes) { path, uri ->
                if(uri != null) {
                    uris.add(uri)
                    if(uris.size < paths.size) return@scanFile
                    runOnUiThread {
                        dialog.cancel()
                        this.shareReady()
                    }
                }
            }
        }
    }
    /**
     * Returns null on any exception, and decodeStream also returns null for data it cannot decode.
     * The stream is closed by use.
     */
    private fun getBitmapFromUrl(urlString: String): Bitmap? {
        return try {
            val url = URL(urlString)
            val inputStream = url.openStream()
            inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Tells the page through appData that the images are saved and the caption is on the
     * clipboard.
     */
    private fun shareReady(){
        val jsonData = JSONObject()
        jsonData.put("Operation", "ShareReady")
        val strData = jsonData.toString()
        val js = "javaScript:appData('$strData')"
        findViewById<WebView>(R.id.singleWebView).loadUrl(js)
    }

    // 打开微信
    private fun openWechat(){
        // Launches Wechat's main screen by explicit component in a new task. If it cannot be
        // started, startActivity throws and the catch in analysisData logs the failure.
        val intent = Intent(Intent.ACTION_MAIN)
        intent.action = Intent.ACTION_MAIN
        intent.component = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Builds the same kind of web-page card for Alipay. A fresh API object is created for each
     * call with the configured app id.
     */
    internal fun shareToAlipay(webUrl: String, title: String, desc: String, bitmap: Bitmap) {
        val webPage = APWebPageObject()
        webPage.webpageUrl = webUrl // Can be url (http://www.qq.com)
        val msg = APMediaMessage()
        msg.mediaObject = webPage
        msg.title = title
        msg.description = desc
        msg.setThumbImage(bitmap)
        val request = SendMessageToZFB.Req()
        request.message = msg
        request.transaction = buildTransaction("webpage")
        APAPIFactory.createZFBApi(applicationContext,getString(R.string.aliPayAppID),false).sendReq(request)
    }
    // 工具组件----------------------------------------
    private fun buildTransaction(type: String): String {
        // Appends the current time in milliseconds to the type. For example, type "img" at 1234567
        // ms gives "img1234567", and a blank type gives the time alone.
        return if (type.isEmpty()) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

    // 微信支付-----------------------------------------
    private fun weChatPay(data:String){
        // Data is a JSON object whose lowercase keys map field by field onto the pay request. The
        // outcome arrives later as a broadcast on the pay-result action.
        val jsonObj = JSONObject(data)
        val request = PayReq()
        request.appId = jsonObj.optString("appid")
        request.partnerId = jsonObj.optString("partnerid")
        request.prepayId= jsonObj.optString("prepayid")
        request.packageValue = jsonObj.optString("package")
        request.nonceStr= jsonObj.optString("noncestr")
        request.timeStamp= jsonObj.optString("timestamp")
        request.sign = jsonObj.optString("sign")
        wx_api.sendReq(request)
    }

    /**
     * Registered for each payment in OnlinePay, and it unregisters itself after the first result.
     */
    inner class WechatPayResultReceiver : BroadcastReceiver() {
        /**
         * Only the first broadcast while waiting is reported. The flag is cleared, ErrorCode (1
         * when missing) goes to the page as PayResult, and the receiver removes itself. Later
         * broadcasts, such as those from onActivityResumed, are ignored.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null){
                return
            }
            if (waitWechatPayResult){
                waitWechatPayResult = false
                val errorCode = intent.getIntExtra("ErrorCode",1)
                val jsonData = JSONObject()
                jsonData.put("Operation", "PayResult")
                jsonData.put("PayType", "wechat")
                jsonData.put("ErrorCode", errorCode)
                val strData = jsonData.toString()
                val js = "javaScript:appData('$strData')"
                findViewById<WebView>(R.id.singleWebView).loadUrl(js)
                unregisterReceiver(wechatPayResultReceiver)
            }
        }
    }
    // 打开应用市场评分
    private fun rate(){
        // Opens this package's page in the app store through the market scheme in a new task. If
        // no app can handle it, a toast is shown.
        val packageName = applicationContext.packageName
        val uri = "market://details?id=$packageName"

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(applicationContext, "无法启动应用市场 !", Toast.LENGTH_SHORT).show()
        }
    }
}
