/*
 * Stores note tags in the SQLite table "tag", asking DatabaseHelper for a database in each method
 * and closing every cursor it reads. Rows are keyed by cloud_id. Deletion is soft: status goes
 * from 0 to -1, and the count, the name lookup and queryAll read only status = 0 rows. delete,
 * deleteByName, updateName and mergeTags clear is_synced, while insert and update take the flag
 * from the Tag. getUnsyncedTags hands back the flagged rows, and markAsSynced sets the flag again
 * once a row is sent. cursorToTag maps full rows, while the most-used, recent and search queries
 * map four columns themselves.
 */
package com.welbero.mynotes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welbero.mynotes.entity.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TagDao {
    
    /**
     * The only state the DAO holds; each method gets its own handle from it.
     */
    private DatabaseHelper dbHelper;
    
    public TagDao(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }
    
    /**
     * 插入标签
     */
    public void insert(Tag tag) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cloud_id", tag.getCloudID());
        // getLastUsedDate must not be null, since getTime is called on it.
        values.put("last_used_date", tag.getLastUsedDate().getTime());
        values.put("name", tag.getName());
        values.put("use_count", tag.getUseCount());
        // New rows start active (status 0), whatever status the Tag object carries.
        values.put("status", 0);
        // The boolean is stored as 1 or 0, which is what cursorToTag compares against.
        values.put("is_synced", tag.isSynced());
        // Throws an SQLException when the insert fails, for example on a constraint, instead of
        // returning -1.
        db.insertOrThrow("tag", null, values);
    }

    /**
     * 删除标签
     */
    public void delete(String cloudID) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 软删除
        ContentValues values = new ContentValues();
        // -1 marks the row deleted, so status = 0 queries skip it while the row stays in the
        // table.
        values.put("status", -1);
        // Clearing is_synced makes the deletion show up in getUnsyncedTags.
        values.put("is_synced", false);
        // An unknown cloud_id updates no rows and raises no error.
        db.update("tag", values, "cloud_id = ?", new String[]{cloudID});
    }

    /**
     * 获取所有标签总数
     */
    public int getTotalTagCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(
            "SELECT COUNT(*) FROM tag WHERE status = 0",
            null
        );
        
        int count = 0;
        if (cursor != null) {
            // COUNT(*) yields one row; the check leaves count at 0 if none comes back.
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * 根据名称查询标签
     */
    public Tag queryByName(String name) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // If several active rows share the name, the first one returned is used; null means no
        // active match.
        Cursor cursor = db.query("tag", null, "name = ? AND status = 0", 
            new String[]{name}, null, null, null);
            
        Tag tag = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                tag = cursorToTag(cursor);
            }
            cursor.close();
        }
        return tag;
    }
    
    /**
     * 删除标签（软删除）
     */
    public void deleteByName(String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        // 软删除标签
        ContentValues tagValues = new ContentValues();
        tagValues.put("status", -1);
        tagValues.put("is_synced", false);
        // No status condition, so every row with this name, already deleted ones included, is set
        // to -1 and unsynced.
        db.update("tag", tagValues, "name = ?", new String[]{name});
        
    }
    
    /**
     * 修改标签名称
     */
    public void updateName(String oldName, String newName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put("name", newName);
        values.put("is_synced", false);
        // Renames every row with the old name, whatever its status, and queues it for sync.
        db.update("tag", values, "name = ?", new String[]{oldName});
        
    }
    
    /**
     * 更新标签信息
     */
    public void update(Tag tag) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", tag.getName());
        values.put("is_synced", tag.isSynced());
        values.put("last_used_date", tag.getLastUsedDate().getTime());
        values.put("use_count", tag.getUseCount());
        // Rewrites name, sync flag, last-used time and count by cloud_id, and leaves status as it
        // is.
        db.update("tag", values, "cloud_id = ?", new String[]{tag.getCloudID()});
    }

    /**
     * 更新标签使用次数
     */
    public void updateUseCount(String cloudID) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The increment happens inside SQL, so reading and writing the count is one statement. The
        // time is stored in epoch milliseconds, like insert does. is_synced is not touched here.
        db.execSQL("UPDATE tag SET use_count = use_count + 1, last_used_date = ? WHERE cloud_id = ?",
            new Object[]{new Date().getTime(), cloudID});
    }
    
    /**
     * 查询所有标签
     */
    public List<Tag> queryAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Tag> tags = new ArrayList<>();
        
        // Most used first; an empty table gives an empty list, never null.
        Cursor cursor = db.query("tag", null, "status = 0", null, null, null, "use_count DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Tag tag = cursorToTag(cursor);
                tags.add(tag);
            }
            cursor.close();
        }
        return tags;
    }
    
    /**
     * Cursor转Tag对象
     */
    private Tag cursorToTag(Cursor cursor) {
        Tag tag = new Tag();
        // Columns are found by name, which works because every caller of this method selects all
        // columns.
        tag.setCloudID(cursor.getString(cursor.getColumnIndex("cloud_id")));
        tag.setName(cursor.getString(cursor.getColumnIndex("name")));
        tag.setUseCount(cursor.getInt(cursor.getColumnIndex("use_count")));
        tag.setLastUsedDate(new Date(cursor.getLong(cursor.getColumnIndex("last_used_date"))));
        tag.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        tag.setSynced(cursor.getInt(cursor.getColumnIndex("is_synced")) == 1);
        return tag;
    }
    
    /**
     * 查询最常用的标签
     */
    public List<Tag> queryMostUsed(int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Tag> tags = new ArrayList<>();
        
        // No status condition, so rows with status -1 can appear. At most limit rows come back,
        // ordered by use_count descending.
        Cursor cursor = db.query("tag", null, null, null, null, null, 
            "use_count DESC", String.valueOf(limit));
            
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Status and sync flag are not read here, so those Tag fields keep whatever the
                // Tag constructor gives them.
                Tag tag = new Tag();
                tag.setCloudID(cursor.getString(cursor.getColumnIndex("cloud_id")));
                tag.setName(cursor.getString(cursor.getColumnIndex("name")));
                tag.setUseCount(cursor.getInt(cursor.getColumnIndex("use_count")));
                tag.setLastUsedDate(new Date(cursor.getLong(cursor.getColumnIndex("last_used_date"))));
                tags.add(tag);
            }
            cursor.close();
        }
        return tags;
    }
    
    /**
     * 查询最近使用的标签
     */
    public List<Tag> queryRecentUsed(int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Tag> tags = new ArrayList<>();
        
        // Same as queryMostUsed but newest first; with epoch milliseconds, a larger value is more
        // recent.
        Cursor cursor = db.query("tag", null, null, null, null, null, 
            "last_used_date DESC", String.valueOf(limit));
            
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Tag tag = new Tag();
                tag.setCloudID(cursor.getString(cursor.getColumnIndex("cloud_id")));
                tag.setName(cursor.getString(cursor.getColumnIndex("name")));
                tag.setUseCount(cursor.getInt(cursor.getColumnIndex("use_count")));
                tag.setLastUsedDate(new Date(cursor.getLong(cursor.getColumnIndex("last_used_date"))));
                tags.add(tag);
            }
            cursor.close();
        }
        return tags;
    }
    
    /**
     * 搜索标签
     */
    public List<Tag> searchTags(String keyword) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Tag> tags = new ArrayList<>();
        
        // The keyword is wrapped in % for a substring match, so "wor" matches "work" and
        // "password". Any % or _ inside the keyword acts as a wildcard, and rows of any status
        // match.
        Cursor cursor = db.query("tag", null, "name LIKE ?", 
            new String[]{"%" + keyword + "%"}, null, null, "use_count DESC");
            
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Tag tag = new Tag();
                tag.setCloudID(cursor.getString(cursor.getColumnIndex("cloud_id")));
                tag.setName(cursor.getString(cursor.getColumnIndex("name")));
                tag.setUseCount(cursor.getInt(cursor.getColumnIndex("use_count")));
                tag.setLastUsedDate(new Date(cursor.getLong(cursor.getColumnIndex("last_used_date"))));
                tags.add(tag);
            }
            cursor.close();
        }
        return tags;
    }

    /**
     * 获取未同步的标签
     */
    public List<Tag> getUnsyncedTags() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Tag> tags = new ArrayList<>();
        // Rows of every status come back, deleted ones with status -1 set by cursorToTag, so the
        // caller can tell deletions from edits.
        Cursor cursor = db.query("tag", null, "is_synced = 0", 
            null, null, null, null);
        
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Tag tag = cursorToTag(cursor);
                tags.add(tag);
            }
            cursor.close();
        }
        return tags;
    }

    /**
     * 标记标签为已同步
     */
    public void markAsSynced(String cloudID) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_synced", true);
        db.update("tag", values, "cloud_id = ?", new String[]{cloudID});
    }

    /**
     * No status filter, so a soft-deleted tag is still found by its cloud_id; returns null when
     * nothing matches.
     */
    public Tag queryByCloudId(String cloudId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("tag", null, "cloud_id = ?", 
            new String[]{cloudId}, null, null, null);
            
        Tag tag = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                tag = cursorToTag(cursor);
            }
            cursor.close();
        }
        return tag;
    }
    
    /**
     * 合并两个标签
     */
    public void mergeTags(String sourceTagName, String targetTagName) {
        // First soft-deletes every row named sourceTagName and queues it for sync. Then it adds
        // the count of diary_tags rows whose tag_name is the source to the target's use_count, so
        // 12 plus 3 links gives 15. The diary_tags rows are left unchanged.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        // 删除源标签
        db.execSQL("UPDATE tag SET status = -1, is_synced = 0 WHERE name = ?", new String[]{sourceTagName});
        
        // 更新目标标签的使用次数
        db.execSQL("UPDATE tag SET use_count = use_count + (SELECT COUNT(*) FROM diary_tags WHERE tag_name = ?), is_synced = 0 WHERE name = ?",
            new String[]{sourceTagName, targetTagName});
    }
}
