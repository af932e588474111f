/*
 * Robolectric tests that drive the NFC receiver activities with scan intents built by TestSupport
 * and check what each one starts. Every test builds a receiver through receive, which delivers an
 * intent for a mock NfcA tag with the two-byte ID. It then asserts one of three outcomes: the
 * add-tag dialog leading to TagEdit (through addFromDialog), an automode intent and its extras, or
 * a receiver that finishes. Rows stored with storeTag before a scan are what the lookup finds.
 * Started activities are read off the application shadow one at a time with nextStarted, so each
 * check consumes the intent it asserts.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.nextStarted;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.press;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.scan;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.storeTag;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.nio.charset.Charset;

/**
 * Scanned and lost tags: an unknown one is offered for adding, a known one runs.
 */
@RunWith(RobolectricTestRunner.class)
public class TagScanTest {

    /**
     * Tag id bytes in scan order. The tests expect the receiver to key on them reversed: 0x04,
     * 0xA1 gives the UID "A104", while NFC_ReTAG.tagId keeps scan order as "04A1".
     */
    private static final byte[] ID = { 0x04, (byte) 0xA1 };

    /**
     * Runs setup (create, start, resume) on a scan intent for a plain NfcA tag without NDEF, so
     * the receiver reacts as on a real scan; the activity is returned so a test can check
     * isFinishing.
     */
    private static Activity receive(Class<? extends Activity> receiver, String action) {
        return Robolectric.buildActivity(receiver, scan(action, tag(ID, null, false, false), null)).setup().get();
    }

    /**
     * The message must end with the uid. press idles the main looper so the click is delivered
     * before nextStarted is read, and the started activity must be TagEdit; the intent is returned
     * for the UID check.
     */
    private static Intent addFromDialog(String uid) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(uid));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent editor = nextStarted();
        assertEquals(TagEdit.class.getName(), editor.getComponent().getClassName());
        return editor;
    }

    @Test
    public void anUnknownTagIsOfferedAndAddOpensTheEditorWithItsUid() {
        // With an empty database there is no row for "A104", so the receiver offers to add it; the
        // static NFC_ReTAG fields keep the id in scan order and a tech string naming NfcA.
        receive(NFC_ReTAG_receiver.class, NfcAdapter.ACTION_TAG_DISCOVERED);
        assertEquals("A104", addFromDialog("A104").getStringExtra("UID"));
        assertEquals("04A1", NFC_ReTAG.tagId);
        assertTrue(NFC_ReTAG.tagUid.contains("NfcA"));
    }

    @Test
    public void aTagThatCannotBeLookedUpEndsTheReceiver() {
        // Replaces the provider that TestApplication registered with one whose query returns null,
        // so the receiver's lookup gets no cursor; the receiver is then expected to finish without
        // offering or running anything.
        ShadowContentResolver.registerProviderInternal(".TagDB_Provider_PRO", new TagDB_Provider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return null;
            }
        });
        assertTrue(receive(NFC_ReTAG_receiver.class, NfcAdapter.ACTION_TAG_DISCOVERED).isFinishing());
    }

    @Test
    public void aKnownTagGoesToAutomode() {
        // A type-0 row under "A104" makes the lookup succeed; the tech-discovered action is used
        // to show it leads to automode like a discovered tag.
        storeTag("Kitchen", "A104", 0);
        receive(NFC_ReTAG_receiver.class, NfcAdapter.ACTION_TECH_DISCOVERED);
        Intent automode = nextStarted();
        assertEquals(automode.class.getName(), automode.getComponent().getClassName());
        assertEquals("A104", automode.getStringExtra("UID"));
    }

    @Test
    public void anActivityTagGoesToAutomodeWithItsRecords() {
        // An external record of domain "nfc_retag" and type "tag" carries the activity string,
        // followed by an application record; they reach automode as TAG_STRING and TAG_STRING_ALT,
        // with isTag set and the reversed id as UID_FROM_TAG.
        NdefMessage message = new NdefMessage(NdefRecord.createExternal("nfc_retag", "tag", "5\u00b01".getBytes(Charset.forName("UTF-8"))),
                NdefRecord.createApplicationRecord("com.norvato.NFC_ReTAG_FREE"));
        ActivityController<NFC_ReTAG_receiver_tag> receiver = Robolectric.buildActivity(NFC_ReTAG_receiver_tag.class,
                scan(NfcAdapter.ACTION_NDEF_DISCOVERED, tag(ID, message, true, false), message)).setup();
        Intent automode = nextStarted();
        assertTrue(automode.getBooleanExtra("isTag", false));
        assertEquals("5\u00b01", automode.getStringExtra("TAG_STRING"));
        assertEquals("com.norvato.NFC_ReTAG_FREE", automode.getStringExtra("TAG_STRING_ALT"));
        assertEquals("A104", automode.getStringExtra("UID_FROM_TAG"));

        // backing out of automode does not run the tag again
        receiver.pause();
        // Pausing, then delivering automode's result as cancelled and resuming, mimics coming back
        // from automode; a null nextStarted shows the resume did not start it again.
        shadowOf(receiver.get()).receiveResult(automode, Activity.RESULT_CANCELED, null);
        receiver.resume();
        assertNull(nextStarted());
    }

    @Test
    public void aLostTagUsesTheLostKey() {
        // The lost receiver keys the tag as the reversed id plus "_LOST". Unknown at first, it is
        // offered for adding; once stored under "A104_LOST", the same scan starts an activity with
        // that UID.
        receive(NFC_ReTAG_receiver_lost_mod.class, "android.nfc.action.TAG_LOST");
        assertEquals("A104_LOST", addFromDialog("A104_LOST").getStringExtra("UID"));

        storeTag("Kitchen left", "A104_LOST", 0);
        receive(NFC_ReTAG_receiver_lost_mod.class, "android.nfc.action.TAG_LOST");
        assertEquals("A104_LOST", nextStarted().getStringExtra("UID"));
    }

    @Test
    public void theTwoLostTagSettings() {
        // With dont_add_new_lost_tags set, an unknown lost tag finishes the receiver with no
        // dialog; reset clears dialogs from earlier tests so the null check only sees this scan.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("dont_add_new_lost_tags", true).commit();
        ShadowAlertDialog.reset();
        assertTrue(receive(NFC_ReTAG_receiver_lost_mod.class, "android.nfc.action.TAG_LOST").isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        storeTag("Kitchen left", "A104_LOST", 0);
        // With screen_off_mode_lost_tags set and the screen interactive, the stored lost tag still
        // starts its activity. Once the PowerManager shadow reports non-interactive, the receiver
        // finishes and starts nothing.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("screen_off_mode_lost_tags", true).commit();
        receive(NFC_ReTAG_receiver_lost_mod.class, "android.nfc.action.TAG_LOST");
        assertEquals("A104_LOST", nextStarted().getStringExtra("UID"));

        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertTrue(receive(NFC_ReTAG_receiver_lost_mod.class, "android.nfc.action.TAG_LOST").isFinishing());
        assertNull(nextStarted());
    }
}
