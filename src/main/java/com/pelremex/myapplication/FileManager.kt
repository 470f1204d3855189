package com.pelremex.myapplication

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.io.FileOutputStream

/** The app's folder of images saved for sharing. */
object FileManager {
    private fun folder(context: Context): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share").apply { mkdirs() }

    fun clearTmpFile(context: Context) {
        folder(context).listFiles()?.forEach { it.delete() }
    }

    fun saveBitmap(context: Context, bitmap: Bitmap): File {
        val file = File(folder(context), "share_" + System.nanoTime() + ".jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file
    }
}
