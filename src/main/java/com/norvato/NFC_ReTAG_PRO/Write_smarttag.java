/*
 * Lets the user pick a SmartTag colour from a spinner and, once a tag is held to the device,
 * overwrites the tag with a single NDEF URI record for that colour. The spinner listener stores
 * the chosen label in the static selectedColor. Foreground dispatch is enabled in onResume and
 * disabled in onPause, and while it is on, discovered tags come back into this activity through
 * onNewIntent. onNewIntent checks that the tag supports NDEF and is writable, then asks for
 * confirmation; ConfirmWriteListener calls writeTag, which builds the record with buildRecord. The
 * options menu opens info, upgrade and help dialogs and keeps the latest one in the dialog field
 * so onDestroy can dismiss it.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Write SmartTags
 * 
 */

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Write_smarttag extends android.support.v4.app.FragmentActivity {

    /**
     * Drop-down of colour labels loaded from R.array.smarttag_array; its current item decides
     * which URI buildRecord writes.
     */
    private Spinner smarttagSpinner;

    /**
     * Holds the URI picked by the latest buildRecord call; it is assigned only inside
     * buildRecord's colour chain.
     */
    private String recordUri;

    /**
     * Database helper opened in onStart and onResume and closed in onDestroy.
     */
    private TAGDBAdapter tagDbAdapter;

    /**
     * getDefaultAdapter returns null on devices without NFC, which is why onPause and onResume
     * check it before touching foreground dispatch.
     */
    private NfcAdapter nfcAdapter;

    /**
     * Relaunches this same activity with SINGLE_TOP, so a discovered tag reaches the running
     * instance through onNewIntent.
     */
    private PendingIntent nfcPendingIntent;

    private IntentFilter[] intentFilters;

    private String[][] techLists;

    private ArrayAdapter spinnerAdapter;

    /**
     * Static copy of getPackageName() set in onCreate; openScreen, menu inflation and the rate
     * link all branch on it or embed it, so they rely on onCreate having run first.
     */
    static String packageName;

    /**
     * Static base context used for toasts, including those shown from the static listener classes
     * that keep no activity reference.
     */
    static Context appContext;

    static Boolean writeEnabled = false;

    AlertDialog dialog;

    /**
     * Label of the current spinner item, written by SpinnerItemSelectedListener; it must equal one
     * of the colour string resources for buildRecord to choose a URI.
     */
    static String selectedColor;

    /**
     * Writes a one-record NDEF message to a tag that exposes Ndef and is writable. FormatException
     * and IOException from connect or write propagate to ConfirmWriteListener, which shows them as
     * a toast. onNewIntent screens out null-Ndef and read-only tags before the confirmation dialog
     * appears.
     */
    private void writeTag(Tag tag) throws FormatException, IOException {

        final NdefMessage message = new NdefMessage(
                new NdefRecord[] {buildRecord()});
        final Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            // If the tag is already formatted, just write the message to it
            if (ndef.isWritable()) {
                // connect must come before writeNdefMessage; the finally block closes the
                // connection even when the write throws.
                ndef.connect();
                try {
                    ndef.writeNdefMessage(message);
                } finally {
                    ndef.close();
                }

                // Reached only after writeNdefMessage returns without throwing.
                Toast.makeText(appContext,
                        R.string.congratulation_smarttag_for_sony_devices_written,
                        Toast.LENGTH_LONG).show();
            }

        }

    }

    private void setup() {
    }

    /**
     * Whatever configuration arrives, the superclass handles the change first and the screen is
     * then pinned back to portrait.
     */
    @Override
    public void onConfigurationChanged(final Configuration config) {

        super.onConfigurationChanged(config);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    private NdefRecord buildRecord() {

        // SmartTag URI for the selected color
        if (selectedColor.equals(getString(R.string.smarttag_blue))) {
            recordUri = "semc://liveware/A1/1/NT1/1/smarttags1";
        }
        else if (selectedColor.equals(getString(R.string.smarttag_red))) {
            recordUri = "semc://liveware/A1/1/NT1/2/smarttags1";
        }
        else if (selectedColor.equals(getString(R.string.smarttag_black))) {
            recordUri = "semc://liveware/A1/1/NT1/3/smarttags1";
        }
        else if (selectedColor.equals(getString(R.string.smarttag_white))) {
            recordUri = "semc://liveware/A1/1/NT1/4/smarttags1";
        }
        else if (selectedColor.equals(getString(R.string.smarttag_favourite))) {
            recordUri = "semc://liveware/A1/1/NT1/0/smarttags1";
        }
        else if (selectedColor.equals(getString(R.string.smarttag_grey))) {
            recordUri = "semc://liveware/A1/2/NT2/5/smarttags2";
        }
        else if (selectedColor.equals(getString(R.string.smarttag_orange))) {
            recordUri = "semc://liveware/A1/2/NT2/6/smarttags2";
        }
        else if (selectedColor.equals(getString(R.string.smarttag_purple))) {
            recordUri = "semc://liveware/A1/2/NT2/7/smarttags2";
        }
        else if (selectedColor.equals(getString(R.string.smarttag_green))) {
            recordUri = "semc://liveware/A1/2/NT2/8/smarttags2";
        }

        // US-ASCII gives one byte per URI character, so the payload is exactly one byte longer
        // than the URI.
        final byte[] uriField = recordUri.getBytes(Charset.forName("US-ASCII"));
        final byte[] payload = new byte[uriField.length + 1]; // add 1 for the
                                                              // URI prefix
        payload[0] = 0x00; // no URI prefix
        // Copies the URI in after index 0, leaving the prefix code untouched; in the NFC Forum URI
        // record format, code 0x00 means the full URI is stored literally.
        System.arraycopy(uriField, 0, payload, 1, uriField.length);
        // TNF_WELL_KNOWN with RTD_URI marks this as a standard URI record, so readers parse the
        // payload as a prefix code followed by the URI.
        final NdefRecord uriRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
                NdefRecord.RTD_URI, new byte[0], payload);

        return uriRecord;
    }

    /**
     * In the package named below, the choice is saved under "start_activity" and sent through
     * PCheck_norvato as an extra. Otherwise the class-name string picks the screen directly, and
     * an unknown string opens nothing.
     */
    void openScreen(String startActivity) {

        if (packageName.equals("com.norvato.NFC_ReTAG_PRO")) {

            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this.getBaseContext());
            final SharedPreferences.Editor editor = prefs.edit();
            // save selection
            editor.putString("start_activity", startActivity); // value to store
            // commit writes synchronously, so the choice is stored before PCheck_norvato is
            // started.
            editor.commit();

            final Intent startActivityIntent = new Intent(
                    this.getBaseContext(), PCheck_norvato.class);
            // The same choice also travels as an extra, so the started activity gets it without
            // reading preferences.
            startActivityIntent.putExtra("ReTag_startActivity", startActivity);
            startActivity(startActivityIntent);

        }
        else {

            // Matching is by exact string; callers pass the simple class name with ".class"
            // appended, as the menu does with "ReTag_prefs.class".
            if (startActivity.equals("ShowDB.class")) {
                startActivity(new Intent(getBaseContext(), ShowDB.class));
            }
            else if (startActivity.equals("ShowTemplate.class")) {
                startActivity(new Intent(getBaseContext(), ShowTemplate.class));
            }
            else if (startActivity.equals("ReTag_prefs.class")) {
                startActivity(new Intent(getBaseContext(), ReTag_prefs.class));
            }
            else if (startActivity.equals("Write_tag.class")) {
                startActivity(new Intent(getBaseContext(), Write_tag.class));
            }

        }

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.smarttag_write);

        // findViewById only finds the spinner because setContentView has already installed the
        // layout.
        smarttagSpinner = (Spinner) findViewById(R.id.spinner_smarttag);
        // Create an ArrayAdapter using the string array and a default spinner
        // layout
        spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.smarttag_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        smarttagSpinner.setAdapter(spinnerAdapter);
        // The listener registered next receives this initial item once the spinner lays out, which
        // gives selectedColor its first value.
        smarttagSpinner.setSelection(0); // set this color initially
        smarttagSpinner
                .setOnItemSelectedListener(new SpinnerItemSelectedListener(this));

        // Must be set here, before onCreateOptionsMenu and openScreen read it.
        packageName = this.getPackageName();

        // May be null when the device has no NFC; the later null checks depend on this.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        tagDbAdapter = new TAGDBAdapter(this);
        tagDbAdapter.open();

        NFC_ReTAG retag = new NFC_ReTAG();

        // Set on each creation; later toasts, including those from the static listeners, use this
        // context.
        appContext = getBaseContext();

        // The action bar exists only from Honeycomb on; showing the up affordance lets
        // android.R.id.home reach onMenuItemSelected.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
    	// From Ice Cream Sandwich on, the home icon must also be marked clickable for it to send
    	// android.R.id.home.
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
    		getActionBar().setHomeButtonEnabled(true);
        	getActionBar().setDisplayHomeAsUpEnabled(true);	
		}
    	

        // Uses request code 0 and no PendingIntent flags. The intent targets this class, and
        // SINGLE_TOP delivers tags to onNewIntent instead of stacking a new copy.
        nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // intentFilters and techLists stay null, so foreground dispatch catches any tag
        setup();
    }

    /** Create a menu */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();

        // The pro package gets its own menu resource; both menus are handled by the same switch in
        // onMenuItemSelected.
        if (packageName.equals("com.norvato.NFC_ReTAG_PRO")) {
            inflater.inflate(R.menu.menu_button_menu_pro, menu);
        }
        else {
            inflater.inflate(R.menu.menu_button_menu, menu);
        }
        return true;

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The last menu or write-confirm dialog is dismissed as the activity is destroyed, so its
        // window does not outlive the activity.
        tagDbAdapter.close();
        if (dialog != null)
        {
            dialog.dismiss();
        }

    }

    // Select from the menu
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {

        // Set true by each handled case; the default case returns whatever the superclass reports
        // instead.
        boolean item_selected = false;

        // One builder is created per call, even for cases that show no dialog, such as home and
        // preferences.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (item.getItemId()) {

            case R.id.menu_write_info:
                item_selected = true;
                builder.setTitle(R.string.why_writing_tags);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.write_activitytag_text1)
                        + "\n\n");
                builder.setPositiveButton(R.string.ok,
                        new WriteInfoOkListener(this));
                // Only the latest menu or write-confirm dialog is kept in this field, so onDestroy
                // can dismiss it.
                dialog = builder.create();
                dialog.show();
                // The message TextView is looked up after show(), because the dialog's views exist
                // only once it has been shown; its text is then set to 14sp. Each dialog case
                // repeats this order.
                TextView tvMsg5 = (TextView) dialog
                        .findViewById(android.R.id.message);
                tvMsg5.setTextSize(14);
                break;

            case R.id.menu_para_placeholders:
                item_selected = true;
                builder.setTitle(R.string.menu_para_placeholders);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.placeholder_hint_txt)
                        + "\n\n");
                builder.setPositiveButton(R.string.ok,
                        new PlaceholderOkListener(this));
                dialog = builder.create();
                dialog.show();
                TextView tvMsg6 = (TextView) dialog
                        .findViewById(android.R.id.message);
                tvMsg6.setTextSize(14);
                break;

            case android.R.id.home:
                final Intent intent = new Intent(this, NFC_ReTAG.class);
                // CLEAR_TOP removes the activities above an existing NFC_ReTAG instance in the
                // task, so Up returns to it rather than pushing another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                item_selected = true;
                break;

            case R.id.menu_info_new:
                item_selected = true;
                builder.setTitle(R.string.menu_info_new);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.new_text1) + "\n\n");
                builder.setPositiveButton(R.string.ok,
                        new NewInfoOkListener(this));
                dialog = builder.create();
                dialog.show();
                TextView tvMsg9 = (TextView) dialog
                        .findViewById(android.R.id.message);
                tvMsg9.setTextSize(14);
                break;

            case R.id.menu_bottom_pro_done:
                item_selected = true;
                builder.setMessage(getString(R.string.pro_text_thx) + "\n\n");
                builder.setTitle(R.string.pro_version);
                builder.setCancelable(true);
                // The neutral button opens the store listing through the pro package constant,
                // while the positive button only closes.
                builder.setNeutralButton(R.string.pro_on_google_play,
                        new ProGooglePlayListener(this));
                builder.setPositiveButton(R.string.ok, new ProDoneOkListener(
                        this));
                dialog = builder.create();
                dialog.show();
                TextView tvMsg11 = (TextView) dialog
                        .findViewById(android.R.id.message);
                tvMsg11.setTextSize(14);
                break;

            case R.id.menu_bottom_pro:
                item_selected = true;
                builder.setMessage(getString(R.string.pro_text1) + "\n\n"
                        + getString(R.string.pro_text2));
                builder.setTitle(R.string.pro_version);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.download_button,
                        new DownloadProListener(this));
                builder.setNegativeButton(R.string.cancel, new ProCancelListener(
                        this));
                dialog = builder.create();
                dialog.show();
                TextView tvMsg12 = (TextView) dialog
                        .findViewById(android.R.id.message);
                tvMsg12.setTextSize(14);
                break;

            case R.id.menu_bottom_help:
                item_selected = true;
                builder.setTitle(R.string.help);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.help_text1) + "\n\n");
                builder.setPositiveButton(R.string.ok,
                        new HelpOkListener(this));
                dialog = builder.create();
                dialog.show();
                TextView tvMsg10 = (TextView) dialog
                        .findViewById(android.R.id.message);
                tvMsg10.setTextSize(14);
                break;

            case R.id.menu_bottom_prefs:
                item_selected = true;
                // Goes through openScreen, so in the pro package the choice is stored and routed
                // through PCheck_norvato.
                openScreen("ReTag_prefs.class");
                break;
            case R.id.menu_plugin_info:
                item_selected = true;
                builder.setMessage(R.string.message_expert_plugin);
                builder.setTitle(R.string.title_AA_plugin);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.download_plugin,
                        new DownloadPluginListener(this));
                builder.setNegativeButton(R.string.cancel,
                        new PluginCancelListener(this));
                dialog = builder.create();
                dialog.show();
                TextView tvMsg7 = (TextView) dialog
                        .findViewById(android.R.id.message);
                tvMsg7.setTextSize(14);
                break;

            case R.id.menu_info_disclaimer:
                item_selected = true;
                builder.setTitle(R.string.disclaimer);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.disclaimer_text1) + "\n\n"
                        + getString(R.string.disclaimer_text2) + "\n\n"
                        + getString(R.string.disclaimer_text3));
                builder.setPositiveButton(R.string.ok,
                        new DisclaimerOkListener(this));
                dialog = builder.create();
                dialog.show();
                TextView tvMsgDisc = (TextView) dialog
                        .findViewById(android.R.id.message);
                tvMsgDisc.setTextSize(14);
                break;

            case R.id.menu_info_rate_app:
                item_selected = true;
                // The centred toast is shown before the store intent is tried, so it still appears
                // when no app handles the market: link and the exception is ignored.
                Toast toast = Toast.makeText(getApplicationContext(),
                        R.string.loading_market, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                try {
                    // The link embeds the running package name, so each package points at its own
                    // listing.
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id="
                                    + packageName));
                    startActivity(goToMarket);
                }
                catch (Exception e) {

                }
                break;

            default:
                // let the superclass handle other items
                item_selected = super.onMenuItemSelected(featureId, item);
                break;
        }

        return item_selected;
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // The tag arrives as the EXTRA_TAG parcelable placed there by foreground dispatch.
        final Tag tagFromIntent = intent
                .getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Ndef.get returns null for tags without NDEF support; that case shows the same
        // write-protected toast as a read-only tag.
        final Ndef ndef = Ndef.get(tagFromIntent);
        if (ndef == null) {
            Toast.makeText(appContext, R.string.tag_is_write_protected,
                    Toast.LENGTH_LONG).show();
        }
        else {
            if (!ndef.isWritable()) {
                Toast.makeText(appContext, R.string.tag_is_write_protected,
                        Toast.LENGTH_LONG).show();
            }
            else {
                // Nothing is written until OK is pressed. The tag captured here is handed to
                // ConfirmWriteListener, so writeTag later targets this tag even if the dialog
                // stayed open for a while.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(
                        R.string.this_will_delete_all_previous_stored_data_on_the_tag)
                        .setTitle(R.string.warning)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new ConfirmWriteListener(this, tagFromIntent))
                        .setNegativeButton(R.string.cancel,
                                new ConfirmCancelListener(this));
                // Replaces any earlier dialog reference with this confirmation.
                dialog = builder.create();
                dialog.show();

            }
        }

    }

    @Override
    public void onPause() {

        super.onPause();
        if (nfcAdapter != null) {
            // Foreground dispatch is turned off while paused and turned back on in each onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }

    }

    @Override
    public void onResume() {

        super.onResume();
        // The database is opened again on every resume.
        tagDbAdapter.open();
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent,
                    intentFilters, techLists);
        }

    }

    @Override
    protected void onStart() {

        super.onStart();
        // Recreates the adapter if it is missing and then opens it; onResume opens it again right
        // after.
        if (tagDbAdapter == null) {
            tagDbAdapter = new TAGDBAdapter(this);
        }
        tagDbAdapter.open();

    }

    /**
     * The constructor ignores its argument; the listener only writes the static selectedColor.
     */
    static class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

        SpinnerItemSelectedListener(final Write_smarttag activity) {
        }

        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Stores the displayed text of the item rather than its position, so buildRecord
            // matches by label.
            selectedColor = parent.getItemAtPosition(position).toString();
        }

        /**
         * With nothing selected, selectedColor keeps its previous value.
         */
        public void onNothingSelected(final AdapterView<?> parent) {
        }
    }

    /**
     * Writes the SmartTag of the selected colour; a failed write is shown as a toast.
     */
    static class ConfirmWriteListener implements DialogInterface.OnClickListener {

        private final Write_smarttag activity;

        /**
         * Tag captured when the confirmation dialog was built and written when OK is pressed.
         */
        private final Tag tag;

        ConfirmWriteListener(final Write_smarttag activity, final Tag tag) {
            this.activity = activity;
            this.tag = tag;
        }

        public void onClick(final DialogInterface dialog, final int which) {
            try {
                // Runs as a dialog click on the UI thread, so connecting and writing block it
                // until they finish.
                activity.writeTag(tag);
            }
            catch (FormatException e) {
                // e.toString() shows the exception class name followed by its message.
                Toast.makeText(appContext, e.toString(), Toast.LENGTH_LONG).show();
            }
            catch (IOException e) {
                Toast.makeText(appContext, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Buttons that only close their dialog share ReTag_Alerts.DismissListener; the activity passed
     * to these constructors is not used.
     */
    static class ConfirmCancelListener extends ReTag_Alerts.DismissListener { ConfirmCancelListener(Write_smarttag a) {} }
    static class WriteInfoOkListener extends ReTag_Alerts.DismissListener { WriteInfoOkListener(Write_smarttag a) {} }
    static class PlaceholderOkListener extends ReTag_Alerts.DismissListener { PlaceholderOkListener(Write_smarttag a) {} }
    static class NewInfoOkListener extends ReTag_Alerts.DismissListener { NewInfoOkListener(Write_smarttag a) {} }
    static class ProDoneOkListener extends ReTag_Alerts.DismissListener { ProDoneOkListener(Write_smarttag a) {} }
    static class ProCancelListener extends ReTag_Alerts.DismissListener { ProCancelListener(Write_smarttag a) {} }
    static class HelpOkListener extends ReTag_Alerts.DismissListener { HelpOkListener(Write_smarttag a) {} }
    static class PluginCancelListener extends ReTag_Alerts.DismissListener { PluginCancelListener(Write_smarttag a) {} }
    static class DisclaimerOkListener extends ReTag_Alerts.DismissListener { DisclaimerOkListener(Write_smarttag a) {} }
    /**
     * Store-opening buttons pass the activity and a package constant to
     * ReTag_Alerts.StoreListener: PRO_PACKAGE for both upgrade buttons and PLUGIN_PACKAGE for the
     * plugin download.
     */
    static class ProGooglePlayListener extends ReTag_Alerts.StoreListener { ProGooglePlayListener(Write_smarttag a) { super(a, ReTag_Alerts.PRO_PACKAGE); } }
    static class DownloadProListener extends ReTag_Alerts.StoreListener { DownloadProListener(Write_smarttag a) { super(a, ReTag_Alerts.PRO_PACKAGE); } }
    static class DownloadPluginListener extends ReTag_Alerts.StoreListener { DownloadPluginListener(Write_smarttag a) { super(a, ReTag_Alerts.PLUGIN_PACKAGE); } }
}
