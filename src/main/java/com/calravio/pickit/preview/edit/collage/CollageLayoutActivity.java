/*
 * Puts the photo from the TEMP_IMAGE_FILE_URI extra, centre-cropped, into every frame of the
 * collage picked on CollageIDPhotoSelectActivity (ID photo mode, the only mode that screen
 * starts). Apply writes the picture as PNG and returns its path with RESULT_OK.
 */
package com.calravio.pickit.preview.edit.collage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.PickitActivity;

import java.io.FileOutputStream;

public class CollageLayoutActivity extends PickitActivity implements View.OnClickListener {
	Collage collage;
	Bitmap collageBitmap;
	ImageView collageImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_collage);

		findViewById(R.id.btn_titlebar_close).setOnClickListener(this);
		findViewById(R.id.btn_titlebar_apply).setOnClickListener(this);
		collage = CollageIDPhotoSelectActivity.selectedCollage;
		((TextView) findViewById(R.id.textview_titlebar_text)).setText(collage.title);
		collageImageView = (ImageView) findViewById(R.id.imageview_collage);

		final Uri photoUri = Uri.parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = drawCollage(Utils.getSharedBitmap(CollageLayoutActivity.this, photoUri));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						collageBitmap = bitmap;
						collageImageView.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}

	/** A white picture of the collage's size with the photo centre-cropped into each frame. */
	Bitmap drawCollage(Bitmap photo) {
		Bitmap bitmap = Bitmap.createBitmap(collage.width, collage.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (Rect frame : collage.frames) {
			// The largest part of the photo with the frame's shape, taken from the photo's centre.
			float scale = Math.max((float) frame.width() / photo.getWidth(),
					(float) frame.height() / photo.getHeight());
			int cropWidth = (int) (frame.width() / scale);
			int cropHeight = (int) (frame.height() / scale);
			int left = (photo.getWidth() - cropWidth) / 2;
			int top = (photo.getHeight() - cropHeight) / 2;
			canvas.drawBitmap(photo, new Rect(left, top, left + cropWidth, top + cropHeight), frame, paint);
		}
		return bitmap;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_titlebar_close) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.btn_titlebar_apply && collageBitmap != null) {
			String path = Utils.getTempPreviewFilePath(this);
			try (FileOutputStream out = new FileOutputStream(path)) {
				collageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				setResult(RESULT_OK, new Intent().putExtra(Constants.TEMP_IMAGE_FILE_URI, path));
			} catch (Exception e) {
				e.printStackTrace();
				setResult(Constants.ADJUST_OPERATION_FAIL);
			}
			finish();
		}
	}
}
