/*
 * A broadcast receiver that turns battery-low and battery-okay broadcasts into a launch of
 * NFC_ReTAG_trigger_handler. Both launches use trigger type 4 and mode 2, with the uid
 * "BATTERY_LOW" and connected flag 0, or the uid "BATTERY_OKAY" and flag 1. Under the free package
 * name it first blocks for about 150 ms.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NFC_ReTAG_receiver_battery extends BroadcastReceiver {
	
	private void startTriggerHandler(Context c, String triggerUID, String readableName, int type, int trigger_mode, int connected) {
		
		Intent i = new Intent(c, NFC_ReTAG_trigger_handler.class);
		
		// Start activity as new task
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		i.putExtra("RETAG_TRIGGER_TYPE", type);
		i.putExtra("RETAG_TRIGGER_MODE", trigger_mode);
		i.putExtra("RETAG_UID", triggerUID);
		i.putExtra("RETAG_TRIGGER_ISCONNECTED", connected);
		c.startActivity(i);		
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String packageName = context.getPackageName();
		
		 if (packageName.equals("com.norvato.NFC_ReTAG_FREE")) {
		        // wait can return early, so the loop waits again for the remaining time until the
		        // deadline passes. This holds onReceive for about 150 ms.
		        long endTime = System.currentTimeMillis() + 150;
	            while (System.currentTimeMillis() < endTime) {
	                synchronized (this) {
	                    try {
	                        wait(endTime - System.currentTimeMillis());
	                    } catch (Exception e) {
	                    }
	                }
	            }
		        }

		if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {

			Log.e(NFC_ReTAG.logTag, "Battery low");
			startTriggerHandler(context, "BATTERY_LOW", "BATTERY: LOW", 4, 2, 0);			
			
			

		} else if (Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) {
			
			Log.e(NFC_ReTAG.logTag, "Battery ok");			
			startTriggerHandler(context,"BATTERY_OKAY", "BATTERY: OK", 4, 2, 1);
			

		}
	}

}
