package com.pelremex.myapplication

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Message
import com.pelremex.myapplication.servers.StoreServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ImageUploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = singleWebView().get()
    private val page = activity.page(R.id.singleWebView)
    private val server = StoreServer.https()

    private fun image(seed: Long): File {
        val random = Random(seed)
        val img = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 320) for (y in 0 until 240) img.setRGB(x, y, random.nextInt())
        return File(app.filesDir, "img$seed.png").also { ImageIO.write(img, "png", it) }
    }

    /** Asks bucket for MaxNumber images (null: none given), answers the platform picker with [files]. */
    private fun pick(max: Int?, bucket: String, vararg files: File) {
        grant(WRITE_EXTERNAL_STORAGE)
        page.call(JSONObject().put("Operation", "OpenImageChooserActivity").put("BucketName", bucket).put("MaxNumber", max?.toString()).toString())
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, started.action)
        assertEquals((max ?: 1) > 1, started.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val clip = ClipData.newRawUri("", Uri.fromFile(files[0]))
        files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    /** Picks and uploads [files] to test-bucket, returns each upload's stored bytes. */
    private fun upload(max: Int?, vararg files: File): List<ByteArray> {
        pick(max, "test-bucket", *files)
        val end = System.currentTimeMillis() + 20000
        fun of(op: String) = page.drain().messages.map { JSONObject(it) }.filter { it.optString("Operation") == op }
        while (of("ImageUploadSuccess").size < files.size) {
            assertTrue(page.messages.toString(), System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        return of("ImageUploadSuccess").map { s ->
            val url = s.getString("ImageFileName")
            assertTrue(url, url.matches(Regex("https://test-bucket\\.oss-cn-shenzhen\\.aliyuncs\\.com/[0-9a-f-]{36}\\.jpg")))
            assertEquals(1, of("ImageUploadStart").count { it.getString("ImageFileName") == url })
            val bytes = server.get("test-bucket.oss-cn-shenzhen.aliyuncs.com", Uri.parse(url).path)
            assertTrue(of("ImageUploadProgress").any {
                it.getString("ImageFileName") == url && it.getLong("TotalSize") == bytes.size.toLong() &&
                    it.getLong("CurrentSize") * 10 >= bytes.size && it.getLong("CurrentSize") < bytes.size
            })
            bytes
        }
    }

    @Test
    fun oneImageIsCroppedSquareAndUploaded() {
        val stored = upload(null, image(1)).single()
        val crop = File(app.cacheDir, "picker").listFiles()!!.single { it.name.endsWith("_crop.jpg") }
        assertTrue(crop.readBytes().contentEquals(stored))
        val bitmap = BitmapFactory.decodeByteArray(stored, 0, stored.size)
        assertEquals(240, bitmap.width)
        assertEquals(240, bitmap.height)
    }

    @Test
    fun twoImagesArePickedAndEachUploaded() {
        val files = listOf(image(2), image(3))
        val stored = upload(2, *files.toTypedArray())
        assertEquals(2, stored.size)
        files.forEach { f -> assertTrue(stored.any { it.contentEquals(f.readBytes()) }) }
    }

    @Test
    fun withoutStoragePermissionThePageIsAskedFor83() {
        page.call("{\"Operation\":\"OpenImageChooserActivity\",\"BucketName\":\"test-bucket\",\"MaxNumber\":\"1\"}")
        assertEquals(83, page.last("RequestPermission").getInt("PermissionCode"))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun aFailedUploadTellsThePage() {
        pick(2, "no-bucket", image(4))
        assertEquals(page.last("ImageUploadStart").getString("ImageFileName"), page.last("ImageUploadFailure", 30000).getString("ImageFileName"))
    }

    @Test
    fun bothUploadHandlersGiveThePageTheTextAsItIs() {
        val text = JSONObject().put("Operation", "ImageUploadProgress").put("ImageFileName", "it's a\\b\nc.jpg").toString()
        for (handler in listOf(PickAndCropHandler(activity), WeChatPickHandler(activity))) {
            handler.sendMessage(Message.obtain().apply { obj = text })
            assertEquals(text, page.drain().messages.last())
        }
    }
}
