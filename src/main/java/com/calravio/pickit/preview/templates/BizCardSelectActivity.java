/*
 * The grid of the business-card templates cached by the app; it works as GreetingSelectActivity
 * and opens BizCardEditActivity.
 */
package com.calravio.pickit.preview.templates;

import com.calravio.pickit.R;

import java.util.ArrayList;
import java.util.List;

public class BizCardSelectActivity extends GreetingSelectActivity {
	/** Set just before the editor is launched, which reads it. */
	public static BizCardTemplate selectedTemplate;

	List<BizCardTemplate> bizCardTemplates = new ArrayList<BizCardTemplate>();

	@Override
	int titleText() {
		return R.string.biz_cards;
	}

	@Override
	boolean loadTemplates() {
		if (!BizCardTemplate.readFromJSON(this, bizCardTemplates, getCacheDir() + "/bizcard/bizcard.json")) {
			return false;
		}
		for (BizCardTemplate template : bizCardTemplates) {
			addCell(template.icon, template.title);
		}
		return true;
	}

	@Override
	void select(int position) {
		selectedTemplate = bizCardTemplates.get(position);
	}

	@Override
	Class<?> editorClass() {
		return BizCardEditActivity.class;
	}
}
