/*
 * Supplies one grid cell per entry of the collage list it is given, reading that list without
 * keeping its own copy. Each cell loads the collage's icon from its file path and shows the title
 * in Roboto Light with a fixed colour. It then sizes the container, image, label and spacer from
 * the grid's column width, so cells grow with the screen. Icons wider than tall use a width-based
 * box, and the rest use a taller height-based box.
 */
package com.calravio.pickit.preview.edit.collage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravio.pickit.R;

import java.util.List;

public class GridIdProofAdapter extends BaseAdapter {
	public static Collage selectedCollage;

	int width, height;

	private Activity activity;

	/**
	 * The inflater of this adapter's own activity.
	 */
	private LayoutInflater inflater = null;

	List<Collage> collages;

	int currentSelected = 0;

	public GridIdProofAdapter(Activity a, List<Collage> collages) {
		this.activity = a;
		this.collages = collages;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		this.width = dm.widthPixels;
		this.height = dm.heightPixels;
	}

	@Override
	public int getCount() {
		return collages.size();
	}

	@Override
	public Collage getItem(int i) {
		return collages.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids follow list order rather than identifying a
		// collage.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		Log.d("test", "#############" + position);

		if (convertView == null) {
			// Recycled cells are reused as they are; only a fresh cell is inflated.
			vi = inflater.inflate(R.layout.idproof_gridsingle_element, null);
		}

		final GridViewHolder holder = new GridViewHolder();

		holder.idProofPhotoName = (TextView) vi.findViewById(R.id.IdProofName);
		holder.idProofPhoto = (ImageView) vi.findViewById(R.id.IdProofSample);
		holder.layout = (LinearLayout) vi.findViewById(R.id.container);
		holder.dummy = vi.findViewById(R.id.dummy);
		// The icon is decoded from its file each time a cell is bound; a missing or unreadable
		// file gives null, which leaves the image empty and takes the height-based box.
		Drawable drawable = Drawable.createFromPath(collages
				.get(position).iconPush);
		holder.idProofPhoto.setImageDrawable(drawable);

		holder.idProofPhotoName.setTypeface(Typeface.createFromAsset(
				activity.getAssets(), "fonts/Roboto-Light.ttf"));
		holder.idProofPhotoName.setTextColor(activity.getResources().getColor(
				R.color.idphototext));

		holder.idProofPhotoName.setText(collages.get(position).title);

		int mWidth = ((GridView) parent).getColumnWidth();
		int mHeight;

		// Worked example for a 336 px column: mWidth 200 and mHeight 235, scaled sizes 260 and
		// 305, giving campadding 26, campaddingP 28, gridheight 33 and gridheightP 33.
		mWidth = (int) (mWidth / 1.68);
		mHeight = (int) (mWidth / 0.85);

		// padding and label heights are derived from the enlarged sizes
		int scaledWidth = (int) (mWidth * 1.3);
		int scaledHeight = (int) (mHeight * 1.3);

		int campadding = (int) (scaledWidth * 0.1);
		int campaddingP = (int) (scaledHeight * 0.094);
		int gridheight = (int) (scaledWidth * 0.13);
		int gridheightP = (int) (scaledHeight * 0.11);

		// Wider-than-tall icons keep the width-based sizes; otherwise the height-based set
		// replaces all three. In the example the container is 200+26+33=259 px for a landscape
		// icon and 235+28+33=296 px for a portrait one.
		if (drawable != null && drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight()) {

			holder.idProofPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			holder.idProofPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mWidth = mHeight;
			campadding = campaddingP;
			gridheight = gridheightP;
		}
		ViewGroup.LayoutParams ll = holder.layout.getLayoutParams();

		// The container stacks image, label and spacer, so its height is the sum of the three.
		ll.height = (mWidth) + campadding + gridheight;

		ll = holder.idProofPhoto.getLayoutParams();

		ll.height = (mWidth);
		ll = holder.idProofPhotoName.getLayoutParams();
		ll.height = (gridheight);

		ll = holder.dummy.getLayoutParams();
		ll.height = campadding;

		 // Text fills 80% of the label height; gridheight is in pixels, so dividing by
		 // scaledDensity converts it to sp, e.g. 33 px at density 2 gives 13.2 sp.
		 holder.idProofPhotoName.setTextSize((float) ((gridheight * 0.8) /
		 activity.getResources().getDisplayMetrics().scaledDensity) );

		return vi;
	}

	public int dpToPixels(int dp) {
		float d = activity.getResources().getDisplayMetrics().density;
		Log.d("test", "Density : "
				+ activity.getResources().getDisplayMetrics().density
				+ " DensityDPI : "
				+ activity.getResources().getDisplayMetrics().densityDpi);
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives
		// 4.5+0.5, so 5 px.
		return (int) (dp * d + 0.5f);
	}

	/**
	 * A new holder is created on every getView call rather than stored on the view.
	 */
	protected class GridViewHolder {
		public ImageView idProofPhoto;
		public TextView idProofPhotoName;
		public LinearLayout layout;
		public View dummy;
	}
}
