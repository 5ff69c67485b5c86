/*
 * Robolectric tests that drive printing from the info screen's Test print button, through the
 * preview screen, to the Bluetooth handler. They also check how the handler reacts to Bluetooth
 * broadcasts and to the brand name. The handler lives in the static BTHandler.btHandler, so the
 * after hook destroys it and restores P2PService.brandName to keep one test from leaking into the
 * next. Devices come from the device helper, and background work is awaited with waitFor.
 */
package com.calravio.pickit.print.ppvp;

import static com.calravio.pickit.TestSupport.waitFor;
import static com.calravio.pickit.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickit.InfoActivity;
import com.calravio.pickit.R;
import com.calravio.pickit.preview.PreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {
    Context context = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Captured when the test is built, so forgetHandler can undo a brand change such as the
     * HiPrint one below.
     */
    String brandName = P2PService.brandName;

    @Before
    public void bluetoothOn() {
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void forgetHandler() {
        P2PService.brandName = brandName;
        // A test may end without ever creating the handler, so there may be nothing to destroy.
        if (BTHandler.btHandler != null) {
            BTHandler.btHandler.destroy();
        }
    }

    static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** Info's Test print opens the preview with the bundled test picture. */
    PreviewActivity openTestPrint() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        withText(info.getWindow().getDecorView(), "Test print").performClick();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.imageview_preview)).getDrawable()).getBitmap();
        // The test picture is 300 pixels wide; the same width is expected again in the printed
        // PNG.
        assertEquals(300, shown.getWidth());
        return preview;
    }

    @Test
    public void printSendsTheTestPictureToTheBondedPrinter() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.singleton(
                device("00:11:22:33:44:55", "Pickit P1", BluetoothDevice.BOND_BONDED)));
        PreviewActivity preview = openTestPrint();
        withText(preview.getWindow().getDecorView(), "Print").performClick();

        // The output sink exists only once Print has created the handler and opened a socket, so
        // it cannot be read earlier.
        waitFor(() -> BTHandler.btHandler != null && BTHandler.btHandler.getBluetoothSocket() != null);
        InputStream sink = shadowOf(BTHandler.btHandler.getBluetoothSocket()).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // the pipe holds little, so it is drained while the app writes, up to the PNG's end chunk
        Thread reader = new Thread(() -> {
            try {
                // ISO-8859-1 maps each byte to one char, so the IEND chunk type is found byte for
                // byte; the four reads after it take that chunk's CRC, which completes the PNG.
                while (!received.toString("ISO-8859-1").contains("IEND")) {
                    received.write(sink.read());
                }
                for (int i = 0; i < 4; i++) {
                    received.write(sink.read());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        reader.start();
        TextView status = preview.findViewById(R.id.textview_preview_status);
        // The print_sent status marks the end of writing; the join then waits at most five seconds
        // for the reader to finish the tail.
        waitFor(() -> status.getText().toString().equals(context.getString(R.string.print_sent)));
        reader.join(5000);
        byte[] png = received.toByteArray();
        Bitmap printed = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(300, printed.getWidth());
        // 300 by 200 shows that the whole test picture arrived unscaled.
        assertEquals(200, printed.getHeight());
    }

    @Test
    public void printWithoutPrinterSaysSoAndSendsNothing() throws Exception {
        PreviewActivity preview = openTestPrint();
        withText(preview.getWindow().getDecorView(), "Print").performClick();
        TextView status = preview.findViewById(R.id.textview_preview_status);
        waitFor(() -> status.getText().toString().equals(context.getString(R.string.no_printer)));
        // No bonded devices were set, so the handler was created but never opened a socket.
        assertNull(BTHandler.btHandler.getBluetoothSocket());
    }

    @Test
    public void broadcastsTrackPrintersOfTheBrand() throws Exception {
        BTHandler handler = BTHandler.getBtHandler(context);
        BluetoothDevice printer = device("00:11:22:33:44:01", "Victure X", BluetoothDevice.BOND_BONDED);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        // Idling the main looper delivers the broadcast to the handler's receiver before the check
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        // not among the bonded devices: only the broadcast points the handler at it
        handler.checkAndConnectToDevice();
        assertSame(printer, handler.getConnectedBluetoothDevice());
        handler.closeSocket();
        // Closing the socket also forgets the connected device.
        assertNull(handler.getConnectedBluetoothDevice());

        // Only a found device named like P2PService.specificPrinter is kept, and neither unbonded
        // device counts as available.
        BluetoothDevice unbonded = device("00:11:22:33:44:02", P2PService.specificPrinter, BluetoothDevice.BOND_NONE);
        BluetoothDevice other = device("00:11:22:33:44:03", "Headphones", BluetoothDevice.BOND_NONE);
        for (BluetoothDevice found : new BluetoothDevice[] { unbonded, other }) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BTHandler.unBondedDevices.contains(unbonded));
        assertFalse(BTHandler.unBondedDevices.contains(other));
        assertTrue(handler.getAvailableDevices().isEmpty());
        // the next check pairs with the printer that the app looks for
        shadowOf(unbonded).setCreatedBond(true);
        handler.checkAndConnectToDevice();
        assertEquals(BluetoothDevice.BOND_BONDED, unbonded.getBondState());
    }

    @Test
    public void brandStartingWithHiStartsDiscovery() {
        // A fresh handler is needed because the brand is read when the handler is built; a name
        // starting with Hi makes it start discovery.
        BTHandler.getBtHandler(context).destroy();
        assertFalse(adapter.isDiscovering());
        P2PService.brandName = "HiPrint";
        BTHandler.getBtHandler(context);
        assertTrue(adapter.isDiscovering());
    }
}
