/*
 * Drives the activity picker the way a user does: pick an activity by its list position, answer
 * the choice or two-field text dialog it opens, then read back what lands in the activity table.
 * The intent extras choose the target. "Tag_ID" with "mCycle_ID" adds to that cycle of a tag, an
 * extra "Activity_ID" replaces that row, and "TEMPLATE" writes to a template instead. Some tests
 * take the intent fired by an editor's add button, open the picker with it, and resume the editor
 * to see the new row once its loader has run. The last test pins the stored parameter string of
 * several activity kinds.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.db;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.idleUntil;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.nextStarted;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.query;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.storeTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListeTest {

    /**
     * setup() runs create through resume, so the list is filled and item clicks reach the picker.
     */
    private static liste open(Intent intent) {
        return Robolectric.buildActivity(liste.class, intent).setup().get();
    }

    /**
     * Opens the picker on cycle 1 of the tag; the tag id has to go in as a Long extra.
     */
    private static liste forTag(long tagId) {
        return open(new Intent(app(), liste.class).putExtra("Tag_ID", Long.valueOf(tagId)).putExtra("mCycle_ID", 1));
    }

    /**
     * Position and id are both the activity number, so number picks the activity at that list
     * position.
     */
    private static void pickActivity(liste list, int number) {
        list.getListView().performItemClick(null, number, number);
    }

    /**
     * Acts on whichever choice dialog is newest, so calls in a row answer a chain of follow-up
     * dialogs in order.
     */
    private static void pickItem(int which) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    /**
     * An empty string leaves a field blank, which lets the refusal test check the picker's input
     * rules.
     */
    private static void type(String first, String second) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_parameter)).setText(first);
        ((EditText) dialog.findViewById(R.id.text_parameter2)).setText(second);
        dialog.findViewById(R.id.confirm_text_parameter).performClick();
    }

    /**
     * Takes the last row of the tag's cycle 1, which is the row that the preceding pick just
     * added.
     */
    private static String lastParameter(long tagId) {
        Cursor c = query(Uri.withAppendedPath(Uri.withAppendedPath(TagDB_Provider.activityTableUri, "1"), String.valueOf(tagId)), "parameter");
        c.moveToLast();
        String parameter = c.getString(0);
        c.close();
        return parameter;
    }

    /**
     * The activity and parameter texts of a row of an editor's list, once its loader has loaded.
     */
    private static String rowText(final ListView list, int row) throws Exception {
        // The editor's list is filled by a loader, so the looper runs until the adapter has at
        // least one row.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.activity_text)).getText() + ": " + ((TextView) view.findViewById(R.id.parameter_text)).getText();
    }

    @Test
    public void anActivityAddedToATagsCycleShowsInTheEditorsList() throws Exception {
        // With no activity arrays the tag is stored with an empty cycle.
        long tagId = storeTag("Kitchen", "04A1", 0);
        ActivityController<TagEdit> editor = Robolectric.buildActivity(TagEdit.class, new Intent(app(), TagEdit.class).putExtra("_id", tagId)).setup();
        editor.get().findViewById(R.id.add_activity).performClick();
        Intent add = nextStarted();
        // The editor is paused and stopped while the picker runs, as it would be behind it, so
        // resuming it later reloads its list.
        editor.pause().stop();

        liste list = open(add);
        // Activity 7 with choice 1 is what the editor then shows as "Ringer mode: Vibrate".
        pickActivity(list, 7);
        pickItem(1);
        assertTrue(list.isFinishing());

        editor.restart().start().resume();
        assertEquals("Ringer mode: Vibrate", rowText((ListView) editor.get().findViewById(android.R.id.list), 0));
    }

    @Test
    public void editingReplacesTheRow() {
        long tagId = storeTag("Kitchen", "04A1", 0, new String[] { "5", "1" });
        // The id of the single stored row is read so that it can be passed as "Activity_ID".
        Cursor c = query(Uri.withAppendedPath(Uri.withAppendedPath(TagDB_Provider.activityTableUri, "1"), String.valueOf(tagId)), "_id");
        c.moveToFirst();
        long rowId = c.getLong(0);
        c.close();

        liste list = open(new Intent(app(), liste.class).putExtra("Tag_ID", Long.valueOf(tagId)).putExtra("Activity_ID", Long.valueOf(rowId))
                .putExtra("mCycle_ID", 1));
        pickActivity(list, 8);
        pickItem(2);

        c = query(Uri.withAppendedPath(Uri.withAppendedPath(TagDB_Provider.activityTableUri, "1"), String.valueOf(tagId)), "activity_a", "parameter",
                "parameter_name");
        // Still exactly one row, so the pick replaced the old activity instead of adding one.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("8", c.getString(0));
        assertEquals("2", c.getString(1));
        assertEquals("TOGGLE", c.getString(2));
        c.close();
    }

    @Test
    public void aTemplateActivityIsSavedAndShownInTheTemplateEditor() throws Exception {
        long templateId = db().insertTemplate("Evening");
        ActivityController<TemplateEdit> editor = Robolectric.buildActivity(TemplateEdit.class,
                new Intent(app(), TemplateEdit.class).putExtra("_id", templateId)).setup();
        editor.get().findViewById(R.id.add_activity).performClick();
        Intent add = nextStarted();
        // The template editor marks its add intent with "TEMPLATE", which makes the picker write
        // to the template tables.
        assertTrue(add.getBooleanExtra("TEMPLATE", false));
        editor.pause().stop();

        liste list = open(add);
        pickActivity(list, 0);
        type("Hello", "");

        editor.restart().start().resume();
        assertEquals("Show message: Hello", rowText((ListView) editor.get().findViewById(android.R.id.list), 0));
    }

    @Test
    public void anEmptyTextIsRefusedAndNothingIsSaved() {
        long tagId = storeTag("Kitchen", "04A1", 0);
        liste list = forTag(tagId);
        pickActivity(list, 0);
        // Both fields empty for activity 0: refused with a toast, and the picker stays open.
        type("", "");
        assertEquals(app().getString(R.string.please_add_value), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        // Activity 33 refuses text in the second field alone; it needs the first field too.
        pickActivity(list, 33);
        type("", "hi");
        assertFalse(list.isFinishing());
        // Activity 51 refuses "90", while the six digits "010203" are accepted in the encoding
        // test.
        pickActivity(list, 51);
        type("90", "");
        assertFalse(list.isFinishing());
        // None of the three refused entries stored a row.
        assertEquals(0, query(Uri.withAppendedPath(Uri.withAppendedPath(TagDB_Provider.activityTableUri, "1"), String.valueOf(tagId)), "_id").getCount());
    }

    @Test
    public void theEditedTemplateIsNotOfferedToItself() {
        long gym = db().insertTemplate("Gym");
        db().insertTemplate("Evening");
        // The template's own id is passed as "Tag_ID" with "TEMPLATE", so activity 44's list of
        // templates leaves it out.
        liste list = open(new Intent(app(), liste.class).putExtra("Tag_ID", Long.valueOf(gym)).putExtra("TEMPLATE", true));
        pickActivity(list, 44);
        CharSequence[] offered = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals(1, offered.length);
        assertEquals("Evening", offered[0].toString());
    }

    @Test
    public void eachStoredEncoding() {
        long tagId = storeTag("Kitchen", "04A1", 0);
        // The second tag has two cycles, which makes it a target for activity 50's cycle choice.
        long other = storeTag("Door", "0C", 0, new String[] { "0", "a" }, new String[] { "0", "b" });

        pickActivity(forTag(tagId), 33);
        type("12345", "hi");
        // Activity 33 stores the first field's length as two digits, then both fields: "12345" and
        // "hi" give "05" + "12345" + "hi".
        assertEquals("0512345hi", lastParameter(tagId));

        pickActivity(forTag(tagId), 42);
        type("", "Dinner");
        // An empty first field is stored as the prefix "-9" before the second field's text.
        assertEquals("-9Dinner", lastParameter(tagId));

        pickActivity(forTag(tagId), 51);
        type("010203", "");
        // A "0" is put before the six digits; the automode test reads "0010203" as a timer of 3723
        // seconds, that is 1 h 2 min 3 s.
        assertEquals("0010203", lastParameter(tagId));

        pickActivity(forTag(tagId), 53);
        pickItem(0);
        pickItem(1);
        pickItem(2);
        pickItem(1);
        // Four chained choice dialogs together give "2101"; the digits are not simply the picked
        // positions.
        assertEquals("2101", lastParameter(tagId));

        pickActivity(forTag(tagId), 50);
        pickItem(1);
        pickItem(1);
        // Two choices store "002" followed by the other tag's row id, the form that the automode
        // test, with "003", reads as next cycle 3.
        assertEquals("002" + other, lastParameter(tagId));

        pickActivity(forTag(tagId), 50);
        pickItem(0);
        // Choice 0 stores "-99", which the automode test shows resetting the next cycle to 1.
        assertEquals("-99", lastParameter(tagId));

        pickActivity(forTag(tagId), 55);
        type("com.example.GO", "{\"k\":\"v\"}");
        // Activity 55 stores the first field's length as five digits: "com.example.GO" has 14
        // characters, giving "00014", followed by both fields.
        assertEquals("00014com.example.GO{\"k\":\"v\"}", lastParameter(tagId));
    }
}
