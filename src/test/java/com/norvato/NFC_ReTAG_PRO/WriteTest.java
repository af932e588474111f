/*
 * Tests the tag writer activities with ShadowNdef and ShadowNdefFormatable, whose static lists
 * collect each written or formatted message. Each write follows the same path: the activity gets a
 * scan intent for a mock tag through onNewIntent and shows a warning dialog. confirmWrite then
 * presses the dialog's positive button and returns the last message written. Radio buttons choose
 * the layout, and the byte count the screen shows in brackets is compared with the length of the
 * message actually written. Read-only tags and tags without NDEF are refused with a toast, and
 * nothing is written.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.press;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.scan;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.storeTag;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;

/**
 * Writing and formatting tags; the tag is a device, so ShadowNdef and ShadowNdefFormatable record
 * what is written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowNdef.class, ShadowNdefFormatable.class })
public class WriteTest {

    // The id value itself is not checked. EMPTY is one empty record, so the mock tag carries NDEF
    // and is writable or read-only depending on the flag.
    private static final byte[] ID = { 1, 2, 3, 4 };
    private static final NdefMessage EMPTY = new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null));

    @Before
    public void clearTags() {
        // The lists are static and outlive a test, so they are emptied first. Otherwise
        // confirmWrite and positional reads such as get(2) would see earlier tests' writes.
        ShadowNdef.written.clear();
        ShadowNdefFormatable.formatted.clear();
    }

    private static Intent tagIntent(boolean writable) {
        return scan(NfcAdapter.ACTION_TAG_DISCOVERED, tag(ID, EMPTY, writable, false), null);
    }

    /**
     * Confirms the warning shown for the tag and returns what was written.
     */
    private static NdefMessage confirmWrite() {
        // The press idles the main looper, so the write has happened by the time the list is read.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        return ShadowNdef.written.get(ShadowNdef.written.size() - 1);
    }

    // Takes the number between the last '[' and the last ']', so "Bytes: [55]" gives 55. Text
    // without brackets makes substring throw.
    private static int shownBytes(TextView text) {
        String shown = text.getText().toString();
        return Integer.parseInt(shown.substring(shown.lastIndexOf('[') + 1, shown.lastIndexOf(']')));
    }

    // Decodes the record type as UTF-8, for example "nfc_retag:tag" for the external activity
    // record.
    private static String type(NdefRecord record) {
        return new String(record.getType(), Charset.forName("UTF-8"));
    }

    @Test
    public void theActivityTagWriterWritesEachLayoutWithItsByteCount() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("dontShow_activitytag_txt", true).commit();
        long rowId = storeTag("Kitchen", "A104", 0, new String[] { "5", "1", "0", "hi\u00b0x" });
        Write_ActivityTag writer = Robolectric.buildActivity(Write_ActivityTag.class, new Intent(app(), Write_ActivityTag.class)
                .putExtra("Tag_ID", rowId).putExtra("Tag_NAME", "Kitchen").putExtra("mCycle_ID", 1)).setup().get();
        assertTrue(writer.mTextView.getText().toString().startsWith("Tag: [Kitchen] Cycle: [1] Bytes: ["));

        // In order, the advanced AAR, AAR, version-indicator and fallback layouts write 3, 2, 2
        // and 1 records. In the version-indicator layout the activity record is second, which the
        // index choice follows.
        int[] radios = { R.id.radio_advanced_aar_tag2, R.id.radio_aar_tag2, R.id.radio_vers_ind_tag2, R.id.radio_fallback_tag2 };
        int[] records = { 3, 2, 2, 1 };
        for (int i = 0; i < radios.length; i++) {
            writer.findViewById(radios[i]).performClick();
            writer.onNewIntent(tagIntent(true));
            NdefMessage written = confirmWrite();
            assertEquals(records[i], written.getRecords().length);
            assertEquals(shownBytes(writer.mTextView), written.getByteArrayLength());
            NdefRecord text = written.getRecords()[i == 2 ? 1 : 0];
            assertEquals("nfc_retag:tag", type(text));
            assertEquals("5\u00b01\u00b00\u00b0hix", new String(text.getPayload(), Charset.forName("UTF-8")));
        }
        // The third write is the version-indicator layout, and its first record is a URI.
        assertEquals("http://tagwriter.example/atag", ShadowNdef.written.get(2).getRecords()[0].toUri().toString());
        assertEquals(app().getString(R.string.congratulation_activity_tag_written), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTagWriterWritesEachLayoutAfterItsWarning() {
        Write_tag writer = Robolectric.buildActivity(Write_tag.class).setup().get();
        // The default layout shows 99 bytes and writes three records. The AAR layout shows 55
        // bytes, and its second record's payload is the package name in ASCII.
        assertEquals("Bytes: [99]", writer.bytesText.getText().toString());

        writer.onNewIntent(tagIntent(true));
        assertEquals(3, confirmWrite().getRecords().length);

        writer.findViewById(R.id.radio_aar_tag).performClick();
        assertEquals("Bytes: [55]", writer.bytesText.getText().toString());
        writer.onNewIntent(tagIntent(true));
        assertEquals(app().getPackageName(), new String(confirmWrite().getRecords()[1].getPayload(), Charset.forName("US-ASCII")));

        writer.findViewById(R.id.radio_vers_ind_tag).performClick();
        writer.onNewIntent(tagIntent(true));
        NdefMessage uri = confirmWrite();
        assertEquals("http://app.example/tag", uri.getRecords()[0].toUri().toString());
        assertEquals(shownBytes(writer.bytesText), uri.getByteArrayLength());

        writer.findViewById(R.id.radio_fallback_tag).performClick();
        writer.onNewIntent(tagIntent(true));
        // The dialog message is read before confirmWrite, because pressing the button dismisses
        // the dialog.
        assertEquals(app().getString(R.string.this_will_override_all_previous_stored_data_on_the_tag),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        NdefMessage fallback = confirmWrite();
        assertEquals("nfc/retag", fallback.getRecords()[0].toMimeType());
        assertEquals(shownBytes(writer.bytesText), fallback.getByteArrayLength());
    }

    @Test
    public void theSmartTagWriterWritesTheUriOfTheSelectedColour() {
        Write_smarttag writer = Robolectric.buildActivity(Write_smarttag.class).setup().get();
        ((Spinner) writer.findViewById(R.id.spinner_smarttag)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        writer.onNewIntent(tagIntent(true));
        assertEquals("semc://liveware/A1/1/NT1/3/smarttags1", confirmWrite().getRecords()[0].toUri().toString());
    }

    @Test
    public void aFormatableTagIsFormattedWithOneEmptyTextRecord() {
        // A formatable tag without NDEF is formatted with one text/plain record with an empty
        // payload. A tag with NfcA alone gets the not-formatable toast and nothing is formatted.
        Ndef_format_tag formatter = Robolectric.buildActivity(Ndef_format_tag.class).setup().get();
        formatter.onNewIntent(scan(NfcAdapter.ACTION_TAG_DISCOVERED, tag(ID, null, false, true), null));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        NdefRecord record = ShadowNdefFormatable.formatted.get(0).getRecords()[0];
        assertEquals("text/plain", record.toMimeType());
        assertEquals(0, record.getPayload().length);
        assertEquals(app().getString(R.string.congratulation_tag_formated), ShadowToast.getTextOfLatestToast());

        formatter.onNewIntent(scan(NfcAdapter.ACTION_TAG_DISCOVERED, tag(ID, null, false, false), null));
        assertEquals(app().getString(R.string.tag_is_not_formatable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTagThatIsNotWritableIsRefused() {
        // Write_tag refuses a read-only NDEF tag with the nothing-done toast and a tag without
        // NDEF with the blocked toast. Write_smarttag refuses the read-only tag with its own
        // toast, and the written list stays empty.
        Tag readOnly = tag(ID, EMPTY, false, false);
        Robolectric.buildActivity(Write_tag.class).setup().get().onNewIntent(scan(NfcAdapter.ACTION_TAG_DISCOVERED, readOnly, null));
        assertEquals(app().getString(R.string.tag_is_write_protected_nothing_done), ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(Write_tag.class).setup().get().onNewIntent(scan(NfcAdapter.ACTION_TAG_DISCOVERED, tag(ID, null, false, false), null));
        assertEquals(app().getString(R.string.tag_is_write_protected_blocked), ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(Write_smarttag.class).setup().get().onNewIntent(scan(NfcAdapter.ACTION_TAG_DISCOVERED, readOnly, null));
        assertEquals(app().getString(R.string.tag_is_write_protected), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowNdef.written.isEmpty());
    }
}
