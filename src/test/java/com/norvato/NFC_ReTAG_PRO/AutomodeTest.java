package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.nextStarted;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.query;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.storeTag;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AutomodeTest {

    private final WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    private final AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);

    private static Activity run(Intent intent) {
        return Robolectric.buildActivity(automode.class, intent).create().get();
    }

    private static Activity runUid(String uid) {
        return run(new Intent(app(), automode.class).putExtra("UID", uid));
    }

    private static Activity runActivityTag(String text, String alt) {
        return run(new Intent(app(), automode.class).putExtra("isTag", true).putExtra("TAG_STRING", text)
                .putExtra("TAG_STRING_ALT", alt).putExtra("UID_FROM_TAG", "0A0B"));
    }

    private static String stats(String uid, String column) {
        Cursor c = query(Uri.withAppendedPath(TagDB_Provider.tagTableAutoSmallUri, uid), column);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    private static int logRows() {
        Cursor c = query(TagDB_Provider.logTableUri, "log_uid");
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aKnownTagRunsItsNextCycleAdvancesWrapsAndIsLogged() {
        wifi.setWifiEnabled(false);
        storeTag("Kitchen", "04A1", 0, new String[] { "5", "1", "7", "0" }, new String[] { "5", "0" });

        Activity first = runUid("04A1");
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertTrue(wifi.isWifiEnabled());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals("1", stats("04A1", "curr_cycle"));
        assertEquals("2", stats("04A1", "next_cycle"));
        assertEquals("2", stats("04A1", "number_of_scans"));
        assertEquals(1, logRows());

        runUid("04A1");
        assertFalse(wifi.isWifiEnabled());
        assertEquals("2", stats("04A1", "curr_cycle"));
        assertEquals("1", stats("04A1", "next_cycle"));
        assertEquals(2, logRows());
    }

    @Test
    public void anActivityTagRunsFromEitherRecordAndAFailingActivityDoesNotStopTheNext() {
        wifi.setWifiEnabled(false);
        runActivityTag("9\u00b0no.such.app\u00b05\u00b01", "com.norvato.NFC_ReTAG_FREE");
        assertTrue(wifi.isWifiEnabled());
        assertEquals(1, logRows());

        // version indicator layout: the URI record comes first
        Activity second = runActivityTag("\u0003tagwriter.example/atag", "5\u00b00");
        assertFalse(wifi.isWifiEnabled());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
    }

    @Test
    public void theParameterFormsTheActionsRestOn() {
        wifi.setWifiEnabled(true);
        runActivityTag("5\u00b02\u00b07\u00b01\u00b031\u00b02\u00b033\u00b0051234567890\u00b042\u00b0-9Dinner\u00b051\u00b00010203\u00b053\u00b02101", "");

        assertFalse(wifi.isWifiEnabled());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(60000, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals("12345", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("67890", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        Notification note = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertNull(note.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Dinner", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent timer = nextStarted();
        assertEquals(AlarmClock.ACTION_SET_TIMER, timer.getAction());
        assertEquals(3723, timer.getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
        assertArrayEquals(new long[] { 0, 600, 300, 200, 300, 0, 300, 200, 300 },
                shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void writeToFileOverwritesOrAppendsOutsideTheBackupFolder() throws Exception {
        runActivityTag("54\u00b01old\u00b054\u00b00first\u00b054\u00b01second", "");
        File folder = new File(Environment.getExternalStorageDirectory(), "NFC ReTAG");
        assertEquals(Arrays.asList("first", "second"), Files.readAllLines(new File(folder, "ReTAG_file.txt").toPath()));
        assertFalse(new File(folder, app().getPackageName() + "/ReTAG_file.txt").exists());
    }

    @Test
    public void setNextCycleAndResetAll() {
        long rowId = storeTag("Door", "0C", 0, new String[] { "0", "a" }, new String[] { "0", "b" }, new String[] { "0", "c" });
        runActivityTag("50\u00b0003" + rowId, "");
        assertEquals("3", stats("0C", "next_cycle"));
        runActivityTag("50\u00b0-99", "");
        assertEquals("1", stats("0C", "next_cycle"));
    }

    @Test
    public void aPluginActivityGoesToConnectPluginWithItsExtras() {
        runActivityTag("22\u00b01", "");
        Intent plugin = nextStarted();
        assertEquals(ConnectPlugin.class.getName(), plugin.getComponent().getClassName());
        assertEquals(22, plugin.getIntExtra("ACTIVITY", 0));
        assertEquals("1", plugin.getStringExtra("PARAMETER"));
        assertEquals(2, plugin.getIntExtra("MODUS", 0));
    }

    @Test
    public void anUnknownUidDoesNothingAndFinishes() {
        Activity activity = runUid("UNKNOWN");
        assertTrue(activity.isFinishing());
        assertEquals(0, logRows());
        assertNull(nextStarted());
    }
}
