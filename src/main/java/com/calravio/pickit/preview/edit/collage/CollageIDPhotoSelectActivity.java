/*
 * Shows a grid of ID-photo collage layouts read from a JSON file in the app cache, and opens the
 * layout editor for the one tapped. onCreate picks the cache subfolder from the printer mode. A
 * worker thread then parses the file into collages and reports success or failure to the handler.
 * Only after success does the handler attach the adapter and click listener and hide the progress
 * view. Failure shows a toast and closes with RESULT_CANCELED, and a RESULT_OK coming back from
 * the editor is passed on to this activity's caller.
 */
package com.calravio.pickit.preview.edit.collage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.binaryveda.gallery.ScrollViewFragment;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;

import java.util.ArrayList;
import java.util.List;

public class CollageIDPhotoSelectActivity extends PickitActivity implements
		View.OnClickListener {
	GridView gridView;
	GridIdProofAdapter adapter;
	RelativeLayout progressBar;
	int buttonSize = 16;
	int buttonMargin = 0;
	List<Button> bullets = new ArrayList<Button>();
	List<Collage> collages = new ArrayList<Collage>();
	/**
	 * Static, so the last tapped collage stays readable from other classes without a reference to
	 * this activity; it is set just before the editor is launched.
	 */
	public static Collage selectedCollage;
	int currentItemSelected = 0;
	String collageFile = null;

	static final int MESSAGE_JSON_LOADED = 0;
	static final int MESSAGE_JSON_LOAD_FAILED = 1;

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views even though the messages are posted from the loader thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_JSON_LOADED) {

				// The adapter is built only here, after the loader thread has finished filling
				// collages, so the grid never reads the list while it is still being written.
				adapter = new GridIdProofAdapter(CollageIDPhotoSelectActivity.this,
						collages);
				gridView.setAdapter(adapter);

				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {

						selectedCollage = collages.get(position);
						Log.e("SelectedCollage::", "::" + selectedCollage);
						Intent i = new Intent();
						i.setClass(CollageIDPhotoSelectActivity.this,
								CollageLayoutActivity.class);
						i.putExtra(Constants.COLLAGE_ID_PHOTO_MODE, true);
						i.putExtra(Constants.TEMP_IMAGE_FILE_URI, getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
						// The editor's outcome comes back in onActivityResult under this request
						// code.
						startActivityForResult(i,
								Constants.LAUNCHING_COLLAGE_ACTIVITY);
					}

				});
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == MESSAGE_JSON_LOAD_FAILED) {
				// Error
				Toast.makeText(CollageIDPhotoSelectActivity.this,
						"Error: failed to load json", Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (gridView != null) {
			int frameHeight = gridView.getHeight();

			// Rows are spaced by 4% of the grid's current height, truncated, so a 1000 px grid
			// gets 40 px. Before layout the height is 0, giving 0 spacing, and the value is
			// recomputed on every focus change.
			int setVSpaceHeight = (int) (frameHeight * 0.04);
			gridView.setVerticalSpacing(setVSpaceHeight);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_collage_idphotoselect);

		ButtonWithText close = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		close.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.Grid_edit_collage_idphotoselect);

		ButtonWithText applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.textview_titlebar_text);
		title.setText(R.string.idphoto);

		// getDimension returns pixels as a float, which the casts truncate; these values replace
		// the field defaults.
		buttonSize = (int) (getResources()
				.getDimension(R.dimen.flipper_bullet_size));
		buttonMargin = (int) (getResources()
				.getDimension(R.dimen.flipper_bullet_space));

		progressBar = (RelativeLayout) this
				.findViewById(R.id.progress_preview_edit_collage_idphotoselect);

		String collageSubFolder;

		// Square printer mode wins over the model check; models 0 and 2 use the 4-inch set and
		// every other model uses the default folder.
		if (ScrollViewFragment.squarePrinterMode) {
			collageSubFolder = "/collage_3inch/";
		} else if (Constants.currentPrinterModel == 2
				|| Constants.currentPrinterModel == 0) {
			collageSubFolder = "/collage_4inch/";
		} else {
			collageSubFolder = "/collage/";
		}

		// For example, square mode gives the cache directory followed by
		// /collage_3inch/collage_id_photo/idphoto.json.
		collageFile = this.getCacheDir() + collageSubFolder
				+ "collage_id_photo/idphoto.json";

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				// The boolean from readFromJSON only decides which message is posted; this thread
				// touches no views itself.
				if (Collage.readFromJSON(CollageIDPhotoSelectActivity.this,
						collages, collageFile)) {
					handler.sendEmptyMessage(MESSAGE_JSON_LOADED);
				} else {
					handler.sendEmptyMessage(MESSAGE_JSON_LOAD_FAILED);
				}
			}
		});

		thread.start();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful edit closes this screen; a cancelled editor leaves the grid open for
		// another pick.
		if (requestCode == Constants.LAUNCHING_COLLAGE_ACTIVITY
				&& resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_titlebar_close) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onBackPressed() {

		// Uses the default back handling, without the explicit setResult that the close button
		// makes.
		super.onBackPressed();
	}
}
