package com.norvato.NFC_ReTAG_PRO;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Main screen: one button for each screen that ReTag_Alerts.openScreen names, so the PRO package
 * reaches every screen through the licence check. Its static fields carry the last scanned tag
 * and the names shared by the other screens.
 */
public class NFC_ReTAG extends FragmentActivity {

	static String logTag = "NFC ReTag";

	/**
	 * Backups and imports live in "NFC ReTAG/<appFolderName>/" on external storage.
	 */
	static String appFolderName = NFC_ReTAG.class.getPackage().getName();

	/**
	 * tag.toString() of the last scanned tag, which names its technologies.
	 */
	static String tagUid;

	/**
	 * The id of the last scanned tag as hex, in the tag's byte order.
	 */
	static String tagId;

	static String lastTagInfo;

	private ReTag_Alerts alerts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_retag);
		alerts = new ReTag_Alerts(this);

		ViewGroup buttons = (ViewGroup) findViewById(R.id.main_buttons);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			buttons.getChildAt(i).setOnClickListener(new ScreenButtonListener(this));
		}

		// The first start takes over the auto backup of the free version, when there is one.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("first_start_pref", true)) {
			TAGDBAdapter dbAdapter = new TAGDBAdapter(this);
			dbAdapter.open();
			dbAdapter.importDatabase("firststart");
			dbAdapter.close();
			prefs.edit().putBoolean("first_start_pref", false).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_button_menu_pro, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		alerts.handleMenuItem(this, featureId, item);
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Opens the screen named by the button's tag.
	 */
	static class ScreenButtonListener implements View.OnClickListener {
		private final NFC_ReTAG activity;

		ScreenButtonListener(NFC_ReTAG activity) {
			this.activity = activity;
		}

		public void onClick(View button) {
			activity.alerts.openScreen(activity, (String) button.getTag());
		}
	}
}
