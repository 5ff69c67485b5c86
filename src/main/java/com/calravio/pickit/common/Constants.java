package com.calravio.pickit.common;

/**
 * Intent keys, request and result codes, and the printer settings that the screens read.
 */
public class Constants {
    /** The photo travels between screens as a URI string (or a file path on the way back) under this key. */
    public static final String TEMP_IMAGE_FILE_URI = "TEMP_IMAGE_FILE_URI";
    public static final String COLLAGE_ID_PHOTO_MODE = "COLLAGE_ID_PHOTO_MODE";

    public static final int LAUNCHING_COLLAGE_ACTIVITY = 101;
    public static final int ADJUST_OPERATION_FAIL = 102;

    /** Models 0 and 2 print 4-inch pictures, the others use the default collage set. */
    public static int currentPrinterModel = 0;
    /** Printer type 2 prints cards on a half-size canvas. */
    public static int appPrinterType = 0;

    /** Print size in pixels, portrait. */
    public static final int PRINT_WIDTH = 1200;
    public static final int PRINT_HEIGHT = 1800;
}
