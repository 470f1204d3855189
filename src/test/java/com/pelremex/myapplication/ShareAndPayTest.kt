/*
 * Tests SingleWebViewActivity's sharing and payment bridge calls with the WeChat API replaced: a
 * dynamic proxy set into the private wx_api field records every sendReq argument in sent. Images
 * come from a local StoreServer serving a 7x5 PNG. Because a share can complete after call
 * returns, sentBy polls until one more request is recorded, draining the page while it waits. A
 * shadow of MediaScannerConnection records the paths of saved images for the timeline test.
 */
package com.pelremex.myapplication

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.media.MediaScannerConnection.OnScanCompletedListener
import android.net.Uri
import com.pelremex.myapplication.libs.PublicTools
import com.pelremex.myapplication.servers.StoreServer
import com.pelremex.myapplication.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ShareAndPayTest {
    /**
     * A Robolectric shadow that records each path and reports it scanned at once, so saving images
     * finishes without a real media scanner.
     */
    @Implements(MediaScannerConnection::class)
    class Scanner {
        companion object {
            val scanned = mutableListOf<String>()
            @JvmStatic @Implementation
            fun scanFile(c: Context, paths: Array<String>, types: Array<String>?, done: OnScanCompletedListener) =
                paths.forEach { scanned.add(it); done.onScanCompleted(it, Uri.fromFile(File(it))) }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A plain HTTP server; its port goes into every image URL.
     */
    private val server = StoreServer.http()
    private val base = "http://localhost:${server.port()}"
    private val sent = mutableListOf<Any>()
    private val c = singleWebView()
    private val p = c.get().page(R.id.singleWebView)

    init {
        server.put("localhost", "/thumb.png", ByteArrayOutputStream().also {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        // Every IWXAPI method on the proxy returns true; only sendReq arguments are recorded.
        SingleWebViewActivity::class.java.getDeclaredField("wx_api").apply { isAccessible = true }.set(c.get(),
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, m, a -> if (m.name == "sendReq") sent.add(a[0]); true })
    }

    /**
     * Counts requests before the call, then waits up to 10 seconds in 20 ms steps; exactly one new
     * request must arrive. The cast to T is unchecked, so a wrong type fails where the caller uses
     * the result.
     */
    private fun <T> sentBy(json: String): T {
        val n = sent.size
        p.call(json)
        val end = System.currentTimeMillis() + 10000
        while (sent.size == n && System.currentTimeMillis() < end) { Thread.sleep(20); p.drain() }
        assertEquals(n + 1, sent.size)
        @Suppress("UNCHECKED_CAST") return sent.last() as T
    }

    /**
     * ShareType picks the target: "0" and "1" give WeChat scenes 0 and 1, and "2" goes to Alipay.
     */
    private fun share(type: String, thumb: String) = """{"Operation":"ShareTo","ShareType":"$type","ThumbUrl":"$base/$thumb","WebUrl":"http://w/x","Title":"Hi","Desc":"D"}"""

    /**
     * The same compression is applied to the expected bitmap, so byte arrays can be compared
     * directly.
     */
    private fun thumb(bmp: Bitmap) = PublicTools.bmpToByteArray(bmp, 32)

    @Test
    fun shareToSendsTheWebPageToWeChatOrAlipay() {
        // The expected thumbnail comes from decoding the served PNG and passing it through thumb.
        val served = thumb(BitmapFactory.decodeStream(server.get("localhost", "/thumb.png").inputStream()))
        for (scene in 0..1) {
            val r = sentBy<SendMessageToWX.Req>(share("$scene", "thumb.png"))
            assertEquals(scene, r.scene)
            assertEquals("Hi D http://w/x", "${r.message.title} ${r.message.description} ${(r.message.mediaObject as WXWebpageObject).webpageUrl}")
            assertArrayEquals(served, r.message.thumbData)
        }
        // Alipay gets an Intent rather than a WeChat request, so it is polled for on the app's
        // started activities.
        p.call(share("2", "thumb.png"))
        val end = System.currentTimeMillis() + 10000
        var i: Intent? = null
        while (i == null && System.currentTimeMillis() < end) { Thread.sleep(20); p.drain(); i = shadowOf(app).nextStartedActivity }
        assertEquals("com.eg.android.AlipayGphone Hi D http://w/x", "${i!!.`package`} ${i.getStringExtra(Intent.EXTRA_TITLE)} ${i.getStringExtra(Intent.EXTRA_TEXT)} ${i.getStringExtra("webpageUrl")}")
        // sent still holds only the two WeChat shares.
        assertEquals(2, sent.size)
    }

    @Test
    fun aMissingOrUnreachableThumbnailSharesTheNoPictureImage() {
        val none = thumb(BitmapFactory.decodeResource(app.resources, R.drawable.no_picture))
        // One URL is missing on the server and the other uses port 1 on localhost; both fall back
        // to the no_picture drawable.
        for (json in listOf(share("0", "missing.png"), share("0", "a.png").replace(base, "http://localhost:1")))
            assertArrayEquals(none, sentBy<SendMessageToWX.Req>(json).message.thumbData)
    }

    @Test
    fun shareImageToWechatSendsTheImageToChatOrMoments() {
        // ShareType "0" goes to scene 0 and any other value, here "x", to scene 1.
        for ((type, scene) in listOf("0" to 0, "x" to 1)) {
            val r = sentBy<SendMessageToWX.Req>("""{"Operation":"ShareImageToWechat","ShareType":"$type","ImageUrl":"$base/thumb.png"}""")
            assertEquals(scene, r.scene)
            assertFalse((r.message.mediaObject as WXImageObject).imageData.isEmpty())
        }
    }

    @Test
    @Config(shadows = [Scanner::class])
    fun shareToTimeLineCopiesTheTextAndSavesTheImages() {
        p.call("""{"Operation":"ShareToTimeLine","Script":"a<br/>b","Images":"$base/thumb.png,$base/thumb.png"}""")
        // Without WRITE_EXTERNAL_STORAGE the first call asks under 83.
        assertEquals(83, p.last("RequestPermission").getInt("PermissionCode"))
        grant(WRITE_EXTERNAL_STORAGE)
        // Once granted, the same call must end with a ShareReady message.
        p.call("""{"Operation":"ShareToTimeLine","Script":"a<br/>b","Images":"$base/thumb.png,$base/thumb.png"}""").last("ShareReady")
        // <br/> in Script becomes a newline in the clipboard text.
        assertEquals("a\nb", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // Both images, the same URL twice, are saved and scanned separately, and each decodes at
        // width 7.
        assertEquals(2, Scanner.scanned.size)
        Scanner.scanned.forEach { assertEquals(7, BitmapFactory.decodeFile(it).width) }
    }

    @Test
    fun onlinePaySendsThePayRequestAndPassesTheResultOn() {
        val pay = """{"Operation":"OnlinePay","PayType":"wechat","Data":{"appid":"a","partnerid":"b","prepayid":"c","package":"d","noncestr":"e","timestamp":"f","sign":"g"}}"""
        // The seven Data fields map in order onto the PayReq fields checked below.
        val r = sentBy<PayReq>(pay)
        assertEquals("a b c d e f g", listOf(r.appId, r.partnerId, r.prepayId, r.packageValue, r.nonceStr, r.timeStamp, r.sign).joinToString(" "))
        // An errCode 0 reply through WXPayEntryActivity reaches the page as PayResult with
        // ErrorCode 0.
        Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get().onResp(PayResp().apply { errCode = 0 })
        assertEquals("""{"Operation":"PayResult","PayType":"wechat","ErrorCode":0}""", p.last("PayResult").toString())
        // A second pay gets no reply; pausing and resuming the activity then sends PayResult with
        // ErrorCode 1.
        p.call(pay)
        c.pause().resume()
        assertEquals(1, p.last("PayResult").getInt("ErrorCode"))
    }
}
