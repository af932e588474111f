/*
 * Drives the ConnectPlugin screen with ACTIVITY, PARAMETER and MODUS extras, and checks it in
 * three cases: with no plugin package, with the plugin at version 12 holding the secure-settings
 * grant, and with the plugin at version 11 without that grant. connect builds the activity from
 * such an intent. installPlugin registers a fake package with Robolectric's package manager, so
 * connects made after it find that package. ACTIVITY 0 asks for status, which comes back as the
 * activity's result code. Any other ACTIVITY is either forwarded to the plugin or answered with an
 * install or update offer.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.nextStarted;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The hand-off to the Expert plugin, absent and present.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    /**
     * setup() runs create, start and resume, so any toast, dialog or started intent that
     * ConnectPlugin produces while starting can be inspected as soon as this returns.
     */
    private static ConnectPlugin connect(int activity, String parameter, int modus) {
        return Robolectric.buildActivity(ConnectPlugin.class, new Intent(app(), ConnectPlugin.class).putExtra("ACTIVITY", activity)
                .putExtra("PARAMETER", parameter).putExtra("MODUS", modus)).setup().get();
    }

    /**
     * The version becomes the package's versionCode. Only when secureSettings is true are the
     * parallel permission and flag arrays filled, marking WRITE_SECURE_SETTINGS as granted at
     * index 0. Otherwise both arrays stay unset.
     */
    private static void installPlugin(int version, boolean secureSettings) {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.norvato.NFC_ReTag_Expert_Plugin";
        plugin.versionCode = version;
        if (secureSettings) {
            plugin.requestedPermissions = new String[] { "android.permission.WRITE_SECURE_SETTINGS" };
            plugin.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
        }
        shadowOf(app().getPackageManager()).installPackage(plugin);
    }

    @Test
    public void anAbsentPluginIsReportedOrOffered() {
        ConnectPlugin status = connect(0, "", 0);
        // With no plugin installed, the status query (ACTIVITY 0) ends with result code 10, shows
        // the not-installed toast and finishes.
        assertEquals(10, shadowOf(status).getResultCode());
        assertEquals(app().getString(R.string.plug_in_not_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(status.isFinishing());

        // A real request (ACTIVITY 22, PARAMETER "1", MODUS 2) gets an offer dialog whose message
        // ends with the request's name. Its positive button starts a market view intent for the
        // plugin package.
        ConnectPlugin request = connect(22, "1", 2);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().endsWith("Request: Airplane mode"));
        press(offer, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.norvato.NFC_ReTag_Expert_Plugin", nextStarted().getDataString());
        assertTrue(request.isFinishing());

        // With show_pluginrequest false, the same request finishes without any dialog. The
        // shadow's dialog record is reset first; otherwise getLatestAlertDialog would still return
        // the earlier offer.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("show_pluginrequest", false).commit();
        ShadowAlertDialog.reset();
        assertTrue(connect(22, "1", 2).isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPresentPluginGetsTheRequestAndReportsItsState() {
        installPlugin(12, true);
        ConnectPlugin status = connect(0, "", 0);
        // The status result code mirrors the installed versionCode, so 12 here and 11 in the last
        // test. The secure-settings grant is stored in plugin_hasSecSetting.
        assertEquals(12, shadowOf(status).getResultCode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("plugin_hasSecSetting", false));

        ConnectPlugin request = connect(22, "1", 2);
        // The request is forwarded under the START_SEC_PLUG_IN action. ACTIVITY, PARAMETER and
        // MODUS are copied unchanged, and LANGUAGE "auto" is added.
        Intent plugin = nextStarted();
        assertEquals("com.norvato.NFC_ReTAG.START_SEC_PLUG_IN", plugin.getAction());
        assertEquals(22, plugin.getIntExtra("ACTIVITY", 0));
        assertEquals("1", plugin.getStringExtra("PARAMETER"));
        assertEquals(2, plugin.getIntExtra("MODUS", 0));
        assertEquals("auto", plugin.getStringExtra("LANGUAGE"));
        assertTrue(request.isFinishing());
    }

    @Test
    public void aPluginWithoutSecureSettingsOrBelowVersion12() {
        // Version 11 with no grant still reports 11 as its status, but a dialog also appears whose
        // positive button reads update_plugin.
        installPlugin(11, false);
        ConnectPlugin status = connect(0, "", 0);
        assertEquals(11, shadowOf(status).getResultCode());
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.update_plugin), update.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // A request at this version gets the same update dialog instead of being forwarded.
        connect(4, "", 4);
        assertEquals(app().getString(R.string.update_plugin),
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Confirms that the package manager sees no WRITE_SECURE_SETTINGS grant for the fake
        // package, which is the state this test runs under.
        assertEquals(PackageManager.PERMISSION_DENIED,
                app().getPackageManager().checkPermission("android.permission.WRITE_SECURE_SETTINGS", "com.norvato.NFC_ReTag_Expert_Plugin"));
    }
}
