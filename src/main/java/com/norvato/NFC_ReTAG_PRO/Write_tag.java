/*
 * Lets the user pick one of four NDEF layouts with radio buttons and writes it to the next tag
 * brought to the device. onResume enables foreground dispatch with a single-top PendingIntent, so
 * a discovered tag arrives in onNewIntent. onNewIntent checks that the tag supports Ndef and is
 * writable, then opens the confirmation dialog that matches the checked radio. The dialog's
 * confirm listener calls one write method, which builds the message from the record factories,
 * connects, writes, closes and shows a toast. The static appContext and packageName are set in
 * onCreate and read by the nested listeners and write methods, and the options menu opens
 * information dialogs and other activities.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Screen state such as radios, the byte label and dialogs lives in instance fields. appContext and
 * packageName are static so the static nested listener classes can reach them.
 */
public class Write_tag extends FragmentActivity {

  static Boolean enabled = false;
  /**
   * Null when the device has no NFC adapter; onPause and onResume then skip foreground dispatch.
   */
  private android.nfc.NfcAdapter nfcAdapter;
  /**
   * Built once in onCreate and handed to enableForegroundDispatch, so tag intents come back to
   * this activity.
   */
  private PendingIntent pendingIntent;
  /**
   * Not assigned in this class, so this and techLists go to enableForegroundDispatch as null,
   * which makes the adapter dispatch every discovered tag to this activity.
   */
  private IntentFilter[] intentFilters;
  private String[][] techLists;
  /**
   * Holds the last information dialog opened from the menu or the help button, so onDestroy can
   * dismiss it; each new dialog replaces the reference.
   */
  AlertDialog infoDialog;

  /**
   * Set in onCreate; every toast in the write methods and in TagWriteListener uses it, so they
   * depend on onCreate having run.
   */
  static Context appContext;
  AlertDialog warningDialog;
  /**
   * Decides which menu is inflated, whether openActivityByName routes through PCheck_norvato, and
   * which package writeAarTag's application record names.
   */
  static String packageName;
  private Button helpButton;


