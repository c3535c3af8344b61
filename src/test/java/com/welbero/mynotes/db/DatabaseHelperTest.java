/*
 * Checks DatabaseHelper's schema directly with SQL. A fresh database gives raw rows the default
 * status and sync values that DiaryDao and TagDao treat as active and unsynced, and it keeps tag
 * names unique. A hand-built version 1 file is upgraded to version 2, and those defaults are
 * filled in for its existing rows.
 */
package com.welbero.mynotes.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.entity.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshSchemaDefaultsRowsToActiveUnsyncedAndKeepsTagNamesUnique() {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only the required columns are given, so status and sync columns take the schema
        // defaults; the DAO counts below show each row as both listed and unsynced.
        db.execSQL("INSERT INTO diary (cloud_id, create_date, update_date) VALUES ('d1', 1000, 1000)");
        db.execSQL("INSERT INTO tag (cloud_id, name, last_used_date, use_count) VALUES ('t1', 'x', 0, 0)");

        DiaryDao diaryDao = new DiaryDao(helper);
        TagDao tagDao = new TagDao(helper);
        assertEquals(1, diaryDao.getUnsyncedDiaries().size());
        assertEquals(1, diaryDao.getAllDiaries().size());
        assertEquals(1, tagDao.getUnsyncedTags().size());
        assertEquals(1, tagDao.queryAll().size());
        // The same name under a new cloud id must violate the unique constraint on name.
        assertThrows(SQLiteConstraintException.class,
                () -> db.execSQL("INSERT INTO tag (cloud_id, name) VALUES ('t2', 'x')"));
    }

    @Test
    public void upgradeFromV1AddsStatusAndSyncColumnsWithActiveUnsyncedDefaults() {
        // The file is created at the path DatabaseHelper opens, so building the helper afterwards
        // runs its upgrade from version 1 rather than a fresh create.
        File file = context.getDatabasePath("super_diary.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE diary (cloud_id TEXT PRIMARY KEY, content TEXT, create_date INTEGER, emoji TEXT,"
                + " images TEXT, is_draft INTEGER, lat TEXT, location TEXT, lon TEXT, star_rating INTEGER,"
                + " title TEXT, update_date INTEGER, weather TEXT)");
        v1.execSQL("CREATE TABLE tag (cloud_id TEXT PRIMARY KEY, last_used_date INTEGER, name TEXT UNIQUE,"
                + " use_count INTEGER)");
        v1.execSQL("CREATE TABLE diary_tags (id INTEGER PRIMARY KEY AUTOINCREMENT, diary_cloud_id TEXT,"
                + " tag_cloud_id TEXT, tag_name TEXT)");
        v1.execSQL("INSERT INTO diary (cloud_id, title, create_date, update_date) VALUES ('d1', '旧日记', 1000, 1000)");
        // Positional values follow the v1 column order: cloud_id, last_used_date, name, use_count.
        v1.execSQL("INSERT INTO tag VALUES ('t1', 1000, '旧标签', 1)");
        v1.setVersion(1);
        v1.close();

        DatabaseHelper helper = new DatabaseHelper(context);
        // Opening the database runs the upgrade, after which the version reads 2.
        assertEquals(2, helper.getReadableDatabase().getVersion());
        DiaryDao diaryDao = new DiaryDao(helper);
        Diary diary = diaryDao.getAllDiaries().get(0);
        assertEquals("旧日记", diary.getTitle());
        // Status 0 and is-synced 0 on the old row are the values the upgrade supplies.
        assertEquals(0, diary.getStatus());
        assertEquals(0, diary.getIsSynced());
        assertEquals(1, diaryDao.getUnsyncedDiaries().size());
        TagDao tagDao = new TagDao(helper);
        Tag tag = tagDao.getUnsyncedTags().get(0);
        assertEquals("旧标签", tag.getName());
        assertEquals(0, tag.getStatus());
        assertEquals(1, tagDao.queryAll().size());
    }
}
