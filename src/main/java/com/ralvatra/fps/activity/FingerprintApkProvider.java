/*
 * Stores rows in a single SQLite table and serves them through the ContentProvider interface.
 * onCreate builds a DatabaseHelper and keeps it in a static field. Each data method opens the
 * database from that helper, runs one operation on the table and notifies change observers when
 * rows were affected. Delete, insert and update act only when the URI matches the registered table
 * path. DatabaseHelper creates the table on first open and, on a version change, drops and
 * recreates it, which discards every existing row. Every data method dereferences dbHelper, so
 * onCreate must have run first.
 */
package com.ralvatra.fps.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class FingerprintApkProvider
  extends ContentProvider
{
  private static final String AUTHORITY = "com.ralvatra.fps.activity.provider";
  private static final String DATABASE_NAME = "fp_apk.db";
  private static final int DATABASE_VERSION = 1;
  private static final int FP_INFO = 0;
  private static final String TABLE_FP_INFO = "fp_apk_info";
  private static final String TAG = "Activity.FingerprintApkProvider";
  /**
   * Static, so it is shared by all instances and returned by getOpenHelper. It stays null until
   * onCreate runs.
   */
  private static DatabaseHelper dbHelper;
  public static final Uri FP_INFO_CONTENT_URI;
  private static UriMatcher mUriMatch;
  /**
   * Reassigned at the start of each operation, so it only ever holds the database opened for the
   * most recent call.
   */
  private SQLiteDatabase sqlDB;
  
  static
  {
    // NO_MATCH is what match returns for URIs that are not registered. The table path is registered
    // as FP_INFO.
    mUriMatch = new UriMatcher(UriMatcher.NO_MATCH);
    Log.e(TAG, "mUriMatch.addURI enter!");
    mUriMatch.addURI(AUTHORITY, TABLE_FP_INFO, FP_INFO);
    // Built from the same authority and path that were registered above, so URIs built from this
    // constant match as FP_INFO.
    FP_INFO_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_FP_INFO);
  }
  
  public int delete(Uri uri, String whereClause, String[] whereArgs)
  {
    Log.e(TAG, "delete enter");
    int count = 0;
    this.sqlDB = dbHelper.getWritableDatabase();
    // Only the bare table path matches. A URI with a row id appended is not registered, so it
    // returns 0 and deletes nothing.
    if (mUriMatch.match(uri) == FP_INFO)
    {
      count = this.sqlDB.delete(TABLE_FP_INFO, whereClause, whereArgs);
      // Observers are notified only when at least one row was removed.
      if (count > 0) {
        getContext().getContentResolver().notifyChange(uri, null);
      }
    }
    return count;
  }
  
  public String getType(Uri uri)
  {
    Log.e(TAG, "getType enter");
    // Returns null for every URI, so no MIME type is reported.
    return null;
  }
  
  public Uri insert(Uri uri, ContentValues values)
  {
    Log.e(TAG, "insert enter");
    this.sqlDB = dbHelper.getWritableDatabase();
    long id;
    if (mUriMatch.match(uri) == FP_INFO)
    {
      // SQLiteDatabase.insert returns the new rowid, or -1 on error, so only a positive id counts
      // as success.
      id = this.sqlDB.insert(TABLE_FP_INFO, "", values);
      if (id > 0L)
      {
        // Appends the new row id to the request URI; for example, id 7 on the table URI gives
        // fp_apk_info/7. Observers of that row URI are then notified.
        Uri rowUri = ContentUris.appendId(uri.buildUpon(), id).build();
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
      }
    }
    // Reached both for a URI that does not match and for a failed insert; in both cases the result
    // is null.
    Log.e(TAG, "Failed to insert row into " + uri);
    return null;
  }
  
  public boolean onCreate()
  {
    Log.e(TAG, "onCreate 1  ");
    dbHelper = new DatabaseHelper(getContext());
    // The helper was just constructed, so this returns true.
    return dbHelper != null;
  }
  
  public static DatabaseHelper getOpenHelper()
  {
    return dbHelper;
  }
  
  public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder)
  {
    Log.e(TAG, "query   enter ");
    // The match result is only logged; the query below reads fp_apk_info whatever URI was passed.
    int status = mUriMatch.match(uri);
    Log.e(TAG, "query   stause  == " + status);
    Log.e(TAG, "mUriMatch.match(uri) == FP_INFO");
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    this.sqlDB = dbHelper.getReadableDatabase();
    queryBuilder.setTables(TABLE_FP_INFO);
    // groupBy and having are null, so rows come back ungrouped, filtered only by selection and
    // ordered by sortOrder.
    Cursor cursor = queryBuilder.query(this.sqlDB, projectionIn, selection, selectionArgs, null, null, sortOrder);
    // Ties the cursor to the request URI, so a notifyChange on that URI from insert, update or
    // delete reaches the cursor's observers.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    Log.e(TAG, "query   exit");
    return cursor;
  }
  
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    Log.e(TAG, "update enter");
    int count = 0;
    // The writable database is opened only after the URI matches; a URI that does not match
    // returns 0 without touching it.
    if (mUriMatch.match(uri) == FP_INFO)
    {
      this.sqlDB = dbHelper.getWritableDatabase();
      count = this.sqlDB.update(TABLE_FP_INFO, values, selection, selectionArgs);
      if (count > 0) {
        getContext().getContentResolver().notifyChange(uri, null);
      }
    }
    return count;
  }
  
  static class DatabaseHelper
    extends SQLiteOpenHelper
  {
    public DatabaseHelper(Context context)
    {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    public void onCreate(SQLiteDatabase db)
    {
      Log.i(TAG, "onCreate");
      // _id is assigned automatically and fpId is required. useId defaults to 0 when an insert
      // leaves it out.
      db.execSQL("CREATE TABLE fp_apk_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,fpId TEXT NOT NULL,fpName TEXT,useId INTEGER DEFAULT 0,startClass TEXT)");
    }
    
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      Log.i(TAG, "onUpgrade");
      // Any version change, upward or downward, drops the table and its rows before onCreate
      // recreates it.
      db.execSQL("DROP TABLE IF EXISTS fp_apk_info");
      onCreate(db);
    }
  }
}
