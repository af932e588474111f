/*
 * Handles a lost-tag intent for an NFC tag. The tag id becomes a hex string with a _LOST suffix,
 * which is looked up in the tag content provider. An unknown id shows a toast and an add/cancel
 * dialog, where add opens the tag editor subject to the entry-limit check. A known id starts
 * automode for request 66, and this activity closes when automode returns OK or cancelled. Both
 * onCreate and onNewIntent feed handleLostTag, which relies on the preferences and database
 * adapter set up in onCreate; onDestroy closes the adapter and any open dialogs.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Formatter;

public class NFC_ReTAG_receiver_lost_mod extends FragmentActivity{
	
	AlertDialog dialog; 

	private TAGDBAdapter dbAdapter;
	private ReTag_Alerts alerts;
	private SharedPreferences prefs;
	private AlertDialog pendingDialog;
	static String packageName;

	public String lostUid;

	static Boolean enabledFlag = false;

	/**
	 * When the screen_off_mode_lost_tags preference is set and the screen is off, the activity
	 * just finishes. Otherwise a missing id or a formatting exception also finishes it.
	 */
	public void handleLostTag(Intent intent) {
		Boolean lostTagsOnlyWithoutScreen = prefs.getBoolean("screen_off_mode_lost_tags", false);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean screenIsOn = pm.isScreenOn();

		if ((lostTagsOnlyWithoutScreen)&& !(screenIsOn)){
			finish();
		} else {
			byte[] uidbyte = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
			if (uidbyte != null) {
				try {
					StringBuilder stringBuilder = new StringBuilder(uidbyte.length * 2);
					Formatter formatter = new Formatter(stringBuilder);

					// Bytes are written last to first as two-digit upper-case hex. For example, id
					// {0x04, 0xA1} gives A104 and then A104_LOST, so the key differs from the same
					// tag's plain uid.
					for (int j = uidbyte.length - 1; j > -1; j--) {
						formatter.format("%02X", uidbyte[j]);
					}

					lostUid = stringBuilder.toString()+"_LOST";
					formatter.close();
					processTag(lostUid);

				} catch (Exception fe) {
					fe.printStackTrace();
					finish();
				}
			}else{
				finish();
			}
		}
	}

	/**
	 * Chooses by the adapter's entry-limit state for index 0. A state of 1 opens the editor
	 * (TagEdit from API 14, TagEdit_GB below), 2 shows the free-limit dialog, and any other value
	 * shows the limit-reached dialog.
	 */
	public void openTagEditor(String uid){
		int entryState = dbAdapter.getEntryLimitState(0);
		if (entryState == 1){
			Intent i;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					i = new Intent(getBaseContext(), TagEdit.class);}else{
						i = new Intent (getBaseContext(), TagEdit_GB.class);	
					}
				i.putExtra("UID", uid);
				startActivity(i);
			} else if (entryState == 2){
				alerts.showFreeLimitDialog(this, uid, 0);
			} else {
				alerts.showLimitReachedDialog(NFC_ReTAG_receiver_lost_mod.this, true);
			}

		}

		/**
		 * Counts the rows the provider returns for the uid appended to the tag-table uri; zero
		 * rows means the tag is unknown.
		 */
		public void processTag(String uid){
			Uri joinUri = Uri.withAppendedPath(TagDB_Provider.tagTableUidUri, uid );
			String[] projection = {"uid"};

			Cursor cursor = new CursorLoader(getBaseContext(), joinUri, projection, null , null, null).loadInBackground();

			if (cursor == null){
				Log.v("cursor null retag ", "gg");
			}
			int rowCount = cursor.getCount();
			cursor.close();
			if (rowCount == 0){

				// With dont_add_new_lost_tags set, unknown lost tags are ignored and the activity
				// closes.
				Boolean setting = prefs.getBoolean("dont_add_new_lost_tags", false);
				if (setting){
					finish();
				} else {
					String prompt = getString(R.string.new_tag_detected_id_);
					String retag = getString(R.string.nfc_retag);
					Toast toast = Toast.makeText(NFC_ReTAG_receiver_lost_mod.this, prompt + uid, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					try {
						AlertDialog.Builder builder;
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
							builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
						}else{
							builder = new AlertDialog.Builder(this);
						}
						// The dialog is not cancelable, so it stays until a button is pressed. Add
						// hands this uid to openTagEditor, and cancel is handled by
						// LostTagCancelClickListener.
						builder.setMessage(prompt + uid).setTitle(retag)
						.setCancelable(false)
						.setPositiveButton(R.string.alert_dialog_add, new LostTagAddClickListener(this, uid))
						.setNegativeButton(R.string.cancel, new LostTagCancelClickListener(this));

						dialog = builder.create();
						dialog.show();
					}
					catch (Exception exc){
						Log.v("alert error ", "gg", exc);
					}}
					
				} else {
					openAutoMode(uid);
				}
			}


