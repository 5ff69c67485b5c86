package com.calravio.pickit.commonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its picture through an image matrix: a drag pans it and a pinch zooms it. It starts at
 * the default scale times the size that fits the picture in the view, centred.
 */
public class ZoomableImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private float defaultScale = 1;
    /** Set once the matrix holds a start position or one handed in by setMatrix. */
    private boolean matrixSet = false;
    private float lastX, lastY;
    /** Made at the first touch: the editors also build this view on worker threads, which have no looper. */
    private ScaleGestureDetector scaleDetector;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public void setDefaultScale(float scale) {
        defaultScale = scale;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fitPicture();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitPicture();
    }

    /** Centres the picture at defaultScale times its fit, once both it and the view have a size. */
    private void fitPicture() {
        if (matrixSet || getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float pictureWidth = getDrawable().getIntrinsicWidth();
        float pictureHeight = getDrawable().getIntrinsicHeight();
        float scale = Math.min(getWidth() / pictureWidth, getHeight() / pictureHeight) * defaultScale;
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - pictureWidth * scale) / 2, (getHeight() - pictureHeight * scale) / 2);
        matrixSet = true;
        setImageMatrix(matrix);
    }

    /** A copy of the image matrix, which the caller may change freely. */
    @Override
    public Matrix getMatrix() {
        return new Matrix(matrix);
    }

    /** Replaces the image matrix; it stays when the view or its picture changes later. */
    public void setMatrix(Matrix m) {
        matrix.set(m);
        matrixSet = true;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(getContext(),
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                                    detector.getFocusX(), detector.getFocusY());
                            setImageMatrix(matrix);
                            return true;
                        }
                    });
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the drag goes on with the finger that stays
                int staying = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(staying);
                lastY = event.getY(staying);
                break;
        }
        return true;
    }
}
