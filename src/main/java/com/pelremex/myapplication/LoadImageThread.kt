/*
 * Downloads an image over HTTP on a background thread and passes it to one of the activity's share
 * methods, chosen by fields of the JSON request. run opens a GET with 10-second read and connect
 * timeouts and decodes the body only on HTTP 200. When decoding yields nothing, it falls back to
 * the no_picture drawable. The share call is posted with runOnUiThread. If an exception is thrown
 * before that post, it is printed and nothing is shared. The connection is disconnected in finally
 * on every path.
 */
package com.pelremex.myapplication

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import org.json.JSONObject

class LoadImageThread(private val urlStr: String, private val activity: SingleWebViewActivity, private val obj: JSONObject): Thread() {
    override fun run() {
        var conn: HttpURLConnection? = null
        Log.e("Tag", "下载地址：$urlStr")
        try {
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.doInput = true
            conn.readTimeout = 10000
            conn.connectTimeout = 10000
            // Catching here keeps a failed connection from jumping to the outer catch, so run
            // still goes on to share the placeholder.
            val responseCode = try { conn.responseCode } catch (e: IOException) { e.printStackTrace(); -1 }
            Log.e("Tag", "========网络请求响应吗：$responseCode")
            // Starts from the placeholder so that a non-200 response or a failed connection (-1) still shares an image.
            var bmp = BitmapFactory.decodeResource(activity.resources, R.drawable.no_picture)
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inStream = conn.inputStream
                bmp = BitmapFactory.decodeStream(inStream)
            }
            // decodeStream returns null when the body is not an image it can decode.
            if(bmp == null){
                bmp = BitmapFactory.decodeResource(activity.resources, R.drawable.no_picture)
            }
            activity.runOnUiThread {
                val bitmap: Bitmap = bmp
                val operation = obj.optString("Operation")
                // optString returns "" for a missing key, so a missing or unknown ShareType takes
                // the type-1 branch.
                if (operation == "ShareImageToWechat") {
                    val shareType = obj.optString("ShareType")
                    if (shareType == "0") {
                        activity.shareImageToWeChat(0, bitmap)
                    } else {
                        activity.shareImageToWeChat(1, bitmap)
                    }
                } else if (operation == "ShareTo") {
                    val shareType = obj.optString("ShareType")
                    val webUrl = obj.optString("WebUrl")
                    val title = obj.optString("Title")
                    val desc = obj.optString("Desc")
                    if (shareType == "2") {
                        activity.shareToAlipay(webUrl, title, desc, bitmap)
                    } else {
                        if (shareType == "0") {
                            activity.shareToWeChat(0, webUrl, title, desc, bitmap)
                        } else {
                            activity.shareToWeChat(1, webUrl, title, desc, bitmap)
                        }
                    }
                }
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            conn?.disconnect()
        }
    }
}
