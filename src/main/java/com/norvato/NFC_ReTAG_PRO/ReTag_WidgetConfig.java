/*
 * Lets the user pick a stored tag for a new home-screen widget, saves the pick as the widget's row
 * and draws the widget at once. The result stays cancelled unless a tag is picked.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The widget's configure screen: the picked tag becomes the widget's row, which
 * ReTag_WidgetProvider shows and whose click runs the tag. Leaving without a pick cancels the
 * widget.
 */
public class ReTag_WidgetConfig extends ListActivity {

	private int appWidgetId;
	private String[] uids;
	private String[] titles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cancelled result comes first, so backing out at any point tells the widget host to
		// drop the widget.
		setResult(RESULT_CANCELED);
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// uids and titles are parallel arrays filled in cursor order, so a list position indexes
		// both.
		Cursor c = getContentResolver().query(TagDB_Provider.tagTableUri, new String[] { "uid", "title" }, null, null, null);
		uids = new String[c.getCount()];
		titles = new String[c.getCount()];
		for (int i = 0; i < uids.length; i++) {
			c.moveToPosition(i);
			uids[i] = c.getString(0);
			titles[i] = c.getString(1);
		}
		c.close();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		TAGDBAdapter dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();
		dbAdapter.insertWidget(appWidgetId, uids[position], titles[position], "FFFFFF", "255", "");
		dbAdapter.close();
		// The host sends no update after a configure screen finishes, so the widget is drawn here
		// for its first time.
		new ReTag_WidgetProvider().onUpdate(this, AppWidgetManager.getInstance(this), new int[] { appWidgetId });
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		finish();
	}
}
