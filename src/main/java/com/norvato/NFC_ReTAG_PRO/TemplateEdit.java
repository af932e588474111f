/*
 * Lets the user name a template and manage the list of activity rows stored under it, keeping both
 * in the database through TAGDBAdapter and the TagDB_Provider URIs. The template id lives in
 * tagId, which starts as null for a new template and gets a value from the first saveTemplate call
 * that inserts a row. onResume opens the database, reloads the name (asking for one when it is
 * blank) and binds a CursorLoader whose rows ActivityCursorAdapter renders through
 * formatParameter. Row clicks, the add button and the context menu all hand off to
 * openActivityList, and the static cycleId is passed along with the ids.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Serves as its own loader callback for the single loader with id 1, which supplies the template's
 * activity rows.
 */
public class TemplateEdit extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	TextView titleText;
	private TextView uidText;
	Long tagId;
	private String uid;
	private Cursor templateCursor;
	private TAGDBAdapter dbAdapter;
	private Button confirmButton;
	private Button addActivityButton;
	private ListView listView;
	public SimpleCursorAdapter adapter;
	AlertDialog dialog;
    /**
     * Static, so the value is shared by every instance; onCreate resets it to 1, and the loader
     * setup methods raise anything below 1 back to 1.
     */
    private static int cycleId;
	private String[] activityOrderNames, mediaButtonNames, onOffToggleNames, ringerNames, displayTimeoutNames, stayOnNames, btDiscoverabilityNames, locationNames;
	/**
	 * Activity codes whose parameter is an index into onOffToggleNames; formatParameter checks
	 * this list only after every explicitly handled code.
	 */
	private int [] onOffParamIds= {20,21,5,6,8,27,22,26,41,46,47};
	Long activityId;
	private AdView adView;
	private PackageManager packageManager;
	private ImageButton editTagButton;
	private LinearLayout cycleLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();
		activityOrderNames = getResources().getStringArray(R.array.activity_order);
		onOffToggleNames = getResources().getStringArray(R.array.onofftoggle);
		ringerNames = getResources().getStringArray(R.array.ringerarray);
		mediaButtonNames = getResources().getStringArray(R.array.mediabuttons);
		displayTimeoutNames = getResources().getStringArray(R.array.display_timeout_array);
		stayOnNames = getResources().getStringArray(R.array.stay_on_array);
		btDiscoverabilityNames = getResources().getStringArray(R.array.bt_discoverability);
		locationNames = getResources().getStringArray(R.array.location_array);
		packageManager = getBaseContext().getPackageManager();
		setContentView(R.layout.tag_edit);
		setTitle(R.string.template_activity);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(new ActivityItemClickListener(this));		
		titleText = (TextView) findViewById(R.id.title);
		uidText = (TextView) findViewById(R.id.uid);
		cycleLayout = (LinearLayout) findViewById(R.id.cyclelayout);
		confirmButton = (Button) findViewById(R.id.confirm);
		addActivityButton = (Button) findViewById(R.id.add_activity);
		editTagButton = (ImageButton) findViewById(R.id.edit_tag);
		uidText.setEnabled(false);
		titleText.setEnabled(false);
		cycleLayout.setVisibility(View.GONE);
		cycleId = 1;
		// A saved tagId takes priority; uid is restored only when no tagId was saved.
		tagId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");
		if (tagId == null) {
			Bundle extras = getIntent().getExtras();
			// Bundle.getLong yields 0 when "_id" is absent, so an intent with extras but no id
			// gives tagId 0 rather than null.
			tagId = extras != null ? extras.getLong("_id") : null;
			uid = (savedInstanceState == null) ? null : (String) savedInstanceState.getSerializable("uid");
			if (uid == null) {
				// A "UID" extra clears tagId, so the next saveTemplate inserts a new template
				// instead of updating one.
				if(extras != null && extras.getString("UID") != null){
					uid = extras.getString("UID");
					tagId=null;
				}
			}
		}
		setClickListeners();
		registerForContextMenu(listView); 
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(false);
		}
		adView = new AdView(this);
		// Ads are built and loaded only when the running package name differs from the literal
		// compared here; otherwise the AdView exists but is never added to the layout.
		if(!getPackageName().equals("com.norvato.NFC_ReTAG_PRO")){
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(AdSize.BANNER);
			LinearLayout layout = (LinearLayout) findViewById(R.id.admob);
			layout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("TEST_DEVICE_ID").build();
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Falls back to the id as text, for example "17", when no template row matches or the column
	 * lookup throws IllegalArgumentException.
	 */
	private String getTemplateName(int id) {
		String templateName = String.valueOf(id);
		Long idx = Long.valueOf(id);
		try {
			Cursor templateName_Cursor = dbAdapter.queryTemplate(idx);
			if (templateName_Cursor != null) {
				if (templateName_Cursor.getCount() > 0) { 				
					templateName_Cursor.moveToFirst();
					templateName = templateName_Cursor.getString(templateName_Cursor.getColumnIndexOrThrow("template_name"));
				}
			} templateName_Cursor.close();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return templateName;
	}

	@SuppressWarnings("deprecation")
	private String formatParameter(TextView tv, String parameterString) {
		String replacement_string = parameterString;
		switch(tv.getId()){
		case R.id.parameter_text: 
			// value is "<activity>#<parameter>"; show the parameter in readable form
			String [] placeholders = parameterString.split("#", -1);
			// Only the first '#' is a separator, so later '#' characters stay in the parameter;
			// "36#a/#/b" yields actualparameter "a/#/b", and the code 36 branch then shows "b".
			String actualparameter = parameterString.substring(placeholders[0].length()+1);
			// The raw parameter is the result whenever no branch replaces it or a
			// NumberFormatException is caught.
			replacement_string = actualparameter;
			try {
				int activity = Integer.parseInt(placeholders[0]);
				// Codes 12, 7, 37, 31, 32 and 49 use the parameter as an array index; for example
				// "7#2" shows ringerNames[2].
				if(activity==12){
					int i = Integer.parseInt(actualparameter);
					replacement_string = mediaButtonNames[i];
				} else if(activity==7){
					int i = Integer.parseInt(actualparameter);
					replacement_string = ringerNames[i];
				} else if(activity==25){
					int i = Integer.parseInt(actualparameter);
					switch(i){
					// The three negative values get combined auto-mode labels; any other number is
					// shown unchanged.
					case -10:
						replacement_string = getString(R.string.sp_auto) + " " + getString(R.string.sp_off);
						break;
					case -20:
						replacement_string = getString(R.string.sp_auto) + " " + getString(R.string.sp_on);
						break;
					case -30:
						replacement_string = getString(R.string.sp_auto) + " " + getString(R.string.sp_toggle);
						break;
					default:
						replacement_string = String.valueOf(i);
					} 
				} else if(activity==37){
					int i = Integer.parseInt(actualparameter);
					replacement_string = btDiscoverabilityNames[i];
				} else if(activity==31){
					int i = Integer.parseInt(actualparameter);
					replacement_string = displayTimeoutNames[i];
				} else if(activity==32){
					int i = Integer.parseInt(actualparameter);
					replacement_string = stayOnNames[i];
				} else if(activity==9 || activity==45){
					ApplicationInfo app;
					try {
						// Codes 9 and 45 hold a package name, which is replaced by its installed
						// application label; if the package is not found, the name itself is
						// shown.
						app = packageManager.getApplicationInfo(actualparameter, PackageManager.GET_META_DATA);
						replacement_string = (String) packageManager.getApplicationLabel(app);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				} else if (activity==36){
					try{
						String [] s = actualparameter.split("/#/", -1);
						replacement_string = s[1];
					} catch (Exception e){
						e.printStackTrace();
					}
				} else if (activity==40 || activity==38 || activity==39){
					replacement_string = getString(R.string.file);
				} else if (activity==33){
					// The first two characters give the length of the visible part, so "04abcdxyz"
					// is shown as "abcd ***".
					int passlength = Integer.parseInt(actualparameter.substring(0,2));	
					String passdisplay = actualparameter.substring(2, 2+passlength) + " ***";
					replacement_string = passdisplay;
				} else if (activity==44){
					replacement_string = getTemplateName(Integer.parseInt(actualparameter));
				} else if (activity==42 || activity==43){
					// The first two characters give the length of the first part, so "03abcdef"
					// becomes "abc def"; a length of -9 means the rest is shown after a fixed
					// prefix.
					int titlelength = Integer.parseInt(actualparameter.substring(0,2));
					String replacement = "";
					if(titlelength == -9){
						replacement = "ReTag BC " + actualparameter.substring(2);
					} else{
						replacement = actualparameter.substring(2, 2+titlelength) + " " + actualparameter.substring(2+titlelength);
					}
					replacement_string = replacement;
				} else if (activity==49){
					int i = Integer.parseInt(actualparameter);
					replacement_string = locationNames[i];
				} else if (activity==50){
					replacement_string = formatTagLabel(actualparameter);
				} else if (activity==51){
					// Skips the first character and groups the next six as pairs, so "x123456"
					// becomes "12:34:56".
					replacement_string = actualparameter.substring(1,3) + ":" + actualparameter.substring(3, 5) + ":" + actualparameter.substring(5, 7);
				} else if (activity==52){
					String realpath = actualparameter;
					Cursor cursor = null;
					try { 
						Uri thisone = Uri.parse(actualparameter);
						// A content: URI is resolved to its DISPLAY_NAME column, and any other URI
						// to its last path segment; failures leave the raw parameter.
						if(actualparameter.startsWith("content:")){
							cursor = getBaseContext().getContentResolver().query(thisone, null, null, null, null);
							if (cursor != null && cursor.moveToFirst()) {
								cursor.moveToFirst();
								realpath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
							}
							cursor.close();
						} else {
							realpath = thisone.getLastPathSegment();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					replacement_string = realpath;
				} else if (activity==53){
					String l1="", l2="", r1="", r2="", blink_combination_string = "";
					// Each of the first four characters maps 2, 1 and 0 to the long, short and off
					// pattern labels, and any other digit leaves that slot empty; "2101" gives
					// long, short, off, short.
					if(actualparameter.substring(0,1).equals("2")){
						l1 = getString(R.string.long_pattern);
					} else if(actualparameter.substring(0,1).equals("1")){
						l1 = getString(R.string.short_pattern);
					} else if(actualparameter.substring(0,1).equals("0")){
						l1 = getString(R.string.off_pattern);
					}
					if(actualparameter.substring(1,2).equals("2")){
						l2 = getString(R.string.long_pattern);
					} else if(actualparameter.substring(1,2).equals("1")){
						l2 = getString(R.string.short_pattern);
					} else if(actualparameter.substring(1,2).equals("0")){
						l2 = getString(R.string.off_pattern);
					}
					if(actualparameter.substring(2,3).equals("2")){
						r1 = getString(R.string.long_pattern);
					} else if(actualparameter.substring(2,3).equals("1")){
						r1 = getString(R.string.short_pattern);
					} else if(actualparameter.substring(2,3).equals("0")){
						r1 = getString(R.string.off_pattern);
					}
					if(actualparameter.substring(3,4).equals("2")){
						r2 = getString(R.string.long_pattern);
					} else if(actualparameter.substring(3,4).equals("1")){
						r2 = getString(R.string.short_pattern);
					} else if(actualparameter.substring(3,4).equals("0")){
						r2 = getString(R.string.off_pattern);
					}
					blink_combination_string = l1 + " " + l2 + " " + r1 + " " + r2;
					replacement_string = blink_combination_string;
				} else if (activity==54){
					replacement_string = actualparameter.substring(1);
				} else if (activity==55){
					// Characters 1 to 4 hold the length n, and the text is the n characters
					// starting at index 5, so "x0003abcde" shows "abc".
					String localized_string = actualparameter.substring(5, Integer.parseInt(actualparameter.substring(1,5))+5);
					replacement_string = localized_string;
				} else {
					// Runs only for codes that no branch above handled.
					for(int j=0; j<onOffParamIds.length; j++ ){
						if(onOffParamIds[j]==activity){
							int i = Integer.parseInt(actualparameter);
							replacement_string = onOffToggleNames[i];
							break;
						}
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			break;
		case R.id.activity_text: 
			try {
				// The activity_t column holds an index into activityOrderNames; non-numeric text
				// is shown as it is.
				int i = Integer.parseInt(replacement_string);
				replacement_string = activityOrderNames[i];
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			break;
		}
		return replacement_string;
	}

	/**
	 * The parameter is a three-character cycle id followed by a tag id, so "00117" is shown as the
	 * tag's title followed by " C:001", or "N/A C:001" when no tag row matches; "-99" shows the
	 * reset-all label instead.
	 */
	private String formatTagLabel(String actualparameter) {
		String tagLabel = actualparameter;
		// A local that shadows the static cycleId field; the field is not changed here.
		String cycleId = "";
		try{
			cycleId = actualparameter.substring(0,3);
			if("-99".equals(cycleId)){
				tagLabel = getString(R.string.reset_all);
			} else {
				String tagID = actualparameter.substring(3);
				Uri uri = Uri.withAppendedPath(TagDB_Provider.smallTagUri, tagID);
				String [] from = {"title", "a._id"};

				ContentResolver cr = getBaseContext().getContentResolver();
				Cursor tagCursor = cr.query(uri, from, null, null, null);
				String title = "N/A";
				if (tagCursor != null) {
					if (tagCursor.getCount() > 0) { 	
						tagCursor.moveToFirst();
						title = tagCursor.getString(tagCursor.getColumnIndexOrThrow("title"));
					}
				}
				tagCursor.close();
				tagLabel = title + " C:" + cycleId;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return tagLabel;
	}

	private void setClickListeners() {
		confirmButton.setOnClickListener(new ConfirmClickListener(this));
		editTagButton.setOnClickListener(new EditTagClickListener(this));
		addActivityButton.setOnClickListener(new AddActivityClickListener(this));
	}

	/**
	 * Does nothing but show a toast when the title is empty; a new template gets its row id only
	 * if the insert returns a positive id.
	 */
	final void saveTemplate() {
		String containertitle = titleText.getText().toString();
		long idx;
		if(containertitle.equals("")){
			Toast toast = Toast.makeText(this, R.string.title_is_empty, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else{
			if(tagId == null){
				idx = dbAdapter.insertTemplate(containertitle);
				if (idx > 0) {
					tagId = idx;
				}
			} else {
				dbAdapter.updateTemplateName(tagId, containertitle);
			} 
		}
	}

	/**
	 * Does nothing until tagId is set, so a new template gets no list until saveTemplate has
	 * inserted it.
	 */
	private void setupActivityList() {
		if (cycleId < 1){
			cycleId = 1;
		}
		if(tagId != null){
			Bundle bundle = new Bundle();
			bundle.putLong("KEY_ROWID", tagId);
			bundle.putInt("KEY_CID", cycleId);
			// initLoader reuses an existing loader with id 1, so the bundle here only counts on
			// the first call; restartActivityLoader is what forces a reload.
			getSupportLoaderManager().initLoader(1, bundle, this);
			String[] from = new String[] { "activity_t" , "activityandparameter"};
			int[] to = new int[] { R.id.activity_text, R.id.parameter_text};
			// Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER; the adapter starts with no
			// cursor and is filled by onLoadFinished.
			adapter = new ActivityCursorAdapter(this, getApplicationContext(), R.layout.activity_row, null, from, to, 2);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		switch (id) {
		case 1:
			// KEY_CID is placed in the bundle by the callers but is not read here; only the
			// template row id picks the rows.
			Long alarmID = bundle.getLong("KEY_ROWID");
			Uri uri = Uri.withAppendedPath(TagDB_Provider.templateActivityUri, String.valueOf(alarmID));
			// The computed activityandparameter column joins the code and the parameter with '#',
			// the exact format formatParameter splits.
			String[] projection = new String[] {"_id", "template_id", "activity_t", "parameter", "activity_t||'#'|| parameter AS activityandparameter"};
			return new CursorLoader(getBaseContext(), uri, projection, null, null, null);
		}
		return null;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(adapter != null){
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The adapter stays null until setupActivityList runs, so a cursor delivered before then
		// is not shown.
		if(adapter != null){
			adapter.swapCursor(cursor);
		}
	}

	/**
	 * A null activity id asks the editor screen for a new row, and a row id asks it to edit that
	 * row; the TEMPLATE flag is always true from this screen.
	 */
	public void openActivityList(Long containerID, Long id) {
		Boolean isTemplate = true;
		Intent i = new Intent(getBaseContext(), liste.class);
		i.putExtra("Tag_ID", containerID);
		i.putExtra("Activity_ID", id);
		i.putExtra("mCycle_ID", cycleId);
		i.putExtra("TEMPLATE", isTemplate);
		startActivity(i);
	}

	public void loadTemplate() {
		if (tagId != null) {
			// Copies the stored template name and row id into the two read-only fields before the
			// blank-name check, so an existing named template does not trigger the name prompt.
			Uri allTemplatesUri = Uri.withAppendedPath(TagDB_Provider.templateTableUri, String.valueOf(tagId));
			String [] from = {"template_name", "_id"};
			ContentResolver cr = getBaseContext().getContentResolver();
			templateCursor = cr.query(allTemplatesUri, from, null, null, null);
			if (templateCursor != null) {
				if (templateCursor.getCount() > 0) { 	
					templateCursor.moveToFirst();
					titleText.setText(templateCursor.getString(templateCursor.getColumnIndexOrThrow("template_name")));
					uidText.setText(templateCursor.getString(templateCursor.getColumnIndexOrThrow("_id")));
				}
			}
			// Closed at once; the field keeps a reference, so onDestroy closes it again only if it
			// is still non-null.
			templateCursor.close();
		}
		String title = titleText.getText().toString();
		if("".equals(title)){
			showNameDialog();
		}
	}

	public void restartActivityLoader() {
		if (cycleId < 1){
			cycleId = 1;
		}
		// Unlike setupActivityList, this forces a fresh query so edits and deletes appear in the
		// list.
		Bundle bundle = new Bundle();
		if(tagId != null){
			bundle.putLong("KEY_ROWID", tagId);
			bundle.putInt("KEY_CID", cycleId);
			getSupportLoaderManager().restartLoader(1, bundle, this);
		}
	}

	public void showNameDialog(){
		AlertDialog.Builder tag_nameBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View pop = inflater.inflate(R.layout.add_name, null);
		tag_nameBuilder.setView(pop);
		// Not cancelable, so the user must answer through one of the two buttons.
		tag_nameBuilder.setCancelable(false);
		final EditText input = (EditText) pop.findViewById(R.id.tag_name);
		String title = getString(R.string.tag_name_add_name);
		tag_nameBuilder.setTitle(title);
		tag_nameBuilder.setCancelable(false);
		tag_nameBuilder.setNegativeButton(R.string.cancel, new CancelButtonListener(this));
		// This listener is replaced after show(); replacing the positive button's click handler
		// keeps the dialog open when the entered name is empty.
		tag_nameBuilder.setPositiveButton(R.string.ok, new OkButtonListener(this));		
		dialog = tag_nameBuilder.create();
		dialog.show();
		Button dialog_btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialog_btn.setOnClickListener(new NameConfirmListener(this, input));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request code 2 writes the returned data string into a static field of TagEdit or
			// TagEdit_GB, chosen by the platform version.
			case 2:
				String imagepath="";
				try {
					imagepath = intent.getDataString();
				} catch (Exception e){
					e.printStackTrace();
				}
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					TagEdit.targetField.setText(imagepath);
				} else{
					TagEdit_GB.scanResultField.setText(imagepath);
				}
				break;
			}
			Log.d("safa","onactivityresult liste");
			if (resultCode == RESULT_OK){
				Log.d("safa","onactivityresult OK");
				// Only logs the GROUP, ACTIVITY and PARAMETER extras of any successful result;
				// nothing is stored.
				Bundle bundle = intent.getExtras();
				if (bundle != null){
					int group = bundle.getInt("GROUP");
					int activity = bundle.getInt("ACTIVITY");
					String parameter = bundle.getString("PARAMETER");
					String logFrom ="Group: " + String.valueOf(group) + " ACTIVITY: " + String.valueOf(activity) + " Parameter: " + parameter;
					Log.d("safa",logFrom);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Locks the screen to portrait on any configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Item ids 2 and 3 match the edit and delete entries added in onCreateContextMenu.
		case 3:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Deletes by the list row's _id, then reloads so the row disappears from the list.
			dbAdapter.deleteTemplateActivity(info.id);
			activityId = null;
			restartActivityLoader();
			return true;
		case 2:
			activityId = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
			openActivityList(tagId, activityId);
			return(true);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 2, 0, R.string.menu_edit);
		menu.add(0, 3, 0, R.string.menu_delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before the activity, and the database is closed after
		// super.onDestroy.
		adView.destroy();
		super.onDestroy();
		dbAdapter.close();
		if(templateCursor != null){
			templateCursor.close();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			Intent intent = new Intent(this, ShowTemplate.class);
			// CLEAR_TOP returns to an existing template list screen rather than stacking a new one
			// on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		} return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		// The order matters: the database must be open before the queries, loadTemplate may prompt
		// for a name, and setupActivityList needs tagId set.
		dbAdapter.open();
		restartActivityLoader();
		loadTemplate();
		setupActivityList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving first lets a new template with a title get its row id before tagId is written
		// into the state bundle.
		saveTemplate();
		outState.putSerializable("_id", tagId);
		outState.putSerializable("uid", uid);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		dbAdapter.open();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Shows the template's activity rows through formatParameter.
	 */
	static class ActivityCursorAdapter extends SimpleCursorAdapter {
		private final TemplateEdit owner;

		ActivityCursorAdapter(TemplateEdit owner, Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			this.owner = owner;
		}

		/**
		 * Every bound text column passes through formatParameter, so the view id decides which
		 * decoding applies.
		 */
		@Override
		public void setViewText(TextView v, String text) {
			v.setText(owner.formatParameter(v, text));
		}
	}

	static class ActivityItemClickListener implements AdapterView.OnItemClickListener {
		private final TemplateEdit activity;

		ActivityItemClickListener(TemplateEdit activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked row's _id is passed as the activity id, so the editor opens on that
			// existing row.
			activity.openActivityList(activity.tagId, id);
		}
	}

	static class ConfirmClickListener implements View.OnClickListener {
		private final TemplateEdit activity;

		ConfirmClickListener(TemplateEdit activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Saves before finishing; an empty title only shows a toast and the screen still
			// closes.
			activity.saveTemplate();
			activity.finish();
		}
	}

	static class EditTagClickListener implements View.OnClickListener {
		private final TemplateEdit activity;

		EditTagClickListener(TemplateEdit activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.showNameDialog();
		}
	}

	static class AddActivityClickListener implements View.OnClickListener {
		private final TemplateEdit activity;

		AddActivityClickListener(TemplateEdit activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Saves first so a new template with a title has a tagId before the editor screen
			// opens with a null activity id for a new row.
			activity.saveTemplate();
			activity.openActivityList(activity.tagId, null);
		}
	}

	/**
	 * Takes a non-empty name as the template's title and saves it; an empty one is refused.
	 */
	static class NameConfirmListener implements View.OnClickListener {
		private final TemplateEdit activity;
		private final EditText input;

		NameConfirmListener(TemplateEdit activity, EditText input) {
			this.activity = activity;
			this.input = input;
		}

		public void onClick(View v) {
			String name = input.getText().toString();
			if (!"".equals(name)) {
				// The title is set before saving so saveTemplate sees the new name, and the list
				// is set up only afterwards, once tagId may have just been assigned.
				activity.titleText.setText(name);
				activity.saveTemplate();
				activity.dialog.dismiss();
				activity.setupActivityList();
				activity.restartActivityLoader();
			} else {
				Toast toast = Toast.makeText(activity, R.string.please_add_name, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	static class CancelButtonListener extends ReTag_Alerts.FinishListener { CancelButtonListener(TemplateEdit a) { super(a); } }
	static class OkButtonListener extends ReTag_Alerts.DismissListener { OkButtonListener(TemplateEdit a) {} }
}