  @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // force portrait orientation
        setRequestedOrientation(1);
    }   
  
  /**
   * onNewIntent reads these radios when a tag arrives to choose the layout; it logs an error if
   * none is checked.
   */
  RadioButton independentTagRadio;
  RadioButton aarTagRadio;
  RadioButton fallbackTagRadio;
  RadioButton advancedAarRadio;
  /**
   * Label showing the byte size of the selected layout's message, updated by the radio listeners.
   */
  TextView bytesText;
  /**
   * Byte length of the AAR message. The MIME record from createTextRecord takes 12 bytes, and the
   * application record takes 3 header bytes, 15 type bytes for android.com:pkg and one byte per
   * package-name character, giving 30 plus the name length.
   */
  int reservedBytes;
  /**
   * Fixed size of the advanced AAR message: 12 for the MIME record, 3 + 15 + 26 = 44 for the FREE
   * package record and 3 + 15 + 25 = 43 for the PRO one, 99 in all. Unlike reservedBytes, it does
   * not follow getPackageName().
   */
  int byteLimit;
  
  /**
   * Opened in onCreate, onStart and onResume, and closed in onDestroy.
   */
  private TAGDBAdapter dbAdapter; 

  /**
   * Called only for the fallback layout. Unlike the confirm methods below, it does not recheck the
   * tag and relies on the check onNewIntent already made; OK writes through
   * OverwriteConfirmListener.
   */
  private void showOverwriteWarning(Tag tag) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
        .setMessage(R.string.this_will_override_all_previous_stored_data_on_the_tag)
        .setTitle(R.string.warning)
        .setCancelable(true)
        .setPositiveButton(R.string.ok,
            new OverwriteConfirmListener(this, tag))
        .setNegativeButton(R.string.cancel,
            new OverwriteCancelListener(this));
    AlertDialog alert = builder.create();
    alert.show();

  }

  /**
   * Shown in place of the AAR confirmations below API 14. Its buttons either write the checked AAR
   * layout anyway, write the MIME tag through writeBetaTag, or dismiss.
   */
  private void showAndroidVersionWarning(Tag tag) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
        .setMessage(R.string.sorry_this_feature_needs_android_4_0)
        .setTitle(R.string.warning)
        .setCancelable(true)
        .setPositiveButton(R.string.letmetry,
            new LetMeTryListener(this, tag))
        .setNeutralButton(R.string.letmetry_market,
            new MarketListener(this, tag))
        .setNegativeButton(R.string.cancel,
            new VersionWarningCancelListener(this));
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Rechecks that the tag has Ndef and is writable, showing the same toast for either failure.
   * Nothing is written unless the positive button runs AarWriteConfirmListener.
   */
  private void confirmAarWrite(Tag tag) {
    Ndef ndef = Ndef.get(tag);
    if (ndef == null) {
      Toast.makeText(appContext,
          R.string.tag_is_write_protected_blocked, Toast.LENGTH_LONG)
          .show();
      return;
    } else if (!ndef.isWritable()) {
      Toast.makeText(appContext,
          R.string.tag_is_write_protected_blocked, Toast.LENGTH_LONG)
          .show();
      return;
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder
          .setMessage(
              R.string.this_will_delete_all_previous_stored_data_on_the_tag)
          .setTitle(R.string.warning)
          .setCancelable(true)
          .setPositiveButton(R.string.ok,
              new AarWriteConfirmListener(this, tag))
          .setNegativeButton(R.string.cancel,
              new AarWriteCancelListener(this));
      AlertDialog alert = builder.create();
      alert.show();
    }
  }
  
  /**
   * Same guard and dialog as confirmAarWrite; confirming runs writeAdvancedAarTag.
   */
  private void confirmAdvancedAarWrite(Tag tag) {
    Ndef ndef = Ndef.get(tag);
    if (ndef == null) {
      Toast.makeText(appContext,
          R.string.tag_is_write_protected_blocked, Toast.LENGTH_LONG)
          .show();
      return;
    } else if (!ndef.isWritable()) {
      Toast.makeText(appContext,
          R.string.tag_is_write_protected_blocked, Toast.LENGTH_LONG)
          .show();
      return;
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder
          .setMessage(
              R.string.this_will_delete_all_previous_stored_data_on_the_tag)
          .setTitle(R.string.warning)
          .setCancelable(true)
          .setPositiveButton(R.string.ok,
              new AdvancedAarConfirmListener(this, tag))
          .setNegativeButton(R.string.cancel,
              new AdvancedAarCancelListener(this));
      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  /**
   * Same guard and dialog as confirmAarWrite; confirming runs writeUriTag.
   */
  private void confirmIndependentWrite(Tag tag) {
    Ndef ndef = Ndef.get(tag);
    if (ndef == null) {
      Toast.makeText(appContext,
          R.string.tag_is_write_protected_blocked, Toast.LENGTH_LONG)
          .show();
      return;
    } else if (!ndef.isWritable()) {
      Toast.makeText(appContext,
          R.string.tag_is_write_protected_blocked, Toast.LENGTH_LONG)
          .show();
      return;
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder
          .setMessage(
              R.string.this_will_delete_all_previous_stored_data_on_the_tag)
          .setTitle(R.string.warning)
          .setCancelable(true)
          .setPositiveButton(R.string.ok,
              new IndependentConfirmListener(this, tag))
          .setNegativeButton(R.string.cancel,
              new IndependentCancelListener(this));
      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  /**
   * Called at the end of onCreate, after helpButton has been looked up.
   */
  private void setHelpListener() {
    helpButton.setOnClickListener(new HelpButtonListener(this));
  }

  /**
   * Builds the message before checking the tag and returns silently when the tag has no Ndef or is
   * read-only. The toast appears only after writeNdefMessage returns, and IOException or
   * FormatException passes up to TagWriteListener.
   */
  final void writeUriTag(final Tag tag) throws IOException, FormatException {
    NdefMessage message = new NdefMessage(new NdefRecord[] { createUriRecord() });
    Ndef ndef = Ndef.get(tag);
    if (ndef == null) {
      return;
    }
    if (ndef.isWritable()) {
      ndef.connect();
      try {
        ndef.writeNdefMessage(message);
      } finally {
        // close runs in finally, so the tag connection is released even when the write throws.
        ndef.close();
      }
      Toast.makeText(appContext,
          R.string.congratulation_nfc_retag_vers_independent_tag_written,
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The payload is the one-byte prefix code followed by 15 ASCII bytes, 16 in all. With the
   * one-byte type U and no id, the single-record message is 3 + 1 + 16 = 20 bytes, the number
   * IndependentRadioListener shows.
   */
  private NdefRecord createUriRecord() {
    byte[] textInBytes = "app.example/tag".getBytes(Charset.forName("US-ASCII"));
    // URI identifier code 0x03 stands for the "http://" prefix
    byte namecodeByte = 0x03;
    byte[] payload = new byte[1 + textInBytes.length];
    payload[0] = namecodeByte;
    System.arraycopy(textInBytes, 0, payload, 1, textInBytes.length);
    // The record has an empty id, so no id-length byte is added to its size.
    NdefRecord ndefNamePrefix = new NdefRecord(
            (short) 0x01, // TNF_WELL_KNOWN
            NdefRecord.RTD_URI,
            new byte[0],
            payload);
    return ndefNamePrefix;
  }
  
  /**
   * Puts the MIME record first and this build's application record second, the message whose size
   * reservedBytes holds. It follows the same guard, connect and toast pattern as writeUriTag.
   */
  final void writeAarTag(final Tag tag) throws IOException, FormatException {
    NdefMessage message = new NdefMessage(new NdefRecord[] {
        createTextRecord(), NdefRecord.createApplicationRecord(packageName) });
    Ndef ndef = Ndef.get(tag);
    if (ndef == null) {
      return;
    }
    if (ndef.isWritable()) {
      ndef.connect();
      try {
        ndef.writeNdefMessage(message);
      } finally {
        ndef.close();
      }
      Toast.makeText(appContext,
          R.string.congratulation_nfc_retag_aar_tag_written,
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * TNF 0x02 marks a MIME media record, so the type bytes are a MIME type string and the payload
   * is fixed ASCII text; only writeBetaTag uses this record.
   */
  private NdefRecord createMimeRecord() {
    
    NdefRecord ndefNamePrefix = new NdefRecord(
            (short) 0x02,
            "application/com.norvato.nfc_retag".getBytes(Charset.forName("US-ASCII")),
            new byte[0],
            "NFC ReTAG!".getBytes(Charset.forName("US-ASCII")));
    return ndefNamePrefix;
  }

  /**
   * Writes only that MIME record, the layout reached from the neutral button of the version
   * warning.
   */
  final void writeBetaTag(final Tag tag) throws IOException, FormatException {
    NdefMessage message = new NdefMessage(new NdefRecord[] {
        createMimeRecord() });
    Ndef ndef = Ndef.get(tag);
    if (ndef == null) {
      return;
    }
    if (ndef.isWritable()) {
      ndef.connect();
      try {
        ndef.writeNdefMessage(message);
      } finally {
        ndef.close();
      }
      Toast.makeText(appContext,
          R.string.congratulation_nfc_retag_tag_written_beta_pre_ics,
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A MIME-type record (TNF 0x02) with type NFC/ReTag and an empty payload. As a message it is 12
   * bytes: one header byte, one type-length byte, one payload-length byte and nine type bytes.
   */
  private NdefRecord createTextRecord() {
    NdefRecord ndefNamePrefix = new NdefRecord(
            (short) 0x02, 
            "NFC/ReTag".getBytes(Charset.forName("US-ASCII")), 
            new byte[0], 
            "".getBytes(Charset.forName("US-ASCII")));
    return ndefNamePrefix;
  }



  /**
   * Smallest layout: only the 12-byte MIME record, with no application record.
   */
  final void writeFallbackTag(final Tag tag) throws IOException,
      FormatException {
    NdefMessage message = new NdefMessage(
        new NdefRecord[] { createTextRecord() });
    Ndef ndef = Ndef.get(tag);
    if (ndef == null) {
      return;
    }
    if (ndef.isWritable()) {
      ndef.connect();
      try {
        ndef.writeNdefMessage(message);
      } finally {
        ndef.close();
      }
      Toast.makeText(appContext,
          R.string.congratulation_smallest_nfc_retag_tag_written_fallback,
          Toast.LENGTH_LONG).show();
    }
  }

  // advanced AAR: FREE and PRO version at the same time
  protected void writeAdvancedAarTag(Tag tag) throws IOException,
      FormatException {

    // Record order is the MIME record, then the FREE and then the PRO application record, 99 bytes
    // as computed for byteLimit; the guards below return silently like the other write methods.
    NdefMessage message = new NdefMessage(new NdefRecord[] {
        createTextRecord(), NdefRecord.createApplicationRecord("com.norvato.NFC_ReTAG_FREE"),
        NdefRecord.createApplicationRecord("com.norvato.NFC_ReTAG_PRO") });
    Ndef ndef = Ndef.get(tag);
    if (ndef == null) {
      return;
    }
    if (!ndef.isWritable()) {
      return;
    }
    ndef.connect();
    try {
      ndef.writeNdefMessage(message);
    } finally {
      ndef.close();
    }
    Toast.makeText(appContext,
        R.string.congratulation_nfc_retag_adv_aar_tag_written,
        Toast.LENGTH_LONG).show();
    return;
  }

  
/**
 * In the PRO package every target goes through PCheck_norvato. The name is stored in preferences
 * and also passed as an extra. Otherwise a name that matches none of the four strings starts
 * nothing.
 */
void openActivityByName(String activityName) {
    
    if (packageName.equals("com.norvato.NFC_ReTAG_PRO")){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this.getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("start_activity", activityName);
        // commit writes synchronously, so the stored name is already in preferences when
        // PCheck_norvato starts.
        editor.commit();
        
        Intent myIntent = new Intent(this.getBaseContext(), PCheck_norvato.class);
        myIntent.putExtra("ReTag_startActivity", activityName);
        startActivity(myIntent);
        
        return;
    }
    
// Outside the PRO package the target starts directly after an exact string match; for example, the
// menu's ReTag_prefs.class starts ReTag_prefs.
if (activityName.equals("ShowDB.class")) {
    Intent myIntent = new Intent(this.getBaseContext(), ShowDB.class);
    startActivity(myIntent);
} else if (activityName.equals("ShowTemplate.class")) {
    Intent myIntent = new Intent(this.getBaseContext(),
        ShowTemplate.class);
    startActivity(myIntent);
} else if (activityName.equals("ReTag_prefs.class")) {
    Intent myIntent = new Intent(this.getBaseContext(), ReTag_prefs.class);
    startActivity(myIntent);
} else if (activityName.equals("Write_tag.class")) {
    Intent myIntent = new Intent(this.getBaseContext(), Write_tag.class);
    startActivity(myIntent);
}
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.retag_write);

    // Set before anything reads it: onCreateOptionsMenu, reservedBytes and the write methods all
    // use it.
    packageName = getPackageName();
    nfcAdapter = android.nfc.NfcAdapter
        .getDefaultAdapter(this);

    // These lookups depend on setContentView having inflated retag_write just above.
    helpButton = (Button) findViewById(R.id.help_button1);
    independentTagRadio = (RadioButton) findViewById(R.id.radio_vers_ind_tag);
    aarTagRadio = (RadioButton) findViewById(R.id.radio_aar_tag);
    fallbackTagRadio = (RadioButton) findViewById(R.id.radio_fallback_tag);
    advancedAarRadio = (RadioButton) findViewById(R.id.radio_advanced_aar_tag);
    bytesText = (TextView) findViewById(R.id.textView_tag1);
    // Checked by default, matching the initial label of byteLimit set below.
    advancedAarRadio.setChecked(true);

    dbAdapter = new TAGDBAdapter(this);
    dbAdapter.open();

    new NFC_ReTAG();
    // Static, so the toasts in the nested listeners can use it without an activity reference.
    appContext = this.getBaseContext();
    // For "com.norvato.NFC_ReTAG_PRO" (25 characters) this gives 30 + 25 = 55.
    reservedBytes = 30 + packageName.length();
    byteLimit = 99;
    // Starts with the advanced AAR size because that radio is checked above.
    bytesText.setText("Bytes: [" + byteLimit + "]");

    // A radio click only relabels the byte count; the layout to write is read from the radios when
    // a tag arrives.
    advancedAarRadio.setOnClickListener(new AdvancedAarRadioListener(this));
    aarTagRadio.setOnClickListener(new AarRadioListener(this));
    fallbackTagRadio.setOnClickListener(new FallbackRadioListener(this));
    independentTagRadio.setOnClickListener(new IndependentRadioListener(this));

    // getActionBar exists from API 11; the home button enabled here is handled as
    // android.R.id.home in onMenuItemSelected.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
      this.getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      this.getActionBar().setDisplayHomeAsUpEnabled(true); // this renders
// the app icon
      // as navigator
    }
    // FLAG_ACTIVITY_SINGLE_TOP lets a tag intent reach onNewIntent of this running instance
    // instead of creating another Write_tag.
    pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
        this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

    setHelpListener();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // The PRO menu is used only when the package name equals the PRO package exactly.
    if ((packageName.equals("com.norvato.NFC_ReTAG_PRO"))){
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
    dbAdapter.close();
    
    // Dismissing open dialogs keeps their windows from outliving the destroyed activity.
    if (infoDialog!=null) {
        infoDialog.dismiss();
    }    
    if (warningDialog!=null) {
      warningDialog.dismiss();
    }    
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {

      // A fresh builder per call; each dialog case stores its result in infoDialog so onDestroy
      // can dismiss it.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
    
      switch (item.getItemId()) {

      case android.R.id.home: {
      
          Intent intent = new Intent(this, NFC_ReTAG.class);
          // CLEAR_TOP removes the activities above an existing NFC_ReTAG instance instead of
          // stacking another one.
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          return true;
      
      }

      case R.id.menu_bottom_prefs:  {
          openActivityByName("ReTag_prefs.class");
          return true;
      }
      
      case R.id.menu_info_rate_app: {
          Toast toast = Toast.makeText(getApplicationContext(),R.string.loading_market, Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
          // The toast is already showing; if no app handles the market URI, the exception is
          // swallowed and only the toast remains.
          try {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(Uri.parse("market://details?id=" + packageName));
              startActivity(intent);
          } catch (Exception e) {
              // ignore;
          }
          return true;
      }

      case R.id.menu_info_new: {
          builder.setTitle(R.string.menu_info_new);
          builder.setCancelable(true);
          builder.setMessage(getString(R.string.new_text1)+"\n\n");  
          builder.setPositiveButton(R.string.ok, new NewInfoOkListener(this));
          infoDialog = builder.create();
          infoDialog.show();
          // The message view exists only after show(), so the size is set afterwards; 14 is in
          // scale-independent pixels.
          TextView infotext = (TextView) infoDialog
                  .findViewById(android.R.id.message);
          infotext.setTextSize(14); // float
          return true;
      }

      case R.id.menu_bottom_help: {
          builder.setTitle(R.string.help);
          builder.setCancelable(true);
          builder.setMessage(getString(R.string.help_text1)+"\n\n");
          builder.setPositiveButton(R.string.ok,
                  new HelpOkListener(this));
          infoDialog = builder.create();
          infoDialog.show();
          TextView infotext = (TextView) infoDialog
                  .findViewById(android.R.id.message);
          infotext.setTextSize(14); // float
          return true;
          }       
      
      case R.id.menu_info_disclaimer: {
          builder.setTitle(R.string.disclaimer);
          builder.setCancelable(true);
          builder.setMessage(getString(R.string.disclaimer_text1)+"\n\n"
                  +getString(R.string.disclaimer_text2)+"\n\n"
                  +getString(R.string.disclaimer_text3));

          builder.setPositiveButton(R.string.ok,
                  new DisclaimerOkListener(this));
          infoDialog = builder.create();
          infoDialog.show();
          TextView infotext = (TextView) infoDialog
                  .findViewById(android.R.id.message);
          infotext.setTextSize(14); // float

          return true;
      }

      case R.id.menu_bottom_pro_done: {
          builder.setMessage(
                  getString(R.string.pro_text_thx)+"\n\n");
          builder.setTitle(R.string.pro_version);
          builder.setCancelable(true);
          builder.setNeutralButton(
          R.string.pro_on_google_play, new ProGooglePlayListener(this));
          builder.setPositiveButton(R.string.ok,
                  new ProThanksOkListener(this));
          infoDialog = builder.create();
          infoDialog.show();
          TextView infotext = (TextView) infoDialog
                  .findViewById(android.R.id.message);
          infotext.setTextSize(14); // float
          return true;
      }

      case R.id.menu_bottom_pro: {
          builder.setMessage(getString(R.string.pro_text1)+"\n\n"+
          getString(R.string.pro_text2));
          builder.setTitle(R.string.pro_version);
          builder.setCancelable(true);
          builder.setPositiveButton(
                  R.string.download_button,
                  new ProDownloadListener(this));
          builder.setNegativeButton(R.string.cancel,
                  new ProCancelListener(this));

          infoDialog = builder.create();
          infoDialog.show();
          TextView infotext = (TextView) infoDialog
                  .findViewById(android.R.id.message);
          infotext.setTextSize(14); // float

          return true;
      }

      case R.id.menu_para_placeholders: {
          builder.setTitle(R.string.menu_para_placeholders);
          builder.setCancelable(true);
          builder.setMessage(getString(R.string.placeholder_hint_txt)+"\n\n");  
          builder.setPositiveButton(R.string.ok, new PlaceholdersOkListener(this));
          infoDialog = builder.create();
          infoDialog.show();
          TextView infotext = (TextView) infoDialog
                  .findViewById(android.R.id.message);
          infotext.setTextSize(14); // float
          return true;
      }

      case R.id.menu_plugin_info: {
          builder.setMessage(R.string.message_expert_plugin);

          builder.setTitle(R.string.title_AA_plugin);
          builder.setCancelable(true);
          builder.setPositiveButton(
                  R.string.download_plugin,
                  new PluginDownloadListener(this));
          builder.setNegativeButton(R.string.cancel,
                  new PluginCancelListener(this));

          infoDialog = builder.create();
          infoDialog.show();
          TextView infotext = (TextView) infoDialog.findViewById(android.R.id.message);
          infotext.setTextSize(14); // float

          return true;
        }
      
      case R.id.menu_write_info: {
          builder.setTitle(R.string.why_writing_tags);
          builder.setCancelable(true);
          builder.setMessage(getString(R.string.write_activitytag_text1)+"\n\n");  
          builder.setPositiveButton(R.string.ok, new WriteInfoOkListener(this));
          infoDialog = builder.create();
          infoDialog.show();
          TextView infotext = (TextView) infoDialog
                  .findViewById(android.R.id.message);
          infotext.setTextSize(14); // float
          return true;
      }

      default: {
          return super.onMenuItemSelected(featureId, item);
      }
   
      }
  }
  
  @Override
  public void onNewIntent(Intent intent) {
    // The tag arrives as an extra of the foreground-dispatch intent.
    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    Ndef ndef = Ndef.get(tag);
    // A tag without Ndef gets the same blocked toast as in the confirm methods, while a read-only
    // Ndef tag gets a separate nothing-done message.
    if (ndef == null) {
      Toast.makeText(appContext,
          R.string.tag_is_write_protected_blocked, Toast.LENGTH_LONG)
          .show();
      return;
    } else if (!ndef.isWritable()) {
      Toast.makeText(appContext,
          R.string.tag_is_write_protected_nothing_done,
          Toast.LENGTH_LONG).show();
      return;
    }
    // Radios are checked in this order: fallback, then the two AAR radios, then independent. Each
    // branch opens a dialog and returns, and nothing is written until the user confirms.
    if (fallbackTagRadio.isChecked()) {
      // write FALLBACK tag ...
      showOverwriteWarning(tag);
      return;

    } else if ((aarTagRadio.isChecked()) || (advancedAarRadio.isChecked())) {
        
        // Below API 14 (Android 4.0) the AAR radios lead to the version warning instead of a
        // confirmation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            showAndroidVersionWarning(tag);
            return;
        }

      if (aarTagRadio.isChecked()) {
        // write AAR tag ...
        confirmAarWrite(tag);
        return;
      }

      else {
        // write ADVANCED AAR tag ... FREE AND PRO version at the same time
        
        confirmAdvancedAarWrite(tag);
        return;
      }

    } else if (independentTagRadio.isChecked()){
      // write version independent tag ...
      confirmIndependentWrite(tag);
      return;
    } else {
        
        Log.e("NFC_ReTag", "radio_group tag chooser ... nothing checked");
    }
    // Reached only when no radio is checked; after logging, it falls back to the independent URI
    // layout.
    confirmIndependentWrite(tag);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Foreground dispatch is turned off whenever the activity leaves the foreground, pairing with
    // the enable in onResume.
    if (nfcAdapter != null)
      nfcAdapter.disableForegroundDispatch(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Opens the database again on every resume, after onStart has already opened it.
    dbAdapter.open();
    if (nfcAdapter != null)
      nfcAdapter.enableForegroundDispatch(this, pendingIntent,
          intentFilters, techLists);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Creates the adapter if it is still null before opening; onCreate normally sets it first.
    if (dbAdapter == null) {
      dbAdapter = new TAGDBAdapter(this);
    }
    dbAdapter.open();
  }

  /**
   * A confirm button that writes one layout to the tag; a failed write is shown as a toast.
   */
  abstract static class TagWriteListener implements DialogInterface.OnClickListener {
    /**
     * The tag is the one captured when the dialog opened, so confirming later still writes to that
     * same tag object.
     */
    final Write_tag activity;
    final Tag tag;

    TagWriteListener(Write_tag activity, Tag tag) {
      this.activity = activity;
      this.tag = tag;
    }

    abstract void write() throws IOException, FormatException;

    /**
     * Both checked exceptions of the write methods end as a toast with the exception text; other
     * exceptions are not caught here.
     */
    public void onClick(DialogInterface dialog, int which) {
      try {
        write();
      } catch (IOException e) {
        Toast.makeText(appContext, e.toString(), Toast.LENGTH_LONG).show();
      } catch (FormatException e) {
        Toast.makeText(appContext, e.toString(), Toast.LENGTH_LONG).show();
      }
    }
  }

  static class OverwriteConfirmListener extends TagWriteListener {
    OverwriteConfirmListener(Write_tag activity, Tag tag) {
      super(activity, tag);
    }

    void write() throws IOException, FormatException {
      activity.writeFallbackTag(tag);
    }
  }

  static class AarWriteConfirmListener extends TagWriteListener {
    AarWriteConfirmListener(Write_tag activity, Tag tag) {
      super(activity, tag);
    }

    void write() throws IOException, FormatException {
      activity.writeAarTag(tag);
    }
  }

  static class AdvancedAarConfirmListener extends TagWriteListener {
    AdvancedAarConfirmListener(Write_tag activity, Tag tag) {
      super(activity, tag);
    }

    void write() throws IOException, FormatException {
      activity.writeAdvancedAarTag(tag);
    }
  }

  static class IndependentConfirmListener extends TagWriteListener {
    IndependentConfirmListener(Write_tag activity, Tag tag) {
      super(activity, tag);
    }

    void write() throws IOException, FormatException {
      activity.writeUriTag(tag);
    }
  }

  /**
   * Writes the AAR layout of the checked radio although the device is older than Android 4.0.
   */
  static class LetMeTryListener extends TagWriteListener {
    LetMeTryListener(Write_tag activity, Tag tag) {
      super(activity, tag);
    }

    void write() throws IOException, FormatException {
      // Reads the radio when the button is pressed, so the branch follows the radio state at that
      // moment; otherwise the advanced layout is written.
      if (activity.aarTagRadio.isChecked()) {
        activity.writeAarTag(tag);
      } else {
        activity.writeAdvancedAarTag(tag);
      }
    }
  }

  /**
   * Writes the MIME tag that devices older than Android 4.0 read.
   */
  static class MarketListener extends TagWriteListener {
    MarketListener(Write_tag activity, Tag tag) {
      super(activity, tag);
    }

    void write() throws IOException, FormatException {
      activity.writeBetaTag(tag);
    }
  }

  /**
   * A layout radio: shows the byte size of that layout's message.
   */
  abstract static class BytesRadioListener implements View.OnClickListener {
    final Write_tag activity;

    BytesRadioListener(Write_tag activity) {
      this.activity = activity;
    }

    abstract int bytes();

    public void onClick(View v) {
      // Only the label changes; the number comes from the subclass, either a stored field or the
      // length of a freshly built message.
      activity.bytesText.setText("Bytes: [" + bytes() + "]");
    }
  }

  static class AdvancedAarRadioListener extends BytesRadioListener {
    AdvancedAarRadioListener(Write_tag activity) {
      super(activity);
    }

    int bytes() {
      // 99, set in onCreate.
      return activity.byteLimit;
    }
  }

  static class AarRadioListener extends BytesRadioListener {
    AarRadioListener(Write_tag activity) {
      super(activity);
    }

    int bytes() {
      // 30 plus the package name length, for example 55 for the PRO package.
      return activity.reservedBytes;
    }
  }

  static class FallbackRadioListener extends BytesRadioListener {
    FallbackRadioListener(Write_tag activity) {
      super(activity);
    }

    int bytes() {
      // Builds the fallback message only to measure it: 12 bytes.
      return new NdefMessage(new NdefRecord[] { activity.createTextRecord() }).getByteArrayLength();
    }
  }

  static class IndependentRadioListener extends BytesRadioListener {
    IndependentRadioListener(Write_tag activity) {
      super(activity);
    }

    int bytes() {
      // Measures the independent URI message: 20 bytes.
      return new NdefMessage(new NdefRecord[] { activity.createUriRecord() }).getByteArrayLength();
    }
  }

  /**
   * Shows the help dialog of the menu.
   */
  static class HelpButtonListener implements View.OnClickListener {
    private final Write_tag activity;

    HelpButtonListener(Write_tag activity) {
      this.activity = activity;
    }

    public void onClick(View v) {
      // Builds the same help dialog as the menu's help item but leaves the text size as is; it is
      // stored in infoDialog so onDestroy dismisses it.
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.help);
      builder.setCancelable(true);
      builder.setMessage(activity.getString(R.string.help_text1) + "\n\n");
      builder.setPositiveButton(R.string.ok, new HelpOkListener(activity));
      activity.infoDialog = builder.create();
      activity.infoDialog.show();
    }
  }

  /**
   * The dismiss variants keep no reference to their argument, while the store variants pass the
   * activity and a package constant from ReTag_Alerts to their base class.
   */
  static class OverwriteCancelListener extends ReTag_Alerts.DismissListener { OverwriteCancelListener(Write_tag a) {} }
  static class VersionWarningCancelListener extends ReTag_Alerts.DismissListener { VersionWarningCancelListener(Write_tag a) {} }
  static class AarWriteCancelListener extends ReTag_Alerts.DismissListener { AarWriteCancelListener(Write_tag a) {} }
  static class AdvancedAarCancelListener extends ReTag_Alerts.DismissListener { AdvancedAarCancelListener(Write_tag a) {} }
  static class IndependentCancelListener extends ReTag_Alerts.DismissListener { IndependentCancelListener(Write_tag a) {} }
  static class NewInfoOkListener extends ReTag_Alerts.DismissListener { NewInfoOkListener(Write_tag a) {} }
  static class HelpOkListener extends ReTag_Alerts.DismissListener { HelpOkListener(Write_tag a) {} }
  static class DisclaimerOkListener extends ReTag_Alerts.DismissListener { DisclaimerOkListener(Write_tag a) {} }
  static class ProThanksOkListener extends ReTag_Alerts.DismissListener { ProThanksOkListener(Write_tag a) {} }
  static class ProCancelListener extends ReTag_Alerts.DismissListener { ProCancelListener(Write_tag a) {} }
  static class PlaceholdersOkListener extends ReTag_Alerts.DismissListener { PlaceholdersOkListener(Write_tag a) {} }
  static class PluginCancelListener extends ReTag_Alerts.DismissListener { PluginCancelListener(Write_tag a) {} }
  static class WriteInfoOkListener extends ReTag_Alerts.DismissListener { WriteInfoOkListener(Write_tag a) {} }
  static class ProGooglePlayListener extends ReTag_Alerts.StoreListener { ProGooglePlayListener(Write_tag a) { super(a, ReTag_Alerts.PRO_PACKAGE); } }
  static class ProDownloadListener extends ReTag_Alerts.StoreListener { ProDownloadListener(Write_tag a) { super(a, ReTag_Alerts.PRO_PACKAGE); } }
  static class PluginDownloadListener extends ReTag_Alerts.StoreListener { PluginDownloadListener(Write_tag a) { super(a, ReTag_Alerts.PLUGIN_PACKAGE); } }
}
