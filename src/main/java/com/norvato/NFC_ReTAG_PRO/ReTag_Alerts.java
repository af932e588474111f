/*
 * Shows the app's information and confirmation dialogs, turns menu selections into dialogs or
 * screen starts, and routes screen requests through a licence check. handleMenuItem is the entry
 * point for menu clicks: for each item id it builds a themed AlertDialog, wires a nested listener
 * class to each button, and stores the shown dialog in a field. showLimitReachedDialog and
 * showFreeLimitDialog keep their dialogs in separate fields, so closeAlerts can dismiss any of the
 * three before finishing. openScreen picks a target activity from a screen name, or hands the name
 * to PCheck_norvato when the licence condition fails. The nested listeners hold the Context they
 * act on and call back into this object only through closeAlerts.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

/**
 * AlertDialogs, MenuClicks and handling of menu events are outsourced in these class.
 */
public class ReTag_Alerts extends android.support.v4.app.FragmentActivity{
	
	/**
	 * Holds the last dialog shown by handleMenuItem. Each case overwrites it, so closeAlerts can
	 * only reach the most recent one.
	 */
	Dialog dialog;
	private TextView messageView;
	private SharedPreferences prefs;
	/**
	 * Kept apart from dialog so that a menu dialog opened later does not replace the reference
	 * closeAlerts needs.
	 */
	private AlertDialog limitDialog;
	private AlertDialog freeLimitDialog;
	/**
	 * Created in onCreate and closed in onDestroy, so it is null before onCreate has run.
	 */
	TAGDBAdapter dbAdapter;
	
	/**
	 * Returns true for each item id it handles and false otherwise, so the calling activity can
	 * fall back to its own handling for other ids.
	 */
	public Boolean handleMenuItem(Context con, int menuId, MenuItem item){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(con);
		// Holo theme for API 11 and up
    	if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
    		// SDK_INT above GINGERBREAD_MR1 means API 11 or newer, where the two-argument
    		// constructor with THEME_HOLO_LIGHT exists. Older devices keep the plain builder
    		// created above.
    		alertDialogBuilder = new AlertDialog.Builder(con, AlertDialog.THEME_HOLO_LIGHT);
    	}
    	
