/*
 * Tests FingerprintApkProvider through the application's ContentResolver under Robolectric, so
 * calls reach the provider the manifest registers for FP_INFO_CONTENT_URI. row builds the values
 * the tests insert, and count queries every row to see how many the table holds.
 */
package com.ralvatra.fps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FingerprintApkProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri uri = FingerprintApkProvider.FP_INFO_CONTENT_URI;

    private static ContentValues row(String fpId, String fpName) {
        ContentValues values = new ContentValues();
        values.put("fpId", fpId);
        values.put("fpName", fpName);
        values.put("startClass", "com.example.Start");
        return values;
    }

    private int count() {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void insertQueryUpdateDeleteThroughTheManifestsProvider() {
        assertEquals("com.evterel.xeersofterp", app.getPackageName());
        Uri first = resolver.insert(uri, row("101", "thumb"));
        Uri second = resolver.insert(uri, row("201", "index"));
        assertNotNull(first);
        // Each inserted row's URI is the table URI plus a numeric id; stripping the trailing
        // digits must give the table URI back.
        assertEquals(uri, Uri.parse(first.toString().replaceAll("/\\d+$", "")));
        long secondId = ContentUris.parseId(second);
        // Ids are consecutive, so the second insert gets the first id plus one.
        assertEquals(ContentUris.parseId(first) + 1, secondId);
        // the provider's own table: rows written by its insert are read back by its query
        assertNotNull(FingerprintApkProvider.getOpenHelper());
        assertEquals(2, count());

        ContentValues rename = new ContentValues();
        rename.put("fpName", "ring");
        // Each selection matches exactly one row, so update and delete each report 1.
        assertEquals(1, resolver.update(uri, rename, "fpId = ?", new String[] {"201"}));
        assertEquals(1, resolver.delete(uri, "fpId = ?", new String[] {"101"}));

        try (Cursor cursor = resolver.query(uri, new String[] {"_id", "fpId", "fpName"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getCount());
            // The remaining row keeps its id and shows the new name.
            assertEquals(secondId, cursor.getLong(0));
            assertEquals("201", cursor.getString(1));
            assertEquals("ring", cursor.getString(2));
        }
    }

    @Test
    public void refusedInsertsAddNoRow() {
        ContentValues noFpId = new ContentValues();
        noFpId.put("fpName", "thumb");
        // An insert without fpId returns null instead of a row URI.
        assertNull(resolver.insert(uri, noFpId));
        Uri other = Uri.parse("content://com.ralvatra.fps.activity.provider/other");
        // A path other than the table's is refused: insert gives null and update 0, and none of
        // these attempts leaves a row.
        assertNull(resolver.insert(other, row("101", "thumb")));
        assertEquals(0, resolver.update(other, row("101", "ring"), null, null));
        assertEquals(0, count());
    }
}
