/*
 * Edits one trigger tag: its name, uid and the activities stored for each of its numbered cycles.
 * onCreate works out which tag to show from saved state or intent extras. onResume then runs
 * reloadCycleData, refreshTagData and reloadActivityList in that order, which loads the tag row,
 * looks a tag up by uid or creates it, and starts a CursorLoader for the current cycle's
 * activities. The loader's rows reach ActivityCursorAdapter, which turns each raw "code#parameter"
 * value into display text through describeActivity. The static fields tagRowId, currentCycle and
 * maxCycle are shared with the nested listener classes, which move between cycles, save the tag,
 * copy templates and drive the menus and dialogs.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * The support LoaderManager delivers the activity cursor for loader id 1 to onLoadFinished and
 * clears it in onLoaderReset; onCreateLoader builds that loader from the row id and cycle in the
 * Bundle.
 */
public class TagEdit_GB extends android.support.v4.app.FragmentActivity implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

	TextView titleText;
	TextView uidText;
	TextView cycleText;
	private TextView cycleSumText;
	private Uri tagUri;
	private String activityName;
	private String parameterValue;
	private String[] activityOrderNames;
	private String[] onOffNames;
	private String[] ringerNames;
	private String[] mediaButtonNames;
	private String[] displayTimeoutNames;
	private String[] stayOnNames;
	private String[] locationNames;
	private String[] btDiscoverNames;
	/**
	 * Static so the nested static listeners can read it directly. While it is null the tag has no
	 * row yet: saveTag inserts one and stores the new id here, and reloadActivityList loads
	 * nothing.
	 */
	public static Long tagRowId;	// row id of the tag being edited
	Long selectedActivityId;
	private Button confirmButton;
	private Button addActivityButton;
	private ListView activityList;
	private ImageButton firstImageButton;
	private ImageButton secondImageButton;
	private ImageButton editTagButton;
	/**
	 * Uid taken from saved state or the intent; refreshTagData uses it to find the tag's row when
	 * no row id is known.
	 */
	private String uidValue;
	public android.support.v4.widget.SimpleCursorAdapter activityAdapter;
	NfcAdapter nfcAdapter;
	private PackageManager packageManager;
	/**
	 * Used as the empty record id of the beam record built in createBeamRecord.
	 */
	private static final byte[] emptyBytes = {};
	/**
	 * Holds the current cycle's activities as "activity°parameter" pairs; buildActivityPayload
	 * recomputes it whenever reloadCycleData runs.
	 */
	private static String beamPayload;
	/**
	 * onActivityResult writes the returned data string into this field for request code 2, so it
	 * must refer to a live view before that result arrives.
	 */
	static EditText scanResultField;
	String savedName;
	TAGDBAdapter dbAdapter;

	/**
	 * -10 means no trigger type was given, and saveTag stores it as 0. generateRandomName sets 5.
	 * In saveTag, types 3, 4, 5, 6, 8, 9 and 10 are stored as non-NFC triggers.
	 */
	private int triggerType;
	/**
	 * Read from the intent; refreshTagData uses it to build the title of a newly created tag.
	 */
	private String triggerSsid;
	private int triggerConnected;
	
	SharedPreferences prefs;
	private AdView adView;
	Dialog addNameDialog;
	AlertDialog infoDialog;
	/**
	 * Number of cycles of the tag, refreshed by refreshTagData; the forward button and the
	 * delete-cycle menu entry both compare currentCycle with it.
	 */
	static int maxCycle;
	/**
	 * Cycles are 1-based. Loading, navigation and templates all read this one value, so changing
	 * it must be followed by reloadCycleData to keep the list, the label and the beam payload in
	 * step.
	 */
	static int currentCycle;
	
		// activity codes whose parameter is an index into the on/off/toggle names
			private int[] activityCodes = {20,21,5,6,8,27,22,26,41,46,47};

	 	/**
		 * Returns the display text for an activity code or an "activity#parameter" value.
		*/
		@SuppressWarnings("unused")
		private String describeActivity(TextView textView, String code) {

			// The raw text is the fallback, so a view other than the two bound ones, or a value
			// that cannot be parsed, is shown unchanged.
			String description = code;
			String parameter = "";
			int j = 0;

			// The adapter binds activity_a to activity_text and the "activityandparameter" alias
			// to parameter_text, so the view id tells which of the two kinds of value arrived.
			switch(textView.getId()) {
				case R.id.activity_text:
	
					try {
						// The activity code is an index into the activity_order array: code "12"
						// shows its element 12.
						description = activityOrderNames[Integer.parseInt(code)];
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					}
				break;
						
				case R.id.parameter_text:
					// The parameter is everything after the first '#', taken by substring rather
					// than from the split, so a parameter that itself contains '#' stays whole.
					// For example "36#a/#/b" gives code 36 and parameter "a/#/b".
					String[] codeSplit = code.split("#",-1);
	
					try {					
						
						parameter = code.substring((codeSplit[0].length() + 1));
						int triggerConstant = Integer.parseInt(codeSplit[0]);
	
						if(triggerConstant ==12){
							int ringMedIndex = Integer.parseInt(parameter);
							description = mediaButtonNames[ringMedIndex];
							
						} else if(triggerConstant ==7) {				
							int ringPos = Integer.parseInt(parameter);
	
							description = ringerNames[ringPos];
						
						} else if (triggerConstant == 25) {
							// For code 25, the values -30, -20 and -10 mean automatic toggle, on
							// and off; any other number is shown as it is.
							int dozeIndex = Integer.parseInt(parameter);
							switch(dozeIndex) {
								case -30:
									description = getString(R.string.sp_auto) + " " + getString(R.string.sp_toggle);
									break;
								case -20:
									description = getString(R.string.sp_auto) + " " + getString(R.string.sp_on);
									break;
								case -10:
									description = getString(R.string.sp_auto) + " " + getString(R.string.sp_off);
									break;
								default:
									description = String.valueOf(dozeIndex);
									break;
							}
						
						} else if (triggerConstant == 37) {
							int index = Integer.parseInt(parameter);
							description = btDiscoverNames[index];
						
						} else if (triggerConstant == 31) {
							int index = Integer.parseInt(parameter);
							description = displayTimeoutNames[index];
						
						} else if (triggerConstant == 32) {
							int index = Integer.parseInt(parameter);
							description = stayOnNames[index];
						
						} else if (triggerConstant == 9 || triggerConstant == 45) {
								
								try {
									// Codes 9 and 45 carry a package name, shown by its
									// application label; a package that is not installed falls
									// back to the raw name.
									ApplicationInfo info = packageManager.getApplicationInfo(parameter, PackageManager.GET_META_DATA);

									description = (String)packageManager.getApplicationLabel(info);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
									description = parameter;
								}
							
						
						} else if (triggerConstant == 36) {
							
							try {
								// Code 36 shows the part after the first "/#/": "x/#/Label" gives
								// "Label". If the separator is missing, the index fails, the catch
								// takes it, and the raw parameter is shown.
								description = parameter.split("/#/",-1)[1];
							} catch (Exception e) {
								e.printStackTrace();
								description = parameter;
							}
						} else if (triggerConstant == 40 || triggerConstant == 38 || triggerConstant == 39) {
									
									// Codes 38, 39 and 40 all show the same generic file string,
									// whatever the parameter holds.
									description = getString(R.string.file);
						
						} else if (triggerConstant == 44) {
							// Code 44 carries a template id, and getTemplateName turns it into the
							// stored template name.
							description = getTemplateName(Integer.parseInt(parameter));
						
						} else if (triggerConstant == 33) {
							// Code 33 starts with a two-digit length; only that many following
							// characters are shown, followed by " ***". For example "05Hello123"
							// gives "Hello ***".
							int length = Integer.parseInt(parameter.substring(0,2));
							description = parameter.substring(2,2+length) + " ***";
						} else if (triggerConstant == 42 || triggerConstant == 43) {
							// Codes 42 and 43 start with a two-digit length, then a name of that
							// length, then the rest: "04Home1234" gives "Home 1234". The prefix
							// "-9" parses to -9 and shows "ReTag BC" followed by everything after
							// the prefix.
							int length = Integer.parseInt(parameter.substring(0,2));		
							if (length == -9){
								description = "ReTag BC " + parameter.substring(2);
							} else {
								description = parameter.substring(2,2+length) + " " + parameter.substring(length+2);
							}
						} else if (triggerConstant == 49) {
							int index = Integer.parseInt(parameter);
							// Code 49 is an index into the location names array.
							description = locationNames[index];
						
						} else if (triggerConstant == 50) {
							// Code 50 refers to another tag with a cycle prefix, which
							// describeTagItem resolves.
							description = describeTagItem(parameter);
									
						} else if (triggerConstant == 51) {
					        // Code 51 skips the first character and reads hours, minutes and
					        // seconds as two digits each: "x073015" gives "07:30:15".
					        String hour = parameter.substring(1, 3);
					        String min = parameter.substring(3, 5);
					        String sec = parameter.substring(5, 7);
					        description = hour + ":" + min + ":" + sec;
						} else if (triggerConstant == 52) {
							            try {
							                Uri uri = Uri.parse(parameter);
							                if (parameter.startsWith("content:")) {
							                    description = parameter;
							                } else {
							                    description = uri.getLastPathSegment();
							                }
							            } catch (Exception e) {
							                e.printStackTrace();
							                description = parameter;
							            }
							
						} else if(triggerConstant ==53){
							String vBSS = "";
							String vMM = "";
							String vHS = "";
							String vST = "";
							
							// Code 53 has four digit positions, each 0, 1 or 2 for off, short or
							// long; any other digit leaves that part empty. For example "2100"
							// shows long, short, off, off.
							if(parameter.substring(0, 1).equals("2")){
								vBSS = getString(R.string.long_pattern);
							} else if (parameter.substring(0, 1).equals("1")) {
								vBSS = getString(R.string.short_pattern);
							} else if (parameter.substring(0, 1).equals("0")) {
								vBSS = getString(R.string.off_pattern);
							}
								
							if(parameter.substring(1, 2).equals("2")){
								vMM = getString(R.string.long_pattern);
							} else if (parameter.substring(1, 2).equals("1")) {
								vMM = getString(R.string.short_pattern);
							} else if (parameter.substring(1, 2).equals("0")) {
								vMM = getString(R.string.off_pattern);
							}

							if(parameter.substring(2, 3).equals("2")){
								vHS = getString(R.string.long_pattern);
							} else if (parameter.substring(2, 3).equals("1")) {
								vHS = getString(R.string.short_pattern);
							} else if (parameter.substring(2, 3).equals("0")) {
								vHS = getString(R.string.off_pattern);
							}
							
							if(parameter.substring(3, 4).equals("2")){
								vST = getString(R.string.long_pattern);
							} else if (parameter.substring(3, 4).equals("1")) {
								vST = getString(R.string.short_pattern);
							} else if (parameter.substring(3, 4).equals("0")) {
								vST = getString(R.string.off_pattern);
							}
							
							description = vBSS + " " + vMM + " " + vHS + " " + vST;
		
						} else if (triggerConstant == 54) {
							// Code 54 shows the parameter without its first character.
							description = parameter.substring(1);
						} else if (triggerConstant == 55) {
							// Code 55 reads a four-digit length from positions 1 to 4, then shows
							// that many characters: "x0003abcdef" gives "abc".
							int length = Integer.parseInt(parameter.substring(1,5));
							description = parameter.substring(5,5+length);
						} else {
							//Find right array
							while (j < activityCodes.length) {		
								if (activityCodes[j] == triggerConstant) {		
									description = onOffNames[Integer.parseInt(parameter)];
									return description;
								}	
								j++;				
							}
							description = parameter;
						}	
					} catch (NumberFormatException e) {
						e.printStackTrace();
						description = parameter;
					}
				break;
				default:
					break;
			}
			return description;
		}
		
	private String getTemplateName(int templateId) {
		// The id as text is the fallback when the template row is missing.
		String nameReturn = String.valueOf(templateId);
		Long longId = (long)templateId;
		try {
			// Returns the template_name of the first row; a missing column raises
			// IllegalArgumentException, which leaves the fallback in place.
			Cursor tagCursor = dbAdapter.queryTemplate(longId);				

			  if (tagCursor != null && tagCursor.getCount() > 0){
			    tagCursor.moveToFirst();

			    nameReturn = tagCursor.getString(tagCursor.getColumnIndexOrThrow("template_name"));	    
			  } 
			  tagCursor.close();
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		}
		return nameReturn;
	}
	private String describeTagItem(String item) {
		// The item is a three-character cycle prefix followed by a tag row id. For example "002" +
		// "17" shows "Kitchen C:002" when row 17 is titled Kitchen, and "N/A C:002" when no row is
		// found.
		String cNumber = "";
		String tagName = "N/A";
		String nameReturn = item;
		//item must start with three digits of cycle info
		try {
		cNumber = item.substring(0,3);
		// The prefix "-99" does not name a cycle; it is shown as the reset-all text and no lookup
		// is made.
		if ("-99".equals(cNumber)){
			nameReturn = getString(R.string.reset_all);

		} else {
		item = item.substring(3);

	    Cursor tagCursor;

	    // The title is looked up through the provider's small tag URI with the row id appended.
	    Uri singleUri = Uri.withAppendedPath(TagDB_Provider.smallTagUri, item);
	    
	    String[] tagProjection = new String[] {
	    		"title", "a._id"
		    };	    

	    ContentResolver cr = getBaseContext().getContentResolver();
	    tagCursor = cr.query(singleUri, tagProjection, null, null, null);				

		  if (tagCursor != null && tagCursor.getCount() > 0){
		    tagCursor.moveToFirst();

		    tagName = tagCursor.getString(tagCursor.getColumnIndexOrThrow("title"));	    
		  } 
		  tagCursor.close();  
		  
		  nameReturn = tagName + " C:" + cNumber;
		}
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		}
			return nameReturn;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The database is opened before anything else, because later steps in onCreate and
		// onResume query it.
		dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();
		
		// display names for activity codes and their parameters
		activityOrderNames = getResources().getStringArray(R.array.activity_order);
		onOffNames = getResources().getStringArray(R.array.onofftoggle);
		ringerNames = getResources().getStringArray(R.array.ringerarray);
		mediaButtonNames = getResources().getStringArray(R.array.mediabuttons);
		displayTimeoutNames = getResources().getStringArray(R.array.display_timeout_array);
		stayOnNames = getResources().getStringArray(R.array.stay_on_array);
		btDiscoverNames = getResources().getStringArray(R.array.bt_discoverability);
		locationNames = getResources().getStringArray(R.array.location_array);
			
		setContentView(R.layout.tag_edit);
		
		// describeActivity needs this to turn package names into application labels for codes 9
		// and 45.
		packageManager =  this.getBaseContext().getPackageManager();
		
        activityList = (ListView) findViewById(android.R.id.list);
        // Tapping a row opens the activity editor for that row.
        activityList.setOnItemClickListener(new ActivityItemClickListener(this));    
				
		titleText = (TextView) findViewById(R.id.title);
		uidText = (TextView) findViewById(R.id.uid);
		cycleText = (TextView) findViewById(R.id.activity_cycle);
		cycleSumText = (TextView) findViewById(R.id.activity_cycle_sum);
        
        confirmButton = (Button)findViewById(R.id.confirm);
         
        addActivityButton = (Button)findViewById(R.id.add_activity);
        
        firstImageButton = (ImageButton)findViewById(R.id.imageButton2);
        secondImageButton = (ImageButton)findViewById(R.id.imageButton1);
        
        editTagButton = (ImageButton)findViewById(R.id.edit_tag);
 
        // Both fields are for display only; refreshTagData enables the uid field when it has to
        // generate a uid.
        uidText.setEnabled(false);
        titleText.setEnabled(false);
        
        // Defaults used when the extras say nothing: cycle 1, the -10 "no trigger type" marker, an
        // empty name and no connection state.
        currentCycle = 1;
		triggerType = -10;
        triggerSsid = "";
        triggerConnected = -1;
        // Extract data from the extras
		tagRowId = (savedInstanceState == null) ? null : (Long) savedInstanceState
					.getSerializable("_id");
		
        // The intent is read only when no saved row id exists, so a recreated activity keeps the
        // tag it was showing.
        if(tagRowId == null) {
			Bundle extras = getIntent().getExtras();
			// Bundle.getLong returns 0 for a missing key, so any extras bundle gives a non-null
			// id, 0 when "_id" is absent.
			tagRowId = extras != null ? extras.getLong("_id")
									: null;
			// A missing or zero CYCLE_ID gives cycle 1.
			currentCycle = extras != null ? (extras.getInt("CYCLE_ID") != 0) ? extras.getInt("CYCLE_ID") : 1
									: 1;
			uidValue = (savedInstanceState == null) ? null : (String) savedInstanceState
					.getSerializable("uid");
			if(uidValue == null){
				if (extras != null) {
					if(extras.getString("UID") != null){
						// A given UID wins over "_id": the row id is cleared so refreshTagData
						// looks the tag up by uid instead.
						uidValue = extras.getString("UID");
						tagRowId = null;
					}
				}
			}
			if(extras != null){
				// In edit mode the uid and trigger type come from the extras, and a numeric
				// ROWID_EDIT becomes the row id again; a value that does not parse leaves the
				// previous id.
				if (extras.getString("EDITMODE") != null) {
					uidValue = extras.getString("UID");
					triggerType = extras.getInt("RETAG_TRIGGER_TYPE");
					try {
						if (!"".equals(extras.getString("ROWID_EDIT")) && extras.getString("ROWID_EDIT") != null){
							tagRowId = Long.parseLong(extras.getString("ROWID_EDIT"));
							Log.e("safa","editmode");
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} 
				}
			}
				if(extras != null){
					// getInt returns 0 for a missing key, and 0 > -1, so without
					// RETAG_TRIGGER_TYPE the trigger type becomes 0 and the ssid is read, as null
					// when absent.
					if(extras.getInt("RETAG_TRIGGER_TYPE") > -1){
						triggerType = extras.getInt("RETAG_TRIGGER_TYPE");
						triggerSsid = extras.getString("RETAG_TRIGGER_SSID");
						triggerConnected = extras.getInt("RETAG_TRIGGER_isCONNECTED");
				}
			}
		
		}
		// Runs on every create; the prompt appears only once enough days have passed since the
		// stored date.
		showRatePromptIfDue();
		
        bindButtons();
        registerForContextMenu(activityList);
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {        	
    		getActionBar().setDisplayHomeAsUpEnabled(true);
	        getActionBar().setDisplayShowTitleEnabled(false);
        }
        
        adView = new AdView(this);
        // The banner is only built for a package other than the pro package name; the ad view
        // still exists either way, because onPause, onResume and onDestroy call it.
        if (!(this.getPackageName().equals("com.norvato.NFC_ReTAG_PRO")))  {

// ads are only shown in the non-pro version
	        	adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	        	adView.setAdSize(AdSize.BANNER);
	        	LinearLayout layout = (LinearLayout)findViewById(R.id.admob);
	            layout.addView(adView);
	        	    	
	        	AdRequest adRequest = new AdRequest.Builder()
	        	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	        	.addTestDevice("TEST_DEVICE_ID")
	        	.build();
	            adView.loadAd(adRequest);      
        }

        beamPayload = "";
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) && nfcAdapter != null) {

			// Needs a row id to return anything; reloadCycleData in onResume rebuilds the payload
			// anyway.
			beamPayload = buildActivityPayload();
		}
  }

	private void showRatePromptIfDue() {

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefs.getBoolean("counting", false);
		// Once "dontask" is true, no prompt is ever shown again.
		boolean dontAsk = prefs.getBoolean("dontask", false);
		
		if(!dontAsk){
	
		// The stored reminder date defaults to zeros. A lenient Calendar turns that into a date
		// far in the past, so the day count is large and the prompt shows.
		int mDays = prefs.getInt("mDay", 0);
		int mMonth = prefs.getInt("mMonth", 0);
		int mYear = prefs.getInt("mYear", 0);
	
		long dayCount = 0;
	
		// the free version asks after two days, the pro version after five days
		
		Calendar newCal = Calendar.getInstance();
		// The month is 0-based, the same way RemindLaterClickListener stores Calendar.MONTH.
		newCal.set(mYear, mMonth, mDays, 0, 0, 0);
		newCal.set(Calendar.MILLISECOND, 0);
	
		Calendar nowCal = Calendar.getInstance();
	
		// Both calendars are set to midnight, so the division counts whole days. For example, a
		// date stored three days ago gives 3: the prompt shows for other packages (more than 2)
		// but not for the pro package (more than 5).
		nowCal.set(Calendar.HOUR_OF_DAY, 00);
		nowCal.set(Calendar.MINUTE, 00);
		nowCal.set(Calendar.SECOND, 00);
		nowCal.set(Calendar.MILLISECOND, 00);
		
		dayCount = (nowCal.getTimeInMillis() - newCal.getTimeInMillis())/ (1000 * 60 * 60 * 24);
		
		if(this.getPackageName().equals("com.norvato.NFC_ReTAG_PRO")){
			if (dayCount > 5) {
				showProRatingDialog();
			}
		} else if (dayCount > 2) {
			 	showRatingDialog();
		}
		}
	}
	
	private void showRatingDialog() {
		// The four buttons rate, go to the pro page, remind later or stop asking; each listener
		// ends the prompt in its own way.
		final Dialog ratingDialog = new Dialog(this);
		ratingDialog.setContentView(R.layout.askuser);			
		ratingDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ratingDialog.setTitle(R.string.thank_you);
		ratingDialog.setCancelable(true);

		Button btnRateApp = (Button) ratingDialog.findViewById(R.id.rate_button);
		btnRateApp.setOnClickListener(new RateAppClickListener(this));
		Button btnGoPro = (Button) ratingDialog.findViewById(R.id.gopro_button);
		btnGoPro.setOnClickListener(new GoProClickListener(this));
		Button btnRemind = (Button) ratingDialog.findViewById(R.id.remindlater_button);
		btnRemind.setOnClickListener(new RemindLaterClickListener(this, ratingDialog));
		Button btnNoThanks = (Button) ratingDialog.findViewById(R.id.dontask_button);
		btnNoThanks.setOnClickListener(new DontAskClickListener(this, ratingDialog));

		ratingDialog.show();
	}

	private void showProRatingDialog() {
		// Same prompt as showRatingDialog without the pro button, using the pro layout.
		final Dialog proRatingDialog = new Dialog(this);	    					    					
	    proRatingDialog.setContentView(R.layout.askuser_pro);			
	    proRatingDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    proRatingDialog.setTitle(R.string.thank_you);
	    proRatingDialog.setCancelable(true);
	
		Button btnRatePro = (Button) proRatingDialog.findViewById(R.id.rate_pro_button);
		btnRatePro.setOnClickListener(new RateProClickListener(this));
		Button btnRemindPro = (Button) proRatingDialog.findViewById(R.id.remindlater_pro_button);
		btnRemindPro.setOnClickListener(new RemindLaterProClickListener(this, proRatingDialog));
		Button btnNoThanksPro = (Button) proRatingDialog.findViewById(R.id.dontask_pro_button);
		btnNoThanksPro.setOnClickListener(new DontAskProClickListener(this, proRatingDialog));
			
		proRatingDialog.show();
	}

	private void bindButtons() {
		// Confirm saves and finishes; the image buttons step back and forth between cycles; the
		// edit button renames; add activity saves first so the new activity has a tag to belong
		// to.
		confirmButton.setOnClickListener(new SaveTagClickListener(this));
		firstImageButton.setOnClickListener(new FirstImageButtonClickListener(this));
		editTagButton.setOnClickListener(new EditTagClickListener(this));
		secondImageButton.setOnClickListener(new SecondImageButtonClickListener(this));
		addActivityButton.setOnClickListener(new AddActivityClickListener(this));
	}
	
	final void saveTag() {
		String name = titleText.getText().toString();
		String uid = uidText.getText().toString();
    	// Nothing is stored when both fields are empty, or when only the uid is filled; a name is
    	// required for any insert or update.
    	if (name.equals("") && uid.equals("")) {
    		// neither name nor uid given
    		Toast toast = Toast.makeText(this,R.string.title_and_uid_are_empty, Toast.LENGTH_LONG);
    	    toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
    	} else if (!name.equals("")) {
				//Save or update activity tag
				if (tagRowId == null) {
					//New tag
					if (triggerType == -10){
						triggerType = 0;
					} 
					long id = dbAdapter.insertTag(name, uid, triggerType);
					// A positive id means the insert worked. Keeping it as the row id makes later
					// saves update the row instead of inserting again.
					if (id > 0) {
						tagRowId = id;
						// store the tag technology; non-NFC triggers use their uid
                        long techId = -1;
                        try {
                            // Non-NFC trigger types store "NON NFC" with their own uid; any other
                            // type stores the static values last read from NFC_ReTAG. An exception
                            // leaves techId at -1, which is only logged.
                            if (triggerType == 3 || triggerType == 4 || triggerType == 5 || triggerType == 6 || triggerType == 8 || triggerType == 9 || triggerType == 10){
                                techId = dbAdapter.insertTagTech(tagRowId, "NON NFC", uid);
                            } else {
                                techId = dbAdapter.insertTagTech(tagRowId, NFC_ReTAG.tagUid, NFC_ReTAG.tagId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
						if(techId < 0) {
							Log.d("NFC ReTAG", "Error writing tech table");
						}
						long stId = -1;
						// Every new tag also gets a statistics row, which showDetails later reads.
						stId = dbAdapter.insertTagStats(tagRowId);
						if(stId < 0) {
							Log.d("NFC ReTAG", "Error writing stats table");
						}
					}
				} else {
					//Update new tag
					dbAdapter.updateTag(tagRowId, name, uid);
				}
    	}
	}

  	//This is used for loading the Listview.
	final void reloadActivityList() {
		
		// Cycles are 1-based, so anything below 1 is raised to 1 before it goes into the loader
		// arguments.
		if (currentCycle < 1) {
			currentCycle = 1;
		}
		
		// Without a row id nothing is loaded and the list keeps its current adapter.
		if(tagRowId != null) {
			
	
			// The keys KEY_ROWID and KEY_CID must match those read in onCreateLoader, and id 1 is
			// the only id that method handles.
			Bundle b = new Bundle();
			b.putLong("KEY_ROWID", tagRowId);
			b.putInt("KEY_CID", currentCycle);
			// initLoader reuses an existing loader with id 1 and ignores these arguments then;
			// changing the cycle needs the restartLoader in reloadCycleData.
			getSupportLoaderManager().initLoader(1, b, this);
			
	        // "activityandparameter" is the alias built in onCreateLoader. parameter_text receives
	        // it and describeActivity parses it. The adapter starts with no cursor; updateActivityList
	        // hands it the loaded data.
	        String[] activityProjection = new String[] {
	        		"activity_a", "activityandparameter"
	    	    };
	    
	        // Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER. A new adapter replaces the
	        // old one on each call, and updateActivityList later gives it the loaded cursor.
	        activityAdapter = new ActivityCursorAdapter(this,
	                getApplicationContext(), R.layout.activity_row, null,
	                activityProjection, new int[] { R.id.activity_text,
	                        R.id.parameter_text }, 2);
	
	        activityList.setAdapter(activityAdapter);
		}
  	}
  	
  	@SuppressLint("NewApi")
	private NdefRecord createBeamRecord() {
  		byte[] payload;
		// The whole payload is the UTF-8 bytes of beamPayload, so it must be built before onResume
		// pushes it.
		payload = beamPayload.getBytes(Charset.forName("UTF-8"));
		
		Log.e("safa","Payload bytes: " + payload.length);
		
        byte[] mimeBytes = "nfc_retag:beam".getBytes(Charset.forName("UTF-8"));
        // An external-type record whose type is "nfc_retag:beam", with an empty id and the cycle's
        // activities as payload.
        NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, mimeBytes,
                emptyBytes, payload);
		Log.e("safa",mimeRecord.toString());
        return mimeRecord;
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only loader id 1 exists; any other id gets null.
		switch (id) {
		case 1:
			  Long rowId = args.getLong("KEY_ROWID");
			  int cycle = args.getInt("KEY_CID");
			  // The URI path is the cycle number followed by the row id, so the provider returns
			  // only that tag's activities in that cycle.
			  Uri activitySingleUri = Uri.withAppendedPath(
					  Uri.withAppendedPath(TagDB_Provider.activityTableUri, String.valueOf(cycle)), String.valueOf(rowId));
			  
			  // The last column is an SQL expression that joins code and parameter with '#';
			  // describeActivity later splits it at the first '#'.
			  String[] fullProjection = new String[] {"activity_a", "parameter", "_id", "activity_cycle", "activity_a||'#'|| parameter AS activityandparameter" };
		      return new android.support.v4.content.CursorLoader(getBaseContext(), activitySingleUri, fullProjection, null, null, null);
		      
		default:
            return null;
        }
	}
	
    public void showDetailsDialog(Cursor tagCursor, Cursor techCursor){
	  final Dialog detailsDialog = new Dialog(this);	    					    					
	  detailsDialog.setContentView(R.layout.details_dialog);			
	  detailsDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	  detailsDialog.setTitle(getString(R.string.tag_details));
	  detailsDialog.setCancelable(true);	

	  ImageButton clipButton = (ImageButton) detailsDialog.findViewById(R.id.imageButton2);				
	  ImageButton closeButton = (ImageButton) detailsDialog.findViewById(R.id.imageButton1);				
	  
	  TextView textTitle = (TextView) detailsDialog.findViewById(R.id.stats_text_title);
	  TextView textLastcycle = (TextView) detailsDialog.findViewById(R.id.stats_text_last_cycle);
	  TextView textNextCycle = (TextView) detailsDialog.findViewById(R.id.stats_text_next_cycle);
	  TextView textNoCycle = (TextView) detailsDialog.findViewById(R.id.stats_text_nr_of_cycle);
	  TextView textScanTime = (TextView) detailsDialog.findViewById(R.id.stats_text_last_scan);
	  TextView textNoScans = (TextView) detailsDialog.findViewById(R.id.stats_text_nr_of_scans);
	  TextView textCreated = (TextView) detailsDialog.findViewById(R.id.stats_text_created);
	  TextView textUid = (TextView) detailsDialog.findViewById(R.id.stats_text_retag_id);
	  TextView textTech = (TextView) detailsDialog.findViewById(R.id.stats_text_tech);
	  TextView textTagId = (TextView) detailsDialog.findViewById(R.id.stats_text_uid);
	  TextView textType = (TextView) detailsDialog.findViewById(R.id.stats_text_type);

	    	// Only the first row of each cursor is used; the uid fills both id fields until the
	    	// technology check below.
	    	if (tagCursor != null && tagCursor.getCount() > 0) {

			    tagCursor.moveToFirst();
				textTitle.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("title")));
				textLastcycle.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("curr_cycle")));
				textNextCycle.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("next_cycle")));	
				textNoCycle.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("nr_of_cycles")));
				textScanTime.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("last_scan")));
				textCreated.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("created")));								
				textNoScans.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("number_of_scans")));	
				String mUid = tagCursor.getString(tagCursor.getColumnIndexOrThrow("uid"));
				textUid.setText(mUid);
				textTagId.setText(mUid);				
				textType.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("tag_type")));
			}
			if (techCursor != null && techCursor.getCount() > 0) {

				techCursor.moveToFirst();
			
				String mTech = techCursor.getString(techCursor.getColumnIndexOrThrow("tagtech"));
				// A tag without a stored technology shows "not saved".
				if (mTech == null){
					mTech = "not saved";
				}
				textTech.setText(mTech);
				String mifareUid = techCursor.getString(techCursor.getColumnIndexOrThrow("mifare_uid"));
				// For this technology name, the second id field shows the stored mifare_uid
				// instead of the uid.
				if(mTech != null && mTech.contains("Mifare")){
					textTagId.setText(mifareUid);
				}
			}
				
			// This method takes ownership of both cursors and closes them, so callers must not use
			// them afterwards.
			tagCursor.close();
			techCursor.close();
			
		// Copies the shown next-cycle text to the clipboard.
		clipButton.setOnClickListener(new ClipDetailsClickListener(this, textNextCycle));
  		closeButton.setOnClickListener(new CloseDetailsClickListener(this, detailsDialog));
      
  		Button confirmDetails = (Button) detailsDialog.findViewById(R.id.confirm_details);
  		confirmDetails.setOnClickListener(new ConfirmDetailsClickListener(this, detailsDialog));
      
  		detailsDialog.show();
  }

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> cLoader) {
		// Removes the cursor the loader is about to release, so the adapter stops reading from it.
		if (activityAdapter != null) activityAdapter.swapCursor(null);
	}

	public void updateActivityList(android.support.v4.content.Loader<Cursor> cLoader, Cursor data) {
		if (activityAdapter != null) {
			// swapCursor does not close the old cursor; the loader owns it. The empty view is
			// attached only when the new data has no rows.
			activityAdapter.swapCursor(data);
			if (activityAdapter.getCount() == 0) {
				activityList.setEmptyView(findViewById(android.R.id.empty));
			} else {
				activityList.setEmptyView(null);
			}
		} else {
			activityList.setEmptyView(null);
		}

	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> cLoader, Cursor data) {
		updateActivityList(cLoader, data);
	}
  
  /**
   * A null Activity_ID opens the list editor to add a new activity; a row id opens that activity
   * for editing. The current cycle is passed so the activity lands in the shown cycle.
   */
  public void openActivityList(Long Tag_ID, Long Activity_ID) {
      Intent i = new Intent(getBaseContext(), liste.class);
      i.putExtra("Tag_ID", Tag_ID);
      
      i.putExtra("Activity_ID", Activity_ID);
      // current cycle of this tag
      i.putExtra("mCycle_ID", currentCycle);

      startActivity(i);
  }
  
  void openScreen(String mLable){

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The stored "lic3nse_ok" flag decides whether a package other than the free or pro one
		// may open a screen directly.
		Boolean licensed = prefs.getBoolean("lic3nse_ok", false);
		
		Boolean proOk = licensed;

// ----------------------- FREE/PRO-Flavour check ------------------------------------------------------------------------------
	    	
    	if (this.getPackageName().equals("com.norvato.NFC_ReTAG_FREE")) {								
			proOk = true;
		}
    	
  		// The free package always opens the screen directly. The pro package always goes through
  		// PCheck_norvato with the label; any other package does so only when "lic3nse_ok" is not
  		// set.
  		if(this.getPackageName().equals("com.norvato.NFC_ReTAG_PRO") || !proOk){
  			Intent intent = new Intent(getBaseContext(), PCheck_norvato.class);
  			intent.putExtra("ReTag_startActivity", mLable);
  			startActivity(intent);
	  	} else if(mLable.equals("ShowDB.class")) {
			Intent intent = new Intent(getBaseContext(), ShowDB.class);
			startActivity(intent);	
		} else if(mLable.equals("ShowTemplate.class")){
			Intent intent = new Intent(getBaseContext(), ShowTemplate.class);
			startActivity(intent);
		} else if(mLable.equals("ReTag_prefs.class")){
			Intent intent = new Intent(getBaseContext(), ReTag_prefs.class);
			startActivity(intent);
		} else if(mLable.equals("Write_tag.class")){
			Intent intent = new Intent(getBaseContext(), Write_tag.class);
			startActivity(intent);
		} 

	}
	
	public void refreshTagData(){
				
			// With a row id, the title, uid and cycle count are reloaded from the stored tag row.
			if (tagRowId != null) {
				Uri tagUri = Uri.withAppendedPath(TagDB_Provider.smallTagUri, String.valueOf(tagRowId));
				String[] tagProjection = new String[] {"a.title","uid","curr_cycle","nr_of_cycles"};
				Cursor tagCursor = getBaseContext().getContentResolver().query(tagUri, tagProjection, null, null, null);
				if (tagCursor != null && tagCursor.getCount() > 0){
					tagCursor.moveToFirst();
							
					titleText.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("title")));
					uidText.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("uid")));
					// The stored current cycle replaces currentCycle only while currentCycle is
					// below 1.
					if(currentCycle < 1){
						currentCycle = tagCursor.getInt(tagCursor.getColumnIndexOrThrow("curr_cycle"));
					}
					// maxCycle is refreshed on every call, because adding or deleting cycles
					// changes it.
					maxCycle = tagCursor.getInt(tagCursor.getColumnIndexOrThrow("nr_of_cycles"));
					cycleText.setText(String.valueOf(currentCycle));	
					cycleSumText.setText(String.valueOf(maxCycle));	
			 	}
				tagCursor.close();
				
			} else {
				// Without a row id, the tag is looked up by uid. A match adopts its row id; no
				// match creates a new tag whose title comes from the trigger, and saveTag inserts
				// it.
				if (uidValue != null) {
					
				    Uri tagUri = Uri.withAppendedPath(TagDB_Provider.tagTableUidUri, uidValue);
				    String selection = null;
					String[] tagProjection = new String[] {"title","a.uid","a._id","rowid_t","activity_a","parameter","parameter_name"};
		    	  	String[] comArgsWhere = null;
		    	    String sortOrder = null;
		    	    
		    	    android.support.v4.content.CursorLoader eLoader = new android.support.v4.content.CursorLoader(this.getBaseContext(), tagUri, tagProjection, selection, comArgsWhere, sortOrder);
		    	    // loadInBackground is called directly, so the query runs on the calling
		    	    // thread.
		    	    Cursor tagCursor = eLoader.loadInBackground();
		    	    
					if (tagCursor != null) {
						if (tagCursor.getCount() > 0) {
							tagCursor.moveToFirst();
							
							tagRowId = tagCursor.getLong(tagCursor.getColumnIndexOrThrow("_id"));
							titleText.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("title")));
							uidText.setText(uidValue);
						} else {
							uidText.setText(uidValue);
												
							// Example: trigger type 3 with ssid "Home" gives "Wifi: Home", or
							// "Wifi_lost: Home" when the uid contains "_lost"; type 6 is built the
							// same way with "BT".
							if(triggerType == 3){
								titleText.setText("Wifi: " + triggerSsid);
								
								if(uidValue.contains("_lost")){
									titleText.setText("Wifi_lost: " + triggerSsid);
								}
							} else if (triggerType == 4) {
								titleText.setText(triggerSsid);
									
							} else if(triggerType == 6) {
									titleText.setText("BT: " + triggerSsid);
									if(uidValue.contains("_lost")){
										titleText.setText("BT_lost: " + triggerSsid);
										}
							} else if(triggerType == 8){
									titleText.setText(triggerSsid);
							} else if(triggerSsid != null && !"".equals(triggerSsid)){
									titleText.setText(triggerSsid);
							}
							saveTag();
						}
					}
					tagCursor.close();
				}
			}
		
			// An empty uid gets a generated one and the field becomes editable; generateRandomName
			// also sets the trigger type to 5, which saveTag treats as non-NFC.
			if("".equals(uidText.getText().toString())){
	    		uidText.setEnabled(true);
	    		
				String name = generateRandomName();
				uidText.setText(name);
	    	} else {
	    		uidText.setEnabled(false);
	    	}

	    // A tag cannot stay nameless: the name dialog is shown, and it can't be dismissed by
	    // tapping outside.
	    if("".equals(titleText.getText().toString())){
	    	
	    	showAddNameDialog();
		}
  	}
  
  	public String generateRandomName(){
		// 72 symbols in which every digit appears twice, so each digit is twice as likely as each
		// letter (2 in 72 against 1 in 72).
		String mAlphaSymb = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";
				
		String mName;
		int mAlphaLength  = mAlphaSymb.length();
		int Random_Counter = 0;
		Random random = new Random();
		mName = "Man_";
		// Eight random symbols after "Man_" give a 12-character uid such as "Man_a7K2bX90".
		while(Random_Counter<8){
			char c =  mAlphaSymb.charAt(random.nextInt(mAlphaLength));
			mName = mName + c;
			Random_Counter++;
		}
		triggerType = 5;
		
		return mName;
	}
  
  
  	public void reloadCycleData() {
		// Clamped here as well, because the back button and cycle deletion both lower
		// currentCycle.
		if (currentCycle < 1) {
			currentCycle = 1;
		}
		Bundle b = new Bundle();
		
		if(tagRowId != null) {
			b.putLong("KEY_ROWID", tagRowId);
			b.putInt("KEY_CID", currentCycle);
			// restartLoader drops any running loader with id 1 and starts one with the new cycle,
			// which initLoader would not do.
			getSupportLoaderManager().restartLoader(1, b, this); // reloads the activities of the current cycle
		}
		cycleText.setText(String.valueOf(currentCycle));
		// The payload follows the shown cycle, so it is rebuilt after every cycle change.
		beamPayload = buildActivityPayload();
	}
  
  	public void showDetails() {
		String selection = null;
		String[] comArgsWhere;
		Cursor tagCursor;
		Cursor techCursor;
		Uri singleUri;
		Uri techUri;
	    String sortOrder = null;
	    String TagRowID = null;
	    try {
	    	// String.valueOf of a null Long yields the text "null", which then becomes the last
	    	// path segment of the query URIs.
	    	TagRowID = String.valueOf(tagRowId);
	    } catch (Exception e) {
			e.printStackTrace();
			TagRowID = "";
		}
	    singleUri = Uri.withAppendedPath(TagDB_Provider.smallTagUri, TagRowID);
    	String[] tagProjection = new String[] {"a.title","tag_type","curr_cycle","next_cycle","nr_of_cycles","last_scan","created","number_of_scans","uid"};
    	comArgsWhere = null;
    	android.support.v4.content.CursorLoader eLoaderTag = new android.support.v4.content.CursorLoader(this.getBaseContext(), singleUri, tagProjection, selection, comArgsWhere, sortOrder);
    	// Both cursors are queried synchronously and passed to showDetailsDialog, which closes
    	// them.
    	tagCursor = eLoaderTag.loadInBackground();
    	techUri = Uri.withAppendedPath(TagDB_Provider.tagTechIdUri, TagRowID);
    	String[] techProjection = new String[] {"tagtech","mifare_uid"};
    	android.support.v4.content.CursorLoader eLoaderTagTech = new android.support.v4.content.CursorLoader(this.getBaseContext(), techUri, techProjection, selection, comArgsWhere, sortOrder);
	    techCursor = eLoaderTagTech.loadInBackground();
	    
    	showDetailsDialog(tagCursor, techCursor);
		Log.d("safa","rowid: " + TagRowID);
  	}

  	public void showAddNameDialog() {

  		AlertDialog.Builder add_name_dialog = new AlertDialog.Builder(this);
  		LayoutInflater inflater=getLayoutInflater();
  		View dialogView=inflater.inflate(R.layout.add_name, null);

  		add_name_dialog.setView(dialogView);
  		// Not cancelable, so the user must either give a name or press cancel.
  		add_name_dialog.setCancelable(false);

  		EditText textName = (EditText) dialogView.findViewById(R.id.tag_name);

  		add_name_dialog.setTitle(R.string.tag_name_add_name);
  		add_name_dialog.setCancelable(false);
  		add_name_dialog.setNegativeButton(R.string.cancel, new AddNameCancelListener(this));
  		add_name_dialog.setPositiveButton(R.string.ok, new AddNameOkListener(this));

  		addNameDialog = add_name_dialog.create();
  		addNameDialog.show();

  		// getButton returns the button only after show(). Replacing the positive button's listener
  		// here keeps the dialog open when the name is empty, because AddNameConfirmListener
  		// dismisses it only for a non-empty name.
  		Button start = ((AlertDialog) addNameDialog).getButton(DialogInterface.BUTTON_POSITIVE);
  		start.setOnClickListener(new AddNameConfirmListener(this, textName));
     }

   	public String buildActivityPayload() {
  		String tempPayload = "";

  		// Without a row id the payload stays "". The query also sets the tagUri field and leaves
  		// activityName and parameterValue holding the last row read.
  		if(tagRowId != null){
  		tagUri = Uri.withAppendedPath(
  				Uri.withAppendedPath(TagDB_Provider.activityTableUri, String.valueOf(currentCycle)), String.valueOf(tagRowId));
		String[] singleProjection = new String[] {
	    		  "_id", "activity_a", "parameter"
	    	    };
      
		Cursor cursor =  this.getBaseContext().getContentResolver().query(tagUri, singleProjection, null, null, null);
		
		  if (cursor != null && cursor.getCount() > 0){
		    cursor.moveToFirst();
		    tempPayload = "";
		    for(int i=0; i<cursor.getCount(); i++){

				cursor.moveToPosition(i);
				activityName= cursor.getString(cursor.getColumnIndexOrThrow("activity_a"));
				parameterValue = cursor.getString(cursor.getColumnIndexOrThrow("parameter"));
				// "°" separates the entries, so it is removed from the parameter
				String cleanParameter = parameterValue.replace("°", "");

				// The separator is added between pairs only. For example, rows (5,"1") and
				// (12,"2") give "5°1°12°2".
				if(cursor.isLast()){
					tempPayload = tempPayload + activityName + "°" + cleanParameter;
				}else {
					tempPayload = tempPayload + activityName + "°" + cleanParameter + "°";
				}

			}
		  }
		  cursor.close();
  		}
  		return tempPayload;
  	}
  	 
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only results marked RESULT_OK are handled. Request code 2 puts the returned data string
		// into scanResultField.
		if (resultCode == RESULT_OK) {
			if(requestCode == 2){
	    		String value = "";
	    		try {
					value = data.getDataString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				TagEdit_GB.scanResultField.setText(value);
			}
			Log.d("safa","onactivityresult liste");
	 	    if (resultCode == RESULT_OK && data != null) {
	 	        Log.d("safa","onactivityresult OK");
//////////////////////////////// aus liste //////////////	 	        									
	 	        	Bundle extras = data.getExtras(); 
	 	        	// The ACTIVITY, GROUP and PARAMETER extras are only logged here; nothing is
	 	        	// stored.
	 	        	if (extras != null) {
	 	        		
	 	        		int cActivity = extras.getInt("ACTIVITY");
	 	        		int cGroup = extras.getInt("GROUP");
	 					String cParameter = extras.getString("PARAMETER");

	 		        Log.d("safa","Group: " + cGroup + " ACTIVITY: " + cActivity + " Parameter: " + cParameter);
	 	        	}
	 	    }
		} 
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		    
		        // Any configuration change forces portrait orientation.
		        setRequestedOrientation(
		                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
//menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// check for selected option
		switch (item.getItemId()) {
		// Item ids 2 and 3 must match those added in onCreateContextMenu. info.id is the "_id" of
		// the pressed row, taken from the adapter's cursor.
		case 2: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			selectedActivityId = info.id;
			openActivityList(tagRowId, selectedActivityId);
			handled = true;
			break;
		}

		case 3: {
			// delete the selected activity
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// After the delete, reloadCycleData restarts the loader so the removed row disappears
			// from the list.
			dbAdapter.deleteActivity(info.id);
			selectedActivityId = null;
			reloadCycleData();
			handled = true;
			break;
		}

		}
		// Unhandled ids go to the superclass, which reports whether it consumed them.
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	 
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Ids 2 and 3 are the ones onContextItemSelected switches on.
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_edit);
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_delete);
	}

	//Options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The pro package name gets its own menu resource; every other package gets the standard
		// one.
		boolean pVer = getPackageName().equals("com.norvato.NFC_ReTAG_PRO");
		
		if (pVer) {   
		        inflater.inflate(R.menu.menu_button_tagedit_pro, menu);
		} else {       
		        inflater.inflate(R.menu.menu_button_tagedit, menu);
		}
		
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
    protected void onDestroy() {
		// The ad view and the database are released, and open dialogs are dismissed so they don't
		// leak the destroyed activity's window.
		adView.destroy(); 
		super.onDestroy();
        dbAdapter.close();
        if (addNameDialog != null) {
        	addNameDialog.dismiss();
        }
        if (infoDialog != null ) {

			infoDialog.dismiss();
		}
    }
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean handled = false;
		AlertDialog.Builder alert;
		TextView t;
	    Intent browserIntent;
	
		// check for selected option
		switch (item.getItemId()) {
	    
	    case android.R.id.home:
	    // app icon in action bar clicked; go home
	    	      Intent intent = new Intent(this, ShowDB.class);
	    	      // CLEAR_TOP returns to an existing ShowDB instance and removes the activities
	    	      // above it.
	    	      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	    	              | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	      startActivity(intent);
	    	      handled = true;
	    	      break;
	
		case R.id.menu_bottom_prefs:
			openScreen("ReTag_prefs.class");
			handled = true;
			break;
			
		case R.id.menu_info_rate_app:
			Toast toast = Toast.makeText(getApplicationContext(), R.string.loading_market, Toast.LENGTH_LONG);
	        toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();	    			    	  

            try { 
            	// Opens the store page for this package through a market: URI; if no app handles
            	// it, the exception is ignored after the toast.
            	browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+this.getPackageName())); 
            	startActivity(browserIntent);

            } catch (Exception e) { 
            }
      
			handled = true;
			break;
			
		case R.id.menu_info_new:
			alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.menu_info_new);
			alert.setCancelable(true);
			alert.setMessage(getString(R.string.new_text1) + "\n\n");
			alert.setPositiveButton(R.string.ok, new NewInfoOkListener(this));
			infoDialog = alert.create();
			infoDialog.show();
			// The message TextView exists only once the dialog is shown, so its text size is set
			// after show().
			t = (TextView) infoDialog.findViewById(android.R.id.message); t.setTextSize(14);
			handled = true;
			break;
			
		case R.id.menu_info_disclaimer:
			alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.disclaimer);
			alert.setCancelable(true);
			alert.setMessage(getString(R.string.disclaimer_text1) + "\n\n" + getString(R.string.disclaimer_text2) + "\n\n" +getString(R.string.disclaimer_text3));
			alert.setPositiveButton(R.string.ok, new DisclaimerOkListener(this));
			infoDialog = alert.create();
			infoDialog.show();
			t = (TextView) infoDialog.findViewById(android.R.id.message); t.setTextSize(14);
			handled = true;
			break;
	
		case R.id.menu_write_info:		
			alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.why_writing_tags);
			alert.setCancelable(true);
			alert.setMessage(getString(R.string.write_activitytag_text1) + "\n\n");
			alert.setPositiveButton(R.string.ok, new WriteInfoOkListener(this));
			infoDialog = alert.create();
			infoDialog.show();
			t = (TextView) infoDialog.findViewById(android.R.id.message); t.setTextSize(14);
			handled = true;
			break;
			
		case R.id.menu_plugin_info:
			alert = new AlertDialog.Builder(this);
	    
			alert.setMessage(R.string.message_expert_plugin);
			alert.setTitle(R.string.title_AA_plugin);
			alert.setCancelable(true);
			alert.setPositiveButton(R.string.download_plugin, new DownloadPluginListener(this));
			alert.setNegativeButton(R.string.cancel, new CancelPluginListener(this));
			infoDialog  = alert.create();
			infoDialog .show();
			t = (TextView) infoDialog.findViewById(android.R.id.message); t.setTextSize(14);
			handled = true;
			break;
	    
		case R.id.menu_para_placeholders:
			alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.menu_para_placeholders);
			alert.setCancelable(true);
			alert.setMessage(getString(R.string.placeholder_hint_txt) + "\n\n");
			alert.setPositiveButton(R.string.ok, new PlaceholderOkListener(this));
			infoDialog = alert.create();
			infoDialog.show();
			t = (TextView) infoDialog.findViewById(android.R.id.message); t.setTextSize(14);
			handled = true;
			break;				
			
		case R.id.menu_bottom_help:
			alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.help);
			alert.setCancelable(true);
			alert.setMessage(getString(R.string.help_text1) + "\n\n");
			alert.setPositiveButton(R.string.ok, new HelpOkListener(this));
			infoDialog = alert.create();
			infoDialog.show();
			t = (TextView) infoDialog.findViewById(android.R.id.message); t.setTextSize(14);
			handled = true;
			break;
	
		case R.id.menu_bottom_pro:
			alert = new AlertDialog.Builder(this);
	    
			alert.setMessage(getString(R.string.pro_text1) + "\n\n" + getString(R.string.pro_text2));
			alert.setTitle(R.string.pro_version);
			alert.setCancelable(true);
			alert.setPositiveButton(R.string.download_button, new DownloadProListener(this));
			alert.setNegativeButton(R.string.cancel, new CancelProListener(this));
			infoDialog  = alert.create();
			infoDialog .show();
			t = (TextView) infoDialog.findViewById(android.R.id.message); t.setTextSize(14);
			handled = true;
			break;
	    	
		case R.id.menu_bottom_pro_done:
			alert = new AlertDialog.Builder(this);
	    				
			alert.setMessage(getString(R.string.pro_text_thx) + "\n\n");
			alert.setTitle(R.string.pro_version);
			alert.setCancelable(true);
			alert.setNeutralButton(R.string.pro_on_google_play, new PlayStoreListener(this));
			alert.setPositiveButton(R.string.ok, new ProThanksOkListener(this));
			infoDialog  = alert.create();
			infoDialog .show();
			t = (TextView) infoDialog.findViewById(android.R.id.message); t.setTextSize(14);
			handled = true;
			break;
			
		case R.id.menu_add_cycle:
			// incrementCycles gets the current count; when it succeeds, the view moves to the new
			// last cycle (maxCycle + 1), observers are notified, and refreshTagData reads the new
			// count.
			if(dbAdapter.incrementCycles(tagRowId, maxCycle)){
				currentCycle = maxCycle+1;
				Uri updateUri = Uri.withAppendedPath(TagDB_Provider.smallTagUri, String.valueOf(tagRowId));
				getContentResolver().notifyChange(updateUri, null);
				refreshTagData();
				reloadActivityList();
			}
			handled = true;
			break;
		
		case R.id.menu_delete_cycle:
			// only the last cycle can be deleted, and never the first one
			if (currentCycle == maxCycle && currentCycle != 1) {
				Boolean aDeleted = dbAdapter.deleteActivityCycle(currentCycle, tagRowId, maxCycle);
				if(aDeleted){
					// After deleting the last cycle, the view moves to the one before it. Both the
					// tag URI and the new cycle's activity URI are notified before everything is
					// reloaded.
					currentCycle = currentCycle -1;
					Uri updateUri = Uri.withAppendedPath(TagDB_Provider.smallTagUri, String.valueOf(tagRowId));
					getContentResolver().notifyChange(updateUri, null);
					Uri activityUpdateUri = Uri.withAppendedPath(
							  Uri.withAppendedPath(TagDB_Provider.activityTableUri, String.valueOf(currentCycle)), String.valueOf(tagRowId));
					getContentResolver().notifyChange(activityUpdateUri, null);
	
					reloadCycleData();	
					refreshTagData();
					reloadActivityList();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.you_can_only_delete_the_last_cycle, Toast.LENGTH_SHORT).show();
			}
			handled = true;
			break;
	
		case R.id.menu_add_template:
			String name = titleText.getText().toString();
			String uid = uidText.getText().toString();
			// Both the name and the uid are required. saveTag runs first, so a new tag has a row
			// id before templates are copied into it.
			if (name.equals("") || uid.equals("")) {
				Toast toastName = Toast.makeText(this,R.string.name_or_uid_empty, Toast.LENGTH_LONG);
				toastName.setGravity(Gravity.CENTER, 0, 0);
				toastName.show();	    	        
			} else {
				saveTag();

				Cursor cursor = dbAdapter.queryTemplates();

				// The toast appears only for a null cursor; an empty cursor gives a dialog with no
				// items.
				if(cursor != null) {

					ArrayList<String> tempNames = new ArrayList<String>();
					ArrayList<String> tempIds = new ArrayList<String>();

					for (int i=0; i<cursor.getCount(); i++) {

						cursor.moveToPosition(i);

						String templateName = cursor.getString(cursor.getColumnIndexOrThrow("template_name"));
						String templateID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));

						tempNames.add(templateName);
						tempIds.add(templateID);
					}

					String[] stringTempNames = tempNames.toArray(new String[tempNames.size()]);

					// The ids array is parallel to the names array, so the picked index points to
					// the same template row in both.
					String[] stringTempIds = tempIds.toArray(new String[tempNames.size()]);

					AlertDialog.Builder mTemplate = new AlertDialog.Builder(this);
					mTemplate.setTitle(R.string.choose_a_template_to_add_to_the_current_tag_and_cycle);
					mTemplate.setItems(stringTempNames, new TemplateChooserListener(this, stringTempNames, stringTempIds));

					infoDialog = mTemplate.create();
					infoDialog.show();

					cursor.close();
				} else {

					Toast.makeText(getApplicationContext(), R.string.no_template_found, Toast.LENGTH_SHORT).show();
				}
			}
			handled = true;
			break;
			
		case R.id.menu_save_template:
			alert = new AlertDialog.Builder(this);
		  
			alert.setMessage(R.string.do_you_want_to_save_this_tag_as_a_template)
			.setTitle(R.string.save_template)
			.setCancelable(true)
			.setPositiveButton(R.string.ok, new SaveTemplateOkListener(this))
			.setNegativeButton(R.string.cancel, new SaveTemplateCancelListener(this));
			
			infoDialog = alert.create();
			infoDialog.show();
			handled = true;
			break;
							
		case R.id.menu_write_activity_tag:
			String mName = titleText.getText().toString();
			Intent writeIntent = new Intent(getBaseContext(), Write_ActivityTag.class);
			// The writer gets the row id, name and current cycle, so it writes the cycle being
			// shown.
			writeIntent.putExtra("Tag_ID", tagRowId);
			writeIntent.putExtra("Tag_NAME", mName);
			writeIntent.putExtra("mCycle_ID", currentCycle);
			startActivity(writeIntent);
			handled = true;
			break;
			
		case R.id.menu_beam:
			alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.info_nfc_retag_beam);
			alert.setCancelable(true);
			alert.setMessage(getString(R.string.beam_text1) + "\n\n");
			alert.setPositiveButton(R.string.ok, new BeamOkListener(this));
			infoDialog = alert.create();
			infoDialog.show();
			t = (TextView) infoDialog.findViewById(android.R.id.message); t.setTextSize(14);
			handled = true;
			break;
			
	    
		case R.id.menu_details:
			showDetails();
			handled = true;
			break;
		}
		
		if (!handled) {
			handled = super.onMenuItemSelected(featureId, item);
		}
		
		return handled;
		
	}

	
	@Override
	protected void onPause() {
		// The name dialog is dismissed on pause and is shown again by refreshTagData on resume
		// while the title is still empty.
		adView.pause();
		super.onPause();
		if (addNameDialog != null) {
        	addNameDialog.dismiss();
        }
		// Foreground NDEF push is used only on versions before ICS; it is turned off here and
		// turned on again in onResume.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
			if (nfcAdapter != null) {
				try {
					nfcAdapter.disableForegroundNdefPush(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		// The database is opened again before the three reloads query it.
		dbAdapter.open();
		
		// Order matters. reloadCycleData clamps the cycle and restarts the loader, but only if the
		// row id is already known; refreshTagData may find the row id by uid or create the tag;
		// reloadActivityList then starts the loader for a tag found that way.
		reloadCycleData();
		refreshTagData();

		reloadActivityList();
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (nfcAdapter != null) {
				NdefMessage wrapperMessage = new NdefMessage(new NdefRecord[0]);
				// Before ICS, the current cycle's payload is pushed as a single record while this
				// activity is in the foreground.
				wrapperMessage = new NdefMessage(new NdefRecord[] { createBeamRecord() });
				try {
					nfcAdapter.enableForegroundNdefPush(this, wrapperMessage);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving first gives a new tag its row id before the id is written to the bundle; onCreate
		// reads "_id" and "uid" back.
		saveTag();
		outState.putSerializable("_id", tagRowId);
		outState.putSerializable("uid", uidValue);
		outState.putSerializable("selected_activity_id", selectedActivityId);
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
	 * Shows the activity rows through describeActivity.
	 */
	static class ActivityCursorAdapter extends android.support.v4.widget.SimpleCursorAdapter {
		private final TagEdit_GB owner;

		ActivityCursorAdapter(TagEdit_GB owner, Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			this.owner = owner;
		}

		@Override
		public void setViewText(TextView v, String text) {
			// Both bound columns go through describeActivity, which uses the target view's id to
			// decide how to read the text.
			v.setText(owner.describeActivity(v, text));
		}
	}

	static class ActivityItemClickListener implements AdapterView.OnItemClickListener {
		private final TagEdit_GB activity;

		ActivityItemClickListener(TagEdit_GB activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The static tagRowId is used together with the row's "_id", so the editor opens that
			// activity of the current tag.
			activity.selectedActivityId = id;
			activity.openActivityList(tagRowId, id);
		}
	}

	/**
	 * A rating button: the prompt stops, then the store page of the package opens.
	 */
	static class RateStoreListener implements View.OnClickListener {
		private final TagEdit_GB activity;
		private final String packageId;

		RateStoreListener(TagEdit_GB activity, String packageId) {
			this.activity = activity;
			this.packageId = packageId;
		}

		public void onClick(View v) {
			// "dontask" is committed before the store opens, so the prompt doesn't return whatever
			// happens in the store.
			activity.prefs.edit().putBoolean("dontask", true).commit();
			ReTag_Alerts.openMarket(activity, packageId);
		}
	}

	/**
	 * The two rating buttons open this package's own page; the pro button opens the page of
	 * ReTag_Alerts.PRO_PACKAGE.
	 */
	static class RateAppClickListener extends RateStoreListener { RateAppClickListener(TagEdit_GB a) { super(a, a.getPackageName()); } }
	static class RateProClickListener extends RateStoreListener { RateProClickListener(TagEdit_GB a) { super(a, a.getPackageName()); } }
	static class GoProClickListener extends RateStoreListener { GoProClickListener(TagEdit_GB a) { super(a, ReTag_Alerts.PRO_PACKAGE); } }

	/**
	 * Stores today as the reminder date, which restarts the day count, and closes the prompt.
	 */
	static class RemindLaterClickListener implements View.OnClickListener {
		private final TagEdit_GB activity;
		private final Dialog dialog;

		RemindLaterClickListener(TagEdit_GB activity, Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		public void onClick(View v) {
			Calendar calendar = Calendar.getInstance();
			// Today's day, 0-based month and year become the new start date, so
			// showRatePromptIfDue counts days from today again.
			activity.prefs.edit().putInt("mDay", calendar.get(Calendar.DAY_OF_MONTH))
					.putInt("mMonth", calendar.get(Calendar.MONTH))
					.putInt("mYear", calendar.get(Calendar.YEAR)).commit();
			dialog.dismiss();
		}
	}

	static class RemindLaterProClickListener extends RemindLaterClickListener { RemindLaterProClickListener(TagEdit_GB a, Dialog d) { super(a, d); } }

	static class DontAskClickListener implements View.OnClickListener {
		private final TagEdit_GB activity;
		private final Dialog dialog;

		DontAskClickListener(TagEdit_GB activity, Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		public void onClick(View v) {
			// The prompt is turned off for good, not only for this session.
			activity.prefs.edit().putBoolean("dontask", true).commit();
			dialog.dismiss();
		}
	}

	static class DontAskProClickListener extends DontAskClickListener { DontAskProClickListener(TagEdit_GB a, Dialog d) { super(a, d); } }

	static class SaveTagClickListener implements View.OnClickListener {
		private final TagEdit_GB activity;

		SaveTagClickListener(TagEdit_GB activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// The activity finishes even when saveTag stored nothing, for example when the name is
			// empty.
			activity.saveTag();
			activity.finish();
		}
	}

	/**
	 * One cycle back; cycles are 1-based, so it stops at 1.
	 */
	static class FirstImageButtonClickListener implements View.OnClickListener {
		private final TagEdit_GB activity;

		FirstImageButtonClickListener(TagEdit_GB activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Moves back only while above cycle 1; reloadCycleData then reloads the list, the
			// label and the payload.
			if (currentCycle > 1) {
				currentCycle -= 1;
				activity.reloadCycleData();
			}
		}
	}

	/**
	 * One cycle forward; it stops at the last cycle.
	 */
	static class SecondImageButtonClickListener implements View.OnClickListener {
		private final TagEdit_GB activity;

		SecondImageButtonClickListener(TagEdit_GB activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// maxCycle comes from refreshTagData, so this bound is only as current as the last
			// refresh.
			if (currentCycle < maxCycle) {
				currentCycle += 1;
				activity.reloadCycleData();
			}
		}
	}

	/**
	 * Renames the tag in the header; the name reaches the database on the next saveTag.
	 */
	static class EditTagClickListener implements View.OnClickListener {
		private final TagEdit_GB activity;

		EditTagClickListener(TagEdit_GB activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View view = activity.getLayoutInflater().inflate(R.layout.add_name, null);
			builder.setView(view);
			EditText textName = (EditText) view.findViewById(R.id.tag_name);
			// The dialog starts with the current title. Its positive button is rewired after
			// show() so that an empty name keeps it open.
			textName.setText(activity.titleText.getText().toString());
			builder.setTitle(R.string.tag_name_add_name);
			builder.setCancelable(true);
			builder.setNegativeButton(R.string.cancel, new ReTag_Alerts.DismissListener());
			builder.setPositiveButton(R.string.ok, new ReTag_Alerts.DismissListener());
			activity.addNameDialog = builder.create();
			activity.addNameDialog.show();
			((AlertDialog) activity.addNameDialog).getButton(DialogInterface.BUTTON_POSITIVE)
					.setOnClickListener(new AddNameConfirmListener(activity, textName));
		}
	}

	static class AddActivityClickListener implements View.OnClickListener {
		private final TagEdit_GB activity;

		AddActivityClickListener(TagEdit_GB activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// saveTag runs first so a new tag gets a row id; if nothing was saved, the editor is
			// opened with a null tag id.
			activity.saveTag();
			activity.openActivityList(tagRowId, null);
		}
	}

	static class ClipDetailsClickListener implements View.OnClickListener {
		private final TagEdit_GB activity;
		private final TextView nextCycle;

		ClipDetailsClickListener(TagEdit_GB activity, TextView nextCycle) {
			this.activity = activity;
			this.nextCycle = nextCycle;
		}

		public void onClick(View v) {
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
			// The clip is labelled "next_cycle" and holds the text shown in the details dialog.
			clipboard.setPrimaryClip(ClipData.newPlainText("next_cycle", nextCycle.getText()));
		}
	}

	static class CloseDetailsClickListener implements View.OnClickListener {
		private final Dialog dialog;

		CloseDetailsClickListener(TagEdit_GB activity, Dialog dialog) {
			// The activity argument is accepted but not kept; only the dialog is needed to close
			// it.
			this.dialog = dialog;
		}

		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	static class ConfirmDetailsClickListener extends CloseDetailsClickListener { ConfirmDetailsClickListener(TagEdit_GB a, Dialog d) { super(a, d); } }

	/**
	 * Takes a non-empty name as the title; an empty one is refused.
	 */
	static class AddNameConfirmListener implements View.OnClickListener {
		private final TagEdit_GB activity;
		private final EditText textName;

		AddNameConfirmListener(TagEdit_GB activity, EditText textName) {
			this.activity = activity;
			this.textName = textName;
		}

		public void onClick(View v) {
			String name = textName.getText().toString();
			if (!"".equals(name)) {
				activity.titleText.setText(name);
				// This dismisses the dialog stored in addNameDialog, which is whichever name
				// dialog was created last.
				activity.addNameDialog.dismiss();
			} else {
				Toast toast = Toast.makeText(activity, activity.getString(R.string.please_add_name), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	/**
	 * Copies the picked template's activities into the shown cycle and reloads it.
	 */
	static class TemplateChooserListener implements DialogInterface.OnClickListener {
		private final TagEdit_GB activity;
		private final String[] ids;

		TemplateChooserListener(TagEdit_GB activity, String[] names, String[] ids) {
			this.activity = activity;
			this.ids = ids;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The picked index selects the template id from the parallel ids array, and its
			// activities are added to the shown cycle of this tag.
			activity.dbAdapter.copyTemplateToActivities(tagRowId, Long.valueOf(ids[which]), currentCycle);
			Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(TagDB_Provider.activityTableUri, String.valueOf(currentCycle)), String.valueOf(tagRowId));
			// The activity URI of the cycle is notified before the loader restarts, so observers
			// see the copied rows.
			activity.getContentResolver().notifyChange(uri, null);
			activity.reloadCycleData();
		}
	}

	/**
	 * Saves the tag, then a template named after it with the activities of the shown cycle.
	 */
	static class SaveTemplateOkListener implements DialogInterface.OnClickListener {
		private final TagEdit_GB activity;

		SaveTemplateOkListener(TagEdit_GB activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			String title = activity.titleText.getText().toString();
			// Uses the same rule as the add-template menu entry: the name and the uid must both be
			// present.
			if (title.equals("") || activity.uidText.getText().toString().equals("")) {
				Toast toast = Toast.makeText(activity, activity.getString(R.string.name_or_uid_empty), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				activity.saveTag();
				// The new template takes the tag's title as its name, and its id receives a copy
				// of the shown cycle's activities.
				long templateId = activity.dbAdapter.insertTemplate(title);
				activity.dbAdapter.copyActivitiesToTemplate(tagRowId, templateId, currentCycle);
			}
		}
	}

	/**
	 * Thin subclasses that bind the shared listener types from ReTag_Alerts to this screen's
	 * dialogs and store targets.
	 */
	static class AddNameCancelListener extends ReTag_Alerts.FinishListener { AddNameCancelListener(TagEdit_GB a) { super(a); } }
	static class AddNameOkListener extends ReTag_Alerts.DismissListener { AddNameOkListener(TagEdit_GB a) {} }
	static class NewInfoOkListener extends ReTag_Alerts.DismissListener { NewInfoOkListener(TagEdit_GB a) {} }
	static class DisclaimerOkListener extends ReTag_Alerts.DismissListener { DisclaimerOkListener(TagEdit_GB a) {} }
	static class WriteInfoOkListener extends ReTag_Alerts.DismissListener { WriteInfoOkListener(TagEdit_GB a) {} }
	static class CancelPluginListener extends ReTag_Alerts.DismissListener { CancelPluginListener(TagEdit_GB a) {} }
	static class PlaceholderOkListener extends ReTag_Alerts.DismissListener { PlaceholderOkListener(TagEdit_GB a) {} }
	static class HelpOkListener extends ReTag_Alerts.DismissListener { HelpOkListener(TagEdit_GB a) {} }
	static class CancelProListener extends ReTag_Alerts.DismissListener { CancelProListener(TagEdit_GB a) {} }
	static class ProThanksOkListener extends ReTag_Alerts.DismissListener { ProThanksOkListener(TagEdit_GB a) {} }
	static class SaveTemplateCancelListener extends ReTag_Alerts.DismissListener { SaveTemplateCancelListener(TagEdit_GB a) {} }
	static class BeamOkListener extends ReTag_Alerts.DismissListener { BeamOkListener(TagEdit_GB a) {} }
	static class DownloadPluginListener extends ReTag_Alerts.StoreListener { DownloadPluginListener(TagEdit_GB a) { super(a, ReTag_Alerts.PLUGIN_PACKAGE); } }
	static class DownloadProListener extends ReTag_Alerts.StoreListener { DownloadProListener(TagEdit_GB a) { super(a, ReTag_Alerts.PRO_PACKAGE); } }
	static class PlayStoreListener extends ReTag_Alerts.StoreListener { PlayStoreListener(TagEdit_GB a) { super(a, ReTag_Alerts.PRO_PACKAGE); } }
}
