/*
 * Calls each trigger receiver's onReceive directly with a built broadcast and checks the handler
 * intent it starts: always mode 2, plus the type, uid, name and connection extras. runKey stores a
 * row under the expected key, creates the handler from that intent and reads the UID of the
 * automode intent it starts, so a match proves the handler built the same key. The wifi test
 * depends on order: the connect saves the BSSID that the later disconnect reports, and a second
 * disconnect finds nothing saved.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.db;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.nextStarted;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.storeTag;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Each trigger receiver hands its broadcast to the trigger handler, which runs the trigger
 * stored under the key it builds.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerReceiversTest {

    /**
     * The started activity must be the trigger handler with mode 2; a missing mode reads as 0 and
     * fails.
     */
    private static Intent receive(BroadcastReceiver receiver, Intent broadcast) {
        receiver.onReceive(app(), broadcast);
        Intent handler = nextStarted();
        assertEquals(NFC_ReTAG_trigger_handler.class.getName(), handler.getComponent().getClassName());
        assertEquals(2, handler.getIntExtra("RETAG_TRIGGER_MODE", 0));
        return handler;
    }

    /**
     * The key the handler runs: it starts automode with the stored trigger of that key.
     */
    private static String runKey(Intent handlerIntent, String storedKey) {
        // The row must exist before the handler is created. Running create alone is enough for the
        // handler to look up the key and start automode, whose UID is returned.
        storeTag("trigger", storedKey, 3, new String[] { "0", "hi" });
        Robolectric.buildActivity(NFC_ReTAG_trigger_handler.class, handlerIntent).create();
        Intent automode = nextStarted();
        assertEquals(automode.class.getName(), automode.getComponent().getClassName());
        return automode.getStringExtra("UID");
    }

    /**
     * A network-state broadcast with a wifi NetworkInfo in the given state, the SSID as its extra
     * info, and the BSSID extra (null on disconnect).
     */
    private static Intent wifi(NetworkInfo.State state, String bssid, String ssid) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(info).setExtraInfo(ssid);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info)
                .putExtra(WifiManager.EXTRA_BSSID, bssid);
    }

    @Test
    public void wifiConnectThenDisconnectSendsTheSavedNetwork() {
        // On connect the uid is the BSSID, the SSID keeps its quotes and ISCONNECTED is 1 (default
        // -1 if absent); the run key is "Wifi_" plus the BSSID.
        Intent connect = receive(new NFC_ReTAG_receiver_wifi(), wifi(NetworkInfo.State.CONNECTED, "aa:bb", "\"Home\""));
        assertEquals(3, connect.getIntExtra("RETAG_TRIGGER_TYPE", 0));
        assertEquals("aa:bb", connect.getStringExtra("RETAG_UID"));
        assertEquals("\"Home\"", connect.getStringExtra("RETAG_TRIGGER_SSID"));
        assertEquals(1, connect.getIntExtra("RETAG_TRIGGER_ISCONNECTED", -1));
        assertEquals("Wifi_aa:bb", runKey(connect, "Wifi_aa:bb"));

        // The disconnect carries no BSSID, yet the uid is still "aa:bb" from the connect;
        // ISCONNECTED is 0 and the key gains "_lost".
        Intent lost = receive(new NFC_ReTAG_receiver_wifi(), wifi(NetworkInfo.State.DISCONNECTED, null, "<unknown ssid>"));
        assertEquals("aa:bb", lost.getStringExtra("RETAG_UID"));
        assertEquals(0, lost.getIntExtra("RETAG_TRIGGER_ISCONNECTED", -1));
        assertEquals("Wifi_aa:bb_lost", runKey(lost, "Wifi_aa:bb_lost"));

        // the saved network was used up: a second disconnect reports NoInfo
        assertEquals("NoInfo", receive(new NFC_ReTAG_receiver_wifi(), wifi(NetworkInfo.State.DISCONNECTED, null, "")).getStringExtra("RETAG_UID"));
    }

    @Test
    public void bluetoothBatteryPowerBootAndWidgetReachTheHandlerWithTheirKeys() {
        // An ACL disconnect for a named device gives type 6, the name as RETAG_TRIGGER_SSID, and
        // the key "BT_" plus address plus "_lost".
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Headset");
        Intent bt = receive(new NFC_ReTAG_receiver_bt(), new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals(6, bt.getIntExtra("RETAG_TRIGGER_TYPE", 0));
        assertEquals("Headset", bt.getStringExtra("RETAG_TRIGGER_SSID"));
        assertEquals("BT_00:11:22:33:44:55_lost", runKey(bt, "BT_00:11:22:33:44:55_lost"));

        Intent battery = receive(new NFC_ReTAG_receiver_battery(), new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals(4, battery.getIntExtra("RETAG_TRIGGER_TYPE", 0));
        assertEquals("BATTERY_LOW", runKey(battery, "BATTERY_LOW"));

        Intent power = receive(new NFC_ReTAG_receiver_power(), new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(1, power.getIntExtra("RETAG_TRIGGER_ISCONNECTED", -1));
        assertEquals("POWER_PLUGGED", runKey(power, "POWER_PLUGGED"));

        Intent boot = receive(new NFC_ReTAG_receiver_boot(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(9, boot.getIntExtra("RETAG_TRIGGER_TYPE", 0));
        assertEquals("BOOT_COMPLETED", runKey(boot, "BOOT_COMPLETED"));

        // Widget id 5 is stored with the key "04A1B2". The click broadcast carries only id 5, yet
        // the handler gets type 7 and runs the key from the widget row.
        db().insertWidget(5, "04A1B2", "Desk", "FFFFFF", "255", "");
        Intent widget = receive(new NFC_ReTAG_receiver_widget(), new Intent("com.norvato.NFC_ReTag.ACTION_RETAG_WIDGET_CLICK")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
        assertEquals(7, widget.getIntExtra("RETAG_TRIGGER_TYPE", 0));
        assertEquals("04A1B2", runKey(widget, "04A1B2"));
    }
}
