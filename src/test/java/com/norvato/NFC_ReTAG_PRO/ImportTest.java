/*
 * Drives the template import screen with simulated NFC scans and checks what ends up in the
 * template tables. Each test builds a message from external-type records whose payload lists
 * activity numbers and parameters separated by the degree sign. It hands that message to the
 * screen through onNewIntent and confirms the dialog that follows. The toast and the joined
 * template rows then show whether a template was made. One test holds two tags to the same screen
 * in turn, so the second scan must be judged on its own message.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.db;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.press;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.scan;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;

/**
 * Importing an activity tag as a template.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * The record type is "nfc_retag:tag" with an empty id; an empty payload still gives a valid
     * record, only one with no activities in it.
     */
    private static NdefRecord tagRecord(String payload) {
        return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "nfc_retag:tag".getBytes(Charset.forName("UTF-8")), new byte[0],
                payload.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * setup() takes the screen through create, start and resume, so it is ready to receive the
     * scan intent.
     */
    private static Import_ActivityTag screen() {
        return Robolectric.buildActivity(Import_ActivityTag.class).setup().get();
    }

    /**
     * Holds a tag with that message (null: a blank tag) to the screen and confirms the import.
     */
    private static void hold(Import_ActivityTag screen, NdefMessage message) {
        // The tag gets a fixed two-byte id, and the same message goes both into the tag and into
        // the intent; a null message models a tag with nothing written on it.
        screen.onNewIntent(scan(NfcAdapter.ACTION_TAG_DISCOVERED, tag(new byte[] { 1, 2 }, message, true, false), message));
        // The import only runs once the confirmation dialog's positive button is pressed, so every
        // hold ends with that press.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    private static void importTag(String payload) {
        hold(screen(), new NdefMessage(tagRecord(payload)));
    }

    @Test
    public void anActivityTagBecomesATemplate() {
        // The payload "0°Hello°5°1" holds two activities, activity 0 with parameter "Hello" and
        // activity 5 with parameter "1", hence the two rows checked below.
        importTag("0\u00b0Hello\u00b05\u00b01");
        assertEquals(app().getString(R.string.import_done), ShadowToast.getTextOfLatestToast());
        // Ordering by the activity row id returns the rows in the order they sat on the tag.
        Cursor c = db().database.rawQuery("SELECT template_name, activity_t, parameter, parameter_name_t FROM template_table t"
                + " JOIN template_activity_table a ON (a.template_id = t._id) ORDER BY a._id", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // The rest of the template name is generated, so only its fixed prefix is checked.
        assertTrue(c.getString(0).startsWith("Imported template ("));
        assertEquals("0", c.getString(1));
        assertEquals("Hello", c.getString(2));
        c.moveToNext();
        assertEquals("5", c.getString(1));
        // The name "ON" for activity 5 with parameter "1" is not on the tag; the import derives
        // it.
        assertEquals("ON", c.getString(3));
        c.close();
    }

    @Test
    public void aTagWithoutActivitiesImportsNothing() {
        importTag("");
        assertEquals(app().getString(R.string.nfc_retag_sorry_no_activity_saved_on_tag), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().queryTemplates().getCount());
    }

    @Test
    public void aBlankTagAfterARealOneImportsNothing() {
        Import_ActivityTag screen = screen();
        // This first hold creates one template, so the count of 1 below shows that the blank tag
        // added nothing.
        hold(screen, new NdefMessage(tagRecord("0\u00b0Hello")));
        hold(screen, null);
        assertEquals(app().getString(R.string.nfc_retag_sorry_no_activity_saved_on_tag), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db().queryTemplates().getCount());
    }

    @Test
    public void aVersionIndicatorTagImportsTheActivitiesOfItsSecondRecord() {
        // The URI record comes first here, and the activities are read from the record after it.
        hold(screen(), new NdefMessage(NdefRecord.createUri("http://tagwriter.example/atag"), tagRecord("5\u00b01")));
        assertEquals(app().getString(R.string.import_done), ShadowToast.getTextOfLatestToast());
        Cursor c = db().database.rawQuery("SELECT activity_t, parameter FROM template_activity_table", null);
        c.moveToFirst();
        assertEquals("5", c.getString(0));
        assertEquals("1", c.getString(1));
        c.close();
    }
}
