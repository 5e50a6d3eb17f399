/*
 * Records each command as a line of text on an in-memory paper and keeps alignment, bold and font
 * size as state. Unlike the device's service, updatePrinterState always returns the value given to
 * the constructor, and only printColumnsString calls its callback.
 */
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.RemoteException;

/**
 * Stand-in for the terminal's printer service (package woyou.aidlservice.jiuiv5), a device these
 * machines lack. It prints on a text "paper": one line per command, in the order received, with
 * the alignment, bold style and font size in force.
 */
public class StandInPrinterService extends IWoyouService.Stub {
    private static final String[] ALIGNS = {"left", "center", "right"};
    private static final int BOLD_KEY = 1002;

    private final int state;
    private final String serialNo;
    private final StringBuffer paper = new StringBuffer();
    private int align = 0;
    private boolean bold = false;
    private int fontSize = 24;

    public StandInPrinterService(int state, String serialNo) {
        this.state = state;
        this.serialNo = serialNo;
    }

    /** What has been printed so far. */
    public String paper() {
        return paper.toString();
    }

    private void print(String what, String line) {
        paper.append(what).append(' ').append(ALIGNS[align]).append(": ").append(line).append('\n');
    }

    private String style(int size) {
        return (bold ? "bold " : "") + "size " + size;
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) {
        align = alignment;
    }

    @Override
    public void setPrinterStyle(int key, int value) {
        if (key == BOLD_KEY) {
            bold = value == 1;
        }
    }

    @Override
    public void setFontSize(int size, ICallback callback) {
        fontSize = size;
    }

    @Override
    public void printText(String text, ICallback callback) {
        print("text", "[" + style(fontSize) + "] " + text);
    }

    @Override
    public void printTextWithFont(String text, String typeface, int size, ICallback callback) {
        print("text", "[" + style(size) + "] " + text);
    }

    @Override
    public void printColumnsString(String[] texts, int[] widths, int[] aligns, ICallback callback)
            throws RemoteException {
        if (texts.length != widths.length || texts.length != aligns.length) {
            if (callback != null) {
                callback.onRaiseException(-1, "texts, widths and aligns differ in length: "
                        + texts.length + ", " + widths.length + ", " + aligns.length);
            }
            return;
        }
        StringBuilder row = new StringBuilder("[" + style(fontSize) + "]");
        for (int i = 0; i < texts.length; i++) {
            row.append(" | ").append(texts[i]).append(" (width ").append(widths[i])
                    .append(", ").append(ALIGNS[aligns[i]]).append(')');
        }
        print("columns", row.toString());
        if (callback != null) {
            callback.onRunResult(true);
        }
    }

    @Override
    public void printBarCode(String data, int symbology, int height, int width, int textposition,
            ICallback callback) {
        print("barcode", data + " (symbology " + symbology + ", height " + height + ", width " + width
                + ", text position " + textposition + ")");
    }

    @Override
    public void printQRCode(String data, int modulesize, int errorlevel, ICallback callback) {
        print("qrcode", data + " (module size " + modulesize + ", error level " + errorlevel + ")");
    }

    @Override
    public void printBitmap(Bitmap bitmap, ICallback callback) {
        print("bitmap", bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Override
    public void lineWrap(int n, ICallback callback) {
        paper.append("(").append(n).append(" line feed").append(n == 1 ? "" : "s").append(")\n");
    }

    @Override
    public void autoOutPaper(ICallback callback) {
        paper.append("---- paper fed out ----\n");
    }

    @Override
    public int updatePrinterState() {
        return state;
    }

    @Override
    public String getPrinterSerialNo() {
        return serialNo;
    }
}
