/*
 * One collage layout read from a JSON file whose "collages" array gives each layout's title, icon,
 * size and frames. Image names are resolved against the folder that contains the JSON file.
 */
package com.calravio.pickit.preview.edit.collage;

import android.content.Context;
import android.graphics.Rect;

import com.calravio.pickit.common.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class Collage {
	String title;
	String iconPush;
	int width;
	int height;
	/** The photo frames, in the layout's pixels. */
	List<Rect> frames = new ArrayList<Rect>();

	/**
	 * Appends the file's layouts to the caller's list; false for a null path or when the file
	 * can't be opened or parsed.
	 */
	public static boolean readFromJSON(Context context, List<Collage> collages, String jsonfile) {
		if (jsonfile == null) {
			return false;
		}
		try {
			File folder = new File(jsonfile).getParentFile();
			JSONArray collagesArray = new JSONObject(Utils.getStringFromStream(
					new FileInputStream(jsonfile))).getJSONArray("collages");
			for (int i = 0; i < collagesArray.length(); i++) {
				JSONObject collageObj = collagesArray.getJSONObject(i);
				Collage collage = new Collage();
				collage.title = collageObj.getString("title");
				collage.iconPush = folder + File.separator + collageObj.getString("icon");
				collage.width = collageObj.getInt("width");
				collage.height = collageObj.getInt("height");
				JSONArray framesArray = collageObj.getJSONArray("frames");
				for (int j = 0; j < framesArray.length(); j++) {
					JSONObject frame = framesArray.getJSONObject(j);
					int x = frame.getInt("x");
					int y = frame.getInt("y");
					collage.frames.add(new Rect(x, y, x + frame.getInt("width"), y + frame.getInt("height")));
				}
				collages.add(collage);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
