/*
 * Tests the trigger handler in edit mode, RETAG_TRIGGER_MODE 1, for trigger types 3, 6, 4, 8 and
 * 9. create runs the handler's setup, so its first dialog is already showing when a test starts.
 * pick clicks a list item in the latest dialog. editor takes the next started activity and asserts
 * it is TagEdit, and enabled requires both the receiver component to be enabled and its preference
 * flag to be set. Some tests go on to build TagEdit from that intent, to show the editor stores
 * the row or reopens an existing one.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.nextStarted;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.storeTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * Creating triggers: the trigger handler in edit mode (1) picks the network, device or state,
 * enables its receiver and opens the editor with the trigger's key.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerEditTest {

    /**
     * RETAG_UID is added only when a value is given: battery and power pass "BATTERY" and "POWER"
     * there, while wifi, bluetooth and boot pass none. setup creates, starts and resumes the
     * handler.
     */
    private static ActivityController<NFC_ReTAG_trigger_handler> create(int type, String uid) {
        Intent intent = new Intent(app(), NFC_ReTAG_trigger_handler.class).putExtra("RETAG_TRIGGER_TYPE", type).putExtra("RETAG_TRIGGER_MODE", 1);
        return Robolectric.buildActivity(NFC_ReTAG_trigger_handler.class, uid == null ? intent : intent.putExtra("RETAG_UID", uid)).setup();
    }

    /**
     * Clicks by position in whichever dialog is latest, so consecutive calls act on the dialog the
     * previous pick opened.
     */
    private static void pick(int which) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    private static Intent editor() {
        Intent editor = nextStarted();
        assertEquals(TagEdit.class.getName(), editor.getComponent().getClassName());
        return editor;
    }

    /**
     * True only when the package manager reports the component explicitly enabled and the named
     * preference is true; the default component state or a missing preference counts as false.
     */
    private static boolean enabled(Class<?> receiver, String pref) {
        int state = app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), receiver));
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED && PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(pref, false);
    }

    @Test
    public void aWifiTriggerIsPickedFromTheScanAndStoredByTheEditor() {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ActivityController<NFC_ReTAG_trigger_handler> handler = create(3, null);
        assertTrue(enabled(NFC_ReTAG_receiver_wifi.class, "receiver_wifiTag"));
        // paused and resumed while scanning, the screen listens for the results once
        handler.pause().resume();
        // Counts registered receivers whose filter has the scan-results action; exactly 1 after
        // pause and resume shows the screen does not end up with a duplicate listener.
        int listening = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
            listening += receiver.getIntentFilter().hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) ? 1 : 0;
        }
        assertEquals(1, listening);

        // One scan result; after the broadcast and an idle of the main looper, its SSID is the
        // first item of the latest dialog.
        ScanResult office = new ScanResult();
        office.SSID = "Office";
        office.BSSID = "aa:bb:cc";
        shadowOf(wifi).setScanResults(Collections.singletonList(office));
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        // The first pick chooses the network and the second picks item 1 of the dialog that
        // follows; the resulting key is "Wifi_" plus the BSSID, here "Wifi_aa:bb:cc".
        pick(0);
        pick(1);

        Intent editor = editor();
        assertEquals("Wifi_aa:bb:cc", editor.getStringExtra("UID"));
        assertEquals(3, editor.getIntExtra("RETAG_TRIGGER_TYPE", 0));
        // Running TagEdit's setup on the handler's intent stores the row. Looking it up by the key
        // finds the title "Wifi: " followed by the SSID.
        Robolectric.buildActivity(TagEdit.class, editor).setup();
        Cursor c = TestSupport.db().queryTagByUid("Wifi_aa:bb:cc");
        assertEquals("Wifi: Office", c.getString(c.getColumnIndexOrThrow("title")));
        c.close();
    }

    @Test
    public void aBluetoothTriggerIsPickedFromThePairedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A paired device named "Headset". Picking item 0 twice gives the key "BT_" plus its
        // address plus "_lost", with the device name passed as RETAG_TRIGGER_SSID.
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
        create(6, null);
        assertTrue(enabled(NFC_ReTAG_receiver_bt.class, "receiver_bt"));
        pick(0);
        pick(0);

        Intent editor = editor();
        assertEquals("BT_00:11:22:33:44:55_lost", editor.getStringExtra("UID"));
        assertEquals("Headset", editor.getStringExtra("RETAG_TRIGGER_SSID"));
    }

    @Test
    public void batteryPowerAndBootTriggers() {
        // Battery item 0 gives "BATTERY_LOW" and power item 1 gives "POWER_PLUGGED". Boot needs no
        // pick: the editor opens straight away with "BOOT_COMPLETED". Each case also enables its
        // own receiver and preference.
        create(4, "BATTERY");
        pick(0);
        assertEquals("BATTERY_LOW", editor().getStringExtra("UID"));
        assertTrue(enabled(NFC_ReTAG_receiver_battery.class, "receiver_battery_tag"));

        create(8, "POWER");
        pick(1);
        assertEquals("POWER_PLUGGED", editor().getStringExtra("UID"));
        assertTrue(enabled(NFC_ReTAG_receiver_power.class, "receiver_power"));

        create(9, null);
        assertEquals("BOOT_COMPLETED", editor().getStringExtra("UID"));
        assertTrue(enabled(NFC_ReTAG_receiver_boot.class, "receiver_boot"));
    }

    @Test
    public void anExistingTriggerOpensItsEditor() {
        // A boot row with one activity already exists, so asking for a boot trigger opens the
        // editor on that row (ROWID_EDIT as a string) and shows the already-available toast.
        long rowId = storeTag("Boot", "BOOT_COMPLETED", 9, new String[] { "0", "Good morning" });
        create(9, null);
        Intent editor = editor();
        assertEquals(String.valueOf(rowId), editor.getStringExtra("ROWID_EDIT"));
        assertEquals(app().getString(R.string.already_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyExistingTriggerOpensOnItsOwnRowAndItsActivityRuns() {
        // A row with no activities still opens on its own row. The editor's add button passes the
        // row id as a Long Tag_ID, and TagEdit_GB given the same intent sets its static tagRowId
        // to the same id.
        long rowId = storeTag("Boot", "BOOT_COMPLETED", 9);
        create(9, null);
        Intent edit = editor();
        Robolectric.buildActivity(TagEdit.class, edit).setup().get().findViewById(R.id.add_activity).performClick();
        Intent add = nextStarted();
        assertEquals(Long.valueOf(rowId), add.getSerializableExtra("Tag_ID"));
        Robolectric.buildActivity(TagEdit_GB.class, edit.setClass(app(), TagEdit_GB.class)).setup();
        assertEquals(Long.valueOf(rowId), TagEdit_GB.tagRowId);

        // Clicking position and id 34 in liste, started with the add intent, chooses an activity
        // for the row. Automode for "BOOT_COMPLETED" then starts an intent in the home category,
        // which shows the chosen activity runs.
        Robolectric.buildActivity(liste.class, add).setup().get().getListView().performItemClick(null, 34, 34);
        Robolectric.buildActivity(automode.class, new Intent(app(), automode.class).putExtra("UID", "BOOT_COMPLETED")).create();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }
}
