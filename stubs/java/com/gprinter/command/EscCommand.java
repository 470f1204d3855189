// Stand-in for the Gprinter command SDK's com.gprinter.command.EscCommand (no registry serves it): a builder
// that appends the ESC/POS command bytes of each call (texts in GBK) and returns them from getCommand().
// Only the members the app calls, written from the ESC/POS command set.
package com.gprinter.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {
    static final Charset GBK = Charset.forName("GBK");

    /** ESC a n: n is the ordinal. */
    public enum JUSTIFICATION { LEFT, CENTER, RIGHT }

    /** GS ! n: width magnification (ordinal + 1) in the high nibble, height in the low one. */
    public enum WIDTH_ZOOM { MUL_1, MUL_2 }

    public enum HEIGHT_ZOOM { MUL_1, MUL_2 }

    public enum ENABLE { OFF, ON }

    private final Vector<Byte> command = new Vector<>();

    private void add(int... bytes) {
        for (int b : bytes) {
            command.add((byte) b);
        }
    }

    private void add(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    public void addUserCommand(byte[] bytes) {
        add(bytes);
    }

    /** ESC @ */
    public void addInitializePrinter() {
        add(0x1B, 0x40);
    }

    public void addSelectJustification(JUSTIFICATION justification) {
        add(0x1B, 0x61, justification.ordinal());
    }

    public void addText(String text) {
        add(text.getBytes(GBK));
    }

    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add(0x1D, 0x21, width.ordinal() << 4 | height.ordinal());
    }

    /** ESC E n */
    public void addTurnEmphasizedModeOnOrOff(ENABLE enable) {
        add(0x1B, 0x45, enable.ordinal());
    }

    /** GS P x y */
    public void addSetHorAndVerMotionUnits(byte x, byte y) {
        add(0x1D, 0x50, x, y);
    }

    /** GS W nL nH */
    public void addSetPrintingAreaWidth(short width) {
        add(0x1D, 0x57, width & 0xFF, width >> 8);
    }

    /** GS L nL nH */
    public void addSetLeftMargin(short margin) {
        add(0x1D, 0x4C, margin & 0xFF, margin >> 8);
    }

    /** ESC $ nL nH */
    public void addSetAbsolutePrintPosition(short position) {
        add(0x1B, 0x24, position & 0xFF, position >> 8);
    }

    /** LF */
    public void addPrintAndLineFeed() {
        add(0x0A);
    }

    /** ESC d n */
    public void addPrintAndFeedLines(byte lines) {
        add(0x1B, 0x64, lines);
    }

    /** GS ( k: QR code functions 169 (error correction), 167 (module size), 180 (store data), 181 (print). */
    public void addSelectErrorCorrectionLevelForQRCode(byte level) {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, level);
    }

    public void addSelectSizeOfModuleForQRCode(byte size) {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, size);
    }

    public void addStoreQRCodeData(String content) {
        byte[] data = content.getBytes(GBK);
        add(0x1D, 0x28, 0x6B, (data.length + 3) & 0xFF, (data.length + 3) >> 8, 0x31, 0x50, 0x30);
        add(data);
    }

    public void addPrintQRCode() {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
    }

    /** GS v 0 m xL xH yL yH: the bitmap scaled to nWidth dots (rounded up to whole bytes), black and white. */
    public void addRastBitImage(Bitmap bitmap, int nWidth, int mode) {
        int width = (nWidth + 7) / 8 * 8;
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        byte[] pixels = GpUtils.bitmapToBWPix(GpUtils.resizeImage(GpUtils.toGrayscale(bitmap), width, height));
        add(0x1D, 0x76, 0x30, mode, width / 8 & 0xFF, width / 8 >> 8, height & 0xFF, height >> 8);
        for (int i = 0; i < pixels.length; i += 8) {
            int b = 0;
            for (int k = 0; k < 8; k++) {
                b |= pixels[i + k] << (7 - k);
            }
            add(b);
        }
    }
}
