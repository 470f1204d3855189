// Stand-in for the Gprinter command SDK's com.gprinter.command.LabelCommand (no registry serves it): a builder
// that appends the TSPL command line of each call (texts in GBK) and returns the bytes from getCommand().
// Only the members the app calls, written from the TSPL command set.
package com.gprinter.command;

import java.util.Vector;

public class LabelCommand {

    /** DIRECTION n,m: n and m are the ordinals. */
    public enum DIRECTION { FORWARD }

    public enum MIRROR { NORMAL }

    public enum RESPONSE_MODE { ON }

    public enum FONTTYPE {
        SIMPLIFIED_CHINESE("TSS24.BF2");

        final String font;

        FONTTYPE(String font) {
            this.font = font;
        }
    }

    /** Degrees: ordinal x 90. */
    public enum ROTATION { ROTATION_0 }

    /** Multiplier: ordinal + 1. */
    public enum FONTMUL { MUL_1 }

    /** QR error correction level: the last letter. */
    public enum EEC { LEVEL_L }

    public enum BARCODETYPE {
        CODE128("128");

        final String code;

        BARCODETYPE(String code) {
            this.code = code;
        }
    }

    /** The human readable line under a barcode: 1 shows it. */
    public enum READABEL {
        EANBEL(1);

        final int value;

        READABEL(int value) {
            this.value = value;
        }
    }

    private final Vector<Byte> command = new Vector<>();

    private void add(String line) {
        for (byte b : (line + "\r\n").getBytes(EscCommand.GBK)) {
            command.add(b);
        }
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    public void addSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm");
    }

    public void addGap(int gap) {
        add("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        add("DIRECTION " + direction.ordinal() + "," + mirror.ordinal());
    }

    public void addQueryPrinterStatus(RESPONSE_MODE mode) {
        add("SET RESPONSE " + mode);
    }

    public void addReference(int x, int y) {
        add("REFERENCE " + x + "," + y);
    }

    public void addTear(EscCommand.ENABLE enable) {
        add("SET TEAR " + enable);
    }

    public void addCls() {
        add("CLS");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xScal, FONTMUL yScal, String text) {
        add("TEXT " + x + "," + y + ",\"" + font.font + "\"," + rotation.ordinal() * 90 + "," + (xScal.ordinal() + 1) + ","
                + (yScal.ordinal() + 1) + ",\"" + text + "\"");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String data) {
        add("QRCODE " + x + "," + y + "," + level.name().charAt(6) + "," + cellWidth + ",A," + rotation.ordinal() * 90 + ",\"" + data + "\"");
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation, String content) {
        add("BARCODE " + x + "," + y + ",\"" + type.code + "\"," + height + "," + readable.value + "," + rotation.ordinal() * 90
                + ",2,2,\"" + content + "\"");
    }

    public void addPrint(int sets, int copies) {
        add("PRINT " + sets + "," + copies);
    }

    public void addSound(int level, int interval) {
        add("SOUND " + level + "," + interval);
    }
}
