/*
 * Checks the scan log screen against rows inserted straight into log_table. Each test inserts log
 * rows by SQL, opens the log screen, idles until its loader has filled the list, then inflates
 * rows to read their texts. A row whose UID matches no stored tag shows fallback texts and starts
 * nothing when clicked, while a known tag's row opens that tag's editor. A live automode run and
 * the delete menu both change the list while the screen stays open.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.db;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.idleUntil;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.nextStarted;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.press;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.storeTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The scan log: newest first, fallback texts for a deleted tag, delete empties it.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /**
     * Writing the row directly skips automode, so the test sets UID, cycle and time itself; the
     * time strings set the order in which rows are listed.
     */
    private static void log(String uid, int cycle, String time) {
        db().database.execSQL("INSERT INTO log_table (log_uid, log_cycle, log_timestamp) VALUES (?, ?, ?)", new Object[] { uid, cycle, time });
    }

    /**
     * Inflates a fresh row view each time, so the text read is the one the adapter binds for that
     * row.
     */
    private static String text(ListView list, int row, int view) {
        View item = list.getAdapter().getView(row, null, list);
        return ((TextView) item.findViewById(view)).getText().toString();
    }

    @Test
    public void theLogListsScansNewestFirstWithFallbackTexts() throws Exception {
        long rowId = storeTag("Kitchen", "A104", 0);
        log("A104", 2, "2026-12-01 10:00:00");
        // This row has the later time and a UID no tag has, so it comes first and shows the
        // fallback texts.
        log("GONE", 0, "2026-12-02 10:00:00");
        Show_Log screen = Robolectric.buildActivity(Show_Log.class).setup().get();
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter().getCount() == 2);

        assertEquals("N/A", text(list, 0, R.id.log_tag_name));
        assertEquals(app().getString(R.string.act_tag_beam_or_deleted), text(list, 0, R.id.log_tag_uid));
        assertEquals("Kitchen", text(list, 1, R.id.log_tag_name));
        assertEquals("2", text(list, 1, R.id.log_tag_cycle));

        // The item id comes from the adapter; clicking the unmatched row starts nothing.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertNull(nextStarted());
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Intent editor = nextStarted();
        assertEquals(rowId, editor.getLongExtra("_id", 0));

        // a scan while the log is open shows up
        Robolectric.buildActivity(automode.class, new Intent().putExtra("UID", "A104")).create();
        // The automode run adds a scan to the log, and the open list shows it without being
        // reopened.
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void deleteLogEmptiesIt() throws Exception {
        log("A104", 1, "2026-12-01 10:00:00");
        Show_Log screen = Robolectric.buildActivity(Show_Log.class).setup().get();
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter().getCount() == 1);

        shadowOf(screen).clickMenuItem(R.id.menu_bottom_delete_log);
        // The delete asks first; the log is cleared only after the positive button.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        // Once the list has no rows, the empty view becomes visible.
        assertEquals(View.VISIBLE, screen.findViewById(android.R.id.empty).getVisibility());
    }
}
