package com.norvato.NFC_ReTAG_PRO;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Show Log class
 * shows log View and its content
 */
public class Show_Log extends android.support.v4.app.FragmentActivity 
	implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {
	private android.support.v4.widget.SimpleCursorAdapter adapter;
	private ListView listView;
	private ReTag_Alerts alerts;
	
	/**
	 * Override Display Text for TextViews
	 * called inside CursorAdapter
	 * overrides display text for some TextViews
	 * used for display translations after language change
	 * 
	 * @param displayedView	current TextView
	 * @param inText	current text for TextView
	 * @return	displayed text on View
	 */
	private String displayText(TextView displayedView, String inText) 
	{
		String outText;
		
		outText = inText;
		// Only the name and UID views are rewritten, and every other view shows its column text
		// unchanged. A null text also passes through, since only an empty string matches. For
		// example, an empty title shows "N/A".
		switch(displayedView.getId()) {
			case R.id.log_tag_name:  {
				outText = ("".equals(inText) ? "N/A" : inText);
	        } break;
			case R.id.log_tag_uid: {
				// The fallback is read from resources on each call, so it follows the current
				// language.
				outText = ("".equals(inText) ? getString(R.string.act_tag_beam_or_deleted) : inText);
			} break;
		}
        return outText;
	}
	
	private void bindLogList() {
		// Ensure a loader is initialized and active. If the loader doesn't
		// already exist,
		// one is created and(if the activity/fragment is currently started) starts
		// the loader. Otherwise the last created
		// loader is re-used.
		getSupportLoaderManager().initLoader(1,null,this);

		// Columns and views pair by position: the i-th column fills the i-th view. Both arrays
		// need the same length and order, and every column named here must also be in the loader
		// projection.
		String[] uiBindFrom = { "log_timestamp", "title", "log_cycle", "uid" };
		int[] uiBindTo = { R.id.log_tag_time, R.id.log_tag_name,
				R.id.log_tag_cycle, R.id.log_tag_uid };
		// Create an adapter for the Cursor
		// flag 2: register a content observer on the cursor

		adapter =
				new LogCursorAdapter(this, this,
						R.layout.log_row, null, uiBindFrom, uiBindTo, 2);
		// Bind the data to the ListView
		listView.setAdapter(adapter);

	} // bind log list

	/**
	 * Loader callback: creates the cursor loader for the log list
	 */
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		android.support.v4.content.CursorLoader cLoader = null;
		// Only loader id 1 is known, and any other id yields null.
		switch (loaderId)
		{
			case 1: {
				Uri queryUri = Uri.withAppendedPath(TagDB_Provider.logTableUri, "");
				// The aliases follow the provider's log query, in which a is the log table and b
				// the tag table, so "b._id" is the tag table's row id.
				String[] queryProj = new String[] {"b._id", "log_timestamp", "title", "log_cycle","uid"};
				cLoader = new android.support.v4.content.CursorLoader(getBaseContext(),
						queryUri, queryProj, null, null, null);
			} 
				break;
		}
		
		return cLoader;
	}

	/**
	 * Loader callback: loader reset, removes the cursor from the adapter
	 */
	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        int loaderId = loader.getId();
                switch (loaderId) {
        case 1:
                // Loader reset, so we can clear out our members.
                        adapter.swapCursor(null);
        } 
	}
	
	/**
	 * Called from the load-finished callback. The empty view is set only when loader 1 returns no
	 * rows, and any other loader id clears it.
	 */
	public void swapCursor(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		int loaderId = loader.getId();
		
		switch (loaderId) {
		case 1:   
			adapter.swapCursor(cursor);
			// The flow of calls to an activity's loader happens automatically. 
			// At some point after the loader finishes retrieving data,
			// the LoaderManager invokes the onLoadFinished() callback
			if (adapter.getCount() == 0)
				listView.setEmptyView(findViewById(android.R.id.empty));
			else
				listView.setEmptyView(null);
			break;
		default: listView.setEmptyView(null);
				break;
		}
	}	

	/**
	 * Loader callback: load finished
	 * This method is called after a new Cursor from a Loader was generated.
	 *  The UI List will be rebuild with new data and is notified of 
	 *  that change.
	 */
	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor loadedObject) {
	      swapCursor(loader, loadedObject);
	}
	
	/**
	 * On Configuration Changed listener
	 * forces Portrait orientation
	 * 
	 * @param newConfig new configuration
	 * 
	 */
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
	  super.onConfigurationChanged(newConfig);
	  // Requested again on every configuration change, so the screen goes back to portrait even if
	  // it is rotated while the log is open.
	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	} 	

	
	
	/**
	 * Called on Show Log creation
	 *  sets the layout, the list click listener and the action bar,
	 *  then binds the log list
	 *  
	 *  @param savedInstanceState	, saved instance
	 *  
	 */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_log);
		alerts = new ReTag_Alerts(this);
        
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(new LogItemClickListener(this));

        //Displays the up arrow in the action bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(false);
			}
        // Must run after listView is assigned, since it sets the adapter on it.
        bindLogList();
    } // onCreate


    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_button_log, menu);
	    return true;
	    
	    } // onCreateOptionsMenu
	
	   @Override
	protected void onDestroy() {
	super.onDestroy();

	} // onDestroy
	
	/**
	 * On menu item selection
	 * call to function for handling the different menu items
	 * and sub menu items
	 * 
	 *     @param fId	feature id
	 *     @param mItem	selected menu item
	 */
    @Override
	public boolean onMenuItemSelected(int fId, MenuItem mItem) {
       // The alerts handler's result is ignored, and the default result is always returned.
       alerts.handleMenuItem(this, fId, mItem);
	   return super.onMenuItemSelected(fId, mItem);

	    } // onMenuItemSelected  	
	
	/**
	 * called when Activity gets paused
	 * 
	 */
	
	@Override
	public void onPause() {
		super.onPause();
        } // onPause

	/**
	 * called when Activity gets resumed
	 * 
	 */

	@Override
	protected void onResume() {
	  super.onResume();
        // Uses the same loader id 1 and callback object as bindLogList.
        getSupportLoaderManager().restartLoader(1, null, this);
	} // onResume 
	
	/**
	 * called on startup
	 * 
	 */

	@Override
	protected void onStart() {
	  super.onStart();
	} // onStart

	/**
	 * Shows the log row texts through displayText.
	 */
	static class LogCursorAdapter extends android.support.v4.widget.SimpleCursorAdapter {
		private final Show_Log owner;

		LogCursorAdapter(Show_Log owner, Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			this.owner = owner;
		}

		@Override
		public void setViewText(TextView v, String text) {
			v.setText(owner.displayText(v, text));
		}
	}

	/**
	 * Opens the scanned tag in the editor; the row id is the tag's, 0 for a deleted tag.
	 */
	static class LogItemClickListener implements AdapterView.OnItemClickListener {
		private final Show_Log activity;

		LogItemClickListener(Show_Log activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (id > 0) {
				Intent intent = new Intent(activity, TagEdit.class);
				intent.putExtra("_id", id);
				activity.startActivity(intent);
			}
		}
	}
} // Show_Log
