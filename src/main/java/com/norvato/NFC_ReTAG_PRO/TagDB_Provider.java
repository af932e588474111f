/*
 * Serves read-only queries over the app's tag database as a content provider. Static URI constants
 * give callers addresses to query, and a UriMatcher built from the same authority and path
 * patterns turns an incoming URI into an integer code. query switches on that code to pick a table
 * or join, a WHERE fragment taken from the path and sometimes a fixed sort order, then runs them
 * through an SQLiteQueryBuilder on the database adapter opened in onCreate. Insert, update, delete
 * and getType return 0 or null without touching the database. Show_Log's loader reads its list
 * through logTableUri.
 */
package com.norvato.NFC_ReTAG_PRO;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

/**
 * Content Provider
 * has query URIs to retrieve data from DB
 *
 */
public class TagDB_Provider extends ContentProvider {
	

	static String rowIdColumn = "ROWID";
	/**
	 * Literal path segment shared by activityTableRowIdaUri and the activityTableRowIDA matcher
	 * pattern; both must use the same text or such URIs stop matching.
	 */
	static String activityRowIdColumn = "ROWIDA";
	/**
	 * Appended to "tag_db/tag_table" both in the URI constants and in the matcher patterns, so the
	 * constants and the patterns must keep the same suffix text.
	 */
	static String uidSuffix = "/UID";
	static String autoSuffix = "/AUTO";
	static String autoSmallSuffix = "/AUTO_small";
	

	
	/**
	 * Address constants for callers; when query runs, only the authority and path segments matter,
	 * which the matcher resolves to the codes below.
	 */
	public final static Uri tagTableUri;
	public final static Uri nfcManualUri;
	public final static Uri byTypeUri;
	public final static Uri nonNfcUri;
	public final static Uri tagTableIdUri;
	public final static Uri smallTagUri;
	public final static Uri tagTableUidUri;
	public final static Uri tagTableAutoUri;
	public final static Uri tagTableAutoSmallUri;
	public final static Uri activityTableUri;
	public final static Uri activityTableIdUri;
	public final static Uri activityTableRowIdaUri;
	public final static Uri tagTechTableUri;
	public final static Uri tagTechIdUri;	
	public final static Uri templateTableUri;
	public final static Uri templateActivityUri;
	public final static Uri templateActivityAIdUri;
	public final static Uri tagTechIdAltUri;
	public final static Uri logTableUri;
	public final static Uri tagStatsTableUri;
	public final static Uri widgetTableUri;
	
