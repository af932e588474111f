/*
 * Turns Wi-Fi connect and disconnect broadcasts into triggers of type 3, mode 2. On connect, the
 * BSSID and SSID are saved in shared preferences and sent with connection flag 1. On disconnect,
 * the saved pair is sent with flag 0 and then reset to NoInfo, so a disconnect reports the network
 * from the last connect. Only Wi-Fi network info in the CONNECTED or DISCONNECTED state leads to a
 * trigger.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class NFC_ReTAG_receiver_wifi extends BroadcastReceiver {


	private String logTag = "NFC_ReTAG_Receiver_Wifi";

	private SharedPreferences prefs;

	private void sendWifiTrigger(Context context, String uid, String ssid, int trigger_type, int trigger_mode, int trigger_isConnected){
		Intent i = new Intent(context,NFC_ReTAG_trigger_handler.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		i.putExtra("RETAG_TRIGGER_TYPE", trigger_type);
		i.putExtra("RETAG_TRIGGER_MODE", trigger_mode);
		i.putExtra("RETAG_UID", uid);
		i.putExtra("RETAG_TRIGGER_ISCONNECTED", trigger_isConnected);
		i.putExtra("RETAG_TRIGGER_SSID", ssid);
		context.startActivity(i);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		// short delay for the free version
		
		if (context.getPackageName().equals("com.norvato.NFC_ReTAG_FREE")){
			// Free package only: waits about 150 ms (3*50) in timed waits, looping until the
			// deadline in case wait returns early.
			long endTime = System.currentTimeMillis()+3*50; 
			while (System.currentTimeMillis() < endTime) {
				synchronized (this) {
					try {
						wait(endTime - System.currentTimeMillis());
					} catch (Exception e) { }
				}
			}}
		
		prefs  = PreferenceManager.getDefaultSharedPreferences(context);

				NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				if ((netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)){
					NetworkInfo.State mState = netInfo.getState();
					if (mState == NetworkInfo.State.CONNECTED) {
						String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
						String ssid = netInfo.getExtraInfo();

						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("Trigger_BSSID", bssid);
						editor.putString("Trigger_SSID", ssid);
						// commit writes synchronously, so the pair is stored before the handler
						// activity starts.
						editor.commit();

						Log.i(logTag,"State: "+mState+" Type: "+netInfo.getTypeName());
						Log.i(logTag,"UID: "+bssid);
						Log.i(logTag,"SSID: "+ssid);

						sendWifiTrigger(context, bssid, ssid, 3, 2, 1);

					} else if (mState == NetworkInfo.State.DISCONNECTED) {

						String bssid_disc = intent.getStringExtra(WifiManager.EXTRA_BSSID);
						String ssid_disc = netInfo.getExtraInfo();

						// The trigger uses the pair stored at the last connect; if none was
						// recorded, both values are NoInfo.
						String bssid_last = prefs.getString("Trigger_BSSID", "NoInfo");
						String ssid_last = prefs.getString("Trigger_SSID", "NoInfo");

						Log.i(logTag,"State: "+mState+" Type: "+netInfo.getTypeName());
						Log.i(logTag,"UID: "+bssid_last);
						Log.i(logTag,"SSID: "+ssid_last);

						SharedPreferences.Editor editor = prefs.edit();
						// Resetting to NoInfo means a second disconnect with no connect in between
						// reports NoInfo.
						editor.putString("Trigger_BSSID", "NoInfo");
						editor.putString("Trigger_SSID", "NoInfo");
						editor.commit();

						sendWifiTrigger(context, bssid_last, ssid_last, 3, 2, 0);
						
					}
				}
			}
		}
