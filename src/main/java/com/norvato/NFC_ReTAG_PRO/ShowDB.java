/*
 * Shows rows from a CursorLoader over listUri, binding _id plus the listColumns columns to a
 * two-line item. listUri, listColumns, editorIntent and deleteEntry are hooks that ShowTemplate
 * overrides to reuse the loader, menus and clicks unchanged. The loader restarts on each resume
 * and after each delete. Editing passes the row id to the editor as the "_id" extra. The database
 * adapter stays open from onCreate to onDestroy so that deletes can use it.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Lists the stored tags and triggers. A click opens the tag in its editor, the context menu edits
 * or deletes it, and the add action opens the editor for a new manual tag.
 */
public class ShowDB extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Menu.FIRST is 1, so the add item never clashes with the context items 2 and 3.
	 */
	private static final int MENU_ADD = Menu.FIRST;
	private static final int MENU_EDIT = 2;
	private static final int MENU_DELETE = 3;

	/**
	 * Package-private so a subclass's deleteEntry can reach it.
	 */
	TAGDBAdapter dbAdapter;
	private ReTag_Alerts alerts;
	private SimpleCursorAdapter adapter;
	ListView listView;

	Uri listUri() {
		return TagDB_Provider.tagTableUri;
	}

	/**
	 * The first column goes to text1 and the second to text2 of each row.
	 */
	String[] listColumns() {
		return new String[] { "title", "uid" };
	}

	/**
	 * The editor of a row; without an id it makes a new entry.
	 */
	Intent editorIntent() {
		// Ice Cream Sandwich and later get TagEdit, older releases TagEdit_GB.
		return new Intent(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? TagEdit.class : TagEdit_GB.class);
	}

	void deleteEntry(long rowId) {
		dbAdapter.deleteTag(rowId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();
		alerts = new ReTag_Alerts(this);

		listView = new ListView(this);
		setContentView(listView);
		// No cursor yet; onLoadFinished supplies it. Arrays.copyOf cuts the view ids to the column
		// count, so a single column binds only to text1.
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null, listColumns(),
				Arrays.copyOf(new int[] { android.R.id.text1, android.R.id.text2 }, listColumns().length), 0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new EntryClickListener(this));
		// Registering for the context menu gives the long-press Edit and Delete items.
		registerForContextMenu(listView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Entries change in the editors, so the list is loaded again whenever it shows.
		getSupportLoaderManager().restartLoader(1, null, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbAdapter.close();
	}

	void openEditor(long rowId) {
		Intent intent = editorIntent();
		intent.putExtra("_id", rowId);
		startActivity(intent);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// CursorAdapter needs an "_id" column, so it goes first and the listed columns follow. For
		// ["title", "uid"] this gives ["_id", "title", "uid"].
		String[] projection = new String[listColumns().length + 1];
		projection[0] = "_id";
		System.arraycopy(listColumns(), 0, projection, 1, listColumns().length);
		// No selection or sort order, so every row of listUri shows in the provider's default
		// order.
		return new CursorLoader(this, listUri(), projection, null, null, null);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the old cursor; the loader that produced it does.
		adapter.swapCursor(cursor);
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_EDIT, 0, R.string.menu_edit);
		menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The adapter's item id is the row's "_id", so it serves directly as the database row id.
		long rowId = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
		switch (item.getItemId()) {
		case MENU_EDIT:
			openEditor(rowId);
			return true;
		case MENU_DELETE:
			deleteEntry(rowId);
			// The list is not notified by the delete, so the loader restarts to drop the row.
			getSupportLoaderManager().restartLoader(1, null, this);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The add item is always shown as an action; the inflated menu items follow it.
		menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.alert_dialog_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		getMenuInflater().inflate(R.menu.menu_button_menu_pro, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Add is handled here; every other item goes to the shared menu handling in alerts.
		if (item.getItemId() == MENU_ADD) {
			startActivity(editorIntent());
			return true;
		}
		alerts.handleMenuItem(this, featureId, item);
		return super.onMenuItemSelected(featureId, item);
	}

	static class EntryClickListener implements AdapterView.OnItemClickListener {
		private final ShowDB activity;

		EntryClickListener(ShowDB activity) {
			this.activity = activity;
		}

		/**
		 * id is the row's "_id", the same value the context menu uses.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			activity.openEditor(id);
		}
	}
}
