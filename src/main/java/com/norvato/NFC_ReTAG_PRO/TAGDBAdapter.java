/*
 * Stores NFC tags, their activities grouped by cycle, templates and template activities, per-tag
 * stats, tag technologies, widgets and a scan log in the SQLite file tag_db, along with two lookup
 * tables of activity and parameter texts. Callers build the adapter, call open() or openReadable()
 * to fill the shared database handle, use the insert, query, update and delete methods, and then
 * call close(). Schema work runs through repairDatabase, which DatabaseHelper runs when the file
 * is created or upgraded and importDatabase runs after copying a backup over the file.
 * repairDatabase creates missing tables, adds columns, and runs migration steps that replace
 * stored activity and parameter texts with their index in resource string arrays. The class also
 * copies the database file to external storage, sets receiver components and their preference
 * defaults, and rates how many more entries of a type may be added.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TAGDBAdapter {
    /**
     * Column and table names used here and by other classes. KEY_activity_id,
     * KEY_activity_phony_id, KEY_ACTIVITY_ID, KEY_templ_activity_id, KEY_log_id, KEY_tag_id,
     * KEY_template_id and KEY_widget_id all name the same "_id" primary key, so any of them builds
     * the same SQL against any table.
     */
    public static final String KEY_tag_type = "tag_type";
    public static final String KEY_tag_sort = "tag_sort";
    public static final String KEY_template_sort = "template_sort";
    public static final String KEY_template_type = "template_type";
    public static final String KEY_activity_sort = "activity_sort";
    public static final String KEY_activity_a_value = "activity_a";
    public static final String KEY_activity_para_name = "parameter_name";
    public static final String KEY_activity_para_key = "parameter";
    public static final String KEY_activity_parent = "rowid_t";
    public static final String KEY_activity_id = "_id";
    public static final String KEY_activity_phony_id = "_id";
    public static final String KEY_activity_cycle = "activity_cycle";
    public static final String KEY_a_value_nr = "a_value_nr";
    public static final String KEY_a_value_en = "a_value_en";
    public static final String KEY_a_value_default = "a_value_default";
    public static final String KEY_a_value_curr = "a_value_current";
    public static final String KEY_para_activity_nr = "p_value_activity_nr";
    public static final String KEY_para_value_nr = "p_value_nr";
    public static final String KEY_para_value_en = "p_value_en";
    public static final String KEY_para_value_default = "p_value_default";
    public static final String KEY_para_value_curr = "p_value_current";
    public static final String KEY_ACTIVITY_ID = "_id";
    public static final String KEY_templ_activity_id = "_id";
    public static final String KEY_log_id = "_id";
    public static final String KEY_tag_id = "_id";
    public static final String KEY_template_id = "_id";
    public static final String KEY_widget_id = "_id";
    public static final String DATABASE_TABLE_WIDGET = "widget_table";
    public static final String DATABASE_TABLE_TAGTECH = "tagtech_table";
    public static final String DATABASE_TABLE_LOG = "log_table";
    /**
     * Each row belongs to one tag through s_rowid_t, which holds that tag's _id. It stores the
     * current, next and total cycle counts, the scan count, and the created and last-scan times.
     */
    public static final String DATABASE_TEMPLATE_STATS = "tag_stats_table";
    public static final String KEY_templ_activity_template_id = "template_id";
    public static final String KEY_templ_activity_name = "activity_t";
    public static final String KEY_tag_tech_tagID = "tagid";
    public static final String KEY_tag_tech_tech = "tagtech";
    public static final String KEY_tag_tech_p2 = "mifare_uid";
    public static final String KEY_log_log_uid = "log_uid";
    public static final String KEY_log_log_cycle = "log_cycle";
    public static final String KEY_log_log_timestamp = "log_timestamp";
    public static final String KEY_log_p2 = "placeholder_log2";
    public static final String KEY_log_p1 = "placeholder_log1";
    public static final String KEY_templ_activity_p2 = "placeholder_t_a";
    /**
     * Same column name as KEY_activity_cycle. The template activity table and the activity table
     * therefore share one cycle column name.
     */
    public static final String KEY_templ_activity_cycle = "activity_cycle";
    /**
     * Same column name as KEY_activity_para_key. Both activity tables keep the parameter value in
     * a column called "parameter".
     */
    public static final String KEY_templ_activity_paraval = "parameter";
    public static final String KEY_templ_activity_paraval_name = "parameter_name_t";
    public static final String KEY_templ_activity_sort = "sort";
    public static final String KEY_templ_s_s_rowid_t = "s_rowid_t";
    public static final String KEY_templ_s_curr_cycle = "curr_cycle";
    public static final String KEY_templ_s_next_cycle = "next_cycle";
    public static final String KEY_templ_s_nr_of_cycles = "nr_of_cycles";
    public static final String KEY_templ_s_last_scan = "last_scan";
    public static final String KEY_templ_s_number_of_scans = "number_of_scans";
    public static final String KEY_templ_s_created = "created";
    public static final String KEY_templ_s_p1 = "placeholder1";
    public static final String KEY_templ_s_p2 = "placeholder2";
    public static final String KEY_name = "template_name";
    public static final String KEY_title = "title";
    public static final String KEY_uid = "uid";
    public static final String KEY_tech = "tech";
    public static final String KEY_activity = "activity";
    public static final String KEY_temp_p2 = "placeholder_t";
    /**
     * Holds the name placeholder2, the same text as KEY_templ_s_p2. In the tag table it is a spare
     * text column.
     */
    public static final String KEY_PLACEHOLDER1 = "placeholder2";
    public static final String KEY_widget_wid = "widget_id";
    public static final String KEY_widget_name = "widget_name";
    public static final String KEY_widget_uid = "widget_uid";
    public static final String KEY_widget_type = "widget_type";
    public static final String KEY_widget_alpha = "widget_alpha";
    public static final String KEY_widget_color = "widget_color";
    public static final String KEY_widget_cycle = "widget_cycle";
    public static final String KEY_widget_icon = "widget_icon";
    public static final String KEY_widget_size = "widget_size";
    public static final String KEY_widget_p1 = "placeholder_wdg1";
    public static final String DATABASE_TABLE_A_VALUES = "a_values_table";
    public static final String DATABASE_TABLE_P_VALUES = "p_values_table";
    public static final String DATABASE_NAME = "tag_db";
    public static final String DATABASE_TABLE_TAG = "tag_table";
    public static final String DATABASE_TABLE_ACTIVITY = "activity_table";
    /**
     * Static and shared by every adapter. It is set only in the DatabaseHelper constructor, so
     * migrateActivityOrder, migrateParameterTexts, populatePValues and the parameter-name updaters
     * need a helper to have been built first, through open(), openReadable() or a lazy opener.
     */
    public static Resources resources;
    /**
     * Stays null until open(), openReadable() or one of the lazy openers runs, and again after
     * close().
     */
    SQLiteDatabase database;
    /**
     * Source of the database path, package name, default preferences, content resolver and toast
     * host for every method.
     */
    final Context context;
    /**
     * Created by whichever opener first finds the handle null. copyTemplateToActivities and
     * copyActivitiesToTemplate call it directly, so it must exist before they run. close() leaves
     * it in place.
     */
    private DatabaseHelper dbHelper;
    /**
     * Assigned only inside setReceiverEnabled. Other methods fetch their own preferences object.
     */
    private SharedPreferences prefs;
    /**
     * Set by importDatabase to the backup it will copy from, either the fixed auto backup on first
     * start or the named file.
     */
    private File importFile;
    /**
     * Filled by backupDatabase from msg_mode before the copy. It is kept between calls, so it
     * holds the last chosen name.
     */
    private String backup_fileName;
    /**
     * Prefix for the backup log messages. The catch block in backupDatabase also uses it in the
     * log tag.
     */
    private String backup_submsg;


    /**
     * Only stores the context. No database is opened, so open() or another opener must run before
     * any method that uses the database field.
     */
    public TAGDBAdapter(Context ctx) {
        this.context = ctx;

    }

    /**
     * Renumbers stored activities. For each index i of the old_activity_order_migration array,
     * every activity_table row whose activity_a equals the text row[i] is set to the string of i.
     * It reads the static resources, so a DatabaseHelper must already exist. It works on the given
     * handle, not on the adapter's field. It returns true once the loop ends.
     */
    public static Boolean migrateActivityOrder(SQLiteDatabase db) {
        String[] row = resources.getStringArray(R.array.old_activity_order_migration);
        for (int i = 0; i < row.length; i++) {
            ContentValues db_updateval = new ContentValues();
            db_updateval.put(KEY_activity_a_value, i);
            // Example: if row[3] holds an old activity text, every activity_a equal to that text
            // becomes "3". Rows holding texts that are not in the array stay as they are.
            db.execSQL("UPDATE activity_table set activity_a = \"" + String.valueOf(i) + "\" where \"activity_a\" = \"" + row[i] + "\";");
            Log.d("jdoe", "i= " + i + " updating from: " + row[i] + " to: " + String.valueOf(i));
        }
        return true;
    } // end migrateActivityOrder;


    /**
     * Adds tag_type, activity_sort, tag_sort and template_type to existing tables. SQLite raises
     * SQLException when a column already exists. Each ALTER has its own try block, so a column
     * that is already there does not stop the others from being added.
     */
    private void upgradeColumns(SQLiteDatabase db) {
        // Alter Table Column definieren...
        try {
            db.execSQL("ALTER TABLE " + DATABASE_TABLE_TAG
                    + " ADD COLUMN " + KEY_tag_type + " INTEGER DEFAULT 0");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("ALTER TABLE " + DATABASE_TABLE_ACTIVITY
                    + " ADD COLUMN " + KEY_activity_sort + " INTEGER");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("ALTER TABLE " + DATABASE_TABLE_TAG
                    + " ADD COLUMN " + KEY_tag_sort + " INTEGER");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("ALTER TABLE " + "template_table"
                    + " ADD COLUMN " + KEY_template_type + " INTEGER DEFAULT 0");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one lookup row that pairs an activity index with its display text. a_value_en and
     * a_value_default stay NULL. It returns the new _id, or -1 if the insert fails, for example on
     * a null text, because a_value_current is NOT NULL.
     */
    public long insertAValue(int a_value_nr, String A_Value) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_a_value_nr, a_value_nr);
        initialValues.put(KEY_a_value_curr, A_Value);

        return database.insert(DATABASE_TABLE_A_VALUES, null, initialValues);
    }


    /**
     * Adds a widget row keyed by the widget id in widget_id. The _id is separate. Cycle, type and
     * size take the schema defaults (-5, 1 and NULL). A null alpha or color argument stores NULL
     * instead of the defaults 0 and ffffff.
     */
    public long insertWidget(int wid, String uid, String name, String color, String alpha, String icon) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_widget_wid, wid);
        initialValues.put(KEY_widget_uid, uid);
        initialValues.put(KEY_widget_name, name);
        initialValues.put(KEY_widget_alpha, alpha);
        initialValues.put(KEY_widget_color, color);
        initialValues.put(KEY_widget_icon, icon);

        return database.insert(DATABASE_TABLE_WIDGET, null, initialValues);
    }

    /**
     * Creates the stats row for a tag whose _id is rowId. created and last_scan both get the
     * current local time as text. curr_cycle, next_cycle, nr_of_cycles and number_of_scans all
     * start at the schema default of 1.
     */
    public long insertTagStats(long rowId) { // für tag_stats_table

        long time = Calendar.getInstance().getTimeInMillis();
        // The pattern yields text such as 2000-01-31 13:05:09 in the device's default locale and
        // time zone. The schema's CURRENT_TIMESTAMP default for created is never used here because
        // a value is always supplied.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String formatterString = formatter.format(new Date(time));

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_templ_s_last_scan, formatterString);
        initialValues.put(KEY_templ_s_s_rowid_t, rowId);
        initialValues.put(KEY_templ_s_created, formatterString);

        return database.insert(DATABASE_TEMPLATE_STATS, null, initialValues);
    }

    /**
     * Records the technology string and the value stored in mifare_uid for the tag whose _id is
     * tagId. It returns the new _id, or -1 on failure.
     */
    public long insertTagTech(long tagId, String tech, String mifare) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_tag_tech_tagID, tagId);
        initialValues.put(KEY_tag_tech_tech, tech);
        initialValues.put(KEY_tag_tech_p2, mifare);

        return database.insert(DATABASE_TABLE_TAGTECH, null, initialValues);
    }

    /**
     * Adds one activity to the template whose _id is rowId. The cycle, sort and placeholder
     * columns stay NULL. A null activity or parameter makes the insert fail and return -1, because
     * both columns are NOT NULL.
     */
    public long insertTemplateActivity(long rowId, String activity, String parameter, String parameter_name) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_templ_activity_template_id, rowId);
        initialValues.put(KEY_templ_activity_name, activity);
        initialValues.put(KEY_templ_activity_paraval, parameter);
        initialValues.put(KEY_templ_activity_paraval_name, parameter_name);
        Log.d("jdoe", "createtemplateactivity");
        return database.insert("template_activity_table", null, initialValues);
    }

    /**
     * Creates an empty template. template_sort stays NULL and template_type takes its default of
     * 0. Activities are attached afterwards through insertTemplateActivity or
     * copyActivitiesToTemplate.
     */
    public long insertTemplate(String name) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_name, name);

        return database.insert("template_table", null, initialValues);
    }

    /**
     * Appends one log entry for a tag uid and cycle, stamped with the current local time in the
     * same text format as the stats rows.
     */
    public long insertLog(String uid, int cycle) {
        long time = Calendar.getInstance().getTimeInMillis();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String formatterString = formatter.format(new Date(time));

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_log_log_uid, uid);
        initialValues.put(KEY_log_log_cycle, cycle);
        initialValues.put(KEY_log_log_timestamp, formatterString);

        return database.insert(DATABASE_TABLE_LOG, null, initialValues);
    }

    /**
     * Adds one activity to the tag whose _id is rowId, in the given cycle. activity_sort stays
     * NULL. The activity number is passed as a string and stored in the text column activity_a.
     */
    public long insertActivity(String name, long rowId, String parameter, String parameter_name, int cycle) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_activity_parent, rowId);
        initialValues.put(KEY_activity_a_value, name);
        initialValues.put(KEY_activity_para_key, parameter);
        initialValues.put(KEY_activity_para_name, parameter_name);
        initialValues.put(KEY_activity_cycle, cycle);
        return database.insert(DATABASE_TABLE_ACTIVITY, null, initialValues);
    }

    //---insert a title into the database---
    public long insertTag(String title, String uid, int type) {
        // Adds a tag with a title, uid and type. tech, activity, the placeholder and tag_sort stay
        // NULL. A null title or uid makes the insert return -1, because both are NOT NULL.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_title, title);
        initialValues.put(KEY_uid, uid);
        initialValues.put(KEY_tag_type, type);
        return database.insert(DATABASE_TABLE_TAG, null, initialValues);
    }

    /**
     * Looks up one template by _id and returns only its _id and name.
     */
    public Cursor queryTemplate(Long RowID) {
        Cursor mCursor =

                database.query(true, "template_table", new String[]{
                                KEY_template_id, KEY_name}, KEY_template_id + "=" + RowID,
                        null, null, null, null, null);

        // The cursor is moved to its first row so callers can read it directly. When no template
        // matches, moveToFirst leaves it empty and callers must check getCount or the return of
        // moveToFirst.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Replaces stored parameter texts with their index in the matching resource array, for the
     * on/off/toggle group, activity 7 (ringerarray) and activity 12 (mediabuttons). Example: an
     * activity-20 row whose parameter equals onofftoggle[2] gets the parameter 2.
     * updateParameterNames calls it first, so the later steps can match numeric parameters.
     */
    public void migrateParameterTexts() {
        String[] onOffTexts = resources.getStringArray(R.array.onofftoggle);
        // The same activity numbers appear in populatePValues, updateParameterNames and
        // updateTemplateParameterNames. They must stay in step across all four methods.
        int[] onOffActivities = {20, 21, 5, 6, 8, 27, 22, 26};
        for (int e = 0; e < onOffActivities.length; e++) {
            for (int i = 0; i < onOffTexts.length; i++) {
                database.execSQL("UPDATE activity_table set parameter = " + i + " where activity_a = " + onOffActivities[e] + " AND parameter = \"" + onOffTexts[i] + "\";");
                Log.d("jdoe", "update parametertext (onofftoggle): " + i + " to " + onOffTexts[i]);
            }
        }
        String[] ringerTexts = resources.getStringArray(R.array.ringerarray);
        int[] ringerActivities = {7}; // Ringer
        for (int y = 0; y < ringerActivities.length; y++) {
            for (int i = 0; i < ringerTexts.length; i++) {
                database.execSQL("UPDATE activity_table set parameter = " + i + " where activity_a = " + ringerActivities[y] + " AND parameter = \"" + ringerTexts[i] + "\";");
                Log.d("jdoe", "update parametertext (ringer): " + i + " to " + ringerTexts[i]);
            }
        }
        String[] mediaTexts = resources.getStringArray(R.array.mediabuttons);
        int[] mediaActivities = {12}; // Media buttons
        for (int z = 0; z < mediaActivities.length; z++) {
            for (int i = 0; i < mediaTexts.length; i++) {
                database.execSQL("UPDATE activity_table set parameter = " + i + " where activity_a = " + mediaActivities[z] + " AND parameter = \"" + mediaTexts[i] + "\";");
                Log.d("jdoe", "update parametertext (media): " + i + " to " + mediaTexts[i]);
            }
        }
    }


    /**
     * Copies every activity of template temp_id into activity_table as activities of tag tag_id,
     * all in the given cycle, with one INSERT ... SELECT. activity_sort stays NULL. An unknown
     * template id copies nothing and raises no error.
     */
    public void copyTemplateToActivities(long tag_id, long temp_id, int cycle) {

        String insertAll = "INSERT INTO activity_table " +
                "(rowid_t, activity_a, activity_cycle, parameter,parameter_name) " +
                "SELECT "
                + tag_id + " AS rowid_t, "
                + KEY_templ_activity_name + " AS activity_a, "
                + cycle
                + " AS activity_cycle, "
                + KEY_templ_activity_paraval + " AS parameter,"
                + KEY_templ_activity_paraval_name + " AS parameter_name"
                + " FROM " + "template_activity_table"
                + " WHERE " + KEY_templ_activity_template_id + "=" + temp_id + ";";
        SQLiteDatabase db;
        // Uses the helper's handle instead of the database field, so open() must have created
        // dbHelper first. Otherwise this line throws NullPointerException.
        db = dbHelper.getWritableDatabase();
        db.execSQL(insertAll);

    }

    /**
     * Resets the receiver preferences to their defaults, commits them, then enables or disables
     * each dispatch component and receiver class from the values just written. resetPreferences
     * calls it after clearing every preference.
     */
    public void applyReceiverDefaults(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("receiver_unspecified", true);
        editor.putBoolean("aggressive_mode", true);
        editor.putBoolean("receiver_activityTag", true);
        editor.putBoolean("receiver_special_ReTag", true);
        editor.putBoolean("receiver_wifiTag", false);
        editor.putBoolean("receiver_battery_tag", false);
        editor.putBoolean("receiver_bt", false);
        editor.putBoolean("receiver_power", false);
        editor.putBoolean("receiver_boot", false);
        editor.putBoolean("retag_support_xposed_tag_lost", true);
        // commit() writes synchronously. The reads that follow therefore see the values just
        // stored, so every component is set to the default listed above it.
        editor.commit();
        setReceiverEnabledByName(context,"com.norvato.NFC_ReTag_dispatch_url", prefs.getBoolean("aggressive_mode", true));
        setReceiverEnabledByName(context,"com.norvato.NFC_ReTag_dispatch_smarttag", prefs.getBoolean("aggressive_mode", true));
        setReceiverEnabledByName(context,"com.norvato.NFC_ReTag_dispatch_nfc", prefs.getBoolean("receiver_special_ReTag", true));
        setReceiverEnabledByName(context,"com.norvato.NFC_ReTag_dispatch_vers_independent_r", prefs.getBoolean("receiver_special_ReTag", true));
        setReceiverEnabledByName(context,"com.norvato.NFC_ReTag_dispatch_other", prefs.getBoolean("receiver_unspecified", true));
        setReceiverEnabledByName(context,"com.norvato.NFC_ReTag_dispatch_tag", prefs.getBoolean("receiver_activityTag", true));
        setReceiverEnabledByName(context,"com.norvato.NFC_ReTag_dispatch_vers_independent", prefs.getBoolean("receiver_activityTag", true));
        setReceiverEnabledByName(context,"com.norvato.NFC_ReTag_dispatch_beam", prefs.getBoolean("receiver_activityTag", true));

        setReceiverEnabled(context, NFC_ReTAG_receiver_wifi.class, prefs.getBoolean("receiver_wifiTag", false));
        setReceiverEnabled(context, NFC_ReTAG_receiver_battery.class, prefs.getBoolean("receiver_battery_tag", false));
        setReceiverEnabled(context, NFC_ReTAG_receiver_bt.class, prefs.getBoolean("receiver_bt", false));
        setReceiverEnabled(context, NFC_ReTAG_receiver_power.class, prefs.getBoolean("receiver_power", false));
        setReceiverEnabled(context, NFC_ReTAG_receiver_boot.class, prefs.getBoolean("receiver_boot", false));
        this.setReceiverEnabledByName(context, "com.norvato.NFC_ReTag_dispatch_tag_lost", prefs.getBoolean("retag_support_xposed_tag_lost", true));
        // With the defaults, unknown and nfc_retag are both true, and auto_aar is false because
        // receiver_unspecified is true. The helper is therefore disabled. It is enabled only when
        // receiver_unspecified is false and receiver_special_ReTag is true.
        Boolean unknown = prefs.getBoolean("receiver_unspecified", true);
        Boolean nfc_retag = prefs.getBoolean("receiver_special_ReTag", true);
        Boolean auto_aar = (prefs.getBoolean("receiver_unspecified", true) ? false : true);
        // AAR helper only runs if another dispatcher is on and the unspecified receiver is off
        this.setReceiverEnabledByName(context, "com.norvato.NFC_ReTag_dispatch_AAR_helper", (unknown || nfc_retag ? auto_aar : false));
        Log.i(NFC_ReTAG.logTag, "cleanup receivers finished");

    }

    /**
     * Enables or disables a receiver class in the package manager. For the wifi receiver, when the
     * receiver_wifiTag preference is on, it first stores the SSID and BSSID of the current
     * connection as the trigger network. That decision follows the preference, not the enabled
     * argument.
     */
    protected void setReceiverEnabled(Context context, Class class_name, Boolean enabled) {
        if (class_name == NFC_ReTAG_receiver_wifi.class) {
            // Get Homewifi wifiinfo
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Boolean wifi_on = prefs.getBoolean("receiver_wifiTag", false);
            if (wifi_on) {
                WifiManager wiFi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wiFi != null) {
                    WifiInfo connectionInfo = wiFi.getConnectionInfo();
                    // getConnectionInfo can report a null BSSID or SSID, for example when not
                    // connected. "NoInfo" is then stored so the preference always holds text.
                    String bssid = connectionInfo.getBSSID() != null ? connectionInfo.getBSSID() : "NoInfo";
                    String ssid = connectionInfo.getSSID() != null ? connectionInfo.getSSID() : "NoInfo";
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Trigger_BSSID", bssid);
                    editor.putString("Trigger_SSID", ssid);
                    editor.commit(); // Update BSSID and SSID using current home wifi information
                }
            }
        }
        // DONT_KILL_APP changes the component state without stopping the app's process.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, class_name),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

    } // end setReceiverEnabled

    /**
     * Same as setReceiverEnabled, but the component is named by a string. The name is paired with
     * this app's package name, so each string must be the full component class name registered in
     * that package.
     */
    protected void setReceiverEnabledByName(Context context, String class_name, Boolean enabled) {

        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context.getPackageName(), class_name),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

    } // end setReceiverEnabledByName

    /**
     * Deletes by the widget_id column, the widget id passed to insertWidget, not by _id. It
     * returns true only if at least one row matched.
     */
    public boolean deleteWidget(int WID) {

        return database.delete(DATABASE_TABLE_WIDGET, KEY_widget_wid + "="
                + WID, null) > 0;

    }

    /**
     * Drops one cycle from a tag. It writes cycles - 1 as the new cycle total in the tag's stats
     * and deletes every activity of that tag in the given cycle. Example: with cycles 3 the total
     * becomes 2. The caller passes the current total. Later cycles keep their numbers.
     */
    public boolean deleteActivityCycle(int cycle, Long tagID, int cycles) {
        ContentValues args = new ContentValues();
        args.put(KEY_templ_s_nr_of_cycles, cycles - 1);
        // The && short-circuits. The delete runs only if the stats update changed a row, and a
        // delete count is never below zero. The result therefore equals whether the tag had a
        // stats row.
        return database.update(DATABASE_TEMPLATE_STATS, args, KEY_templ_s_s_rowid_t + " = " + tagID, null) > 0
                && database.delete(DATABASE_TABLE_ACTIVITY, KEY_activity_parent + "=" + tagID + " AND " + KEY_activity_cycle + " = " + cycle, null) >= 0;

    }

    /**
     * Sets only next_cycle for the tag whose _id is rowId, to the value passed. It returns false
     * if the tag has no stats row.
     */
    public boolean updateNextCycle(long rowId, int currCycle) {

        ContentValues args = new ContentValues();
        args.put(KEY_templ_s_next_cycle, currCycle);
        // send update with stats
        return database.update(DATABASE_TEMPLATE_STATS, args, KEY_templ_s_s_rowid_t + "=" + rowId, null) > 0;
    }

    /**
     * Records a scan. The cycle and scan values passed in are stored as they are, not incremented,
     * and last_scan is set to now. The caller works out the next cycle and the new scan count.
     */
    public boolean updateTagStats(long rowId, int currCycle, int nextCycle, int scans) {
        long time;
        SimpleDateFormat formatter;
        String formatterString;
        // Timestamp comes from current time
        time = Calendar.getInstance().getTimeInMillis();
        formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        formatterString = formatter.format(new Date(time));
        ContentValues args = new ContentValues();
        args.put(KEY_templ_s_curr_cycle, currCycle);
        args.put(KEY_templ_s_next_cycle, nextCycle);
        args.put(KEY_templ_s_last_scan, formatterString);
        args.put(KEY_templ_s_number_of_scans, scans);
        // send update with stats
        return database.update(DATABASE_TEMPLATE_STATS, args, KEY_templ_s_s_rowid_t + "=" + rowId, null) > 0;
    }


    /**
     * Rewrites one activity row, chosen by _id, including its parent tag, so an activity can be
     * moved to another tag. Its cycle and sort stay unchanged.
     */
    public boolean updateActivity(long rowId, long tagId, String name, String parameter, String parameter_name) {
        ContentValues args = new ContentValues();
        args.put(KEY_activity_parent, tagId);
        args.put(KEY_activity_a_value, name);
        args.put(KEY_activity_para_key, parameter);
        args.put(KEY_activity_para_name, parameter_name);
        return database.update(DATABASE_TABLE_ACTIVITY, args, KEY_activity_phony_id + "=" + rowId, null) > 0;
    }

    /**
     * Renames one template by _id. It returns false when no template has that id.
     */
    public boolean updateTemplateName(long rowId, String name) {
        ContentValues args = new ContentValues();
        args.put(KEY_name, name);
        return database.update("template_table", args, KEY_template_id + "=" + rowId, null) > 0;
    }


    /**
     * Writes cycles + 1 as the tag's cycle total. Example: a tag with 2 cycles is set to 3. The
     * caller passes the current total, because the stored value is not read.
     */
    public boolean incrementCycles(Long tagRowId, int cycles) {
        ContentValues args = new ContentValues();
        args.put(KEY_templ_s_nr_of_cycles, cycles + 1);
        return database.update(DATABASE_TEMPLATE_STATS, args, KEY_templ_s_s_rowid_t + " = " + tagRowId, null) > 0;
    }

    /**
     * Finds tags by exact uid. The uid is passed as a bound argument. The cursor is moved to its
     * first row, and it is empty when no tag has that uid.
     */
    public Cursor queryTagByUid(String UID) {
        Cursor mCursor =

                database.query(true, DATABASE_TABLE_TAG, new String[]{
                                KEY_tag_id, KEY_title, KEY_uid, KEY_tech, KEY_activity}, KEY_uid + "=?",
                        new String[]{UID}, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Opens the writable database only when none is held, so repeated calls reuse one handle. On a
     * new file getWritableDatabase runs DatabaseHelper.onCreate, which sets the database field
     * itself and builds the full schema before this assignment.
     */
    public TAGDBAdapter open() {
        if (database == null) {
            dbHelper = new DatabaseHelper(this, context);
            database = dbHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * Copies the raw database file into a folder under external storage. msg_mode picks the file
     * name and log prefix, and only mode 0 shows a toast. If storage cannot be written nothing
     * happens. Every exception is caught and logged, so callers get no failure signal.
     */
    public void backupDatabase(int msg_mode) {
        Log.d("Backup NFC_RETAG DB", "Start");
        try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                String currentDBPath = context.getDatabasePath(DATABASE_NAME).toString();

                Time now = new Time();
                now.setToNow();
                // Stamp in the compact RFC 2445 date-time form. It makes the names for modes 0, 6
                // and 7 unique per second, while modes 1, 5 and the fallback reuse one fixed name
                // and overwrite the earlier copy.
                String tpattern = now.format2445();


                // Mode 1 is the automatic backup, 0 a user backup, 5 the backup before an upgrade,
                // 6 before an import and 7 before a full wipe. Any other value gets the plain name
                // ReTAG_Backup_DB.
                if (msg_mode == 1) {
                    backup_submsg = "Auto backup: ";
                    backup_fileName = "ReTAG_Backup_DB-auto";
                } else if (msg_mode == 0) {
                    backup_fileName = "ReTAG_Backup_DB-" + tpattern;

                    backup_submsg = "User backup: ";
                } else if (msg_mode == 5) {
                    backup_fileName = "ReTAG_Backup_DB-UpdateDB";
                    backup_submsg = "User backup: ";
                } else if (msg_mode == 6) {
                    backup_fileName = "ReTAG_Backup_DB-pre_import-" + tpattern;
                    backup_submsg = "Pre-Import backup: ";
                } else if (msg_mode == 7) {
                    backup_fileName = "ReTAG_Backup_DB-pre_Full_wipe-" + tpattern;
                    backup_submsg = "Full_wipe backup: ";
                } else {
                    backup_fileName = "ReTAG_Backup_DB";
                    backup_submsg = "Backup: ";
                }

                File currentDB = new File(currentDBPath);
                // Backups go to a per-app folder named by NFC_ReTAG.appFolderName. importDatabase
                // reads from the same folder, so the names written here are the ones it can load
                // back.
                File backupfolder = new File(sd.getPath() + "/NFC ReTAG/" + NFC_ReTAG.appFolderName + "/");
                try {
                    backupfolder.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final File backupDB;
                backupDB = new File(backupfolder, backup_fileName);

                // The whole file is copied with one channel transfer. The finally block closes the
                // source, and the target if it was opened, even when the transfer throws.
                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = null;
                    try {
                        dst = new FileOutputStream(backupDB).getChannel();
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        src.close();
                        if (dst != null) dst.close();
                    }
                    Log.i("Backup NFC_RETAG DB", backup_submsg + "Backup done NFC ReTAG. File stored in: " + backupfolder.getPath().toString());
                    if (msg_mode == 0) {
                        Toast
                                .makeText(
                                        context,
                                        context.getString(R.string.backup_done_file_stored_in)
                                                + backupfolder
                                                .getPath()
                                                .toString(),
                                        Toast.LENGTH_LONG).show();
                    }

                } else {
                    Log.d(backup_submsg + "Backup Error NFC ReTAG", "File not found");

                }
            }
        } catch (Exception e) {
            // The tag uses whatever backup_submsg held when the exception was thrown. That can be
            // the prefix from an earlier call if the failure came before the mode was read.
            Log.d(backup_submsg + "Backup Error NFC ReTAG", e.getMessage(), e);
        }
    }

    /**
     * Copies the activities of one cycle of a tag into template rowId, leaving out rows whose
     * activity is 44. The template rows get no cycle. Together with insertTemplate, this turns a
     * tag's cycle into a reusable template.
     */
    public void copyActivitiesToTemplate(long tag_RowId, long rowId, int cycle) {

        // activity_t in the WHERE clause is the alias the select list gives to activity_a. SQLite
        // lets WHERE use select-list aliases, so the filter compares each row's activity value
        // against 44.
        String insertAll = "INSERT INTO " + "template_activity_table"
                + " (template_id, activity_t, parameter, parameter_name_t) "
                + "SELECT "
                + rowId + " AS template_id, "
                + KEY_activity_a_value + " AS activity_t, "
                + KEY_activity_para_key + " AS parameter, "
                + KEY_activity_para_name + " AS parameter_name_t "
                + "FROM " + DATABASE_TABLE_ACTIVITY
                + " WHERE " + KEY_activity_parent + " =" + tag_RowId
                + " AND " + KEY_activity_cycle + " = " + cycle
                + " AND " + KEY_templ_activity_name + " != " + 44 + ";";
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        db.execSQL(insertAll);

    }

    /**
     * Clears every default preference, not only the receiver ones. It then rebuilds the activity
     * lookup table and reapplies the receiver defaults. populateAValues opens the database if
     * needed, so this also works before open().
     */
    protected void resetPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        populateAValues();
        applyReceiverDefaults(context);

        Log.e("ReTAGDBAdapter", "reset pref finished");

    }

    /**
     * Removes a tag together with its activities, technology rows and stats row. Each child delete
     * has its own try block so one failure does not stop the rest. The result reflects only the
     * tag row. Widget rows that point at the tag's uid are not touched.
     */
    public boolean deleteTag(long rowId) {
        try {
            database.delete(DATABASE_TABLE_ACTIVITY, KEY_activity_parent
                    + "=" + rowId, null);
        } catch (Exception e) {
            Log.d("Error jdoe delete activity_table", e.getMessage(), e);
        }
        try {
            database.delete(DATABASE_TABLE_TAGTECH, KEY_tag_tech_tagID
                    + "=" + rowId, null);
        } catch (Exception e) {
            Log.d("Error jdoe delete tech_table", e.getMessage(), e);
        }
        try {
            database.delete(DATABASE_TEMPLATE_STATS, KEY_templ_s_s_rowid_t
                    + "=" + rowId, null);
        } catch (Exception e) {
            Log.d("Error jdoe delete stats_table", e.getMessage(), e);
        }

        boolean success = database.delete(DATABASE_TABLE_TAG, KEY_tag_id
                + "=" + rowId, null) > 0;
        return success;

    }

    /**
     * Rewrites one template activity by _id, including which template it belongs to.
     * template_activity_value_nr goes to the parameter column and template_activity_value to
     * parameter_name_t.
     */
    public boolean updateTemplateActivity(long rowId, long template_id, String template_activity, String template_activity_value_nr, String template_activity_value) {
        ContentValues args = new ContentValues();
        args.put(KEY_templ_activity_template_id, template_id);
        args.put(KEY_templ_activity_name, template_activity);
        args.put(KEY_templ_activity_paraval, template_activity_value_nr);
        args.put(KEY_templ_activity_paraval_name, template_activity_value);

        return database.update("template_activity_table", args, KEY_templ_activity_id + "=" + rowId, null) > 0;
    }

    /**
     * Changes only title and uid. Type, sort and the other columns keep their values.
     */
    public boolean updateTag(long rowId, String title, String uid) {
        ContentValues args = new ContentValues();
        args.put(KEY_title, title);
        args.put(KEY_uid, uid);

        return database.update(DATABASE_TABLE_TAG, args, KEY_tag_id + "=" + rowId, null) > 0;
    }


    //---closes the database---
    public void close() {
        // Setting the field back to null lets a later open() or lazy opener reopen the file. The
        // helper itself is kept.
        if (database != null) {
            database.close();
            database = null;
        }
    }


    /**
     * Builds or rebuilds the schema and refreshes derived data. Mode 0 keeps all user data, mode 1
     * drops the template and stats tables, and mode 2 first backs up with mode 7 and then drops
     * the tag, activity, tech and widget tables too. In every mode the lookup tables and the log
     * table are dropped and recreated. The final toast appears only if both try phases succeed.
     */
    public void repairDatabase(int mode) {
        int abort = 0; // 0 = no error; 1 = an error occurred while creating the tables or updating the data

        // When called from DatabaseHelper the field already holds the handle being created, so no
        // second helper is built here.
        if (database == null) {
            dbHelper = new DatabaseHelper(this, context);
            database = dbHelper.getWritableDatabase();
        }
        try {
            // Mode 2 also passes the mode check before the template tables, so a full wipe clears
            // templates and stats as well.
            if (mode == 2) {
                backupDatabase(7);
                database.execSQL("DROP TABLE IF EXISTS " + TAGDBAdapter.DATABASE_TABLE_TAG);
                database.execSQL("DROP TABLE IF EXISTS " + TAGDBAdapter.DATABASE_TABLE_ACTIVITY);
                database.execSQL("DROP TABLE IF EXISTS " + TAGDBAdapter.DATABASE_TABLE_TAGTECH);
                database.execSQL("DROP TABLE IF EXISTS " + TAGDBAdapter.DATABASE_TABLE_WIDGET);
            }

            // "create table if not exists" keeps any table that already exists, with its rows,
            // unchanged. Older tables missing newer columns are handled by the ALTER statements
            // and upgradeColumns further down.
            database.execSQL("create table if not exists "
                    + TAGDBAdapter.DATABASE_TABLE_TAG
                    + " ("
                    + KEY_tag_id
                    + " integer primary key autoincrement, "
                    + KEY_title
                    + " text not null, "
                    + KEY_uid
                    + " text not null, "
                    + KEY_tech
                    + " text , "
                    + KEY_activity
                    + " text , "
                    + KEY_PLACEHOLDER1
                    + " text , "
                    + KEY_tag_type
                    + " integer default "
                    + 0
                    + ", "
                                        + KEY_tag_sort
                    + " integer " + ");");
            database.execSQL("create table if not exists "
                    + TAGDBAdapter.DATABASE_TABLE_ACTIVITY
                    + " ("
                    + KEY_activity_id
                    + " integer primary key autoincrement, "
                    + KEY_activity_parent + " integer not null, "
                    + KEY_activity_a_value + " text not null, "
                    + KEY_activity_para_key + " text not null, "
                    + KEY_activity_para_name + " text, "
                    + KEY_activity_cycle + " integer default 1, "
                    + KEY_activity_sort + " integer" + ");");

            database.execSQL("create table if not exists "
                    + TAGDBAdapter.DATABASE_TABLE_TAGTECH
                    + " ("
                    + KEY_tag_id
                    + " integer primary key autoincrement, "
                    + KEY_tag_tech_tagID
                    + " integer not null, "
                    + KEY_tag_tech_tech
                    + " text, "
                    + KEY_tag_tech_p2
                    + " text, "
                    + "placeholder_tech" + " text );");
            database.execSQL("create table if not exists "
                    + TAGDBAdapter.DATABASE_TABLE_WIDGET
                    + " ("
                    + KEY_widget_id
                    + " integer primary key autoincrement, "
                    + KEY_widget_wid
                    + " integer not null, "
                    + KEY_widget_uid
                    + " text, "
                    + KEY_widget_name
                    + " text, "
                    + KEY_widget_alpha
                    + " text default 0, "
                    + KEY_widget_cycle
                    + " integer default -5, "
                    + KEY_widget_type
                    + " integer default 1, "
                    + KEY_widget_color
                    + " text default ffffff, "
                    + KEY_widget_icon
                    + " text,"
                    + KEY_widget_size
                    + " text, "
                    + KEY_widget_p1
                    + " text, "
                    + "placeholder_wdg2" + " text);");

            // These tables are dropped only in modes 1 and 2. createTagStatsForTags is run under
            // the same condition later, so every remaining tag gets a new stats row.
            if (mode == 2 || mode == 1) {
                database.execSQL("DROP TABLE IF EXISTS " + "template_table");
                database.execSQL("DROP TABLE IF EXISTS " + "template_activity_table");
                database.execSQL("DROP TABLE IF EXISTS " + TAGDBAdapter.DATABASE_TEMPLATE_STATS);
            }
            database.execSQL("create table if not exists "
                    + "template_table"
                    + " ("
                    + KEY_template_id
                    + " integer primary key autoincrement, "
                    + KEY_name + " text not null, " + KEY_template_sort
                    + " integer, "
                    + KEY_temp_p2
                    + " text, "
                    + KEY_template_type
                    + " INTEGER DEFAULT " + 0 + ");");
            database.execSQL("create table if not exists "
                    + "template_activity_table"
                    + " ("
                    + KEY_templ_activity_id
                    + " integer primary key autoincrement, "
                    + KEY_templ_activity_template_id
                    + " integer not null, "
                    + KEY_templ_activity_name
                    + " text not null, "
                    + KEY_templ_activity_paraval + " text not null,"
                    + KEY_templ_activity_paraval_name + " text,"
                    + KEY_templ_activity_cycle + " integer, "
                    + KEY_templ_activity_sort + " integer, "
                    + KEY_templ_activity_p2 + " text);");

            database.execSQL("create table if not exists "
                    + TAGDBAdapter.DATABASE_TEMPLATE_STATS
                    + " ("
                    + "_id"
                    + " integer primary key autoincrement, "
                    + KEY_templ_s_s_rowid_t
                    + " integer not null, "
                    + KEY_templ_s_curr_cycle
                    + " integer default 1,"
                    + KEY_templ_s_next_cycle
                    + " integer default 1, "
                    + KEY_templ_s_nr_of_cycles
                    + " integer default 1, "
                    + KEY_templ_s_last_scan
                    + " integer,"
                    + KEY_templ_s_number_of_scans
                    + " integer default 1,"
                    + KEY_templ_s_created
                    + " integer default CURRENT_TIMESTAMP, "
                    + KEY_templ_s_p1
                    + " text, " + KEY_templ_s_p2 + " text);");

            // Both lookup tables are always rebuilt from resources, so their rows always match the
            // current arrays. populatePValues and populateAValues refill them later in this
            // method.
            database.execSQL("DROP TABLE IF EXISTS " + TAGDBAdapter.DATABASE_TABLE_A_VALUES);
            database.execSQL("DROP TABLE IF EXISTS " + TAGDBAdapter.DATABASE_TABLE_P_VALUES);
            database.execSQL("create table if not exists "
                    + TAGDBAdapter.DATABASE_TABLE_A_VALUES
                    + " ("
                    + KEY_ACTIVITY_ID
                    + " integer primary key autoincrement, "
                    + KEY_a_value_nr
                    + " integer not null, "
                    + KEY_a_value_en
                    + " text , "
                    + KEY_a_value_default
                    + " text, "
                    + KEY_a_value_curr + " text not null, " + "sort" + " integer, "
                    + "placeholder_a_values" + " text" + ");");

            database.execSQL("create table if not exists "
                    + TAGDBAdapter.DATABASE_TABLE_P_VALUES
                    + " ("
                    + KEY_ACTIVITY_ID
                    + " integer primary key autoincrement, "
                    + KEY_para_activity_nr
                    + " integer not null, "
                    + KEY_para_value_nr
                    + " integer not null,"
                    + KEY_para_value_en
                    + " text , "
                    + KEY_para_value_default + " text, "
                    + KEY_para_value_curr + " text not null, " + "sort"
                    + " integer, " + "placeholder_p_values" + " text" + ");");

            // Drops and recreates the log table, so every repair, and therefore every import and
            // database creation, empties the scan log.
            createLogTable();

            Log.i("NFC ReTAG", "Repair done -> tables created");
            Toast.makeText(context, R.string.nfc_retag_db_repair_tables_created, Toast.LENGTH_LONG).show();
        } catch (SQLException e) {
            e.printStackTrace();
            Log.i("NFC ReTAG", "tables created -> ERROR");
            abort = 1;
        }


        // Each ALTER adds one column that older databases lack. An SQLException here means the
        // column already exists, which is logged and is not treated as an abort.
        try {
            database.execSQL("ALTER TABLE " + "template_activity_table"
                    + " ADD COLUMN " + KEY_templ_activity_cycle + " INTEGER");
            Log.i("NFC ReTAG", "Repair done -> colums added");
            Toast.makeText(context, "2131165442 4", Toast.LENGTH_LONG).show();
        } catch (SQLException e) {
            e.printStackTrace();
            Log.i("NFC ReTAG", "colums created -> already available: 4");
        }
        try {
            database.execSQL("ALTER TABLE " + TAGDBAdapter.DATABASE_TABLE_ACTIVITY
                    + " ADD COLUMN " + KEY_activity_para_name + " TEXT");
            Log.i("NFC ReTAG", "Repair done -> colums added");
            Toast.makeText(context, "2131165442 1", Toast.LENGTH_LONG).show();
        } catch (SQLException e) {
            e.printStackTrace();
            Log.i("NFC ReTAG", "colums created -> already available: 1");
        }
         try {
             database.execSQL("ALTER TABLE " + "template_activity_table"
                        + " ADD COLUMN " + KEY_templ_activity_paraval_name + " TEXT");
             Log.i("NFC ReTAG", "Repair done -> colums added");
             Toast.makeText(context, "2131165442 2", Toast.LENGTH_LONG).show();
         } catch (SQLException e) {
             e.printStackTrace();
             Log.i("NFC ReTAG", "colums created -> already available: 2");
         }
        try {
            database.execSQL("ALTER TABLE " + TAGDBAdapter.DATABASE_TABLE_ACTIVITY
                    + " ADD COLUMN " + KEY_activity_cycle + " INTEGER");
            Log.i("NFC ReTAG", "Repair done -> colums added");
            Toast.makeText(context, "2131165442 3", Toast.LENGTH_LONG).show();
        } catch (SQLException e) {
            e.printStackTrace();
            Log.i("NFC ReTAG", "colums created -> already available: 3");
        }
        // The order matters. Activity texts become indices first, then the parameter lookup rows
        // are rebuilt, cycles below 1 become 1, parameter texts become indices and their names are
        // refilled, and only then are the activity lookup rows and the newer columns added. An
        // exception at any step skips the rest and sets abort.
        try {
            migrateActivityOrder(database);
            populatePValues();
            normalizeActivityCycles();
            updateParameterNames();
            populateAValues();
            upgradeColumns(database);
            // In mode 0 the stats rows still exist, so new ones are only created after the stats
            // table was dropped. Otherwise each tag would get a duplicate row.
            if (mode == 2 || mode ==1) {
                createTagStatsForTags();
            }
            // After any repair every tag's next cycle is set back to 1.
            resetAllNextCycles();
            Log.i("NFC ReTAG", "Repair done -> update data");
            Toast.makeText(context, R.string.nfc_retag_update_data_done, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("NFC ReTAG", "update data -> ERROR");
            abort = 1;
        }
        if (abort == 0) {
            Log.i("NFC ReTAG", "Update/Repair done -> OK");
            Toast.makeText(context,
                    R.string.nfc_retag_db_repair_done,
                    Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Overwrites the database file with a backup, then runs repairDatabase(0) so the imported file
     * gets the current schema and lookup data. The value "firststart" loads the auto backup from a
     * fixed sibling folder, and any other value is a file name in this app's backup folder. Every
     * exception is caught and logged.
     */
    public void importDatabase(String file_on) {

        Log.d("Start Import NFC_RETAG DB", "OK");
        try {
            String currentDBPath = context.getDatabasePath(DATABASE_NAME).toString();
            File currentDB = new File(currentDBPath);

            // canWrite is false when the database file does not exist yet, so nothing is imported
            // before the database has been created once.
            if (currentDB.canWrite()) {
                File sd = Environment.getExternalStorageDirectory();
                if (file_on.equals("firststart")) {
                    File importfolder = new File(sd.getPath() + "/NFC ReTAG/com.norvato.NFC_ReTAG_FREE/");
                    importFile = new File(importfolder, "ReTAG_Backup_DB-" + "auto");// on first start import the auto backup of NFC ReTAG Free
                } else {
                    File importfolder = new File(sd.getPath() + "/NFC ReTAG/" + NFC_ReTAG.appFolderName + "/");
                    importFile = new File(importfolder, file_on);
                }


                // A missing backup file only produces a toast. The current database stays
                // untouched.
                if (importFile.exists()) {
                    FileChannel src = new FileInputStream(importFile).getChannel();
                    FileChannel dst = null;
                    try {
                        dst = new FileOutputStream(currentDB).getChannel();
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        src.close();
                        if (dst != null) dst.close();
                    }

                    Log.i("NFC ReTAG. Import done.", "OK");
                    Toast.makeText(context,
                            R.string.nfc_retag_import_done,
                            Toast.LENGTH_LONG).show();
                    repairDatabase(0);
                } else {
                    Log.d("Import Error NFC ReTAG", "Backup File not found");
                    Toast.makeText(context, R.string.nfc_retag_error_import_file_not_found,
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.d("Backup Error NFC ReTAG", e.getMessage(), e);
        }

    }


    /**
     * Deletes one activity by _id. It returns true only if the row existed.
     */
    public boolean deleteActivity(long rowId) {
        return database.delete(DATABASE_TABLE_ACTIVITY, KEY_ACTIVITY_ID
                + "=" + rowId, null) > 0;

    }

    /**
     * Returns 1 at once for the package com.norvato.NFC_ReTAG_PRO, before any query. Otherwise the
     * count of existing entries decides: types 0 and 5 share one count from nfcManualUri with a
     * limit of 3. Every other type counts its own nonNfcUri path with a limit of 2. Type -1 always
     * returns -1 after the query.
     */
    public int getEntryLimitState(int type) {
        int limit = 2; // 0 == not allowed, 1 == allowed, 2 == allowed but warning
        if (context.getPackageName().equals("com.norvato.NFC_ReTAG_PRO")) {
            limit = 1; // pro version always allowed
            return limit;

        } else {
            String s = "error";
            try {
               s = String.valueOf(type);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Builds the provider URIs for the count. Types 0 and 5 are counted through
            // nfcManualUri, and every other type through nonNfcUri with the type appended.
            final Uri entries = Uri
                    .withAppendedPath(
                            TagDB_Provider.nonNfcUri, s);
            Uri entriesCheck;
            if (type == 0 || type == 5) {
                entriesCheck = Uri
                        .withAppendedPath(
                                TagDB_Provider.nfcManualUri, "");
            } else {
                entriesCheck = entries;
            }

            String[] projection = {TAGDBAdapter.KEY_tag_id};
            Cursor c;
            c = context.getContentResolver().query(
                    entriesCheck,
                    projection,
                    null, null, null
            );

            // getCount on the returned cursor assumes the provider answered with a cursor and not
            // null.
            int res_check_int = c.getCount();
            c.close();

            int limit_manual_widget = 3;
            int limit_other = 2;
            // Example: for type 0 or 5, counts 0 to 2 give 1, 3 gives 2 and 4 or more give 0. For
            // another type, counts 0 and 1 give 1 and 2 or more give 0.
            switch (type) {
                case -1: // widget check
                    limit = -1;
                    break;
                case 0:
                    if (res_check_int < limit_manual_widget) {
                        limit = 1;
                    } else if (res_check_int < limit_manual_widget + 1) {
                        limit = 2;
                    } else {
                        limit = 0;
                    }
                    break;
                case 5:
                    if (res_check_int < limit_manual_widget) {
                        limit = 1;
                    } else if (res_check_int < limit_manual_widget + 1) {
                        limit = 2;
                    } else {
                        limit = 0;
                    }
                    break;
                default:
                    if (res_check_int < limit_other) {
                        limit = 1;
                    } else {
                        limit = 0;
                    }
                    break;
            }

        }
        return limit;
    }

    /**
     * Inserts one stats row for every tag, with created set to now and every counter at its schema
     * default. It does not check for existing rows, so calling it while stats remain adds a second
     * row per tag.
     */
    public void createTagStatsForTags() {

        long time = Calendar.getInstance().getTimeInMillis();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String formatterString = formatter.format(new Date(time));

        String[] projection = {
                TAGDBAdapter.KEY_tag_id
        };
        Cursor cursor = database.query(TAGDBAdapter.DATABASE_TABLE_TAG,
                projection, null, null,
                null, null, null);
        // The null check only guards the loop. The close below runs either way.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int u = 0; u < cursor.getCount(); u++) {
                String thisId = cursor.getString(cursor.getColumnIndexOrThrow(TAGDBAdapter.KEY_tag_id));
                ContentValues statsInitialValues = new ContentValues();
                statsInitialValues.put(TAGDBAdapter.KEY_templ_s_created, formatterString);
                statsInitialValues.put(TAGDBAdapter.KEY_templ_s_s_rowid_t, thisId);

                database.insert(
                        TAGDBAdapter.DATABASE_TEMPLATE_STATS, null,
                        statsInitialValues);
                cursor.moveToNext();
            }
        }
        cursor.close();


    }

    /**
     * Removes a template's activities first and then the template. A failure deleting the
     * activities is only logged, and the result reflects only the template row.
     */
    public boolean deleteTemplate(long rowId) {
        try {
            database.delete("template_activity_table", KEY_templ_activity_template_id
                    + "=" + rowId, null);
        } catch (Exception e) {
            Log.d("Error jdoe delete template_activity", e.getMessage(), e);
        }

        boolean success = database.delete("template_table", KEY_template_id
                + "=" + rowId, null) > 0;
        return success;

    }

    /**
     * "1" is a WHERE condition that every row meets, so all widgets are deleted and the count
     * comes back. The result is false when the table was already empty.
     */
    public boolean deleteAllWidgets() {
        boolean success = database
                .delete(DATABASE_TABLE_WIDGET, "1", null) > 0;
        return success;
    }

    /**
     * Deletes one template activity by _id. It returns true only if the row existed.
     */
    public boolean deleteTemplateActivity(long rowId) {
        return database.delete("template_activity_table", KEY_templ_activity_id
                + "=" + rowId, null) > 0;

    }

    /**
     * Returns every template with _id, name and sort, in no set order. The cursor is left before
     * the first row, unlike queryTemplate.
     */
    public Cursor queryTemplates() {
        return database.query("template_table", new String[]{KEY_template_id,
                        KEY_name, KEY_template_sort

                }, null, null, null, null, null
        );
    }

    /**
     * Sets one tag's next cycle back to 1. It returns false if the tag has no stats row.
     */
    public boolean resetNextCycle(long rowId) {
        ContentValues args = new ContentValues();
        args.put(KEY_templ_s_next_cycle, 1);
        return database.update(DATABASE_TEMPLATE_STATS, args,
                KEY_templ_s_s_rowid_t + "=" + rowId, null) > 0;

    }

    /**
     * Called from repair db to establish next cycles afterwards
     */

    public boolean resetAllNextCycles() {
        // With no WHERE clause every stats row is updated. The result is false only when the stats
        // table is empty.
        ContentValues args = new ContentValues();
        args.put(KEY_templ_s_next_cycle, 1);
        return database.update(DATABASE_TEMPLATE_STATS, args,
                null, null) > 0;

    }

    /**
     * Returns the held handle, whatever its mode, when one is open. Otherwise it opens a readable
     * one through a new helper, which can still run onCreate and build the schema on a new file.
     */
    public SQLiteDatabase openReadable() {
        if (database == null) {
            dbHelper = new DatabaseHelper(this, context);
            database = dbHelper.getReadableDatabase();
        }
        return database;
    }

    /**
     * Rebuilds the activity lookup table from the activity_order array. Each entry's position
     * becomes its a_value_nr, so the third entry gets 2. It reads resources through the context,
     * not the static field.
     */
    void populateAValues() {
        if (database == null) {
            dbHelper = new DatabaseHelper(this, context);
            database = dbHelper.getWritableDatabase();
        }
        // All old rows are removed first, so repeated calls never leave duplicate numbers.
        database.delete(DATABASE_TABLE_A_VALUES, null, null);
        final Resources res = context.getResources();
        String[] row = res.getStringArray(R.array.activity_order);

        for (int i = 0; i < row.length; i++) {
            String activity_value = row[i];
            insertAValue(i, activity_value);
            Log.d("ReTAGDBAdapter", "insert: " + activity_value);
        }
        Log.d("ReTAGDBAdapter", "update values A");
    }

    /**
     * Rebuilds the parameter lookup table. Each activity in the list gets three rows numbered 0 to
     * 2 from onofftoggle, activity 12 gets one row per mediabuttons entry, and activity 7 one per
     * ringerarray entry. The texts are inserted inside double quotes and the method returns true
     * once all inserts finish.
     */
    public Boolean populatePValues() {
        int array[] = { // IDs of activities that use the on/off/toggle parameter values
                20,
                21,
                5,
                6,
                8,
                27,
                22,
                26,
        };

        if (database == null) {
            dbHelper = new DatabaseHelper(this, context);
            database = dbHelper.getWritableDatabase();
        }

        database.delete(DATABASE_TABLE_P_VALUES, null, null);

        for (int x = 0; x < array.length; x++) {
            String[] row = resources.getStringArray(
                    R.array.onofftoggle);
            // The bound is fixed at 3, so onofftoggle must hold at least three entries. Eight
            // activities times three gives 24 rows from this loop.
            for (int i = 0; i < 3; i++) {

                database.execSQL("INSERT INTO " + DATABASE_TABLE_P_VALUES + " ("
                        + KEY_para_activity_nr + ", " + KEY_para_value_nr + ","
                        + KEY_para_value_curr + ") VALUES ("
                        + array[x] + ", " + i + ", \"" + row[i] + "\");");
                Log.d("jdoe", "insert values P ... Activity: " + array[x] + " parameternummer: " + i + " wert: " + row[i]);
            }
        }
        // Activity 12 takes as many parameter numbers as the mediabuttons array has entries,
        // numbered from 0.
        String[] row = resources.getStringArray(R.array.mediabuttons);
        for (int i = 0; i < row.length; i++) {

            database.execSQL("INSERT INTO " + DATABASE_TABLE_P_VALUES + " ("
                    + KEY_para_activity_nr + ", " + KEY_para_value_nr + ","
                    + KEY_para_value_curr + ") VALUES ("
                    + 12 + ", " + i + ", \"" + row[i] + "\");");
            Log.d("jdoe", "insert values P ... Activity: " + 12 + " parameternummer: " + i + " wert: " + row[i]);
        }
        String[] row2 = resources.getStringArray(R.array.ringerarray);
        for (int i = 0; i < row2.length; i++) {

            database.execSQL("INSERT INTO " + DATABASE_TABLE_P_VALUES + " ("
                    + KEY_para_activity_nr + ", " + KEY_para_value_nr + ","
                    + KEY_para_value_curr + ") VALUES ("
                    + 7 + ", " + i + ", \"" + row2[i] + "\");");
            Log.d("jdoe", "insert values P ... Activity: " + 7 + " parameternummer: " + i + " wert: " + row2[i]);
        }
        return true;
    }

    /**
     * Sets the cycle of every activity whose cycle is below 1 to 1, for example 0 or -2. A NULL
     * cycle fails the comparison and stays NULL.
     */
    public Boolean normalizeActivityCycles() {

        // The char '1' is joined into the string as the digit 1, so the statement reads "= 1".
        database.execSQL("UPDATE " + DATABASE_TABLE_ACTIVITY + " set " + KEY_activity_cycle + " = " + '1' + " WHERE " + KEY_activity_cycle + " < " + 1 + "  ;");
        return true;
    }

    /**
     * Fills parameter_name for activities. It first turns texts into indices through
     * migrateParameterTexts and updates the template table. It then maps two legacy activity-6
     * texts to 1 and 2, writes each index's text from the resource arrays, and copies the raw
     * parameter into the name for the remaining listed activities.
     */
    public Boolean updateParameterNames() {
        migrateParameterTexts();
        updateTemplateParameterNames();
        // Silent update wrong "ON" "TOGGLE" -> change to 1 and 2 in onoffofftoggle
        ContentValues args = new ContentValues();
        // This runs after migrateParameterTexts, so these two texts are handled whether or not
        // they appear in onofftoggle.
        args.put(KEY_activity_para_key, "1");
        database.update(
                DATABASE_TABLE_ACTIVITY, args, KEY_activity_a_value
                        + " = 6 AND " + KEY_activity_para_key + " = \"ON Silent\"", null);
        ContentValues args1 = new ContentValues();
        args1.put(KEY_activity_para_key, "2");
        database.update(
                DATABASE_TABLE_ACTIVITY, args1, KEY_activity_a_value
                        + "=6 AND " + KEY_activity_para_key + " = \"TOGGLE Silent\"", null);
        // update onoffofftoggle
        String[] onOffTexts = resources.getStringArray(R.array.onofftoggle);
        // Example: an activity-21 row whose parameter is 0 gets parameter_name set to
        // onofftoggle[0].
        int[] onOffActivities = {20, 21, 5, 6, 8, 27, 22, 26};
        for (int e = 0; e < onOffActivities.length; e++) {
            for (int i = 0; i < onOffTexts.length; i++) {
                ContentValues args2 = new ContentValues();
                args2.put(KEY_activity_para_name, onOffTexts[i]);
                database.update(
                        DATABASE_TABLE_ACTIVITY, args2, KEY_activity_a_value
                                + "=" + onOffActivities[e] + " AND " + KEY_activity_para_key + " = " + i, null);
                Log.d("jdoe", "update parametertext (onofftoggle): " + i + " to " + onOffTexts[i]);

            }
        }

        // Ringer
        String[] ringerTexts = resources.getStringArray(R.array.ringerarray);
        // Example: an activity-7 row whose parameter is 2 gets parameter_name set to
        // ringerarray[2].
        int[] ringerActivities = {7}; // Ringer
        for (int y = 0; y < ringerActivities.length; y++) {
            for (int i = 0; i < ringerTexts.length; i++) {
                database.execSQL("UPDATE " + DATABASE_TABLE_ACTIVITY + " set " + KEY_activity_para_name
                        + " = " + "\"" + ringerTexts[i] + "\"" + " where " + KEY_activity_a_value
                        + " = " + ringerActivities[y] + " AND " + KEY_activity_para_key + " = " + i + ";");
                Log.d("jdoe", "update parametertext (ringer): " + i + " to " + ringerTexts[i]);
            }
        }

        // Mediabuttons
        String[] mediaTexts = resources.getStringArray(R.array.mediabuttons);
        int[] mediaActivities = {12}; // Media buttons
        for (int z = 0; z < mediaActivities.length; z++) {
            for (int i = 0; i < mediaTexts.length; i++) {
                database.execSQL("UPDATE " + DATABASE_TABLE_ACTIVITY + " set " + KEY_activity_para_name
                        + " = " + "\"" + mediaTexts[i] + "\"" + " where " + KEY_activity_a_value
                        + " = " + mediaActivities[z] + " AND " + KEY_activity_para_key + " = " + i + ";");
                Log.d("jdoe", "update parametertext (media): " + i + " to " + mediaTexts[i]);
            }
        }

        // parameters of other activities take over parameters from val_keys input
        int[] otherActivities = {17, 18, 29, 25, 28, 9, 4, 3, 10, 1, 2, 23, 24, 14, 15, 19, 16, 13, 11, 30};
        // For these activities the parameter is its own display text, so parameter_name is set to
        // the stored parameter value.
        for (int i = 0; i < otherActivities.length; i++) {

            final String sql = "UPDATE "
                    + DATABASE_TABLE_ACTIVITY
                    + " set " + KEY_activity_para_name + " = " + KEY_activity_para_key
                    + " where " + KEY_activity_a_value + " = " + otherActivities[i] + ";";
            database.execSQL(sql);
            Log.d("jdoe", "update parametertext (OTHER): " + KEY_activity_para_key + " to " + KEY_activity_para_key);
        }


        return true;
    }


    /**
     * Does for template_activity_table what updateParameterNames does for activity_table, using
     * template columns. It does not first turn parameter texts into indices, so only rows that
     * already hold 0, 1, 2 and so on receive names from the arrays.
     */
    public Boolean updateTemplateParameterNames() {
        // Silent update wrong "ON" "TOGGLE" -> change to 1 and 2 in onoffofftoggle
        ContentValues args1 = new ContentValues();
        args1.put(KEY_templ_activity_paraval, "1");
        database.update(
                "template_activity_table", args1, KEY_templ_activity_name
                        + " = 6 AND " + KEY_templ_activity_paraval + " = \"ON Silent\"", null);
        ContentValues args2 = new ContentValues();
        args2.put(KEY_templ_activity_paraval, "2");
        database.update(
                "template_activity_table", args2, KEY_templ_activity_name
                        + "=6 AND " + KEY_templ_activity_paraval + " = \"TOGGLE Silent\"", null);
        // update onoffofftoggle
        String[] onOffTexts = resources.getStringArray(R.array.onofftoggle);
        int[] onOffActivities = {20, 21, 5, 6, 8, 27, 22, 26};
        for (int e = 0; e < onOffActivities.length; e++) {
            for (int i = 0; i < onOffTexts.length; i++) {
                ContentValues args3 = new ContentValues();
                args3.put(KEY_templ_activity_paraval_name, onOffTexts[i]);
                database.update(
                        "template_activity_table", args3, KEY_templ_activity_name
                                + "=" + onOffActivities[e] + " AND " + KEY_templ_activity_paraval + " = " + i, null);
                Log.d("jdoe", "update parametertext template (onofftoggle): " + i + " to " + onOffTexts[i]);
            }
        }

        // Ringer
        String[] ringerTexts = resources.getStringArray(R.array.ringerarray);
        int[] ringerActivities = {7}; // Ringer
        for (int y = 0; y < ringerActivities.length; y++) {
            for (int i = 0; i < ringerTexts.length; i++) {
                database.execSQL("UPDATE " + "template_activity_table" + " set " + KEY_templ_activity_paraval_name
                        + " = " + "\"" + ringerTexts[i] + "\"" + " where " + KEY_templ_activity_name
                        + " = " + ringerActivities[y] + " AND " + KEY_templ_activity_paraval + " = " + i + ";");
                Log.d("jdoe", "update parametertext template (ringer): " + i + " to " + ringerTexts[i]);
            }
        }

        // Mediabuttons
        String[] mediaTexts = resources.getStringArray(R.array.mediabuttons);
        int[] mediaActivities = {12}; // Media buttons
        for (int z = 0; z < mediaActivities.length; z++) {
            for (int i = 0; i < mediaTexts.length; i++) {
                database.execSQL("UPDATE " + "template_activity_table" + " set " + KEY_templ_activity_paraval_name
                        + " = " + "\"" + mediaTexts[i] + "\"" + " where " + KEY_templ_activity_name
                        + " = " + mediaActivities[z] + " AND " + KEY_templ_activity_paraval + " = " + i + ";");
                Log.d("jdoe", "update parametertext template (media): " + i + " to " + mediaTexts[i]);
            }
        }

        // parameters of other activities take over parameters from keys input
        int[] otherActivities = {17, 18, 29, 25, 28, 9, 4, 3, 10, 1, 2, 23, 24, 14, 15, 19, 16, 13, 11, 30};
        for (int i = 0; i < otherActivities.length; i++) {

            final String sql = "UPDATE "
                    + "template_activity_table"
                    + " set " + KEY_templ_activity_paraval_name + " = " + KEY_templ_activity_paraval
                    + " where " + KEY_templ_activity_name + " = " + otherActivities[i] + ";";
            database.execSQL(sql);
            Log.d("jdoe", "update parametertext template (OTHER): " + KEY_templ_activity_paraval_name + " to " + KEY_templ_activity_paraval);
        }


        return true;
    }

    /**
     * Recreates the log table empty and tells content observers of the log URI that it changed. It
     * opens the database first if no handle is held.
     */
    public void createLogTable() {
        if (database == null) {
            dbHelper = new DatabaseHelper(this, context);
            database = dbHelper.getWritableDatabase();
        }
        // The table is dropped before the create, so existing log rows are always lost, not kept.
        database.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LOG);
        database.execSQL("create table if not exists "
                + DATABASE_TABLE_LOG
                + " ("
                + KEY_log_id
                + " integer primary key autoincrement, "
                + KEY_log_log_uid
                + " text not null, "
                + KEY_log_log_cycle
                + " integer default 0, "
                + KEY_log_log_timestamp
                + " integer default CURRENT_TIMESTAMP, "
                + KEY_log_p1
                + " text, "
                + KEY_log_p2 + " text);");

        // Notifying the log table URI lets any observer registered for it reload now that the
        // table is empty.
        Uri noUri = Uri.withAppendedPath(TagDB_Provider.logTableUri,
                "");
        ContentResolver cr = context.getContentResolver();
        cr.notifyChange(noUri, null);

    }

    /**
     * Opens the database file tag_db. A new or upgraded file gets every table and the lookup
     * rows through repairDatabase(0), run on the handle being opened. The static resources,
     * which the migration steps read, are set as soon as a helper exists.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * The adapter whose database field and repair routine onCreate and onUpgrade use.
         */
        private final TAGDBAdapter adapter;

        /**
         * The version is fixed at 1. Assigning the static resources here is what lets the
         * migration steps run during onCreate.
         */
        DatabaseHelper(TAGDBAdapter adapter, Context context) {
            super(context, DATABASE_NAME, null, 1);
            this.adapter = adapter;
            resources = context.getResources();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The field is set before repairDatabase so its null check finds a handle and no
            // second helper opens the file while it is being created.
            adapter.database = db;
            adapter.repairDatabase(0);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A fixed-name backup (mode 5) is written before the repair changes anything, then the
            // same repair as on creation runs with mode 0, which keeps user data.
            adapter.database = db;
            adapter.backupDatabase(5);
            adapter.repairDatabase(0);
        }
    }
}
