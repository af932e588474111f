/*
 * Forwards charger events as triggers of type 8, mode 2. Power disconnected starts the
 * trigger-handler activity with uid POWER_UNPLUGGED and connection flag 0; power connected uses
 * POWER_PLUGGED and flag 1. Other actions are only logged. Under the free package name a wait of
 * about 150 ms comes first.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NFC_ReTAG_receiver_power extends BroadcastReceiver {
	
	/**
	 * The ssid text is not put into the intent, so only the uid, type, mode and flag reach the
	 * handler.
	 */
	private void sendTrigger(Context context, String uid, String ssid, int trigger_type, int trigger_mode, int trigger_isConnected){
		Intent i = new Intent(context,NFC_ReTAG_trigger_handler.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("RETAG_TRIGGER_TYPE", trigger_type);
		i.putExtra("RETAG_TRIGGER_MODE", trigger_mode);
		i.putExtra("RETAG_UID", uid);
		i.putExtra("RETAG_TRIGGER_ISCONNECTED", trigger_isConnected);
		context.startActivity(i);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// short delay for the free version
		if (context.getPackageName().equals("com.norvato.NFC_ReTAG_FREE")){
			long endTime = System.currentTimeMillis()+3*50; 
			while (System.currentTimeMillis() < endTime) {
				synchronized (this) {
					try {
						wait(endTime - System.currentTimeMillis());
					} catch (Exception e) { }
				}
			}}
		Log.e(NFC_ReTAG.logTag,"Power intent:" +intent);
		if ("android.intent.action.ACTION_POWER_DISCONNECTED".equals(intent.getAction())) {
			Log.e(NFC_ReTAG.logTag, "Power unplugged ");
			sendTrigger(context, "POWER_UNPLUGGED", "Power: unplugged" , 8, 2, 0); 
		} else if ("android.intent.action.ACTION_POWER_CONNECTED".equals(intent.getAction())) {
			Log.e(NFC_ReTAG.logTag, "Power plugged ");
			sendTrigger(context, "POWER_PLUGGED", "Power: plugged" , 8, 2, 1); 
		}
		
	}

}
