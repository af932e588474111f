/*
 * Activity that turns a trigger intent into one of two things: a run of a stored trigger, or the
 * setup of a new one. handleIntent copies the uid, type, mode and connected flag from the extras
 * into fields. Mode 2 goes to automatic_mode, which builds the stored uid with makeTriggerUid,
 * checks it with isInDatabase and starts automode. Mode 1 goes to edit_mode, which switches on the
 * matching receiver once and leads the user through dialogs. Each dialog's nested listener calls
 * the next step: a device or network pick calls showTriggerChoice, and its pick calls
 * handleTrigger, which opens the tag editor. The Wi-Fi path is asynchronous: showWifiScan sets
 * scanStarted after starting a scan, and ScanResultReceiver builds the network list only while
 * that flag is set.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Handle the trigger mode
 *
 */
public class NFC_ReTAG_trigger_handler extends android.support.v4.app.FragmentActivity {
	
	String logTag = "NFC ReTag";
	
	/**
	 * Static and set in onCreate; onCreateOptionsMenu reads it to pick the menu.
	 */
	static String packageName;
	boolean triggerEnabled = true;
	
	private TAGDBAdapter dbAdapter;
	private SharedPreferences prefs;
	
	Context appContext;
	
	/**
	 * triggerUid, triggerType, triggerMode and isConnected are overwritten on every handleIntent
	 * call, so they always hold the values of the latest intent.
	 */
	private String triggerUid;
	int triggerType;
	private int triggerMode;
	private int isConnected;
	/**
	 * True only between a successful startScan in showWifiScan and the first scan-results
	 * broadcast, which clears it; results from scans this screen did not start are ignored.
	 */
	boolean scanStarted;
	private IntentFilter scanFilter;
	
	private AlertDialog pendingDialog;
	
	static Boolean initialized = false;

	private ReTag_Alerts alerts;
	
	/**
	 * Assigned by ScanResultReceiver for the network list so that onDestroy can dismiss it.
	 */
	protected Dialog dialog;
	private AlertDialog alertDialog;
	
	Dialog bluetoothDialog;
	Dialog bluetoothDisabledDialog;
	Dialog wifiDialog;
	AlertDialog triggerDialog;
	
