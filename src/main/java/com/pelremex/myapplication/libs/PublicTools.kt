package com.pelremex.myapplication.libs

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import java.io.ByteArrayOutputStream

object PublicTools {
    /** The bitmap as JPEG of at most maxKb kilobytes: lower quality first, then a smaller size. */
    fun bmpToByteArray(bitmap: Bitmap, maxKb: Int): ByteArray {
        var bmp = bitmap
        while (true) {
            for (quality in 100 downTo 10 step 10) {
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
                if (out.size() <= maxKb * 1024) return out.toByteArray()
            }
            bmp = Bitmap.createScaledBitmap(bmp, maxOf(1, bmp.width / 2), maxOf(1, bmp.height / 2), true)
        }
    }

    /**
     * For WebViewClient.shouldOverrideUrlLoading: keeps a WebView that holds the jsInterface bridge on the
     * host's pages, and opens a page's link to any other address outside the app.
     */
    fun openOutsideHost(activity: Activity, request: WebResourceRequest, hostAddress: String): Boolean {
        if (!request.isForMainFrame || request.url.host.equals(Uri.parse(hostAddress).host, true)) return false
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
        return true
    }
}
