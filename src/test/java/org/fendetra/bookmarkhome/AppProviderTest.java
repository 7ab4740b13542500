/*
 * Checks the item provider through Item and a ContentResolver, using the context and row helper
 * from HomeTestBase. The cases are insert, limited query, update, delete and count, and refusal of
 * an unknown path. Further cases: a bulk insert with one bad row keeps none, and a failed folder
 * creation leaves its child untouched. The last builds a version 2 items table by hand and checks
 * that the first read upgrades it.
 */
package org.fendetra.bookmarkhome;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

import org.junit.Test;

public class AppProviderTest extends HomeTestBase {

    /**
     * Only title and uri are set, so the assertions see what the provider fills in for the other
     * columns.
     */
    private ContentValues bookmark(String title) {
        ContentValues values = new ContentValues();
        values.put(Item.TITLE, title);
        values.put(Item.URI, "http://" + title + ".example.com/");
        return values;
    }

    @Test
    public void itemsInsertQueryUpdateDeleteAndLimit() {
        ContentResolver resolver = context.getContentResolver();
        Uri first = Item.insert(context, bookmark("first"));
        Uri second = Item.insert(context, bookmark("second"));
        // The second insert gets sort order 1, so the provider numbered it after the first row.
        assertEquals(1, (int) row(ContentUris.parseId(second)).getAsInteger(Item.SORT_ORDER));

        // A limit of 1 returns one row though two are stored.
        Cursor limited = Item.findAll(context, null, null, null, null, 1);
        assertEquals(1, limited.getCount());
        limited.close();

        ContentValues values = new ContentValues();
        values.put(Item.TITLE, "renamed");
        assertEquals(1, resolver.update(first, values, null, null));
        assertEquals("renamed", Item.getTitle(context, ContentUris.parseId(first)));
        assertEquals(1, resolver.delete(first, null, null));
        // After the delete, find gives null for that id and one row is left.
        assertNull(Item.find(context, ContentUris.parseId(first), null));
        assertEquals(1, Item.count(context, null, null));

        try {
            // A path the provider does not serve must throw IllegalArgumentException. fail() is
            // reached only if the query returns.
            resolver.query(Uri.parse("content://org.fendetra.bookmarkhome/other"),
                    null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void bulkInsertAndTransactionsRollBackOnFailure() {
        ContentValues bad = bookmark("bad");
        // The null type makes the second row fail, and the whole bulk insert reports 0 with the
        // good row rolled back too.
        bad.putNull(Item.TYPE);
        assertEquals(0, context.getContentResolver().bulkInsert(Item.CONTENT_URI,
                new ContentValues[] {bookmark("good"), bad}));
        assertEquals(0, Item.count(context, null, null));

        long child = ContentUris.parseId(Item.insert(context, bookmark("child")));
        // With an id that no row has, createFolder returns -1. The child stays the only row, with
        // no parent.
        assertEquals(-1, Item.createFolder(context, 0, 1, new long[] {child, 9999}));
        assertEquals(1, Item.count(context, null, null));
        assertNull(row(child).getAsLong(Item.PARENT_ID));

        long folder = Item.createFolder(context, 0, 1, new long[] {child});
        assertEquals(folder, (long) row(child).getAsLong(Item.PARENT_ID));
    }

    @Test
    public void upgradesVersionTwoDatabase() {
        // The file is written straight to the database path before any provider access, so the
        // first read below opens it at version 2 and upgrades it.
        File file = context.getDatabasePath("bookmarkhome.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, screen INTEGER,"
                + " title TEXT, sort_order INTEGER, icon BLOB, captured INTEGER,"
                + " created INTEGER, updated INTEGER, uri TEXT);");
        db.execSQL("INSERT INTO items (screen, title, sort_order, uri)"
                + " VALUES (0, 'old', 0, 'http://old.example.com/')");
        db.setVersion(2);
        db.close();

        ContentValues values = row(1);
        assertEquals("old", values.getAsString(Item.TITLE));
        // The upgrade gives old rows the bookmark type and adds the open_in, visits and parent_id
        // columns.
        assertEquals(Item.TYPE_BOOKMARK, (int) values.getAsInteger(Item.TYPE));
        assertTrue(values.containsKey(Item.OPEN_IN));
        assertTrue(values.containsKey(Item.VISITS));
        assertTrue(values.containsKey(Item.PARENT_ID));
    }
}