		switch (item.getItemId()){
			case android.R.id.home:
				Log.e(NFC_ReTAG.logTag, "CLASS: "+con.getClass().getName());
				try {
					// Matches on the runtime class name, so any class whose name contains TagEdit
					// goes back to ShowDB. CLEAR_TOP removes activities stacked above an existing
					// instance of the target.
					if(con.getClass().getName().contains("TagEdit")){
						Intent intent = new Intent(con, ShowDB.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						con.startActivity(intent);
					}else{
						Intent intent = new Intent(con, NFC_ReTAG.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						con.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Up navigation is reported as handled even when the start failed, because the
				// exception is caught above.
				return true;
			case R.id.menu_bottom_delete_log:
				alertDialogBuilder.setTitle(R.string.menu_delete);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setMessage(con.getString(R.string.this_will_delete_all_entries_in_the_log)+"\n\n");
				// Confirm rebuilds the log table through its own adapter. Cancel only closes the
				// dialog.
				alertDialogBuilder.setPositiveButton(R.string.ok, new DeleteLogConfirmListener(this, con));
				alertDialogBuilder.setNegativeButton(R.string.cancel, new DeleteLogCancelListener(this));
				// show it
				dialog = alertDialogBuilder.create();
				dialog.show();
				// The message TextView is looked up after show(), once the dialog's content has
				// been built. Every dialog case below sets the same 14sp size this way.
				messageView = (TextView)dialog.findViewById(android.R.id.message);
				messageView.setTextSize(14);
				return true;
			case R.id.menu_bottom_prefs:
				// Goes through openScreen, so the preferences screen follows the same licence
				// routing as the other screens.
				openScreen(con, "ReTag_prefs.class");
				return true;
			case R.id.menu_info_rate_app:
				Toast toast = Toast.makeText(con, R.string.loading_market, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Opens the store page of the running package name, unlike the store buttons,
					// which use fixed package constants. A failed start is ignored.
					intent.setData(Uri.parse("market://details?id="+con.getPackageName()));
					con.startActivity(intent);
				}catch(Exception e) {}
				return true;
			case R.id.menu_info_new: 
				alertDialogBuilder.setTitle(R.string.menu_info_new);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setMessage(con.getString(R.string.new_text1)+"\n\n");
				alertDialogBuilder.setPositiveButton(R.string.ok, new NewInfoOkListener(this));
				dialog = alertDialogBuilder.create();
				dialog.show();
				messageView = (TextView)dialog.findViewById(android.R.id.message);
				messageView.setTextSize(14);
				return true;
				
			case R.id.menu_info_disclaimer: 
				alertDialogBuilder.setTitle(R.string.disclaimer);
				alertDialogBuilder.setCancelable(true);
				// The three disclaimer parts are joined by blank lines. Unlike the other messages,
				// the last part gets no trailing blank lines.
				alertDialogBuilder.setMessage(con.getString(R.string.disclaimer_text1)+"\n\n"+con.getString(R.string.disclaimer_text2)+"\n\n"+con.getString(R.string.disclaimer_text3));
				alertDialogBuilder.setPositiveButton(R.string.ok, new DisclaimerOkListener(this));
				dialog = alertDialogBuilder.create();
				dialog.show();
				messageView = (TextView)dialog.findViewById(android.R.id.message);
				messageView.setTextSize(14);
				return true;
			case R.id.menu_write_info: 
				alertDialogBuilder.setTitle(R.string.why_writing_tags);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setMessage(con.getString(R.string.write_activitytag_text1)+"\n\n");
				alertDialogBuilder.setPositiveButton(R.string.ok, new WriteInfoOkListener(this));
				dialog = alertDialogBuilder.create();
				dialog.show();
				messageView = (TextView)dialog.findViewById(android.R.id.message);
				messageView.setTextSize(14);
				return true;
			case R.id.menu_plugin_info: 
				// The message is set from the resource id directly, so no blank lines are appended
				// here.
				alertDialogBuilder.setMessage(R.string.message_expert_plugin);
				alertDialogBuilder.setTitle(R.string.title_AA_plugin);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setPositiveButton(R.string.download_plugin, new DownloadPluginListener(this, con));
				alertDialogBuilder.setNegativeButton(R.string.cancel, new PluginCancelListener(this));
				dialog = alertDialogBuilder.create();
				dialog.show();
				messageView = (TextView)dialog.findViewById(android.R.id.message);
				messageView.setTextSize(14);
				return true;
			case R.id.menu_para_placeholders: 
				alertDialogBuilder.setTitle(R.string.menu_para_placeholders);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setMessage(con.getString(R.string.placeholder_hint_txt)+"\n\n");
				alertDialogBuilder.setPositiveButton(R.string.ok, new PlaceholdersOkListener(this));
				dialog = alertDialogBuilder.create();
				dialog.show();
				messageView = (TextView)dialog.findViewById(android.R.id.message);
				messageView.setTextSize(14);
				return true;
			case R.id.menu_bottom_help:
				alertDialogBuilder.setTitle(R.string.help);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setMessage(con.getString(R.string.help_text1)+"\n\n");
				alertDialogBuilder.setPositiveButton(R.string.ok, new HelpOkListener(this));
				dialog = alertDialogBuilder.create();
				dialog.show();
				messageView = (TextView)dialog.findViewById(android.R.id.message);
				messageView.setTextSize(14);
				return true;
			case R.id.menu_bottom_pro:
				alertDialogBuilder.setMessage(con.getString(R.string.pro_text1)+"\n\n"+con.getString(R.string.pro_text2));
				alertDialogBuilder.setTitle(R.string.pro_version);
				alertDialogBuilder.setCancelable(true);
				// Download opens the store page of PRO_PACKAGE. Cancel just closes the dialog.
				alertDialogBuilder.setPositiveButton(R.string.download_button, new DownloadProListener(this, con));
				alertDialogBuilder.setNegativeButton(R.string.cancel, new ProCancelListener(this));
				dialog = alertDialogBuilder.create();
				dialog.show();
				messageView = (TextView)dialog.findViewById(android.R.id.message);
				messageView.setTextSize(14);
				return true;
			case R.id.menu_bottom_pro_done:
				alertDialogBuilder.setMessage(con.getString(R.string.pro_text_thx)+"\n\n");
				alertDialogBuilder.setTitle(R.string.pro_version);
				alertDialogBuilder.setCancelable(true);
				// The neutral button opens the PRO store page. OK only closes the dialog.
				alertDialogBuilder.setNeutralButton(R.string.pro_on_google_play, new GooglePlayListener(this, con));
				alertDialogBuilder.setPositiveButton(R.string.ok, new ProDoneOkListener(this));
				dialog = alertDialogBuilder.create();
				dialog.show();
				messageView = (TextView)dialog.findViewById(android.R.id.message);
				messageView.setTextSize(14);
				return true;
			default:
				// For unknown ids the builder created above is dropped without a dialog being
				// shown.
				return false;
		}
		
	}
	
	
	
	/**
	 * Show the limit reached alert dialog
	 * @param con The activities context
	 */
	public void showLimitReachedDialog(Context con, Boolean finishActivity){
		AlertDialog.Builder alb = new AlertDialog.Builder(con);
		// Holo theme for API 11 and up
    	if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
    		alb = new AlertDialog.Builder(con, AlertDialog.THEME_HOLO_LIGHT);
    	}
    	
		// Not cancelable, so Back does not dismiss it. Cancel goes to closeAlerts with
		// finishActivity. Download opens the PRO store page without calling closeAlerts.
		alb.setMessage(
    			R.string.sorry_tag_limit_reached)
    			.setTitle(R.string.limit)
    			.setCancelable(false)
    			.setNegativeButton(R.string.cancel,new LimitCancelListener(this, con, finishActivity))
    			.setNeutralButton(R.string.download_button, new LimitDownloadListener(this, con));
    	// Stored so closeAlerts can dismiss it later.
    	limitDialog = alb.create();
    	limitDialog.show();
	}
	
	
	/**
	 * Show the limit dialog in free version
	 * @param con Activities context
	 */
	public void showFreeLimitDialog(Context con,String uid,int usedCounter){
		AlertDialog.Builder alb = new AlertDialog.Builder(con);
		// Holo theme for API 11 and up
    	if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
    		alb = new AlertDialog.Builder(con, AlertDialog.THEME_HOLO_LIGHT);
    	}
    	
		// Cancelable, unlike the limit-reached dialog. OK opens the tag editor for uid, and the
		// neutral button opens the PRO store page.
		alb.setMessage(
    			R.string.this_free_version_has_limit_of_re_used_tags)
    			.setTitle(R.string.limit)
    			.setCancelable(true)
    			.setPositiveButton(R.string.ok, new FreeLimitOkListener(this, con, usedCounter, uid))
    			.setNeutralButton(R.string.download_button, new FreeLimitDownloadListener(this, con));
    	freeLimitDialog = alb.create();
    	freeLimitDialog.show();
	}
	
	/**
	 * license_ok starts from the stored flag (default false) and is forced to true in the free
	 * package. A screen opens directly only when the package is not the PRO package and license_ok
	 * is true. Otherwise code 1 hands the name to PCheck_norvato. Example: in the free package,
	 * "ReTag_prefs.class" gives 3 and starts ReTag_prefs. In the PRO package every name gives 1,
	 * whatever the flag holds.
	 */
	void openScreen(final Context ctx, String screen){
    	int startScreen = 0;
    	
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		//define pro accesses
		Boolean license_ok = prefs.getBoolean("lic3nse_ok", false);
		if(ctx.getPackageName().equals("com.norvato.NFC_ReTAG_FREE")) license_ok=true;
		
		//open directly when not the PRO package and licensed, otherwise run the license check
    	if(!ctx.getPackageName().equals("com.norvato.NFC_ReTAG_PRO") && license_ok){
    		// Names must match exactly. An unlisted name leaves startScreen at 0, which no case
    		// below handles, so nothing is started.
    		if(screen.equals("ShowDB.class")) startScreen = 0x02;
    		else if(screen.equals("ShowTemplate.class")) startScreen = 0x07;
    		else if(screen.equals("ReTag_prefs.class")) startScreen = 0x03;
    		else if(screen.equals("Write_tag.class")) startScreen = 0x04;
    		else if(screen.equals("Write_smarttag.class")) startScreen = 0x08;
    		else if(screen.equals("Ndef_format_tag.class")) startScreen = 0x06;
    		else if(screen.equals("Import_ActivityTag.class")) startScreen = 0x05;
    		else if(screen.equals("add_wifi_trigger")) startScreen = 0x09;
    		else if(screen.equals("add_battery_trigger")) startScreen = 0x0A;
    	}else{
    		startScreen = 0x01;
    	}
    	
    	//open chosen screen
		switch(startScreen){
		// The screen name is passed on unchanged, using the same strings matched above.
		case 1:
			//open license check activity, which starts the chosen screen
    		Intent startActivity = new Intent(ctx,PCheck_norvato.class);
    		// PCheck_norvato receives the requested screen name under "ReTag_startActivity".
    		startActivity.putExtra("ReTag_startActivity", screen);
    		ctx.startActivity(startActivity);
			break;
		case 2:
			//show history
			Intent startShowDB = new Intent(ctx,ShowDB.class);
    		ctx.startActivity(startShowDB);
			break;
		case 3:
			//show preferences
			Intent startPrefs = new Intent(ctx,ReTag_prefs.class);
    		ctx.startActivity(startPrefs);
			break;
		case 4:
			//show write tags
			Intent startWriteTags = new Intent(ctx,Write_tag.class);
			ctx.startActivity(startWriteTags);
			break;
		case 5:
			//show import ActivityTag
			Intent startImportAT = new Intent(ctx,Import_ActivityTag.class);
			ctx.startActivity(startImportAT);
			break;
		case 6:
			//show format tag
			Intent startFormatTag = new Intent(ctx,Ndef_format_tag.class);
			ctx.startActivity(startFormatTag);
			break;
		case 7:
			//show ShowTemplate
			Intent startShowTemplate = new Intent(ctx,ShowTemplate.class);
			ctx.startActivity(startShowTemplate);
			break;
		case 8:
			Intent startWriteSmarttag = new Intent(ctx,Write_smarttag.class);
			ctx.startActivity(startWriteSmarttag);
			break;
		case 9:
			Intent startAddWifiTrigger = new Intent(ctx,NFC_ReTAG_trigger_handler.class);
			// Both trigger screens start NFC_ReTAG_trigger_handler with mode 1. The Wi-Fi entry
			// sends type 3 with no RETAG_UID, while the battery entry below sends type 4 and the
			// fixed uid "BATTERY".
			startAddWifiTrigger.putExtra("RETAG_TRIGGER_TYPE", 3);
			startAddWifiTrigger.putExtra("RETAG_TRIGGER_MODE", 1);
			ctx.startActivity(startAddWifiTrigger);
			break;
		case 10:
			Intent startAddBatteryTrigger = new Intent(ctx,NFC_ReTAG_trigger_handler.class);
			startAddBatteryTrigger.putExtra("RETAG_UID", "BATTERY");
			startAddBatteryTrigger.putExtra("RETAG_TRIGGER_TYPE", 4);
			startAddBatteryTrigger.putExtra("RETAG_TRIGGER_MODE", 1);
			ctx.startActivity(startAddBatteryTrigger);
			break;
		}
		// Runs on every path, including an unmatched name, and finishes this ReTag_Alerts object
		// rather than ctx.
		finish();
	}
	
	/**
	 * Dismisses each dialog field that is set, optionally finishes con, and finally finishes this
	 * object. If con is not an Activity, the failed cast is caught and only logged.
	 */
	public void closeAlerts(Context con, Boolean finishActivity){
		if(freeLimitDialog!=null)freeLimitDialog.dismiss();
		if(limitDialog!=null)limitDialog.dismiss();
		if(dialog!=null)dialog.dismiss();
		if(finishActivity){
			try{
				((Activity)con).finish();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	    this.finish();
	}
	
	/**
	 * The no-argument constructor is the one the platform needs to create it as an activity.
	 */
	public ReTag_Alerts(){
		
	}
	
	public ReTag_Alerts(Context context){
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Paired with close() in onDestroy.
        dbAdapter = new TAGDBAdapter(this);
	}
	
	@Override
	protected void onDestroy() {
		dbAdapter.close();
		super.onDestroy();
	}

	/**
	 * Package ids the store buttons point at. The rate-app item uses the running package name
	 * instead.
	 */
	static final String PRO_PACKAGE = "com.norvato.NFC_ReTAG_PRO";
	static final String PLUGIN_PACKAGE = "com.norvato.NFC_ReTag_Expert_Plugin";

	/**
	 * Opens the store page of a package. Without a store app the start fails, which is ignored.
	 */
	static void openMarket(Context con, String packageId) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageId));
			con.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * A dialog button that only closes its dialog, which the dialog does by itself.
	 */
	static class DismissListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	/**
	 * A dialog button, or a dialog's cancel, that closes the screen.
	 */
	static class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		private final Activity activity;

		FinishListener(Activity activity) {
			this.activity = activity;
		}

		/**
		 * The button and cancel paths both finish the activity, so Back on a cancelable dialog
		 * closes the screen the same way the button does.
		 */
		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}