	/**
	 * Written by showTriggerChoice and read back by TriggerChoiceListener at click time, so a
	 * later showTriggerChoice call replaces the name the earlier dialog will use.
	 */
	String triggerName;
	
	
	private String makeTriggerUid(String id, int type, int connected) {
				
		// Builds the stored key from the raw id, the type and the connected flag. For example,
		// type 3 with id aa:bb and connected 0 gives Wifi_aa:bb_lost, and with connected 1 gives
		// Wifi_aa:bb. Type 8 ignores the id and gives POWER_UNPLUGGED or POWER_PLUGGED. Type 4
		// does the same with BATTERY_LOW and BATTERY_OKAY. Type 9 always gives BOOT_COMPLETED.
		switch (type) {
	
			case 3:
				if (connected == 0) {
					id = "Wifi_"+id+"_lost";
				} else {
					id = "Wifi_"+id;
				}
				break;
				
			case 6:
				if (connected == 0) {
					id = "BT_"+id+"_lost";
				} else {
					id = "BT_"+id;
				}
				break;
				
			case 8:
				// For types 8 and 4, a connected value other than 0 or 1 matches neither test, so
				// the raw id passes through unchanged; any type not listed in the switch passes
				// through as well.
				if (connected == 0) id = "POWER_UNPLUGGED";
				if (connected == 1)	id = "POWER_PLUGGED";
				break;
				
			case 9:
				id = "BOOT_COMPLETED";
				break;
				
			case 4:
				if (connected == 0) id = "BATTERY_LOW";
				if (connected == 1)	id = "BATTERY_OKAY";
				break;
			
		}
		
		try {
			// Strips every double quote, so Wifi_"x" becomes Wifi_x. The null test protects
			// replace, but for types 3 and 6 a null id has already been concatenated into text
			// such as Wifi_null.
			if ((id != null) && (!"".equals(id))) {
				id =  id.replace("\"", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return id;
		
	}
	
	/**
	 * Enable the trigger receiver
	 */
	private void enableReceiver(int triggerType) {
		
		// Each branch acts only while its first_*_trigger preference is still true (missing means
		// true). Once the flag is committed as false, later calls skip the PackageManager call
		// entirely. DONT_KILL_APP changes the manifest receiver's state without stopping the
		// running process, and commit writes the preferences synchronously.
		switch (triggerType) {
		
			case 3:
				if (prefs.getBoolean("first_wifi_trigger", true)) {
					getPackageManager().setComponentEnabledSetting(new ComponentName(this, NFC_ReTAG_receiver_wifi.class),
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					Editor edit = prefs.edit();
					edit.putBoolean("receiver_wifiTag", true);
					edit.putBoolean("first_wifi_trigger", false);
					edit.commit();
				}
				break;
				
			case 6:
				if (prefs.getBoolean("first_bluetooth_trigger", true)) {
					getPackageManager().setComponentEnabledSetting(new ComponentName(this, NFC_ReTAG_receiver_bt.class),
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					Editor edit = prefs.edit();
					edit.putBoolean("receiver_bt", true);
					edit.putBoolean("first_bluetooth_trigger", false);
					edit.commit();
				}
				break;
			
			case 8:
				if (prefs.getBoolean("first_power_trigger", true)) {
					getPackageManager().setComponentEnabledSetting(new ComponentName(this, NFC_ReTAG_receiver_power.class),
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					Editor edit = prefs.edit();
					edit.putBoolean("receiver_power", true);
					edit.putBoolean("first_power_trigger", false);
					edit.commit();
				}
				break;
				
			case 9:
				if (prefs.getBoolean("first_boot_trigger", true)) {
					getPackageManager().setComponentEnabledSetting(new ComponentName(this, NFC_ReTAG_receiver_boot.class),
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					Editor edit = prefs.edit();
					edit.putBoolean("receiver_boot", true);
					edit.putBoolean("first_boot_trigger", false);
					edit.commit();
				}
				break;
				
			case 4:
				if (prefs.getBoolean("first_battery_trigger", true)) {
					getPackageManager().setComponentEnabledSetting(new ComponentName(this, NFC_ReTAG_receiver_battery.class),
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					Editor edit = prefs.edit();
					edit.putBoolean("receiver_battery_tag", true);
					edit.putBoolean("first_battery_trigger", false);
					edit.commit();
				}
				break;
			
		}
		
	}
	
	/*
	 * show the trigger alert for the choice to connect or disconnect (bluetooth or wifi)
	 * or for the battery or power connection
	 */
	private void showTriggerChoice(final String id, String name, final int triggerType) {
		
		final String uid = id;

		triggerName = name;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The builder is replaced with a Holo light themed one only above API 10; older devices
		// keep the default builder.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		}
		
		String[] items = { };
		
		builder.setTitle(R.string.fire_trigger_when);
		
		// connect_array is the default and stays in place for types 3 and 6; types 4 and 8 replace
		// it with their own arrays.
		items = getResources().getStringArray(R.array.connect_array);
		
		if (triggerType == 4) {
			items = getResources().getStringArray(R.array.battery_array);
		} else if (triggerType == 8) {
			items = getResources().getStringArray(R.array.power_array);
		} 
		
		final String[] actions = items;
		
		// The picked index becomes the connected flag given to handleTrigger, so the array order
		// matters. Entry 0 maps to the _lost, LOW or UNPLUGGED key and entry 1 to the plain, OKAY
		// or PLUGGED key.
		builder.setItems(actions, new TriggerChoiceListener(this, triggerType, uid));
		
		triggerDialog = builder.create();
		triggerDialog.setOnCancelListener(new TriggerDialogCancelListener(this));
		triggerDialog.show();
	
	}
	
	private void handleTrigger(String id, String name, int triggerType, int isConnect) {
		Intent current = null;
		Boolean tagAvailable = false;
		String uid = "";

		// For types 8 and 4, id is already a built key such as POWER_UNPLUGGED, but makeTriggerUid
		// ignores the id for those types. Rebuilding with isConnect 1 therefore correctly gives
		// POWER_PLUGGED.
		uid = makeTriggerUid(id, triggerType, isConnect);

		if (!"".equals(uid)) {
			tagAvailable = isInDatabase(uid);
		} else {
			Log.e(logTag, "TRIGGER ERROR uid null");
			finish();
		}
		
		// With no stored row, the editor opens with the SSID, type and connected flag and no row
		// id. With a stored row, the editor also gets ROWID_EDIT and CYCLE_ID 1.
		if (!tagAvailable) {
			
			// The editor class depends on the API level: TagEdit from API 14 on, TagEdit_GB below
			// it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				current = new Intent(getBaseContext(), TagEdit.class);
			} else {
				current = new Intent(getBaseContext(), TagEdit_GB.class);
			}

			current.putExtra("UID", uid);
			current.putExtra("RETAG_TRIGGER_SSID", name);
			current.putExtra("RETAG_TRIGGER_TYPE", triggerType);
			current.putExtra("EDITMODE", "EDITMODE");
			current.putExtra("RETAG_TRIGGER_isCONNECTED",isConnect);
			
			startActivity(current);

		} else {
			
			
			// The toast is posted to the main looper, so it runs after this method returns and
			// shows even though the activity finishes at the end.
			new Handler(Looper.getMainLooper()).post(new PostedTask(NFC_ReTAG_trigger_handler.this));
			
			final String rowId = getRowId(uid);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				current = new Intent(getBaseContext(), TagEdit.class);
			} else {
				current = new Intent(getBaseContext(), TagEdit_GB.class);
			}

			current.putExtra("UID", uid);
			current.putExtra("EDITMODE", "EDITMODE");
			current.putExtra("ROWID_EDIT", rowId);
			current.putExtra("RETAG_TRIGGER_SSID", name);
			current.putExtra("RETAG_TRIGGER_TYPE", triggerType);
			current.putExtra("RETAG_TRIGGER_isCONNECTED",isConnect);
			current.putExtra("CYCLE_ID", 1);
			
			startActivity(current);
		
		}
		
		// Runs on both paths, so this activity leaves the back stack once the editor is started.
		finish();
		
	}
	
	/**
	 * Return the rowID
	 * @param uid
	 * 			uid of the tag
	 * @return rowID
	 */
	final String getRowId(String uid) {
		
		String rowId = "";
		
		// Uses the provider's auto URI with the uid appended, unlike isInDatabase, which uses the
		// uid URI.
		Uri uri = Uri.withAppendedPath(TagDB_Provider.tagTableAutoUri, uid);
		String[] projection = {"a._id", "uid"};
		
		Cursor c = getBaseContext().getContentResolver().query(uri, projection, null, null, null);
		
		// Returns an empty string when the query yields no rows; in both cases the cursor is
		// closed before returning.
		if (c.getCount() > 0) {
			c.moveToFirst();
			rowId = c.getString(c.getColumnIndexOrThrow("_id"));
		}
		
		c.close();
		
		return rowId;
		
	}
	
	private void showBluetoothDevices() {
		
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast toast = Toast.makeText(this,
					R.string.bt_settings_not_available, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
		} else {
			// A disabled adapter shows a dialog offering to enable Bluetooth; otherwise the paired
			// devices are listed directly.
			if (!mBluetoothAdapter.isEnabled()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
					} 
					
					builder.setMessage(R.string.bt_disabled_please_enable_bt_first)
					.setTitle(R.string.bt_disabled);
				
				builder.setPositiveButton(R.string.ok, new BluetoothEnableListener(this));
				builder.setNegativeButton(R.string.cancel,	new BluetoothCancelListener(this));
				bluetoothDisabledDialog = builder.create();
				bluetoothDisabledDialog.show();
			} else {
				
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				
				List<CharSequence> devNames = new ArrayList<CharSequence>();
				List<CharSequence> devAdds = new ArrayList<CharSequence>();
				
				// Names and addresses are added in the same loop, so index i in both arrays always
				// refers to the same bonded device; BluetoothDeviceListener relies on this
				// pairing.
				for (BluetoothDevice device : pairedDevices) {
					devNames.add(device.getName());
					devAdds.add(device.getAddress());
				}
				
				final String[] names = new String[devNames.size()];
				devNames.toArray(names);
				
				final String[] addrs = new String[devAdds.size()];
				devAdds.toArray(addrs);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				} 
				
				builder.setTitle(R.string.available_bt_devices);
				
				// The address, not the name, becomes the id, so the key ends up as BT_<address> or
				// BT_<address>_lost.
				builder.setItems(names, new BluetoothDeviceListener(this, names, addrs)); 
				
				bluetoothDialog = builder.create();
				bluetoothDialog.setOnCancelListener(new BluetoothDialogCancelListener(this));
				bluetoothDialog.show();
				
			}
		}
	}
	
	private void showWifiScan() {
		
		try {
		
			WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
			
			if (wifiManager == null) {
				Toast toast = Toast.makeText(this, R.string.wifi_settings_not_available_, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				finish();
			}
			
			Boolean wifiOK = wifiManager.isWifiEnabled();
			
			// From API 18 on, scanning may be available while Wi-Fi is off
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (!wifiManager.isWifiEnabled()) {
					wifiOK = wifiManager.isScanAlwaysAvailable();
				} 
			}
			
			// wifiOK is false only when Wi-Fi is off and, from API 18 on, background scanning is
			// also unavailable.
			if (!wifiOK) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this); 
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
							builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
						} 
					
						builder.setMessage(R.string.wifi_disabled_please_enable_wifi_first)
				               .setTitle(R.string.wifi_disabled);
				
						builder.setPositiveButton(R.string.ok, new WifiEnableListener(this));
						builder.setNegativeButton(R.string.cancel, new WifiCancelListener(this));
						wifiDialog = builder.create();
						wifiDialog.show();
				
			} else {
				// Scan results arrive later as a SCAN_RESULTS_AVAILABLE_ACTION broadcast. The
				// receiver runs on the main thread, as this method does, so the flag set just
				// after startScan is always in place before the broadcast is handled.
				wifiManager.startScan();
				Toast toast = Toast.makeText(getApplicationContext(), "... Wifi scan ...", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP, 0, 0); 
				toast.show();
				scanStarted = true;
			}
		
		} catch (Exception e) {}
		
	}
	
	// wifi 
	private BroadcastReceiver scanReceiver = new ScanResultReceiver(this);
	
	/**
	 * Handle the trigger intent
	 */
	public void handleIntent(Intent intent) {
		
		triggerUid = "";
		
		// getStringExtra yields null when RETAG_UID is absent. The int extras fall back to -10,
		// which marks them as missing.
		triggerUid = intent.getStringExtra("RETAG_UID");
		triggerType = intent.getIntExtra("RETAG_TRIGGER_TYPE", -10);
		triggerMode = intent.getIntExtra("RETAG_TRIGGER_MODE", -10);
		isConnected = intent.getIntExtra("RETAG_TRIGGER_ISCONNECTED", -10);
		
		if (triggerType == -10) {
			Log.e(logTag, "intent canceled (2): " + intent.toString());
			finish();
		} else {
			
			// automode
			if (triggerMode == 2) {
				automatic_mode(intent);
			} 
			
			// create new and edit trigger
			else if (triggerMode == 1) {
				edit_mode(intent);
			} 
			
			// invalid mode
			else {
				Log.e(logTag, "intent canceled (1): " + intent.toString());
				finish();
			}
		}
		
	}

	
	
	/**
	 * Checks if the trigger tag or the variant with connect/disconnect is in the database
	 * @param name
	 * 					uid with all changes
	 * @return result
	 */
	public Boolean isInDatabase(String name) {
		
		Cursor c;
		Boolean result = false;
		
		Uri uri = Uri.withAppendedPath(TagDB_Provider.tagTableUidUri, name);
		String[] projection = { "uid" };
		// loadInBackground runs the query synchronously on the calling thread; no loader manager
		// is involved.
		c = new android.support.v4.content.CursorLoader(getBaseContext(), uri, projection, null, null, null).loadInBackground();
		
		// The result is true only for a non-null cursor with at least one row; the cursor is
		// closed on both paths.
		if (c == null) {
			Log.v("cursor null retag ", "gg");
			result = false;
		} else if (c.getCount() == 0) {
			result = false;
		} else {
			result = true;
		}
		
		if (c != null) {
			c.close();
		}

		return result;
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode,	Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result, including the one from automode started with request code 0x42, closes this
		// activity.
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Locks the screen to portrait after any configuration change reaches the activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		packageName = this.getPackageName();
		
		// db
		dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();

		appContext = getBaseContext();
		
		scanStarted = false;
		
		// prefs and alerts must exist before handleIntent runs below, because edit_mode uses both
		// on its first call.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		alerts = new ReTag_Alerts(this);
		
		// wifi
		scanFilter = new IntentFilter();
		scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Registered before handleIntent, so a scan started while handling the first intent
		// already has a listener.
		registerReceiver(scanReceiver, scanFilter);
		
		int flags = getIntent().getFlags();
		// Skip intents replayed from the recent tasks list
		if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			Log.v(NFC_ReTAG.logTag, "Flag start from history");
		} else {
			handleIntent(getIntent());
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    // specific menu for the different versions
	    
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
		// The open dialogs are dismissed here, because a dialog still showing when its activity is
		// destroyed leaks its window.
		dbAdapter.close();
		
		if (pendingDialog != null) {
			pendingDialog.dismiss();
		} 
		
		if (dialog != null) {
			dialog.dismiss();
		}
		
		if (bluetoothDialog != null) {
			bluetoothDialog.dismiss();
		}
		
		if (bluetoothDisabledDialog != null) {
			bluetoothDisabledDialog.dismiss();
		}
		
		if (wifiDialog != null) {
			wifiDialog.dismiss();
		}
		
		if (triggerDialog != null) {
			triggerDialog.dismiss();
		}
		
		if (alertDialog != null) {
			alertDialog.dismiss();
		} 
		
		// unregister receiver
		try {
			if (scanReceiver != null) {
				unregisterReceiver(scanReceiver);
				scanReceiver = null;
			}
		} catch (Exception e) {}
		
		// The null and false arguments are passed through to the helper's close routine.
		alerts.closeAlerts(null, false);
		
	}

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	
    	  switch (item.getItemId()) {
    	  
    	  } 
    	  
    	  return super.onMenuItemSelected(featureId, item);
    	
    }
    
