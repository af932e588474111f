/*
 * An NFC import screen that, while in the foreground, takes over tag discovery through foreground
 * dispatch. Each new tag intent raises a confirmation dialog. Its OK button calls importTag, which
 * reads the tag's record text, splits it into alternating activity names and parameters, and saves
 * them as a new template through TAGDBAdapter. The database adapter is opened in onCreate, onStart
 * and onResume, and closed in onDestroy.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Import_ActivityTag extends FragmentActivity {
	// NFC

	private NfcAdapter nfcAdapter;
	/**
	 * These two stay null, and with null filters and tech lists enableForegroundDispatch sends
	 * every discovered tag to this activity.
	 */
	private IntentFilter[] intentFilters;
	private PendingIntent pendingIntent;
	private String[][] techLists;

	private TAGDBAdapter dbAdapter;
	private ReTag_Alerts alerts;
	// Activity names and type
	
	private String activityName;
	private String activityParameter;
	private String tagData;
	/**
	 * Set in onCreate and read by onCreateOptionsMenu to pick between the two menus.
	 */
	static String packageName;
	static Boolean importEnabled = false;
	
	/**
	 * Dialogfields
	 */

	private AlertDialog dialog;

	/**
	 * Methods
	 */

	private void init() {

	}

	/**
	 * Reads the first record of the first NDEF message, or the second where the first is the
	 * version indicator's URI record. An intent with no NDEF messages imports nothing. The
	 * payload is decoded with the platform default charset.
	 */
	public void importTag(Intent intent) {

		Parcelable[] rawMsgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		// Reset first, so an intent without NDEF messages leaves an empty string rather than an
		// earlier tag's data.
		tagData = "";
		if (rawMsgs != null) {
			NdefMessage message = (NdefMessage) rawMsgs[0];
			tagData = new String(message.getRecords()[0].getPayload());
			// Write_ActivityTag's version-indicator layout puts the URI record first
			if (tagData.endsWith("tagwriter.example/atag")) {
				tagData = new String(message.getRecords()[1].getPayload());
			}
		}

		Log.v("safa", "Received nfc retag activity tag: " + tagData);

		Time today = new Time();
		today.setToNow();

		String templateName = "Imported template (" + today.format("%Y-%m%d-%H:%M") + ")";
		Log.v("safa", templateName);

		if (tagData != null) {
			// A limit of -1 keeps trailing empty fields. For example, "A°p1°B°p2" gives four
			// parts, and "A°" gives two parts: activity A with an empty parameter. An empty tag
			// gives a single part and falls through to the "no activity saved" toast.
			String[] data = tagData.split("°", -1);

			int dsize = data.length;

			if (dsize > 1) {
				Log.v("safa", "Count: " + dsize);
				long templateId = dbAdapter.insertTemplate(templateName);

				if (templateId > 0) {
					// successfully created template, fill with activities and
					// parameters

					int dCount = 1;

					// The index i points at each parameter, and i - 1 at its activity name,
					// stepping in pairs. With "A°p1°B" (three parts), only i = 1 runs, so the
					// unpaired last name is not stored.
					for (int i = 1; i <= data.length - 1; i = i + 2) {
						activityName = data[i - 1];
						activityParameter = data[i];

						dbAdapter.insertTemplateActivity(templateId,
								activityName, activityParameter, activityParameter);

						Log.v("safa", "Counter: " + dCount);
						Log.v("safa", "activity: " + activityName);
						Log.v("safa", "parameter: " + activityParameter);

						dCount++;

					}
					// Runs once, after every pair has been inserted.
					dbAdapter.updateTemplateParameterNames();
					Toast.makeText(getBaseContext(),
							 R.string.import_done,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							getBaseContext(),
							R.string.nfc_retag_error_while_creating_template,
							Toast.LENGTH_LONG).show();

				}
			} else {
				Toast.makeText(
						getBaseContext(),
						R.string.nfc_retag_sorry_no_activity_saved_on_tag,
						Toast.LENGTH_LONG).show();
			}

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Any configuration change puts the screen back to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.import_activitytag);

		packageName = getPackageName();

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();
		alerts = new ReTag_Alerts(this);
		NFC_ReTAG nfc_retag = new NFC_ReTAG();

		// getActionBar exists only from API 11. Both blocks are guarded so older devices never
		// call it.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// NFC
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		init();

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

		super.onDestroy();

		dbAdapter.close();

		if (dialog != null) {
			dialog.dismiss();
		}

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		alerts.handleMenuItem(this, featureId, item);

		return super.onMenuItemSelected(featureId, item);

	}

	@Override
	public void onNewIntent(final Intent intent) {

		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Nothing is imported until OK is pressed. The tag intent is carried inside the listener
		// so importTag reads the very tag that raised the dialog.
		builder.setMessage(R.string.this_will_import_an_activity_tag_as_template)
				.setTitle(R.string.import_tag)
				.setCancelable(true)				
				.setPositiveButton(R.string.ok, new ImportConfirmListener(this,intent))
				.setNegativeButton(R.string.cancel, new ImportCancelListener(this));
		builder.create().show();

	}

	@Override
	public void onPause() {
		super.onPause();
		// The platform requires foreground dispatch to be turned off in onPause, paired with
		// onResume. The adapter is null on devices without NFC.
		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(this);
	}

	@Override
	public void onResume() {
		super.onResume();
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

	/**
	 * Holds the activity and the tag intent so the dialog's OK button can run the import later.
	 */
	static class ImportConfirmListener implements DialogInterface.OnClickListener {
		private final Import_ActivityTag activity;
		private final Intent intent;

		ImportConfirmListener(Import_ActivityTag activity, Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}

		public void onClick(DialogInterface dialog, int which) {
			activity.importTag(intent);
		}
	}

	static class ImportCancelListener extends ReTag_Alerts.DismissListener { ImportCancelListener(Import_ActivityTag a) {} }
}
