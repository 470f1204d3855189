package com.pelremex.myapplication.gpsdk;

import android.content.Context;
import android.widget.Toast;

public class Utils {
    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
