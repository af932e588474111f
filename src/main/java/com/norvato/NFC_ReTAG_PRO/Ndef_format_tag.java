/*
 * Waits for an NFC tag while in the foreground, asks the user to confirm, and then formats the tag
 * with an NDEF message holding one empty text/plain record. Foreground dispatch is switched on in
 * onResume and off in onPause. A scanned tag re-enters the running activity through onNewIntent,
 * which hands it to confirmFormat, then to FormatConfirmListener, and finally to formatTag. The
 * options menu is chosen by comparing the package name: most items show an info dialog kept in the
 * shared dialog field, and settings go through openActivity. The database adapter is opened in
 * onCreate, onStart and onResume and closed in onDestroy.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Activity to format a tag
 * 
 */

public class Ndef_format_tag extends android.support.v4.app.FragmentActivity {

	/**
	 * Opened in onCreate, onStart and onResume, and closed only in onDestroy; the shown code never
	 * queries it.
	 */
	private TAGDBAdapter dbAdapter;
	
	/**
	 * Holds the last dialog shown from the options menu; each new one replaces the reference, and
	 * onDestroy dismisses whichever is held.
	 */
	AlertDialog dialog;

	/**
	 * Null on a device with no NFC adapter; onPause and onResume check for that before touching
	 * foreground dispatch.
	 */
	private	NfcAdapter nfcAdapter;
	
	/**
	 * Relaunches this activity with FLAG_ACTIVITY_SINGLE_TOP, so a scanned tag arrives through
	 * onNewIntent on the running instance instead of creating a new one.
	 */
	private 	PendingIntent pendingIntent;
	
	/**
	 * Both stay null; given to enableForegroundDispatch, null filters and null tech lists act as a
	 * wildcard, so every discovered tag is delivered here.
	 */
	private 	IntentFilter[] techFilters;
	private 	String[][] techLists;

	static Boolean proUnlocked = false;
	
	/**
	 * Set in onCreate and used for the toasts in confirmFormat, formatTag and
	 * FormatConfirmListener, so those rely on onCreate having run.
	 */
	static Context context;
	
