/*
 * Reports the end of an object upload to a Handler as a JSON message carrying the file name given
 * at construction. Success and failure build the same two-key object and differ only in the
 * Operation value. A failure also prints the client exception and logs the service error fields
 * after the message is sent. The handlers in this code call toString on msg.obj and pass the
 * result to sendToPage.
 */
package com.pelremex.myapplication

import android.os.Handler
import android.os.Message
import android.util.Log

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult

import org.json.JSONObject

class UploadFileCallback(private val aliyunFilePath: String, private val handler: Handler) :
    OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
        Log.d("PutObject", "UploadSuccess")
        // Message.obtain takes a message from the shared pool rather than allocating one.
        val resultMsg = Message.obtain()
        val returnJson = JSONObject()
        returnJson.put("Operation", "ImageUploadSuccess")
        returnJson.put("ImageFileName", aliyunFilePath)
        // Stores the JSONObject itself; the receiving handler turns it into text with toString.
        resultMsg.obj = returnJson
        handler.sendMessage(resultMsg)
    }

    /**
     * Sends the page a JSON message naming the file that failed to upload.
     */
    override fun onFailure(
        request: PutObjectRequest,
        clientException: ClientException?,
        serviceException: ServiceException?
    ) {
        // The page is told of the failure first, so the logging below cannot stop the message from
        // being sent.
        val resultMsg = Message.obtain()
        val returnJson = JSONObject()
        returnJson.put("Operation", "ImageUploadFailure")
        returnJson.put("ImageFileName", aliyunFilePath)
        resultMsg.obj = returnJson
        handler.sendMessage(resultMsg)
        // Request exception
        if (clientException != null) {
            // Local exception, such as a network exception
            clientException.printStackTrace()
        }
        // Each field is logged under its own tag.
        if (serviceException != null) {
            // Service exception
            Log.e("ErrorCode", serviceException.errorCode)
            Log.e("RequestId", serviceException.requestId)
            Log.e("HostId", serviceException.hostId)
            Log.e("RawMessage", serviceException.rawMessage)
        }
    }
}
