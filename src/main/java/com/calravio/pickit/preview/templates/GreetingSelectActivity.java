/*
 * Shows a grid of the greeting-card templates cached by the app and opens the editor for the one
 * tapped, in the same way CollageIDPhotoSelectActivity does for collages: a worker thread reads
 * the JSON, the handler attaches the grid or closes with RESULT_CANCELED after a toast, and a
 * RESULT_OK from the editor goes back to this activity's caller with the editor's data.
 * BizCardSelectActivity does the same for business cards through the overridable methods.
 */
package com.calravio.pickit.preview.templates;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.PickitActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GreetingSelectActivity extends PickitActivity implements View.OnClickListener {
	/** Set just before the editor is launched, which reads it. */
	public static GreetingTemplate selectedTemplate;

	static final int MESSAGE_JSON_LOADED = 0;
	static final int MESSAGE_JSON_LOAD_FAILED = 1;
	static final int LAUNCHING_EDIT_ACTIVITY = 1;

	GridView gridView;
	RelativeLayout progressBar;
	List<GreetingTemplate> templates = new ArrayList<GreetingTemplate>();
	/** Icon path and title of each template, in the grid's order. */
	List<Map<String, String>> cells = new ArrayList<Map<String, String>>();

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_JSON_LOADED) {
				gridView.setAdapter(new SimpleAdapter(GreetingSelectActivity.this, cells,
						R.layout.idproof_gridsingle_element, new String[] { "icon", "title" },
						new int[] { R.id.IdProofSample, R.id.IdProofName }));
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						select(position);
						Intent i = new Intent(GreetingSelectActivity.this, editorClass());
						i.putExtra(Constants.TEMP_IMAGE_FILE_URI,
								getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
						startActivityForResult(i, LAUNCHING_EDIT_ACTIVITY);
					}
				});
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == MESSAGE_JSON_LOAD_FAILED) {
				Toast.makeText(GreetingSelectActivity.this, "Error: failed to load json",
						Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_collage_idphotoselect);

		findViewById(R.id.btn_titlebar_close).setOnClickListener(this);
		findViewById(R.id.btn_titlebar_apply).setVisibility(View.GONE);
		((TextView) findViewById(R.id.textview_titlebar_text)).setText(titleText());
		gridView = (GridView) findViewById(R.id.Grid_edit_collage_idphotoselect);
		progressBar = (RelativeLayout) findViewById(R.id.progress_preview_edit_collage_idphotoselect);

		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(loadTemplates() ? MESSAGE_JSON_LOADED : MESSAGE_JSON_LOAD_FAILED);
			}
		}).start();
	}

	int titleText() {
		return R.string.greeting_cards;
	}

	/** Reads the cached set on the loader thread and fills the grid cells. */
	boolean loadTemplates() {
		if (!GreetingTemplate.readFromJSON(this, templates, getCacheDir() + "/greetings/greetings.json")) {
			return false;
		}
		for (GreetingTemplate template : templates) {
			addCell(template.icon, template.title);
		}
		return true;
	}

	void addCell(String icon, String title) {
		Map<String, String> cell = new HashMap<String, String>();
		cell.put("icon", icon);
		cell.put("title", title);
		cells.add(cell);
	}

	void select(int position) {
		selectedTemplate = templates.get(position);
	}

	Class<?> editorClass() {
		return GreetingsEditActivity.class;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LAUNCHING_EDIT_ACTIVITY && resultCode == RESULT_OK) {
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
}
