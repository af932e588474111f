/*
 * Edits one automation tag: its title and uid, which of its numbered cycles is shown, and the
 * activities stored for that cycle, and it can beam those activities to another device over NFC.
 * onCreate fills the static tagRowId and currentCycle and the trigger fields from saved state or
 * intent extras. onResume then runs restartCycleLoader, then loadTagData, which finds the row by
 * uid or inserts it through saveTag, then refreshActivityList, whose loader id 1 queries the cycle
 * and feeds ActivityCursorAdapter, which turns each row into text with formatParameter. The static
 * beamPayload is rebuilt from the same activity rows and sent by createNdefMessage or by the older
 * foreground push. Menu items add or delete cycles, copy activities to and from templates and show
 * info dialogs, and the data-changing ones end by reloading the tag data or the loader.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class TagEdit extends android.support.v4.app.FragmentActivity implements NfcAdapter.CreateNdefMessageCallback,
        NfcAdapter.OnNdefPushCompleteCallback, android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {
	 
	/**
	 * Row id of the edited tag in the tag table; null until saveTag inserts the tag. Being static,
	 * it is shared by every instance of this activity in the process, and onCreate sets it again
	 * each time.
	 */
	public static Long tagRowId;
    private ListView activityList;
	/**
	 * Built anew by every refreshActivityList call and null until then, which onLoaderReset and
	 * updateActivityList check.
	 */
	public android.support.v4.widget.SimpleCursorAdapter activityAdapter;
	NfcAdapter nfcAdapter;
	String cachedValue;
	private String tagUid;
	private Button confirmButton;
	private Button addActivityButton;
	private ImageButton imageButtonTop;
	private ImageButton imageButtonBottom;
	private ImageButton editTagButton;
    TextView titleText;
    TextView uidText;
    TextView cycleText;
    private TextView cycleSumText;
	private String activityName;
	private PackageManager packageManager;
	/**
	 * Cycle shown on screen, counted from 1. refreshActivityList and restartCycleLoader raise any
	 * value below 1 to 1, and the arrow buttons keep it within 1..totalCycles.
	 */
	static int currentCycle;
	/**
	 * Number of cycles of the tag, read from nr_of_cycles in loadTagData; it bounds the forward
	 * arrow and marks the only cycle that may be deleted.
	 */
	static int totalCycles;
	private String parameterValue;
	private String[] activityOrderNames;
	private String[] mediaButtonNames;
	private String[] onOffNames;
	private String[] ringerNames;
	private String[] displayTimeoutNames;
	private String[] stayOnNames;
	/**
	 * Last message built by createNdefMessage.
	 */
	private NdefMessage ndefMessage;
	private Uri activityUri;
	private String[] btDiscoverNames;
	/**
	 * Activity ids whose parameter is an index into onOffNames; the default branch of
	 * formatParameter checks membership here.
	 */
	private int[] toggleActivityIds = { 20, 21, 5, 6, 8, 27, 22, 26, 41, 46, 47 };
	TAGDBAdapter dbAdapter;
	Dialog currentDialog;
	/**
	 * Receives the data string of a result with request code 2 in onActivityResult, so it must be
	 * non-null by then.
	 */
	static EditText targetField;
	private String[] locationNames;
	AlertDialog infoDialog;
	SharedPreferences prefs;
	/**
	 * Static text sent by createBeamRecord. It is rebuilt in onCreate, onResume and by
	 * restartCycleLoader.
	 */
	private static String beamPayload;
	private AdView adView;
	/**
	 * Name of the network or device that triggered creation; loadTagData builds the default title
	 * from it.
	 */
	private String triggerSsid;
		/**
		 * Trigger kind from the intent. -10 means none was given and saveTag stores it as 0.
		 * generateRandomUid sets 5, and saveTag treats 3, 4, 5, 6, 8, 9 and 10 as triggers without
		 * an NFC tag.
		 */
		private int triggerType;
	/**
	 * Connection flag from the RETAG_TRIGGER_isCONNECTED extra; -1 when onCreate reads no trigger.
	 */
	private int triggerConnected;
	/**
	 * Empty record id for the beam record.
	 */
	private static final byte[] emptyBytes = new byte[0];
    /**
     * Row id of the activity picked from the list or context menu, handed to openActivityList and
     * saved with the instance state; null after a delete.
     */
    Long selectedItemId;

    /**
     * Turns a raw cursor value into display text for one row view. For activity_text the value is
     * an index into activityOrderNames. For parameter_text it is "activity#parameter", built by
     * the activityandparameter column of the projection in onCreateLoader. If a number won't
     * parse, the raw text is kept.
     */
    private String formatParameter(TextView view, String value) {
        switch (view.getId()) {
            case R.id.activity_text:

                try{
                    // Example: value "3" shows activityOrderNames[3]; a non-numeric value is left
                    // as it came.
                    value = activityOrderNames[Integer.parseInt(value)];
                }catch(NumberFormatException e){
                    e.printStackTrace();
                }

                break;

            case R.id.parameter_text:

                // The -1 limit keeps trailing empty fields. Only the part before the first '#' is
                // the id; parameter is everything after it, so a '#' inside the parameter survives.
                // Example: "12#3" gives parId "12" and parameter "3", shown as mediaButtonNames[3].
                // The value must contain at least one '#'.
                String parId = value.split("#", -1)[0];
                String parameter = value.substring(parId.length()+1);

                // fall back to the raw parameter when it can't be formatted
                value = parameter;

                try {
                    // Only NumberFormatException is caught around the whole switch. A non-numeric
                    // id or parameter leaves value as the raw parameter set above.
                    switch (Integer.parseInt(parId)) {
                        case 12: //mediabutton
                            int buttonCode = Integer.parseInt(parameter);
                            value = mediaButtonNames[buttonCode];
                            break;
                        case 7: //ringer/mute
                            int state = Integer.parseInt(parameter);
                            value = ringerNames[state];
                            break;
                        case 37: //bt disc
                            int bstate = Integer.parseInt(parameter);
                            value = btDiscoverNames[bstate];
                            break;
                        case 31: //displaytimeout
                            int ds = Integer.parseInt(parameter);
                            value = displayTimeoutNames[ds];
                            break;
                        case 32: //stayon
                            int ss = Integer.parseInt(parameter);
                            value = stayOnNames[ss];
                            break;
                        case 25:
                            // Besides the three auto values any number is shown as itself, so
                            // "25#120" shows 120.
                            int as = Integer.parseInt(parameter);
                            switch (as) {
                                case -10:
                                    value = getString(R.string.sp_auto) + " " + getString(R.string.sp_off);
                                    break;
                                case -20:
                                    value = getString(R.string.sp_auto) + " " + getString(R.string.sp_on);
                                    break;
                                case -30:
                                    value = getString(R.string.sp_auto) + " " + getString(R.string.sp_toggle);
                                    break;
                                default:
                                    value = String.valueOf(as);
                            }

                            break;
                        case 9: //openapp
                        case 45:
                            try {
                                // parameter is a package name here, and the app label is shown in its
                                // place. An unknown package keeps the raw package name.
                                ApplicationInfo applicationInformation = packageManager.getApplicationInfo(parameter, PackageManager.GET_META_DATA);
                                value = (String) packageManager.getApplicationLabel(applicationInformation);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;

                        case 36: //shortcut
                            try {
                                // The label is the text after the first "/#/" separator. Without a
                                // separator the index throws, the exception is caught, and the raw
                                // parameter is kept.
                                value = parameter.split("/#/", -1)[1];
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        case 40: //playaudiofile
                        case 38:
                        case 39:
                            // File-based activities show a fixed file label instead of their path.
                            value = getString(R.string.file);
                            break;

                        case 44: //runTemplate
                            // The parameter is a template row id, shown by name through
                            // getTemplateName, which falls back to the number.
                            int tId = Integer.parseInt(parameter);
                            value = getTemplateName(tId);
                            break;

                        case 33: //SMS
                            // The first two characters give the length of the field that follows.
                            // Example: "05Hello there" gives tmpInt 5 and shows "Hello ***"; the
                            // rest of the text is not shown.
                            int tmpInt = Integer.parseInt(parameter.substring(0, 2));
                            value = parameter.substring(2, tmpInt + 2) + " ***";
                            break;

                        case 42: //contact shortmessage
                        case 43: //contact fullmessage
                            // Same two-character length prefix as the SMS case, but the text after
                            // the field is shown too. Example: "04Anna0123" gives "Anna 0123". A
                            // prefix of "-9" shows everything after it behind "ReTag BC ".
                            int tmpInt2 = Integer.parseInt(parameter.substring(0, 2));
                            if (tmpInt2 == -9) {
                                value = "ReTag BC " + parameter.substring(2);
                            } else {
                                value = parameter.substring(2, tmpInt2 + 2) + " " + parameter.substring(2 + tmpInt2);
                            }

                            break;

                        case 49: //location
                            // The parameter indexes locationNames.
                            int gps = Integer.parseInt(parameter);
                            value = locationNames[gps];
                            break;

                        case 50: //run retag tag
                            // getTagTitle resolves the referenced tag's title from the parameter.
                            value = getTagTitle(parameter);
                            break;

                        case 51: //starttimer
                            // Characters 1 to 6 are read as three two-character pairs and the
                            // first character is skipped. Example: "1013000" shows "01:30:00".
                            value = parameter.substring(1, 3) + ":" + parameter.substring(3, 5) + ":" + parameter.substring(5, 7);
                            break;

                        case 52: //readfile

                            try {

                                Uri uri = Uri.parse(parameter);

                                // content: URIs are resolved to their DISPLAY_NAME through the
                                // resolver. Any other URI shows its last path segment. Any failure
                                // keeps the raw parameter.
                                if (parameter.startsWith("content:")) {
                                    Cursor c = getBaseContext().getContentResolver().query(uri, null, null, null, null);

                                    if (c != null && c.moveToFirst()) {
                                        c.moveToFirst();
                                        String name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                        value = name;
                                    }

                                    try {
                                        c.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    value = uri.getLastPathSegment();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;

                        case 53: //pattern
                            String string1 = "";
                            String string2 = "";
                            String string3 = "";
                            String string4 = "";

                            // Each of the first four characters maps 2 to long, 1 to short and 0
                            // to off, and any other character leaves that slot empty. Example:
                            // "2101" shows the long, short, off and short strings joined by
                            // spaces.
                            if (parameter.substring(0, 1).equals("2")) {
                                string1 = getString(R.string.long_pattern);
                            } else if (parameter.substring(0, 1).equals("1")) {
                                string1 = getString(R.string.short_pattern);
                            } else if (parameter.substring(0, 1).equals("0")) {
                                string1 = getString(R.string.off_pattern);
                            }
                            if (parameter.substring(1, 2).equals("2")) {
                                string2 = getString(R.string.long_pattern);
                            } else if (parameter.substring(1, 2).equals("1")) {
                                string2 = getString(R.string.short_pattern);
                            } else if (parameter.substring(1, 2).equals("0")) {
                                string2 = getString(R.string.off_pattern);
                            }
                            if (parameter.substring(2, 3).equals("2")) {
                                string3 = getString(R.string.long_pattern);
                            } else if (parameter.substring(2, 3).equals("1")) {
                                string3 = getString(R.string.short_pattern);
                            } else if (parameter.substring(2, 3).equals("0")) {
                                string3 = getString(R.string.off_pattern);
                            }
                            if (parameter.substring(3, 4).equals("2")) {
                                string4 = getString(R.string.long_pattern);
                            } else if (parameter.substring(3, 4).equals("1")) {
                                string4 = getString(R.string.short_pattern);
                            } else if (parameter.substring(3, 4).equals("0")) {
                                string4 = getString(R.string.off_pattern);
                            }

                            value = string1 + " " + string2 + " " + string3 + " " + string4;
                            break;

                        case 54: //writetofile

                            // The first character is dropped and the rest shown.
                            value = parameter.substring(1);
                            break;

                        case 55: //jsontemplate
                            // Characters 1 to 4 hold a four-digit length and the text of that
                            // length starts at index 5. Example: "00004name{...}" gives len 4 and
                            // shows "name".
                            String tmp = parameter.substring(1, 5);

                            int len = Integer.parseInt(tmp);
                            value = parameter.substring(5, len + 5);

                            break;

                        default: //toggle
                            // Only ids listed in toggleActivityIds are mapped through onOffNames;
                            // for example "20#1" shows onOffNames[1], while an unlisted id such as
                            // 99 keeps the raw parameter.
                            for (int i = 0; i < toggleActivityIds.length; i++) {

                                if (toggleActivityIds[i] == Integer.parseInt(parId)) {
                                    int st = Integer.parseInt(parameter);
                                    value = onOffNames[st];
                                    break;
                                }
                            }
                            break;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
        }

        return value;
    }

    /**
     * Returns the template_name of the template with this id, or the id as text when no row
     * matches or the column is missing. Example: id 7 with no template gives "7".
     */
    private String getTemplateName(int templateId) {

		String templateName = String.valueOf(templateId);
		Long tmpId = (long) templateId;

		try {
			Cursor c = dbAdapter.queryTemplate(tmpId);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();

				templateName = c.getString(c.getColumnIndexOrThrow("template_name"));
			}
			c.close();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return templateName;
	}

	/**
	 * Turns a run-tag parameter into a label. The first three characters are a prefix shown after
	 * " C:", and the rest is appended to smallTagUri to find the title. Example: "001abc" whose
	 * row is titled Kitchen gives "Kitchen C:001"; prefix "-99" gives the reset_all string, and no
	 * matching row gives "N/A C:001".
	 */
	private String getTagTitle(String uid) {
		String tag = uid;
		try {
			String posNr = uid.substring(0, 3);

			if ("-99".equals(posNr)) {
				tag = getString(R.string.reset_all);
			} else {
				String tmpUid = uid.substring(3);
				Uri uri = Uri.withAppendedPath(TagDB_Provider.smallTagUri, tmpUid);

				String[] projection = { "title", "a._id" };

				Cursor c = getBaseContext().getContentResolver().query(uri, projection, null, null, null);
				String tmpTag = "N/A";
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();

					tmpTag = c.getString(c.getColumnIndexOrThrow("title"));
				}
				c.close();

				tag = tmpTag + " C:" + posNr;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return tag;
	}

	/**
	 * Shows a rating dialog once enough whole days have passed since the stored reminder date,
	 * unless the user chose not to be asked. The date is kept as the three preference ints mDay,
	 * mMonth and mYear that the remind-later buttons write.
	 */
	private void checkRatingReminder() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		@SuppressWarnings("unused")
		boolean counting = prefs.getBoolean("counting", false);
		Boolean dontAsk = prefs.getBoolean("dontask", false);

		if (!dontAsk) {

			int mDay = prefs.getInt("mDay", 0);
			int mMonth = prefs.getInt("mMonth", 0);
			int mYear = prefs.getInt("mYear", 0);

			Calendar calendar = Calendar.getInstance();

			// With no stored date all three are 0, which lies far in the past, so the dialog shows
			// at the first check.
			calendar.set(mYear, mMonth, mDay, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			Calendar actualCal = Calendar.getInstance();
			actualCal.set(Calendar.HOUR_OF_DAY, 0);
			actualCal.set(Calendar.MINUTE, 0);
			actualCal.set(Calendar.SECOND, 0);
			actualCal.set(Calendar.MILLISECOND, 0);

			long diff = actualCal.getTimeInMillis() - calendar.getTimeInMillis();
			long dayInMillis = 24 * 60 * 60 * 1000;
			// Integer division counts whole days. Example: a date six days ago gives days 6,
			// enough for both thresholds; three days pass only the non-PRO threshold of more than
			// 2.
			long days = diff / dayInMillis;

			// The PRO package waits for more than 5 days and every other package for more than 2,
			// each with its own dialog layout.
			if (!this.getPackageName().equals("com.norvato.NFC_ReTAG_PRO")) {
				if (days > 2) {
					showRateDialog();
				}
			} else {
				// pro version
				if (days > 5) {
					showProRateDialog();
				}
			}
		}
	}

	/**
	 * Rating dialog for non-PRO packages. Rate and go-pro both set dontask before opening a store
	 * details page, so the reminder stops even if nothing handles the intent; remind later writes
	 * today's date, which restarts the day count in checkRatingReminder.
	 */
	private void showRateDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.askuser);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.setTitle(R.string.thank_you);
		dialog.setCancelable(true);

		Button rate_button = (Button) dialog.findViewById(R.id.rate_button);
		rate_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean("dontask", true).commit();
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The empty catch leaves the dialog as it is when no activity handles the
					// market: URI.
					intent.setData(Uri.parse("market://details?id=" + getPackageName()));
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		});

		Button gopro_button = (Button) dialog.findViewById(R.id.gopro_button);
		gopro_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean("dontask", true).commit();
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + "com.norvato.NFC_ReTAG_PRO"));
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		});

		Button remindlater_button = (Button) dialog.findViewById(R.id.remindlater_button);
		remindlater_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();

				int mDay = calendar.get(Calendar.DAY_OF_MONTH);
				int mMonth = calendar.get(Calendar.MONTH);
				int mYear = calendar.get(Calendar.YEAR);

				// The month is stored zero-based as Calendar returns it, which matches how
				// checkRatingReminder passes it back to Calendar.set.
				prefs.edit().putInt("mDay", mDay).commit();
				prefs.edit().putInt("mMonth", mMonth).commit();
				prefs.edit().putInt("mYear", mYear).commit();

				dialog.dismiss();
			}
		});

		Button dontask_button = (Button) dialog.findViewById(R.id.dontask_button);
		dontask_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean("dontask", true).commit();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Same flow as showRateDialog for the PRO package, without a go-pro button.
	 */
	private void showProRateDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.askuser_pro);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.setTitle(R.string.thank_you);
		dialog.setCancelable(true);

		Button rate_pro_button = (Button) dialog.findViewById(R.id.rate_pro_button);
		rate_pro_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean("dontask", true).commit();
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + getPackageName()));
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		});

		Button remindlater_pro_button = (Button) dialog.findViewById(R.id.remindlater_pro_button);
		remindlater_pro_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();

				int mDay = calendar.get(Calendar.DAY_OF_MONTH);
				int mMonth = calendar.get(Calendar.MONTH);
				int mYear = calendar.get(Calendar.YEAR);

				prefs.edit().putInt("mDay", mDay).commit();
				prefs.edit().putInt("mMonth", mMonth).commit();
				prefs.edit().putInt("mYear", mYear).commit();

				dialog.dismiss();
			}
		});

		Button dontask_pro_button = (Button) dialog.findViewById(R.id.dontask_pro_button);
		dontask_pro_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean("dontask", true).commit();
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Wires the screen buttons. Each cycle arrow changes currentCycle and calls
	 * restartCycleLoader, which reloads the list for the new cycle; the confirm and add buttons
	 * both go through saveTag first.
	 */
	private void setupClickListeners() {
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves before finishing so title and uid edits reach the database.
				saveTag();
				finish();
			}
		});

		imageButtonTop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Moving back stops at cycle 1.
				if (currentCycle <= 1) {
					return;
				}

				if (currentCycle > 1) {
					currentCycle -= 1;
				}

				restartCycleLoader();
			}
		});

		editTagButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Rename dialog; the new title only reaches the database on the next saveTag.
				AlertDialog.Builder builder = new AlertDialog.Builder(TagEdit.this);
				View view = getLayoutInflater().inflate(R.layout.add_name, null);
				builder.setView(view);
				builder.setCancelable(true);

				final EditText tag_name_field = (EditText) view.findViewById(R.id.tag_name);
				tag_name_field.setText(titleText.getText().toString());

				builder.setTitle(R.string.tag_name_add_name);
				builder.setCancelable(true);
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currentDialog != null) {
							currentDialog.dismiss();
						}

					}
				});
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				// After show(), the positive button gets a new listener, because the builder's own
				// listener always dismisses the dialog; the new one dismisses only for a non-empty
				// name and otherwise shows a toast, keeping the dialog open.
				currentDialog = builder.create();
				currentDialog.show();

				((AlertDialog) currentDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String tag_name = tag_name_field.getText().toString();

						if (!tag_name.equals("") && tag_name != null) {
							titleText.setText(tag_name);
							currentDialog.dismiss();
						} else {
							Toast toast = Toast.makeText(TagEdit.this, getString(R.string.please_add_name), Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}
				});
			}
		});

		imageButtonBottom.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Moving forward stops at the last cycle.
				if (currentCycle >= totalCycles) {
					return;
				}

				currentCycle += 1;

				restartCycleLoader();
			}
		});

		addActivityButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// saveTag runs first so a new tag has tagRowId before it is passed on; the
				// activity id is null since no existing activity is chosen.
				saveTag();
				openActivityList(tagRowId, null);
			}

		});

	}

	/**
	 * Inserts the tag on first save, or updates title and uid afterwards. A new tag also gets one
	 * tech row and one stats row keyed by the new row id, and a failed tech or stats insert is
	 * only logged. An empty title stops the save, with a toast only when the uid is empty too.
	 */
	final void saveTag() {
		String name = titleText.getText().toString();
		String uid = uidText.getText().toString();

		if (name.equals("") && uid.equals("")) {
			Toast toast = Toast.makeText(this, R.string.title_and_uid_are_empty, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		if (name.equals("")) {
			return;
		}

		if (tagRowId == null) {
            // -10 means onCreate got no trigger type; the row stores 0 instead.
            if (triggerType == -10) {
                triggerType = 0;
            }

			long id = dbAdapter.insertTag(name, uid, triggerType);

			// Only a positive insert id counts as success; otherwise tagRowId stays null and no
			// extra rows are written.
			if (id > 0) {
				tagRowId = id;
                long tagTechId;
                try {
                    // non NFC triggers have no tag technology of their own
                    if (triggerType == 3 || triggerType == 4 || triggerType == 5 || triggerType == 6 || triggerType == 8 || triggerType == 9 || triggerType == 10) {
                        tagTechId = dbAdapter.insertTagTech(tagRowId, "NON NFC", uid);
                    } else {
                        // NFC tags take their technology and id from the static tagUid and tagId
                        // of NFC_ReTAG.
                        tagTechId = dbAdapter.insertTagTech(tagRowId, NFC_ReTAG.tagUid, NFC_ReTAG.tagId);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    tagTechId = -1;
                }

				if (tagTechId < 0) {
					Log.d("NFC ReTAG", "Error writing tech table");
				}
				long statId = dbAdapter.insertTagStats(tagRowId);

				if (statId < 0) {
					Log.d("NFC ReTAG", "Error writing stats table");
				}
			}
            } else {

				// Existing rows only get title and uid rewritten; the trigger type is left as
				// stored.
				dbAdapter.updateTag(tagRowId, name, uid);

		}
	}

	/**
	 * Creates a new adapter with no cursor and hands the query arguments to initLoader. Rows arrive
	 * through updateActivityList. Nothing happens while the tag has no row id.
	 */
	final void refreshActivityList() {

        // Clamped so the loader never asks for cycle 0.
        if(currentCycle <1){
            currentCycle = 1;
        }

        if (tagRowId != null) {

            Bundle bundle = new Bundle();
            // These keys and id 1 must match what onCreateLoader reads.
            bundle.putLong("KEY_ROWID", tagRowId);
            bundle.putInt("KEY_CID", currentCycle);

			// initLoader reuses an existing loader with id 1 and ignores the new bundle, so a
			// change of cycle goes through restartCycleLoader instead.
			getSupportLoaderManager().initLoader(1, bundle, this);

			String[] fromList = new String[] { "activity_a", "activityandparameter" };

			int[] toList = new int[] { R.id.activity_text, R.id.parameter_text };

			// Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER. activity_a maps to the
			// activity text and the joined activityandparameter column to the parameter text, both
			// formatted by formatParameter.
			activityAdapter = new ActivityCursorAdapter(this, getApplicationContext(), R.layout.activity_row, null, fromList, toList, 2);
			activityList.setAdapter(activityAdapter);
		}
	}

	/**
	 * Wraps beamPayload as one NFC Forum external-type record of type nfc_retag:beam with an empty
	 * id. beamPayload must be non-null, so onCreate sets it to an empty string before any beam can
	 * start.
	 */
	private NdefRecord createBeamRecord() {
		String text = beamPayload;
		byte[] payload = text.getBytes(Charset.forName("UTF-8"));
		Log.e("devlog", "Payload bytes: " + payload.length);
		byte[] mimeBytes = "nfc_retag:beam".getBytes(Charset.forName("UTF-8"));
		NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, mimeBytes, emptyBytes, payload);
		Log.e("devlog", mimeRecord.toString());
		return mimeRecord;
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Only id 1 is known; its URI is activityTableUri/cycle/rowId, so cycle 2 of row 15 ends
        // in /2/15. The last projection column joins activity and parameter with '#', the form
        // formatParameter splits.
        switch (id) {
            case 1:
			Long rowId = args.getLong("KEY_ROWID");
                int cycleId = args.getInt("KEY_CID");

			Uri uri = Uri.withAppendedPath(TagDB_Provider.activityTableUri, String.valueOf(cycleId));

			uri = Uri.withAppendedPath(uri,String.valueOf(rowId));

			String[] projection = { "activity_a", "parameter", "_id", "activity_cycle", "activity_a||'#'|| parameter AS activityandparameter" };

			return new android.support.v4.content.CursorLoader(getBaseContext(), uri, projection, null, null, null);
                default:
                    return null;
        }

    }


	/**
	 * Fills the details dialog from the first row of each cursor and closes both cursors before
	 * showing it, so callers must not use them afterwards. Either cursor may be null or empty, and
	 * the matching fields then keep their layout text.
	 */
	public void showDetailsDialog(Cursor c, Cursor techCursor) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.details_dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setTitle(getString(R.string.tag_details));
        dialog.setCancelable(true);

        ImageButton imageButtonTop = (ImageButton) dialog.findViewById(R.id.imageButton2);
        ImageButton imageButtonBottom = (ImageButton) dialog.findViewById(R.id.imageButton1);

        TextView detailsTextTitle = (TextView) dialog.findViewById(R.id.stats_text_title);
        TextView detailsTextLastCycle = (TextView) dialog.findViewById(R.id.stats_text_last_cycle);
        final TextView detailsTextNextCycle = (TextView) dialog.findViewById(R.id.stats_text_next_cycle);
        TextView detailsTextNrOfCycles = (TextView) dialog.findViewById(R.id.stats_text_nr_of_cycle);
        TextView detailsTextLastScan = (TextView) dialog.findViewById(R.id.stats_text_last_scan);
        TextView detailsTextNrOfScans = (TextView) dialog.findViewById(R.id.stats_text_nr_of_scans);
        TextView detailsTextCreated = (TextView) dialog.findViewById(R.id.stats_text_created);
        TextView detailsTextRetagId = (TextView) dialog.findViewById(R.id.stats_text_retag_id);
        TextView detailsTextTech = (TextView) dialog.findViewById(R.id.stats_text_tech);
        TextView detailsTextUid = (TextView) dialog.findViewById(R.id.stats_text_uid);
        TextView detailsTextType = (TextView) dialog.findViewById(R.id.stats_text_type);

        if (c != null && c.getCount() > 0) {

            c.moveToFirst();

            String title = c.getString(c.getColumnIndexOrThrow("title"));
            String last_cycle = c.getString(c.getColumnIndexOrThrow("curr_cycle"));
            String next_cycle = c.getString(c.getColumnIndexOrThrow("next_cycle"));
            String nr_of_cycle = c.getString(c.getColumnIndexOrThrow("nr_of_cycles"));
            String last_scan = c.getString(c.getColumnIndexOrThrow("last_scan"));
            String nr_of_scans = c.getString(c.getColumnIndexOrThrow("number_of_scans"));
            String created = c.getString(c.getColumnIndexOrThrow("created"));
            String uid = c.getString(c.getColumnIndexOrThrow("uid"));
            String type = c.getString(c.getColumnIndexOrThrow("tag_type"));

            detailsTextTitle.setText(title);
            detailsTextLastCycle.setText(last_cycle);
            detailsTextNextCycle.setText(next_cycle);
            detailsTextNrOfCycles.setText(nr_of_cycle);
            detailsTextLastScan.setText(last_scan);
            detailsTextCreated.setText(created);
            detailsTextNrOfScans.setText(nr_of_scans);
            // The ReTAG id and the uid field both start with uid; a Mifare technology replaces the
            // uid field with mifare_uid below.
            detailsTextRetagId.setText(uid);
            detailsTextUid.setText(uid);
            detailsTextType.setText(type);
        }

        if (techCursor != null && techCursor.getCount() > 0) {

            techCursor.moveToFirst();

            String tagTech = techCursor.getString(techCursor.getColumnIndexOrThrow("tagtech"));
            if (tagTech == null) {
                // A missing technology is shown as "not saved", so tagTech is never null after
                // this.
                tagTech = "not saved";
            }

            detailsTextTech.setText(tagTech);
            String mif = techCursor.getString(techCursor.getColumnIndexOrThrow("mifare_uid"));

            if (tagTech != null && tagTech.contains("Mifare")) {
                detailsTextUid.setText(mif);
            }
        }

        if (c != null) {
            c.close();
        }

        if (techCursor != null) {
            techCursor.close();
        }

        imageButtonTop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the shown next-cycle text, labelled next_cycle.
                clipboard.setPrimaryClip(ClipData.newPlainText("next_cycle", detailsTextNextCycle.getText()));
            }
        });

        imageButtonBottom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button confirm_button = (Button) dialog.findViewById(R.id.confirm_details);
        confirm_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

		// Removing the cursor keeps the adapter from reading a cursor the loader is about to
		// close.
		if (activityAdapter == null) {
			return;
		}

		activityAdapter.swapCursor(null);
	}

	/**
	 * Hands a loaded cursor to the adapter and shows android.R.id.empty only when it has no rows.
	 * The template menu calls it with null arguments to clear the list before the loader reruns; a
	 * null cursor gives count 0, so the empty view appears.
	 */
	public void updateActivityList(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {

		// Before refreshActivityList has built an adapter there is nothing to fill.
		if (activityAdapter == null) {
			activityList.setEmptyView(null);
			return;
		}

		activityAdapter.swapCursor(cursor);
		if (activityAdapter.getCount() == 0) {
			activityList.setEmptyView(findViewById(android.R.id.empty));
		} else {
			activityList.setEmptyView(null);
		}
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {

        updateActivityList(loader, cursor);
	}

	/**
	 * Starts liste with the tag id, the activity id to edit or null, and the current cycle under
	 * the extras Tag_ID, Activity_ID and mCycle_ID.
	 */
	public void openActivityList(Long tag_ID, Long activity_ID) {
		Intent intent = new Intent(getBaseContext(), liste.class);
		intent.putExtra("Tag_ID", tag_ID);
		intent.putExtra("Activity_ID", activity_ID);
		intent.putExtra("mCycle_ID", currentCycle);

		startActivity(intent);

	}

	/**
	 * Opens one of four screens by name, and any other name does nothing. The free package always
	 * counts as licensed. Every other case, including the PRO package name, goes through
	 * PCheck_norvato, which receives the requested page name.
	 */
	void openScreen(String newPage) {

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Boolean licenseOk = prefs.getBoolean("lic3nse_ok", false);

		if (this.getPackageName().equals("com.norvato.NFC_ReTAG_FREE")) {
			licenseOk = true;
		}

		// So the direct branch runs only for a package that is not PRO and is licensed: the free
		// package opening "ShowDB.class" starts ShowDB directly, while the PRO package always
		// passes "ShowDB.class" to PCheck_norvato.
		if (!this.getPackageName().equals("com.norvato.NFC_ReTAG_PRO") && licenseOk) {
			// it's a FREE and LICENSE OK -> commercial version or paid

			if (newPage.equals("ShowDB.class")) {
				Intent intent = new Intent(getBaseContext(), ShowDB.class);
				startActivity(intent);
			} else if (newPage.equals("ShowTemplate.class")) {
				Intent intent = new Intent(getBaseContext(), ShowTemplate.class);
				startActivity(intent);
			} else if (newPage.equals("ReTag_prefs.class")) {
				Intent intent = new Intent(getBaseContext(), ReTag_prefs.class);
				startActivity(intent);
			} else if (newPage.equals("Write_tag.class")) {
				Intent intent = new Intent(getBaseContext(), Write_tag.class);
				startActivity(intent);
			}

		} else {
			// upgrade to pro page!
			Intent intent = new Intent(getBaseContext(), PCheck_norvato.class);
			intent.putExtra("ReTag_startActivity", newPage);
			startActivity(intent);
		}
	}

	/**
	 * Called by the NFC service when a beam starts. From Ice Cream Sandwich on, two Android
	 * application records naming the free and the PRO package follow the beam record, so the
	 * receiving device is pointed at those apps; older versions send the beam record alone.
	 */
	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ndefMessage = new NdefMessage(new NdefRecord[] { createBeamRecord(), NdefRecord.createApplicationRecord("com.norvato.NFC_ReTAG_FREE"), NdefRecord.createApplicationRecord("com.norvato.NFC_ReTAG_PRO") });
		} else {
			ndefMessage = new NdefMessage(new NdefRecord[] { createBeamRecord() });
		}
		Log.e("devlog msg", ndefMessage.toString());
		return ndefMessage;
	}

	/**
	 * Fills the title, uid and cycle fields. With a row id it reads the tag row; with only a uid
	 * it looks the tag up by uid and, if none exists, names it after its trigger and inserts it
	 * through saveTag, which sets tagRowId. Afterwards an empty uid gets a random editable one and
	 * an empty title opens promptTagName.
	 */
	public void loadTagData() {

        if (tagRowId != null) {

            Uri uri = Uri.withAppendedPath(TagDB_Provider.smallTagUri, String.valueOf(tagRowId));

            String[] projection = {"a.title", "uid", "curr_cycle", "nr_of_cycles"};

            Cursor c = getBaseContext().getContentResolver().query(uri, projection, null, null, null);

            if (c != null && c.getCount() > 0) {

                c.moveToFirst();

                String title = c.getString(c.getColumnIndexOrThrow("title"));

                titleText.setText(title);

                uidText.setText(c.getString(c.getColumnIndexOrThrow("uid")));

                // The stored curr_cycle is used only while currentCycle is below 1, so a cycle
                // picked by the user or the intent is kept.
                if (currentCycle < 1) {
                    currentCycle = c.getInt(c.getColumnIndexOrThrow("curr_cycle"));
                }

                totalCycles = c.getInt(c.getColumnIndexOrThrow("nr_of_cycles"));

                cycleText.setText(String.valueOf(currentCycle));
                cycleSumText.setText(String.valueOf(totalCycles));

            }
            c.close();

        } else if (tagUid != null) {
            Uri uri = Uri.withAppendedPath(TagDB_Provider.tagTableUidUri, tagUid);

            String[] projection = {"title", "a.uid", "a._id", "rowid_t", "activity_a", "parameter"};

            // loadInBackground is called directly, so the query runs on the calling thread.
            Cursor c = new android.support.v4.content.CursorLoader(getBaseContext(), uri, projection, null, null, null).loadInBackground();

            if (c != null) {
                if (c.getCount() > 0) {

                    c.moveToFirst();

                    // The uid lookup sets only tagRowId and the title; totalCycles is not read on
                    // this path.
                    tagRowId = c.getLong(c.getColumnIndexOrThrow("_id"));

                    String title = c.getString(c.getColumnIndexOrThrow("title"));

                    titleText.setText(title);
                    uidText.setText(tagUid);

                } else {
                    uidText.setText(tagUid);

                    // unknown uid: name the new tag after its trigger
                    if (triggerType == 3) {
                        // Example: trigger type 3 with ssid Home gives "Wifi: Home", or
                        // "Wifi_lost: Home" when the uid contains _lost; types 4 and 8 use the
                        // ssid alone, and other types use it only when it is non-empty.
                        titleText.setText("Wifi: " + triggerSsid);
                        if (tagUid.contains("_lost")) {
                            titleText.setText("Wifi_lost: " + triggerSsid);
                        }
                    } else if (triggerType == 4) {
                        titleText.setText(triggerSsid);
                    } else if (triggerType == 6) {
                        titleText.setText("BT: " + triggerSsid);
                        if (tagUid.contains("_lost")) {
                            titleText.setText("BT_lost: " + triggerSsid);
                        }
                    } else if (triggerType == 8) {
                        titleText.setText(triggerSsid);
                    } else if (triggerSsid != null && !"".equals(triggerSsid)) {
                        titleText.setText(triggerSsid);
                    }

                    // Inserting right away gives the new uid a row id before onResume builds the
                    // list and the beam payload.
                    saveTag();
                }
            }
            c.close();
        }

		if ("".equals(uidText.getText().toString())) {
			uidText.setEnabled(true);
			// generateRandomUid also sets triggerType to 5, so the tag is saved as a non-NFC tag
			// with a "Man_" uid.
			uidText.setText(generateRandomUid());
		} else {
			uidText.setEnabled(false);
		}

		if ("".equals(titleText.getText().toString())) {
			// The naming prompt finishes the activity on cancel, so an untitled tag is never left
			// on screen.
			promptTagName();
		}

	}

	/**
	 * Builds "Man_" plus 8 characters drawn from a 72-character alphabet in which each digit
	 * appears twice, so any one digit is twice as likely as any one letter; the result is always
	 * 12 characters long. It also switches triggerType to 5.
	 */
	public String generateRandomUid() {
		final String characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789abcdefghijklmnopqrstuvwxyz";
		int nameSize = 8;

		int n = characters.length();
		Random r = new Random();
		String tagUid = "Man_";
		for (int i = 0; i < nameSize; i++) {
			tagUid += characters.charAt(r.nextInt(n));
		}

		triggerType = 5;

		return tagUid;
	}

	/**
	 * Reloads the list for currentCycle and keeps the cycle label and beam payload in step with
	 * it. restartLoader drops the old loader and its arguments, unlike initLoader. Without a row
	 * id only the label and an empty payload are set.
	 */
	public void restartCycleLoader() {
		if (currentCycle < 1) {
			currentCycle = 1;
		}

		Bundle bundle = new Bundle();

		if (tagRowId != null) {
			bundle.putLong("KEY_ROWID", tagRowId);
            bundle.putInt("KEY_CID", currentCycle);


			getSupportLoaderManager().restartLoader(1, bundle, this);
		}

		cycleText.setText(String.valueOf(currentCycle));
		beamPayload = buildActivityPayload();
	}

	/**
	 * Queries the tag row and its technology row for tagRowId on the calling thread and passes
	 * both cursors to showDetailsDialog, which closes them.
	 */
	public void loadTagDetails() {

		Cursor cursorTech;

		Cursor cursor;
		String rId = "";
		try {
		 rId = String.valueOf(tagRowId);
		} catch (Exception e) {
			e.printStackTrace();
		}

			Uri tagUri = Uri.withAppendedPath(TagDB_Provider.smallTagUri, rId);
			String[] tagProjection = { "a.title", "tag_type", "curr_cycle", "next_cycle", "nr_of_cycles", "last_scan", "created", "number_of_scans", "uid" };

			cursor = new android.support.v4.content.CursorLoader(getBaseContext(), tagUri, tagProjection, null, null, null).loadInBackground();

			Uri techUri = Uri.withAppendedPath(TagDB_Provider.tagTechIdUri, rId);

            String[] techProjection = { "tagtech", "mifare_uid" };

			cursorTech = new android.support.v4.content.CursorLoader(getBaseContext(), techUri, techProjection, null, null, null).loadInBackground();

			showDetailsDialog(cursor, cursorTech);

			Log.d("devlog", "rowid: " + rId);

	}

	/**
	 * Asks for a title when the tag has none. Back and outside touches cannot cancel the dialog,
	 * and its cancel button finishes the activity. As in the rename dialog, the positive button is
	 * rebound after show() so an empty name keeps the dialog open.
	 */
	public void promptTagName() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.add_name, null);
        builder.setView(view);
        builder.setCancelable(false);

        final EditText tag_name_field = (EditText) view.findViewById(R.id.tag_name);

        builder.setTitle(R.string.tag_name_add_name);
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        currentDialog = builder.create();
        currentDialog.show();

        ((AlertDialog) currentDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag_name = tag_name_field.getText().toString();

                if (!tag_name.equals("") && tag_name != null) {
                    titleText.setText(tag_name);
                    currentDialog.dismiss();
                } else {
                    Toast toast = Toast.makeText(TagEdit.this, getString(R.string.please_add_name), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            }
        });
    }

	/**
	 * Joins the activities of currentCycle into activity and parameter fields separated by the
	 * degree sign, with none at the end. Example: rows (12, "3") and (20, "1") give "12°3°20°1".
	 * The result is empty when there is no row id or no row, and the query URI is kept in
	 * activityUri.
	 */
	public String buildActivityPayload() {
		String payload = "";

		if (tagRowId != null) {
			Uri uri = Uri.withAppendedPath(TagDB_Provider.activityTableUri, String.valueOf(currentCycle));
			activityUri = Uri.withAppendedPath(uri,String.valueOf(tagRowId));

			String[] projection = { "_id", "activity_a", "parameter" };

			Cursor c = getBaseContext().getContentResolver().query(activityUri, projection, null, null, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();

				for (int i = 0; i < c.getCount(); i++) {
					c.moveToPosition(i);

					activityName = c.getString(c.getColumnIndexOrThrow("activity_a"));
					parameterValue = c.getString(c.getColumnIndexOrThrow("parameter"));

					// the degree sign separates the fields, so strip it from parameters
					String cleanParameter = parameterValue.replace("\u00b0", "");

					if (c.isLast()) {
						payload += activityName + "\u00b0" + cleanParameter;
					} else {
						payload += activityName + "\u00b0" + cleanParameter + "\u00b0";
					}
				}
			}
			c.close();
		}
		return payload;
	}

	/**
	 * Request code 2 writes the returned data string into targetField; a missing intent leaves s
	 * empty, so the field is cleared. For any successful result the ACTIVITY, GROUP and PARAMETER
	 * extras are only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String s = "";
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 2: {
				try {
					s = data.getDataString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				targetField.setText(s);
				break;
			}
			}

			Log.d("devlog", "onactivityresult liste");

			if (resultCode == RESULT_OK && data != null) {
				Log.d("devlog", "onactivityresult OK");

				Bundle extras = data.getExtras();

				if (extras != null) {
					int activity_id = extras.getInt("ACTIVITY");
					int group = extras.getInt("GROUP");
					String param = extras.getString("PARAMETER");

					Log.d("devlog", "Group: " + group + " ACTIVITY: " + activity_id + " Parameter: " + param);

				}

			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change delivered here locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 3 (delete) and 2 (edit) match the items added in onCreateContextMenu; the menu info
		// id is the _id of the pressed activity row.
		switch (item.getItemId()) {
		case 3:
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			dbAdapter.deleteActivity(acmi.id);

			selectedItemId = null;

			// Reloads the list and rebuilds the beam payload without the deleted activity.
			restartCycleLoader();
			return true;

		case 2:

			selectedItemId = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;

			openActivityList(tagRowId, selectedItemId);

			return true;

		}
		return super.onContextItemSelected(item);
        }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The database opens first, and the string arrays loaded next must exist before any row is
		// formatted.
		dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();

		activityOrderNames = this.getResources().getStringArray(R.array.activity_order);
		onOffNames = this.getResources().getStringArray(R.array.onofftoggle);
		ringerNames = this.getResources().getStringArray(R.array.ringerarray);
		mediaButtonNames = this.getResources().getStringArray(R.array.mediabuttons);
		displayTimeoutNames = this.getResources().getStringArray(R.array.display_timeout_array);
		stayOnNames = this.getResources().getStringArray(R.array.stay_on_array);
		btDiscoverNames = this.getResources().getStringArray(R.array.bt_discoverability);
		locationNames = this.getResources().getStringArray(R.array.location_array);
		packageManager = this.getBaseContext().getPackageManager();
		setContentView(R.layout.tag_edit);

		activityList = (ListView) findViewById(android.R.id.list);
		activityList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				selectedItemId = id;

				openActivityList(tagRowId, selectedItemId);
			}
		});

		titleText = (TextView) findViewById(R.id.title);
		uidText = (TextView) findViewById(R.id.uid);
		cycleText = (TextView) findViewById(R.id.activity_cycle);
		cycleSumText = (TextView) findViewById(R.id.activity_cycle_sum);
		confirmButton = (Button) findViewById(R.id.confirm);
		addActivityButton = (Button) findViewById(R.id.add_activity);
		imageButtonTop = (ImageButton) findViewById(R.id.imageButton2);
		imageButtonBottom = (ImageButton) findViewById(R.id.imageButton1);
		editTagButton = (ImageButton) findViewById(R.id.edit_tag);

		// Both fields start read-only; loadTagData enables the uid only when it generates one.
		uidText.setEnabled(false);
		titleText.setEnabled(false);

		// currentCycle is static and would otherwise carry over from an earlier instance; the
		// trigger fields start at their no-trigger values.
		currentCycle = 1;
		triggerType = -10;
		triggerSsid = "";
		triggerConnected = -1;

		// Restored state comes first: a restored row id skips all the extras below, so the cycle
		// stays 1 and the trigger fields keep their defaults.
		tagRowId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");

	if (tagRowId == null) {

			Bundle extras = getIntent().getExtras();

			// getLong returns 0 for a missing _id, so an extras bundle without it sets tagRowId to
			// 0 unless a UID or ROWID_EDIT extra below replaces it.
			tagRowId = extras != null ? Long.valueOf(extras.getLong("_id")) : null;

            // A CYCLE_ID of 0 or none means cycle 1.
            if(extras != null && extras.getInt("CYCLE_ID") != 0){
                currentCycle = extras.getInt("CYCLE_ID");
            }else{
                currentCycle = 1;
            }

			tagUid = (savedInstanceState == null) ? null : (String) savedInstanceState.getSerializable("uid");

			if (tagUid == null) {


				if (extras != null && extras.getString("UID") != null) {
					tagUid = extras.getString("UID");

					// A uid extra drops the row id, so loadTagData finds or creates the tag by
					// uid.
					tagRowId = null;

				}

			}


			// Edit mode keeps the uid but restores a row id from the ROWID_EDIT text; text that is
			// not a number is logged and leaves tagRowId as set above.
			if (extras != null && extras.getString("EDITMODE") != null) {

				tagUid = extras.getString("UID");

				triggerType = extras.getInt("RETAG_TRIGGER_TYPE");

				try {
					if (!"".equals(extras.getString("ROWID_EDIT")) && extras.getString("ROWID_EDIT") != null) {
						tagRowId = Long.parseLong(extras.getString("ROWID_EDIT"));
						Log.e("devlog", "editmode");
					}
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}


			// getInt returns 0 for a missing key, so any extras bundle without RETAG_TRIGGER_TYPE
			// sets triggerType to 0 and takes the ssid and connection flag as null and 0.
			if (extras != null && extras.getInt("RETAG_TRIGGER_TYPE") > -1) {
				triggerType = extras.getInt("RETAG_TRIGGER_TYPE");
				triggerSsid = extras.getString("RETAG_TRIGGER_SSID");
				triggerConnected = extras.getInt("RETAG_TRIGGER_isCONNECTED");

			}
		}

		checkRatingReminder();
		setupClickListeners();

		registerForContextMenu(activityList);

		// Up navigation is handled by the android.R.id.home case of onMenuItemSelected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(false);
		}

		adView = new AdView(this);

		// Only non-PRO packages add a banner to the admob layout; adView is created for every
		// package, since onPause, onResume and onDestroy call it unconditionally.
		if (!this.getPackageName().equals("com.norvato.NFC_ReTAG_PRO")) {
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(AdSize.BANNER);
			LinearLayout layout = (LinearLayout) findViewById(R.id.admob);
			layout.addView(adView);
			AdRequest b_ = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("TEST_DEVICE_ID").build();
			adView.loadAd(b_);
		}

		// Empty first so createBeamRecord always has text; it is rebuilt from the database only
		// when an NFC adapter exists.
		beamPayload = "";
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			if (nfcAdapter != null) {
				// The activity serves as both the message callback and the completion callback.
				nfcAdapter.setNdefPushMessageCallback(this, this);
				nfcAdapter.setOnNdefPushCompleteCallback(this, this);

				beamPayload = buildActivityPayload();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Item ids 2 and 3 are the ones onContextItemSelected switches on.
		menu.add(0, 2, 0, R.string.menu_edit);
		menu.add(0, 3, 0, R.string.menu_delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The PRO package uses its own menu resource.
		if (this.getPackageName().equals("com.norvato.NFC_ReTAG_PRO")) {
			inflater.inflate(R.menu.menu_button_tagedit_pro, menu);
		} else {
			inflater.inflate(R.menu.menu_button_tagedit, menu);
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		// The ad view is torn down first; the database and any open dialogs close after, so no
		// dialog window outlives the activity.
		adView.destroy();
		super.onDestroy();
		dbAdapter.close();
		if (currentDialog != null) {
			currentDialog.dismiss();
		}

		if (infoDialog != null) {
			infoDialog.dismiss();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// One builder serves whichever dialog the chosen item needs.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (item.getItemId()) {
		case R.id.menu_beam:
            builder.setTitle(R.string.info_nfc_retag_beam);
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.beam_text1) + "\n\n");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            infoDialog = builder.create();
            infoDialog.show();
            // The message view exists only after show(), so its text size is set afterwards; the
            // same pattern repeats in the info items below.
            TextView messageText = (TextView) infoDialog.findViewById(android.R.id.message);
            messageText.setTextSize(14);
            return true;
            case R.id.menu_details:
            // Shows stats and technology for the current tag.
            loadTagDetails();
            return true;
            // saveTag runs first so that tagRowId exists before the template is named after the
            // tag. Then the activities of the shown cycle are copied into it.
            case R.id.menu_save_template:
            builder.setMessage(R.string.do_you_want_to_save_this_tag_as_a_template).setTitle(R.string.save_template).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String title = titleText.getText().toString();
                    String uid = uidText.getText().toString();

                    if (title.equals("") || uid.equals("")) {
                        Toast toast = Toast.makeText(TagEdit.this, getString(R.string.name_or_uid_empty), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {

                        saveTag();

                        long i = dbAdapter.insertTemplate(title);
                        // Copies only the activities of currentCycle into the new template, keyed
                        // by the id insertTemplate returned.
                        dbAdapter.copyActivitiesToTemplate(tagRowId, i, currentCycle);

                    }
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            infoDialog = builder.create();
            infoDialog.show();
            return true;
            case R.id.menu_add_template:
            String title = titleText.getText().toString();
            String uid = uidText.getText().toString();

            if (title.equals("") || uid.equals("")) {
                Toast toast = Toast.makeText(this, getString(R.string.name_or_uid_empty), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                saveTag();
                // Each template row gives a name for the list and an id at the same position, so a
                // picked position maps back to its template id.
                Cursor c = dbAdapter.queryTemplates();

                if (c != null) {
                    ArrayList<String> templates = new ArrayList<String>();
                    ArrayList<String> templateIds = new ArrayList<String>();

                    for (int i = 0; i < c.getCount(); i++) {
                        c.moveToPosition(i);

                        String template_name = c.getString(c.getColumnIndexOrThrow("template_name"));
                        String template_id = c.getString(c.getColumnIndexOrThrow("_id"));

                        templates.add(template_name);
                        templateIds.add(template_id);
                    }

                    String[] templatesArray = templates.toArray(new String[templates.size()]);
                    final String[] templateIdsArray = templateIds.toArray(new String[templates.size()]);

                    builder.setTitle(R.string.choose_a_template_to_add_to_the_current_tag_and_cycle);
                    builder.setItems(templatesArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            String templateId = templateIdsArray[position];
                            long t_id = Long.valueOf(templateId);
                            // Adds the template's activities to the current tag and cycle,
                            // notifies the activity URI of this tag and also the same cycle under
                            // the template id, then clears the list and reloads it through
                            // restartCycleLoader.
                            dbAdapter.copyTemplateToActivities(tagRowId, t_id, currentCycle);

                            Uri uri = Uri.withAppendedPath(TagDB_Provider.activityTableUri, String.valueOf(currentCycle));
                            uri = Uri.withAppendedPath(uri, String.valueOf(tagRowId));
                            getContentResolver().notifyChange(uri, null);

                            uri = Uri.withAppendedPath(TagDB_Provider.activityTableUri, String.valueOf(currentCycle));
                            uri = Uri.withAppendedPath(uri, String.valueOf(t_id));
                            getContentResolver().notifyChange(uri, null);

                            updateActivityList(null, null);

                            restartCycleLoader();

                        }
                    });
                    infoDialog = builder.create();
                    infoDialog.show();

                    // Names and ids are already copied into arrays, so the cursor can close while
                    // the dialog is open.
                    c.close();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_template_found, Toast.LENGTH_SHORT).show();

                }
            }

            return true;
            case R.id.menu_write_activity_tag:

            String name = titleText.getText().toString();

            Intent intent = new Intent(getBaseContext(), Write_ActivityTag.class);
            // Write_ActivityTag gets the row id, the shown title and the current cycle.
            intent.putExtra("Tag_ID", tagRowId);
            intent.putExtra("Tag_NAME", name);
            intent.putExtra("mCycle_ID", currentCycle);
            startActivity(intent);
            return true;

            case R.id.menu_add_cycle: {
            // incrementCycles is given the old count, and on success the view jumps to the new
            // last cycle. Example: 3 cycles become 4 and currentCycle becomes 4, then loadTagData
            // reads the new total.
            if (dbAdapter.incrementCycles(tagRowId, totalCycles)) {

                currentCycle = totalCycles + 1;

                Uri uri = Uri.withAppendedPath(TagDB_Provider.smallTagUri, String.valueOf(tagRowId));

                ContentResolver cr = this.getContentResolver();
                cr.notifyChange(uri, null);

                loadTagData();

                refreshActivityList();

            }
            return true;
            }

            case R.id.menu_delete_cycle: {

            // Only the last cycle may go, and never cycle 1. Example: with 3 cycles and cycle 3
            // shown it deletes cycle 3 and shows cycle 2; cycle 1 of 1 or cycle 2 of 3 gives the
            // toast.
            if (currentCycle == totalCycles && currentCycle != 1) {

                if (Boolean.valueOf(dbAdapter.deleteActivityCycle(currentCycle, tagRowId, totalCycles))) {
                    currentCycle = currentCycle - 1;

                    Uri uri = Uri.withAppendedPath(TagDB_Provider.smallTagUri, String.valueOf(tagRowId));

                    ContentResolver cr = this.getContentResolver();
                    cr.notifyChange(uri, null);

                    uri = Uri.withAppendedPath(TagDB_Provider.activityTableUri, String.valueOf(currentCycle));
                    uri = Uri.withAppendedPath(uri, String.valueOf(tagRowId));
                    // Observers of the tag row and of the cycle now shown are told to requery.
                    cr.notifyChange(uri, null);

                    restartCycleLoader();

                    loadTagData();
                    refreshActivityList();
                }

            } else {
                Toast.makeText(getApplicationContext(), R.string.you_can_only_delete_the_last_cycle, Toast.LENGTH_SHORT).show();
            }
            return true;
            }
            case R.id.menu_info_rate_app:

            Toast toast = Toast.makeText(getApplicationContext(), R.string.loading_market, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // The empty catch ignores devices where nothing handles the market: URI.
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(marketIntent);
            } catch (Exception e) {
            }

            return true;

            case R.id.menu_info_new:
            builder.setTitle(R.string.menu_info_new);
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.new_text1) + "\n\n");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            infoDialog = builder.create();
            infoDialog.show();
            TextView m = (TextView) infoDialog.findViewById(android.R.id.message);
            m.setTextSize(14);
            return true;

            case R.id.menu_bottom_help:

            builder.setTitle(R.string.help);
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.help_text1) + "\n\n");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            infoDialog = builder.create();
            infoDialog.show();
            TextView messageText2 = (TextView) infoDialog.findViewById(android.R.id.message);
            messageText2.setTextSize(14);
            return true;

            case R.id.menu_info_disclaimer:
            builder.setTitle(R.string.disclaimer);
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.disclaimer_text1) + "\n\n" + getString(R.string.disclaimer_text2) + "\n\n" + getString(R.string.disclaimer_text3));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            infoDialog = builder.create();
            infoDialog.show();
            TextView messageText3 = (TextView) infoDialog.findViewById(android.R.id.message);
            messageText3.setTextSize(14);
            return true;

            case R.id.menu_write_info:
            builder.setTitle(R.string.why_writing_tags);
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.write_activitytag_text1) + "\n\n");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            infoDialog = builder.create();
            infoDialog.show();
            TextView messageText4 = (TextView) infoDialog.findViewById(android.R.id.message);
            messageText4.setTextSize(14);
            return true;

            case R.id.menu_para_placeholders:
            builder.setTitle(R.string.menu_para_placeholders);
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.placeholder_hint_txt) + "\n\n");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            infoDialog = builder.create();
            infoDialog.show();
            TextView messageText5 = (TextView) infoDialog.findViewById(android.R.id.message);
            messageText5.setTextSize(14);
            return true;

            case R.id.menu_plugin_info:
            builder.setMessage(R.string.message_expert_plugin);
            builder.setTitle(R.string.title_AA_plugin);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.download_plugin, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + "com.norvato.android.NFC.reTAG"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Canceled.
                }
            });

            infoDialog = builder.create();
            infoDialog.show();
            TextView pluginmessageText = (TextView) infoDialog.findViewById(android.R.id.message);
            pluginmessageText.setTextSize(14);
            return true;

            case R.id.menu_bottom_pro:

            builder.setMessage(getString(R.string.pro_text1) + "\n\n" + getString(R.string.pro_text2));
            builder.setTitle(R.string.pro_version);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.download_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Intent proIntent = new Intent(Intent.ACTION_VIEW);
                        proIntent.setData(Uri.parse("market://details?id=" + "com.norvato.NFC_ReTAG_PRO"));
                        startActivity(proIntent);
                    } catch (Exception e) {
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            infoDialog = builder.create();
            infoDialog.show();
            TextView messageText6 = (TextView) infoDialog.findViewById(android.R.id.message);
            messageText6.setTextSize(14);
            return true;

            case R.id.menu_bottom_prefs:

            openScreen("ReTag_prefs.class");

            return true;

            case R.id.menu_bottom_pro_done:

            builder.setMessage(getString(R.string.pro_text_thx) + "\n\n");
            builder.setTitle(R.string.pro_version);
            builder.setCancelable(true);
            builder.setNeutralButton(R.string.pro_on_google_play, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Intent proIntent = new Intent(Intent.ACTION_VIEW);
                        proIntent.setData(Uri.parse("market://details?id=" + "com.norvato.NFC_ReTAG_PRO"));
                        startActivity(proIntent);
                    } catch (Exception e) {
                    }
                }
            });

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            infoDialog = builder.create();
            infoDialog.show();
            TextView messageText7 = (TextView) infoDialog.findViewById(android.R.id.message);
            messageText7.setTextSize(14);
            return true;

            case android.R.id.home:

            // Up navigation returns to ShowDB; CLEAR_TOP brings an existing instance forward and
            // finishes the activities above it.
            Intent intentAUTO = new Intent(this, ShowDB.class);
            intentAUTO.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentAUTO);

            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

	@Override
	public void onNdefPushComplete(NfcEvent event) {
		// The completion callback may arrive off the UI thread, so the toast is posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(TagEdit.this, getString(R.string.is_now_beaming), Toast.LENGTH_SHORT).show();

			}
		});

	}

	@Override
	protected void onPause() {
		adView.pause();
		super.onPause();
		// A dialog still showing is dismissed here so it does not outlive the activity window.
		if (currentDialog != null) {
			currentDialog.dismiss();
		}

		// Before Ice Cream Sandwich the foreground push enabled in onResume is turned off while
		// paused.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && nfcAdapter != null) {
			try {
				nfcAdapter.disableForegroundNdefPush(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();

		// The database is opened again before any query below.
		dbAdapter.open();

		// loadTagData can set tagRowId by uid, so refreshActivityList and the beam payload must come
		// after it to see the row id.
		restartCycleLoader();

		loadTagData();

		refreshActivityList();
		beamPayload = buildActivityPayload();

		// The callbacks are registered again, and when onCreate found no adapter it is looked up
		// now.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (nfcAdapter != null) {
				nfcAdapter.setNdefPushMessageCallback(this, this);
				nfcAdapter.setOnNdefPushCompleteCallback(this, this);
			} else {
				nfcAdapter = NfcAdapter.getDefaultAdapter(this);
				if (nfcAdapter != null) {
					nfcAdapter.setNdefPushMessageCallback(this, this);
					nfcAdapter.setOnNdefPushCompleteCallback(this, this);
				}
			}
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			nfcAdapter = NfcAdapter.getDefaultAdapter(this);

			if (nfcAdapter != null) {
				NdefMessage ndefMessage = new NdefMessage(new NdefRecord[] {});

				// Older versions push a fixed message built now from the current beamPayload, so a
				// later cycle change does not alter it until the next onResume.
				ndefMessage = new NdefMessage(new NdefRecord[] { createBeamRecord() });

				try {
					nfcAdapter.enableForegroundNdefPush(this, ndefMessage);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Saving first gives a new tag a row id, so the restored instance reopens that row through
		// the _id key read in onCreate.
		saveTag();

		outState.putSerializable("_id", tagRowId);
		outState.putSerializable("uid", tagUid);
		outState.putSerializable("selected_activity_id", selectedItemId);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The database is opened on every start, before onResume queries it.
		dbAdapter.open();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Shows the activity rows through formatParameter.
	 */
	static class ActivityCursorAdapter extends android.support.v4.widget.SimpleCursorAdapter {
		/**
		 * Held explicitly because the class is static and needs the owning activity's name arrays
		 * and package manager.
		 */
		private final TagEdit owner;

		ActivityCursorAdapter(TagEdit owner, Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			this.owner = owner;
		}

		@Override
		public void setViewText(TextView v, String text) {
			v.setText(owner.formatParameter(v, text));
		}
	}
}
