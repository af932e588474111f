/*
 * onCreate reads the intent extras once, runs either the activities encoded in a scanned tag's
 * text or the stored rows of a tag found by uid, notifies the log URI and finishes at once. Every
 * activity goes through runActivity, which parses its number and passes it to perform. perform's
 * switch maps each number to a system setting, an intent, a broadcast or the plugin. Static
 * helpers decode the packed parameter forms that perform reads. The database adapter opened in
 * onCreate is closed in onDestroy.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * Runs the activities of a scanned tag, a trigger or an activity tag, without a screen of its
 * own. A stored tag runs the rows of its next cycle, advances the cycle and logs the scan.
 */
public class automode extends Activity {

	private static final String logTag = "NFC ReTag automode";

	private TAGDBAdapter dbAdapter;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Bundle extras = getIntent().getExtras();
		// An activity tag carries its activities in its text and is logged with cycle 0. A stored
		// tag is looked up by uid and logs the cycle it ran.
		if (extras != null && extras.getBoolean("isTag")) {
			runActivityTag(extras.getString("TAG_STRING"), extras.getString("TAG_STRING_ALT"));
			dbAdapter.insertLog(extras.getString("UID_FROM_TAG"), 0);
		} else if (extras != null && extras.getString("UID") != null) {
			runStoredTag(extras.getString("UID"));
		}
		// An open log reloads; its loader reads the URI that createLogTable notifies too.
		getContentResolver().notifyChange(Uri.withAppendedPath(TagDB_Provider.logTableUri, ""), null);
		// The activity has no screen, so it finishes right after the activities have been started.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbAdapter.close();
	}

	/**
	 * Runs the rows of the tag's next cycle; the cycle after the last one is 1 again.
	 */
	void runStoredTag(String uid) {
		// The small query gives the tag's row id and counters, and the second query gives the rows
		// of its current cycle.
		Cursor tag = getContentResolver().query(Uri.withAppendedPath(TagDB_Provider.tagTableAutoSmallUri, uid),
				new String[] { "a._id", "next_cycle", "nr_of_cycles", "number_of_scans" }, null, null, null);
		// An unknown uid runs nothing and changes no counters or log.
		if (tag == null || tag.getCount() == 0) {
			Log.i(logTag, "Unknown uid: " + uid);
			if (tag != null) {
				tag.close();
			}
			return;
		}
		tag.moveToFirst();
		long rowId = tag.getLong(0);
		int cycle = tag.getInt(1);
		int cycles = tag.getInt(2);
		int scans = tag.getInt(3);
		tag.close();

		Cursor rows = getContentResolver().query(Uri.withAppendedPath(TagDB_Provider.tagTableAutoUri, uid),
				new String[] { "activity_a", "parameter" }, null, null, null);
		runRows(rows);

		// The next cycle wraps. With 3 cycles, cycle 3 sets next_cycle to 1 and cycle 1 sets it to
		// 2. The scan count grows by one.
		dbAdapter.updateTagStats(rowId, cycle, cycle >= cycles ? 1 : cycle + 1, scans + 1);
		dbAdapter.insertLog(uid, cycle);
	}

	/**
	 * The text is "activity°parameter°...". With the version indicator layout the first record is
	 * the URI record and the activities are in the second.
	 */
	void runActivityTag(String tagString, String tagStringAlt) {
		// With the version indicator layout, the first record is the URI record, so the activities
		// are read from the second record's text.
		String data = tagString.endsWith("tagwriter.example/atag") ? tagStringAlt : tagString;
		// The limit -1 keeps empty fields, so an empty parameter still pairs up. "0°Hello°2°123"
		// runs (0, Hello) and then (2, 123); an unpaired last field is skipped.
		String[] fields = data.split("\u00b0", -1);
		for (int i = 1; i < fields.length; i += 2) {
			runActivity(fields[i - 1], fields[i]);
		}
	}

	private void runRows(Cursor rows) {
		if (rows == null) {
			return;
		}
		// Rows run in cursor order, and the cursor is closed afterwards. A template row that runs
		// activity 44 comes back here for that template.
		for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
			runActivity(rows.getString(0), rows.getString(1));
		}
		rows.close();
	}

	/**
	 * Runs one activity; a failing one is logged, so the next one still runs.
	 */
	void runActivity(String activity, String parameter) {
		try {
			// A number that does not parse throws NumberFormatException, which is caught below
			// like any other failure.
			perform(Integer.parseInt(activity), parameter);
		} catch (Exception e) {
			Log.e(logTag, "Activity " + activity + " (" + parameter + ") failed", e);
		}
	}

	/**
	 * A toggle parameter: "0" off, "1" on, "2" the opposite of the current state.
	 */
	static boolean toggled(String parameter, boolean current) {
		// Any value other than "1" or "2", including null, means off.
		return "2".equals(parameter) ? !current : "1".equals(parameter);
	}

	/**
	 * The two fields of a two-field parameter: the two-digit length of the first, the first, the
	 * second; "-9" stands for an empty first field.
	 */
	static String[] twoFields(String parameter) {
		// "-9" parses as -9, so an empty first field needs no length. For "05Alicehello", length 5
		// gives "Alice" and "hello".
		int length = Integer.parseInt(parameter.substring(0, 2));
		if (length == -9) {
			return new String[] { "", parameter.substring(2) };
		}
		return new String[] { parameter.substring(2, 2 + length), parameter.substring(2 + length) };
	}

	/**
	 * Timings of a pattern of steps 2 = long, 1 = short, 0 = pause: off, on, off, on, ...
	 */
	static long[] vibrationPattern(String steps) {
		// The leading 0 is the wait before the first step. "21" gives [0, 600, 300, 200, 300]. A
		// pause step turns the motor on for 0 ms but keeps its 300 ms gap.
		long[] pattern = new long[1 + 2 * steps.length()];
		for (int i = 0; i < steps.length(); i++) {
			char step = steps.charAt(i);
			pattern[2 * i + 1] = step == '2' ? 600 : step == '1' ? 200 : 0;
			pattern[2 * i + 2] = 300;
		}
		return pattern;
	}

	/**
	 * The seconds of an "0hhmmss" timer.
	 */
	static int timerSeconds(String parameter) {
		// "0013005" gives 1*3600 + 30*60 + 5 = 5405 seconds. The leading character is skipped.
		return Integer.parseInt(parameter.substring(1, 3)) * 3600 + Integer.parseInt(parameter.substring(3, 5)) * 60
				+ Integer.parseInt(parameter.substring(5, 7));
	}

	private void perform(int activity, String parameter) throws Exception {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ContentResolver resolver = getContentResolver();
		// Each case reads its own parameter form. An exception from any case ends only that
		// activity, because runActivity catches it.
		switch (activity) {
		case 0:
			Toast.makeText(getApplicationContext(), parameter, Toast.LENGTH_LONG).show();
			break;
		case 1:
			String url = parameter;
			if (!url.contains("://") && !prefs.getBoolean("disable_HTTP_prefix", false)) {
				url = "http://" + url;
			}
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			break;
		case 2:
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + parameter)));
			break;
		case 3:
			speak(parameter);
			break;
		case 4:
			setVolume(audio, AudioManager.STREAM_MUSIC, parameter);
			break;
		case 5:
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(toggled(parameter, wifi.isWifiEnabled()));
			break;
		case 6:
			// The parameter toggles silent mode against normal; any other ringer mode counts as
			// not silent.
			boolean silent = toggled(parameter, audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
			audio.setRingerMode(silent ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
			break;
		case 7:
			// The parameter is the ringer mode itself, stored by the picker as the index of its
			// list entry.
			audio.setRingerMode(Integer.parseInt(parameter));
			break;
		case 8:
			BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
			if (toggled(parameter, bluetooth.isEnabled())) {
				bluetooth.enable();
			} else {
				bluetooth.disable();
			}
			break;
		case 9:
			startActivity(getPackageManager().getLaunchIntentForPackage(parameter));
			break;
		case 10:
			setVolume(audio, AudioManager.STREAM_RING, parameter);
			break;
		case 11:
			setVolume(audio, AudioManager.STREAM_ALARM, parameter);
			break;
		case 12:
			int[] keys = { KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
					KeyEvent.KEYCODE_MEDIA_STOP };
			// 0 play/pause, 1 next, 2 previous, 3 stop. Down and up are both sent, so the press
			// counts as one full key press.
			int key = keys[Integer.parseInt(parameter)];
			audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			break;
		case 13:
			setVolume(audio, AudioManager.STREAM_NOTIFICATION, parameter);
			break;
		case 14:
			String[] time = parameter.split(":");
			// "7:30" sets 07:30; each part is trimmed before parsing.
			startActivity(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, Integer.parseInt(time[0].trim()))
					.putExtra(AlarmClock.EXTRA_MINUTES, Integer.parseInt(time[1].trim()))
					.putExtra(AlarmClock.EXTRA_SKIP_UI, prefs.getBoolean("no_alarm_show", false)));
			break;
		case 15:
			// The query is URI-encoded, so spaces and commas in an address stay part of the
			// search.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(parameter))));
			break;
		case 16:
			startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, parameter));
			break;
		case 17:
			sendBroadcast(new Intent(parameter));
			break;
		case 18:
			((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("NFC ReTAG", parameter));
			break;
		case 19:
			Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, parameter);
			startActivity(Intent.createChooser(share, null));
			break;
		case 20:
			toggleSystemSetting(Settings.System.ACCELEROMETER_ROTATION, parameter);
			break;
		case 21:
			ContentResolver.setMasterSyncAutomatically(toggled(parameter, ContentResolver.getMasterSyncAutomatically()));
			break;
		case 23:
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + parameter)));
			break;
		case 24:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(parameter)));
			break;
		case 25:
			int brightness = Integer.parseInt(parameter);
			if (brightness >= 0) {
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
			} else {
				// -10, -20, -30: automatic brightness off, on, toggled
				boolean auto = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
				// -10 / -10 - 1 = 0 (off), -20 gives 1 (on), -30 gives 2 (toggle), which reuses
				// the parameter form of toggled.
				auto = toggled(String.valueOf(brightness / -10 - 1), auto);
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
						auto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}
			break;
		case 26:
			UiModeManager uiMode = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
			if (toggled(parameter, uiMode.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_CAR)) {
				uiMode.enableCarMode(0);
			} else {
				uiMode.disableCarMode(0);
			}
			break;
		case 27:
			toggleSystemSetting(Settings.System.VIBRATE_WHEN_RINGING, parameter);
			break;
		case 28:
			startActivity(new Intent(parameter));
			break;
		case 29:
		case 30:
			// Modus 1 for activities 29 and 30, and modus 2 for the group below. ConnectPlugin
			// receives the number, parameter and modus unchanged.
			startPlugin(activity, parameter, 1);
			break;
		case 31:
			int[] timeouts = { 15000, 30000, 60000, 120000, 300000, 600000 };
			// The parameter indexes 15 s, 30 s, 1 min, 2 min, 5 min and 10 min; "2" sets 60000 ms.
			Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, timeouts[Integer.parseInt(parameter)]);
			break;
		case 22:
		case 32:
		case 41:
		case 45:
		case 46:
		case 47:
		case 49:
			startPlugin(activity, parameter, 2);
			break;
		case 33:
			String[] sms = twoFields(parameter);
			// The first field is the number and the second the message text.
			SmsManager.getDefault().sendTextMessage(sms[0], null, sms[1], null, null);
			break;
		case 34:
			startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
			break;
		case 35:
			startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
			break;
		case 36:
			// Only the part before "/#/" is the intent URI; the label after it is not used here.
			startActivity(Intent.parseUri(parameter.split("/#/", -1)[0], 0));
			break;
		case 37:
			int[] durations = { 120, 300, 3600 };
			startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
					.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, durations[Integer.parseInt(parameter)]));
			break;
		case 38:
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, Uri.parse(parameter));
			break;
		case 39:
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(parameter));
			break;
		case 40:
			startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(parameter), "audio/*"));
			break;
		case 42:
			String[] note = twoFields(parameter);
			NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.retag_logo_pro)
					.setContentText(note[1]);
			// An empty first field (stored as "-9") leaves the notification without a title.
			if (!"".equals(note[0])) {
				builder.setContentTitle(note[0]);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// From Android O a notification needs a channel. Creating a channel that already
				// exists leaves it as it is.
				notifications.createNotificationChannel(new NotificationChannel("retag", getString(R.string.app_name),
						NotificationManager.IMPORTANCE_DEFAULT));
				builder.setChannelId("retag");
			}
			// The id comes from the parameter's hash, so the same parameter replaces its earlier
			// notification instead of adding another.
			notifications.notify(parameter.hashCode(), builder.build());
			break;
		case 43:
			String[] mail = twoFields(parameter);
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail[0])).putExtra(Intent.EXTRA_TEXT, mail[1]));
			break;
		case 44:
			// The parameter is the template's row id, and its activities run in _id order.
			runRows(resolver.query(Uri.withAppendedPath(TagDB_Provider.templateActivityUri, parameter),
					new String[] { "activity_t", "parameter" }, null, null, "_id"));
			break;
		case 48:
			startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS));
			break;
		case 50:
			// "-99" resets every tag. Otherwise the first three digits are the cycle and the rest
			// is the tag row id, so "00217" sets tag 17 to cycle 2.
			if (parameter.startsWith("-99")) {
				dbAdapter.resetAllNextCycles();
			} else {
				dbAdapter.updateNextCycle(Long.parseLong(parameter.substring(3)), Integer.parseInt(parameter.substring(0, 3)));
			}
			break;
		case 51:
			startActivity(new Intent(AlarmClock.ACTION_SET_TIMER).putExtra(AlarmClock.EXTRA_LENGTH, timerSeconds(parameter))
					.putExtra(AlarmClock.EXTRA_SKIP_UI, prefs.getBoolean("no_alarm_show", false)));
			break;
		case 52:
			// Every line is read with a newline appended, and the whole text is spoken as one
			// request.
			BufferedReader reader = new BufferedReader(new InputStreamReader(resolver.openInputStream(Uri.parse(parameter))));
			StringBuilder text = new StringBuilder();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				text.append(line).append('\n');
			}
			reader.close();
			speak(text.toString());
			break;
		case 53:
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibrationPattern(parameter), -1);
			break;
		case 54:
			// beside the backup folder, not in it: the settings' import list offers every file there
			File folder = new File(Environment.getExternalStorageDirectory(), "NFC ReTAG");
			folder.mkdirs();
			// A leading "1" appends and anything else overwrites; the rest of the parameter is
			// written as one line.
			FileWriter writer = new FileWriter(new File(folder, "ReTAG_file.txt"), parameter.startsWith("1"));
			writer.write(parameter.substring(1) + "\n");
			writer.close();
			break;
		case 55:
			// Character 0 is skipped, the next four give the action's length, and the JSON object
			// follows the action. "00004ABCD{\"k\":\"v\"}" sends action ABCD with the string extra
			// k=v.
			int actionLength = Integer.parseInt(parameter.substring(1, 5));
			Intent intent = new Intent(parameter.substring(5, 5 + actionLength));
			JSONObject extras = new JSONObject(parameter.substring(5 + actionLength));
			for (Iterator<String> names = extras.keys(); names.hasNext();) {
				String name = names.next();
				// Every JSON value is put as a string extra, whatever its JSON type.
				intent.putExtra(name, extras.getString(name));
			}
			sendBroadcast(intent);
			break;
		default:
			// Numbers with no case, for example from a newer tag, are only logged.
			Log.e(logTag, "Unknown activity " + activity);
		}
	}

	private void speak(String text) {
		// Speech runs in TTSBackgroundService, which can keep going after this activity has
		// finished.
		startService(new Intent(this, TTSBackgroundService.class).putExtra("SPEAK", text));
	}

	/**
	 * Sets a stream to the given percentage of its maximum.
	 */
	private void setVolume(AudioManager audio, int stream, String percent) {
		// The multiplication comes before the integer division. With a maximum of 15, "50" gives
		// 15*50/100 = 7.
		audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream) * Integer.parseInt(percent.trim()) / 100, 0);
	}

	private void toggleSystemSetting(String name, String parameter) {
		ContentResolver resolver = getContentResolver();
		// The setting counts as on only when it is 1; a missing setting reads as 0.
		boolean on = toggled(parameter, Settings.System.getInt(resolver, name, 0) == 1);
		Settings.System.putInt(resolver, name, on ? 1 : 0);
	}

	/**
	 * Hands the activity to the Expert plugin through ConnectPlugin.
	 */
	private void startPlugin(int activity, String parameter, int modus) {
		// The activity number, parameter and modus go to ConnectPlugin as the ACTIVITY, PARAMETER
		// and MODUS extras.
		Intent intent = new Intent(this, ConnectPlugin.class);
		intent.putExtra("ACTIVITY", activity);
		intent.putExtra("PARAMETER", parameter);
		intent.putExtra("MODUS", modus);
		startActivity(intent);
	}
}
