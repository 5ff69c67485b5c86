/*
 * Tests the greeting card templates. The select screen passes the photo on to the editor, which
 * places it in the template's window layer, and apply writes the finished card as a PNG path.
 * Templates come from greetings.json in the cache directory through GreetingTemplate.readFromJSON,
 * whose parsing rules are checked on their own. The tests change static state: ShadowView's
 * real-animation flag, Constants.appPrinterType (restored in finally), and the select screens'
 * selectedTemplate fields, which are cleared to mimic a restarted process.
 */
package com.calravio.pickit.preview.templates;

import static com.calravio.pickit.TestSupport.photo;
import static com.calravio.pickit.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GreetingCardTest {
    /**
     * A green that differs from the card's background colour and from the photo's red edge strips,
     * so one pixel shows whether the photo landed there.
     */
    static final int PHOTO = Color.rgb(46, 125, 50);

    /** Starts the editor with the select screen's intent, gives it focus and waits for its preview. */
    static ActivityController<GreetingsEditActivity> openEditor(Intent editIntent) throws Exception {
        // Focus is delivered after setup, as a device does after the first layout.
        ActivityController<GreetingsEditActivity> controller = Robolectric.buildActivity(GreetingsEditActivity.class,
                editIntent).setup().windowFocusChanged(true);
        GreetingsEditActivity edit = controller.get();
        // The preview counts as built once the photo view exists and is attached to a parent.
        waitFor(() -> edit.originalImageView != null && edit.originalImageView.getParent() != null);
        return controller;
    }

    @Test
    public void pickedCardGetsThePhotoInItsWindowAndReturnsThePng() throws Exception {
        // the editor renders on a worker thread, where Robolectric's own view animations can't run
        ShadowView.setUseRealViewAnimations(true);
        String photo = photo(PHOTO, 400, 300);
        GreetingSelectActivity select = Robolectric.buildActivity(GreetingSelectActivity.class,
                new Intent().putExtra(Constants.TEMP_IMAGE_FILE_URI, photo)).setup().get();
        GridView grid = select.findViewById(R.id.Grid_edit_collage_idphotoselect);
        waitFor(() -> grid.getAdapter() != null);
        // Both templates must be listed once the adapter is in.
        assertEquals(2, grid.getAdapter().getCount());

        shadowOf(grid).performItemClick(0);
        Intent editIntent = shadowOf(select).getNextStartedActivity();
        assertEquals(GreetingsEditActivity.class.getName(), editIntent.getComponent().getClassName());
        // The editor must receive the photo's file URI string unchanged.
        assertEquals(photo, editIntent.getStringExtra(Constants.TEMP_IMAGE_FILE_URI));

        GreetingsEditActivity edit = openEditor(editIntent).get();
        // the photo sits in the layer's box: (200,100)-(400,300) of the 600x400 template
        RelativeLayout.LayoutParams base = (RelativeLayout.LayoutParams) edit.greetingsImageView.getLayoutParams();
        RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) edit.originalImageView.getLayoutParams();
        // The layer box begins a third of the template's width from its left and is a third wide:
        // 200 of 600 pixels. Comparing it with the base view's width keeps the check independent
        // of screen scale.
        assertEquals(base.leftMargin + base.width / 3, box.leftMargin);
        assertEquals(base.width / 3, box.width);
        // The layout must hold exactly three views; a second render that added its own would raise
        // the count.
        assertEquals(3, edit.layoutImageView.getChildCount());

        edit.findViewById(R.id.btn_titlebar_apply).performClick();
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        Bitmap card = BitmapFactory.decodeFile(result.getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
        assertEquals(600, card.getWidth());
        // The centre of the window box, (300, 200), must be photo, while (100, 350) lies outside
        // it and keeps the template's background colour.
        assertEquals(PHOTO, card.getPixel(300, 200));
        assertEquals(Color.rgb(252, 228, 236), card.getPixel(100, 350));

        // The select screen must finish with the very intent the editor returned.
        shadowOf(select).receiveResult(editIntent, Activity.RESULT_OK, result);
        assertTrue(select.isFinishing());
        assertEquals(result, shadowOf(select).getResultIntent());

        // the holiday card's window is tilted; the editor's screen shows the photo inside it
        shadowOf(grid).performItemClick(1);
        GreetingsEditActivity tilted = openEditor(shadowOf(select).getNextStartedActivity()).get();
        // This test draws the editor's screen rather than the output file. The centre of the
        // tilted box, offset by the layout's position in the window, must be photo.
        View window = tilted.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        int[] at = new int[2];
        tilted.layoutImageView.getLocationInWindow(at);
        box = (RelativeLayout.LayoutParams) tilted.originalImageView.getLayoutParams();
        assertEquals(PHOTO, screen.getPixel(at[0] + box.leftMargin + box.width / 2, at[1] + box.topMargin + box.height / 2));
    }

    @Test
    public void readFromJsonRules() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        List<GreetingTemplate> templates = new ArrayList<>();
        assertTrue(GreetingTemplate.readFromJSON(null, templates, cache + "/greetings/greetings.json"));
        // The first template's layer has no tilt.
        assertEquals(0, templates.get(0).layer.layerAngle, 0.01);
        // the holiday layer's bottom edge rises to the right: a negative tilt of about 10 degrees
        assertEquals(-10, templates.get(1).layer.layerAngle, 0.5);

        File partial = new File(cache, "partial.json");
        try (FileWriter writer = new FileWriter(partial)) {
            // A template without a layer object still parses, and its layer stays null.
            writer.write("{\"templates\":[{\"title\":\"No overlay\",\"icon\":\"i.png\",\"baseimage\":\"b\",\"width\":1,\"height\":1}]}");
        }
        templates.clear();
        assertTrue(GreetingTemplate.readFromJSON(null, templates, partial.getPath()));
        assertEquals("No overlay", templates.get(0).title);
        assertNull(templates.get(0).layer);

        // A missing file and a null path both return false.
        assertFalse(GreetingTemplate.readFromJSON(null, templates, cache + "/missing.json"));
        assertFalse(GreetingTemplate.readFromJSON(null, templates, null));
    }

    @Test
    public void refocusAndASecondTapKeepOneCardWhichPrinterType2CentresAtItsSize() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        GreetingSelectActivity select = Robolectric.buildActivity(GreetingSelectActivity.class,
                new Intent().putExtra(Constants.TEMP_IMAGE_FILE_URI, photo(PHOTO, 400, 300))).setup().get();
        GridView grid = select.findViewById(R.id.Grid_edit_collage_idphotoselect);
        waitFor(() -> grid.getAdapter() != null);
        shadowOf(grid).performItemClick(0);
        ActivityController<GreetingsEditActivity> controller = openEditor(shadowOf(select).getNextStartedActivity());
        GreetingsEditActivity edit = controller.get();
        // focus goes to a dialog and comes back: the preview stays as it is
        controller.windowFocusChanged(false).windowFocusChanged(true);
        // Half a second lets any render started by the refocus finish before the child count is
        // checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, edit.layoutImageView.getChildCount());

        // Printer type is static. It is reset in finally so a failing apply can't leave type 2 for
        // later tests.
        Constants.appPrinterType = 2;
        try {
            edit.findViewById(R.id.btn_titlebar_apply).performClick();
            // A second tap while the first render runs must not produce a second card.
            edit.findViewById(R.id.btn_titlebar_apply).performClick();
            waitFor(edit::isFinishing);
        } finally {
            Constants.appPrinterType = 0;
        }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Bitmap print = BitmapFactory.decodeFile(shadowOf(edit).getResultIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
        // the 600x400 card at its own size in the middle of the 900x600 canvas
        assertEquals(900, print.getWidth());
        // The background pixel (100, 350) of the card moves to (250, 450). The 600 by 400 card is
        // centred in the 900 by 600 canvas, which gives an offset of (900 − 600) / 2 = 150 across
        // and (600 − 400) / 2 = 100 down.
        assertEquals(Color.rgb(252, 228, 236), print.getPixel(150 + 100, 100 + 350));
    }

    @Test
    public void editorsStartedAgainWithoutTheirTemplateClose() {
        // after the process died, the select screens' templates are gone
        GreetingSelectActivity.selectedTemplate = null;
        BizCardSelectActivity.selectedTemplate = null;
        // Each editor must finish already during create when its select screen's static template
        // is null.
        assertTrue(Robolectric.buildActivity(GreetingsEditActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(BizCardEditActivity.class).create().get().isFinishing());
    }
}
