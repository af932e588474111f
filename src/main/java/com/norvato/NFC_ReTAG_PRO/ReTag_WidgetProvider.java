/*
 * Home-screen widget provider that keeps each widget's look in step with its row in the widget
 * table. onUpdate queries the content provider by widget id for the label, tint colour, alpha and
 * icon, and falls back to defaults when no row exists. It then pushes a RemoteViews whose click
 * sends a broadcast to NFC_ReTAG_receiver_widget. onDeleted removes the rows of removed widgets,
 * and onDisabled, which the platform calls when the last widget is removed, clears the whole
 * table.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class ReTag_WidgetProvider extends AppWidgetProvider {
	@Override
	public void onDeleted(Context context, int[] appWidgetIds){
		// Each id opens and closes its own adapter. An SQLException for one id is logged, and the
		// loop goes on with the next.
		for (int appWidgetId : appWidgetIds) {
			try {
				dbAdapter = new TAGDBAdapter(context);
				dbAdapter.open();
				
				dbAdapter.deleteWidget(appWidgetId);
		
				Log.e("ReTag widget", "widget deleted: "+appWidgetId);
				dbAdapter.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		super.onDeleted(context, appWidgetIds);
	}
	
	/**
     * Holds the TagDBAdapter
     */
    private TAGDBAdapter dbAdapter;

	@Override
	public void onDisabled(Context context){
		//clean up db
		dbAdapter = new TAGDBAdapter(context);
        dbAdapter.open();
        
        dbAdapter.deleteAllWidgets();
        
        Log.e("ReTag widget", "widget table clean up!");
        
		dbAdapter.close();
		super.onDisabled(context);
	}

	
	
	private String iconValue;
	private int iconResId;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		
		// Loop through all widgets
		for (int appWidgetId : appWidgetIds) {
			// These are instance fields, so they are reset for each widget. Without the reset, one
			// widget's icon would carry over into the next in the same update.
			iconValue="";
			iconResId=R.drawable.widget_icon_pro;
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget_homescreen);
			
			// Defaults used when no row matches: label "Error", a white tint, and alpha "00",
			// which parses to 0 and makes the tinted image fully transparent.
			String Label = "Error";
			String colorValue = "FFFFFF";
			String Alpha = "00";
			int newAlpha;
			
			
			Uri uri = Uri.withAppendedPath(TagDB_Provider.widgetTableUri, String.valueOf(appWidgetId));
			String[] select = new String[] {"widget_name", "widget_color", "widget_alpha", "widget_icon"};
			Cursor cursor = context.getContentResolver().query(uri, select, null, null, null);
			
			
			if(cursor!=null && cursor.getCount() > 0){
				cursor.moveToFirst();
				
				Label = cursor.getString(cursor.getColumnIndexOrThrow("widget_name"));
				colorValue = cursor.getString(cursor.getColumnIndexOrThrow("widget_color"));
				Alpha = cursor.getString(cursor.getColumnIndexOrThrow("widget_alpha"));
				iconValue = cursor.getString(cursor.getColumnIndexOrThrow("widget_icon"));
			}
			
			cursor.close();
			
			
			if(iconValue != null && !"".equals(iconValue)){
				try{
					// widget_icon holds a drawable id as decimal text. A non-numeric value is
					// logged, and the image is left as the layout defines it.
					iconResId = Integer.parseInt(iconValue);
					remoteViews.setInt(R.id.imageView1,"setImageResource",iconResId);
				} catch (NumberFormatException e){
					e.printStackTrace();
				}
			}
			// The extra image is hidden when the icon is either of the two pro drawables,
			// including the default icon.
			if(iconResId == R.drawable.widget_icon_pro || iconResId == R.drawable.retag_logo_pro){
				remoteViews.setInt(R.id.imageView3,"setVisibility",View.GONE);
			}
			
			remoteViews.setTextViewText(R.id.textView1,Label);
			
			//set hex color to <ImageView>
			remoteViews.setInt(R.id.imageView2, "setColorFilter", Color.parseColor("#"+colorValue));
			
			//set alpha (opacity) for API >= 16 and otherwise
			if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN){
				// Alpha is read as a decimal number from 0 to 255; for example, "128" gives about
				// half opacity. API 16 and newer use setImageAlpha, older versions use setAlpha.
				newAlpha = Integer.parseInt(Alpha);
				remoteViews.setInt(R.id.imageView2, "setImageAlpha",newAlpha);
			}else{
				newAlpha = Integer.parseInt(Alpha);
				remoteViews.setInt(R.id.imageView2, "setAlpha",newAlpha);
			}
			
			//click intent
			Intent intent = new Intent(context, NFC_ReTAG_receiver_widget.class);
			intent.setAction("com.norvato.NFC_ReTag.ACTION_RETAG_WIDGET_CLICK");
			
			// The PendingIntent below uses appWidgetId as its request code, so each widget keeps
			// its own PendingIntent. Intents that differ only in extras count as equal, and
			// FLAG_UPDATE_CURRENT would then overwrite this id for every widget.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			
	        // Converts the Intent into a PendingIntent,
	        // because RemoteViews gets used outside our app.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        // Bind the pendingIntent to our widget
	        remoteViews.setOnClickPendingIntent(R.id.imageView2, pendingIntent);
			
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			
		}
	}
}
