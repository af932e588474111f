/*
 * Turns Bluetooth link events into triggers. An ACL connect or disconnect broadcast is mapped to a
 * connection flag, and the remote device's address and name are read from the intent. The result
 * goes to the trigger-handler activity as type 6, mode 2. Under the free package name a wait of
 * about 150 ms comes first.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NFC_ReTAG_receiver_bt extends BroadcastReceiver{
	
	private String logTag = "NFC_ReTAG_Receiver_BT";

	private void sendBluetoothTrigger(Context context, String uid, String ssid, int trigger_type, int trigger_mode, int trigger_isConnected){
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
			long endTime = System.currentTimeMillis()+3*50; 
			while (System.currentTimeMillis() < endTime) {
				synchronized (this) {
					try {
						wait(endTime - System.currentTimeMillis());
					} catch (Exception e) { }
				}
			}}
		
		// declare bt info vars
		String trigger_UID = "NoInfo_BT";
		String bt_info = "NoInfo_BT";
		// The value -10 stays only when the action is neither ACL connected nor disconnected, so
		// the handler is still called, with a flag outside 0 and 1.
		int bt_connection_state = -10;
		
		// get the bt intent info.
		String action = intent.getAction();
		String bt_state = null;
		if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
			bt_state = "BT_CONNECTED";
			bt_connection_state = 1;
		} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
			bt_state = "BT_DISCONNECTED";
			bt_connection_state = 0;
		} else {
			bt_state = "ERROR";
		}
		
		// Without a device extra, the uid and name stay NoInfo_BT. Otherwise the address becomes
		// the trigger uid and the device name travels in the ssid extra.
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (device != null)  {
			trigger_UID = device.getAddress();
			bt_info = device.getName();
		}
		
		Log.e(logTag,"BT State: "+bt_state);
		Log.i(logTag,"UID: "+trigger_UID);
		Log.i(logTag,"Bt device: "+bt_info);
		sendBluetoothTrigger(context, trigger_UID, bt_info , 6, 2, bt_connection_state); 
	}
}
