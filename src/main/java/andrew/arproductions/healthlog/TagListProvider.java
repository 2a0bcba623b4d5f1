/*
 * Exposes the app's SQLite tables through a content provider. sURIMatcher routes each URI to a
 * table, and rows are read or changed through the DBAdapter created in onCreate. Tag URIs name
 * their table in the last path segment, which tableFor checks against the known names. Deletes
 * take the row id as the selection string, parsed by rowId, and cascade to the log rows that point
 * at the deleted tag or record. Both delete branches call databaseChange to flag the local
 * database as changed, and delete, insert and update notify observers of the URI so that cursors
 * from query can refresh.
 */
package andrew.arproductions.healthlog;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Arrays;

public class TagListProvider extends ContentProvider {
	/**
	 * Created in onCreate and shared by query, delete, insert and update through getDB().
	 */
	private DBAdapter mDB;

	public static final Uri PAIN_URI = Uri.parse("content://andrew.arproductions.healthlog.TagListProvider/pain");
	public static final int URI_ID_PAIN = 101;
	
	private static final String TUTORIALS_BASE_PATH = "tutorials";
	public static final int TUTORIALS = 100;
	public static final int TUTORIAL_ID = 110;

	// generic DB access
	private static final String AUTHORITY = "andrew.arproductions.healthlog.TagListProvider";
	private static final String TABLE_PAIN_BASE_PATH = "pain";
	private static final String TAG_TABLE_BASE_PATH = "tag_type_table";
	private static final String MAIN_TABLE_BASE_PATH = "main_table";
	
