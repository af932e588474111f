/*
 * Exercises the TagEdit, TagEdit_GB and TemplateEdit editors against the database. The tests cover
 * naming and renaming a tag, adding, moving between and deleting cycles, beaming, the list's empty
 * view, button captions, templates, the details dialog and the write menu. edit and editRow open
 * an editor by UID or by row id. value reads single results back with SQL, and name fills a
 * dialog's name field and confirms it. Static fields such as NFC_ReTAG.tagUid and
 * TagEdit.currentCycle are set or read directly, because the editors share state through them.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.db;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.idleUntil;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.nextStarted;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.press;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.storeTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefRecord;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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

import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class TagEditTest {

    private static TagEdit edit(Intent intent) {
        return Robolectric.buildActivity(TagEdit.class, intent).setup().get();
    }

    /**
     * The row id travels under "_id", whereas a new or scanned tag is opened under "UID".
     */
    private static TagEdit editRow(long rowId) {
        return edit(new Intent(app(), TagEdit.class).putExtra("_id", rowId));
    }

    /**
     * Returns the first column of the first row as a string, so counts come back as "2". The query
     * must match at least one row.
     */
    private static String value(String sql) {
        Cursor c = db().database.rawQuery(sql, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /**
     * Fills the dialog's tag_name field, then presses its positive button.
     */
    private static void name(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.tag_name)).setText(name);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aNewTagIsNamedInThePromptAndSavedWithTheScannedTagsTech() {
        // When the new tag is saved, these static fields end up in tagtech_table's tagtech and
        // mifare_uid columns.
        NFC_ReTAG.tagUid = "TAG: Tech [android.nfc.tech.NfcA, android.nfc.tech.MifareUltralight]";
        NFC_ReTAG.tagId = "04A1";
        TagEdit editor = edit(new Intent(app(), TagEdit.class).putExtra("UID", "A104"));
        AlertDialog prompt = (AlertDialog) editor.currentDialog;

        // An empty name only raises a toast and keeps the prompt open. A real name followed by
        // confirm saves the tag with one cycle and finishes the editor.
        name(prompt, "");
        assertEquals(app().getString(R.string.please_add_name), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        name(prompt, "Kitchen");
        editor.findViewById(R.id.confirm).performClick();

        assertTrue(editor.isFinishing());
        assertEquals("Kitchen", value("SELECT title FROM tag_table WHERE uid='A104'"));
        assertEquals(NFC_ReTAG.tagUid, value("SELECT tagtech FROM tagtech_table"));
        assertEquals("04A1", value("SELECT mifare_uid FROM tagtech_table"));
        assertEquals("1", value("SELECT nr_of_cycles FROM tag_stats_table"));
    }

    @Test
    public void aRenameShowsInTheHeaderAndIsStoredOnSave() {
        long rowId = storeTag("Kitchen", "A104", 0);
        TagEdit editor = editRow(rowId);
        // The rename dialog starts with the current title. The header changes at once, but
        // tag_table keeps "Kitchen" until confirm is pressed.
        editor.findViewById(R.id.edit_tag).performClick();
        AlertDialog rename = (AlertDialog) editor.currentDialog;
        assertEquals("Kitchen", ((EditText) rename.findViewById(R.id.tag_name)).getText().toString());
        name(rename, "Hall");

        assertEquals("Hall", editor.titleText.getText().toString());
        assertEquals("Kitchen", value("SELECT title FROM tag_table"));
        editor.findViewById(R.id.confirm).performClick();
        assertEquals("Hall", value("SELECT title FROM tag_table"));
    }

    @Test
    public void cyclesAreAddedAndOnlyTheLastOneIsDeleted() {
        long rowId = storeTag("Kitchen", "A104", 0, new String[] { "5", "1" });
        TagEdit editor = editRow(rowId);
        // Adding a cycle writes nr_of_cycles 2 immediately and shows 2 in the header.
        shadowOf(editor).clickMenuItem(R.id.menu_add_cycle);
        assertEquals("2", value("SELECT nr_of_cycles FROM tag_stats_table"));
        assertEquals("2", editor.cycleText.getText().toString());

        // imageButton1 is Next and imageButton2 is Back, so the cycle goes 1, 2, 1. Deleting while
        // on cycle 1 is refused with a toast. Moving to cycle 2 and deleting it drops the count to
        // 1 and falls back to cycle 1.
        editor.findViewById(R.id.imageButton1).performClick();
        assertEquals(2, TagEdit.currentCycle);
        editor.findViewById(R.id.imageButton2).performClick();
        assertEquals(1, TagEdit.currentCycle);
        assertEquals("1", editor.cycleText.getText().toString());
        shadowOf(editor).clickMenuItem(R.id.menu_delete_cycle);
        assertEquals(app().getString(R.string.you_can_only_delete_the_last_cycle), ShadowToast.getTextOfLatestToast());
        assertEquals("2", value("SELECT nr_of_cycles FROM tag_stats_table"));

        editor.findViewById(R.id.imageButton1).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_delete_cycle);
        assertEquals("1", value("SELECT nr_of_cycles FROM tag_stats_table"));
        assertEquals(1, TagEdit.currentCycle);
    }

    @Test
    public void theOlderEditorsArrowsStopAtTheLastCycleAndTheHeaderFollows() {
        // With two cycles, a second Next leaves TagEdit_GB on cycle 2, and the header follows it.
        long rowId = storeTag("Kitchen", "A104", 0, new String[] { "5", "1" }, new String[] { "5", "0" });
        TagEdit_GB editor = Robolectric.buildActivity(TagEdit_GB.class, new Intent(app(), TagEdit_GB.class).putExtra("_id", rowId)).setup().get();
        editor.findViewById(R.id.imageButton1).performClick();
        editor.findViewById(R.id.imageButton1).performClick();
        assertEquals(2, TagEdit_GB.currentCycle);
        assertEquals("2", editor.cycleText.getText().toString());
    }

    @Test
    public void theOlderEditorKeepsItsTagWhenRecreatedAndBothEditorsTakeAResultWithoutData() {
        long rowId = storeTag("Kitchen", "A104", 0, new String[] { "5", "1" });
        // After recreate(), the static tagRowId still holds the row found by UID. Both editors
        // must accept an OK result with null data without throwing.
        ActivityController<TagEdit_GB> older = Robolectric.buildActivity(TagEdit_GB.class, new Intent(app(), TagEdit_GB.class).putExtra("UID", "A104")).setup();
        older.recreate();
        assertEquals(Long.valueOf(rowId), TagEdit_GB.tagRowId);
        older.get().onActivityResult(1, Activity.RESULT_OK, null);
        editRow(rowId).onActivityResult(1, Activity.RESULT_OK, null);
    }

    @Test
    public void anEditorOpenedByUidBeamsTheActivitiesOfItsCycle() {
        // The beam payload is cycle 1's entries joined by a degree sign: 5, 1, 7, 2 becomes
        // "5°1°7°2".
        storeTag("Kitchen", "A104", 0, new String[] { "5", "1", "7", "2" });
        TagEdit editor = edit(new Intent(app(), TagEdit.class).putExtra("UID", "A104"));
        NdefRecord beam = editor.createNdefMessage(null).getRecords()[0];
        assertEquals("5\u00b01\u00b07\u00b02", new String(beam.getPayload(), Charset.forName("UTF-8")));
    }

    @Test
    public void theEmptyTextShowsOnlyForAnEmptyList() throws Exception {
        final TagEdit empty = editRow(storeTag("Kitchen", "A104", 0));
        // The list fills only after the looper runs, so idleUntil waits for the condition before
        // asserting. A tag with no activities shows the empty view.
        idleUntil(() -> empty.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.findViewById(android.R.id.empty).getVisibility());

        // One activity pair gives one list row, and the empty view is then GONE.
        TagEdit filled = editRow(storeTag("Door", "0C", 0, new String[] { "5", "1" }));
        final ListView list = (ListView) filled.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, filled.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void eachImageButtonCarriesItsWord() {
        TagEdit editor = editRow(storeTag("Kitchen", "A104", 0));
        assertEquals("Rename", word(editor.findViewById(R.id.edit_tag)));
        assertEquals("Back", word(editor.findViewById(R.id.imageButton2)));
        assertEquals("Next", word(editor.findViewById(R.id.imageButton1)));
        // The details dialog appears only after the main looper is idled.
        shadowOf(editor).clickMenuItem(R.id.menu_details);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Copy", word(details.findViewById(R.id.imageButton2)));
        assertEquals("Close", word(details.findViewById(R.id.imageButton1)));
    }

    /**
     * The word that lies over an image button, within the button's bounds.
     */
    private static String word(View button) {
        // Takes the parent's second child as the caption, so each button and its caption must
        // share a parent with the caption at index 1. The caption must have a positive width and
        // fit within the button's bounds.
        TextView word = (TextView) ((ViewGroup) button.getParent()).getChildAt(1);
        assertTrue(word.getWidth() > 0 && word.getWidth() <= button.getWidth() && word.getHeight() <= button.getHeight());
        return word.getText().toString();
    }

    @Test
    public void aRenamedTemplateKeepsItsRows() throws Exception {
        // Three template rows must survive the rename from "Gym" to "Gym bag", with the list
        // showing three again afterwards.
        long templateId = db().insertTemplate("Gym");
        for (String text : new String[] { "towel", "shoes", "bottle" }) {
            db().insertTemplateActivity(templateId, "0", text, text);
        }
        TemplateEdit editor = Robolectric.buildActivity(TemplateEdit.class, new Intent(app(), TemplateEdit.class).putExtra("_id", templateId))
                .setup().get();
        final ListView list = (ListView) editor.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter().getCount() == 3);
        editor.findViewById(R.id.edit_tag).performClick();
        name(editor.dialog, "Gym bag");

        assertEquals("Gym bag", value("SELECT template_name FROM template_table"));
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void theDetailsDialogShowsTheStoredTag() {
        // Details show the title, 2 cycles, the NON NFC tech and the uid. The confirm_details
        // button dismisses the dialog.
        long rowId = storeTag("Kitchen", "A104", 0, new String[] { "5", "1" }, new String[] { "5", "0" });
        TagEdit editor = editRow(rowId);
        shadowOf(editor).clickMenuItem(R.id.menu_details);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Kitchen", ((TextView) details.findViewById(R.id.stats_text_title)).getText().toString());
        assertEquals("2", ((TextView) details.findViewById(R.id.stats_text_nr_of_cycle)).getText().toString());
        assertEquals("NON NFC", ((TextView) details.findViewById(R.id.stats_text_tech)).getText().toString());
        assertEquals("A104", ((TextView) details.findViewById(R.id.stats_text_uid)).getText().toString());
        details.findViewById(R.id.confirm_details).performClick();
        assertTrue(shadowOf(details).hasBeenDismissed());
    }

    @Test
    public void aCycleIsSavedAsATemplateAndATemplateIsAddedToAnotherTagsCycle() throws Exception {
        // Saving Kitchen's cycle 1 (5/1, 7/2) creates a template named after the tag with two
        // activity rows.
        long kitchen = storeTag("Kitchen", "A104", 0, new String[] { "5", "1", "7", "2" });
        shadowOf(editRow(kitchen)).clickMenuItem(R.id.menu_save_template);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        String templateId = value("SELECT _id FROM template_table WHERE template_name='Kitchen'");
        assertEquals("2", value("SELECT count(*) FROM template_activity_table WHERE template_id=" + templateId));

        long door = storeTag("Door", "0C", 0);
        final TagEdit editor = editRow(door);
        // Choosing the first template from the list adds its two activities to cycle 1 of Door,
        // and the editor's list shows both.
        shadowOf(editor).clickMenuItem(R.id.menu_add_template);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("2", value("SELECT count(*) FROM activity_table WHERE activity_cycle=1 AND rowid_t=" + door));
        final ListView list = (ListView) editor.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void theWriteMenuOpensTheActivityTagWriterForTheShownCycle() {
        long rowId = storeTag("Kitchen", "A104", 0, new String[] { "5", "1" });
        // The write menu starts Write_ActivityTag with the tag's row id, its name and the cycle
        // shown, which is 1 right after opening.
        shadowOf(editRow(rowId)).clickMenuItem(R.id.menu_write_activity_tag);
        Intent writer = nextStarted();
        assertEquals(Write_ActivityTag.class.getName(), writer.getComponent().getClassName());
        assertEquals(rowId, writer.getLongExtra("Tag_ID", 0));
        assertEquals("Kitchen", writer.getStringExtra("Tag_NAME"));
        assertEquals(1, writer.getIntExtra("mCycle_ID", 0));
    }
}
