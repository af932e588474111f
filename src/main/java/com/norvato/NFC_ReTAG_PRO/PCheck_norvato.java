package com.norvato.NFC_ReTAG_PRO;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Window;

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

    String startActivityName ;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.checker);

	    prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    // An intent extra overrides the stored preference, which in turn defaults to
	    // "ShowDB.class".
	    startActivityName = prefs.getString("start_activity", "ShowDB.class");
 
	    Bundle extras = getIntent().getExtras();
	    
	    if(extras !=null) {
	    	if (extras.getString("ReTag_startActivity") != null) {
	    	startActivityName = extras.getString("ReTag_startActivity");
	    	}
	    }
		
		// The device id mixes a prefix, ANDROID_ID and a suffix. It must stay identical across
		// runs for stored license data to decode.
		String deviceId = "RetTag0";
		
		deviceId += Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceId += "dont1pirate2my3app4";
		licenseCallback		= new LicenseCallback(this);
		
	    licenseChecker	=	
			new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(saltSecondary, getPackageName(), deviceId)), "YOUR_LICENSE_PUBLIC_KEY");
	    
		checkLicense();	
	}
	  
	/**
	 * The spinner stays visible while the check runs. The result goes to licenseCallback.
	 */
	final void checkLicense() {
		setProgressBarIndeterminateVisibility(true);
		licenseChecker.checkAccess(licenseCallback);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		
		// The themed Builder constructor exists only from API 11.
		if (Build.VERSION.SDK_INT > 10) {
		 builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
		 builder = new AlertDialog.Builder(this);
		}
	
		// The dialog is not cancelable, so the user must buy, recheck or quit.
		builder.setTitle(R.string.unlicensed_dialog_title)
			   .setMessage(R.string.unlicensed_dialog_body)
			   .setCancelable(false)
			   .setPositiveButton(R.string.buy_button, new BuyButtonListener(this))
			   .setNeutralButton(R.string.check_license, new CheckLicenseListener(this))
			   .setNegativeButton(R.string.quit_button, new QuitButtonListener(this));
		
		return builder.create();
		
		}

	final void showStatus(final String status) {
		
	
		// License callbacks can arrive off the main thread, so the status update is posted to the
		// main looper.
		new Handler(Looper.getMainLooper()).post( new StatusRunnable(this, status));
}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Releases the license checker's resources along with the activity.
		licenseChecker.onDestroy();
	}
}
