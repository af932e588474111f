/*
 * Checks the tables the database helper creates, then checks that TagDB_Provider answers each
 * content URI family with the expected rows. count and first go through TestSupport.query and
 * close their cursors. tableRows instead reads a table directly with rawQuery on the adapter's
 * database. The second test seeds two tags, a template with one activity, a log entry and a
 * widget, then asserts a row count or a first value for each URI.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.db;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.query;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.storeTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Reads the row count before closing, so that repeated queries leave no open cursor.
     */
    private static int count(Uri uri) {
        Cursor c = query(uri);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * The query asks for just the one column, so index 0 is that column. The URI must yield at
     * least one row; on an empty cursor moveToFirst returns false and getString throws.
     */
    private static String first(Uri uri, String column) {
        Cursor c = query(uri, column);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /**
     * The table name is concatenated into the SQL, so only literal table names are passed in.
     */
    private static int tableRows(String table) {
        Cursor c = db().database.rawQuery("SELECT count(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void databaseHelperCreatesTheTablesAndFillsTheLookups() {
        // A fresh database already holds fixed numbers of lookup rows, while the tag and log
        // tables start empty.
        assertEquals(56, tableRows("a_values_table"));
        assertEquals(8 * 3 + 4 + 3, tableRows("p_values_table"));
        assertEquals(0, tableRows("tag_table"));
        assertEquals(0, tableRows("log_table"));

        TAGDBAdapter db = db();
        // After close(), open() must return an adapter whose database is open again.
        db.close();
        assertTrue(db.open().database.isOpen());
    }

    @Test
    public void providerAnswersEachUriFamilyTheScreensUse() {
        // Each string array is one cycle, read as activity/parameter pairs. So Home gets cycle 1
        // with two activities (5/1 and 7/2) and cycle 2 with one (0/hi).
        long tag = storeTag("Home", "04A1", 0, new String[] { "5", "1", "7", "2" }, new String[] { "0", "hi" });
        // Type 3 is what nonNfcUri/3 and byTypeUri/3 each match once further down.
        storeTag("Wifi: Office", "Wifi_AA", 3, new String[] { "0", "x" });
        TAGDBAdapter db = db();
        long template = db.insertTemplate("Evening");
        db.insertTemplateActivity(template, "6", "1", "ON");
        db.insertLog("04A1", 1);
        db.insertWidget(7, "04A1", "Home", "FFFFFF", "255", "");

        assertEquals(2, count(TagDB_Provider.tagTableUri));
        assertEquals("Home", first(Uri.withAppendedPath(TagDB_Provider.smallTagUri, String.valueOf(tag)), "title"));
        // Home's three activities, two in cycle 1 and one in cycle 2, give three rows for uid
        // 04A1.
        assertEquals(3, count(Uri.withAppendedPath(TagDB_Provider.tagTableUidUri, "04A1")));
        assertEquals(2, count(Uri.withAppendedPath(TagDB_Provider.tagTableAutoUri, "04A1")));
        // nr_of_cycles is "2" because Home was stored with two cycle arrays.
        assertEquals("2", first(Uri.withAppendedPath(TagDB_Provider.tagTableAutoSmallUri, "04A1"), "nr_of_cycles"));
        // The path holds the cycle number and then the tag's row id. Cycle 2 of Home holds only
        // the pair 0/hi, hence "hi".
        Uri cycle2 = Uri.withAppendedPath(Uri.withAppendedPath(TagDB_Provider.activityTableUri, "2"), String.valueOf(tag));
        assertEquals("hi", first(cycle2, "parameter"));
        assertEquals("NON NFC", first(Uri.withAppendedPath(TagDB_Provider.tagTechIdUri, String.valueOf(tag)), "tagtech"));
        assertEquals("Evening", first(Uri.withAppendedPath(TagDB_Provider.templateTableUri, String.valueOf(template)), "template_name"));
        assertEquals(1, count(Uri.withAppendedPath(TagDB_Provider.templateActivityUri, String.valueOf(template))));
        assertEquals("Home", first(TagDB_Provider.logTableUri, "title"));
        assertEquals("Wifi: Office", first(Uri.withAppendedPath(TagDB_Provider.tagStatsTableUri, String.valueOf(tag)), "title"));
        assertEquals("04A1", first(Uri.withAppendedPath(TagDB_Provider.widgetTableUri, "7"), "widget_uid"));
        assertEquals(1, count(TagDB_Provider.nfcManualUri));
        assertEquals(1, count(Uri.withAppendedPath(TagDB_Provider.nonNfcUri, "3")));
        assertEquals(1, count(TagDB_Provider.nonNfcUri));
        assertEquals(1, count(Uri.withAppendedPath(TagDB_Provider.byTypeUri, "3")));
        // A path that matches no URI family yields null instead of a cursor.
        assertNull(query(Uri.parse("content://.TagDB_Provider_PRO/tag_db/unknown")));
    }
}
