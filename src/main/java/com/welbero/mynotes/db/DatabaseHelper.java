/*
 * Defines and versions the SQLite schema for the diary: a diary table and a tag table, each keyed
 * by a text cloud_id and carrying status and is_synced flags, plus a diary_tags table that links
 * them. SQLiteOpenHelper calls onCreate on a new database and onUpgrade when the stored version is
 * below DATABASE_VERSION. The helper also keeps the Context so DiaryDao can reach app preferences.
 */
package com.welbero.mynotes.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Kept so DiaryDao can open the "settings" preferences through getContext.
     */
    public Context context;
    private static final String DATABASE_NAME = "super_diary.db";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on existing databases, so a new value
     * needs a matching branch there, while onCreate must already build the final schema for new
     * installs.
     */
    private static final int DATABASE_VERSION = 2;


    public static final String TABLE_DIARY = "diary";
    public static final String TABLE_DIARY_TAGS = "diary_tags";

    public Context getContext() {
        return this.context;
    }

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建日记表（包含 is_synced）
        String createDiaryTable = "CREATE TABLE diary (" +
                "cloud_id TEXT PRIMARY KEY," +
                "content TEXT," +
                "create_date INTEGER," +
                "emoji TEXT," +
                "images TEXT," +
                "is_draft INTEGER," +
                "lat TEXT," +
                "location TEXT," +
                "lon TEXT," +
                "star_rating INTEGER," +
                "title TEXT," +
                "update_date INTEGER," +
                "weather TEXT," +
                "status INTEGER DEFAULT 0," +
                "is_synced INTEGER DEFAULT 0" +
                ")";
        db.execSQL(createDiaryTable);

        // 创建标签表（包含 is_synced）
        String createTagTable = "CREATE TABLE tag (" +
                "cloud_id TEXT PRIMARY KEY," +
                "last_used_date INTEGER," +
                "name TEXT UNIQUE," +
                "use_count INTEGER," +
                "status INTEGER DEFAULT 0," +
                "is_synced INTEGER DEFAULT 0" +
                ")";
        db.execSQL(createTagTable);

        // 创建日记标签关联表
        String createDiaryTagsTable = "CREATE TABLE " + TABLE_DIARY_TAGS + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "diary_cloud_id TEXT," +
                "tag_cloud_id TEXT," +
                "tag_name TEXT," +
                "FOREIGN KEY(diary_cloud_id) REFERENCES diary(cloud_id) ON DELETE CASCADE" +
                ")";
        // tag_name copies the tag's name when the link is made, and DiaryDao's name lookups read
        // this copy. The cascade acts only on real deletes of diary rows; DiaryDao marks diaries
        // deleted through status, which leaves their links in place.
        db.execSQL(createDiaryTagsTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 database lacks the sync columns, and DEFAULT 0 marks its existing rows as
        // live and not yet synced. New databases get these columns from onCreate and never reach
        // this branch.
        if (oldVersion < 2) {
            // 添加 status 和 is_synced 字段
            db.execSQL("ALTER TABLE diary ADD COLUMN status INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE diary ADD COLUMN is_synced INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE tag ADD COLUMN status INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE tag ADD COLUMN is_synced INTEGER DEFAULT 0");
        }
    }

}
