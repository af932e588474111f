/*
 * Drives the ReTag_prefs screen by running each preference's click listener, then checks in the
 * package manager whether each receiver and dispatch component is enabled. A second test runs
 * export, import, repair and reset against a seeded tag and log row. on() turns a component name
 * into an enabled check. click() reproduces what the screen does on a tap, so the preference keys
 * and component names used here must match the app's own.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.db;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.storeTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The settings: each switch sets its component's state; export, import, repair and reset.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A leading "." is prefixed with the package name, and other names are used as given. Only an
     * explicit ENABLED state counts as on, so the default state reads as off.
     */
    private static boolean on(String component) {
        String name = component.startsWith(".") ? app().getPackageName() + component : component;
        return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app().getPackageName(), name))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Clicks a preference as the screen does: a checkbox flips, then its listener runs.
     */
    private static void click(ReTag_prefs screen, String key) {
        // An unknown key gives null, and the listener lookup below then fails.
        Preference preference = screen.findPreference(key);
        if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(!((CheckBoxPreference) preference).isChecked());
        }
        // The listener runs after the flip, so it sees the new checked value. It must return true
        // to report the click as handled.
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
    }

    @Test
    public void eachSwitchSetsItsComponentsState() {
        // From fresh preferences, one click on each of the five receiver switches enables all five
        // receivers. A second click on the wifi switch turns its receiver back off.
        ReTag_prefs screen = Robolectric.buildActivity(ReTag_prefs.class).setup().get();
        click(screen, "receiver_wifiTag");
        click(screen, "receiver_bt");
        click(screen, "receiver_battery_tag");
        click(screen, "receiver_power");
        click(screen, "receiver_boot");
        assertTrue(on(".NFC_ReTAG_receiver_wifi") && on(".NFC_ReTAG_receiver_bt") && on(".NFC_ReTAG_receiver_battery")
                && on(".NFC_ReTAG_receiver_power") && on(".NFC_ReTAG_receiver_boot"));
        click(screen, "receiver_wifiTag");
        assertFalse(on(".NFC_ReTAG_receiver_wifi"));

        // The unspecified switch disables dispatch_other and enables the AAR helper. special_ReTag
        // then disables the nfc, version-independent-r and AAR helper dispatchers.
        click(screen, "receiver_unspecified");
        assertFalse(on("com.norvato.NFC_ReTag_dispatch_other"));
        assertTrue(on("com.norvato.NFC_ReTag_dispatch_AAR_helper"));
        click(screen, "receiver_special_ReTag");
        assertFalse(on("com.norvato.NFC_ReTag_dispatch_nfc") || on("com.norvato.NFC_ReTag_dispatch_vers_independent_r")
                || on("com.norvato.NFC_ReTag_dispatch_AAR_helper"));
        // Reset later sets aggressive_mode to true and enables the url dispatcher. A click from
        // that default flips it to false and disables the url and smarttag dispatchers.
        click(screen, "aggressive_mode");
        assertFalse(on("com.norvato.NFC_ReTag_dispatch_url") || on("com.norvato.NFC_ReTag_dispatch_smarttag"));
        // The first click disables the tag, version-independent and beam dispatchers. After the
        // tag-lost switch is turned off, a second click enables beam again.
        click(screen, "receiver_activityTag");
        assertFalse(on("com.norvato.NFC_ReTag_dispatch_tag") || on("com.norvato.NFC_ReTag_dispatch_vers_independent")
                || on("com.norvato.NFC_ReTag_dispatch_beam"));
        click(screen, "retag_support_xposed_tag_lost");
        assertFalse(on("com.norvato.NFC_ReTag_dispatch_tag_lost"));
        click(screen, "receiver_activityTag");
        assertTrue(on("com.norvato.NFC_ReTag_dispatch_beam"));
    }

    @Test
    public void exportImportRepairAndReset() {
        // One tag and one log row give the backup some content and make repair's clearing of the
        // log visible.
        storeTag("Kitchen", "A104", 0);
        db().insertLog("A104", 1);
        ActivityController<ReTag_prefs> controller = Robolectric.buildActivity(ReTag_prefs.class).setup();
        ReTag_prefs screen = controller.get();

        click(screen, "ExportPref");
        // The export writes exactly one file into a folder under "NFC ReTAG" in external storage,
        // named after the package, and reports it with a toast.
        File folder = new File(Environment.getExternalStorageDirectory(), "NFC ReTAG/" + app().getPackageName());
        String[] backups = folder.list();
        assertEquals(1, backups.length);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.backup_done_file_stored_in)));

        // Import lists the backup files, and its first item is the exported file. Choosing it
        // leaves a second file in the folder and still exactly one A104 tag.
        click(screen, "ImportPref");
        assertEquals(backups[0], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(2, folder.list().length);
        assertEquals(1, db().queryTagByUid("A104").getCount());

        // Repair keeps the tag but leaves the log table empty.
        click(screen, "RepairPref");
        assertEquals(app().getString(R.string.nfc_retag_db_repair_done), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db().queryTagByUid("A104").getCount());
        assertEquals(0, TestSupport.query(TagDB_Provider.logTableUri, "log_uid").getCount());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // These values are set away from their defaults so that reset can be seen restoring them.
        // Afterwards receiver_wifiTag is false, aggressive_mode is true, dontask is removed, the
        // url dispatcher is enabled and the wifi receiver is off.
        prefs.edit().putBoolean("receiver_wifiTag", true).putBoolean("aggressive_mode", false).putBoolean("dontask", true).commit();
        click(screen, "reset_settings_button_pref");
        assertFalse(prefs.getBoolean("receiver_wifiTag", true));
        assertTrue(prefs.getBoolean("aggressive_mode", false));
        assertFalse(prefs.contains("dontask"));
        assertTrue(on("com.norvato.NFC_ReTag_dispatch_url"));
        assertFalse(on(".NFC_ReTAG_receiver_wifi"));
    }
}