	@Override
	public void onNewIntent(Intent intent) {
		
		// setIntent makes getIntent return the new intent; handleIntent then overwrites the
		// trigger fields from it.
		setIntent(intent);
		
		Intent current = getIntent();
		int flags = current.getFlags();
		// Skip intents replayed from the recent tasks list
		if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			Log.v("flag", "start from history");
		} else {
			handleIntent(current);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume registers the scan receiver again.
		unregisterReceiver(scanReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onStart and onResume rebuild the adapter only if it is null, then open it again.
		if (dbAdapter == null) dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();
		
		// Wifi
		registerReceiver(scanReceiver, scanFilter);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (dbAdapter == null) dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * User defined mode
	 */
	private void edit_mode(Intent intent) {
		
		// Setup goes ahead only when the entry limit state for this type is 1. Any other value
		// shows the limit dialog and leaves the activity open.
		if (dbAdapter.getEntryLimitState(triggerType) == 1) {
			
			Boolean tagAvailable = false;
			// isConnected comes from the intent here, so the existence check uses the connected
			// variant the caller asked about.
			String uid = makeTriggerUid(triggerUid, triggerType, isConnected);
			
			if (!"".equals(uid)) {
				tagAvailable = isInDatabase(uid);
			} else {
				Log.e(logTag, "TRIGGER ERROR uid null");
				finish();
			}

			// An existing trigger opens the editor with only its row id and type; no SSID or
			// connected extras are sent on this path.
			if (tagAvailable) {
				
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.already_available), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0); 
				toast.show();
				
				final String rowId = getRowId(uid);
				
				Intent current = null;
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					current = new Intent(getBaseContext(), TagEdit.class);
				} else {
					current = new Intent(getBaseContext(), TagEdit_GB.class);
				}

				current.putExtra("UID", uid);
				current.putExtra("EDITMODE", "EDITMODE");
				current.putExtra("ROWID_EDIT", rowId);
				current.putExtra("RETAG_TRIGGER_TYPE", triggerType);
				startActivity(current);
				finish();
				
			} else {
				
				// Types 3 and 6 start a device or network pick. Types 8 and 4 go straight to the
				// connect choice under fixed labels. Type 9 has no connected variants and goes
				// directly to handleTrigger with 0.
				switch (triggerType) {
				
					case 3:
						
						// A failure while enabling the receiver is only logged, so the setup
						// dialogs still appear.
						try {
							enableReceiver(triggerType);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						showWifiScan();
						
						break;
						
					case 6:
						
						try {
							enableReceiver(triggerType);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// create bluetooth trigger
						showBluetoothDevices();
						break;
						
					case 8:
						
						try {
							enableReceiver(triggerType);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						showTriggerChoice(uid, "POWER", triggerType);
						
						break;
						
					case 9:
						
						try {
							enableReceiver(triggerType);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// create boot trigger
						handleTrigger(uid, "BOOT", triggerType, 0);
						break;
						
					case 4:
						
						try {
							enableReceiver(triggerType);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						showTriggerChoice(uid, "BATTERY", triggerType);
						
						break;
						
					case -10:
						
						finish();
						
						break;
						
					default:
						
						finish();
				
				}
				
			}
			
		} else {
			
			// too many edit triggers
			alerts.showLimitReachedDialog(this, true);
			
		}
		
	}
	
	/**
	 * Automatic (trigger) mode
	 */
	private void automatic_mode(Intent intent) {
		
		Boolean tagAvailable = false;
		
		switch (triggerType) {
		
			case 3:
				
				// uid is declared in this case, but Java scopes it to the whole switch block; each
				// later case assigns it before use.
				String uid = makeTriggerUid(triggerUid, triggerType, isConnected);
				
				if (!"".equals(uid)) {
					tagAvailable = isInDatabase(uid);
				} else {
					Log.e(logTag, "TRIGGER ERROR uid null");
					finish();
				}
				
				// triggerMode is always 2 here because handleIntent only calls this method for
				// mode 2, so the check reduces to tagAvailable.
				if ((triggerMode == 2) && (tagAvailable)) {
					openAutomode(uid);
				} else {
					Log.i(logTag, "Trigger not in db");
					finish();
				}
				finish();
				
				break;
				
			case 6:
				
				// Unlike the other cases, an empty uid here only logs an error; the single finish
				// after the if runs in every path.
				uid = makeTriggerUid(triggerUid, triggerType, isConnected);
				
				if (!"".equals(uid)) {
					tagAvailable = isInDatabase(uid);
				} else {
					Log.e(logTag, "TRIGGER ERROR uid null");
				}
				
				if ((triggerMode == 2) && (tagAvailable)) {
					openAutomode(uid);
				} else {
					Log.i(logTag, "Trigger ("+uid+") not in db");
				}
				finish();
				
				break;
				
			case 8:
				
				uid = makeTriggerUid(triggerUid, triggerType, isConnected);
				
				if (!"".equals(uid)) {
					tagAvailable = isInDatabase(uid);
				} else {
					Log.e(logTag, "TRIGGER ERROR uid null");
					finish();
				}
				
				if ((triggerMode == 2) && (tagAvailable)) {
					openAutomode(uid);
				} else {
					Log.i(logTag, "Trigger not in db");
					finish();
				}
				finish();
				
				break;
				
			case 9:
				
				uid = makeTriggerUid(triggerUid, triggerType, isConnected);
				
				if (!"".equals(uid)) {
					tagAvailable = isInDatabase(uid);
				} else {
					Log.e(logTag, "TRIGGER ERROR uid null");
					finish();
				}
				
				if ((triggerMode == 2) && (tagAvailable)) {
					openAutomode(uid);
				} else {
					Log.i(logTag, "Trigger not in db");
					finish();
				}
				finish();
				
				break;
				
			case 4:
				
				uid = makeTriggerUid(triggerUid, triggerType, isConnected);
				
				if (!"".equals(uid)) {
					tagAvailable = isInDatabase(uid);
				} else {
					Log.e(logTag, "TRIGGER ERROR uid null");
					finish();
				}
				
				if ((triggerMode == 2) && (tagAvailable)) {
					openAutomode(uid);
				} else {
					Log.i(logTag, "Trigger not in db");
					finish();
				}
				finish();
				
				break;
				
			// This case uses triggerUid exactly as received, without makeTriggerUid, and the log
			// calls it a widget trigger; a missing entry shows a toast with the uid.
			case 7:
				
				if (!"".equals(triggerUid)) {
					tagAvailable = isInDatabase(triggerUid);
				} else {
					Log.e(logTag, "TRIGGER ERROR uid null");
				}
				
				if (tagAvailable) {
					openAutomode(triggerUid);
				} else {
					
					Log.i(logTag, "Widget trigger ("+triggerUid+") not in db");
					
					Toast toast = Toast.makeText(this, getString(R.string.retag_widget_error_tag_not_in_database) + " ("+triggerUid+")", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
				}
				finish();
				
				break;
				
			case -10:
				
				Log.e(logTag, "TRIGGER ERROR 1");
				finish();
				
				break;
				
			default:
				
				Log.e(logTag, "TRIGGER ERROR 2");
				finish();
				
				break;
		
		}
		
	}
	
	
	/**
	 * Start the automatic mode for the given uid
	 */
	public void openAutomode(String uid) {
		
		Intent intent = new Intent(this, automode.class);
		// CLEAR_TOP removes any activities above an existing automode instance. The result comes
		// back to onActivityResult, which finishes this activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("UID", uid);
		startActivityForResult(intent, 0x42);
		
	}

	/**
	 * The picked entry is the connected flag: 0 = lost / low / unplugged, 1 = connected / okay /
	 * plugged.
	 */
	static class TriggerChoiceListener implements DialogInterface.OnClickListener {
		private final NFC_ReTAG_trigger_handler activity;
		private final int type;
		private final String uid;

		TriggerChoiceListener(NFC_ReTAG_trigger_handler activity, int type, String uid) {
			this.activity = activity;
			this.type = type;
			this.uid = uid;
		}

		/**
		 * The picked index is passed as the connected flag, and triggerName is read from the
		 * activity when the click happens, not when the listener is created.
		 */
		public void onClick(DialogInterface dialog, int which) {
			activity.handleTrigger(uid, activity.triggerName, type, which);
		}
	}

	static class BluetoothDeviceListener implements DialogInterface.OnClickListener {
		private final NFC_ReTAG_trigger_handler activity;
		private final String[] names;
		private final String[] addrs;

		BluetoothDeviceListener(NFC_ReTAG_trigger_handler activity, String[] names, String[] addrs) {
			this.activity = activity;
			this.names = names;
			this.addrs = addrs;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The address is the id and the device name the label; type 6 selects the Bluetooth
			// key prefix.
			activity.showTriggerChoice(addrs[which], names[which], 6);
		}
	}

	/**
	 * Lists the networks of the scan this screen started. A network is keyed by its BSSID, as
	 * the wifi receiver sends it.
	 */
	static class ScanResultReceiver extends BroadcastReceiver {
		private final NFC_ReTAG_trigger_handler activity;

		ScanResultReceiver(NFC_ReTAG_trigger_handler activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts arriving while no scan of this screen is pending are ignored.
			if (!activity.scanStarted || !WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
				return;
			}
			// Cleared before the dialog is built, so a second results broadcast cannot open
			// another list.
			activity.scanStarted = false;
			// The results list is kept final and indexed by the picked position, which matches
			// because ssids is filled in the same order.
			final List<ScanResult> results = ((WifiManager) activity.appContext.getSystemService(Context.WIFI_SERVICE)).getScanResults();
			String[] ssids = new String[results.size()];
			for (int i = 0; i < ssids.length; i++) {
				ssids[i] = results.get(i).SSID;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(R.string.fire_trigger_when);
			builder.setItems(ssids, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The BSSID is the id and the SSID the label, so the key becomes Wifi_<BSSID>
					// or Wifi_<BSSID>_lost.
					activity.showTriggerChoice(results.get(which).BSSID, results.get(which).SSID, 3);
				}
			});
			activity.dialog = builder.create();
			activity.dialog.setOnCancelListener(new TriggerDialogCancelListener(activity));
			activity.dialog.show();
		}
	}

	static class BluetoothEnableListener implements DialogInterface.OnClickListener {
		private final NFC_ReTAG_trigger_handler activity;

		BluetoothEnableListener(NFC_ReTAG_trigger_handler activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The activity finishes without waiting for the system's answer, so the device list
			// does not follow once Bluetooth is on.
			activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
			activity.finish();
		}
	}

	static class WifiEnableListener implements DialogInterface.OnClickListener {
		private final NFC_ReTAG_trigger_handler activity;

		WifiEnableListener(NFC_ReTAG_trigger_handler activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			((WifiManager) activity.appContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
			// Checks the state again straight away; if Wi-Fi is not yet reported as enabled, the
			// disabled dialog appears once more.
			activity.showWifiScan();
		}
	}

	/**
	 * The toast edit_mode shows for a trigger that is already stored.
	 */
	static class PostedTask implements Runnable {
		private final NFC_ReTAG_trigger_handler activity;

		PostedTask(NFC_ReTAG_trigger_handler activity) {
			this.activity = activity;
		}

		public void run() {
			// Posted from handleTrigger when the trigger key already has a stored row.
			Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.already_available), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Each cancel listener only passes the activity to ReTag_Alerts.FinishListener and adds no
	 * behaviour of its own.
	 */
	static class TriggerDialogCancelListener extends ReTag_Alerts.FinishListener { TriggerDialogCancelListener(NFC_ReTAG_trigger_handler a) { super(a); } }
	static class BluetoothCancelListener extends ReTag_Alerts.FinishListener { BluetoothCancelListener(NFC_ReTAG_trigger_handler a) { super(a); } }
	static class BluetoothDialogCancelListener extends ReTag_Alerts.FinishListener { BluetoothDialogCancelListener(NFC_ReTAG_trigger_handler a) { super(a); } }
	static class WifiCancelListener extends ReTag_Alerts.FinishListener { WifiCancelListener(NFC_ReTAG_trigger_handler a) { super(a); } }
}
