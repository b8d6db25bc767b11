/*
 * Defines the SQLite schema for the four article tables and the per-post app list, creates it on
 * first open and rebuilds it on a version change. The weekly, monthly and highlights tables share
 * one column set; the latest table adds a widget column, and drip_apps holds at most one row per
 * post and package.
 */
package prireto.google.nexus4;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ArticlesDatabase extends SQLiteOpenHelper {
	public static final String ID = "_id";
	/**
	 * Column list shared by all four article tables; _id autoincrements, so row ids from insert
	 * are positive.
	 */
	private static final String COMMON_TABLE_COLUMNS = ID+" integer primary key autoincrement, link  text,"+
			"  desc text, data_encoded text, item text, fileName text, post_id text, post_link text, post_date text, thumb_url text, post_credit text, flag integer, app_type integer";
	private static final String COMMON_TABLE_SCHEMA = " ("+COMMON_TABLE_COLUMNS+");";
	private static final String CREATE_TABLE_LATEST_ARTICLES = "create table "+ ArticlesDatabase.TABLE_LATEST_ARTICLES + " (" + COMMON_TABLE_COLUMNS+ " , widget integer )";
	private static final String CREATE_TABLE_WEEKLY_ARTICLES = "create table "+ ArticlesDatabase.TABLE_WEEKLY_ARTICLES + COMMON_TABLE_SCHEMA;
	private static final String CREATE_TABLE_MONTHLY_ARTICLES = "create table "+ ArticlesDatabase.TABLE_MONTHLY_ARTICLES + COMMON_TABLE_SCHEMA;
	private static final String CREATE_TABLE_HIGHLIGHTS_ARTICLES = "create table "+ ArticlesDatabase.TABLE_HIGHLIGHTS_ARTICLES + COMMON_TABLE_SCHEMA;
	private static final String DB_NAME = "articles_data";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on devices that hold an older database.
	 */
	private static final int DB_VERSION = 4;
	public static final String TABLE_WEEKLY_ARTICLES = "weekly_articles";
	public static final String TABLE_MONTHLY_ARTICLES = "monthly_articles";
	public static final String TABLE_LATEST_ARTICLES = "latest_articles";
	public static final String TABLE_HIGHLIGHTS_ARTICLES = "highlights_articles";
	public static final String TABLE_APPS_OF_DRIP = "drip_apps";
	/**
	 * ON CONFLICT REPLACE means that inserting an existing post_id and package_name pair deletes
	 * the old row and adds a new one with a new _id.
	 */
	public static final String TABLE_APPS_OF_DRIP_COLUMNS = "_id integer primary key autoincrement,  post_id text, title text, package_name text, UNIQUE(post_id, package_name) ON CONFLICT REPLACE";
	public static final String CREATE_TABLE_APPS_OF_DRIP = "create table "+ TABLE_APPS_OF_DRIP + "("+TABLE_APPS_OF_DRIP_COLUMNS+");";

	public ArticlesDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_LATEST_ARTICLES);
		Log.d("Prireto",CREATE_TABLE_LATEST_ARTICLES);
		db.execSQL(CREATE_TABLE_WEEKLY_ARTICLES);
		db.execSQL(CREATE_TABLE_MONTHLY_ARTICLES);
		db.execSQL(CREATE_TABLE_HIGHLIGHTS_ARTICLES);
		db.execSQL(CREATE_TABLE_APPS_OF_DRIP);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade drops all five tables and recreates them through onCreate, so stored
		// articles and app lists are discarded, not migrated.
		if(oldVersion<newVersion){
			db.execSQL("DROP TABLE IF EXISTS "+ TABLE_LATEST_ARTICLES);
			db.execSQL("DROP TABLE IF EXISTS "+ TABLE_WEEKLY_ARTICLES);
			db.execSQL("DROP TABLE IF EXISTS "+ TABLE_MONTHLY_ARTICLES);
			db.execSQL("DROP TABLE IF EXISTS "+ TABLE_HIGHLIGHTS_ARTICLES);
			db.execSQL("DROP TABLE IF EXISTS "+ TABLE_APPS_OF_DRIP);
			onCreate(db);
		}
	}
}
