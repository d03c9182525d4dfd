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

/**
 * Content provider backed by the single table fp_apk_info in fp_apk.db.
 */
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
   * This is static and set only in onCreate. Before that, getOpenHelper returns null and every
   * data method would fail on it.
   */
  private static DatabaseHelper dbHelper;
  public static final Uri FP_INFO_CONTENT_URI;
  private static UriMatcher mUriMatch;
  private SQLiteDatabase sqlDB;
  
  static
  {
    // -1 is the value match returns for URIs that are not registered. The table path is registered
    // as FP_INFO (0).
    mUriMatch = new UriMatcher(-1);
    Log.e("Activity.FingerprintApkProvider", "mUriMatch.addURI enter!");
    mUriMatch.addURI("com.ralvatra.fps.activity.provider", "fp_apk_info", 0);
    FP_INFO_CONTENT_URI = Uri.parse("content://com.ralvatra.fps.activity.provider/fp_apk_info");
  }
  
  public int delete(Uri uri, String whereClause, String[] whereArgs)
  {
    Log.e("Activity.FingerprintApkProvider", "delete enter");
    int count = 0;
    this.sqlDB = dbHelper.getWritableDatabase();
    if (mUriMatch.match(uri) == FP_INFO)
    {
      count = this.sqlDB.delete("fp_apk_info", whereClause, whereArgs);
      // Observers are notified only when rows actually changed.
      if (count > 0) {
        getContext().getContentResolver().notifyChange(uri, null);
      }
    }
    return count;
  }
  
  public String getType(Uri uri)
  {
    Log.e("Activity.FingerprintApkProvider", "getType enter");
    return null;
  }
  
  public Uri insert(Uri uri, ContentValues values)
  {
    Log.e("Activity.FingerprintApkProvider", "insert enter");
    this.sqlDB = dbHelper.getWritableDatabase();
    long id;
    if (mUriMatch.match(uri) == FP_INFO)
    {
      // SQLiteDatabase.insert returns -1 on failure, so only a positive id counts as success.
      id = this.sqlDB.insert("fp_apk_info", "", values);
      if (id > 0L)
      {
        // The result is the request URI with the new row id appended, for example
        // .../fp_apk_info/7.
        Uri rowUri = ContentUris.appendId(uri.buildUpon(), id).build();
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
      }
    }
    Log.e("Activity.FingerprintApkProvider", "Failed to insert row into " + uri);
    return null;
  }
  
  public boolean onCreate()
  {
    Log.e("Activity.FingerprintApkProvider", "onCreate 1  ");
    dbHelper = new DatabaseHelper(getContext());
    return dbHelper != null;
  }
  
  public static DatabaseHelper getOpenHelper()
  {
    return dbHelper;
  }
  
  /**
   * Every URI is served from fp_apk_info; the match result is only logged.
   */
  public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder)
  {
    Log.e("Activity.FingerprintApkProvider", "query   enter ");
    int status = mUriMatch.match(uri);
    Log.e("Activity.FingerprintApkProvider", "query   stause  == " + status);
    Log.e("Activity.FingerprintApkProvider", "mUriMatch.match(uri) == FP_INFO");
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    this.sqlDB = dbHelper.getReadableDatabase();
    queryBuilder.setTables("fp_apk_info");
    Cursor cursor = queryBuilder.query(this.sqlDB, projectionIn, selection, selectionArgs, null, null, sortOrder);
    // The cursor is tied to the URI, so a notifyChange on it marks the cursor as changed.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    Log.e("Activity.FingerprintApkProvider", "query   exit");
    return cursor;
  }
  
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    Log.e("Activity.FingerprintApkProvider", "update enter");
    int count = 0;
    if (mUriMatch.match(uri) == FP_INFO)
    {
      this.sqlDB = dbHelper.getWritableDatabase();
      count = this.sqlDB.update("fp_apk_info", values, selection, selectionArgs);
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
      // Raising the version number triggers onUpgrade on the next open.
      super(context, "fp_apk.db", null, 1);
    }
    
    public void onCreate(SQLiteDatabase db)
    {
      Log.i("Activity.FingerprintApkProvider", "onCreate");
      db.execSQL("CREATE TABLE fp_apk_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,fpId TEXT NOT NULL,fpName TEXT,useId INTEGER DEFAULT 0,startClass TEXT)");
    }
    
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      Log.i("Activity.FingerprintApkProvider", "onUpgrade");
      // Upgrading discards all stored rows and recreates an empty table.
      db.execSQL("DROP TABLE IF EXISTS fp_apk_info");
      onCreate(db);
    }
  }
}
