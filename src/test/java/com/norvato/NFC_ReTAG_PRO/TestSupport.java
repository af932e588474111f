package com.norvato.NFC_ReTAG_PRO;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.Callable;

/**
 * Shared steps of the tests: the database, stored tags, NFC tags and waiting for loaders.
 */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static TAGDBAdapter db() {
        return new TAGDBAdapter(app()).open();
    }

    /**
     * Stores a tag as the editor does (tag, tech and stats rows) with one array of
     * "activity", "parameter", ... per cycle. Returns its row id.
     */
    static long storeTag(String title, String uid, int type, String[]... cycles) {
        TAGDBAdapter db = db();
        long rowId = db.insertTag(title, uid, type);
        db.insertTagTech(rowId, "NON NFC", uid);
        db.insertTagStats(rowId);
        for (int c = 0; c < cycles.length; c++) {
            if (c > 0) {
                db.incrementCycles(rowId, c);
            }
            for (int i = 0; i < cycles[c].length; i += 2) {
                db.insertActivity(cycles[c][i], rowId, cycles[c][i + 1], cycles[c][i + 1], c + 1);
            }
        }
        return rowId;
    }

    /**
     * Presses a dialog button; the dialog hands the press on through the main looper.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A context menu item picked on the list row with that id.
     */
    static MenuItem contextItem(int itemId, final long rowId) {
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }

    static Cursor query(Uri uri, String... projection) {
        Cursor c = app().getContentResolver().query(uri, projection, null, null, null);
        return c;
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Runs the main looper until the condition holds; loaders load on background threads.
     */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An NFC tag with the given id; with a message it also has NDEF (writable or read-only).
     */
    static Tag tag(byte[] id, NdefMessage message, boolean writable, boolean formatable) {
        if (message == null) {
            return Tag.createMockTag(id, formatable ? new int[] { TagTechnology.NFC_A, TagTechnology.NDEF_FORMATABLE }
                    : new int[] { TagTechnology.NFC_A }, formatable ? new Bundle[] { null, null } : new Bundle[] { null }, 0);
        }
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 716);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        return Tag.createMockTag(id, new int[] { TagTechnology.NFC_A, TagTechnology.NDEF }, new Bundle[] { null, ndef }, 0);
    }

    /**
     * The intent Android sends for a scanned tag.
     */
    static Intent scan(String action, Tag tag, NdefMessage message) {
        Intent intent = new Intent(action);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
        }
        return intent;
    }
}
