/*
 * Writes the activity list of one tag and cycle onto an NFC tag as an NDEF message. onCreate takes
 * the tag id, tag name and cycle id from saved state or intent extras, reads the matching rows
 * through the content provider in buildTagPayload, and wires four layout radios whose listeners
 * show the message size for that layout. While the activity is resumed, foreground dispatch routes
 * each discovered tag back to this instance through onNewIntent, which asks for confirmation
 * before WriteTagConfirmListener calls the write method matching the checked radio. The static
 * fields mContext, mPackageName and mRecordSize are set by the activity and read by the static
 * nested listeners, so onCreate must run before any listener fires.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * This activity writes the activities of a tag cycle to an NFC tag.
 */
public class Write_ActivityTag extends FragmentActivity {

    /**
     * Cursor of the latest activity query; buildTagPayload replaces it and closes it on each call.
     */
    private Cursor mCursor;
    private TAGDBAdapter mDbHelper;
    /**
     * Values of the row being appended in buildTagPayload; after the loop they keep the last row's
     * values.
     */
    private Object mActivity;
    private Object mParameter;
    /**
     * Provider URI of the form activityTableUri/cycleId/tagId, rebuilt on each buildTagPayload
     * call.
     */
    private Uri mUri;
    private NfcAdapter mNfcAdapter;
    /**
     * Relaunches this activity with FLAG_ACTIVITY_SINGLE_TOP, so a discovered tag reaches
     * onNewIntent of the running instance instead of a new one.
     */
    private PendingIntent mPendingIntent;
    /**
     * Neither field is assigned in this class, so both are null when passed to
     * enableForegroundDispatch; null filters and null tech lists let the foreground activity
     * receive every discovered tag.
     */
    private IntentFilter[] mIntentFilters;
    private String[][] mTechLists;
    /**
     * Database id of the tag; together with _cycleId it selects the rows in buildTagPayload and is
     * saved under Tag_ID.
     */
    private long mTagId;
    /**
     * Layout choice: advanced AAR writes app records for both packages, AAR one for this package,
     * version indicator puts a URI record first, fallback writes the tag record alone. The checked
     * radio decides what is written and, on click, the size shown.
     */
    RadioButton mAdvancedAarRadio, mAarRadio, mVersionIndicatorRadio, mFallbackRadio;
    Dialog mInfoDialog;
    /**
     * Base context shared with the static listeners and write methods for their toasts; set in
     * onCreate.
     */
    static Context mContext;
    AlertDialog mWarningAlertDialog;
    static Boolean writeInProgress = false;
    SharedPreferences mPrefs;
    /**
     * Byte size shown in mTextView: an estimate from onCreate, replaced by the exact message
     * length whenever a layout radio is clicked.
     */
    static int mRecordSize;
    int mDataOffset;
    /**
     * This app's package id, set in onCreate; it picks the menu and the routing in openActivity
     * and names the app record in the single-AAR layout.
     */
    static String mPackageName;
    /**
     * Cycle id and tag name, shown in mTextView and restored under mCycle_ID and Tag_NAME.
     */
    int _cycleId;
    String _tagName;
    /**
     * Empty id for the external-type tag record.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Shows tag name, cycle and record size.
     */
    TextView mTextView;
    private Button mBtnHelp;
    /**
     * Latest dialog from showTagInfoDialog; its OK button and onDestroy dismiss it.
     */
    Dialog mTagTextDialog;

