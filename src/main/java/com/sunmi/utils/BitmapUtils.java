package com.sunmi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Turns the image bytes of an Image element into a bitmap of the size to print. */
public class BitmapUtils {

    public BitmapUtils(Context context) {
    }

    /** Decodes the bytes (PNG, JPEG, ... as BitmapFactory reads them) scaled to width x height pixels. */
    public Bitmap decodeBitmap(byte[] data, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("the bytes are not an image");
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
