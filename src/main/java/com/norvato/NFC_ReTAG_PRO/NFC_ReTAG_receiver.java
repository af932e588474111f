/*
 * An entry screen started by an NFC discovery action, or fed tags by foreground dispatch while it
 * is visible. For each tag, it writes the tag's description and its id as forward-order hex into
 * static fields of NFC_ReTAG. It then builds the id in reversed byte order and looks that up in
 * the tag provider. An unknown tag gets a toast and an add dialog, which leads to handleTag and
 * its entry-limit check. A known tag launches automode for result, and this screen finishes once
 * automode returns RESULT_OK.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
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

public class NFC_ReTAG_receiver extends FragmentActivity {
	// NFC

	private NfcAdapter nfcAdapter;
	/**
	 * Left null, so foreground dispatch delivers every tag to this activity.
	 */
	private IntentFilter[] intentFilters;
	private PendingIntent pendingIntent;
	private String[][] techLists;

	private TAGDBAdapter dbAdapter;
	private ReTag_Alerts alerts;
	private SharedPreferences prefs;

	static String packageName;
	static Boolean importEnabled = false;
	/**
	 * The reversed-order hex id built by readTagId and used for the database lookup.
	 */
	public String tagId;

	/**
	 * Dialogfields
	 */

	AlertDialog dialog;

	/**
	 * Methods
	 */

	public void readTagUid(Intent intent) {

		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		if (tag != null) {
			NFC_ReTAG.tagUid = tag.toString();
			byte[] id = tag.getId();

			final StringBuilder sb = new StringBuilder(2 * id.length);
			Formatter formatter = new Formatter(sb);
			for (int i = 0; i < id.length; i++) {
				formatter.format("%02X", id[i]);

			}
			NFC_ReTAG.tagId = sb.toString();

			Log.v("receiver Tag discovered: ", NFC_ReTAG.tagUid
					+ " mifare tagid: " + NFC_ReTAG.tagId);
			formatter.close();

		}
	}

	/**
	 * Walks the bytes from last to first, so 0x04, 0xA1 become "A104", not the "04A1" stored by
	 * readTagUid. This reversed form is the key checkTagExists looks up. An intent with no id
	 * bytes ends the screen.
	 */
	public void readTagId(Intent intent) {
		byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		if (id != null) {
			final StringBuilder sb = new StringBuilder(2 * id.length);
			Formatter formatterTagId = new Formatter(sb);
			for (int i = id.length - 1; i > -1; i--) {
				formatterTagId.format("%02X", id[i]);
			}

			tagId = sb.toString();
			formatterTagId.close();
			checkTagExists(tagId);
		} else {
			finish();
		}

	}

	/**
	 * Decides from getEntryLimitState(0). State 1 opens the tag editor, choosing TagEdit on API 14
	 * and later and TagEdit_GB before that, with trigger type 0 and this uid. State 2 shows the
	 * free-limit dialog, and any other value shows the limit-reached dialog.
	 */
	public void handleTag(String tagId) {
		Intent i;
		int limit = dbAdapter.getEntryLimitState(0);
		if (limit == 1) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				i = new Intent(getBaseContext(), TagEdit.class);
			} else {
				i = new Intent(getBaseContext(), TagEdit_GB.class);
			}
			i.putExtra("RETAG_TRIGGER_TYPE", 0);
			i.putExtra("UID", tagId);
			startActivity(i);
		} else if (limit == 2) {
			alerts.showFreeLimitDialog(this, tagId, 0);
		} else {
			alerts.showLimitReachedDialog(this, true);
		}
	}

	public void checkTagExists(String tagId) {

		Uri uri = Uri.withAppendedPath(TagDB_Provider.tagTableUidUri, tagId);

		String[] mProjection = { "uid" };

		CursorLoader loader = new CursorLoader(getBaseContext(), uri,
				mProjection, null, null, null);
		// Calling loadInBackground directly runs the query on the calling thread, here the UI
		// thread, rather than through a LoaderManager.
		Cursor tagEx = loader.loadInBackground();

		// Without a cursor the tag cannot be looked up, so the screen ends as for an intent
		// without an id.
		if (tagEx == null) {
			Log.v("cursor null retag ", "gg");
			finish();
			return;
		}

		int count = tagEx.getCount();

		// Only the row count is needed, so the cursor is closed at once. Zero rows means the tag
		// is unknown.
		tagEx.close();

		if (count == 0) {

			String message = getString(R.string.new_tag_detected_id_);
			String appTitle = getString(R.string.nfc_retag);
			Toast toast = Toast.makeText(NFC_ReTAG_receiver.this, message
					+ tagId, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();

			// Show dialog

			AlertDialog.Builder builder = null;
			// If building or showing the dialog throws, the error is only logged and the screen
			// stays open without a dialog.
			try {
				builder = new AlertDialog.Builder(this);

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					builder = new AlertDialog.Builder(this,
							AlertDialog.THEME_HOLO_LIGHT);
				}
				builder.setMessage(message + tagId).setTitle(appTitle)
						.setCancelable(false)
						.setPositiveButton(R.string.alert_dialog_add, new AddTagListener(this, tagId))
						.setNegativeButton(R.string.cancel,
								new AddTagCancelListener(this));

				dialog = builder.create();
				dialog.show();
			} catch (Exception e) {
				Log.v("alert error ", "gg", e);
			}
		} else {
			// Tag found in db

			launchAutoMode(tagId);

		}
	}

	/**
	 * CLEAR_TOP removes activities above an existing automode in the task. onActivityResult
	 * finishes this screen on RESULT_OK whatever the request code, so the 66 is not checked there.
	 */
	public void launchAutoMode(String uid) {

		Intent intent = new Intent(this, automode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("UID", uid);
		
		startActivityForResult(intent, 66);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		packageName = getPackageName();

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();

		alerts = new ReTag_Alerts(this);

		// Get prefs

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Boolean firstStartPref = prefs.getBoolean("first_start_pref", true);
		String startActivity = prefs.getString("start_activity",
				"ReTag_prefs.class");
		Boolean activityCounting = prefs.getBoolean("counting", false);
		Boolean dontAsk = prefs.getBoolean("dontask", false);
		Boolean no_alarm_show = prefs.getBoolean("no_alarm_show", false);
		Boolean tasker_fallback = prefs.getBoolean("tasker_fallback", false);
		Boolean disableHTTPPrefix = prefs
				.getBoolean("disable_HTTP_prefix", false);
		Boolean useAltCarmodeTurnOn = prefs.getBoolean("alt_carmode_enabled",
				false);

		// NFC

		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		// A launch from the recents list replays the old discovery intent. Skipping it keeps a
		// stale tag from being looked up again.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			Log.v(NFC_ReTAG.logTag, "Flag start from history");
		} else {
			Intent intent = getIntent();

			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
					|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent
							.getAction())
					|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent
							.getAction())) {

				// readTagUid runs first, so the static uid fields are filled before readTagId
				// starts the lookup that may open other screens.
				readTagUid(intent);
				readTagId(intent);

			}
		}

		if (packageName.equals("com.norvato.NFC_ReTAG_PRO")) {

			// pro version

		} else {
			// free version

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		if (packageName.equals("com.norvato.NFC_ReTAG_PRO")) {
			inflater.inflate(R.menu.menu_button_menu_pro, menu);
		} else {
			inflater.inflate(R.menu.menu_button_menu, menu);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		dbAdapter.close();
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
		}

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {

		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);

	}

	@Override
	public void onNewIntent(final Intent intent) {
		// setIntent makes later getIntent calls return this newest tag rather than the launching
		// intent.
		setIntent(intent);

		// An add dialog left over from the previous tag is closed, so only the current tag's
		// dialog is shown.
		if (dialog != null) {
			dialog.dismiss();
		}

		byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

		if (id != null) {
			Log.i("Foreground dispatch", "Discovered tag with intent: "
					+ intent);
			readTagUid(intent);
			readTagId(intent);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(this);

	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter is recreated if it is missing, then opened again on every resume.
		if (dbAdapter == null) {
			dbAdapter = new TAGDBAdapter(this);
		}
		dbAdapter.open();
		if (nfcAdapter != null)
			nfcAdapter.enableForegroundDispatch(this, pendingIntent,
					intentFilters, techLists);

	}

	@Override
	protected void onStart() {
		super.onStart();

		if (dbAdapter == null) {
			dbAdapter = new TAGDBAdapter(this);
		}

		dbAdapter.open();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Carries the tag id so the Add button can hand it to handleTag.
	 */
	static class AddTagListener implements DialogInterface.OnClickListener {
		private final NFC_ReTAG_receiver activity;
		private final String tagId;

		AddTagListener(NFC_ReTAG_receiver activity, String tagId) {
			this.activity = activity;
			this.tagId = tagId;
		}

		public void onClick(DialogInterface dialog, int which) {
			activity.handleTag(tagId);
		}
	}

	static class AddTagCancelListener extends ReTag_Alerts.FinishListener { AddTagCancelListener(NFC_ReTAG_receiver a) { super(a); } }
}