/* opens automode for a tag that is already known */
public void openAutoMode (String uid){
	// CLEAR_TOP reuses an automode already in the task by clearing the activities above it.
	// Request 66 brings the result back to onActivityResult.
	Intent i = new Intent (this, automode.class); 
	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	i.putExtra("UID", uid);
	startActivityForResult(i, 66);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Both OK and CANCELED close this activity; any other result code leaves it open.
	if (resultCode == RESULT_OK){
		finish();
	}
	if (resultCode == RESULT_CANCELED){
		finish();
	}
}

@Override
public void onConfigurationChanged(Configuration newConfig) { 
	super.onConfigurationChanged(newConfig);
	// Locks the screen to portrait after any configuration change this activity handles itself.
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

			packageName = this.getPackageName(); 
		
		dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();

		alerts = new ReTag_Alerts(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Boolean firstStart = prefs.getBoolean("first_start_pref", true);
		String startActivity = prefs.getString("start_activity", "ReTag_prefs.class");

		Boolean counting = prefs.getBoolean("counting", false);
		Boolean dontAsk = prefs.getBoolean("dontask", false);
		Boolean no_alarm_show = prefs.getBoolean("no_alarm_show", false);
		Boolean tasker = prefs.getBoolean("tasker_fallback", false);
		Boolean taskerHTTP = prefs.getBoolean("disable_HTTP_prefix", false);
		Boolean carmodeOn  = prefs.getBoolean("alt_carmode_enabled", false);

		// A relaunch from recents carries the old NFC intent, so it is only logged and not
		// processed again. Any action other than TAG_LOST finishes at once.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			Log.v("flag", "start from history");
			} else { // Start from nfc intent
				final Intent intent = getIntent();
			if ("android.nfc.action.TAG_LOST".equals(intent.getAction())) {
				handleLostTag(intent);
				Log.v("NFC_ReTag", "Tag Lost from xposed");
			} else {
					finish();
				}
			
		}
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	// packageName is static and set in onCreate, so it is non-null here once an instance has been
	// created.
	if (packageName.equals("com.norvato.NFC_ReTAG_PRO")) {
		inflater.inflate(R.menu.menu_button_menu_pro, menu);
	} else{
		inflater.inflate(R.menu.menu_button_menu, menu);
	}

	return true;
}

@Override
protected void onDestroy() {
	// Closes the database and dismisses both dialogs so no dialog window outlives the activity;
	// alerts.closeAlerts runs last.
	dbAdapter.close();
	super.onDestroy();
	if (dialog != null){
		dialog.dismiss();}
		if (pendingDialog != null){ 
			pendingDialog.dismiss();
		}
		alerts.closeAlerts(null, false);
	}

@Override
public boolean onMenuItemSelected(int featureId, MenuItem item) {
	int itemId = item.getItemId();
	switch (itemId) {
		}
		return super.onMenuItemSelected(featureId, item); 
	}

@Override 
public void onNewIntent(Intent intent) {
	setIntent(intent);

	// A previous add dialog is dismissed before the new tag is handled, so the old prompt does not
	// stay on screen under the new one.
	if (dialog != null){
		dialog.dismiss();
	}

	byte[] uid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
	if (uid != null){
		Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
		handleLostTag(intent);
		Log.v("NFC_ReTag", "Tag Lost from xposed");
	}
}

@Override
public void onPause() {
	super.onPause();

}

@Override
public void onResume() {
	super.onResume();
}


@Override
protected void onStart() {
	super.onStart();
}

@Override
public void onStop() {
	super.onStop();
}

/**
 * Keeps the activity and uid so the add button opens the editor for the exact tag shown in the
 * dialog.
 */
static class LostTagAddClickListener implements DialogInterface.OnClickListener {
	private final NFC_ReTAG_receiver_lost_mod activity;
	private final String uid;

	LostTagAddClickListener(NFC_ReTAG_receiver_lost_mod activity, String uid) {
		this.activity = activity;
		this.uid = uid;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.openTagEditor(uid);
	}
}

/**
 * Passes the activity on to ReTag_Alerts.FinishListener, which handles the cancel button.
 */
static class LostTagCancelClickListener extends ReTag_Alerts.FinishListener { LostTagCancelClickListener(NFC_ReTAG_receiver_lost_mod a) { super(a); } }
	}
