/*
 * Turns a home-screen widget tap into a trigger. The widget id from the intent extras is looked up
 * in the widget table of the tag content provider, and its widget_uid is read. The trigger-handler
 * activity is then started with type 7, mode 2. Without a stored row the uid sent is NO UID;
 * without extras only an error is logged.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class NFC_ReTAG_receiver_widget extends BroadcastReceiver {
	
	/**
	 * trigger_isConnected is not put into the intent, so the -5 passed in never reaches the
	 * handler.
	 */
	private void sendTrigger(Context context, String uid, int trigger_isConnected, int trigger_type, int trigger_mode){
		Intent i = new Intent(context,NFC_ReTAG_trigger_handler.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("RETAG_TRIGGER_TYPE", trigger_type);
		i.putExtra("RETAG_TRIGGER_MODE", trigger_mode);
		i.putExtra("RETAG_UID", uid);
		context.startActivity(i);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			int appWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			String mUID = "NO UID";
				
			Uri joinUri = Uri.withAppendedPath(TagDB_Provider.widgetTableUri, String.valueOf(appWidgetId));
			String[] projection = {"widget_uid"};
			Cursor cursor = context.getContentResolver().query(joinUri, projection, null , null, null);
			if (cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();		
				int function_colIndex = cursor.getColumnIndexOrThrow("widget_uid");
				mUID = cursor.getString(function_colIndex);}
			
			cursor.close();
			
			sendTrigger(context, mUID, -5, 7, 2);
		} else {
			Log.e("ReTag widget receiver", "ERROR: extras is null");
		}
	}

}
