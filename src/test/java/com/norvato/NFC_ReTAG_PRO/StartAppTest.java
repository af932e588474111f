/*
 * Starts the app the way a launcher does, then checks the texts its first screen shows. It also
 * checks the first-start import of an automatic backup found in the FREE package's folder.
 * collectTexts walks the window's view tree and gathers every visible, non-empty text. The second
 * test writes the backup by copying the live database file, then deletes the tag so that only the
 * backup still holds it.
 */
package com.norvato.NFC_ReTAG_PRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a launcher does: resolves the MAIN/LAUNCHER activity of the manifest, launches
 * it and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherActivityShowsTheMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's MAIN/LAUNCHER entry and its class is
        // loaded reflectively. The test therefore follows whatever the manifest declares, then
        // asserts that it is NFC_ReTAG.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        List<String> texts = new ArrayList<String>();
        // All collected texts are printed for inspection, but only two labels are asserted.
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Started " + launcher.getSimpleName() + " (" + activity.getTitle() + "), showing:");
        for (String text : texts) {
            System.out.println("  [" + text + "]");
        }

        assertEquals(NFC_ReTAG.class, launcher);
        assertTrue(texts.contains("Tags and triggers"));
        assertTrue(texts.contains("Settings"));
    }

    @Test
    public void theFirstStartImportsTheFreeVersionsAutoBackupOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stored tag is captured by copying the whole tag_db file as ReTAG_Backup_DB-auto.
        // Deleting the tag afterwards means it can only reappear through an import.
        TestSupport.storeTag("Kitchen", "A104", 0);
        File folder = new File(Environment.getExternalStorageDirectory(), "NFC ReTAG/com.norvato.NFC_ReTAG_FREE");
        folder.mkdirs();
        Files.copy(context.getDatabasePath("tag_db").toPath(), new File(folder, "ReTAG_Backup_DB-auto").toPath());
        TestSupport.db().deleteTag(TestSupport.db().queryTagByUid("A104").getLong(0));

        // The first start restores A104 from the backup and sets first_start_pref to false.
        Robolectric.buildActivity(NFC_ReTAG.class).setup();
        assertEquals(1, TestSupport.db().queryTagByUid("A104").getCount());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first_start_pref", true));

        // With first_start_pref now false, a second start does not import again, so the deleted
        // tag stays gone.
        TestSupport.db().deleteTag(TestSupport.db().queryTagByUid("A104").getLong(0));
        Robolectric.buildActivity(NFC_ReTAG.class).setup();
        assertEquals(0, TestSupport.db().queryTagByUid("A104").getCount());
    }

    /**
     * Depth-first walk that keeps TextView texts; buttons are TextViews too, so their labels are
     * included. isShown() is false under any hidden ancestor, so text on hidden branches is
     * skipped.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