    static {
        tagTableUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/tag_table");
        nfcManualUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/tag_table/NFC_MANUAL");
        byTypeUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/tag_table/byType");
        nonNfcUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/tag_table/NON_NFC");
        tagTableIdUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/tag_table/#");
        smallTagUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/tag_table/SMALL/#");
        tagTableUidUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/tag_table"
        		+ uidSuffix + "/#");
        tagTableAutoUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/tag_table" + autoSuffix);
        tagTableAutoSmallUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/tag_table" + autoSmallSuffix);	        
        activityTableUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/activity_table/#");
        activityTableIdUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/activity_table/#");
        activityTableRowIdaUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/activity_table/" + activityRowIdColumn);	        
        tagTechTableUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/tagtech_table");
        tagTechIdUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/tagtech_table/#");	        
        templateTableUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/template_table");
        templateActivityUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/template_activity_table");
        templateActivityAIdUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/template_activity_table/A_ID");
        tagTechIdAltUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/tagtech_table/#");
        logTableUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/log_table");
        tagStatsTableUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/tag_stats_table");
        widgetTableUri = Uri.parse("content://.TagDB_Provider_PRO/tag_db/widget_table");
        } 
	
	/**
	 * Codes returned by uriMatcher and keyed on by query's switch; a registered pattern whose code
	 * has no case there falls into the default branch.
	 */
	private static final int tagTable = 1;
	private static final int tagTableID = 2;
	private static final int tagTableUID = 3;	
	private static final int activityTableRowID = 5;    
	private static final int activityTableID = 6;
	private static final int activityTableRowIDA = 7;
	private static final int tagTechTable = 8;
	private static final int templateTable = 9;
	private static final int templateActivity = 10;
	private static final int tagTableUIDCycle = 11;
	private static final int tagTableAll = 12;
	private static final int templateActivityCycle = 13;
	private static final int tagTableAuto = 14;
	private static final int tagTableSmall = 15;
	private static final int tagTableAutoSmall = 16;	
	private static final int templateTableID = 20;
	private static final int templateActivityID = 21;
	private static final int templateActivityAID = 22;
	private static final int tagTechTableID = 23;
	private static final int tagTechTableUID = 24;
	private static final int nfcManual = 25;
	private static final int byType = 26;
	private static final int nonNfc = 27;
	private static final int log_table = 28;
	private static final int tag_stats_table = 29;
	private static final int widget_table = 30;
	/**
	 * Built once in the static block; the authority in every pattern must equal the one in the URI
	 * constants, otherwise match returns NO_MATCH and query returns null.
	 */
	private static final UriMatcher uriMatcher;
    static{
	//Tag Table
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tag_table", tagTable);
            uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tag_table/NFC_MANUAL", nfcManual);
            uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tag_table/byType/*", byType);
            uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tag_table/NON_NFC", nonNfc);
            // Same code registered with and without a trailing segment, so tag_table/NON_NFC and
            // tag_table/NON_NFC/x run the same query; the extra segment is never read.
            uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tag_table/NON_NFC/*", nonNfc);
            // A "*" segment matches any one segment, so tag_table/UID/04AB yields tagTableUID
            // while tag_table/UID/04AB/2 needs the next pattern with its extra numeric segment.
            uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tag_table" + uidSuffix + "/*", tagTableUID);
            uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tag_table" + uidSuffix + "/*/#", tagTableUIDCycle);
            uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tag_table/#", tagTableID);
	    uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tag_table" + autoSuffix + "/*", tagTableAuto);
	    uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tag_table" + autoSmallSuffix + "/*", tagTableAutoSmall);
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tag_table/SMALL/#", tagTableSmall);
        // Only a segment of exactly "#" or "*" is a wildcard, so "##" matches that literal text;
        // query has no case for this code, so it reaches the default branch.
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tag_table/##", tagTableAll);
        //Activity Table
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/activity_table/#", activityTableID);
        // Two numeric segments after activity_table; query reads the first as the activity cycle
        // and the second as the tag row id.
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/activity_table/#/#", templateActivityCycle);
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/activity_table/" + activityRowIdColumn + "/#", activityTableRowIDA);
        //TagTech Table
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tagtech_table", tagTechTable);
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tagtech_table/#", tagTechTableID);
        //Template Table
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/template_table", templateTable);
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/template_table/#", templateTableID);
        //Template Activity Table
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/template_activity_table", templateActivity);
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/template_activity_table/#", templateActivityID);
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/template_activity_table/A_ID/#", templateActivityAID);
        //TagTech Table Alt
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tagtech_table/*", tagTechTableUID);
        //Log Table
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/log_table", log_table);
        //Tag Stats Table
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/tag_stats_table/#", tag_stats_table);
        //Widget Table
        uriMatcher.addURI(".TagDB_Provider_PRO", "tag_db/widget_table/#", widget_table);
        }

    /**
     * Set in onCreate and used by every query through openReadable.
     */
    private TAGDBAdapter dbAdapter;
    
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// not supported
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// not supported
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// not supported
		return null;
	}

	@Override
	public boolean onCreate() {
		// Created and opened once, when the provider itself is created; query relies on this field
		// being set.
		dbAdapter = new TAGDBAdapter(getContext());
		dbAdapter.open();
		return true; 
	}

    /**
     * Query Interface
     * @param uri	query uri
     * @param projection	columns to return
     * @param selection	selection
     * @param selectionArgs	selection arguments
     * @param sortOrder	sort order, replaced for some uris
     * @return	cursor moved to its first row, null for an unknown uri
     */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Starts as the caller's order; the joined and log cases overwrite it, so the caller's
		// sortOrder is ignored for those URIs.
		String sortOrder_adjust = sortOrder;
		Cursor cursor = null;

		// A fresh builder per call; its table string starts empty, which is how the check after
		// the switch tells an unmatched URI from a matched one.
		SQLiteQueryBuilder sqlb = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		// Case 1 tagTableUri
		case tagTable: {
				sqlb.setTables("tag_table");
				sortOrder_adjust = sortOrder;
				break;
		} 
		// Case 2: single tag
		case tagTableID: {
			// Each tag row repeats once per activity row, with stats and activity values added by
			// LEFT JOIN, so a tag with no activities still gives one row with null activity
			// columns.
			sqlb.setTables("tag_table a LEFT JOIN activity_table b ON (a._id = b.rowid_t) LEFT JOIN tag_stats_table c ON (a._id = c.s_rowid_t)LEFT JOIN a_values_table d ON (activity_a = a_value_nr)");
			// The # pattern makes the last segment digits, e.g. tag_table/12 gives a._id=12; the
			// builder ANDs this with any selection the caller passes.
			sqlb.appendWhere("a._id=" + uri.getLastPathSegment());
			sortOrder_adjust = "b._id";
			break;
		}
		// Case 3: query single tag via tag UID
		case tagTableUID: {
			sqlb.setTables("tag_table a LEFT JOIN activity_table b ON (a._id = b.rowid_t) LEFT JOIN tag_stats_table c ON (a._id = c.s_rowid_t)LEFT JOIN a_values_table d ON (activity_a = a_value_nr)");
			// appendWhereEscapeString quotes the segment as an SQL string literal, so
			// tag_table/UID/04AB gives uid='04AB'.
			sqlb.appendWhere("uid=");
			sqlb.appendWhereEscapeString(uri.getLastPathSegment());
			sortOrder_adjust = "b._id";
			break;
		}
		// activities of a tag via tag row id
		case activityTableRowID: {
			sqlb.setTables("activity_table a LEFT JOIN a_values_table b ON (activity_a = a_value_nr)");

			sqlb.appendWhere("rowid_t="
					+ uri.getLastPathSegment());
			sortOrder_adjust = sortOrder;
			break;
		}
		case activityTableID: {
			sqlb.setTables("activity_table a LEFT JOIN a_values_table b ON (activity_a = a_value_nr)");

			// activity_table/5 gives rowid_t=5, listing every activity row of the tag with row id
			// 5 together with its joined values.
			sqlb.appendWhere("rowid_t="
					+ uri.getLastPathSegment());
			sortOrder_adjust = sortOrder;
			break;
		}
		case activityTableRowIDA: {
			sqlb.setTables("activity_table");

			// activity_table/ROWIDA/9 selects the single activity row whose _id is 9.
			sqlb.appendWhere("_id="
					+ uri.getLastPathSegment());
			sortOrder_adjust = sortOrder;
			break;
		}
		// activity with target cycle
		case tagTableUIDCycle: {
			// Unlike the other single-tag joins, this one leaves out a_values_table.
			sqlb.setTables("tag_table a LEFT JOIN activity_table b ON (a._id = b.rowid_t) LEFT JOIN tag_stats_table c ON (a._id = c.s_rowid_t)");
			sqlb.appendWhere("uid=");
			// Path segments are tag_db, tag_table, UID, uid, cycle; for tag_table/UID/04AB/2 index
			// 3 gives '04AB' and the last gives '2', so the clause becomes uid='04AB' AND
			// activity_cycle = '2'.
			sqlb.appendWhereEscapeString(uri.getPathSegments().get(3));
			sqlb.appendWhere(" AND activity_cycle = ");
			sqlb.appendWhereEscapeString(uri.getLastPathSegment());

			sortOrder_adjust = "b._id";

			break;
		}
		// activities of a tag row id in the given cycle
		case templateActivityCycle: {
			sqlb.setTables("activity_table");
			// For activity_table/3/7 segment 2 is 3 and the last is 7, giving rowid_t=7 AND
			// activity_cycle = 3: the cycle comes first in the path, the tag row id second.
			sqlb.appendWhere("rowid_t=" + uri.getLastPathSegment()
					+ " AND activity_cycle = " + uri.getPathSegments().get(2));
			sortOrder_adjust = sortOrder;
			break;
		}
		case tagTableAuto: {
			sqlb.setTables("tag_table a LEFT JOIN activity_table b ON (a._id = b.rowid_t) LEFT JOIN tag_stats_table c ON (a._id = c.s_rowid_t)LEFT JOIN a_values_table d ON (activity_a = a_value_nr)");
			sqlb.appendWhere("uid=");
			sqlb.appendWhereEscapeString(uri.getLastPathSegment());
			// A column-to-column comparison, so only activities whose cycle equals next_cycle are
			// returned for the given uid.
			sqlb.appendWhere(" AND activity_cycle = next_cycle");

			sortOrder_adjust = "b._id";
			break;
		}
		case log_table: {
			// LEFT JOIN keeps log entries whose log_uid matches no tag; their tag columns, such as
			// the b._id that Show_Log projects, come back null.
			sqlb.setTables("log_table a LEFT JOIN tag_table b ON (log_uid = uid)");
			// Newest log entries come first, whatever order the caller asked for.
			sortOrder_adjust = "a.log_timestamp DESC";

			} 
			break;
		case tagTableAutoSmall: {
			// tag_table/AUTO_small/04AB gives each tag with that uid plus its stats row, without
			// activities.
			sqlb.setTables("tag_table a LEFT JOIN tag_stats_table b ON (a._id = b.s_rowid_t)");
			sqlb.appendWhere("uid=");
			sqlb.appendWhereEscapeString(uri.getLastPathSegment());

			sortOrder_adjust = sortOrder;
			break;
		}
		case tagTableSmall: {
			sqlb.setTables("tag_table a LEFT JOIN tag_stats_table b ON (a._id = b.s_rowid_t)");
			sqlb.appendWhere("a._id="
					+ uri.getLastPathSegment());
			sortOrder_adjust = "a._id";
			break;
		}
		// template table
		case templateTable: {
			sqlb.setTables("template_table");

			sortOrder_adjust = sortOrder;
			break;
		}
		case templateActivity: {
			sqlb.setTables("template_activity_table");

			sortOrder_adjust = sortOrder;
			break;
		}
		case tagTechTable: {
			sqlb.setTables("tagtech_table");

			sortOrder_adjust = sortOrder;
			break;
		}
		case tagTechTableID: {
			sqlb.setTables("tagtech_table");
			// tagtech_table/123 gives tagid="123"; tagTechTableUID filters the same column with an
			// escaped string instead.
			sqlb.appendWhere("tagid=\""
					+ uri.getLastPathSegment() + "\"");

			sortOrder_adjust = sortOrder;
			break;
		}
		case tagTechTableUID: {
			sqlb.setTables("tagtech_table");
			sqlb.appendWhere("tagid=");
			sqlb.appendWhereEscapeString(uri.getLastPathSegment());

			sortOrder_adjust = sortOrder;
			break;
		}
		case templateTableID: {
			sqlb.setTables("template_table");
			sqlb.appendWhere("_id="
					+ uri.getLastPathSegment());

			sortOrder_adjust = sortOrder;
			break;
		}
		case templateActivityID: {
			sqlb.setTables("template_activity_table");
			sqlb.appendWhere("template_id="
					+ uri.getLastPathSegment());

			sortOrder_adjust = sortOrder;
			break;
		}
		case templateActivityAID: {
			// single template activity via its row id
			sqlb.setTables("template_activity_table");
			sqlb.appendWhere("_id="
					+ uri.getLastPathSegment());
			sortOrder_adjust = sortOrder;
			break;
		}
		case nfcManual: {
			// tags of type 0 or 5
			sqlb.setTables("tag_table");
			// Tags whose tag_type is 0 or 5; nonNfc returns the complement, so the two lists
			// together cover every tag with a non-null type.
			sqlb.appendWhere("tag_type=0 OR tag_type=5");
			sortOrder_adjust = sortOrder;
			break;
		}
		case byType: {
			// tags of the given type
			sqlb.setTables("tag_table");
			// byType/3 gives tag_type='3' from the escaped last segment.
			sqlb.appendWhere("tag_type=");
			sqlb.appendWhereEscapeString(uri.getLastPathSegment());
			sortOrder_adjust = sortOrder;
			break;
		}
		case nonNfc: {
			// tags of any type but 0 and 5
			sqlb.setTables("tag_table");
			sqlb.appendWhere("tag_type<> 0 AND tag_type<> 5");
			sortOrder_adjust = sortOrder;
			break;
		}
		//get all widgets for one widget appwidget id
		case widget_table: {
			sqlb.setTables("widget_table");
			// widget_table/7 selects every row whose widget_id is 7.
			sqlb.appendWhere("widget_id="
					+ uri.getLastPathSegment());
			sortOrder_adjust = sortOrder;
			break;
		}
		case tag_stats_table: {
			sqlb.setTables("tag_table a LEFT JOIN tag_stats_table b ON (a._id = b.s_rowid_t)");
			// Returns every tag except the one whose id is the last segment, each with its stats
			// row, e.g. tag_stats_table/4 lists all tags but tag 4.
			sqlb.appendWhere("a._id<>\"" +
					uri.getLastPathSegment() + "\"");

			sortOrder_adjust = sortOrder;
			break;
		}
		// Leaves the builder's tables empty, so the check after the switch skips the query and
		// null is returned.
		default: {
			Log.e("ReTag_Provider", "ERROR: Unknown URI");
			sortOrder_adjust = sortOrder;
			break;
		}
		}
		// Only a case that called setTables gets a query; the cursor is then tied to the request
		// URI so observers such as a CursorLoader hear of changes signalled for it, and moved to
		// its first row.
		if(!"".equals(sqlb.getTables())) {
    		cursor = sqlb.query(dbAdapter.openReadable(),
				projection, selection, selectionArgs, null, null,
				sortOrder_adjust);
    		cursor.setNotificationUri(getContext().getContentResolver(), uri);
    		if (cursor != null)
    			cursor.moveToFirst();
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// not supported
		return 0;
	}


}
