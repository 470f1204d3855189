/*
 * Tests the QR scanner on its own by feeding synthetic preview frames to CaptureActivity's
 * shadowed camera, and the ScanCode bridge call from MainActivity that asks for CAMERA and starts
 * that scanner for a result. Reflection reaches the activity's camera field and the preview
 * callback the shadow camera stores.
 */
package com.pelremex.myapplication

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.hardware.Camera
import android.view.SurfaceView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelremex.myapplication.zxing.android.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val scan = """{"Operation":"ScanCode"}"""

    @Test // frames come one-shot as from a real camera; a blank one changes nothing, a QR code is returned; pause releases
    fun scannerReturnsTheFirstCodeInTheCameraFrames() {
        // Registers a camera with id 0 for the activity to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val c = Robolectric.buildActivity(CaptureActivity::class.java).setup()
        val a = c.get()
        val holder = shadowOf(a.findViewById<SurfaceView>(R.id.preview_view)).fakeSurfaceHolder
        // surfaceCreated is called by hand on a copy of the callback list, so callbacks added
        // during the calls do not disturb the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        val real = ReflectionHelpers.getField<Camera>(a, "camera")
        val camera = shadowOf(real)
        assertTrue(camera.isPreviewing)
        // Takes the stored callback and clears it before passing on f, so each frame needs a fresh
        // request from the scanner; the !! fails the test if none is pending.
        fun shot(f: ByteArray) = ReflectionHelpers.getField<Camera.PreviewCallback?>(camera, "previewCallback")
            .also { ReflectionHelpers.setField(camera, "previewCallback", null) }!!.onPreviewFrame(f, real)
        // 640 * 480 * 3 / 2 = 460800 zero bytes, the size of a 640x480 frame with 4:2:0 chroma.
        shot(ByteArray(640 * 480 * 3 / 2))
        assertFalse(a.isFinishing)
        assertEquals(RESULT_CANCELED, shadowOf(a).resultCode)
        val m = QRCodeWriter().encode("https://x.example/a?b=1", BarcodeFormat.QR_CODE, 640, 480)
        // Only the first 640 * 480 bytes follow the matrix, -1 where m is unset and 0 where set;
        // index it maps to column it % 640 and row it / 640, so 641 is column 1, row 1.
        shot(ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480 && !m[it % 640, it / 640]) -1 else 0 })
        assertEquals(RESULT_OK, shadowOf(a).resultCode)
        assertEquals("https://x.example/a?b=1", shadowOf(a).resultIntent.getStringExtra("codedContent"))
        assertTrue(a.isFinishing)
        // Pausing must release the camera.
        c.pause()
        assertTrue(camera.isReleased)
    }

    @Test // no CAMERA asks 81; with it the scanner starts for 22 and its text reaches the page as it is
    fun scanCodeStartsTheScannerAndSendsItsResult() {
        holdPushToken()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = a.page(R.id.webView)
        deny(CAMERA)
        // Without CAMERA the call answers RequestPermission 81 and starts nothing.
        assertEquals(81, page.call(scan).last("RequestPermission").getInt("PermissionCode"))
        assertEquals(null, shadowOf(a).nextStartedActivity)
        grant(CAMERA)
        page.call(scan)
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, started.intent.component!!.className)
        assertEquals(22, started.requestCode)
        // Quotes and a backslash in codedContent must reach the page as the same text once escaped
        // into JSON.
        shadowOf(a).receiveResult(started.intent, RESULT_OK, Intent().putExtra("codedContent", "it's \"a\\b\""))
        assertEquals("it's \"a\\b\"", page.drain().last("ScanResult").getString("Result"))
    }
}
