/*
 * Lets the user place a photo into a greeting-card template and then renders the finished card to
 * a temporary PNG. Once the window gains focus, a worker thread loads the template's base image
 * and the incoming photo, then posts message 0. The handler then lays out a preview: the zoomable
 * photo sits in the template's layer box, with the base image and the overlay drawn above it.
 * Apply reads the preview's zoom matrix and rebuilds the same stack at full base-image size on
 * another thread. It draws that stack to a bitmap and writes it to a file, then returns the path
 * through message 1, or reports failure through message 2.
 */
package com.calravio.pickit.preview.templates;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.ImageUtils;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.commonui.ZoomableImageView;

import java.io.File;
import java.io.FileOutputStream;

public class GreetingsEditActivity extends PickitActivity implements View.OnClickListener {

    /**
     * Shared between the loader thread, which assigns the URIs and bitmaps, and the UI-thread
     * handler that reads them once message 0 arrives.
     */
    Uri baseImageUri;
    Uri originalImageUri;
    Uri overlayImageUri;
    Bitmap baseImageBitmap;
    Bitmap originalBitmap;
    Bitmap overlayImageBitmap;
    /**
     * Created by the preview layout; apply later reads its matrix, so apply needs the preview to
     * have been built first.
     */
    ZoomableImageView originalImageView;
    ImageView greetingsImageView;
    RelativeLayout layoutImageView;
    float layoutWidth;
    float layoutHeight;
    float imageViewWidth;
    float imageViewHeight;
    String tempImagePath;
    RelativeLayout progressBar = null;
    /**
     * Template geometry comes in template pixel units; both the preview and the final render scale
     * it by the target size divided by the template size.
     */
    GreetingTemplate selectedtemplate;

