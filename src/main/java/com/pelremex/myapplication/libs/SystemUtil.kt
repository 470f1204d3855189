package com.pelremex.myapplication.libs

import android.os.Build

/** The device's model, Android version and brand. */
object SystemUtil {
    fun getSystemModel(): String = Build.MODEL

    fun getSystemVersion(): String = Build.VERSION.RELEASE

    fun getDeviceBrand(): String = Build.BRAND
}
