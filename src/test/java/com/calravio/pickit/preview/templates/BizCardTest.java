/*
 * Tests the business card templates. A template is picked on the select screen, and its text
 * layers are filled through the bottom-bar dialogs. The tests then check the vCard text and its QR
 * code, and the rendered card. openEditor and fill are shared by every test, and openEditor
 * returns the select activity through a one-element array because its return value is the editor.
 * The QR check decodes the generated bitmap with zxing's reader, so the encoded text must equal
 * the vCard exactly.
 */
package com.calravio.pickit.preview.templates;

import static com.calravio.pickit.TestSupport.photo;
import static com.calravio.pickit.TestSupport.waitFor;
import static com.calravio.pickit.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BizCardTest {
    /**
     * A green that differs from the photo's red edge strips and the card's text, so one pixel
     * shows whether the photo filled its box.
     */
    static final int PHOTO = Color.rgb(46, 125, 50);

    /**
     * Opens the editor for the template at position through the select screen, as a user does,
     * and enters the name, if one is given, before the preview is built.
     */
    static BizCardEditActivity openEditor(BizCardSelectActivity[] select, int position, String name) throws Exception {
        // select works as an out parameter: callers read select[0] after this returns.
        select[0] = Robolectric.buildActivity(BizCardSelectActivity.class,
                new Intent().putExtra(Constants.TEMP_IMAGE_FILE_URI, photo(PHOTO, 400, 300))).setup().get();
        GridView grid = select[0].findViewById(R.id.Grid_edit_collage_idphotoselect);
        // The template list loads in the background. The adapter is set once the list is in, and
        // both templates must be listed.
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(position);
        Intent editIntent = shadowOf(select[0]).getNextStartedActivity();
        // The controller is built without setup so that setup can run while the lock on Utils is
        // held.
        ActivityController<BizCardEditActivity> controller = Robolectric.buildActivity(BizCardEditActivity.class, editIntent);
        // On a device the screen is laid out before the loader's message comes in. Robolectric
        // runs the main looper between the launch steps, so the loader waits on Utils till then.
        synchronized (Utils.class) {
            // Inside the lock the screen is set up and, when a name is given, the name is typed in
            // before the loader can deliver the preview. The name must therefore survive the
            // preview being built.
            controller.setup();
            if (name != null) {
                fill(controller.get(), "Name", R.id.btn_ok, name);
            }
        }
        BizCardEditActivity edit = controller.get();
        // The test treats the creation of the editor's name view as the sign that the preview is
        // built.
        waitFor(() -> edit.tvName != null);
        return edit;
    }

    /** Taps the bottom-bar tab with the label, types the texts into the dialog's fields and taps the button. */
    static void fill(BizCardEditActivity edit, String tab, int button, String... texts) {
        ((View) withText(edit.bottomBarLayout, tab).getParent()).performClick();
        // The tab's click opens a dialog, which is taken as the most recent one Robolectric saw.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fields are filled in this fixed order, and only those present in the dialog. texts must
        // give one value per present field in that order; too few values throw
        // ArrayIndexOutOfBoundsException.
        int[] fields = { R.id.ed_bizcard_dialog, R.id.ed_add1, R.id.ed_add2, R.id.ed_add3, R.id.ed_job, R.id.ed_dept };
        int next = 0;
        for (int field : fields) {
            EditText editText = dialog.findViewById(field);
            if (editText != null) {
                editText.setText(texts[next++]);
            }
        }
        dialog.findViewById(button).performClick();
        // Both OK and cancel must close the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void everyTabFillsItsFieldAndApplyReturnsTheCard() throws Exception {
        BizCardSelectActivity[] select = new BizCardSelectActivity[1];
        BizCardEditActivity edit = openEditor(select, 0, null);
        // one tab for each of the eight text layers, none for the picture and the barcode
        assertEquals(8, edit.bottomBarLayout.getChildCount());

        fill(edit, "Name", R.id.btn_ok, "Jane Roe");
        // A cancelled dialog must leave the name entered before it in place.
        fill(edit, "Name", R.id.btn_cancel, "Nobody");
        fill(edit, "Job", R.id.btn_ok, "Manager", "Sales");
        // The trailing space is part of the tab's label, and withText matches labels exactly.
        fill(edit, "Address ", R.id.btn_ok, "1 Main St", "Springfield", "12345");
        fill(edit, "Company", R.id.btn_ok, "Acme");
        fill(edit, "Phone", R.id.btn_ok, "555-0100");
        fill(edit, "E-mail", R.id.btn_ok, "jane@example.com");
        fill(edit, "Website", R.id.btn_ok, "example.com");
        fill(edit, "ID No.", R.id.btn_ok, "42");
        assertEquals("Jane Roe", edit.tvName.getText().toString());
        // On this template the two job fields join with a newline, and the three address fields
        // join the same way.
        assertEquals("Manager\nSales", edit.tvJob.getText().toString());
        assertEquals("1 Main St\nSpringfield\n12345", edit.tvAddress.getText().toString());
        // The ID layer adds its label in front of the entered number.
        assertEquals("ID No. 42", edit.tvId.getText().toString());
        assertEquals("Acme 555-0100 jane@example.com example.com", edit.tvCompany.getText() + " " + edit.tvPhone.getText()
                + " " + edit.tvEmail.getText() + " " + edit.tvWebsite.getText());

        String vcard = edit.getVCardText();
        // Lines end with CRLF, but the job's own newline stays inside TITLE as it is. The
        // properties must appear in exactly this order.
        assertTrue(vcard.contains("FN:Jane Roe\r\nORG:Acme\r\nTITLE:Manager\nSales\r\nTEL;TYPE=WORK,VOICE:555-0100\r\n"
                + "ADR;TYPE=WORK:;;1 Main St;Springfield;12345\r\nEMAIL;TYPE=WORK,INTERNET:jane@example.com\r\n"
                + "URL;TYPE=WORK,INTERNET:example.com\r\n"));
        // The code is 400 pixels square. Its pixels are copied into an ARGB array and decoded, and
        // the decode throws a zxing exception when no code is found.
        Bitmap qr = edit.generateQrCode();
        assertEquals(400, qr.getWidth());
        int[] pixels = new int[400 * 400];
        qr.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        assertEquals(vcard, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(400, 400, pixels)))).getText());

        edit.findViewById(R.id.btn_titlebar_apply).performClick();
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The card comes back as a file path in the same extra the photo arrived in, and it is
        // 1050 by 600 pixels.
        Bitmap card = BitmapFactory.decodeFile(shadowOf(edit).getResultIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
        assertEquals(1050, card.getWidth());
        assertEquals(600, card.getHeight());
        // the photo fills the picture box (40,40)-(300,340), the name's text darkens its box (360,40)-(1010,110)
        assertEquals(PHOTO, card.getPixel(170, 190));
        // Pixels with a red channel below 128 are counted across the 650 by 70 name box. More than
        // 500 of them means text was drawn there, not just an empty box.
        int dark = 0;
        for (int x = 360; x < 1010; x++) {
            for (int y = 40; y < 110; y++) {
                dark += Color.red(card.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        assertTrue(dark > 500);
    }

    @Test
    public void cardOfAnotherTypeJoinsOneLineJobWithSlashAndKeepsContactsOutOfTheVCard() throws Exception {
        BizCardEditActivity edit = openEditor(new BizCardSelectActivity[1], 1, null);
        // The second template has only three text tabs. It joins the job fields with a slash, and
        // its vCard carries only the name, organisation and title lines, left empty where nothing
        // was entered.
        assertEquals(3, edit.bottomBarLayout.getChildCount());
        fill(edit, "Job", R.id.btn_ok, "Manager", "Sales");
        assertEquals("Manager/Sales", edit.tvJob.getText().toString());
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:\r\nFN:\r\nORG:\r\nTITLE:Manager/Sales\r\nEND:VCARD\r\n", edit.getVCardText());
    }

    @Test
    public void nameEnteredBeforeThePreviewShowsOnItAndAFailedApplyReportsFailure() throws Exception {
        // without the phone layer's icon, the preview stops there and apply can't draw the card
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "bizcard/phone_icon.png").delete());
        // The name goes in while the lock holds back the loader, so it must still show once the
        // shortened preview arrives.
        BizCardEditActivity edit = openEditor(new BizCardSelectActivity[1], 0, "Jane Roe");
        assertEquals("Jane Roe", edit.tvName.getText().toString());
        fill(edit, "E-mail", R.id.btn_ok, "jane@example.com");

        edit.findViewById(R.id.btn_titlebar_apply).performClick();
        waitFor(edit::isFinishing);
        // The failed render is reported with the app's failure result code, not a cancel.
        assertEquals(Constants.ADJUST_OPERATION_FAIL, shadowOf(edit).getResultCode());
    }
}