	/**
	 * Compared against "com.norvato.NFC_ReTAG_PRO" to choose between pro and free behaviour in the
	 * menu and in openActivity.
	 */
	static String 		packageName;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retag_format);
		
		// Must be set before the options menu is built, because onCreateOptionsMenu and
		// openActivity both compare it.
		packageName = this.getPackageName();
		
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		
		dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();
		new NFC_ReTAG();
		context = getBaseContext();
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		// The intent targets getClass(), so the tag comes back to this same activity; both the
		// request code and the flags are 0.
		pendingIntent = PendingIntent.getActivity(
				this, 0, new Intent(this, getClass()).addFlags(
						Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		
	noop();
		
}

	private void noop() {
		
	}


	/**
	 * Inflate menu (via XML)
	 * 
	 * @param pMenu
	 * @return boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		MenuInflater lInflater = getMenuInflater();

		// Only an exact match on the pro package name selects the pro menu; any other package name
		// gets the free menu.
		if (packageName.equals("com.norvato.NFC_ReTAG_PRO")) {
			lInflater.inflate(R.menu.menu_button_menu_pro, pMenu);

		} else {
			lInflater.inflate(R.menu.menu_button_menu, pMenu);
		}
		return true;
	}


	@Override
	public void onNewIntent(Intent intent) {
	
		// Every new intent is treated as a tag scan; the tag is not checked here, and
		// confirmFormat decides whether it can be formatted.
		Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		
		confirmFormat(myTag);
	}
	
	
	/**
	 * confirm (put up dialog) and format a tag
	 * 
	 * @param tag
	 */
	private void confirmFormat(final Tag tag) {
		// The tag is checked before the user is asked, so a tag that does not expose
		// NdefFormatable gets a toast instead of a confirmation.
		NdefFormatable formTag = NdefFormatable.get(tag);
		if (formTag == null) {
			Toast.makeText(context, 			
					R.string.tag_is_not_formatable, Toast.LENGTH_LONG).show();
			return;
		}
		
		// confirm format (put up popup)
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		// Nothing is written until OK is pressed; the tag travels inside FormatConfirmListener,
		// and cancelling writes nothing.
		alertbox.setMessage(
				R.string.this_will_format_the_tag_all_data_will_be_deleted)
				.setTitle(R.string.warning)
				.setCancelable(true)
				.setPositiveButton(R.string.ok,
						new FormatConfirmListener(this, tag))
				.setNegativeButton(R.string.cancel,
						new FormatCancelListener(this));
		
		// Kept local rather than in the dialog field, so onDestroy does not dismiss this dialog.
		AlertDialog alert = alertbox.create();
		alert.show();
		
	}
	
	
	/**
	 * Prepare a NDEF message with a single empty text/plain record and
	 * format the tag with the message (ie erase it)
	 * 
	 * @param myTag
	 * @throws FormatException 
	 * @throws IOException 
	 */
	private void formatTag(final Tag myTag) throws FormatException, IOException {
		
		// The message replaces whatever was on the tag, which is how formatting erases it.
		NdefRecord r	=	createTextRecord();
		
		NdefMessage nddefmsg	=	new NdefMessage(new NdefRecord[] {r} );
	
		// Looked up again from the tag rather than reused from confirmFormat; if it is null now,
		// the user gets the nothing-done toast.
		NdefFormatable formtb	=	NdefFormatable.get(myTag);
		
		if (formtb != null) {
				// connect and format do I/O with the tag and can throw, for example if the tag has
				// left the field; IOException and FormatException propagate to
				// FormatConfirmListener, and no success toast is shown.
				formtb.connect();
				try {
					formtb.format(nddefmsg);
				} finally {
					// The finally block closes the connection even when format throws, so the tag
					// is not left connected.
					formtb.close();
				}
				
				// info gets read to let user know
				Toast toast = Toast.makeText(context, R.string.congratulation_tag_formated, Toast.LENGTH_LONG);
				toast.show();  
			
		}else {
			Toast toast = Toast.makeText(context, R.string.tag_not_formatable_nothing_done, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	
	/**
	 * Empty MIME record of type text/plain
	 */
	private NdefRecord createTextRecord() {
		// The record type is the ASCII bytes of text/plain, and both the id and the payload are
		// zero bytes long, so the tag gets a valid but empty NDEF message rather than no message.
		byte[] mimeBytes	=	"text/plain".getBytes(Charset.forName("US-ASCII"));
		byte[] textBytes	=	"".getBytes(Charset.forName("US-ASCII"));
		// TNF_MIME_MEDIA makes readers treat the type field as a MIME type.
		NdefRecord record	=	new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
				mimeBytes, new byte[0], textBytes);
		return record;
				}
	
	
	   /**
	    * In the pro package the target goes through the PCheck_norvato license check. Otherwise
	    * the name string is matched directly, and a name that matches nothing starts nothing.
	    */
	   void openActivity(final String classToStart) {

			if (packageName.equals("com.norvato.NFC_ReTAG_PRO")) {
				SharedPreferences	flg	= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor edit_flg 	= flg.edit();
				// The key start_activity is what PCheck_norvato reads, with ShowDB.class as its
				// default.
				edit_flg.putString("start_activity", classToStart);
				// commit writes synchronously, so the stored name is in place before
				// PCheck_norvato reads it as a fallback to the extra.
				edit_flg.commit();

				Intent i = new Intent(getBaseContext(), PCheck_norvato.class);
				// Once the license is allowed, PCheck_norvato strips the .class suffix and starts
				// that class in this package, so ReTag_prefs.class opens ReTag_prefs.
				i.putExtra("ReTag_startActivity", classToStart);

				startActivity(i);
			} else {
				
				// Names must match exactly, including the .class suffix; the ifs are independent,
				// but a given string can match at most one of them.
				if (classToStart.equals("ShowDB.class")) {
					startActivity(new Intent(getBaseContext(), ShowDB.class)); 
					}
				if (classToStart.equals("ShowTemplate.class")) {
					startActivity(new Intent(getBaseContext(), ShowTemplate.class)); 
					}
				if (classToStart.equals("ReTag_prefs.class")) {
					startActivity(new Intent(getBaseContext(), ReTag_prefs.class)); 
					}
				if (classToStart.equals("Write_tag.class")) {
					startActivity(new Intent(getBaseContext(), Write_tag.class)); 
					}
			}
		}
	        
		   @Override
		    public void onConfigurationChanged(Configuration newConfig) {
		       super.onConfigurationChanged(newConfig);
		       
		       // keep portrait orientation
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    }
		   

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {	
			
			// One builder is made for each call; each case that shows a dialog configures it and
			// stores the result in the dialog field.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			switch (item.getItemId()) {
			
			case android.R.id.home:
				// Up button: go back to the main activity

				Intent m_NFC_ReTAG_activity = new Intent(this, NFC_ReTAG.class);
				// With CLEAR_TOP, if NFC_ReTAG is already on the back stack, the activities above
				// it, including this one, are removed instead of stacking a new copy.
				m_NFC_ReTAG_activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(m_NFC_ReTAG_activity);
				
			    return(true); 

			// Settings go through openActivity, so in the pro package they pass through the
			// license check first.
			case R.id.menu_bottom_prefs:

				openActivity("ReTag_prefs.class");

				return(true);

			case R.id.menu_plugin_info:

				builder.setMessage(R.string.message_expert_plugin);
					builder.setTitle(R.string.title_AA_plugin);	
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.download_plugin, new DownloadPluginListener(this));
					builder.setNegativeButton(R.string.cancel, new PluginCancelListener(this));

					dialog = builder.create();
					// The message view exists only once the dialog is shown, which is why each
					// case sets the text size after show.
					dialog.show(); 
					((TextView)dialog.findViewById(android.R.id.message)).setTextSize(14);
				
				return (true);
				
			case R.id.menu_write_info:
				
				builder.setTitle(R.string.why_writing_tags);
				builder.setCancelable(true);
				builder.setMessage(getString(R.string.write_activitytag_text1) + 
						"\n" +
						"\n");
				builder.setPositiveButton(R.string.ok, new WriteInfoOkListener(this));
	
				dialog = builder.create();
				dialog.show(); 
				((TextView)dialog.findViewById(android.R.id.message)).setTextSize(14);
				
				return(true);

			case R.id.menu_info_rate_app:	

				// Makes a toast to let user know some processing in happening
				Toast toast = Toast.makeText(getApplicationContext(), R.string.loading_market, Toast.LENGTH_LONG);
	  				toast.setGravity(Gravity.CENTER, 0, 0);
	  				toast.show();

				// The catch ignores any exception, so on a device with no app for market links
				// only the loading toast appears.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The id is the running package, so the free and pro packages each open their
					// own store listing.
					intent.setData(Uri.parse("market://details?id=" + packageName));
					startActivity(intent);
				} catch (Exception e) {
				}

				return(true);	

			case R.id.menu_info_new:
				
				builder.setTitle(R.string.menu_info_new);
				builder.setCancelable(true);
				builder.setMessage(getString(R.string.new_text1)   	
						+ "\n" 
						+ "\n");
				builder.setPositiveButton(R.string.ok, new InfoNewOkListener(this));

				dialog = builder.create();
				dialog.show(); 
				((TextView)dialog.findViewById(android.R.id.message)).setTextSize(14);
				

				return(true);	
				
			case R.id.menu_para_placeholders:				

				builder.setTitle(R.string.menu_para_placeholders);
				builder.setCancelable(true);
				builder.setMessage(getString(R.string.placeholder_hint_txt)   	
						+ "\n" 
						+ "\n");
				builder.setPositiveButton(R.string.ok, new PlaceholderOkListener(this));

				dialog = builder.create();
				dialog.show(); 
				((TextView)dialog.findViewById(android.R.id.message)).setTextSize(14);
				

				return(true);	

			case R.id.menu_info_disclaimer:

				// Give the user some info
				builder.setTitle(R.string.disclaimer);
				builder.setCancelable(true);
				builder.setMessage(getString(R.string.disclaimer_text1)   	
						+ "\n" 
						+ "\n" 
						+ getString(R.string.disclaimer_text2)
						+ "\n" 
						+ "\n" 
						+ getString(R.string.disclaimer_text3)
);
				builder.setPositiveButton(R.string.ok, new DisclaimerOkListener(this));

				dialog = builder.create();
				dialog.show(); 
				((TextView)dialog.findViewById(android.R.id.message)).setTextSize(14);
				
				return(true);	

			case R.id.menu_bottom_help:

				builder.setTitle(R.string.help);
				builder.setCancelable(true);
				builder.setMessage(getString(R.string.help_text1)   	
						+ "\n" 
						+ "\n");
				builder.setPositiveButton(R.string.ok, new HelpOkListener(this));

				dialog = builder.create();
				dialog.show(); 
				((TextView)dialog.findViewById(android.R.id.message)).setTextSize(14);

				return(true);	

			case R.id.menu_bottom_pro:

				// Give the user some more info
				builder.setMessage(getString(R.string.pro_text1)   	
						+ "\n" 
						+ "\n" 
						+ getString(R.string.pro_text2));
				builder.setTitle(R.string.pro_version);					
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.download_button, new DownloadProListener(this));
				builder.setNegativeButton(R.string.cancel, new ProCancelListener(this));


				dialog = builder.create();
				dialog.show(); 
				((TextView)dialog.findViewById(android.R.id.message)).setTextSize(14);
				
				return(true);	
				
			// Thanks dialog for the pro menu; its neutral button opens the pro listing through
			// GooglePlayNeutralListener.
			case R.id.menu_bottom_pro_done:

				// Give the user some more info
				builder.setMessage(getString(R.string.pro_text_thx)   	
						+ "\n" 
						+ "\n");
				builder.setTitle(R.string.pro_version);					
				builder.setCancelable(true);
				builder.setNeutralButton(R.string.pro_on_google_play, new GooglePlayNeutralListener(this));
				builder.setPositiveButton(R.string.ok, new ProThanksOkListener(this));

				dialog = builder.create();
				dialog.show(); 
				((TextView)dialog.findViewById(android.R.id.message)).setTextSize(14);

				return(true);	

			default:
				// Item ids not handled here, including ones from either menu resource, go to the
				// framework.
				return super.onMenuItemSelected(featureId, item);
			}
		}

		/**
		 * destroy -- close db.  Also close any dialog that may be up
		 * 
		 */
		@Override
		protected void onDestroy() {
			super.onDestroy();

			dbAdapter.close();

			// Dismissing the dialog keeps its window from outliving the activity.
			if (dialog != null) {
				dialog.dismiss();
			}
		}


	    @Override
	    protected void onStart() {
	        super.onStart();
	        
	        // Opened here and again in onResume, as well as in onCreate; nothing in between closes
	        // it, so open is called several times on one adapter.
	        if (dbAdapter == null)	{
	        	dbAdapter = new TAGDBAdapter(this);
	        }
	        
	        // open resources up again
			dbAdapter.open();    	
	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	        
	        if(nfcAdapter != null) {
	        	// Foreground dispatch must be disabled before the activity leaves the foreground;
	        	// onResume enables it again.
	        	nfcAdapter.disableForegroundDispatch(this);
	        }
	    }
	    
	    @Override
	    public void onResume() {
	        super.onResume();
	        
	        // open resources up again
			dbAdapter.open();    	
	        if(nfcAdapter != null) { 
	        	// Must be called while the activity is resumed, which is why it is here rather
	        	// than in onCreate.
	        	nfcAdapter.enableForegroundDispatch(this, pendingIntent, techFilters, techLists);
	        }
	    }

	/**
	 * Formats the tag; a failure is shown as a toast.
	 */
	static class FormatConfirmListener implements DialogInterface.OnClickListener {
		private final Ndef_format_tag activity;
		private final Tag tag;

		FormatConfirmListener(Ndef_format_tag activity, Tag tag) {
			this.activity = activity;
			this.tag = tag;
		}

		/**
		 * Exceptions are caught by type and shown with toString, so the user sees the exception
		 * class and its message; the dialog closes after the click either way.
		 */
		public void onClick(DialogInterface dialog, int which) {
			try {
				activity.formatTag(tag);
			} catch (FormatException e) {
				Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * These listeners ignore the activity passed to their constructors, so their behaviour comes
	 * entirely from ReTag_Alerts.DismissListener.
	 */
	static class FormatCancelListener extends ReTag_Alerts.DismissListener { FormatCancelListener(Ndef_format_tag a) {} }
	static class PluginCancelListener extends ReTag_Alerts.DismissListener { PluginCancelListener(Ndef_format_tag a) {} }
	static class WriteInfoOkListener extends ReTag_Alerts.DismissListener { WriteInfoOkListener(Ndef_format_tag a) {} }
	static class InfoNewOkListener extends ReTag_Alerts.DismissListener { InfoNewOkListener(Ndef_format_tag a) {} }
	static class PlaceholderOkListener extends ReTag_Alerts.DismissListener { PlaceholderOkListener(Ndef_format_tag a) {} }
	static class DisclaimerOkListener extends ReTag_Alerts.DismissListener { DisclaimerOkListener(Ndef_format_tag a) {} }
	static class HelpOkListener extends ReTag_Alerts.DismissListener { HelpOkListener(Ndef_format_tag a) {} }
	static class ProCancelListener extends ReTag_Alerts.DismissListener { ProCancelListener(Ndef_format_tag a) {} }
	static class ProThanksOkListener extends ReTag_Alerts.DismissListener { ProThanksOkListener(Ndef_format_tag a) {} }
	/**
	 * These pass the activity and a package constant to ReTag_Alerts.StoreListener; the pro
	 * listing is reached both from the download button and from the thanks dialog's neutral
	 * button.
	 */
	static class DownloadPluginListener extends ReTag_Alerts.StoreListener { DownloadPluginListener(Ndef_format_tag a) { super(a, ReTag_Alerts.PLUGIN_PACKAGE); } }
	static class DownloadProListener extends ReTag_Alerts.StoreListener { DownloadProListener(Ndef_format_tag a) { super(a, ReTag_Alerts.PRO_PACKAGE); } }
	static class GooglePlayNeutralListener extends ReTag_Alerts.StoreListener { GooglePlayNeutralListener(Ndef_format_tag a) { super(a, ReTag_Alerts.PRO_PACKAGE); } }
}
