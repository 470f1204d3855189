package com.pelremex.myapplication.zxing.android

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.pelremex.myapplication.R

/**
 * 条码扫描：后置摄像头预览，逐帧用 ZXing 解码，首个结果以 "codedContent" 返回 RESULT_OK
 */
@Suppress("DEPRECATION")
class CaptureActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private var camera: Camera? = null
    private var hasSurface = false
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(
            BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
            BarcodeFormat.CODABAR, BarcodeFormat.ITF)))
    }

    private val holder: SurfaceHolder get() = findViewById<SurfaceView>(R.id.preview_view).holder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)
    }

    override fun onResume() {
        super.onResume()
        if (hasSurface) openCamera(holder) else holder.addCallback(this)
    }

    override fun onPause() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
        if (!hasSurface) holder.removeCallback(this)
        super.onPause()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!hasSurface) {
            hasSurface = true
            openCamera(holder)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        hasSurface = false
    }

    private fun openCamera(holder: SurfaceHolder) {
        if (camera != null) return
        val info = Camera.CameraInfo()
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
        } ?: return finish()
        val degrees = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        try {
            val c = Camera.open(id)
            camera = c
            c.setDisplayOrientation((info.orientation - degrees + 360) % 360)
            c.setPreviewDisplay(holder)
            c.startPreview()
            c.setOneShotPreviewCallback(this)
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = camera.parameters.previewSize
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        try {
            val result = reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            setResult(RESULT_OK, Intent().putExtra("codedContent", result.text))
            finish()
        } catch (e: ReaderException) {
            camera.setOneShotPreviewCallback(this)
        } finally {
            reader.reset()
        }
    }
}
