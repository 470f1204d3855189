// Stand-in for the Gprinter command SDK's com.gprinter.command.GpUtils (no registry serves it): the bitmap
// helpers the app calls, written from their use (scale, grey, one byte per pixel: 1 black, 0 white).
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class GpUtils {

    public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The bitmap in grey on white (transparent parts print white). */
    public static Bitmap toGrayscale(Bitmap bitmap) {
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(gray);
        canvas.drawColor(Color.WHITE);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return gray;
    }

    /** One byte per pixel of a grey bitmap, row by row: 1 where it is dark, else 0. */
    public static byte[] bitmapToBWPix(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] bw = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            bw[i] = (byte) (Color.red(pixels[i]) < 128 ? 1 : 0);
        }
        return bw;
    }
}
