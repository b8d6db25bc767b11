/*
 * Buffers app entries (title and package name) for each post in memory, writes them in one pass to
 * the drip apps table, and reads them back per post as Application objects in insertion order.
 */
package prireto.google.nexus4;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class AppsOfDripsProvider {
	
	/**
	 * Pending rows, touched only through the synchronized methods, which lock this object.
	 */
	ArrayList<ContentValues> mInsertionQueue = new ArrayList<ContentValues>();
		
	public synchronized void insertIntoQueue(String post_id, String title, String packageName) {
		ContentValues cv = new ContentValues();
		cv.put("post_id", post_id);
		cv.put("title", title);
		cv.put("package_name", packageName);
		mInsertionQueue.add(cv);
	}
	
	public synchronized void insertQueue(SQLiteDatabase db) {
		for(ContentValues cv: mInsertionQueue) {
			db.insert(ArticlesDatabase.TABLE_APPS_OF_DRIP, null, cv);
		}
		// A fresh list replaces the old one after writing, so each queued row is inserted once; a
		// repeated post_id and package_name pair replaces the earlier row because of the table's
		// unique constraint.
		mInsertionQueue = new ArrayList<ContentValues>();
	}
	
	public synchronized void clearTable(SQLiteDatabase db) {
		db.delete(ArticlesDatabase.TABLE_APPS_OF_DRIP, null, null);
	}
	
	public class Application {
		private String mTitle;
		private String mPackageName;
		
		public Application(String title, String packageName) {
			this.mTitle = title;
			this.mPackageName = packageName;
		}
		public String getTitle() {
			return mTitle;
		}
		public String getPackageName() {
			return mPackageName;
		}
	}
	
	public ArrayList<Application> getApplication(String post_id, SQLiteDatabase db) {
		ArrayList<Application> apps = new ArrayList<Application>();
		// A null post id gives an empty list without a query.
		if (post_id == null) {
			return apps;
		}
		Cursor cursor=db.query(ArticlesDatabase.TABLE_APPS_OF_DRIP, null, "post_id = ?", new String[] { post_id }, null, null, ArticlesDatabase.ID+" ASC");
		if (cursor.moveToFirst()) 
		do { 
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
			apps.add(new Application(title, packageName));
		} while (cursor.moveToNext());
		cursor.close();
		return apps;
	}
}
