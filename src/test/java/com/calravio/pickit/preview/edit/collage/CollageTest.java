/*
 * Tests the ID-photo collage flow. A select screen lists the layouts read from files in the cache
 * directory and starts the layout editor, which returns the path of a composed PNG. openEditor
 * runs a select screen with a generated photo through to an editor whose preview is loaded. It
 * keeps the select activity and the edit intent in fields so a test can feed the editor's result
 * back through receiveResult. The last test deletes and truncates the layout files to check the
 * failure paths.
 */
package com.calravio.pickit.preview.edit.collage;

import static com.calravio.pickit.TestSupport.photo;
import static com.calravio.pickit.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageTest {
    /**
     * A green that differs from the white background and from the red edge strips of the generated
     * photo, so one pixel shows which of them landed where.
     */
    static final int PHOTO = Color.rgb(46, 125, 50);

    CollageIDPhotoSelectActivity select;
    Intent editIntent;

    /** Starts the select screen with a photo, checks its grid and taps the first layout. */
    CollageLayoutActivity openEditor() throws Exception {
        select = Robolectric.buildActivity(CollageIDPhotoSelectActivity.class,
                new Intent().putExtra(Constants.TEMP_IMAGE_FILE_URI, photo(PHOTO, 400, 300))).setup().get();
        GridView grid = select.findViewById(R.id.Grid_edit_collage_idphotoselect);
        // The layouts load off the main thread. Two grid cells mean both entries arrived, and each
        // must show its label and a sample image.
        waitFor(() -> grid.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            View cell = grid.getChildAt(i);
            assertEquals(i == 0 ? "2 photos" : "4 photos", ((TextView) cell.findViewById(R.id.IdProofName)).getText());
            assertNotNull(((ImageView) cell.findViewById(R.id.IdProofSample)).getDrawable());
        }

        // Tapping the first layout must start the editor in ID-photo mode. The intent is kept both
        // to build the editor and to hand its result back to the select screen.
        shadowOf(grid).performItemClick(0);
        editIntent = shadowOf(select).getNextStartedActivity();
        assertTrue(editIntent.getBooleanExtra(Constants.COLLAGE_ID_PHOTO_MODE, false));
        CollageLayoutActivity edit = Robolectric.buildActivity(CollageLayoutActivity.class, editIntent).setup().get();
        // The wait ends once the editor's preview has a drawable, which shows that the photo and
        // layout have loaded.
        waitFor(() -> edit.collageImageView.getDrawable() != null);
        return edit;
    }

    @Test
    public void applyFillsEveryFrameWithThePhotoAndClosesTheGrid() throws Exception {
        CollageLayoutActivity edit = openEditor();
        edit.findViewById(R.id.btn_titlebar_apply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        Bitmap collage = BitmapFactory.decodeFile(result.getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
        assertEquals(600, collage.getWidth());
        assertEquals(900, collage.getHeight());
        // frames (100,60)-(500,420) and (100,480)-(500,840) on white; the photo's red edges are cropped off
        assertEquals(PHOTO, collage.getPixel(300, 240));
        // This pixel is two pixels in from the lower frame's bottom-left corner, so it is photo
        // only if the red strips were cropped away and the photo reached the frame's edges.
        assertEquals(PHOTO, collage.getPixel(102, 838));
        // At y = 450 the pixel lies in the 60-pixel gap between the frames (420 to 480), which
        // stays white.
        assertEquals(Color.WHITE, collage.getPixel(300, 450));

        // An OK result fed back must make the select screen finish with OK as well, passing the
        // collage on.
        shadowOf(select).receiveResult(editIntent, Activity.RESULT_OK, result);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    }

    @Test
    public void editorClosedWithoutApplyLeavesTheGridOpen() throws Exception {
        CollageLayoutActivity edit = openEditor();
        edit.findViewById(R.id.btn_titlebar_close).performClick();
        // Close must report a cancel, and a cancel fed back must leave the select screen open for
        // another choice.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        shadowOf(select).receiveResult(editIntent, Activity.RESULT_CANCELED, null);
        assertFalse(select.isFinishing());
    }

    @Test
    public void missingIconLeavesItsCellEmptyAndMissingOrBrokenJsonToastsAndCancels() throws Exception {
        // The delete must succeed, so the layout files must already be in the cache directory when
        // the test starts. Without the first cell's icon, the grid still lists both cells and
        // leaves that image empty.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "collage_4inch/collage_id_photo");
        assertTrue(new File(folder, "idphoto_2.png").delete());
        GridView grid = Robolectric.buildActivity(CollageIDPhotoSelectActivity.class).setup().get()
                .findViewById(R.id.Grid_edit_collage_idphotoselect);
        waitFor(() -> grid.getChildCount() == 2);
        assertNull(((ImageView) grid.getChildAt(0).findViewById(R.id.IdProofSample)).getDrawable());

        File json = new File(folder, "idphoto.json");
        try (FileWriter writer = new FileWriter(json)) {
            // A truncated JSON file and a null path must both make readFromJSON return false
            // instead of throwing.
            writer.write("{\"collages\":[{\"title\":");
        }
        assertFalse(Collage.readFromJSON(null, new ArrayList<>(), json.getPath()));
        assertFalse(Collage.readFromJSON(null, new ArrayList<>(), null));

        // Once the JSON is gone, the select screen must show the load-error toast and finish with
        // a cancel.
        assertTrue(json.delete());
        CollageIDPhotoSelectActivity select = Robolectric.buildActivity(CollageIDPhotoSelectActivity.class).setup().get();
        waitFor(select::isFinishing);
        assertEquals("Error: failed to load json", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
    }
}