	/**
	 * Appending a table name such as painTypes to this URI gives a path that matches
	 * TAG_TABLE_CODE.
	 */
	public final static Uri TAG_TABLE_URI = new Uri.Builder().scheme(
			ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
			.appendPath(TAG_TABLE_BASE_PATH).build();

	public final static Uri MAIN_TABLE_URI = new Uri.Builder().scheme(
			ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
			.appendPath(MAIN_TABLE_BASE_PATH).build();
	
	// codes used internally to tell table requests apart. 
	public static final int TAG_TABLE_CODE = 102;
	public static final int MAIN_TABLE_CODE = 103;

	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/mt-tutorial";

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/mt-tutorial";

	/**
	 * With NO_MATCH, match() returns -1 for unregistered URIs. query and update reject those URIs,
	 * and delete ignores them.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		sURIMatcher.addURI(AUTHORITY, "/"+MAIN_TABLE_BASE_PATH+"/", MAIN_TABLE_CODE);
		
		sURIMatcher.addURI(AUTHORITY, TABLE_PAIN_BASE_PATH, URI_ID_PAIN);
		sURIMatcher.addURI(AUTHORITY, "/"+TAG_TABLE_BASE_PATH+"/*", TAG_TABLE_CODE);
		
		// Registers the tag pattern again without the leading slash. The "*" accepts any single
		// segment, and tableFor decides whether it names a real table.
		sURIMatcher.addURI(AUTHORITY, TAG_TABLE_URI.getPath().substring(1) + "/*", TAG_TABLE_CODE);

		sURIMatcher.addURI(AUTHORITY, MAIN_TABLE_URI.getPath().substring(1), MAIN_TABLE_CODE);
		
		sURIMatcher.addURI(AUTHORITY, TUTORIALS_BASE_PATH, TUTORIALS);
		// "#" matches only a numeric segment, so tutorials/7 gives TUTORIAL_ID and tutorials/abc
		// gives no match.
		sURIMatcher.addURI(AUTHORITY, TUTORIALS_BASE_PATH + "/#", TUTORIAL_ID);
	}

	@Override
	public boolean onCreate() {
		mDB = new DBAdapter(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		int uriType = sURIMatcher.match(url);
		// pick the table, or the row filter, from the matched URI
		switch(uriType) {
			case URI_ID_PAIN:
				queryBuilder.setTables("painTypes");
				break;
			case TAG_TABLE_CODE:
				// The table comes from the URI rather than from selection, and tableFor throws for
				// names outside the known tables.
				queryBuilder.setTables(tableFor(url));
				break;
			case TUTORIALS:
				// no filter
				break;
			case MAIN_TABLE_CODE:
				queryBuilder.setTables("mainLogs");
				break;
			case TUTORIAL_ID:
				queryBuilder.appendWhere("_id="
						+ url.getLastPathSegment());
				break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
		Utility.log("GGG", "selection: " + selection);
		Utility.log("GGG", "selection args: " + Arrays.toString(selectionArgs));
		// selection and selectionArgs are passed through unchanged, so callers can bind values
		// with ? placeholders; no grouping or having is applied.
		Cursor c = queryBuilder.query(mDB.getDB(), projection,
				selection, selectionArgs, null, null, sortOrder);
		// make sure that potential listeners are getting notified
		c.setNotificationUri(getContext().getContentResolver(), url);

		return c;

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDB.getDB();
		int rowsAffected = 0;
		switch (uriType) {
		case TAG_TABLE_CODE:
			String tagTable = tableFor(uri);
			// For deletes the selection holds only the row id, for example "12", not an SQL
			// clause. rowId turns it into 12, and the clause "_id=12" is built here.
			long tagId = rowId(selection);
			String conditions = "_id=" + tagId;
			rowsAffected = sqlDB.delete(tagTable,
					conditions, selectionArgs);
			
			// also delete the logs that use this tag
			String tagLogTable = TagHelper.getTagLogTableName(TagHelper.getTagKeyfromDbTypeName(tagTable));  
			// Log rows that point at the tag through type_id are deleted too. The log table is
			// derived from the tag table, so "painTypes" gives "painLogs". A log table or mainLogs
			// holds no tags, so deleting one of its rows deletes nothing else.
			conditions = "type_id=" + tagId;
			if (tagTable.endsWith("Types")) sqlDB.delete(tagLogTable, conditions, selectionArgs);
			// Runs even when no row matched the id.
			databaseChange();
			break;
		case MAIN_TABLE_CODE:
			long recordId = rowId(selection);
			rowsAffected = sqlDB.delete("mainLogs", "_id=" + recordId,
					selectionArgs);
			
			// The log rows are removed through a second DBAdapter opened and closed here, while
			// the record row itself goes through mDB.
			DBAdapter db = new DBAdapter(getContext());
			db.open();
			
			// Each of the five log tables drops the rows whose record_id is the deleted record, so
			// no log entry keeps pointing at it.
			String condition = "record_id=" + recordId;
			db.deleteTagLogs("categoryLogs", condition);
			db.deleteTagLogs("painLogs", condition);
			db.deleteTagLogs("locationLogs", condition);
			db.deleteTagLogs("triggerLogs", condition);
			db.deleteTagLogs("medicationLogs", condition);
			
			db.close();
			
			databaseChange();
			break;	
		default:
			// Unmatched URIs delete nothing and return 0, yet observers of the URI are still
			// notified below.
			break;
		}
		Utility.log("TAGZ", " rows affected: " + rowsAffected);

		getContext().getContentResolver().notifyChange(uri, null);

		return rowsAffected;
	}

	@Override
	public String getType(Uri uri) {
		// Only the tutorial codes have a MIME type; every other URI, the pain URI included,
		// returns null.
		int uriType = sURIMatcher.match(uri);
        switch (uriType) {
        case URI_ID_PAIN:
        	break;
        case TUTORIALS:
            return CONTENT_TYPE;
        case TUTORIAL_ID:
            return CONTENT_ITEM_TYPE;
        }
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		int uriType = sURIMatcher.match(uri);
		
        // Both branches insert into the table named by the URI's last segment, so an insert URI
        // must end in a known table name or tableFor throws.
        switch (uriType) {
        case TAG_TABLE_CODE:
        	id = mDB.getDB().insert(
    				tableFor(uri),
    				null, values);
            break;
        default:
        	id = mDB.getDB().insert(
    				tableFor(uri),
    				null, values);
            break;
        }
          
		// SQLiteDatabase.insert returns -1 on failure, so a positive id is the new row id; for
		// example, id 5 yields the URI with /5 appended.
		if (id > 0) {
			Uri rowUri = ContentUris.withAppendedId(uri, id);
			getContext().getContentResolver().notifyChange(uri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int uriType = sURIMatcher.match(uri);
		int rowsUpdated = 0;
		SQLiteDatabase sqlDB = mDB.getDB();

		switch (uriType) {
		// TUTORIALS and TUTORIAL_ID both write to painTypes.
		case TUTORIALS:
			rowsUpdated = sqlDB.update("painTypes",
					values, selection, selectionArgs);
			break;
		case TAG_TABLE_CODE:
			rowsUpdated = sqlDB.update(
					tableFor(uri),
					values, selection,
					null);  // TODO: might need selectionArgs
			break;
		case TUTORIAL_ID:
			String id = uri.getLastPathSegment();
			// Example: tutorials/7 with selection "name='x'" gives "_id=7 AND name='x'", and an
			// empty selection leaves just "_id=7".
			StringBuilder modSelection = new StringBuilder("_id="
					+ id);

			if (!TextUtils.isEmpty(selection)) {
				modSelection.append(" AND " + selection);
			}
			rowsUpdated = sqlDB.update("painTypes", values,
					modSelection.toString(), null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}
	
	// Returns the table named by the last path segment, if it is one of the app's tables
	private static String tableFor(Uri uri) {
		// Only the last segment counts, so tag_type_table/painLogs resolves to painLogs.
		String name = uri.getLastPathSegment();
		if ("mainLogs".equals(name)) {
			return name;
		}
		// Walks keys 0 to 4 and accepts each key's types or logs table, so eleven names pass with
		// mainLogs; anything else throws the same exception as an unmatched URI.
		for (int key = TagHelper.KEY_CATEGORY; key <= TagHelper.KEY_MEDICATION; key++) {
			if (TagHelper.getTagLabelTableName(key).equals(name)
					|| TagHelper.getTagLogTableName(key).equals(name)) {
				return name;
			}
		}
		throw new IllegalArgumentException("Unknown URI");
	}
	
	// Parses the row id passed as selection
	private static long rowId(String selection) {
		// Example: " 42 " trims to 42, while null, "" or "_id=42" throw IllegalArgumentException
		// instead of a NumberFormatException.
		if (selection == null) {
			throw new IllegalArgumentException("Invalid id");
		}
		try {
			return Long.parseLong(selection.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid id");
		}
	}
	
	// Updates flag if local db change needs uploading
	public void databaseChange() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());			
		SharedPreferences.Editor editor = prefs.edit();
		// Writes "localChange" under the database version key, so whatever reads that key sees
		// that local data changed. commit writes synchronously before delete returns.
		editor.putString(getContext().getResources().getString(R.string.pref_key_current_dropbox_db_version), "localChange");
		editor.commit();	
	}
	
}
