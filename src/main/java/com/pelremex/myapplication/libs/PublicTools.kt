package com.pelremex.myapplication.libs

import android.graphics.Bitmap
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
}
