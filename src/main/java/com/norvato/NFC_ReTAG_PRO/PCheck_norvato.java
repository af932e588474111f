package com.norvato.NFC_ReTAG_PRO;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Window;

import android.widget.TextView;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

/**
 *
 * PlayCheck, protects the pro SW from unauthorized use
 *
 */
public class PCheck_norvato extends Activity {

	private static final byte[] saltPrimary 	= new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	private static final byte[] saltSecondary 	= new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	private LicenseCheckerCallback 		licenseCallback;
	private LicenseChecker 				licenseChecker;

	SharedPreferences prefs;

    /**
     * Either a class name with a .class suffix or an add_ trigger key; LicenseCallback.allow turns
     * it into an intent.
     */
    String startActivityName ;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
        // Window features must be requested before setContentView, which is why this line comes
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.checker);

	    prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    startActivityName = prefs.getString("start_activity", "ShowDB.class");
 
	    Bundle extras = getIntent().getExtras();
	    
	    if(extras !=null) {
	    	// A non-null extra overrides both the saved preference and the default.
	    	if (extras.getString("ReTag_startActivity") != null) {
	    	startActivityName = extras.getString("ReTag_startActivity");
	    	}
	    }
		
		String deviceId = "RetTag0";
		
		deviceId += Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceId += "dont1pirate2my3app4";
		licenseCallback		= new LicenseCallback(this);
		
	    licenseChecker	=	
			new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(saltSecondary, getPackageName(), deviceId)), "YOUR_LICENSE_PUBLIC_KEY");
	    
		checkLicense();	
	}
	  
	/**
	 * Called from onCreate and from the check-again button; only StatusRunnable hides the spinner
	 * again.
	 */
	final void checkLicense() {
		setProgressBarIndeterminateVisibility(true);
		licenseChecker.checkAccess(licenseCallback);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		
		// THEME_HOLO_LIGHT exists from API 11 onward, so older devices fall back to the default
		// theme.
		if (Build.VERSION.SDK_INT > 10) {
		 builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
		 builder = new AlertDialog.Builder(this);
		}
	
		// The dialog is not cancelable, so back cannot dismiss it; the user must pick one of the
		// three buttons.
		builder.setTitle(R.string.unlicensed_dialog_title)
			   .setMessage(R.string.unlicensed_dialog_body)
			   .setCancelable(false)
			   .setPositiveButton(R.string.buy_button, new BuyButtonListener(this))
			   .setNeutralButton(R.string.check_license, new CheckLicenseListener(this))
			   .setNegativeButton(R.string.quit_button, new QuitButtonListener(this));
		
		return builder.create();
		
		}

	final void showStatus(final String status) {
		
	
		// LicenseChecker callbacks can arrive off the main thread, so the view update is posted to
		// the main looper.
		new Handler(Looper.getMainLooper()).post( new StatusRunnable(this, status));
}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Releases the checker's connection to the licensing service.
		licenseChecker.onDestroy();
	}

	/**
	 * A licensed check opens the screen this check was started for; an unlicensed one offers to
	 * buy, check again or quit.
	 */
	static class LicenseCallback implements LicenseCheckerCallback {
		private final PCheck_norvato activity;

		LicenseCallback(PCheck_norvato activity) {
			this.activity = activity;
		}

		public void allow(int reason) {
			activity.prefs.edit().putBoolean("lic3nse_ok", true).commit();
			String screen = activity.startActivityName;
			Intent intent;
			// For example, add_battery_trigger gives mode 1, type 4 and UID BATTERY; any add_ name
			// not listed keeps type 3 and gets no UID.
			if (screen.startsWith("add_")) {
				// the trigger screens are the trigger handler in its edit mode
				intent = new Intent(activity, NFC_ReTAG_trigger_handler.class);
				intent.putExtra("RETAG_TRIGGER_MODE", 1);
				int type = 3;
				if (screen.equals("add_battery_trigger")) {
					type = 4;
					intent.putExtra("RETAG_UID", "BATTERY");
				} else if (screen.equals("add_bt_trigger")) {
					type = 6;
				} else if (screen.equals("add_power_trigger")) {
					type = 8;
					intent.putExtra("RETAG_UID", "POWER");
				} else if (screen.equals("add_boot_trigger")) {
					type = 9;
				}
				intent.putExtra("RETAG_TRIGGER_TYPE", type);
			} else {
				// For example, ShowDB.class becomes the running package name followed by .ShowDB.
				intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen.replace(".class", ""));
			}
			activity.startActivity(intent);
			// Finishing removes the checker from the back stack, so back does not return to it.
			activity.finish();
		}

		public void dontAllow(int reason) {
			activity.prefs.edit().putBoolean("lic3nse_ok", false).commit();
			// The guard means no dialog is shown on an activity that is already finishing.
			if (!activity.isFinishing()) {
				// A new dialog: the one whose button asked for this check closes after the click.
				activity.removeDialog(0);
				activity.showDialog(0);
			}
		}

		public void applicationError(int errorCode) {
			activity.showStatus(String.valueOf(errorCode));
		}
	}

	static class BuyButtonListener extends ReTag_Alerts.StoreFinishListener { BuyButtonListener(PCheck_norvato a) { super(a, ReTag_Alerts.PRO_PACKAGE); } }

	static class CheckLicenseListener implements DialogInterface.OnClickListener {
		private final PCheck_norvato activity;

		CheckLicenseListener(PCheck_norvato activity) {
			this.activity = activity;
		}

		/**
		 * Re-runs the check; the dialog closes on the click, and dontAllow builds a fresh one if
		 * the result is still unlicensed.
		 */
		public void onClick(DialogInterface dialog, int which) {
			activity.checkLicense();
		}
	}

	static class QuitButtonListener extends ReTag_Alerts.FinishListener { QuitButtonListener(PCheck_norvato a) { super(a); } }

	/**
	 * Ends the spinner and shows the status in the checker layout.
	 */
	static class StatusRunnable implements Runnable {
		private final PCheck_norvato activity;
		private final String status;

		StatusRunnable(PCheck_norvato activity, String status) {
			this.activity = activity;
			this.status = status;
		}

		/**
		 * Runs on the main thread, where the progress spinner and the status_text view can be
		 * touched.
		 */
		public void run() {
			activity.setProgressBarIndeterminateVisibility(false);
			((TextView) activity.findViewById(R.id.status_text)).setText(status);
		}
	}
}