		public void onCancel(DialogInterface dialog) {
			activity.finish();
		}
	}

	/**
	 * A dialog button that opens the store page of a package.
	 */
	static class StoreListener implements DialogInterface.OnClickListener {
		private final Context con;
		private final String packageId;

		StoreListener(Context con, String packageId) {
			this.con = con;
			this.packageId = packageId;
		}

		public void onClick(DialogInterface dialog, int which) {
			openMarket(con, packageId);
		}
	}

	/**
	 * A dialog button that opens the store page of a package and closes the screen.
	 */
	static class StoreFinishListener extends StoreListener {
		private final Activity activity;

		StoreFinishListener(Activity activity, String packageId) {
			super(activity, packageId);
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The store start is requested first and the activity finishes afterwards. Because
			// openMarket swallows a failed start, finish still runs.
			super.onClick(dialog, which);
			activity.finish();
		}
	}

	/**
	 * Empties the log; the new table notifies logTableUri, so an open log reloads.
	 */
	static class DeleteLogConfirmListener implements DialogInterface.OnClickListener {
		private final Context con;

		DeleteLogConfirmListener(ReTag_Alerts alerts, Context con) {
			this.con = con;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Uses a short-lived adapter on con, opened and closed around a single call, so it
			// does not depend on the enclosing object's dbAdapter.
			TAGDBAdapter logAdapter = new TAGDBAdapter(con);
			logAdapter.open();
			logAdapter.createLogTable();
			logAdapter.close();
		}
	}

	static class LimitCancelListener implements DialogInterface.OnClickListener {
		private final ReTag_Alerts alerts;
		private final Context con;
		private final Boolean finishActivity;

		LimitCancelListener(ReTag_Alerts alerts, Context con, Boolean finishActivity) {
			this.alerts = alerts;
			this.con = con;
			this.finishActivity = finishActivity;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Passes on the finishActivity value given to showLimitReachedDialog, so con is
			// finished only when that caller asked for it.
			alerts.closeAlerts(con, finishActivity);
		}
	}

	/**
	 * Opens the tag editor for the uid.
	 */
	static class FreeLimitOkListener implements DialogInterface.OnClickListener {
		private final Context con;
		private final String uid;

		FreeLimitOkListener(ReTag_Alerts alerts, Context con, int usedCounter, String uid) {
			this.con = con;
			this.uid = uid;
		}

		public void onClick(DialogInterface dialog, int which) {
			// API 14 and newer get TagEdit, older devices get TagEdit_GB. The uid travels in the
			// UID extra, and the dialog closes by itself on the click.
			Intent intent = new Intent(con, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? TagEdit.class : TagEdit_GB.class);
			intent.putExtra("UID", uid);
			con.startActivity(intent);
		}
	}

	/**
	 * Per-button subclasses that only close their dialog. Their ReTag_Alerts argument just matches
	 * the call sites in handleMenuItem.
	 */
	static class DeleteLogCancelListener extends DismissListener { DeleteLogCancelListener(ReTag_Alerts a) {} }
	static class NewInfoOkListener extends DismissListener { NewInfoOkListener(ReTag_Alerts a) {} }
	static class DisclaimerOkListener extends DismissListener { DisclaimerOkListener(ReTag_Alerts a) {} }
	static class WriteInfoOkListener extends DismissListener { WriteInfoOkListener(ReTag_Alerts a) {} }
	static class PluginCancelListener extends DismissListener { PluginCancelListener(ReTag_Alerts a) {} }
	static class PlaceholdersOkListener extends DismissListener { PlaceholdersOkListener(ReTag_Alerts a) {} }
	static class HelpOkListener extends DismissListener { HelpOkListener(ReTag_Alerts a) {} }
	static class ProCancelListener extends DismissListener { ProCancelListener(ReTag_Alerts a) {} }
	static class ProDoneOkListener extends DismissListener { ProDoneOkListener(ReTag_Alerts a) {} }
	/**
	 * Store buttons: the plugin button targets PLUGIN_PACKAGE and the other four target
	 * PRO_PACKAGE. The store page is started on the Context passed in.
	 */
	static class DownloadPluginListener extends StoreListener { DownloadPluginListener(ReTag_Alerts a, Context con) { super(con, PLUGIN_PACKAGE); } }
	static class DownloadProListener extends StoreListener { DownloadProListener(ReTag_Alerts a, Context con) { super(con, PRO_PACKAGE); } }
	static class GooglePlayListener extends StoreListener { GooglePlayListener(ReTag_Alerts a, Context con) { super(con, PRO_PACKAGE); } }
	static class LimitDownloadListener extends StoreListener { LimitDownloadListener(ReTag_Alerts a, Context con) { super(con, PRO_PACKAGE); } }
	static class FreeLimitDownloadListener extends StoreListener { FreeLimitDownloadListener(ReTag_Alerts a, Context con) { super(con, PRO_PACKAGE); } }
}