    /* If the tag is already formatted to hold an NDEF message,
    * writes the tag record to an inserted tag.
    */
    private void writeTextTag(Tag tag) throws IOException, FormatException {
        // Fallback layout: only the external tag record, so this message is the smallest of the
        // four layouts.
        NdefRecord[] records = {createTextRecord()};       //Build our NDEF message
        NdefMessage message = new NdefMessage(records);

        Ndef ndef = Ndef.get(tag);                         //Get an instance of Ndef for the tag.
        // A tag without NDEF support or a read-only tag is skipped here without any toast. An
        // IOException from connect or write propagates to WriteTagConfirmListener, which shows it
        // as a toast.
        if (ndef != null && ndef.isWritable()) {
            ndef.connect();                                //Enable I/O
            try {
                ndef.writeNdefMessage(message);                //Write the message
            } finally {
                // close() sits in finally so the connection is released even when the write
                // throws.
                ndef.close();                                  //Close the connection
            }
            Toast.makeText(mContext, R.string.congratulation_activity_tag_written, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the tag is already formatted to hold an NDEF message,
     * writes a URI record plus the tag record to an inserted tag.
     */
    final void writeUriAndTextTag(Tag tag) throws IOException, FormatException {

        // The URI record is placed before the tag record; WriteTagConfirmListener picks this
        // method when the version-indicator radio is checked.
        NdefRecord[] records = {createUriRecord(), createTextRecord()};     //Build our NDEF message: URI record plus tag record
        NdefMessage message = new NdefMessage(records);

        Ndef ndef = Ndef.get(tag);              //Get an instance of Ndef for the tag.

        // Same silent skip as writeTextTag for non-NDEF or read-only tags.
        if (ndef != null && ndef.isWritable()) {//check that the tag is writable
            ndef.connect();                     //Enable I/O
            try {
                ndef.writeNdefMessage(message);     //Write the message
            } finally {
                ndef.close();                       //Close the connection
            }
            Toast.makeText(mContext, R.string.congratulation_activity_tag_written, Toast.LENGTH_LONG).show();
        }
    }

    /* Writes the tag record plus an Android Application Record for this app's package to an inserted tag.
    */
    final void writeTextAndAppTag(Tag tag) throws IOException, FormatException {
        // Reads the static mPackageName, so onCreate must have set it; the app record names this
        // app's own package.
        NdefRecord[] records = {createTextRecord(), NdefRecord.createApplicationRecord(mPackageName)};
        NdefMessage message = new NdefMessage(records);

        Ndef ndef = Ndef.get(tag);                        //Get an instance of Ndef for the tag.
        if (ndef != null && ndef.isWritable()) {
            ndef.connect();                               //Enable I/O
            try {
                ndef.writeNdefMessage(message);               //Write the message
            } finally {
                ndef.close();                                 //Close the connection
            }
            Toast.makeText(mContext, R.string.congratulation_activity_tag_written, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The help button reopens the info dialog through showTagInfoDialog regardless of the
     * don't-show preference.
     */
    private void setupHelpButton() {
        mBtnHelp.setOnClickListener(new HelpButtonClickListener(this));
    }

    /**
     * Building an NFC URI record
     *
     * @return Record with the web link
     */
    private NdefRecord createUriRecord() {
        // Host and path only; the scheme comes from the prefix byte written below, not from this
        // string.
        String default_message = "tagwriter.example/atag";

        // Build out a URI record
        byte[] uriField = default_message.getBytes(Charset.forName("US-ASCII"));
        // Example: the 22-character string gives a 23-byte payload, byte 0 holding the prefix and
        // bytes 1 to 22 the ASCII text.
        byte[] payload = new byte[uriField.length + 1];              //add 1 for the URI Prefix
        payload[0] = 0x03;                                           //prefixes http:// to the URI
        System.arraycopy(uriField, 0, payload, 1, uriField.length);  //appends URI to payload

        // TNF_WELL_KNOWN with type RTD_URI marks a standard URI record; the id array is empty.
        NdefRecord uriRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload);

        return uriRecord;
    }

    /**
     * Wraps the current buildTagPayload result in an external-type record named nfc_retag:tag with
     * an empty id. It queries the provider on each call, so a write uses the rows as they are at
     * confirmation time, not the payload taken in onCreate.
     */
    private NdefRecord createTextRecord() {
        String TAG = "NfcWriter";
        byte[] payload = buildTagPayload().getBytes(Charset.forName("UTF-8"));
        // Logs the UTF-8 byte count; the degree sign takes two bytes in UTF-8, so "wifi°on" is 7
        // characters but 8 bytes.
        Log.e(TAG, "Payload bytes: " + payload.length);

        // RecordSizeListener builds the same type bytes; both must stay equal so the size shown
        // matches what is written.
        byte[] mimeBytes = "nfc_retag:tag".getBytes(Charset.forName("UTF-8"));

        NdefRecord mimeRecord = new NdefRecord(
                NdefRecord.TNF_EXTERNAL_TYPE, /* Value to indicate this is an external type */
                mimeBytes,                   /* External type name */
                EMPTY_BYTES,                 /* Not necessary */
                payload);                    /* Data */
        return mimeRecord;
    }

    /* Writes the tag record plus Android Application Records for the free and the pro app to an inserted tag.
    */
    protected void writeAllAppsTag(Tag tag) throws IOException, FormatException {
        // Both package names are literals here, unlike writeTextAndAppTag which uses mPackageName,
        // so this message is identical whichever app writes it.
        NdefRecord[] records = {createTextRecord(),
                NdefRecord.createApplicationRecord("com.norvato.NFC_ReTAG_FREE"),
                NdefRecord.createApplicationRecord("com.norvato.NFC_ReTAG_PRO")};
        NdefMessage message = new NdefMessage(records);

        Ndef ndef = Ndef.get(tag);                        //Get an instance of Ndef for the tag.
        if (ndef != null && ndef.isWritable()) {
            ndef.connect();                               //Enable I/O
            try {
                ndef.writeNdefMessage(message);               //Write the message
            } finally {
                ndef.close();                                 //Close the connection
            }
            Toast.makeText(mContext, R.string.congratulation_activity_tag_written, Toast.LENGTH_LONG).show();
        }
    }

    public void openActivity(String toClass) {
        // The pro package routes every target through PCheck_norvato, passing the target name both
        // in preferences and as an extra. Other packages start the named class directly. An
        // unknown name starts nothing.
        if (mPackageName.equals("com.norvato.NFC_ReTAG_PRO")) {
            // commit() writes synchronously, so the stored name is in place before PCheck_norvato
            // is started.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            editor.putString("start_activity", toClass);
            editor.commit();
            Intent mIntent = new Intent(getBaseContext(), PCheck_norvato.class);
            mIntent.putExtra("ReTag_startActivity", toClass);
            startActivity(mIntent);
        } else {
            // Names are matched as exact strings such as "ShowDB.class", not as Class objects.
            if (toClass.equals("ShowDB.class")) {
                Intent mIntent = new Intent(getBaseContext(), ShowDB.class);
                startActivity(mIntent);
            } else if (toClass.equals("ShowTemplate.class")) {
                Intent mIntent = new Intent(getBaseContext(), ShowTemplate.class);
                startActivity(mIntent);
            } else if (toClass.equals("ReTag_prefs.class")) {
                Intent mIntent = new Intent(getBaseContext(), ReTag_prefs.class);
                startActivity(mIntent);
            } else if (toClass.equals("Write_tag.class")) {
                Intent mIntent = new Intent(getBaseContext(), Write_tag.class);
                startActivity(mIntent);
            }
        }
    }

    /**
     * Joins the rows as activity°parameter, with ° between rows and none after the last. Example:
     * rows (wifi, on) and (volume, 5°) give "wifi°on°volume°5". No rows or a null cursor give the
     * empty string.
     */
    public String buildTagPayload() {
        String mTagText = "";
        // Path order is cycle id first, then tag id.
        mUri = Uri.withAppendedPath(TagDB_Provider.activityTableUri, String.valueOf(_cycleId));
        mUri = Uri.withAppendedPath(mUri, String.valueOf(mTagId));
        String[] projection = new String[]{"_id", "activity_a", "parameter"};
        mCursor = getBaseContext().getContentResolver().query(mUri, projection, null, null, null);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            for (int i = 0; i < mCursor.getCount(); i++) {
                mCursor.moveToPosition(i);
                mActivity = mCursor.getString(mCursor.getColumnIndexOrThrow("activity_a"));
                mParameter = mCursor.getString(mCursor.getColumnIndexOrThrow("parameter"));
                // Degree signs are removed from the parameter because ° is the field separator in
                // the joined text.
                String mParameterWithoutDegree = ((String) mParameter).replace("°", "");

                // check if this is the last element, then don't add ° after the parameter
                if (mCursor.isLast()) {
                    mTagText += mActivity + "°" + mParameterWithoutDegree;
                } else {  // add ° to it
                    mTagText += mActivity + "°" + mParameterWithoutDegree + "°";
                }
            }
        }
        // Closed on both the filled and the empty path.
        if (mCursor != null) {
            mCursor.close();
        }
        return mTagText;
    }

    /**
     * Builds a new dialog on each call and stores it in mTagTextDialog, so the OK listener and
     * onDestroy act on the most recent one. The check box starts from the saved preference and
     * writes back on each click.
     */
    public void showTagInfoDialog() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean dontShowActivitytagTxt = mPrefs.getBoolean("dontShow_activitytag_txt", false);
        mTagTextDialog = new Dialog(this);
        mTagTextDialog.setContentView(R.layout.activitytag_text);
        mTagTextDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mTagTextDialog.setTitle(R.string.why_writing_tags);
        mTagTextDialog.setCancelable(true);

        Button okButton = (Button) mTagTextDialog.findViewById(R.id.ok_activitytag_button);    //custom dialog works that way
        CheckBox mCheckBox = (CheckBox) mTagTextDialog.findViewById(R.id.cb_activitytag_txt);  // custom dialog works that way

        if (dontShowActivitytagTxt) {
            mCheckBox.setChecked(true);
        } else {
            mCheckBox.setChecked(false);
        }

        //listener for check box, the result will be saved in the preferences
        mCheckBox.setOnClickListener(new DontShowCheckBoxListener(this, mCheckBox));
        okButton.setOnClickListener(new TagInfoOkListener(this));

        mTagTextDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // no screen change in this activity
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.retag_tag_write);

        // Must come before anything that reads mPackageName: the AAR listener, openActivity and
        // onCreateOptionsMenu.
        mPackageName = this.getPackageName();
        // For the package "com.norvato.NFC_ReTAG_PRO" (25 characters) this gives 18 + 25 = 43.
        mDataOffset = 18 + mPackageName.length();      //18 bytes plus package name length
        mVersionIndicatorRadio = (RadioButton) findViewById(R.id.radio_vers_ind_tag2);
        mAarRadio = (RadioButton) findViewById(R.id.radio_aar_tag2);
        mFallbackRadio = (RadioButton) findViewById(R.id.radio_fallback_tag2);
        mAdvancedAarRadio = (RadioButton) findViewById(R.id.radio_advanced_aar_tag2);
        mBtnHelp = (Button) findViewById(R.id.help_button2);
        // Advanced AAR is the default layout; the API-below-14 branch further down checks version
        // indicator instead.
        mAdvancedAarRadio.setChecked(true);
        mTextView = (TextView) findViewById(R.id.textView_tag);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        mDbHelper = new TAGDBAdapter(this);
        // The database is opened here and again in onStart and onResume; onDestroy closes it.
        mDbHelper.open();               //open Database
        new NFC_ReTAG();

        // Set before any listener or write method can show a toast through it.
        mContext = getBaseContext();

        // Saved state is read first and intent extras second, so extras override restored values
        // when present.
        if (savedInstanceState != null) {
            mTagId = (Long) savedInstanceState.getSerializable("Tag_ID");
            _tagName = (String) savedInstanceState.getSerializable("Tag_NAME");
            _cycleId = (Integer) savedInstanceState.getSerializable("mCycle_ID");
        }

        Bundle b = getIntent().getExtras();

        if (b != null) {
            mTagId = b.getLong("Tag_ID");
            _tagName = b.getString("Tag_NAME");
            _cycleId = b.getInt("mCycle_ID");
        }

        // payload of the tag record
        final byte[] payload = buildTagPayload().getBytes(Charset.forName("UTF-8"));
        // dynamic calculate the NFC tag size
        mRecordSize = payload.length + 52 + 26 + 25;      // size in bytes
        // advanced AAR RadioButton listener
        mAdvancedAarRadio.setOnClickListener(new AdvancedAarRadioListener(this, payload));

        // version indicator RadioButton listener
        mVersionIndicatorRadio.setOnClickListener(new VersionIndicatorRadioListener(this, payload));

        // AAR RadioButton listener
        int mApiVersion = Build.VERSION.SDK_INT;
        // Each layout listener gets the payload computed once in onCreate, so the sizes they show
        // don't follow later database changes, while the write methods rebuild the payload.
        mAarRadio.setOnClickListener(new AarRadioListener(this, payload));

        // fallback RadioButton listener
        mFallbackRadio.setOnClickListener(new FallbackRadioListener(this, payload));

        // home button is up arrow to the left
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // SDK above HONEYCOMB enables the up arrow; the two ICS checks below enable the home
            // button and set up navigation again.
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) getActionBar().setHomeButtonEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // remove Android Application Record from choice and enable version indicator, since the user has older device.
        // fallback will always available as an option
        if (mApiVersion < 14) {
            // On API below 14 both AAR radios are disabled and hidden, version indicator is
            // checked, and the estimate drops the AAR overhead. Example: a 40-byte payload gives
            // 12 + 40 + 25 + 1 = 78 bytes, against 40 + 52 + 26 + 25 = 143 from the general
            // estimate.
            mAarRadio.setEnabled(false);
            mAarRadio.setVisibility(RadioButton.GONE);
            mAdvancedAarRadio.setEnabled(false);
            mAdvancedAarRadio.setVisibility(RadioButton.GONE);
            mVersionIndicatorRadio.setChecked(true);
            mRecordSize = 12 + payload.length + 25 + 1;            // size in bytes without AAR
        }
        // update Textview, we have to check the size of the payload, so it will be changed
        mTextView.setText("Tag: [" + _tagName + "] " + "Cycle: [" + _cycleId + "] " + "Bytes: [" + mRecordSize + "]");

        // Launch this activity when tag read
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        setupHelpButton();

        // show info if the user wish so
        if (!mPrefs.getBoolean("dontShow_activitytag_txt", false)) {
            // Shown on each onCreate unless the user ticked the check box in an earlier dialog.
            showTagInfoDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The pro package inflates a separate menu resource; onMenuItemSelected handles the items
        // of both.
        MenuInflater inflater = getMenuInflater();
        if (mPackageName.equals("com.norvato.NFC_ReTAG_PRO")) {
            inflater.inflate(R.menu.menu_button_menu_pro, menu);
        } else {
            inflater.inflate(R.menu.menu_button_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database and dismisses any dialog still held, so no dialog window outlives
        // the activity.
        mDbHelper.close();
        if (mInfoDialog != null) {
            mInfoDialog.dismiss();
        }
        if (mTagTextDialog != null) {
            mTagTextDialog.dismiss();
        }
        if (mWarningAlertDialog != null) {
            mWarningAlertDialog.dismiss();
        }
    }

    // options menu
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // One builder serves every case; each new dialog replaces the previous one in mInfoDialog,
        // so onDestroy dismisses only the latest.
        AlertDialog.Builder infoAlert = new AlertDialog.Builder(this);

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow returns by finishing, not by starting a parent activity.
                finish();
                return true;

            // open preferences
            case R.id.menu_bottom_prefs:
                openActivity("ReTag_prefs.class");
                return true;

            // open Market for rating
            case R.id.menu_info_rate_app:
                Toast mToast = Toast.makeText(getApplicationContext(), R.string.loading_market, Toast.LENGTH_LONG);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show();
                // Any failure to start the store link, such as no app handling market: URIs, is
                // swallowed; the loading toast has already been shown.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + mPackageName));
                    startActivity(intent);
                } catch (Exception e) {
                }
                return true;

            // What's new
            case R.id.menu_info_new:
                infoAlert.setTitle(R.string.menu_info_new);
                infoAlert.setCancelable(true);
                infoAlert.setMessage(getString(R.string.new_text1) + "\n\n");

                infoAlert.setPositiveButton(R.string.ok, new NewInfoOkListener(this));
                mInfoDialog = infoAlert.create();
                // show() must come before the font-size line below, since the dialog creates its
                // message view when it is shown.
                mInfoDialog.show();

                ((TextView) mInfoDialog.findViewById(android.R.id.message)).setTextSize(14);    // adjust font size

                return true;

            // disclaimer
            case R.id.menu_info_disclaimer:
                infoAlert.setTitle(R.string.disclaimer);
                infoAlert.setCancelable(true);
                infoAlert.setMessage(getString(R.string.disclaimer_text1) + "\n\n" + getString(R.string.disclaimer_text2) + "\n\n" + getString(R.string.disclaimer_text3));

                infoAlert.setPositiveButton(R.string.ok, new DisclaimerOkListener(this));
                mInfoDialog = infoAlert.create();
                mInfoDialog.show();

                ((TextView) mInfoDialog.findViewById(android.R.id.message)).setTextSize(14);    // adjust font size
                return true;

            // infos about the tag write process
            case R.id.menu_write_info:
                infoAlert.setTitle(R.string.why_writing_tags);
                infoAlert.setCancelable(true);
                infoAlert.setMessage(getString(R.string.write_activitytag_text1) + "\n\n");

                infoAlert.setPositiveButton(R.string.ok, new WriteInfoOkListener(this));
                mInfoDialog = infoAlert.create();
                mInfoDialog.show();

                ((TextView) mInfoDialog.findViewById(android.R.id.message)).setTextSize(14);    // adjust font size

                return true;

            // infos about the plugin
            case R.id.menu_plugin_info:
                infoAlert.setMessage(R.string.message_expert_plugin);
                infoAlert.setTitle(R.string.title_AA_plugin);
                infoAlert.setCancelable(true);
                // The plugin dialog passes a package constant from ReTag_Alerts to its positive
                // listener; the negative one is a dismiss listener.
                infoAlert.setPositiveButton(R.string.download_plugin, new PluginDownloadListener(this));
                infoAlert.setNegativeButton(R.string.cancel, new PluginCancelListener(this));

                mInfoDialog = infoAlert.create();
                mInfoDialog.show();

                ((TextView) mInfoDialog.findViewById(android.R.id.message)).setTextSize(14);    // adjust font size
                return true;

            // infos about parameter placeholders
            case R.id.menu_para_placeholders:
                infoAlert.setTitle(R.string.menu_para_placeholders);
                infoAlert.setCancelable(true);
                infoAlert.setMessage(getString(R.string.placeholder_hint_txt) + "\n\n");

                infoAlert.setPositiveButton(R.string.ok, new PlaceholderInfoOkListener(this));
                mInfoDialog = infoAlert.create();
                mInfoDialog.show();

                ((TextView) mInfoDialog.findViewById(android.R.id.message)).setTextSize(14);    // adjust font size

                return true;

            // open Help text dialog
            case R.id.menu_bottom_help:
                infoAlert.setTitle(R.string.help);
                infoAlert.setCancelable(true);
                infoAlert.setMessage(getString(R.string.help_text1) + "\n\n");

                infoAlert.setPositiveButton(R.string.ok, new HelpOkListener(this));
                mInfoDialog = infoAlert.create();
                mInfoDialog.show();

                ((TextView) mInfoDialog.findViewById(android.R.id.message)).setTextSize(14);    // adjust font size
                return true;

            // pro version info
            case R.id.menu_bottom_pro:
                // Same pattern as the plugin dialog, with the pro package constant.
                infoAlert.setMessage(getString(R.string.pro_text1) + "\n\n" + getString(R.string.pro_text2));
                infoAlert.setTitle(R.string.pro_version);
                infoAlert.setCancelable(true);

                infoAlert.setPositiveButton(R.string.download_button, new ProDownloadListener(this));
                infoAlert.setNegativeButton(R.string.cancel, new ProCancelListener(this));


                mInfoDialog = infoAlert.create();
                mInfoDialog.show();

                ((TextView) mInfoDialog.findViewById(android.R.id.message)).setTextSize(14);    // adjust font size
                return true;

            // pro version already installed
            case R.id.menu_bottom_pro_done:
                infoAlert.setMessage(getString(R.string.pro_text_thx) + "\n\n");
                infoAlert.setTitle(R.string.pro_version);
                infoAlert.setCancelable(true);

                // Offers a neutral store button for the pro package next to a plain OK.
                infoAlert.setNeutralButton(R.string.pro_on_google_play, new ProGooglePlayListener(this));
                infoAlert.setPositiveButton(R.string.ok, new ProDoneOkListener(this));

                mInfoDialog = infoAlert.create();
                mInfoDialog.show();

                ((TextView) mInfoDialog.findViewById(android.R.id.message)).setTextSize(14);    // adjust font size
                return true;

            default:
                // Unhandled items fall through to the framework.
                return super.onMenuItemSelected(featureId, item);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The tag comes from the foreground-dispatch intent; Ndef.get returns null when the tag
        // does not support NDEF.
        final Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        final Ndef ndef = Ndef.get(myTag);
        // Check if this is a writable NDEF tag.
        // If not, we display a toast to indicate that the tag is not writable.
        if (ndef == null) {
            // Tags without NDEF support get the same write-protected toast as read-only tags.
            Toast toast = Toast.makeText(mContext, R.string.tag_is_write_protected, Toast.LENGTH_LONG); // display a little toast
            toast.show();
        } else if (!ndef.isWritable()) {
            Toast toast = Toast.makeText(mContext, R.string.tag_is_write_protected, Toast.LENGTH_LONG); // display a little toast
            toast.show();
        } else {
            // Nothing is written until the user confirms; cancel leaves the tag untouched.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.this_will_delete_all_previous_stored_data_on_the_tag).setTitle(R.string.warning)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new WriteTagConfirmListener(this, myTag))
                    .setNegativeButton(R.string.cancel, new WriteTagCancelListener(this));
            // Kept in a field so onDestroy can dismiss it.
            mWarningAlertDialog = builder.create();
            mWarningAlertDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Foreground dispatch is turned off whenever the activity pauses and turned back on in
        // onResume; a device without NFC has a null adapter and skips both.
        if (mNfcAdapter != null) mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    public void onResume() {

        //Resume mDbHelper
        super.onResume();
        mDbHelper.open();
        // enableForegroundDispatch is valid only while the activity is resumed, which is why it
        // runs here and not in onCreate.
        if (mNfcAdapter != null) mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilters, mTechLists);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate; the values box as Long, String and Integer, the types
        // onCreate casts back to.
        outState.putSerializable("Tag_ID", mTagId);
        outState.putSerializable("Tag_NAME", _tagName);
        outState.putSerializable("mCycle_ID", _cycleId);
        super.onSaveInstanceState(outState);
    }

    /*Overrides OnStart (overrides onStart of FragmentActivity)*/
    @Override
    protected void onStart() {
        super.onStart();
        // Creates the helper only when none exists, then opens it.
        if (mDbHelper == null) //Checks if activity has been just created
            mDbHelper = new TAGDBAdapter(this);
        mDbHelper.open();
    }

    /**
     * Writes the layout of the checked radio; a failed write is shown as a toast.
     */
    static class WriteTagConfirmListener implements DialogInterface.OnClickListener {
        private final Write_ActivityTag activity;
        private final Tag tag;

        WriteTagConfirmListener(Write_ActivityTag activity, Tag tag) {
            this.activity = activity;
            this.tag = tag;
        }

        /**
         * Radios are tested in the order advanced AAR, AAR, version indicator; when none of these
         * is checked the fallback layout is written.
         */
        public void onClick(DialogInterface dialog, int which) {
            try {
                if (activity.mAdvancedAarRadio.isChecked()) {
                    activity.writeAllAppsTag(tag);
                } else if (activity.mAarRadio.isChecked()) {
                    activity.writeTextAndAppTag(tag);
                } else if (activity.mVersionIndicatorRadio.isChecked()) {
                    activity.writeUriAndTextTag(tag);
                } else {
                    activity.writeTextTag(tag);
                }
            } catch (IOException e) {
                // Both exception types end as a toast of the exception text; the write is not
                // retried.
                Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show();
            } catch (FormatException e) {
                Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A layout radio: shows the byte size of the message its write makes from the payload.
     */
    abstract static class RecordSizeListener implements View.OnClickListener {
        final Write_ActivityTag activity;
        final NdefRecord textRecord;

        /**
         * Builds the tag record once from the onCreate payload, with the same type and empty id as
         * createTextRecord, so the size matches the written message while the rows are unchanged.
         */
        RecordSizeListener(Write_ActivityTag activity, byte[] payload) {
            this.activity = activity;
            textRecord = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "nfc_retag:tag".getBytes(Charset.forName("UTF-8")), EMPTY_BYTES, payload);
        }

        /**
         * Each subclass returns the records its layout writes, in the same order as the matching
         * write method.
         */
        abstract NdefRecord[] records();

        public void onClick(View v) {
            // getByteArrayLength gives the exact encoded size and replaces the estimate from
            // onCreate; being static, mRecordSize keeps the last clicked layout's size.
            mRecordSize = new NdefMessage(records()).getByteArrayLength();
            activity.mTextView.setText("Tag: [" + activity._tagName + "] " + "Cycle: [" + activity._cycleId + "] " + "Bytes: [" + mRecordSize + "]");
        }
    }

    static class AdvancedAarRadioListener extends RecordSizeListener {
        AdvancedAarRadioListener(Write_ActivityTag activity, byte[] payload) {
            super(activity, payload);
        }

        /**
         * Same records as writeAllAppsTag.
         */
        NdefRecord[] records() {
            return new NdefRecord[]{textRecord, NdefRecord.createApplicationRecord("com.norvato.NFC_ReTAG_FREE"), NdefRecord.createApplicationRecord("com.norvato.NFC_ReTAG_PRO")};
        }
    }

    static class AarRadioListener extends RecordSizeListener {
        AarRadioListener(Write_ActivityTag activity, byte[] payload) {
            super(activity, payload);
        }

        /**
         * Same records as writeTextAndAppTag; reads the static mPackageName.
         */
        NdefRecord[] records() {
            return new NdefRecord[]{textRecord, NdefRecord.createApplicationRecord(mPackageName)};
        }
    }

    static class VersionIndicatorRadioListener extends RecordSizeListener {
        VersionIndicatorRadioListener(Write_ActivityTag activity, byte[] payload) {
            super(activity, payload);
        }

        /**
         * Same order as writeUriAndTextTag; the URI record is built fresh on each click.
         */
        NdefRecord[] records() {
            return new NdefRecord[]{activity.createUriRecord(), textRecord};
        }
    }

    static class FallbackRadioListener extends RecordSizeListener {
        FallbackRadioListener(Write_ActivityTag activity, byte[] payload) {
            super(activity, payload);
        }

        /**
         * Same single record as writeTextTag.
         */
        NdefRecord[] records() {
            return new NdefRecord[]{textRecord};
        }
    }

    static class DontShowCheckBoxListener implements View.OnClickListener {
        private final Write_ActivityTag activity;
        private final CheckBox checkBox;

        DontShowCheckBoxListener(Write_ActivityTag activity, CheckBox checkBox) {
            this.activity = activity;
            this.checkBox = checkBox;
        }

        public void onClick(View v) {
            // Stores the box state under the key onCreate checks, so ticking it keeps the dialog
            // closed on later creations; the help button still opens it.
            activity.mPrefs.edit().putBoolean("dontShow_activitytag_txt", checkBox.isChecked()).commit();
        }
    }

    static class TagInfoOkListener implements View.OnClickListener {
        private final Write_ActivityTag activity;

        TagInfoOkListener(Write_ActivityTag activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // Dismisses the dialog stored by the latest showTagInfoDialog call.
            activity.mTagTextDialog.dismiss();
        }
    }

    static class HelpButtonClickListener implements View.OnClickListener {
        private final Write_ActivityTag activity;

        HelpButtonClickListener(Write_ActivityTag activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.showTagInfoDialog();
        }
    }

    /**
     * The dismiss-based listeners ignore their activity argument; the store-based ones at the end
     * pass it on together with a package constant from ReTag_Alerts.
     */
    static class WriteTagCancelListener extends ReTag_Alerts.DismissListener { WriteTagCancelListener(Write_ActivityTag a) {} }
    static class NewInfoOkListener extends ReTag_Alerts.DismissListener { NewInfoOkListener(Write_ActivityTag a) {} }
    static class DisclaimerOkListener extends ReTag_Alerts.DismissListener { DisclaimerOkListener(Write_ActivityTag a) {} }
    static class WriteInfoOkListener extends ReTag_Alerts.DismissListener { WriteInfoOkListener(Write_ActivityTag a) {} }
    static class PluginCancelListener extends ReTag_Alerts.DismissListener { PluginCancelListener(Write_ActivityTag a) {} }
    static class PlaceholderInfoOkListener extends ReTag_Alerts.DismissListener { PlaceholderInfoOkListener(Write_ActivityTag a) {} }
    static class HelpOkListener extends ReTag_Alerts.DismissListener { HelpOkListener(Write_ActivityTag a) {} }
    static class ProCancelListener extends ReTag_Alerts.DismissListener { ProCancelListener(Write_ActivityTag a) {} }
    static class ProDoneOkListener extends ReTag_Alerts.DismissListener { ProDoneOkListener(Write_ActivityTag a) {} }
    static class PluginDownloadListener extends ReTag_Alerts.StoreListener { PluginDownloadListener(Write_ActivityTag a) { super(a, ReTag_Alerts.PLUGIN_PACKAGE); } }
    static class ProDownloadListener extends ReTag_Alerts.StoreListener { ProDownloadListener(Write_ActivityTag a) { super(a, ReTag_Alerts.PRO_PACKAGE); } }
    static class ProGooglePlayListener extends ReTag_Alerts.StoreListener { ProGooglePlayListener(Write_ActivityTag a) { super(a, ReTag_Alerts.PRO_PACKAGE); } }
}
