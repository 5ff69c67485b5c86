package com.calravio.pickit.common;

import android.content.Context;
import android.graphics.BitmapFactory;

public class ImageUtils {
    /**
     * Reads only the picture's bounds; a picture taller than wide is portrait.
     */
    public static boolean isPortraitImage(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outHeight > options.outWidth;
    }
}
