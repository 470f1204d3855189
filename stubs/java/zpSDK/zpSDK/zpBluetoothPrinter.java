// Stand-in for the zp printer SDK's zpSDK.zpSDK.zpBluetoothPrinter (no registry serves it): connects to the
// printer over Bluetooth SPP, sends raw bytes, and sends a CPCL page holding a bitmap (CG, one bit a dot).
// Only the members the app calls, written from their use and the CPCL command set.
package zpSDK.zpSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class zpBluetoothPrinter {
    private static final String TAG = "zpBluetoothPrinter";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket;
    private OutputStream out;

    public zpBluetoothPrinter(Context context) {
    }

    public boolean connect(String mac) {
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            out = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "connect " + mac, e);
            return false;
        }
    }

    public void Write(byte[] data) {
        try {
            if (!socket.isConnected()) {
                throw new IOException("socket closed"); // as a closed Bluetooth socket's stream says
            }
            out.write(data);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "Write", e);
        }
    }

    private void write(String text) {
        Write(text.getBytes());
    }

    /** ! offset 200 200 height quantity */
    public void pageSetup(int width, int height) {
        write("! 0 200 200 " + height + " 1\r\nPAGE-WIDTH " + width + "\r\n");
    }

    /** CG width-bytes height x y data: the bitmap scaled to width x height, a set bit for a dark dot. */
    public void drawGraphic(int x, int y, int width, int height, Bitmap bitmap) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[rowBytes * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = scaled.getPixel(col, row);
                if (Color.alpha(p) > 127 && Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114 < 128000) {
                    data[row * rowBytes + col / 8] |= (byte) (0x80 >> (col % 8));
                }
            }
        }
        write("CG " + rowBytes + " " + height + " " + x + " " + y + " ");
        Write(data);
        write("\r\n");
    }

    public void print() {
        write("PRINT\r\n");
    }

    public void disconnect() {
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "disconnect", e);
        }
    }
}
