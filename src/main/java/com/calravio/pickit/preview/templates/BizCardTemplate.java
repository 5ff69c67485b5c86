/*
 * Parses business-card templates from a JSON file whose "templates" array describes each card's
 * title, icon, base image, type and its layers: text fields, a picture and a barcode, each with an
 * optional icon and an optional field box. Image names are resolved against the folder that
 * contains the JSON file, as in GreetingTemplate.
 */
package com.calravio.pickit.preview.templates;

import android.content.Context;

import com.calravio.pickit.common.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class BizCardTemplate {

	String title;
	String icon;
	String baseImage;
	double width;
	double height;
	/** Type 0 cards carry phone, address, e-mail and website in their vCard. */
	int templateType;
	List<Layer> layerList = new ArrayList<Layer>();

	/**
	 * One field of the card, in template pixels. type is a BizCardEditActivity.BizCardLayerType
	 * value. icon is null when the layer has none, and layerWidth is 0 when it has no field box.
	 */
	class Layer {
		int type;

		String icon;
		double iconWidth;
		double iconHeight;
		double iconTopLeftX;
		double iconTopLeftY;
		double iconBottomRightX;
		double iconBottomRightY;

		double layerWidth;
		double layerHeight;
		double layerTopLeftX;
		double layerTopLeftY;
		double layerBottomRightX;
		double layerBottomRightY;
		int maxLines;
		String textColor;
		/** 0 aligns the text left, anything else right. */
		int textAlignment;
	}

	/**
	 * As GreetingTemplate.readFromJSON: a missing or mistyped key stops filling that template, which
	 * is still added; false for a null path or a file that can't be opened or parsed.
	 */
	public static boolean readFromJSON(Context context, List<BizCardTemplate> templates, String jsonfile) {

		if (jsonfile == null) {
			return false;
		}

		try {
			File templateRootFolder = new File(jsonfile).getParentFile();
			JSONArray templatesArray = new JSONObject(Utils.getStringFromStream(
					new FileInputStream(jsonfile))).getJSONArray("templates");

			for (int i = 0; i < templatesArray.length(); i++) {
				JSONObject templateObj = templatesArray.getJSONObject(i);

				BizCardTemplate template = new BizCardTemplate();
				try {
					template.title = templateObj.getString("title");
					template.icon = templateRootFolder + File.separator + templateObj.getString("icon");
					// As for greeting cards, the base image name has no extension.
					template.baseImage = templateRootFolder + File.separator
							+ templateObj.getString("baseimage") + ".png";
					template.width = templateObj.getDouble("width");
					template.height = templateObj.getDouble("height");
					template.templateType = templateObj.getInt("templatetype");

					JSONArray layerArray = templateObj.getJSONArray("layer");
					for (int j = 0; j < layerArray.length(); j++) {
						JSONObject layerObj = layerArray.getJSONObject(j);
						Layer l = template.new Layer();
						l.type = layerObj.getInt("type");

						if (layerObj.has("icon")) {
							l.icon = templateRootFolder + File.separator + layerObj.getString("icon");
							l.iconWidth = layerObj.getDouble("iconwidth");
							l.iconHeight = layerObj.getDouble("iconheight");
							l.iconTopLeftX = layerObj.getDouble("icontopleftx");
							l.iconTopLeftY = layerObj.getDouble("icontoplefty");
							l.iconBottomRightX = layerObj.getDouble("iconbottomrightx");
							l.iconBottomRightY = layerObj.getDouble("iconbottomrighty");
						}

						if (layerObj.has("layerwidth")) {
							l.layerWidth = layerObj.getDouble("layerwidth");
							l.layerHeight = layerObj.getDouble("layerheight");
							l.layerTopLeftX = layerObj.getDouble("layertopleftx");
							l.layerTopLeftY = layerObj.getDouble("layertoplefty");
							l.layerBottomRightX = layerObj.getDouble("layerbottomrightx");
							l.layerBottomRightY = layerObj.getDouble("layerbottomrighty");
							l.maxLines = layerObj.optInt("maxlines", 1);
							l.textColor = layerObj.optString("textcolor", "#000000");
							l.textAlignment = layerObj.optInt("textalignment", 0);
						}
						template.layerList.add(l);
					}
				} catch (JSONException e) {

				}
				templates.add(template);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
