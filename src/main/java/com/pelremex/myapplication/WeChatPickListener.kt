/*
 * For each picked item it makes a random file name and adds it to the activity's upload lists. It
 * then starts a thread that uploads the item's path under that name and sends the result to a
 * WeChatPickHandler.
 */
package com.pelremex.myapplication

import com.ypx.imagepicker.bean.ImageItem
import com.ypx.imagepicker.bean.PickerError
import com.ypx.imagepicker.data.OnImagePickCompleteListener2

import java.util.ArrayList
import java.util.UUID

class WeChatPickListener(private val format: String, private val activity: SingleWebViewActivity) : OnImagePickCompleteListener2 {
    override fun onImagePickComplete(items: ArrayList<ImageItem>) {
        //图片选择完成回调
        for (im in items) {
            val imagePath = im.path
            println(imagePath)
            val aliyunFileName: String
            // A format of "jpg" gives a .jpg name; any other format gives .mp4.
            aliyunFileName = if(format == "jpg"){
                UUID.randomUUID().toString() + ".jpg"
            } else{
                UUID.randomUUID().toString() + ".mp4"
            }
            // Both lists grow together, so a file's progress entry, starting at 0, has the same
            // index as its name.
            activity.uploadFileList.add(aliyunFileName)
            activity.uploadPercentList.add(0)
            println(aliyunFileName)

            // 开启一个线程上传文件，使用 mHandler 接收返回的信息
            val mHandler = WeChatPickHandler(activity)
            Thread { activity.uploadFileToAliyunOSS(activity.ALIYUN_OSS_BUCKET_NAME, aliyunFileName, im.path, mHandler) }.start()
        }
    }

    /**
     * A failed pick is ignored, so nothing is added or uploaded.
     */
    override fun onPickFailed(error: PickerError) {

    }
}
