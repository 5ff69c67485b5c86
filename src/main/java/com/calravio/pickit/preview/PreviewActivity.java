/*
 * Decodes one picture when the screen opens and keeps it in a field. print hands it to a
 * background thread that gets the shared BTHandler, connects and writes the picture to the
 * Bluetooth socket. Meanwhile the status line goes from printing to sent, no printer or failed.
 * close ends the screen with the slide animations.
 */
package com.calravio.pickit.preview;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.ppvp.BTHandler;

import java.io.OutputStream;

/**
 * Shows the picture named by the TEMP_IMAGE_FILE_URI extra, or the bundled test picture when
 * there is none, and prints it on the paired printer through BTHandler.
 */
public class PreviewActivity extends PickitActivity {
    /**
     * This is null when LargeImageOpener could not read the URI. A print then throws inside
     * compress, and the catch reports print_failed.
     */
    Bitmap picture;
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        status = (TextView) findViewById(R.id.textview_preview_status);

        String uri = getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI);
        picture = uri == null ? BitmapFactory.decodeResource(getResources(), R.drawable.test_print)
                : LargeImageOpener.getBitmap(this, Uri.parse(uri));
        ((ImageView) findViewById(R.id.imageview_preview)).setImageBitmap(picture);
    }

    /**
     * Connects and sends the picture as PNG off the main thread; the outcome shows in the status
     * line.
     */
    public void print(View view) {
        // This is shown at once on the UI thread, and the worker replaces it when it ends.
        status.setText(R.string.printing);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int message = R.string.print_sent;
                try {
                    BTHandler btHandler = BTHandler.getBtHandler(getApplicationContext());
                    btHandler.checkAndConnectToDevice();
                    BluetoothSocket socket = btHandler.getBluetoothSocket();
                    // A connected device and a socket are both needed. If either is missing, the
                    // result is no_printer rather than an error.
                    if (btHandler.getConnectedBluetoothDevice() == null || socket == null) {
                        message = R.string.no_printer;
                    } else {
                        OutputStream out = socket.getOutputStream();
                        // The PNG bytes go straight into the socket stream, which is flushed but
                        // not closed here.
                        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message = R.string.print_failed;
                }
                // The value is copied to a final local so the UI-thread runnable can read it,
                // since the status view may only be touched on that thread.
                final int shown = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setText(shown);
                    }
                });
            }
        }).start();
    }

    public void close(View view) {
        finish();
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }
}
