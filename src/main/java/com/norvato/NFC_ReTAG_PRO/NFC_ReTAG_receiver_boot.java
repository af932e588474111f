/*
 * Listens for the boot-completed broadcast and turns it into a trigger. It starts the
 * trigger-handler activity with the fixed uid BOOT_COMPLETED, type 9, mode 2 and connection flag
 * 0. Under the free package name it first holds the receiver for about 150 ms.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NFC_ReTAG_receiver_boot extends BroadcastReceiver {
	
	/**
	 * The ssid argument is accepted but not put into the intent. FLAG_ACTIVITY_NEW_TASK is needed
	 * because a receiver's context is not an activity.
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
		String action = intent.getAction();
				if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
					Log.e(NFC_ReTAG.logTag, "Boot completed");
					sendTrigger(context, "BOOT_COMPLETED", "BOOT COMPLETED" , 9, 2, 0); 
		         }
	}
}
