/*
 * Reacts to an NDEF-discovered NFC intent by reading the first record's payload, an optional
 * second record's payload and the tag uid, then starting automode with them. The work happens in
 * onResume rather than onCreate. That way both a fresh launch and an intent delivered through
 * onNewIntent, which stores it with setIntent, reach handleNdefIntent. After the hand-off, the
 * stored intent is replaced by an empty one, so a later resume logs the unknown-intent message
 * instead of repeating the tag.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Formatter;

	public class NFC_ReTAG_receiver_tag extends FragmentActivity{
		
		static String packageName;

		static Boolean enabledFlag = false;
		
		private static String logTag = "NFC ReTag";

		
		/**
		 * Returns UID ERROR when there is no tag, no id extra, or an exception. For tags whose
		 * description contains Mifare, the id bytes are written in order and the description is
		 * kept in NFC_ReTAG.lastTagInfo. Other tags use EXTRA_ID in reverse order, so bytes {0x04,
		 * 0x1F} give 041F for Mifare and 1F04 otherwise.
		 */
		private String readUid(Intent intent){
			String uidResult = "UID ERROR";
			try {
				
				Tag tag = (Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				if (tag != null){
					
					// check if Mifare
					if (tag.toString().contains("Mifare")) {
						NFC_ReTAG.lastTagInfo = tag.toString();
						byte[] mac = tag.getId();
						StringBuilder stringBuilder = new StringBuilder(mac.length * 2);
						Formatter formatter = new Formatter(stringBuilder);
						for (int z = 0; z < mac.length; z++) {
							formatter.format("%02X", mac[z]);
						}
						uidResult = stringBuilder.toString();
						formatter.close();
					}
					else {
					// other tags: uid bytes in reverse order
					byte[] uidbyte = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
					if (uidbyte != null) {
						StringBuilder stringBuilder = new StringBuilder(uidbyte.length * 2);
						Formatter formatter = new Formatter(stringBuilder);
						for (int j = uidbyte.length - 1; j > -1; j--) {
							formatter.format("%02X", uidbyte[j]);
						}
						uidResult = stringBuilder.toString();
						formatter.close();
					}
				}}
			} catch (Exception fe) {
				fe.printStackTrace();
			}
			
			return uidResult;
		}
		
		/**
		 * Payloads are decoded with the platform default charset and taken whole, including any
		 * leading status or prefix bytes of the record. A missing message or record throws, which
		 * onResume catches and prints.
		 */
		void handleNdefIntent(Intent intent){
			String ndefStr = "";
			String ndefStrExtra = "";
			Parcelable[] parcs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			NdefMessage msg = (NdefMessage)parcs[0];
			NdefRecord[] records = msg.getRecords();
			NdefRecord record = records[0];
			NdefRecord extraRecord;
			ndefStr = new String(record.getPayload());
			// The second record is optional; without it, TAG_STRING_ALT is sent as an empty
			// string.
			if (msg.getRecords().length > 1){
				if (msg.getRecords()[1].getPayload() != null) {
					extraRecord = msg.getRecords()[1];
					ndefStrExtra = new String(extraRecord.getPayload());
				}
			}

			String uid = readUid(intent);
			Log.v(logTag, "Received nfc retag activity tag: " + ndefStr + " " + ndefStrExtra);
			
			Intent i = new Intent (getBaseContext(), automode.class);
			i.putExtra("isTag", true);
			i.putExtra("TAG_STRING", ndefStr);
			i.putExtra("TAG_STRING_ALT",ndefStrExtra);
			i.putExtra("UID_FROM_TAG",uid);
			// Request code 11. Only RESULT_OK finishes this activity. The tag is run once: a return
			// from automode does not run it again on resume.
			startActivityForResult(i, 11);
			setIntent(new Intent());
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode == RESULT_OK){
				finish();
			}
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) { 
			super.onConfigurationChanged(newConfig);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			packageName = this.getPackageName(); 

			// onCreate only records the package name. No NFC action is processed here, because
			// onResume handles every launch.
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
				Log.v("flag", "start from history");
			}			
				else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())){
				
			} else
				if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction())){
					
					
			} else
				if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(getIntent().getAction())){

			}
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		    MenuInflater inflater = getMenuInflater();
		    // Selects the pro menu only when the running package name is the pro one.
		    if (packageName .equals("com.norvato.NFC_ReTAG_PRO")) {
		    	inflater.inflate(R.menu.menu_button_menu_pro, menu);
		    } else{
		    	inflater.inflate(R.menu.menu_button_menu, menu);
		    }

		    return true;
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
		}

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
		    int itemId = item.getItemId();

		    switch(itemId) {
		    }

		    return super.onMenuItemSelected(featureId, item);
		}

		@Override 
		public void onNewIntent(Intent intent) {
			// Storing the intent here lets the following onResume pick it up as the current
			// intent.
			setIntent(intent);
			
			byte[] uid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
			if (uid != null){
				Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
			}
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();

			super.onResume();
			// A launch from recents still carries the original NFC intent, so it is skipped to
			// avoid running the tag again.
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
				Log.v("flag", "start from history");
			}			
				else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())){
					
						try {
							handleNdefIntent(getIntent());
						} catch (Exception e) {
							e.printStackTrace();
						}

				
			} else {
						Log.v("flag safa ", "intent nicht erkannt");
			}
			
		}

		@Override
		protected void onStart() {
			super.onStart();
		}

		@Override
		public void onStop() {
			super.onStop();
		}

}
