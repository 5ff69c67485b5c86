/*
 * Lets the user fill in a business card template and saves the result as an image. The template's
 * base image and the user's photo are decoded on a background thread; the handler then builds icon
 * and field views over the preview, scaled from template pixels to the on-screen size. A bottom
 * bar gets one tab per editable text layer, and each tab opens a dialog whose OK button stores the
 * text in a txt field and in the matching TextView. Apply rebuilds every layer at template
 * coordinates on an offscreen RelativeLayout, draws it onto a copy of the base image, writes a PNG
 * and returns its path to the caller. The template is read from a static field of
 * BizCardSelectActivity, which has to be set before this activity starts.
 */
package com.calravio.pickit.preview.templates;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.ImageUtils;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.commonui.ZoomableImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class BizCardEditActivity extends PickitActivity implements View.OnClickListener {

	/**
	 * Handler code for "result file written". The other codes are 0 for "bitmaps loaded" and 1 for
	 * returning tempImagePath, and any other value reports failure.
	 */
	protected static final int MESSAGE_APPLY_FINISHED = 10;

	/**
	 * Taken from BizCardSelectActivity in onCreate. layerList points at the same list, so the
	 * positions stored in bottom bar tags index the layers the handler and apply iterate over.
	 */
	BizCardTemplate selectedTemplate;
	List<BizCardTemplate.Layer> layerList;
	/**
	 * Decoded on the loader thread and shown in bizCardImageView. apply copies it to get the
	 * canvas the layers are drawn onto.
	 */
	Bitmap baseImageBitmap;
	Uri baseImageUri;
	/**
	 * originalImageUri comes from the TEMP_IMAGE_FILE_URI intent extra, and originalBitmap is the
	 * photo shown in the picture layer and drawn into the output.
	 */
	Uri originalImageUri;
	Bitmap originalBitmap;

	ImageView bizCardImageView;
	LinearLayout bottomBarLayout;
	RelativeLayout mainLayout;

	String tempImagePath;
	/**
	 * Path of the PNG written by apply. It is returned to the caller when MESSAGE_APPLY_FINISHED
	 * is handled.
	 */
	String resultFile;
	RelativeLayout progressBar = null;
	/**
	 * Each TextView is created by getViewFromLayer, which overwrites these fields on every call.
	 * The dialogs update whichever view was built last; before the preview is built they only
	 * store the text, which the preview then shows.
	 */
	TextView tvName;
	TextView tvJob;
	TextView tvAddress;
	TextView tvCompany;
	TextView tvPhone;
	TextView tvEmail;
	TextView tvWebsite;
	ZoomableImageView pictureImageView;
	ImageView barcodeImageView;
	/**
	 * Text the user has entered for each field. An empty string means nothing has been entered
	 * yet: the views then show a placeholder string resource and the dialogs show it as a hint.
	 * All of them are set to "" in onCreate.
	 */
	String txtname;
	String txtJob;
	String txtAddress;
	String txtCompany;
	String txtPhone;
	String txtEmail;
	String txtWebsite;
	TextView tvId;
	String txtId;

	/**
	 * Created while the activity is constructed on the main thread, so messages sent from the
	 * loader and save threads are handled there and may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 0 comes from loadBitmaps once baseImageBitmap and originalBitmap are set.
			if (msg.what == 0) {
				try {
					if (null != bizCardImageView && null != baseImageBitmap) {
						// The preview is sized by the orientation of the base image file and a
						// ratio that is always at most 1 (short side over long side). For example,
						// a 1050x600 template gives 1.75, which is above 1, so it becomes 600/1050
						// ≈ 0.571.
						boolean isPortrait = ImageUtils
								.isPortraitImage(BizCardEditActivity.this, baseImageUri.getPath());
						float ratioWidthHeight = (float) (selectedTemplate.width
								/ selectedTemplate.height);
						if (ratioWidthHeight > 1) {
							ratioWidthHeight = (float) (selectedTemplate.height
									/ selectedTemplate.width);
						}
						Utils.resizeViewAccordingToOrientation(BizCardEditActivity.this,
								bizCardImageView, isPortrait, ratioWidthHeight);

						// The resized preview is centred in its parent, with each margin being
						// half of the leftover space. A parent 1080 wide and a preview 900 wide
						// give leftMargin = 90.
						View parentLayout = (View) bizCardImageView.getParent();
						int mainLayoutWidth = parentLayout.getWidth();
						int mainLayoutHeight = parentLayout.getHeight();
						bizCardImageView.setImageBitmap(baseImageBitmap);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bizCardImageView
								.getLayoutParams();
						int leftMargin = (mainLayoutWidth - params.width) / 2;
						int topMargin = (mainLayoutHeight - params.height) / 2;
						params.leftMargin = leftMargin;
						params.topMargin = topMargin;
						// Scale factors from template pixels to preview pixels. A 900 px preview
						// of a 1050 px wide template gives about 0.857.
						double ratioWidth = params.width / selectedTemplate.width;
						double ratioheight = params.height / selectedTemplate.height;
						for (int i = 0; i < selectedTemplate.layerList.size(); i++) {
							BizCardTemplate.Layer layer = selectedTemplate.layerList.get(i);
							// An icon is centred on the midpoint of its template box. For a box
							// from x=100 to 200 with iconWidth 60, the left edge is 150 − 30 = 120
							// template px, which at a ratio of 0.857 and leftMargin 90 gives about
							// 192 px in mainLayout.
							if (layer.icon != null) {
								ImageView imageView = new ImageView(BizCardEditActivity.this);
								Uri source = Uri.fromFile(new File(layer.icon));
								FileInputStream iconStream = new FileInputStream(source.getPath());
								imageView.setImageBitmap(BitmapFactory.decodeStream(iconStream));
								iconStream.close();
								int iconLeft = (int) (((layer.iconTopLeftX) + (layer.iconBottomRightX)) / 2.0
										- layer.iconWidth / 2.0);
								int iconTop = (int) (((layer.iconTopLeftY) + (layer.iconBottomRightY)) / 2.0
										- layer.iconHeight / 2.0);
								int iconRelativeWidth = (int) (layer.iconWidth * ratioWidth);
								int iconRelativeHeight = (int) (layer.iconHeight * ratioheight);
								RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
										iconRelativeWidth, iconRelativeHeight);
								iconParams.leftMargin = (int) (leftMargin + iconLeft * ratioWidth);
								iconParams.topMargin = (int) (topMargin + iconTop * ratioheight);
								imageView.setLayoutParams(iconParams);
								mainLayout.addView(imageView);
							}

							// A layerWidth of 0 means the layer has no field view, only the icon,
							// if any. Field views are centred within their box the same way icons
							// are.
							if (layer.layerWidth != 0) {
								int leftCenter = (int) (((layer.layerTopLeftX) + (layer.layerBottomRightX)) / 2.0
										- layer.layerWidth / 2.0);
								int topCenter = (int) (((layer.layerTopLeftY) + (layer.layerBottomRightY)) / 2.0
										- layer.layerHeight / 2.0);
								int layerRelativeWidth = (int) (layer.layerWidth * ratioWidth);
								int layerRelativeHeight = (int) (layer.layerHeight * ratioheight);

								RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
										layerRelativeWidth, layerRelativeHeight);
								layoutParam.leftMargin = (int) (leftMargin + leftCenter * ratioWidth);
								layoutParam.topMargin = (int) (topMargin + topCenter * ratioheight);
								// The scaled height is passed on, so text size follows the
								// on-screen height of the layer. This call also replaces the
								// matching tv field.
								View layerView = getViewFromLayer(layer, layerRelativeHeight);
								layerView.setLayoutParams(layoutParam);
								mainLayout.addView(layerView);
							}
						}
					}
					// Runs after all views are added. Any exception while building, such as a
					// failed icon decode or colour parse, jumps to the empty catch instead.
					progressBar.setVisibility(View.GONE);

				} catch (Exception e) {
				}
			} else if (msg.what == 1) {
				// Code 1 returns tempImagePath as the TEMP_IMAGE_FILE_URI extra with RESULT_OK.
				progressBar.setVisibility(View.GONE);
				Intent resultIntent = new Intent();
				resultIntent.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			} else if (msg.what == MESSAGE_APPLY_FINISHED) {
				// The preview's drawable is cleared before Utils.recycleSharedBitmap is called, so
				// the ImageView no longer points at the bitmap being released. Then resultFile
				// goes back to the caller.
				bizCardImageView.setImageDrawable(null);
				Utils.recycleSharedBitmap();
				Intent imageIntent = new Intent();
				imageIntent.putExtra(Constants.TEMP_IMAGE_FILE_URI, resultFile);
				setResult(Activity.RESULT_OK, imageIntent);
				finish();
				progressBar.setVisibility(View.GONE);				
			} else {
				// Any other message code ends the activity with Constants.ADJUST_OPERATION_FAIL as
				// its result code.
				setResult(Constants.ADJUST_OPERATION_FAIL);
				finish();
			}
		}
	};
	
	/**
	 * Maps the integer layer.type values in a template to field kinds. The rest of the code
	 * compares types through getValue() rather than the enum constants themselves.
	 */
	enum BizCardLayerType {
		name(0), job(1), address(2), company(3), phone(4), email(5), website(6), picture(
				7), barcode(8), id(9);
		private int value;
		
		BizCardLayerType(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Linear search over the constants. A value with no match, such as 10, returns null.
		 */
		public static BizCardLayerType fromInt(int i) {
			for (BizCardLayerType b : BizCardLayerType.values()) {
				if (b.getValue() == i) {
					return b;
				}
			}
			return null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bizcard_edit);

		// The template arrives through a static field, not the intent. Everything below, starting
		// with layerList, reads it, so without it, as after the process was killed, the editor
		// closes.
		if (null != BizCardSelectActivity.selectedTemplate) {
			selectedTemplate = BizCardSelectActivity.selectedTemplate;
			
		} else {
			finish();
			return;
		}
		// Sets the window so the soft keyboard stays hidden when the screen opens. showKeyboard
		// forces it up later for the dialogs.
		hideKeyboard();
		bottomBarLayout = findViewById(R.id.bottom_bar_layout);
		bizCardImageView = findViewById(R.id.imageview_bizcard_edit);
		mainLayout = (RelativeLayout) findViewById(R.id.layoutimageview);
		layerList = selectedTemplate.layerList;
		ButtonWithText closeButton = findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		ButtonWithText applyButton = findViewById(R.id.btn_titlebar_apply);
		applyButton.setOnClickListener(this);
		TextView titleTextView = findViewById(R.id.textview_titlebar_text);
		titleTextView.setText("");
		progressBar = findViewById(R.id.progress_bizcard_edit);
		// Starting every field empty makes getViewFromLayer and the dialogs show placeholders and
		// hints until the user enters text.
		txtname = "";
		txtJob = "";
		txtAddress = "";
		txtCompany = "";
		txtPhone = "";
		txtEmail = "";
		txtWebsite = "";
		txtId = "";
		// The bottom bar is built from layerList straight away. loadBitmaps then decodes images
		// off the main thread and posts message 0 to build the preview.
		this.setupEditBottomBar();
		loadBitmaps();
	}

	/**
	 * Decodes the template's base image and the user's photo on a new thread. The fields assigned
	 * here are read by the handler only after message 0, which is sent last.
	 */
	void loadBitmaps() {
		Thread loadBitmapThread = new Thread(new Runnable() {
			@Override
			public void run() {
				baseImageUri = Uri.fromFile(new File(selectedTemplate.baseImage));
				baseImageBitmap = LargeImageOpener
						.getBitmap(BizCardEditActivity.this, baseImageUri);
				if (getIntent() != null) {
					// The photo's location is the string in the TEMP_IMAGE_FILE_URI extra, parsed
					// as a Uri and then loaded through Utils.getSharedBitmap.
					originalImageUri = Uri
							.parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
				}
				originalBitmap = Utils.getSharedBitmap(BizCardEditActivity.this, originalImageUri);
				handler.sendEmptyMessage(0);
			}
		});
		loadBitmapThread.start();
	}

	/**
	 * Adds one tappable tab per text layer; picture and barcode layers are skipped because they
	 * have no dialog. Each tab's Tag keeps the layer type for dispatch in onClick and the index i
	 * into layerList, so indexes match the template even when layers are skipped.
	 */
	private void setupEditBottomBar() {

		for (int i = 0; i < layerList.size(); i++) {
			BizCardTemplate.Layer layer = layerList.get(i);
			if(layer.type == BizCardLayerType.picture.getValue() || 
					layer.type == BizCardLayerType.barcode.getValue()) {
				continue;
			}
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// Each tab is a fifth of the screen width, truncated by integer division, so a 1080 px
			// wide screen gives 216 px tabs.
			int width = size.x / 5;
			LinearLayout viewLayout = new LinearLayout(this);
			viewLayout.setLayoutParams(new LinearLayout.LayoutParams(width,
					ViewGroup.LayoutParams.MATCH_PARENT));
			Tag btnTag = new Tag();
			btnTag.type = layer.type;
			btnTag.position = i;
			viewLayout.setTag(btnTag);
			viewLayout.setBackgroundColor(getResources().getColor(R.color.color_bottom_bar));
			viewLayout.setOnClickListener(this);

			TextView textView = new TextView(this);
			LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			textViewLayoutParams.setMargins(5, 5, 5, 5);
			textView.setLayoutParams(textViewLayoutParams);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(15);
			textView.setGravity(Gravity.CENTER);
			textView.setText(getTextFromType(layer.type));
			viewLayout.addView(textView);
			bottomBarLayout.addView(viewLayout);
		}

	}

	/**
	 * Label for a layer type, used on bottom bar tabs. The address label reuses the first-line
	 * string with every "1" removed. A type not in the enum returns null.
	 */
	private String getTextFromType(int type) {

		if (type == BizCardLayerType.name.getValue()) {
			return getString(R.string.biz_card_name);
		} else if (type == BizCardLayerType.job.getValue()) {
			return getString(R.string.biz_card_job);
		} else if (type == BizCardLayerType.address.getValue()) {
			return getString(R.string.biz_card_address1).replace("1", "");
		} else if (type == BizCardLayerType.company.getValue()) {
			return getString(R.string.biz_card_company);
		} else if (type == BizCardLayerType.phone.getValue()) {
			return getString(R.string.biz_card_phone);
		} else if (type == BizCardLayerType.email.getValue()) {
			return getString(R.string.biz_card_email);
		} else if (type == BizCardLayerType.website.getValue()) {
			return getString(R.string.biz_card_website);
		} else if (type == BizCardLayerType.picture.getValue()) {
			return "Pic";
		} else if (type == BizCardLayerType.barcode.getValue()) {
			return "Barcode";
		} else if (type == BizCardLayerType.id.getValue()) {
			return getString(R.string.biz_card_id);
		}

		return null;
	}

	/**
	 * Builds the view shown for one layer. height is in pixels: text size is pixelsToSp(height)
	 * divided by layer.maxLines, so 60 px at scaledDensity 3 gives 18 sp, or 9 sp for two lines.
	 * The handler calls it with the preview height and apply calls it with the template height;
	 * each call replaces the matching tv field.
	 */
	public View getViewFromLayer(BizCardTemplate.Layer layer, int height) {

		if (layer.type == BizCardLayerType.name.getValue()) {
			tvName = new TextView(this);
			tvName.setText(txtname.equalsIgnoreCase("") ? getResources()
					.getString(R.string.biz_card_name) : txtname);
			// Auto-size is capped at the full height in sp. If configuring it throws an exception,
			// a fixed size is set instead; setTextSize is applied again below with the per-line
			// size.
			try{
				tvName.setAutoSizeTextTypeUniformWithConfiguration(1, (int)pixelsToSp(this,height), 1, 1);
			}catch(Exception e){
				tvName.setTextSize(pixelsToSp(this,height));	
			}
			tvName.setTextColor(Color.BLACK);
			tvName.setGravity(getGravityFromLayer(layer));
			tvName.setMaxLines(layer.maxLines);
			tvName.setTextSize((pixelsToSp(this,height)/layer.maxLines));

			// layer.textColor has to be a string Color.parseColor accepts, for example #RRGGBB,
			// otherwise it throws. It overrides the black set just above.
			tvName.setTextColor(Color.parseColor(layer.textColor));

			// Each call loads the typeface from the app's assets. Name, job, company and ID use
			// the bold file; address, phone, email and website use the regular one.
			Typeface customFont = Typeface.createFromAsset(getAssets(),
					"fonts/arial_bold.ttf");
			tvName.setTypeface(customFont);
			tvName.setIncludeFontPadding(false);
		
			return tvName;
		}
		if (layer.type == BizCardLayerType.job.getValue()) {
			tvJob = new TextView(this);
			// Until a job is entered, the position string is the placeholder. showJobDialog joins
			// job and department with "/" or a newline, depending on maxLines.
			tvJob.setText(txtJob.equalsIgnoreCase("") ? getResources().getString(
					R.string.biz_card_position) : txtJob);
			tvJob.setTextSize(pixelsToSp(this,height));
			try{
			tvJob.setAutoSizeTextTypeUniformWithConfiguration(1, (int)pixelsToSp(this,height), 1, 1);
			}catch(Exception e){
				tvJob.setTextSize(pixelsToSp(this,height));	
			}
			tvJob.setTextColor(Color.BLACK);
			tvJob.setGravity(getGravityFromLayer(layer));
			tvJob.setMaxLines(layer.maxLines);
			tvJob.setTextSize((pixelsToSp(this,height)/layer.maxLines));

			tvJob.setTextColor(Color.parseColor(layer.textColor));

			Typeface customFont = Typeface.createFromAsset(getAssets(),
					"fonts/arial_bold.ttf");
			tvJob.setTypeface(customFont);
			tvJob.setIncludeFontPadding(false);
		
			return tvJob;
		}
		if (layer.type == BizCardLayerType.address.getValue()) {
			tvAddress = new TextView(this);
			// The placeholder is three lines joined by newlines, matching the three-part format
			// showAddressDialog writes and splits.
			tvAddress
					.setText(txtAddress.equalsIgnoreCase("") ? (getResources().getString(
							R.string.biz_card_address1)
							+ "\n"
							+ getResources().getString(R.string.biz_card_address2)
							+ "\n" + getResources().getString(R.string.biz_card_pincode)) : txtAddress);
			tvAddress.setMaxLines(layer.maxLines);
			try{
				// For the address, the auto-size cap is already divided by maxLines. The other
				// text fields cap at the full height.
				tvAddress.setAutoSizeTextTypeUniformWithConfiguration(1, (int)(pixelsToSp(this,height)/layer.maxLines), 1, 1);
			}catch(Exception e){
				tvAddress.setTextSize(pixelsToSp(this,height));	
			}
			tvAddress.setGravity(getGravityFromLayer(layer));
			tvAddress.setTextColor(Color.BLACK);
			tvAddress.setTextColor(Color.parseColor(layer.textColor));
			Typeface customFont = Typeface.createFromAsset(getAssets(),
					"fonts/arial.ttf");
			tvAddress.setTypeface(customFont);
			tvAddress.setIncludeFontPadding(false);
		
			return tvAddress;
		}
		if (layer.type == BizCardLayerType.company.getValue()) {
			tvCompany = new TextView(this);
			tvCompany.setText(txtCompany.equalsIgnoreCase("") ? getResources().getString(
					R.string.biz_card_company) : txtCompany);
			try{
			tvCompany.setAutoSizeTextTypeUniformWithConfiguration(1, (int)pixelsToSp(this,height), 1, 1);
			}catch(Exception e){
				tvCompany.setTextSize(pixelsToSp(this,height));	
			}
			tvCompany.setTextColor(Color.BLACK);
			tvCompany.setGravity(getGravityFromLayer(layer));
			tvCompany.setMaxLines(layer.maxLines);
			tvCompany.setTextSize((pixelsToSp(this,height)/layer.maxLines));

			tvCompany.setTextColor(Color.parseColor(layer.textColor));

			Typeface customFont = Typeface.createFromAsset(getAssets(),
					"fonts/arial_bold.ttf");
			tvCompany.setTypeface(customFont);
			tvCompany.setIncludeFontPadding(false);
		
			return tvCompany;
		}
		if (layer.type == BizCardLayerType.phone.getValue()) {
			tvPhone = new TextView(this);
			tvPhone.setText(txtPhone.equalsIgnoreCase("") ? getResources().getString(
					R.string.biz_card_phone) : txtPhone);
			try{
			tvPhone.setAutoSizeTextTypeUniformWithConfiguration(1, (int)pixelsToSp(this,height), 1, 1);
			}catch(Exception e){
				tvPhone.setTextSize(pixelsToSp(this,height));	
			}
			tvPhone.setTextColor(Color.BLACK);
			tvPhone.setMaxLines(layer.maxLines);
			tvPhone.setTextSize((pixelsToSp(this,height)/layer.maxLines));
			tvPhone.setGravity(getGravityFromLayer(layer));

			tvPhone.setTextColor(Color.parseColor(layer.textColor));

			Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
			tvPhone.setTypeface(customFont);
			tvPhone.setIncludeFontPadding(false);
		
			return tvPhone;
		}
		if (layer.type == BizCardLayerType.email.getValue()) {
			tvEmail = new TextView(this);
			tvEmail.setText(txtEmail.equalsIgnoreCase("") ? getResources().getString(
					R.string.biz_card_email) : txtEmail);
			try{
				tvEmail.setAutoSizeTextTypeUniformWithConfiguration(1, (int)pixelsToSp(this,height), 1, 1);
			}catch(Exception e){
				tvEmail.setTextSize(pixelsToSp(this,height));	
			}
			tvEmail.setTextColor(Color.BLACK);
			tvEmail.setGravity(getGravityFromLayer(layer));
			tvEmail.setTextColor(Color.parseColor(layer.textColor));
			tvEmail.setMaxLines(layer.maxLines);
			tvEmail.setTextSize((pixelsToSp(this, height) / layer.maxLines));
			Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
			tvEmail.setTypeface(customFont);
			tvEmail.setIncludeFontPadding(false);
		
			return tvEmail;
		}
		if (layer.type == BizCardLayerType.website.getValue()) {
			tvWebsite = new TextView(this);
			tvWebsite.setText(txtWebsite.equalsIgnoreCase("") ? getResources().getString(
					R.string.biz_card_website) : txtWebsite);
			try{
			tvWebsite.setAutoSizeTextTypeUniformWithConfiguration(1, (int)pixelsToSp(this,height), 1, 1);
			}catch(Exception e){
				tvWebsite.setTextSize(pixelsToSp(this,height));	
			}
			tvWebsite.setTextColor(Color.BLACK);
			tvWebsite.setMaxLines(layer.maxLines);
			tvWebsite.setTextSize((pixelsToSp(this, height) / layer.maxLines));
			tvWebsite.setGravity(getGravityFromLayer(layer));

			tvWebsite.setTextColor(Color.parseColor(layer.textColor));

			Typeface customFont = Typeface.createFromAsset(getAssets(),
					"fonts/arial.ttf");
			tvWebsite.setTypeface(customFont);
			tvWebsite.setIncludeFontPadding(false);
			
			return tvWebsite;
		}
		// The picture view is created once and reused, so the user's zoom and pan survive later
		// calls. apply reads the matrix of this same instance.
		if (layer.type == BizCardLayerType.picture.getValue()) {
			if (pictureImageView != null) {
				return pictureImageView;
			}
			
			pictureImageView = new ZoomableImageView(this);
			pictureImageView.setImageBitmap(originalBitmap);
			pictureImageView.setDefaultScale(2);
			return pictureImageView;
		}

		// The barcode layer shows a plain black ImageView; no image is set on it here.
		if (layer.type == BizCardLayerType.barcode.getValue()) {
			barcodeImageView = new ImageView(this);
			barcodeImageView.setBackgroundColor(Color.BLACK);
			return barcodeImageView;
		}
		if (layer.type == BizCardLayerType.id.getValue()) {
			tvId = new TextView(this);
			// The ID field has no auto-size, only the fixed per-line size. showIdDialog stores
			// txtId with an "ID No. " prefix.
			tvId.setText(txtId.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_id)
					: txtId);
			tvId.setTextSize(pixelsToSp(this,height));
			tvId.setTextColor(Color.BLACK);
			tvId.setGravity(getGravityFromLayer(layer));
			tvId.setMaxLines(layer.maxLines);
			tvId.setTextSize((pixelsToSp(this,height)/layer.maxLines));

			tvId.setTextColor(Color.parseColor(layer.textColor));

			Typeface customFont = Typeface.createFromAsset(getAssets(),
					"fonts/arial_bold.ttf");
			tvId.setTypeface(customFont);
			tvId.setIncludeFontPadding(false);
		
			return tvId;
		}
		return null;
	}

	/**
	 * Attached to bottom bar tabs. type picks the dialog and position indexes layerList.
	 */
	class Tag {
		int type;
		int position;
	}

	@Override
	public void onClick(View v) {
		Tag btnTag = (Tag) v.getTag();
		if (null != btnTag && btnTag.type == BizCardLayerType.name.getValue()) {
			showNameDialog(layerList.get(btnTag.position));
			showKeyboard();
			setSelection(v);
			return;
		}
		if (null != btnTag && btnTag.type == BizCardLayerType.job.getValue()) {
			showJobDialog(layerList.get(btnTag.position));
			showKeyboard();
			setSelection(v);
			return;
		}
		if (null != btnTag && btnTag.type == BizCardLayerType.address.getValue()) {
			showAddressDialog(layerList.get(btnTag.position));
			showKeyboard();
			setSelection(v);
			return;
		}
		if (null != btnTag && btnTag.type == BizCardLayerType.company.getValue()) {
			showCompanyDialog(layerList.get(btnTag.position));
			showKeyboard();
			setSelection(v);
			return;
		}
		if (null != btnTag && btnTag.type == BizCardLayerType.phone.getValue()) {
			showPhoneDialog(layerList.get(btnTag.position));
			showKeyboard();
			setSelection(v);
			return;
		}
		if (null != btnTag && btnTag.type == BizCardLayerType.email.getValue()) {
			showEmailDialog(layerList.get(btnTag.position));
			showKeyboard();
			setSelection(v);
			return;
		}
		if (null != btnTag && btnTag.type == BizCardLayerType.website.getValue()) {
			showWebsiteDialog(layerList.get(btnTag.position));
			showKeyboard();
			setSelection(v);
			return;
		}

		if (null != btnTag && btnTag.type == BizCardLayerType.id.getValue()) {
			showIdDialog(layerList.get(btnTag.position));
			showKeyboard();
			setSelection(v);
			return;
		}

		// close
		if (v.getId() == R.id.btn_titlebar_close) {
			finish();
		}

		// apply
		if (v.getId() == R.id.btn_titlebar_apply) {
			apply();
		}
	}

	/**
	 * Stores the entry with an "ID No. " prefix. When reopening, everything up to and including ".
	 * " is removed: "ID No. 123" has ". " at index 5, so substring(7) gives "123".
	 */
	private void showIdDialog(BizCardTemplate.Layer layer) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_details);
		dialog.setTitle("Enter ID No.");

		final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
		if (txtId.equalsIgnoreCase("")) {
			edittext.setHint(getResources().getString(R.string.biz_card_id));
		} else {
			// show the entered number without the "ID No. " prefix
			edittext.setText(txtId.substring(txtId.indexOf(". ") + 2));
		}

		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txtId = "ID No. " + edittext.getText().toString();
				// Updates the on-screen view at once, if built; txtId is what apply and later
				// previews use.
				if (tvId != null) {
					tvId.setText(txtId);
				}
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Runs for OK, Cancel and back alike, so the tab highlight is cleared and the keyboard
		// hidden however the dialog closes.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});

		dialog.show();
	}

	/**
	 * Edits the address as three lines joined with newlines, the same format as the placeholder in
	 * getViewFromLayer and the ADR entry in getVCardText.
	 */
	private void showAddressDialog(BizCardTemplate.Layer layer) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_address);
		dialog.setTitle(getString(R.string.biz_card_address1).replace("1", ""));

		final EditText add1 = (EditText) dialog.findViewById(R.id.ed_add1);
		final EditText add2 = (EditText) dialog.findViewById(R.id.ed_add2);
		final EditText add3 = (EditText) dialog.findViewById(R.id.ed_add3);

		if (txtAddress.equalsIgnoreCase("")) {
			add1.setHint(getResources().getString(R.string.biz_card_address1));
			add2.setHint(getResources().getString(R.string.biz_card_address2));
			add3.setHint(getResources().getString(R.string.biz_card_pincode));
		} else {
			// A limit of -1 keeps trailing empty strings, so "Street\n\n" still splits into three
			// parts and adds[2] exists.
			String adds[] = txtAddress.split("\n", -1);
			add1.setText(adds[0]);
			add2.setText(adds[1]);
			add3.setText(adds[2]);
		}

		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txtAddress = add1.getText().toString() + "\n" + add2.getText().toString() + "\n"
						+ add3.getText().toString();
				if (tvAddress != null) {
					tvAddress.setText(txtAddress);
				}
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();

			}
		});

		dialog.show();
	}

	/**
	 * Single-field dialog: OK copies the text into txtCompany and tvCompany, and the dismiss
	 * listener resets the bottom bar and keyboard.
	 */
	private void showCompanyDialog(BizCardTemplate.Layer layer) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_details);
		dialog.setTitle(getString(R.string.biz_card_company));

		final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
		if (txtCompany.equalsIgnoreCase("")) {
			edittext.setHint(getResources().getString(R.string.biz_card_company));
		} else {
			edittext.setText(txtCompany);
		}

		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txtCompany = edittext.getText().toString();
				if (tvCompany != null) {
					tvCompany.setText(txtCompany);
				}
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});

		dialog.show();
	}

	/**
	 * Edits job and department as one string. The separator depends on layer.maxLines: "/" for a
	 * single line and a newline for more, so "Manager/Sales" splits back into "Manager" and
	 * "Sales".
	 */
	private void showJobDialog(BizCardTemplate.Layer layer) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_job);
		dialog.setTitle(getString(R.string.biz_card_job));

		final EditText edJob = (EditText) dialog.findViewById(R.id.ed_job);
		final EditText edDept = (EditText) dialog.findViewById(R.id.ed_dept);

		if (txtJob.equalsIgnoreCase("")) {
			edJob.setHint(getResources().getString(R.string.biz_card_position));
			edDept.setHint(getResources().getString(R.string.biz_card_department));
		} else {
			String splitChar = "";
			if(layer.maxLines == 1){
				splitChar = "/";
			}else{
				splitChar = "\n";
			}
			// split takes a regular expression, but "/" and a newline both match literally. The
			// limit of -1 keeps an empty department after the separator.
			String items[] = txtJob.split(splitChar, -1);
			edJob.setText(items[0]);
			edDept.setText(items[1]);
		}

		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String splitChar = null;
				if(layer.maxLines == 1){
					splitChar = "/";
				}else{
					splitChar = "\n";
				}
				// The separator is chosen again from maxLines so the stored string can be split by
				// the same rule when the dialog reopens.
				txtJob = edJob.getText().toString() + splitChar + edDept.getText().toString();
				if (tvJob != null) {
					tvJob.setText(txtJob);
				}
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});

		dialog.show();
	}

	/**
	 * Single-field dialog for the name. OK writes txtname and tvName; txtname is also used for
	 * both the N and FN lines of the vCard.
	 */
	private void showNameDialog(BizCardTemplate.Layer layer) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_details);
		dialog.setTitle(getString(R.string.biz_card_name));

		final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
		if (txtname.equalsIgnoreCase("")) {
			edittext.setHint(getResources().getString(R.string.biz_card_name));
		} else {
			edittext.setText(txtname);
		}

		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txtname = edittext.getText().toString();
				if (tvName != null) {
					tvName.setText(txtname);
				}
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});

		dialog.show();
	}

	/**
	 * Single-field dialog: OK writes txtPhone and tvPhone. getVCardText uses the value only for
	 * templateType 0.
	 */
	private void showPhoneDialog(BizCardTemplate.Layer layer) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_details);
		dialog.setTitle(getString(R.string.biz_card_phone));

		final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
		if (txtPhone.equalsIgnoreCase("")) {
			edittext.setHint(getResources().getString(R.string.biz_card_phone));
		} else {
			edittext.setText(txtPhone);
		}

		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txtPhone = edittext.getText().toString();
				if (tvPhone != null) {
					tvPhone.setText(txtPhone);
				}
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});

		dialog.show();
	}

	/**
	 * Single-field dialog: OK writes txtEmail and tvEmail, with the same dismiss handling as the
	 * other dialogs.
	 */
	private void showEmailDialog(BizCardTemplate.Layer layer) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_details);
		dialog.setTitle(getString(R.string.biz_card_email));

		final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
		if (txtEmail.equalsIgnoreCase("")) {
			edittext.setHint(getResources().getString(R.string.biz_card_email));
		} else {
			edittext.setText(txtEmail);
		}

		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txtEmail = edittext.getText().toString();
				if (tvEmail != null) {
					tvEmail.setText(txtEmail);
				}
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});

		dialog.show();
	}

	/**
	 * Single-field dialog: OK writes txtWebsite and tvWebsite; the value also becomes the vCard
	 * URL line for templateType 0.
	 */
	private void showWebsiteDialog(BizCardTemplate.Layer layer) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_details);
		dialog.setTitle(getString(R.string.biz_card_website));

		final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
		if (txtWebsite.equalsIgnoreCase("")) {
			edittext.setHint(getResources().getString(R.string.biz_card_website));
		} else {
			edittext.setText(txtWebsite);
		}

		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txtWebsite = edittext.getText().toString();
				if (tvWebsite != null) {
					tvWebsite.setText(txtWebsite);
				}
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});

		dialog.show();
	}
	
	/**
	 * Clears the preview overlays and shows the progress view, then renders on a worker thread.
	 * Layers are rebuilt straight from template coordinates: the ratios are fixed at 1.0, and
	 * boxes start at their top-left corner rather than being centred as in the preview.
	 * MESSAGE_APPLY_FINISHED hands resultFile back.
	 */
	private void apply() {
		mainLayout.removeAllViews();
		progressBar.setVisibility(View.VISIBLE);
		Thread saveImageThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// copy with isMutable true gives an ARGB_8888 bitmap that Canvas can draw
					// into, leaving baseImageBitmap unchanged.
					Bitmap bitmap = Bitmap.createBitmap(baseImageBitmap);
					bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
					Canvas canvas = new Canvas(bitmap);

					int left = bizCardImageView.getLeft();
					int top = bizCardImageView.getTop();
					RelativeLayout rl = new RelativeLayout(BizCardEditActivity.this);
					// The container is never attached to a window, so it is laid out by hand at
					// bitmap size. Each child is measured EXACTLY and laid out explicitly before
					// rl.draw paints them.
					rl.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
					for (BizCardTemplate.Layer layer : selectedTemplate.layerList) {
						if (layer.icon != null) {
							double ratioWidth = 1.0;
							double ratioHeight = 1.0;

							int iconLeft = (int) ((layer.iconTopLeftX) * ratioWidth);
							int iconTop = (int) ((layer.iconTopLeftY) * ratioHeight);
							int iconRelativeWidth = (int) (layer.iconWidth * ratioWidth);
							int iconRelativeHeight = (int) (layer.iconHeight * ratioHeight);
							ImageView imageView = new ImageView(BizCardEditActivity.this);
							// Barcode icons are not decoded, so that ImageView stays empty in the
							// output.
							if (layer.type != BizCardLayerType.barcode.getValue()) {
								Uri source = Uri.fromFile(new File(layer.icon));
								FileInputStream iconStream = new FileInputStream(source.getPath());
								imageView.setImageBitmap(BitmapFactory.decodeStream(iconStream));
								iconStream.close();
							}
							imageView.measure(View.MeasureSpec.makeMeasureSpec(iconRelativeWidth, View.MeasureSpec.EXACTLY),
									View.MeasureSpec.makeMeasureSpec(iconRelativeHeight, View.MeasureSpec.EXACTLY));
							imageView.layout(iconLeft, iconTop, iconLeft + iconRelativeWidth, iconTop + iconRelativeHeight);
							rl.addView(imageView);
						}

						if (layer.layerWidth != 0) {
							double ratioWidth = 1.0;
							double ratioHeight = 1.0;
							int layerLeft = (int) ((layer.layerTopLeftX) * ratioWidth);
							int layerTop = (int) ((layer.layerTopLeftY) * ratioHeight);
							int layerRelativeWidth = (int) (layer.layerWidth * ratioWidth);
							int layerRelativeHeight = (int) (layer.layerHeight * ratioHeight);
							
							// The template height is passed here, so text sizes are computed for
							// output pixels instead of preview pixels. This also replaces the tv
							// fields.
							View v = getViewFromLayer(layer, (int)layer.layerHeight);
							// The picture is drawn with a fresh ZoomableImageView. It reuses the
							// on-screen view's matrix, scaled by template size over on-screen
							// size: a 300 px wide box shown 150 px wide scales by 2.
							if(v instanceof ZoomableImageView) {
								ZoomableImageView zImage = new ZoomableImageView(BizCardEditActivity.this);
								zImage.measure(layerRelativeWidth, layerRelativeHeight);
								zImage.layout(layerLeft, layerTop,layerLeft+layerRelativeWidth,
										layerTop+layerRelativeHeight);
								zImage.setImageBitmap(originalBitmap);
								
								Matrix zoomableImageMatrix = ((ZoomableImageView) v).getMatrix();
								zoomableImageMatrix.postScale((float)(layer.layerWidth/pictureImageView.getWidth()),
										(float)(layer.layerHeight/pictureImageView.getHeight()));
								zImage.setMatrix(zoomableImageMatrix);
								rl.addView(zImage);
								continue;
							}
							v.measure(View.MeasureSpec.makeMeasureSpec(layerRelativeWidth, View.MeasureSpec.EXACTLY),
									View.MeasureSpec.makeMeasureSpec(layerRelativeHeight, View.MeasureSpec.EXACTLY));
							v.layout(layerLeft, layerTop, layerLeft + layerRelativeWidth, layerTop + layerRelativeHeight);
							rl.addView(v);
						}
					}
					// All children are painted onto the copied base bitmap in one pass, then
					// detached from the temporary container.
					rl.draw(canvas);
					rl.removeAllViews();
					// The PNG goes to a temp preview path from Utils at quality 100, which PNG
					// ignores because it is lossless.
					resultFile = Utils.getTempPreviewFilePath(BizCardEditActivity.this);
					FileOutputStream out = new FileOutputStream(resultFile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					handler.sendEmptyMessage(MESSAGE_APPLY_FINISHED);
				} catch (Exception e) {
					// Rendering or writing failed, so the caller gets the failure code instead of
					// a missing or partial card.
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		});
		saveImageThread.start();

	}

	/**
	 * Converts pixels to sp and shrinks the result by 10%. 60 px at scaledDensity 3 gives 60 / 3 ×
	 * 0.9 = 18.
	 */
	public static float pixelsToSp(Context context, float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return (float) (px / scaledDensity * 0.9);
	}

	/**
	 * SHOW_FORCED keeps the keyboard up until it is explicitly hidden. Dialog dismissal does that
	 * through hideKeyboard.
	 */
	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Sets the window's soft input mode to always hidden instead of dismissing a keyboard through
	 * InputMethodManager.
	 */
	public void hideKeyboard() {
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Encodes getVCardText() as a 400-pixel QR code through QRCodeEncoder. It returns null if
	 * encoding throws WriterException.
	 */
	public Bitmap generateQrCode() {
		QRCodeEncoder qrCodeEncoder;
		String vcardStr = getVCardText();

		// generate QR code
		qrCodeEncoder = new QRCodeEncoder(vcardStr, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 400);
		Bitmap bitmap = null;
		try {
			bitmap = qrCodeEncoder.encodeAsBitmap();
		} catch (WriterException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * textAlignment 0 aligns left and any other value aligns right; both are centred vertically in
	 * the layer box.
	 */
	public int getGravityFromLayer(BizCardTemplate.Layer layer) {

		int gravity = 0;
		if (layer.textAlignment == 0) {
			gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		} else {
			gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		}

		return gravity;
	}

	/**
	 * Resets every LinearLayout tab to the bar colour, undoing setSelection.
	 */
	public void clearSelection() {
		for (int i = 0; i < bottomBarLayout.getChildCount(); i++) {
			if (bottomBarLayout.getChildAt(i) instanceof LinearLayout) {
				bottomBarLayout.getChildAt(i).setBackgroundColor(
						getResources().getColor(R.color.color_bottom_bar));
			}
		}
	}

	public void setSelection(View v) {
		v.setBackgroundColor(Color.GRAY);
	}
	
	/**
	 * Builds a vCard 3.0 text with CRLF line endings from the entered fields. Name, company and
	 * job are always included; phone, address, email and URL only when templateType is 0. The
	 * three address lines fill the third, fourth and fifth ADR components, after two empty ones.
	 */
	public String getVCardText() {
		StringBuilder str = new StringBuilder();
		str.append("BEGIN:VCARD\r\n");
		str.append("VERSION:3.0\r\n");
		str.append("N:" + txtname + "\r\n");
		str.append("FN:"+txtname+"\r\n");
		str.append("ORG:" + txtCompany + "\r\n");
		str.append("TITLE:" + txtJob+"\r\n");

		if (selectedTemplate.templateType == 0) {
			str.append("TEL;TYPE=WORK,VOICE:" + txtPhone + "\r\n");
			if (!txtAddress.equalsIgnoreCase("")) {
				// Split with -1 so the three address parts exist even when the last lines are
				// empty. This is guarded by the non-empty check because an empty txtAddress would
				// split into a single element.
				String adds[] = txtAddress.split("\n", -1);
				str.append("ADR;TYPE=WORK:;;" + adds[0] + ";" + adds[1] + ";" + adds[2] + "\r\n");
			}

			str.append("EMAIL;TYPE=WORK,INTERNET:" + txtEmail + "\r\n");
			str.append("URL;TYPE=WORK,INTERNET:" + txtWebsite + "\r\n");
		}

		str.append("END:VCARD\r\n");
		return str.toString();
	}

}
