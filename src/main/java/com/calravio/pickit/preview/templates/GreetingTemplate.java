/*
 * Parses greeting-card templates from a JSON file whose "templates" array describes each card's
 * title, icon, base image, overlay and one photo layer. Image names are resolved against the
 * folder that contains the JSON file. Each layer's tilt is derived from its bottom edge.
 * readFromJSON appends to the caller's list and returns false for a null path or when the file as
 * a whole cannot be opened or parsed.
 */
package com.calravio.pickit.preview.templates;

import android.content.Context;
import android.util.Log;

import com.calravio.pickit.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GreetingTemplate {

	String title;
	String icon;
	String baseImage;
	double width;
	double height;

	String overlayImage;
	double overlayWidth;
	double overlayHeight;
	double overlayTopLeftX;
	double overlayTopLeftY;

	Layer layer;

	/**
	 * Holds the photo area's four corners, size, border and derived angle, in the units the JSON
	 * uses.
	 */
	class Layer {
		double layerWidth;
		double layerHeight;
		double layerAngle;
		double layerTopLeftX;
		double layerTopLeftY;
		double layerTopRightX;
		double layerTopRightY;
		double layerBottomLeftX;
		double layerBottomLeftY;
		double layerBottomRightX;
		double layerBottomRightY;

		double borderWidth;
		String borderColor;
	}

	/**
	 * Each template's keys are read inside their own try. A missing or mistyped key stops filling
	 * that template, but the partly filled template is still added, so the other entries are kept
	 * and the result stays true.
	 */
	public static boolean readFromJSON(Context context,
			List<GreetingTemplate> templates, String jsonfile) {

		if (jsonfile == null) {
			return false;
		}

		try {
			File file = new File(jsonfile);
			File templateRootFolder = file.getParentFile();
			FileInputStream fis = new FileInputStream(jsonfile);
			String s1 = Utils.getStringFromStream(fis);
			Log.d("test", s1);
			JSONObject rootobj = new JSONObject(s1);
			JSONArray templatesArray = rootobj.getJSONArray("templates");

			for (int i = 0; i < templatesArray.length(); i++) {
				JSONObject templateObj = templatesArray.getJSONObject(i);

				GreetingTemplate template = new GreetingTemplate();
				try {
					template.title = templateObj.getString("title");
					String iconName = templateObj.getString("icon");
					template.icon = templateRootFolder + File.separator
							+ iconName;

					String baseimage = templateObj.getString("baseimage");
					// The base image name is stored without an extension, so .png is appended; the
					// icon and overlay names are used as written.
					template.baseImage = templateRootFolder + File.separator
							+ baseimage + ".png";

					template.width = templateObj.getDouble("width");
					template.height = templateObj.getDouble("height");

					template.overlayImage = templateRootFolder
							+ File.separator
							+ templateObj.getString("overlayimage");

					template.overlayWidth = templateObj
							.getDouble("OverlayWidth");
					template.overlayHeight = templateObj
							.getDouble("OverlayHeight");
					template.overlayTopLeftX = templateObj
							.getDouble("OverlayTopLeftX");
					template.overlayTopLeftY = templateObj
							.getDouble("OverlayTopLeftY");

					JSONArray layerArray = templateObj.getJSONArray("layer");

					Layer l = template.new Layer();

					// Only the first element of the layer array is read; any further elements are
					// ignored.
					l.layerWidth = layerArray.getJSONObject(0).getDouble(
							"layerwidth");
					l.layerHeight = layerArray.getJSONObject(0).getDouble(
							"layerheight");
					l.layerTopLeftX = layerArray.getJSONObject(0).getDouble(
							"layertopleftx");
					l.layerTopLeftY = layerArray.getJSONObject(0).getDouble(
							"layertoplefty");

					l.layerTopRightX = layerArray.getJSONObject(0).getDouble(
							"layertoprightx");
					l.layerTopRightY = layerArray.getJSONObject(0).getDouble(
							"layertoprighty");
					l.layerBottomLeftX = layerArray.getJSONObject(0).getDouble(
							"layerbottomleftx");
					l.layerBottomLeftY = layerArray.getJSONObject(0).getDouble(
							"layerbottomlefty");

					l.layerBottomRightX = layerArray.getJSONObject(0).getDouble(
							"layerbottomrightx");
					l.layerBottomRightY = layerArray.getJSONObject(0).getDouble(
							"layerbottomrighty");

					l.borderWidth = layerArray.getJSONObject(0).getDouble(
							"borderwidth");
					l.borderColor = layerArray.getJSONObject(0).getString(
							"bordercolor");

					// try to calculate the angle of this layer
					int ax, ay, bx, by;

					// Coordinate differences are truncated to int before the angle is computed.
					ax = (int) (l.layerBottomRightX - l.layerBottomLeftX);
					ay = (int) (l.layerBottomRightY - l.layerBottomLeftY);

					bx = (int) (l.layerBottomRightX - l.layerBottomLeftX);
					by = 0;

					// The dot product of the bottom edge with its own horizontal projection gives
					// cos = |dx| / edge length, so acos yields a tilt between 0 and 90 degrees.
					// For example, bottom-left (0,10) and bottom-right (10,0) give 100/(14.14*10)
					// = 0.707, which is 45 degrees.
					double angle = 0.0;
					double dp = ax * bx + ay * by;
					double la = Math.sqrt(ax * ax + ay * ay);
					double lb = Math.sqrt(bx * bx + by * by);

					angle = dp / (la * lb);
					angle = Math.acos(angle);
					angle = (angle * 180) / Math.PI;

					// acos gives no sign, so the angle is negated when the bottom-left y exceeds
					// the bottom-right y; the example becomes -45.
					if (l.layerBottomLeftY > l.layerBottomRightY) {
						angle = -angle;
					}

					l.layerAngle = angle;
					template.layer = l;

				} catch (JSONException e) {

				}
				templates.add(template);
			}
			// True even when some templates were only partly filled.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
