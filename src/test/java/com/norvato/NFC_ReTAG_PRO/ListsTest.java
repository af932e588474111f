/*
 * Covers the tag list, the template list and the home-screen widget made from a stored tag. Both
 * lists are filled by loaders, so each check first idles the main looper until the adapter holds
 * the wanted row, then inflates that row to read its text. Deletes go through the context-menu
 * handler with a built menu item and are checked straight in the tables. The widget test follows a
 * click on the widget through the trigger handler to the automode intent that carries the tag's
 * UID.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.contextItem;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.db;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.idleUntil;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.nextStarted;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.storeTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The tag and template lists, and the widget made from a stored tag.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * getView with a null convertView inflates a fresh row, whose text1 holds the name.
     */
    private static String loadedRow(final ListView list, int row) throws Exception {
        idleUntil(() -> list.getAdapter().getCount() > row);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * The table name and the where clause are pasted into the SQL exactly as given.
     */
    private static int rows(String table, String where) {
        Cursor c = db().database.rawQuery("SELECT count(*) FROM " + table + " WHERE " + where, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void aStoredTagIsListedAndOpensInTheEditor() throws Exception {
        long rowId = storeTag("Kitchen", "04A1", 0);
        ShowDB list = Robolectric.buildActivity(ShowDB.class).setup().get();
        assertEquals("Kitchen", loadedRow(list.listView, 0));

        // The id passed to the click is the row id, and the list hands it on to the editor as
        // "_id".
        list.listView.performItemClick(null, 0, rowId);
        Intent editor = nextStarted();
        assertEquals(TagEdit.class.getName(), editor.getComponent().getClassName());
        assertEquals(rowId, editor.getLongExtra("_id", 0));

        // The menu item with id Menu.FIRST opens the editor with no "_id" extra.
        shadowOf(list).clickMenuItem(android.view.Menu.FIRST);
        assertFalse(nextStarted().hasExtra("_id"));
    }

    @Test
    public void deleteRemovesTheTagWithItsActivitiesAndStats() throws Exception {
        long rowId = storeTag("Kitchen", "04A1", 0, new String[] { "5", "1" });
        storeTag("Door", "0C", 0);
        ShowDB list = Robolectric.buildActivity(ShowDB.class).setup().get();
        // Waits until both tags are loaded, so that the later count of 1 really reflects the
        // delete.
        loadedRow(list.listView, 1);

        // Context item 3 with the row id deletes the tag; the checks below show that its activity
        // and stats rows go with it.
        list.onContextItemSelected(contextItem(3, rowId));
        // The list reloads on its own after the delete, so the test idles until one row is left.
        idleUntil(() -> list.listView.getAdapter().getCount() == 1);
        assertEquals("Door", loadedRow(list.listView, 0));
        assertEquals(0, rows("tag_table", "_id=" + rowId));
        assertEquals(0, rows("activity_table", "rowid_t=" + rowId));
        assertEquals(0, rows("tag_stats_table", "s_rowid_t=" + rowId));
    }

    @Test
    public void aTemplateIsListedAndOpensInTheTemplateEditor() throws Exception {
        long templateId = db().insertTemplate("Evening");
        ShowTemplate list = Robolectric.buildActivity(ShowTemplate.class).setup().get();
        assertEquals("Evening", loadedRow(list.listView, 0));

        list.listView.performItemClick(null, 0, templateId);
        Intent editor = nextStarted();
        assertEquals(TemplateEdit.class.getName(), editor.getComponent().getClassName());
        assertEquals(templateId, editor.getLongExtra("_id", 0));

        // The same item id 3 deletes a template; here the table is checked at once, without
        // waiting for the list.
        list.onContextItemSelected(contextItem(3, templateId));
        assertEquals(0, rows("template_table", "_id=" + templateId));
    }

    @Test
    public void aConfiguredWidgetShowsTheTagAndItsClickRunsTheTag() {
        storeTag("Desk lamp", "04A1", 0, new String[] { "0", "hi" });
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        // Creates a widget of this provider with the given layout and returns its id for the
        // config screen.
        int widgetId = shadowOf(widgets).createWidget(ReTag_WidgetProvider.class, R.layout.widget_homescreen);

        ReTag_WidgetConfig config = Robolectric.buildActivity(ReTag_WidgetConfig.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        // Picking the first tag returns RESULT_OK with the same widget id, which the checks below
        // confirm.
        config.getListView().performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(widgetId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("Desk lamp", ((TextView) widget.findViewById(R.id.textView1)).getText().toString());

        widget.findViewById(R.id.imageView2).performClick();
        // The click's intent is delivered through the main looper, so it idles before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent handler = nextStarted();
        assertEquals(NFC_ReTAG_trigger_handler.class.getName(), handler.getComponent().getClassName());
        // Creating the handler with that intent makes it start automode with the stored tag's UID.
        Robolectric.buildActivity(NFC_ReTAG_trigger_handler.class, handler).create();
        Intent automode = nextStarted();
        assertEquals("04A1", automode.getStringExtra("UID"));
    }
}