    /**
     * Built on the main thread, so it binds to the main looper and runs UI work posted by the
     * worker threads: 0 means bitmaps loaded, 1 means the file is written, and anything else means
     * rendering failed.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == 0)
            {
                try {
                    // Apply sets greetingsImageView to null, so a load that finishes after apply
                    // has started skips the preview layout instead of adding views again.
                    if(greetingsImageView != null && baseImageBitmap != null)
                    {
                        boolean isPortrait = ImageUtils.isPortraitImage(GreetingsEditActivity.this, baseImageUri.getPath());
                        // Folds the aspect ratio to be at most 1, so portrait and landscape
                        // templates match: a 1200x1800 and an 1800x1200 template both give 0.667.
                        float ratio = (float) (selectedtemplate.width / selectedtemplate.height);
                        if(ratio > 1)
                            ratio = (float) (selectedtemplate.height / selectedtemplate.width);
                        Utils.resizeViewAccordingToOrientation(GreetingsEditActivity.this, greetingsImageView, isPortrait, ratio);
                        originalImageView = new ZoomableImageView(GreetingsEditActivity.this);
                        ImageView overlayImageView = new ImageView(GreetingsEditActivity.this);
                        RelativeLayout.LayoutParams origParams;

                        try {
                            View r = (View) greetingsImageView.getParent();

                            int rWidth, rHeight;
                            rWidth = r.getWidth();
                            rHeight = r.getHeight();

                            greetingsImageView.setImageBitmap(baseImageBitmap);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) greetingsImageView.getLayoutParams();
                            // Centres the resized base view inside its parent; a parent 1080 wide
                            // with a view 720 wide gives left = 180. The photo and overlay
                            // positions below are offset by the same left and top.
                            int left = (rWidth - params.width) / 2;
                            int top = (rHeight - params.height) / 2;
                            params.leftMargin = left;
                            params.topMargin = top;

                            //deciding the scaling factor
                            double scaleX = params.width/selectedtemplate.width;
                            double scaleY = params.height/selectedtemplate.height;

                            //placing the original photo to the layer position
                            int originalX = (int)(((selectedtemplate.layer.layerTopLeftX + selectedtemplate.layer.layerBottomRightX) / 2.0) - (selectedtemplate.layer.layerWidth / 2.0));
                            int originalY = (int)(((selectedtemplate.layer.layerTopLeftY + selectedtemplate.layer.layerBottomRightY) / 2.0) - (selectedtemplate.layer.layerHeight / 2.0));

                            // The photo view and the base view share the same parent, so the
                            // centring margins must be added here as well.
                            int finalX = (int)(originalX*scaleX + left);
                            int finalY = (int)(originalY*scaleY + top);
                            int finalW = (int)(selectedtemplate.layer.layerWidth*scaleX);
                            int finalH = (int)(selectedtemplate.layer.layerHeight*scaleY);

                            params = new RelativeLayout.LayoutParams(finalW, finalH);
                            params.leftMargin = finalX;
                            params.topMargin = finalY;

                            originalImageView.setLayoutParams(params);
                            originalImageView.setBackgroundColor(Color.WHITE);
                            // Rotates the photo box by the template's layer angle; the final
                            // render applies the same angle with a RotateAnimation instead.
                            Utils.setViewRotation(originalImageView, (float) selectedtemplate.layer.layerAngle);
                            // Starts the photo zoomed in; the user pans and zooms from there, and
                            // apply copies that state via the view matrix.
                            originalImageView.setDefaultScale(2);
                            originalImageView.setImageBitmap(originalBitmap);

                            //find and place the overlay image to its position
                            int finalOverlayX = (int)(left + selectedtemplate.overlayTopLeftX*scaleX);
                            int finalOverlayY = (int)(top + selectedtemplate.overlayTopLeftY*scaleY);
                            int finalOverlayW = (int)(selectedtemplate.overlayWidth*scaleX);
                            int finalOverlayH = (int)(selectedtemplate.overlayHeight*scaleY);

                            origParams = new RelativeLayout.LayoutParams(finalOverlayW, finalOverlayH);
                            origParams.leftMargin = finalOverlayX;
                            origParams.topMargin = finalOverlayY;
                            overlayImageView.setLayoutParams(origParams);
                            overlayImageView.setImageURI(Uri.parse(selectedtemplate.overlayImage));

                            //add views to the root
                            layoutImageView.addView(originalImageView);
                            layoutImageView.addView(overlayImageView);
                            progressBar.setVisibility(View.GONE);

                            greetingsImageView.bringToFront();
                            overlayImageView.bringToFront();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if(msg.what == 1)
            {
                // Success path: the rendered file path goes back to the caller under the same
                // extra key used to receive the photo.
                progressBar.setVisibility(View.GONE);

                Intent intent = new Intent();
                intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);
                setResult(RESULT_OK, intent);
                finish();
            }
            else
            {
                // Covers message 2 from apply's catch blocks, and any other code.
                setResult(Constants.ADJUST_OPERATION_FAIL);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_greetings_edit);

        ((ButtonWithText)findViewById(R.id.btn_titlebar_close)).setOnClickListener(this);
        ((ButtonWithText)findViewById(R.id.btn_titlebar_apply)).setOnClickListener(this);
        ((TextView)findViewById(R.id.textview_titlebar_text)).setText("");

        progressBar = (RelativeLayout) findViewById(R.id.progress_greeting_edit);
        layoutImageView = (RelativeLayout) findViewById(R.id.layoutimageview);
        greetingsImageView = (ImageView) findViewById(R.id.imageview_greeting_edit);

        // The template is handed over through a static field on the selection screen, so it must
        // be set before this activity starts; otherwise, as after the process was killed, the
        // editor closes.
        if(GreetingSelectActivity.selectedTemplate != null)
            selectedtemplate =  GreetingSelectActivity.selectedTemplate;
        else
        {
            finish();
            return;
        }

        Log.d("test", selectedtemplate.baseImage + "  " + selectedtemplate.overlayImage);
    }

    /**
     * Shows the progress overlay and renders the card at the base bitmap's full resolution on a
     * worker thread, then reports through the handler.
     */
    void apply()
    {
        // Runs once, and only after the preview is built, whose photo matrix it copies.
        if(greetingsImageView == null || originalImageView == null)
            return;
        progressBar.setVisibility(View.VISIBLE);

        // The preview height must be read before the views are removed; it is later used to map
        // the user's on-screen zoom to full size.
        final int previewImageHeight = greetingsImageView.getHeight();
        layoutImageView.removeAllViews();
        greetingsImageView = null;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // The output is exactly the base image's pixel size; every other layer is
                    // scaled into it.
                    Bitmap processedBmp = Bitmap.createBitmap(baseImageBitmap.getWidth(), baseImageBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                    // Ratio of full size to preview size: a 1800-pixel base image shown 600 pixels
                    // tall gives 3, which multiplies the preview zoom matrix.
                    float scalingFactor = (float)baseImageBitmap.getHeight() / previewImageHeight;

                    Canvas canvas = new Canvas(processedBmp);
                    // This layout is never attached to a window, so each child is measured and
                    // laid out by hand below before drawing; without this they would have zero
                    // size and draw nothing.
                    RelativeLayout bigLayout = new RelativeLayout(GreetingsEditActivity.this);
                    bigLayout.layout(0, 0, baseImageBitmap.getWidth(), baseImageBitmap.getHeight());
                    bigLayout.setBackgroundColor(Color.TRANSPARENT);

                    //deciding the scaling factor
                    double scaleX = baseImageBitmap.getWidth()/selectedtemplate.width;
                    double scaleY = baseImageBitmap.getHeight()/selectedtemplate.height;

                    //placing the original photo to the layer position
                    int originalX = (int)(((selectedtemplate.layer.layerTopLeftX + selectedtemplate.layer.layerBottomRightX) / 2.0) - (selectedtemplate.layer.layerWidth / 2.0));
                    int originalY = (int)(((selectedtemplate.layer.layerTopLeftY + selectedtemplate.layer.layerBottomRightY) / 2.0) - (selectedtemplate.layer.layerHeight / 2.0));

                    int finalX = (int)(originalX*scaleX);
                    int finalY = (int)(originalY*scaleY);
                    int finalW = (int)(selectedtemplate.layer.layerWidth*scaleX);
                    int finalH = (int)(selectedtemplate.layer.layerHeight*scaleY);

                    ZoomableImageView newOriginalImageView = new ZoomableImageView(GreetingsEditActivity.this);
                    newOriginalImageView.measure(finalW, finalH);
                    newOriginalImageView.layout(finalX, finalY, finalX + finalW, finalY + finalH);
                    // Start and end angles are equal and fillAfter is set, so the animation only
                    // holds the photo view rotated about its centre by the layer angle while it
                    // draws.
                    Utils.setViewRotation(newOriginalImageView, (float) selectedtemplate.layer.layerAngle);
                    newOriginalImageView.setBackgroundColor(Color.WHITE);
                    newOriginalImageView.setDefaultScale(2);
                    newOriginalImageView.setImageBitmap(originalBitmap);

                    // Copies the user's pan and zoom from the preview, then scales it up to full
                    // resolution.
                    Matrix matrix = originalImageView.getMatrix();
                    matrix.postScale(scalingFactor, scalingFactor);
                    newOriginalImageView.setMatrix(matrix);

                    ImageView overlayImageView = new ImageView(GreetingsEditActivity.this);
                    int finalOverlayX = (int)(selectedtemplate.overlayTopLeftX*scaleX);
                    int finalOverlayY = (int)(selectedtemplate.overlayTopLeftY*scaleY);
                    int finalOverlayW = (int)(selectedtemplate.overlayWidth*scaleX);
                    int finalOverlayH = (int)(selectedtemplate.overlayHeight*scaleY);
                    overlayImageView.measure(finalOverlayW, finalOverlayH);
                    overlayImageView.layout(finalOverlayX, finalOverlayY, finalOverlayX + finalOverlayW, finalOverlayY + finalOverlayH);
                    overlayImageView.setImageURI(Uri.parse(selectedtemplate.overlayImage));

                    ImageView baseImage = new ImageView(GreetingsEditActivity.this);
                    baseImage.measure(baseImageBitmap.getWidth(), baseImageBitmap.getHeight());
                    baseImage.layout(0, 0, baseImageBitmap.getWidth(), baseImageBitmap.getHeight());
                    baseImage.setImageBitmap(baseImageBitmap);

                    // Adding order sets the drawing order: photo first, base image over it,
                    // overlay on top, as in the preview.
                    bigLayout.addView(newOriginalImageView);
                    bigLayout.addView(baseImage);
                    bigLayout.addView(overlayImageView);

                    bigLayout.draw(canvas);

                    // Both source bitmaps are recycled once drawn; from here on only processedBmp
                    // holds the result.
                    originalBitmap.recycle();
                    baseImageBitmap.recycle();

                    // For this printer type the card is placed on a fixed half-print-size canvas,
                    // oriented to match the card: portrait cards use width x height and landscape
                    // cards use them swapped.
                    if(Constants.appPrinterType == 2)
                    {
                        Bitmap printableBitmap = null;
                        if(processedBmp.getWidth() < processedBmp.getHeight())
                        {
                            printableBitmap = Bitmap.createBitmap(Constants.PRINT_WIDTH/2, Constants.PRINT_HEIGHT/2, Bitmap.Config.ARGB_8888);
                        }
                        else
                        {
                            printableBitmap = Bitmap.createBitmap(Constants.PRINT_HEIGHT/2, Constants.PRINT_WIDTH/2, Bitmap.Config.ARGB_8888);
                        }

                        int x, y;
                        // x and y are half the size differences between the two bitmaps. The
                        // destination rectangle runs from (x, y) to (width - x, height - y); a
                        // 600x900 canvas with a 500x800 card gives x = y = 50 and a 500x800
                        // target, so the card keeps its size in the middle of the canvas.
                        x = (printableBitmap.getWidth() - processedBmp.getWidth()) / 2;
                        y = (printableBitmap.getHeight() - processedBmp.getHeight()) / 2;
                        Log.d("test", "GREETING: " + x + ", " + y + ", " + printableBitmap.getWidth() + ", " + printableBitmap.getHeight() +
                                ", " + processedBmp.getWidth() + ", " + processedBmp.getHeight());
                        Canvas printCanvas = new Canvas(printableBitmap);
                        printCanvas.drawBitmap(processedBmp, new Rect(0, 0, processedBmp.getWidth(), processedBmp.getHeight()), new Rect(x, y, printableBitmap.getWidth() - x, printableBitmap.getHeight() -y), new Paint());

                        tempImagePath = Utils.getTempPreviewFilePath(GreetingsEditActivity.this);
                        FileOutputStream fos = new FileOutputStream(tempImagePath);
                        // PNG is lossless, so Android ignores the quality argument of 90.
                        printableBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.close();

                        processedBmp.recycle();
                        printableBitmap.recycle();
                    }
                    else
                    {
                        tempImagePath = Utils.getTempPreviewFilePath(GreetingsEditActivity.this);
                        FileOutputStream fos = new FileOutputStream(tempImagePath);
                        processedBmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.close();
                        processedBmp.recycle();
                    }

                    handler.sendEmptyMessage(1);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                } catch (Error e)
                {
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                }
            }
        });


        t.start();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_titlebar_apply)
            apply();
        else if(v.getId() == R.id.btn_titlebar_close)
        {
            finish();
        }
    }

    /**
     * Decodes on a worker thread and posts message 0, so the handler builds the preview once both
     * bitmaps are assigned.
     */
    void loadBitmaps()
    {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                baseImageUri = Uri.fromFile(new File(selectedtemplate.baseImage));
                baseImageBitmap = LargeImageOpener.getBitmap(GreetingsEditActivity.this, baseImageUri);

                if(getIntent() != null)
                {
                    // The photo URI arrives as a string extra; if there is no intent, the previous
                    // URI is kept.
                    originalImageUri = Uri.parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
                }

                originalBitmap = Utils.getSharedBitmap(GreetingsEditActivity.this, originalImageUri);
                handler.sendEmptyMessage(0);
            }

        });

        t.start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Loads the bitmaps when focus is first gained; later focus changes, as for a dialog,
        // keep the preview and the user's pan and zoom as they are. The null check in the
        // handler stops the preview from being built after apply.
        if(hasFocus && originalImageView == null)
            loadBitmaps();
    }
}
