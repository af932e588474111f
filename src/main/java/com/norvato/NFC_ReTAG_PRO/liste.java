package com.norvato.NFC_ReTAG_PRO;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

/**
 * Picks an activity and its parameter for a tag's cycle or, with TEMPLATE, for a template. A new
 * row is added unless Activity_ID names the row to edit. The parameter is asked for and stored
 * in the form that automode reads for the activity's number.
 */
public class liste extends ListActivity {

	/** The activities whose parameter is picked from a list, and their lists. */
	private static final int[] LIST_ACTIVITIES = { 7, 12, 31, 32, 37, 49 };
	private static final int[] LISTS = { R.array.ringerarray, R.array.mediabuttons, R.array.display_timeout_array,
			R.array.stay_on_array, R.array.bt_discoverability, R.array.location_array };
	private static final int[] TOGGLE_ACTIVITIES = { 5, 6, 8, 20, 21, 22, 26, 27, 41, 46, 47 };

	private TAGDBAdapter dbAdapter;
	private Long tagId;
	private Long activityId;
	private int cycle;
	private boolean template;
	String[] activityNames;
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbAdapter = new TAGDBAdapter(this);
		dbAdapter.open();
		Bundle extras = getIntent().getExtras();
		tagId = (Long) extras.getSerializable("Tag_ID");
		activityId = (Long) extras.getSerializable("Activity_ID");
		cycle = extras.getInt("mCycle_ID", 1);
		template = extras.getBoolean("TEMPLATE");
		activityNames = getResources().getStringArray(R.array.activity_order);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, activityNames));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
		}
		dbAdapter.close();
	}

	static int indexOf(int[] numbers, int number) {
		for (int i = 0; i < numbers.length; i++) {
			if (numbers[i] == number) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Asks for the parameter of the picked activity.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int number, long id) {
		if (indexOf(LIST_ACTIVITIES, number) >= 0) {
			pickFromList(number, getResources().getStringArray(LISTS[indexOf(LIST_ACTIVITIES, number)]), null);
		} else if (indexOf(TOGGLE_ACTIVITIES, number) >= 0) {
			pickFromList(number, getResources().getStringArray(R.array.onofftoggle), null);
		} else {
			switch (number) {
			case 9:
			case 45:
				pickApp(number);
				break;
			case 33:
				askText(number, R.string.hint_number, R.string.hint_text, "");
				break;
			case 34:
			case 35:
			case 48:
				save(number, "", "");
				break;
			case 36:
				askText(number, R.string.hint_uri, R.string.hint_label, "");
				break;
			case 42:
				askText(number, R.string.hint_title, R.string.hint_text, "");
				break;
			case 43:
				askText(number, R.string.hint_address, R.string.hint_text, "");
				break;
			case 44:
				pickTemplate();
				break;
			case 50:
				pickTag();
				break;
			case 53:
				pickPattern("");
				break;
			case 54:
				// "0" overwrites the file, "1" appends to it
				showList(number, getResources().getStringArray(R.array.write_mode_array), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						askText(54, 0, 0, String.valueOf(which));
					}
				});
				break;
			case 55:
				askText(number, R.string.hint_action, R.string.hint_json, "");
				break;
			default:
				askText(number, 0, 0, "");
			}
		}
	}

	private void showList(int number, String[] names, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(activityNames[number]);
		builder.setItems(names, listener);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * A list entry is stored as its value, or as its index where no values are given.
	 */
	private void pickFromList(final int number, final String[] names, final String[] values) {
		showList(number, names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				save(number, values == null ? String.valueOf(which) : values[which], names[which]);
			}
		});
	}

	/**
	 * A template is stored by its row id. The template being edited is left out, so it cannot run itself.
	 */
	private void pickTemplate() {
		Cursor c = getContentResolver().query(TagDB_Provider.templateTableUri, new String[] { "_id", "template_name" },
				template ? "_id <> ?" : null, template ? new String[] { String.valueOf(tagId) } : null, null);
		String[] names = new String[c.getCount()];
		String[] ids = new String[c.getCount()];
		for (int i = 0; i < names.length; i++) {
			c.moveToPosition(i);
			ids[i] = c.getString(0);
			names[i] = c.getString(1);
		}
		c.close();
		pickFromList(44, names, ids);
	}

	/**
	 * Launchable apps are stored by package name.
	 */
	private void pickApp(int number) {
		PackageManager pm = getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
		String[] names = new String[apps.size()];
		String[] packages = new String[apps.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = String.valueOf(apps.get(i).loadLabel(pm));
			packages[i] = apps.get(i).activityInfo.packageName;
		}
		pickFromList(number, names, packages);
	}

	/**
	 * "Reset all" (stored "-99") or another tag, whose cycle is picked next.
	 */
	private void pickTag() {
		Cursor c = getContentResolver().query(Uri.withAppendedPath(TagDB_Provider.tagStatsTableUri, String.valueOf(template ? 0 : tagId)),
				new String[] { "a._id", "title", "nr_of_cycles" }, null, null, null);
		final String[] names = new String[c.getCount() + 1];
		final long[] rowIds = new long[names.length];
		final int[] cycles = new int[names.length];
		names[0] = getString(R.string.reset_all);
		for (int i = 1; i < names.length; i++) {
			c.moveToPosition(i - 1);
			rowIds[i] = c.getLong(0);
			names[i] = c.getString(1);
			cycles[i] = c.getInt(2);
		}
		c.close();
		showList(50, names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				if (which == 0) {
					save(50, "-99", names[0]);
				} else {
					pickCycle(names[which], rowIds[which], cycles[which]);
				}
			}
		});
	}

	/**
	 * A tag's cycle is stored as the three-digit cycle and the tag's row id.
	 */
	private void pickCycle(String title, long rowId, int cycles) {
		String[] names = new String[cycles];
		String[] values = new String[cycles];
		for (int i = 0; i < cycles; i++) {
			values[i] = String.format("%03d", i + 1) + rowId;
			names[i] = title + " C:" + values[i].substring(0, 3);
		}
		pickFromList(50, names, values);
	}

	/**
	 * Four steps, each long (2), short (1) or pause (0).
	 */
	private void pickPattern(final String steps) {
		if (steps.length() == 4) {
			save(53, steps, steps);
			return;
		}
		String[] names = { getString(R.string.long_pattern), getString(R.string.short_pattern), getString(R.string.off_pattern) };
		showList(53, names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				pickPattern(steps + (2 - which));
			}
		});
	}

	/**
	 * One text field, or two where both hints are given. An empty text that is needed is refused.
	 */
	void askText(final int number, int firstHint, int secondHint, final String prefix) {
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.add_prefixtext_parameter);
		dialog.setTitle(activityNames[number]);
		final EditText first = (EditText) dialog.findViewById(R.id.text_parameter);
		final EditText second = (EditText) dialog.findViewById(R.id.text_parameter2);
		final boolean two = secondHint != 0;
		if (two) {
			first.setHint(firstHint);
			second.setHint(secondHint);
			second.setVisibility(View.VISIBLE);
		}
		dialog.findViewById(R.id.cancel_text_parameter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.confirm_text_parameter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String a = first.getText().toString();
				String b = second.getText().toString();
				// only a notification's title and an email's address may stay empty
				// a timer only as hhmmss, the form formatParameter and automode read
				if ((a.equals("") && !(number == 42 || number == 43)) || (two && b.equals("")) || (number == 51 && !a.matches("\\d{6}"))) {
					Toast.makeText(liste.this, R.string.please_add_value, Toast.LENGTH_LONG).show();
					return;
				}
				String parameter = two ? encodeTwo(number, a, b) : number == 51 ? "0" + a : prefix + a;
				save(number, parameter, parameter);
			}
		});
		dialog.show();
	}

	/**
	 * The stored form of two fields: "uri/#/label" for a shortcut, "0", the four-digit length of
	 * the action, the action and the JSON for an intent, else the two-digit length of the first
	 * field ("-9" when it is empty), the first and the second.
	 */
	static String encodeTwo(int number, String first, String second) {
		if (number == 36) {
			return first + "/#/" + second;
		}
		if (number == 55) {
			return "0" + String.format("%04d", first.length()) + first + second;
		}
		return (first.equals("") ? "-9" : String.format("%02d", first.length())) + first + second;
	}

	/**
	 * Stores the row and notifies the list the editor shows, then closes.
	 */
	void save(int number, String parameter, String parameterName) {
		String activity = String.valueOf(number);
		Uri uri;
		if (template) {
			if (activityId == null) {
				dbAdapter.insertTemplateActivity(tagId, activity, parameter, parameterName);
			} else {
				dbAdapter.updateTemplateActivity(activityId, tagId, activity, parameter, parameterName);
			}
			uri = Uri.withAppendedPath(TagDB_Provider.templateActivityUri, String.valueOf(tagId));
		} else {
			if (activityId == null) {
				dbAdapter.insertActivity(activity, tagId, parameter, parameterName, cycle);
			} else {
				dbAdapter.updateActivity(activityId, tagId, activity, parameter, parameterName);
			}
			uri = Uri.withAppendedPath(Uri.withAppendedPath(TagDB_Provider.activityTableUri, String.valueOf(cycle)), String.valueOf(tagId));
		}
		getContentResolver().notifyChange(uri, null);
		if (dialog != null) {
			dialog.dismiss();
		}
		finish();
	}
}
