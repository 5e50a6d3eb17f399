package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import woyou.aidlservice.jiuiv5.ICallback;

// The binder interface of the terminal's printer service, with the commands that Printer sends.
interface IWoyouService {
    void setAlignment(int alignment, ICallback callback);

    void setPrinterStyle(int key, int value);

    void setFontSize(int fontsize, ICallback callback);

    void printText(String text, ICallback callback);

    void printTextWithFont(String text, String typeface, int fontsize, ICallback callback);

    void printColumnsString(in String[] colsTextArr, in int[] colsWidthArr, in int[] colsAlign, ICallback callback);

    void printBarCode(String data, int symbology, int height, int width, int textposition, ICallback callback);

    void printQRCode(String data, int modulesize, int errorlevel, ICallback callback);

    void printBitmap(in Bitmap bitmap, ICallback callback);

    void lineWrap(int n, ICallback callback);

    void autoOutPaper(ICallback callback);

    int updatePrinterState();

    String getPrinterSerialNo();
}
