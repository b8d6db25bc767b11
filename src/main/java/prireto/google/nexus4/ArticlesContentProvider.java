/*
 * Exposes four article tables (latest, weekly, monthly, highlights) through a content provider
 * backed by ArticlesDatabase. Each table has two URI codes: the even one matches the bare table
 * path and the odd one, one above it, matches that path plus a numeric row id; TablesMap sends
 * both codes to the same table. Every operation matches the URI, rejects unknown ones, picks the
 * table from the code and narrows to _id for odd codes; writes then notify observers of the URI,
 * and query registers its cursor for those notifications.
 */
package prireto.google.nexus4;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ArticlesContentProvider extends ContentProvider {
	private ArticlesDatabase mDB;
    /**
     * Every content URI and matcher entry below is built from this authority.
     */
    private static final String AUTHORITY = "prireto.google.nexus4.data.ArticlesContentProvider";

    private static final String LATEST_BASE_PATH = "latest_articles";
    /**
     * Codes come in pairs: a table code n is even and its single-row code is n+1; delete, insert,
     * query and update all rely on this parity.
     */
    public static final int LATEST_ARTICLES = 0;
    public static final int LATEST_ARTICLES_ID = 1;
	public static final String LATEST_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE+ "/android-latest-item";
	public static final String LATEST_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE+"/latest-item";
    
    private static final String WEEKLY_BASE_PATH = "weekly_articles";
    public static final int WEEKLY_ARTICLES = 2;
    public static final int WEEKLY_ARTICLES_ID = 3;
	public static final String WEEKLY_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE+ "/android-weekly-item";
	public static final String WEEKLY_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE+"/weekly-item";
	
    private static final String MONTHLY_BASE_PATH = "monthly_articles";
    public static final int MONTHLY_ARTICLES = 4;
    public static final int MONTHLY_ARTICLES_ID = 5;
	public static final String MONTHLY_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE+ "/android-monthly-item";
	public static final String MONTHLY_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE+"/monthly-item";
    
    private static final String HIGHLIGHTS_BASE_PATH = "highlights_articles";
    public static final int HIGHLIGHTS_ARTICLES = 6;
    public static final int HIGHLIGHTS_ARTICLES_ID = 7;
	public static final String HIGHLIGHTS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE+ "/android-highlights-item";
	public static final String HIGHLIGHTS_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE+"/highlights-item";
	
    public static final Uri LATEST_ARTICLES_CONTENT_URI = 
            Uri.parse("content://" + AUTHORITY + "/" + LATEST_BASE_PATH);
    public static final Uri WEEKLY_ARTICLES_CONTENT_URI = 
            Uri.parse("content://" + AUTHORITY + "/" + WEEKLY_BASE_PATH);
    public static final Uri MONTHLY_ARTICLES_CONTENT_URI = 
            Uri.parse("content://" + AUTHORITY + "/" + MONTHLY_BASE_PATH);
    public static final Uri HIGHLIGHTS_ARTICLES_CONTENT_URI = 
            Uri.parse("content://" + AUTHORITY + "/" + HIGHLIGHTS_BASE_PATH);  
    
    /**
     * Maps each match code, table or row, to its SQL table name; read-only once the static block
     * has run.
     */
    private static final  Map<Integer, String> TablesMap;        
  
    static {
        Map<Integer, String> aMap = new HashMap<Integer, String>();
        aMap.put(LATEST_ARTICLES, ArticlesDatabase.TABLE_LATEST_ARTICLES);
        aMap.put(LATEST_ARTICLES_ID, ArticlesDatabase.TABLE_LATEST_ARTICLES);
        aMap.put(WEEKLY_ARTICLES, ArticlesDatabase.TABLE_WEEKLY_ARTICLES);
        aMap.put(WEEKLY_ARTICLES_ID, ArticlesDatabase.TABLE_WEEKLY_ARTICLES);
        aMap.put(MONTHLY_ARTICLES, ArticlesDatabase.TABLE_MONTHLY_ARTICLES);
        aMap.put(MONTHLY_ARTICLES_ID, ArticlesDatabase.TABLE_MONTHLY_ARTICLES);
        aMap.put(HIGHLIGHTS_ARTICLES, ArticlesDatabase.TABLE_HIGHLIGHTS_ARTICLES);
        aMap.put(HIGHLIGHTS_ARTICLES_ID, ArticlesDatabase.TABLE_HIGHLIGHTS_ARTICLES);
        
        TablesMap = Collections.unmodifiableMap(aMap);		  
    }	

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
      sURIMatcher.addURI(AUTHORITY, LATEST_BASE_PATH, LATEST_ARTICLES);
      // # matches a single numeric path segment, so latest_articles/42 gives LATEST_ARTICLES_ID.
      sURIMatcher.addURI(AUTHORITY, LATEST_BASE_PATH + "/#", LATEST_ARTICLES_ID);
      sURIMatcher.addURI(AUTHORITY, WEEKLY_BASE_PATH, WEEKLY_ARTICLES);
      sURIMatcher.addURI(AUTHORITY, WEEKLY_BASE_PATH + "/#", WEEKLY_ARTICLES_ID);
      sURIMatcher.addURI(AUTHORITY, MONTHLY_BASE_PATH, MONTHLY_ARTICLES);
      sURIMatcher.addURI(AUTHORITY, MONTHLY_BASE_PATH + "/#", MONTHLY_ARTICLES_ID);
      sURIMatcher.addURI(AUTHORITY, HIGHLIGHTS_BASE_PATH, HIGHLIGHTS_ARTICLES);
      sURIMatcher.addURI(AUTHORITY, HIGHLIGHTS_BASE_PATH + "/#", HIGHLIGHTS_ARTICLES_ID);
    }
	@Override
	public boolean onCreate() {
		// Only builds the helper; SQLiteOpenHelper opens or creates the database file on the first
		// getWritableDatabase or getReadableDatabase call.
		mDB = new ArticlesDatabase(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		  int rowsAffected = 0;
		  SQLiteDatabase sqlDB = mDB.getWritableDatabase();
			int uriType = sURIMatcher.match(uri);
			
		    if (uriType == UriMatcher.NO_MATCH) 
		    	throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
			
		    // Even match codes address whole tables, odd ones a single row
		    if (uriType % 2==0) 
				rowsAffected = sqlDB.delete(TablesMap.get(uriType), selection,selectionArgs);
			else {
				// For weekly_articles/7 the id is "7"; a caller selection is wrapped in
				// parentheses and ANDed with _id=7, so any OR terms in it stay inside the row
				// restriction.
				String id = uri.getLastPathSegment();
			    if (TextUtils.isEmpty(selection)) {
			        rowsAffected = sqlDB.delete(TablesMap.get(uriType), ArticlesDatabase.ID + "="+id,null);
			    } else {
					rowsAffected = sqlDB.delete(TablesMap.get(uriType), "(" + selection + ") and " + ArticlesDatabase.ID + "=" + id, selectionArgs);
				}
			}
		    // Observers of this URI, including cursors returned by query, are notified even when
		    // no row was removed.
		    getContext().getContentResolver().notifyChange(uri, null);
		    return rowsAffected;
	}

	@Override
	public String getType(Uri uri) {
		  String type;
		  switch (sURIMatcher.match(uri)) {
	        case LATEST_ARTICLES:
		      type = LATEST_CONTENT_TYPE;
		      break;
	        case LATEST_ARTICLES_ID:
		      type = LATEST_CONTENT_ITEM_TYPE;
		      break;
	        case WEEKLY_ARTICLES:
		      type = WEEKLY_CONTENT_TYPE;
		      break;
	        case WEEKLY_ARTICLES_ID:
		      type = WEEKLY_CONTENT_ITEM_TYPE;
		      break;
	        case MONTHLY_ARTICLES:
		      type = MONTHLY_CONTENT_TYPE;
		      break;
	        case MONTHLY_ARTICLES_ID:
		      type = MONTHLY_CONTENT_ITEM_TYPE;
		      break;
	        case HIGHLIGHTS_ARTICLES:
		      type = HIGHLIGHTS_CONTENT_TYPE;
		      break;
	        case HIGHLIGHTS_ARTICLES_ID:
		      type = HIGHLIGHTS_CONTENT_ITEM_TYPE;
		      break;

		      
		    default:
		      throw new IllegalArgumentException("Unknown URI " + uri);
		  }
		  return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int uriType = sURIMatcher.match(uri);
	    ContentValues values;
		if (initialValues != null) {
		     // Works on a copy of the caller's values; null becomes an empty set, so the row gets
		     // only column defaults.
		     values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
	    SQLiteDatabase db = mDB.getWritableDatabase();
         // Only table URIs accept inserts; a row URI such as latest_articles/3 throws
         // IllegalArgumentException.
         if (uriType!=UriMatcher.NO_MATCH && uriType%2==0 ) {
	      long rowId = db.insert(TablesMap.get(uriType), null, values);
	      // SQLiteDatabase.insert returns -1 on failure; a positive id becomes the new item URI,
	      // e.g. rowId 12 on latest_articles gives latest_articles/12.
	      if (rowId > 0) {
	        Uri itemUri = ContentUris.withAppendedId(uri, rowId);
	        getContext().getContentResolver().notifyChange(uri, null);
	        return itemUri;
	      }
	      throw new SQLException("Failed to insert row into " + uri); 
        } else{
        	throw new IllegalArgumentException("Unknown URI " + uri);
        }
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,	String[] selectionArgs, String sortOrder) {
	    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
	    int uriType = sURIMatcher.match(uri);
	    if (uriType != UriMatcher.NO_MATCH)
	    	queryBuilder.setTables(TablesMap.get(uriType));
	    else throw new IllegalArgumentException("Unknown URI");
	    // Row URIs add _id=<last segment> as a WHERE term, and SQLiteQueryBuilder ANDs it with any
	    // caller selection.
	    if(uriType % 2 == 1)
	      queryBuilder.appendWhere(ArticlesDatabase.ID + "=" + uri.getLastPathSegment());
	    Cursor cursor = queryBuilder.query(mDB.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
	    // Lets the cursor's observers be told when delete, insert or update notifies this URI.
	    cursor.setNotificationUri(getContext().getContentResolver(), uri);
	    return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		  SQLiteDatabase db = mDB.getWritableDatabase();
		  int uriType = sURIMatcher.match(uri);
		  int count;
			if (uriType == UriMatcher.NO_MATCH)
				throw new IllegalArgumentException("Unknown URI " + uri);
		  
		  if (uriType %2==0) {
			   count  = db.update(TablesMap.get(uriType), values, selection, selectionArgs);
		  } else {

		    // Segment 1 is the id: for weekly_articles/9 the segments are weekly_articles and 9.
		    String itemId = uri.getPathSegments().get(1);
		    count = db.update(TablesMap.get(uriType), values, ArticlesDatabase.ID + "=" + itemId  + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
		  } 				  
		  getContext().getContentResolver().notifyChange(uri, null);
		  return count;
	}
}
