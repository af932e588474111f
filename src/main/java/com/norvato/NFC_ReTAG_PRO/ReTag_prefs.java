/*
 * Settings screen that switches the app's NFC dispatch entries and broadcast receivers on or off
 * through PackageManager, and passes plugin and database actions along. onCreate looks up the
 * preferences by key, and bindClickListeners attaches a small PreferenceAction subclass to each
 * one. A click reads the stored boolean through the prefs field and sets the matching component's
 * enabled state. Plugin work goes through explicit ConnectPlugin intents, and replies to request
 * codes 17, 18 and 19 come back in onActivityResult, which updates checkboxes or opens a calendar
 * picker or a text dialog. The shared-preference listener is registered only between onResume and
 * onPause.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("InlinedApi")
public class ReTag_prefs extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Database helper created in onCreate and closed in onDestroy; the export, repair, import and
	 * reset listeners reach it through their activity reference.
	 */
	TAGDBAdapter dbAdapter;

	/**
	 * Preference handles looked up by key in onCreate. bindClickListeners dereferences every one
	 * of them, so it must run after the lookups, and a key absent from the XML leaves a null here.
	 */
	private Preference exportPref, importPref, updatePluginPref,
			requestPluginRootPref, resetSettingsPref, showPluginRequestPref,
			calIdPref, repairPref, timestampTxtPref;

	private Preference writeAarPref, specialReTagPref, activityTagPref,
			wifiTagPref, btTagPref, batteryTagPref, powerTagPref,
			bootTagPref, unspecifiedPref, aggressiveModePref,
			xposedTagLostPref;

	/**
	 * Default shared preferences, assigned in onCreate. Every dispatch and receiver method except
	 * setVersIndependentRDispatchEnabled reads its setting through this field.
	 */
	SharedPreferences prefs;
	private PreferenceScreen languagePrefsScreen;
	private CheckBoxPreference pluginInstalledPref,
			pluginHasSecSettingPref, showPluginRequestCheckBox;

	private Context activityContext;
	/**
	 * Text dialog built for request code 19. Both button listeners dismiss it through this field,
	 * and onDestroy dismisses it if it is set.
	 */
	Dialog timestampDialog;
	public AlertDialog importDialog;
	/**
	 * Values last read by the dispatch and receiver methods. Each method overwrites its flags
	 * before using them, so no flag carries state from one call to the next.
	 */
	private boolean aarHelper, specialReTag, unspecified,
			activityTag, wifi, bt, battery, power, boot, aggressiveMode,
			tagLost;

	/**
	 * Attaches one listener per preference. Each listener holds this activity and calls back into
	 * its public methods, so prefs and dbAdapter must already be set.
	 */
	private void bindClickListeners() {
		importPref.setOnPreferenceClickListener(new ImportPrefClickListener(
				this));
		exportPref.setOnPreferenceClickListener(new ExportPrefClickListener(
				this));
		calIdPref.setOnPreferenceClickListener(new CalIdPrefClickListener(this));
		timestampTxtPref
				.setOnPreferenceClickListener(new TimestampPrefClickListener(
						this));
		updatePluginPref
				.setOnPreferenceClickListener(new UpdatePluginClickListener(
						this));
		requestPluginRootPref
				.setOnPreferenceClickListener(new RequestPluginRootClickListener(
						this));
		resetSettingsPref
				.setOnPreferenceClickListener(new ResetSettingsClickListener(
						this));
		showPluginRequestPref
				.setOnPreferenceClickListener(new ShowPluginRequestClickListener(
						this));
		repairPref.setOnPreferenceClickListener(new RepairPrefClickListener(
				this));
		writeAarPref.setOnPreferenceClickListener(new WriteAarClickListener(
				this));
		specialReTagPref.setOnPreferenceClickListener(new SpecialReTagClickListener(this));
		wifiTagPref.setOnPreferenceClickListener(new WifiTagClickListener(this));
		btTagPref.setOnPreferenceClickListener(new BtTagClickListener(this));
		batteryTagPref.setOnPreferenceClickListener(new BatteryTagClickListener(this));
		powerTagPref.setOnPreferenceClickListener(new PowerTagClickListener(this));
		bootTagPref.setOnPreferenceClickListener(new BootTagClickListener(this));
		activityTagPref.setOnPreferenceClickListener(new ActivityTagClickListener(this));
		xposedTagLostPref.setOnPreferenceClickListener(new XposedTagLostClickListener(this));
		unspecifiedPref.setOnPreferenceClickListener(new UnspecifiedClickListener(this));
		aggressiveModePref.setOnPreferenceClickListener(new AggressiveModeClickListener(this));
	}

	/**
	 * Enables the URL dispatch component when "aggressive_mode" is on and disables it otherwise; a
	 * missing key counts as on. DONT_KILL_APP keeps the process running while the component state
	 * changes.
	 */
	public void setUrlDispatchEnabled() {
		aggressiveMode = prefs.getBoolean("aggressive_mode", true);
			PackageManager pm  = getPackageManager();
			ComponentName componentName = new ComponentName(getPackageName(), "com.norvato.NFC_ReTag_dispatch_url");
			pm.setComponentEnabledSetting(componentName, aggressiveMode ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		
	}
	/**
	 * Same switch as setUrlDispatchEnabled, driven by the same "aggressive_mode" key, for the
	 * smart tag component. AggressiveModeClickListener calls both, so the two stay in step.
	 */
	public void setSmartTagDispatchEnabled() {
		aggressiveMode = prefs.getBoolean("aggressive_mode", true);
			
			PackageManager pm  = getPackageManager();
			ComponentName componentName = new ComponentName(getPackageName(), "com.norvato.NFC_ReTag_dispatch_smarttag");
			pm.setComponentEnabledSetting(componentName, aggressiveMode ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		
	}

	/**
	 * Ties the tag dispatch component to "receiver_activityTag", default on.
	 * setVersIndependentDispatchEnabled and setBeamDispatchEnabled read the same key, and
	 * ActivityTagClickListener calls all three together.
	 */
	public void setTagDispatchEnabled() {
		activityTag = prefs.getBoolean("receiver_activityTag", true);
		
			PackageManager pm  = getPackageManager();
			ComponentName componentName = new ComponentName(getPackageName(), "com.norvato.NFC_ReTag_dispatch_tag");
			pm.setComponentEnabledSetting(componentName, activityTag ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		
	}
	
	/**
	 * Enables NFC_ReTAG_receiver_wifi when "receiver_wifiTag" is on (default off). Turning it on
	 * first records the currently connected network as the trigger.
	 */
	public void updateWifiReceiver() {
		wifi = prefs.getBoolean("receiver_wifiTag", false);
		//Store the current wifi data as trigger when the receiver is enabled
		if(wifi) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo ();
			String bssid;
			String ssid;
			// A null BSSID or SSID is stored as "NoInfo", so both trigger keys hold a string after
			// enabling. With no connection details, both keys become "NoInfo".
			if(info.getBSSID() == null) bssid = "NoInfo"; else bssid = info.getBSSID();
			if(info.getSSID() == null) ssid = "NoInfo"; else ssid = info.getSSID();
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("Trigger_BSSID", bssid);
			editor.putString("Trigger_SSID", ssid);
			// commit writes synchronously, so the trigger values are stored before the receiver is
			// enabled below.
			editor.commit();
		}
		// When the flag is off, the receiver is disabled and the trigger keys stored earlier are
		// left unchanged.
		PackageManager pm  = getPackageManager();
		ComponentName componentName = new ComponentName(this, NFC_ReTAG_receiver_wifi.class);
		pm.setComponentEnabledSetting(componentName, wifi ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * The battery receiver follows "receiver_battery_tag", default off, and is named by class
	 * literal rather than by a string.
	 */
	public void updateBatteryReceiver() {
		battery = prefs.getBoolean("receiver_battery_tag", false);
		PackageManager pm  = getPackageManager();
		ComponentName componentName = new ComponentName(this, NFC_ReTAG_receiver_battery.class);
		pm.setComponentEnabledSetting(componentName, battery ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * NFC_ReTAG_receiver_bt follows "receiver_bt", default off.
	 */
	public void updateBtReceiver() {
		bt = prefs.getBoolean("receiver_bt", false);
		PackageManager pm  = getPackageManager();
		ComponentName componentName = new ComponentName(this, NFC_ReTAG_receiver_bt.class);
		pm.setComponentEnabledSetting(componentName, bt ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	/**
	 * NFC_ReTAG_receiver_power follows "receiver_power", default off.
	 */
	public void updatePowerReceiver() {
		power = prefs.getBoolean("receiver_power", false);
		PackageManager pm  = getPackageManager();
		ComponentName componentName = new ComponentName(this, NFC_ReTAG_receiver_power.class);
		pm.setComponentEnabledSetting(componentName, power ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * NFC_ReTAG_receiver_boot follows "receiver_boot", default off.
	 */
	public void updateBootReceiver() {
		boot = prefs.getBoolean("receiver_boot", false);
		PackageManager pm  = getPackageManager();
		ComponentName componentName = new ComponentName(this, NFC_ReTAG_receiver_boot.class);
		pm.setComponentEnabledSetting(componentName, boot ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Second component bound to "receiver_activityTag", default on.
	 */
	public void setVersIndependentDispatchEnabled() {
		activityTag = prefs.getBoolean("receiver_activityTag", true);
		
			PackageManager pm  = getPackageManager();
			ComponentName componentName = new ComponentName(
					getPackageName(),
					"com.norvato.NFC_ReTag_dispatch_vers_independent");
			pm.setComponentEnabledSetting(componentName, activityTag ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	
	}

	/**
	 * Third component bound to "receiver_activityTag", default on.
	 */
	public void setBeamDispatchEnabled() {
		activityTag = prefs.getBoolean("receiver_activityTag", true);
		
			PackageManager pm  = getPackageManager();
			ComponentName componentName = new ComponentName(
					getPackageName(),
					"com.norvato.NFC_ReTag_dispatch_beam");
			pm.setComponentEnabledSetting(componentName, activityTag ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	
	}
	
	/**
	 * Reads "receiver_special_ReTag" (default on) through a local lookup of the default
	 * preferences on the base context instead of the prefs field, then sets the matching dispatch
	 * component.
	 */
	public void setVersIndependentRDispatchEnabled() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		specialReTag = prefs.getBoolean("receiver_special_ReTag", true);
		
		PackageManager pm  = getPackageManager();
		ComponentName componentName = new ComponentName(
				getPackageName(),
				"com.norvato.NFC_ReTag_dispatch_vers_independent_r");
		pm.setComponentEnabledSetting(componentName, specialReTag ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

	}
	
	/**
	 * Ties the tag-lost dispatch component to "retag_support_xposed_tag_lost", default on.
	 * XposedTagLostClickListener is its only caller here.
	 */
	public void setTagLostDispatchEnabled() {
		tagLost = prefs.getBoolean("retag_support_xposed_tag_lost", true);
		
		PackageManager pm  = getPackageManager();
		ComponentName componentName = new ComponentName(
				getPackageName(),
				"com.norvato.NFC_ReTag_dispatch_tag_lost");
		pm.setComponentEnabledSetting(componentName, tagLost ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

	}

	/**
	 * "receiver_special_ReTag" drives this component. SpecialReTagClickListener calls it together
	 * with the R variant and the AAR helper, so all three see the same value.
	 */
	public void setNfcDispatchEnabled() {
		specialReTag = prefs.getBoolean("receiver_special_ReTag", true);
		
			PackageManager pm  = getPackageManager();
			ComponentName componentName = new ComponentName(
					getPackageName(),
					"com.norvato.NFC_ReTag_dispatch_nfc");
			pm.setComponentEnabledSetting(componentName, specialReTag ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	
	}

	/**
	 * Enables the catch-all dispatch component when "receiver_unspecified" is on, default on.
	 */
	public void setOtherDispatchEnabled() {
		unspecified = prefs.getBoolean("receiver_unspecified", true);
		
			PackageManager pm  = getPackageManager();
			ComponentName componentName = new ComponentName(
					getPackageName(),
					"com.norvato.NFC_ReTag_dispatch_other");
			pm.setComponentEnabledSetting(componentName, unspecified ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	
	}

	/**
	 * Enables the AAR helper only when "receiver_unspecified" is off and "receiver_special_ReTag"
	 * is on. Traced: unspecified on gives false; unspecified off with special on gives true; both
	 * off first gives true, and the check below turns it false. Both listeners that change either
	 * key call this method afterwards.
	 */
	public void setAarHelperDispatchEnabled() {
		unspecified = prefs.getBoolean("receiver_unspecified", true);
		specialReTag = prefs.getBoolean("receiver_special_ReTag", true);
		aarHelper = !prefs.getBoolean("receiver_unspecified", true);

		if (!unspecified && !specialReTag) {
			aarHelper = false;
		}
		
		PackageManager pm  = getPackageManager();
		ComponentName componentName = new ComponentName(
				getPackageName(),
				"com.norvato.NFC_ReTag_dispatch_AAR_helper");
		pm.setComponentEnabledSetting(componentName, aarHelper ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	
		
	}

	/**
	 * Routes plugin replies by request code: 17 comes from RequestPluginRootClickListener, 18 from
	 * CalIdPrefClickListener and 19 from TimestampPrefClickListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Plugin state check. Result 10 clears both plugin boxes and disables the root request.
		// Result 11 checks only the installed box and enables the request. Result 12 checks both
		// boxes and disables the request. Any other result changes nothing, and the return keeps
		// code 17 out of the checks below.
		if (requestCode == 17) {
			Log.v("safa", "Result from check: " + resultCode);
			if (resultCode == 10) {
				pluginInstalledPref.setChecked(false);
				pluginHasSecSettingPref.setChecked(false);
				requestPluginRootPref.setEnabled(false);

			} else if (resultCode == 11) {
				pluginInstalledPref.setChecked(true);
				pluginHasSecSettingPref.setChecked(false);
				requestPluginRootPref.setEnabled(true);
			} else if (resultCode == 12) {
				pluginInstalledPref.setChecked(true);
				pluginHasSecSettingPref.setChecked(true);
				requestPluginRootPref.setEnabled(false);

			}
			return;
		}
		// Calendar reply. Cal_name and Cal_id are read as parallel lists, so item index which in
		// the dialog selects the id at the same index. A missing list or a wrong type throws
		// inside the try; the exception is printed and no dialog appears.
		if (resultCode == RESULT_OK && requestCode == 18) {
			Log.e("safa", "plugin onresult (timestamp pref) received");
			try {
				if (data != null) {
					ArrayList<String> listNames = (ArrayList<String>) data
							.getSerializableExtra("Cal_name");
					final ArrayList<String> listIds = (ArrayList<String>) data
							.getSerializableExtra("Cal_id");
					String cal_id_pref = data.getStringExtra("Cal_id_pref");
					CharSequence[] names = listNames
							.toArray(new CharSequence[listNames.size()]);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					String b = getString(R.string.choose_calendar_current_id);
					// The title joins the string resource, a space, the current id and "):". For a
					// current id of 3, the title ends in " 3):".
					builder.setTitle(b + " " + cal_id_pref + "):");
					builder.setItems(names, new CalendarItemListener(this, listIds));
					AlertDialog showDialog = builder.create();
					showDialog.show();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
		// Timestamp text reply: shows an editable dialog filled with timestamp_txt, whose confirm
		// button sends the edited text back to the plugin.
		if(resultCode == RESULT_OK && requestCode == 19) {
			Log.e("safa", "plugin onresult (timestamp txt) received");
			if (data != null) {
				String txt = data.getStringExtra("timestamp_txt");
				timestampDialog = new Dialog(this);
				timestampDialog.setContentView(R.layout.add_prefixtext_parameter);
				// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog spans the screen
				// width and its height fits the content.
				timestampDialog.getWindow().setLayout(-1, -2);
				timestampDialog.setCancelable(true);
				EditText text = (EditText) timestampDialog.findViewById(R.id.text_parameter);
				timestampDialog.setTitle(getString(R.string.set_pre_configured_timestamp_text));
				text.setText(txt);
				text.setHint(R.string.add_title_prefix);
				// The view with id cancel_text_parameter gets the listener that only dismisses.
				// The view with id confirm_text_parameter gets the listener that sends the text.
				Button confirmBtn = (Button) timestampDialog.findViewById(R.id.cancel_text_parameter);
				confirmBtn.setOnClickListener(new CancelTextButtonListener(this));
				Button cancelBtn = (Button) timestampDialog.findViewById(R.id.confirm_text_parameter);
				cancelBtn.setOnClickListener(new ConfirmTextButtonListener(this, text));
				timestampDialog.show();
				return;
			} else {
				Log.v("safa", "ERROR: data intent empty");
			}
		}
	}
	
	/**
	 * Every configuration change sets the requested orientation back to portrait.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Loads the preference XML, then sets dbAdapter and prefs before bindClickListeners runs,
	 * because the listeners use both.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	
		addPreferencesFromResource(R.layout.retag_prefs);
		activityContext = this;
		dbAdapter = new TAGDBAdapter(ReTag_prefs.this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		PreferenceCategory catPref;
		catPref = (PreferenceCategory) findPreference("PrefCat1");
		// The first category's title becomes the app name followed by the installed versionName in
		// brackets. If the package lookup fails, the title from the XML stays.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			catPref.setTitle(getString(R.string.app_name)+" ("+versionName+")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		

		repairPref = findPreference("RepairPref");
		importPref = findPreference("ImportPref");
		exportPref = findPreference("ExportPref");
		writeAarPref = findPreference("writeAAR");
		specialReTagPref = findPreference("receiver_special_ReTag");
		activityTagPref = findPreference("receiver_activityTag");
		wifiTagPref = findPreference("receiver_wifiTag");
		btTagPref = findPreference("receiver_bt");
		powerTagPref = findPreference("receiver_power");
		xposedTagLostPref = findPreference("retag_support_xposed_tag_lost");
		bootTagPref = findPreference("receiver_boot");
		resetSettingsPref = findPreference("reset_settings_button_pref");
		aggressiveModePref = findPreference("aggressive_mode");
		batteryTagPref = findPreference("receiver_battery_tag");
		unspecifiedPref = findPreference("receiver_unspecified");
		calIdPref = findPreference("Cal_ID_Pref");
		timestampTxtPref = findPreference("timestamp_txt_Pref");
		updatePluginPref = findPreference("update_plugin_pref");
		requestPluginRootPref = findPreference("request_plugin_root_pref");
		showPluginRequestPref = findPreference("show_pluginrequest");
		showPluginRequestCheckBox = (CheckBoxPreference) this.findPreference("show_pluginrequest");
		pluginInstalledPref = (CheckBoxPreference) this.findPreference("plugin_installed");
		pluginHasSecSettingPref =  (CheckBoxPreference) this.findPreference("plugin_hasSecSetting");
	
		languagePrefsScreen = (PreferenceScreen) this
				.findPreference("language_prefs_screen");
		// On releases after KITKAT_WATCH, that is API 21 and up, the language screen is still
		// shown but disabled.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			languagePrefsScreen.setEnabled(false);
		}
		// Shows the up arrow in the action bar; onMenuItemSelected treats it as finish.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		bindClickListeners();
	}
	
	/**
	 * Closes the database helper and dismisses the timestamp dialog, if one was built, so its
	 * window does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		dbAdapter.close();
		if(timestampDialog!=null) timestampDialog.dismiss();
	}

	/**
	 * The home/up item finishes the activity; every other item goes to the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Unregisters here to match the registration in onResume, so preference changes are handled
	 * only while the screen is in front.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {

		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Reacts to two keys only; the receiver and dispatch keys are handled by the click listeners
	 * instead.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		Log.e(getString(R.string.nfc_retag), "Preference change");

		if ("show_pluginrequest".equals(key)) {
			Log.e(getString(R.string.nfc_retag),"Preference change show_pluginrequest");

			// Reads the checkbox rather than the prefs argument. The state is sent as "1" when
			// checked and "0" when not, together with ACTIVITY 1 and MODUS 4.
			boolean showRequest = showPluginRequestCheckBox.isChecked();

			Intent execService = new Intent(this.getBaseContext(),
					ConnectPlugin.class);
			execService.putExtra("ACTIVITY", 1);
			execService.putExtra("MODUS", 4);
			if (!showRequest) {
				execService.putExtra("PARAMETER", "0");
			} else {
				execService.putExtra("PARAMETER", "1");
			}

			try {
				startActivity(execService);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if ("language_setting".equals(key)) {


			// Restarts the app at its launch activity. NEW_TASK with CLEAR_TASK removes the
			// existing task, so every screen is rebuilt with the new language. A null launch
			// intent throws inside the try, and the exception is only printed.
			try {
				Intent start = this.getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(this.getBaseContext().getPackageName());
				
				start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(start);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStart() {

		super.onStart();
	}
	
	/**
	 * Lists every name in the app's folder under "NFC ReTAG" on external storage and offers the
	 * names in a dialog. File.list returns null when the folder is missing or unreadable. The
	 * entries are bare file names, not paths.
	 */
	public void showImportFileDialog() {
		
		String extDir = Environment.getExternalStorageDirectory().getPath()
				+ "/NFC ReTAG/" + NFC_ReTAG.appFolderName + "/";
		File dir = new File(extDir);
		String[] files = dir.list(null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_a_file_to_import);
		builder.setItems(files, new ImportFileItemListener(this, files));
		importDialog = builder.create();
		importDialog.show();
	}

	/**
	 * The intent that hands an activity number, a modus and a parameter to ConnectPlugin.
	 */
	Intent pluginIntent(int activity, int modus, String parameter) {
		// The activity/modus pairs sent through here are (0,0) for the state check, (2,4) and
		// (2,3) for calendars, and (4,4) and (4,3) for timestamp text. The (1,4) intent is built
		// separately in onSharedPreferenceChanged.
		Intent intent = new Intent(this, ConnectPlugin.class);
		intent.putExtra("ACTIVITY", activity);
		intent.putExtra("MODUS", modus);
		intent.putExtra("PARAMETER", parameter);
		return intent;
	}

	/**
	 * A preference whose click runs one action of this screen; the click counts as handled.
	 */
	abstract static class PreferenceAction implements Preference.OnPreferenceClickListener {
		/**
		 * Activity whose methods and fields every subclass's run() uses.
		 */
		final ReTag_prefs activity;

		PreferenceAction(ReTag_prefs activity) {
			this.activity = activity;
		}

		abstract void run();

		/**
		 * Returning true tells the framework the click is consumed. For checkbox preferences, the
		 * box has already toggled and stored its value when this runs, so run() reads the new
		 * setting.
		 */
		public boolean onPreferenceClick(Preference preference) {
			run();
			return true;
		}
	}

	static class ImportPrefClickListener extends PreferenceAction {
		ImportPrefClickListener(ReTag_prefs activity) {
			super(activity);
		}

		void run() {
			activity.showImportFileDialog();
		}
	}

	static class ExportPrefClickListener extends PreferenceAction {
		ExportPrefClickListener(ReTag_prefs activity) {
			super(activity);
		}

		/**
		 * Opens the database before calling backupDatabase, here with argument 0 rather than the 6
		 * used before an import.
		 */
		void run() {
			activity.dbAdapter.open();
			activity.dbAdapter.backupDatabase(0);
		}
	}

	/**
	 * Backs the current database up, then imports the picked file.
	 */
	static class ImportFileItemListener implements DialogInterface.OnClickListener {
		private final ReTag_prefs activity;
		private final String[] files;

		ImportFileItemListener(ReTag_prefs activity, String[] files) {
			this.activity = activity;
			this.files = files;
		}

		/**
		 * which indexes the same array that supplied the dialog items, so files[which] is the
		 * chosen name. The backup runs before importDatabase, so the current database is saved
		 * first.
		 */
		public void onClick(DialogInterface dialog, int which) {
			activity.dbAdapter.backupDatabase(6);
			activity.dbAdapter.importDatabase(files[which]);
		}
	}

	static class RepairPrefClickListener extends PreferenceAction {
		RepairPrefClickListener(ReTag_prefs activity) {
			super(activity);
		}

		/**
		 * Opens the database, then calls repairDatabase with argument 0.
		 */
		void run() {
			activity.dbAdapter.open();
			activity.dbAdapter.repairDatabase(0);
		}
	}

	/**
	 * Resets every setting and reloads the screen, so it shows the defaults.
	 */
	static class ResetSettingsClickListener extends PreferenceAction {
		ResetSettingsClickListener(ReTag_prefs activity) {
			super(activity);
		}

		/**
		 * resetPreferences runs before recreate, so the rebuilt screen reads the reset values.
		 */
		void run() {
			activity.dbAdapter.resetPreferences(activity);
			activity.recreate();
		}
	}

	static class WriteAarClickListener extends PreferenceAction {
		WriteAarClickListener(ReTag_prefs activity) {
			super(activity);
		}

		/**
		 * Opens the Write_tag screen.
		 */
		void run() {
			activity.startActivity(new Intent(activity, Write_tag.class));
		}
	}

	static class UpdatePluginClickListener extends PreferenceAction {
		UpdatePluginClickListener(ReTag_prefs activity) {
			super(activity);
		}

		/**
		 * Opens the store page for ReTag_Alerts.PLUGIN_PACKAGE.
		 */
		void run() {
			ReTag_Alerts.openMarket(activity, ReTag_Alerts.PLUGIN_PACKAGE);
		}
	}

	static class SpecialReTagClickListener extends PreferenceAction {
		SpecialReTagClickListener(ReTag_prefs activity) {
			super(activity);
		}

		/**
		 * The AAR helper runs last because it reads "receiver_special_ReTag" together with
		 * "receiver_unspecified".
		 */
		void run() {
			activity.setNfcDispatchEnabled();
			activity.setVersIndependentRDispatchEnabled();
			activity.setAarHelperDispatchEnabled();
		}
	}

	static class ActivityTagClickListener extends PreferenceAction {
		ActivityTagClickListener(ReTag_prefs activity) {
			super(activity);
		}

		/**
		 * All three components follow "receiver_activityTag", so they switch together.
		 */
		void run() {
			activity.setTagDispatchEnabled();
			activity.setVersIndependentDispatchEnabled();
			activity.setBeamDispatchEnabled();
		}
	}

	static class UnspecifiedClickListener extends PreferenceAction {
		UnspecifiedClickListener(ReTag_prefs activity) {
			super(activity);
		}

		/**
		 * The AAR helper also depends on "receiver_unspecified", so it is refreshed after the
		 * catch-all component.
		 */
		void run() {
			activity.setOtherDispatchEnabled();
			activity.setAarHelperDispatchEnabled();
		}
	}

	static class AggressiveModeClickListener extends PreferenceAction {
		AggressiveModeClickListener(ReTag_prefs activity) {
			super(activity);
		}

		/**
		 * Both components follow "aggressive_mode".
		 */
		void run() {
			activity.setUrlDispatchEnabled();
			activity.setSmartTagDispatchEnabled();
		}
	}

	static class XposedTagLostClickListener extends PreferenceAction {
		XposedTagLostClickListener(ReTag_prefs activity) {
			super(activity);
		}

		void run() {
			activity.setTagLostDispatchEnabled();
		}
	}

	static class WifiTagClickListener extends PreferenceAction {
		WifiTagClickListener(ReTag_prefs activity) {
			super(activity);
		}

		void run() {
			activity.updateWifiReceiver();
		}
	}

	static class BtTagClickListener extends PreferenceAction {
		BtTagClickListener(ReTag_prefs activity) {
			super(activity);
		}

		void run() {
			activity.updateBtReceiver();
		}
	}

	static class BatteryTagClickListener extends PreferenceAction {
		BatteryTagClickListener(ReTag_prefs activity) {
			super(activity);
		}

		void run() {
			activity.updateBatteryReceiver();
		}
	}

	static class PowerTagClickListener extends PreferenceAction {
		PowerTagClickListener(ReTag_prefs activity) {
			super(activity);
		}

		void run() {
			activity.updatePowerReceiver();
		}
	}

	static class BootTagClickListener extends PreferenceAction {
		BootTagClickListener(ReTag_prefs activity) {
			super(activity);
		}

		void run() {
			activity.updateBootReceiver();
		}
	}

	/**
	 * onSharedPreferenceChanged hands the new choice to the plugin.
	 */
	static class ShowPluginRequestClickListener extends PreferenceAction {
		ShowPluginRequestClickListener(ReTag_prefs activity) {
			super(activity);
		}

		/**
		 * Does nothing; the click still counts as handled, and onSharedPreferenceChanged sends the
		 * new state.
		 */
		void run() {
		}
	}

	/**
	 * Asks the plugin for its state; the result code sets the plugin checkboxes.
	 */
	static class RequestPluginRootClickListener extends PreferenceAction {
		RequestPluginRootClickListener(ReTag_prefs activity) {
			super(activity);
		}

		void run() {
			// Request code 17 routes the reply to the checkbox update in onActivityResult.
			activity.startActivityForResult(activity.pluginIntent(0, 0, ""), 17);
		}
	}

	static class CalIdPrefClickListener extends PreferenceAction {
		CalIdPrefClickListener(ReTag_prefs activity) {
			super(activity);
		}

		void run() {
			// Request code 18 routes the reply to the calendar picker in onActivityResult.
			activity.startActivityForResult(activity.pluginIntent(2, 4, ""), 18);
		}
	}

	static class TimestampPrefClickListener extends PreferenceAction {
		TimestampPrefClickListener(ReTag_prefs activity) {
			super(activity);
		}

		void run() {
			// Request code 19 routes the reply to the timestamp text dialog in onActivityResult.
			activity.startActivityForResult(activity.pluginIntent(4, 4, ""), 19);
		}
	}

	static class CalendarItemListener implements DialogInterface.OnClickListener {
		private final ReTag_prefs activity;
		private final ArrayList<String> ids;

		CalendarItemListener(ReTag_prefs activity, ArrayList<String> ids) {
			this.activity = activity;
			this.ids = ids;
		}

		/**
		 * Sends the chosen id with modus 3 through startActivity, so no reply comes back to
		 * onActivityResult.
		 */
		public void onClick(DialogInterface dialog, int which) {
			activity.startActivity(activity.pluginIntent(2, 3, ids.get(which)));
		}
	}

	static class ConfirmTextButtonListener implements View.OnClickListener {
		private final ReTag_prefs activity;
		private final EditText text;

		ConfirmTextButtonListener(ReTag_prefs activity, EditText text) {
			this.activity = activity;
			this.text = text;
		}

		/**
		 * Sends the field's text as typed, an empty one included, then closes the dialog through
		 * the activity field.
		 */
		public void onClick(View v) {
			activity.startActivity(activity.pluginIntent(4, 3, text.getText().toString()));
			activity.timestampDialog.dismiss();
		}
	}

	static class CancelTextButtonListener implements View.OnClickListener {
		private final ReTag_prefs activity;

		CancelTextButtonListener(ReTag_prefs activity) {
			this.activity = activity;
		}

		/**
		 * Closes the dialog without sending anything to the plugin.
		 */
		public void onClick(View v) {
			activity.timestampDialog.dismiss();
		}
	}
}
