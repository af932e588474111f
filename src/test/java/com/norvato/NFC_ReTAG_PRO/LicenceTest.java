/*
 * Exercises the licence check activity that the main screen's buttons route through. The first
 * test clicks every main-screen button and expects each click to start the check, carrying the
 * button's tag as the "ReTag_startActivity" extra. The second opens the check directly and walks
 * the unlicensed dialog. The check clears the "lic3nse_ok" preference. The neutral button leaves a
 * dialog showing, the negative one finishes with nothing started, and the positive one opens the
 * package's store page before finishing.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.nextStarted;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The licence check of the PRO package; the licence stand-in always refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * The target screen's name goes in as a string extra; setup() runs the full start, so the
     * check's dialog is already up when this returns.
     */
    private static PCheck_norvato check(String screen) {
        return Robolectric.buildActivity(PCheck_norvato.class, new Intent(app(), PCheck_norvato.class).putExtra("ReTag_startActivity", screen))
                .setup().get();
    }

    @Test
    public void theMainScreensButtonsGoThroughTheLicenceCheck() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("lic3nse_ok", true).commit();
        NFC_ReTAG main = Robolectric.buildActivity(NFC_ReTAG.class).setup().get();
        ViewGroup buttons = (ViewGroup) main.findViewById(R.id.main_buttons);
        List<Object> screens = new ArrayList<Object>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            // Every button must be as tall as the first one.
            assertEquals(buttons.getChildAt(0).getHeight(), button.getHeight());
            button.performClick();
            // A click never starts its target directly; it always starts the check, and the
            // button's tag names the target.
            Intent started = nextStarted();
            assertEquals(PCheck_norvato.class.getName(), started.getComponent().getClassName());
            assertEquals(button.getTag(), started.getStringExtra("ReTag_startActivity"));
            screens.add(button.getTag());
        }
        // Thirteen buttons in all, among them the five trigger screens listed below.
        assertEquals(13, screens.size());
        assertTrue(screens.containsAll(Arrays.asList("add_wifi_trigger", "add_battery_trigger", "add_bt_trigger", "add_power_trigger", "add_boot_trigger")));
    }

    @Test
    public void anUnlicensedCheckEndsInTheUnlicensedDialog() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("lic3nse_ok", true).commit();
        PCheck_norvato check = check("ShowDB.class");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle().toString());
        // The getter defaults to true, so false here can only come from the check writing the
        // preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("lic3nse_ok", true));

        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(check.isFinishing());
        // The negative button finishes the check without starting any screen.
        assertEquals(null, nextStarted());

        // A second check, for another target; its positive button sends the user to the store and
        // finishes.
        PCheck_norvato buy = check("Write_tag.class");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.norvato.NFC_ReTAG_PRO", nextStarted().getDataString());
        assertTrue(buy.isFinishing());
    }
}
