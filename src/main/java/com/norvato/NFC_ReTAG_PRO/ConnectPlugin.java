/*
 * Checks whether a separate plugin package is installed, and at what version, then acts on a
 * request passed in the ACTIVITY, PARAMETER and MODUS extras. onCreate loads the default shared
 * preferences, the activity_order string array and the language setting, then calls handleIntent,
 * which needs all three. handleIntent stores in preferences whether the plugin is installed and
 * whether it holds WRITE_SECURE_SETTINGS. It then forwards the request to the plugin through an
 * action intent, shows a download or update dialog, or sets result code 10, 11 or 12 and finishes.
 * Requests started for result come back through onActivityResult, which passes the plugin's data
 * on to this activity's caller.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

public class ConnectPlugin extends FragmentActivity {

	private static String logTag = "NFC ReTag: Connect Plugin";
	/**
	 * Kept in a field so onDestroy can dismiss a dialog that is still showing.
	 */
	AlertDialog dialog;
	private boolean pluginInstalled;
	private boolean hasSecSettings;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Read from "show_pluginrequest" with a default of true. When it is false, a missing plugin
	 * ends the screen silently instead of offering the download dialog.
	 */
	private boolean showPluginRequest;
	private int activityId;
	private String parameter;
	private String[] activityOrder;
	/**
	 * Holds -1 only until handleIntent runs. Bundle.getInt gives 0 for an absent key, so a caller
	 * that leaves out MODUS is treated as a status check.
	 */
	private int modus;
	private String language;

	/**
	 * Modus 1 and 2 append the requested entry of activityOrder, so activityId must index inside
	 * that array. An out-of-range id throws, and every caller catches that and finishes. Modus 66
	 * turns the dialog into an update prompt, and any other value shows the plain message.
	 */
	private void showPluginDialog(int modus, int activityId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The themed Builder constructor needs API 11, which is the first level above
		// GINGERBREAD_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		}
		// Back cannot dismiss the dialog, so it closes only through one of its two buttons.
		builder.setCancelable(false);

		String OkText = getString(R.string.download_plugin);
		builder.setTitle("NFC ReTag: " + getString(R.string.title_AA_plugin));
		builder.setMessage(getString(R.string.message_expert_plugin));
		if (modus == 1) {
			builder.setMessage(getString(R.string.message_expert_plugin)
					+ "\n\nRequest: " + activityOrder[activityId]);
		} else if (modus == 2) {
			builder.setMessage(getString(R.string.message_expert_plugin)
					+ "\n\nRequest: " + activityOrder[activityId]);
		} else if (modus == 66) {
			builder.setMessage("Old plugin version. Please update the Expert plugin!");
			OkText = getString(R.string.update_plugin);
		}
		builder.setPositiveButton(OkText, new PluginDownloadListener(this));
		builder.setNegativeButton(R.string.cancel, new PluginCancelListener(this));
		dialog = builder.create();
		dialog.show();
	}

	private void startPlugin(int activityId, String parameter, int modus) {

		// The intent names no component, so it reaches whatever activity declares this action.
		// When nothing does, startActivity throws, the error is logged, and finish still runs, so
		// this screen never stays open after a plain forward.
		Intent intent = new Intent("com.norvato.NFC_ReTAG.START_SEC_PLUG_IN");
		intent.putExtra("ACTIVITY", activityId);
		intent.putExtra("PARAMETER", parameter);
		intent.putExtra("MODUS", modus);
		intent.putExtra("LANGUAGE", language);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "Plugin intent error");
		}
		finish();
	}

	/**
	 * Unlike startPlugin, this does not finish on success. The screen waits for onActivityResult
	 * to pass the plugin's answer back and finish. It finishes here only if the launch throws.
	 */
	private void startPluginForResult(int activityId, String parameter,
			int modus, int rq) {

		Intent intent = new Intent("com.norvato.NFC_ReTAG.START_SEC_PLUG_IN");
		intent.putExtra("ACTIVITY", activityId);
		intent.putExtra("PARAMETER", parameter);
		intent.putExtra("MODUS", modus);
		intent.putExtra("LANGUAGE", language);
		try {
			startActivityForResult(intent, rq);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "Plugin intent error");
			finish();
		}
	}

	private void handleIntent() {

		Intent intent = getIntent();

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				activityId = extras.getInt("ACTIVITY");
				parameter = extras.getString("PARAMETER");
				modus = extras.getInt("MODUS");
			} else {
				finish();
				Log.v(logTag, "Intent extra error");
			}
		} else {
			finish();
			Log.v(logTag, "Intent error");
		}
		Log.v(logTag, "Modus: " + modus + " Activity: " + activityId
				+ "  Parameter: " + parameter);

		// Comes back as -11 when the package is not found. Every branch below keys on that value
		// to mean "not installed".
		int version = getPluginVersion();
		SharedPreferences.Editor editor = prefs.edit();
		if (version == -11) {
			Log.e(logTag, "NFC ReTag Expert PlugIn NOT installed!");
			// Preferences are written only when the stored flag differs, which avoids a commit on
			// every call.
			pluginInstalled = prefs.getBoolean("plugin_installed", false);
			if (pluginInstalled) {
				editor.putBoolean("plugin_installed", false);
				editor.commit();
			}
			// Modus 0 and 3 are status checks, answered with a toast and result code 10. Every
			// other modus is a real request, which prompts a download when showPluginRequest
			// allows it.
			if (modus != 0 && modus != 3) {
				if (showPluginRequest) {
					Log.e(logTag, "show plugin request: " + showPluginRequest);

					try {
						showPluginDialog(modus, activityId);
					} catch (Exception e) {
						e.printStackTrace();
						finish();
					}
				} else {
					Log.e(logTag, "don´t show plugin, finish!");
					finish();
				}
			} else {
				Toast.makeText(this, R.string.plug_in_not_installed,
						Toast.LENGTH_LONG).show();

				setResult(10);

				finish();

			}
		} else {

			Log.v(logTag, "NFC ReTag Expert PlugIn is installed! (Version "
					+ version + ") Modus: " + modus);
			pluginInstalled = prefs.getBoolean("plugin_installed", false);
			if (pluginInstalled != true) {
				editor.putBoolean("plugin_installed", true);
				editor.commit();
			}
			// The secure-settings permission is checked only for modus 0 and 2. Modus 0 also
			// reports the outcome as result 12 (granted) or 11 (not granted).
			if (modus == 2 || modus == 0) {
				if (hasSecSettingsPermission()) {
					Log.v(logTag,
							"NFC ReTag Expert PlugIn is installed and SecSettings available!");

					hasSecSettings = prefs.getBoolean("plugin_hasSecSetting",
							false);

					if (hasSecSettings != true) {
						editor.putBoolean("plugin_hasSecSetting", true);
						editor.commit();
					}

					if (modus == 0) {
						Toast.makeText(
								this,
								getString(R.string.plug_in_installed_root_available)
										+ " (v. " + version + ")",
								Toast.LENGTH_LONG).show();
						setResult(12);
					}
				} else {
					Log.v(logTag,
							getString(R.string.nfc_retag_expert_plugin_is_installed_but_secsettings_not_available));
					hasSecSettings = prefs.getBoolean("plugin_hasSecSetting",
							false);

					if (hasSecSettings != false) {
						editor.putBoolean("plugin_hasSecSetting", false);
						editor.commit();

					}
					if (modus == 0) {
						Toast.makeText(
								this,
								getString(R.string.plug_in_installed_no_root_permission_granted_so_far_)
										+ " (v. " + version + ")",
								Toast.LENGTH_LONG).show();
						setResult(11);
					}

				}
			}

			// In modus 4 with activity 2, 4 or 6, or in modus 2 with activity 45, 46, 47 or 49 on
			// a version below 12, the plain forward is replaced. For example, modus 4, activity 4
			// and version 14 start the plugin for result with code 19. Modus 4, activity 2 and
			// version 10 show the update dialog. Modus 2, activity 45 and version 12 fail the test
			// and are forwarded by startPlugin.
			if (modus == 1 || modus == 2 || modus == 3 || modus == 4) {
				if ((modus == 4
						&& (activityId == 2 || activityId == 4 || activityId == 6))
						|| (modus == 2
								&& (activityId == 45 || activityId == 46
										|| activityId == 47 || activityId == 49) && version < 12)) {
					Log.e(logTag, "Plugin version: " + version);
					if (version != -11 && version >= 12) {
						// Each activity id gets its own request code, 18, 19 or 20, which
						// onActivityResult matches.
						switch (activityId) {
						case 2: // Timestamp preferences
							startPluginForResult(activityId, parameter, modus,
									18);
							break;
						case 4: // Timestamp output txt
							startPluginForResult(activityId, parameter, modus,
									19);
							break;
						case 6: // Calendar event
							startPluginForResult(activityId, parameter, modus,
									20);
							break;
						}
					} else {
						try {
							showPluginDialog(66, activityId);
						} catch (Exception e) {
							e.printStackTrace();
							finish();
						}
					}
				} else {

					startPlugin(activityId, parameter, modus);
				}
			} else {
				
				// Modus 0 has already shown its toast and set its result above. Here it also
				// prompts an update when the plugin is older than version 12. Any other modus
				// outside 1 to 4 simply finishes.
				if(modus == 0 && version!=-11 && version <12){
					try {
						showPluginDialog(66, activityId);
					} catch (Exception e) {
						e.printStackTrace();
						finish();
					}
				} else {
					finish();
				}
			}
		}
	}

	// ###############################Methods############################
	private Boolean hasSecSettingsPermission() {
		Boolean hasSecSettingsPermission = null;
		// The check is made against the plugin's package name, not this app's.
		int perm = context.getPackageManager().checkPermission(
				"android.permission.WRITE_SECURE_SETTINGS",
				"com.norvato.NFC_ReTag_Expert_Plugin");
		if (perm == PackageManager.PERMISSION_GRANTED) {
			Log.v(logTag, " Permission WRITE_SECURE_SETTINGS granted");
			hasSecSettingsPermission = true;
		} else {
			Log.v(logTag, " Permission WRITE_SECURE_SETTINGS denied");
			hasSecSettingsPermission = false;
		}
		return hasSecSettingsPermission;
	}

	private int getPluginVersion() {
		PackageManager pm = this.getPackageManager();
		PackageInfo pi;
		int version = -11;

		try {
			pi = pm.getPackageInfo("com.norvato.NFC_ReTag_Expert_Plugin", 0);
			version = pi.versionCode;
			if (version == -11) {
				version = -11;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// plugin not installed, keep -11
		}

		return version;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with request code 18, 19 or 20 forwards the plugin's data. Any other
		// outcome leaves this activity's default result, RESULT_CANCELED. The activity finishes in
		// every case.
		if (resultCode == RESULT_OK && requestCode == 18) {
			setResult(RESULT_OK, data);
			Log.v("safa", "timestamp pref step 1 on result");

		} else if (resultCode == RESULT_OK && requestCode == 19) {

			setResult(RESULT_OK, data);
			Log.v("safa", "timestamp txt step 1 on result");

		} else if (resultCode == RESULT_OK && requestCode == 20) {

			setResult(RESULT_OK, data);
			Log.v("safa", "calendar txt step 1 on result");

		}

		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		showPluginRequest = prefs.getBoolean("show_pluginrequest", true);
		context = getBaseContext();
		activityId = 0;
		parameter = "";
		modus = -1;

		// This must be loaded before handleIntent, because showPluginDialog indexes it by
		// activityId for modus 1 and 2.
		activityOrder = getResources().getStringArray(R.array.activity_order);
		language =  prefs.getString("language_setting", "auto");
		handleIntent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.v(logTag, "ondestroy");

		// Dismissing here keeps a still-open dialog from outliving the activity's window. Dismiss
		// can throw once that window is gone, hence the catch.
		if (dialog != null) {
			try {				
			dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.v(logTag, "onpause");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.v(logTag, "onresume");

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.v(logTag, "onstop");
	}

	static class PluginDownloadListener extends ReTag_Alerts.StoreFinishListener { PluginDownloadListener(ConnectPlugin a) { super(a, ReTag_Alerts.PLUGIN_PACKAGE); } }
	static class PluginCancelListener extends ReTag_Alerts.FinishListener { PluginCancelListener(ConnectPlugin a) { super(a); } }
}
