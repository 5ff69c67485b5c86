package com.calravio.pickit.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    /** The one decoded photo that the editors share, and where it came from. */
    static Bitmap sharedBitmap;
    static Uri sharedBitmapUri;

    /** Corner radii in the order top-left, top-right, bottom-right, bottom-left. */
    public static void setCornerRadius(GradientDrawable drawable, float topLeft, float topRight,
            float bottomRight, float bottomLeft) {
        drawable.setCornerRadii(new float[] { topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft });
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String getStringFromStream(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Gives the view the largest size of the given short-to-long side ratio that fits in its
     * parent: portrait views are ratio wide for each unit of height, landscape ones the other way.
     */
    public static void resizeViewAccordingToOrientation(Activity activity, View view,
            boolean isPortrait, float ratio) {
        View parent = (View) view.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (isPortrait) {
            params.width = (int) Math.min(parentWidth, parentHeight * ratio);
            params.height = (int) (params.width / ratio);
        } else {
            params.height = (int) Math.min(parentHeight, parentWidth * ratio);
            params.width = (int) (params.height / ratio);
        }
        view.setLayoutParams(params);
    }

    /**
     * Holds the view at the angle about its centre with a RotateAnimation, as the editors' render
     * does; unlike setRotation, drawing it then does not go through the view's getMatrix().
     */
    public static void setViewRotation(View view, float angle) {
        RotateAnimation anim = new RotateAnimation(angle, angle,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setFillAfter(true);
        view.setAnimation(anim);
    }

    /** The one fixed file in the cache dir that the editors write their result to. */
    public static String getTempPreviewFilePath(Context context) {
        return new File(context.getCacheDir(), "temp_preview.png").getPath();
    }

    /**
     * Decodes the photo once and hands the same bitmap out again while it is neither recycled nor
     * replaced by another photo.
     */
    public static synchronized Bitmap getSharedBitmap(Context context, Uri uri) {
        if (sharedBitmap == null || sharedBitmap.isRecycled() || !uri.equals(sharedBitmapUri)) {
            sharedBitmap = LargeImageOpener.getBitmap(context, uri);
            sharedBitmapUri = uri;
        }
        return sharedBitmap;
    }

    public static synchronized void recycleSharedBitmap() {
        if (sharedBitmap != null) {
            sharedBitmap.recycle();
        }
        sharedBitmap = null;
        sharedBitmapUri = null;
    }
}
