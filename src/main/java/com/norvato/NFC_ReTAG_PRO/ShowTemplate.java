/*
 * Overrides the list source, columns, editor and delete of ShowDB so its loader, menus and clicks
 * work on template rows.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.content.Intent;
import android.net.Uri;

/**
 * Lists the stored templates, as ShowDB lists the tags.
 */
public class ShowTemplate extends ShowDB {

	@Override
	Uri listUri() {
		return TagDB_Provider.templateTableUri;
	}

	@Override
	String[] listColumns() {
		// A single column, so each row shows only text1.
		return new String[] { "template_name" };
	}

	@Override
	Intent editorIntent() {
		return new Intent(this, TemplateEdit.class);
	}

	@Override
	void deleteEntry(long rowId) {
		dbAdapter.deleteTemplate(rowId);
	}
}
