/*
 * Reads and writes diary entries in SQLite and keeps their tag links in diary_tags. Entries are
 * never removed: the delete paths set status to -1 and is_synced to 0, most reads keep only status
 * = 0, and getUnsyncedDiaries with markAsSynced works off is_synced whatever the status. Every
 * returned Diary passes through cursorToDiary, which runs one more query for its live tags.
 * create_date holds epoch milliseconds, and day windows are built with Calendar in the default
 * time zone on the Java side and with strftime 'localtime' in SQL.
 */
package com.welbero.mynotes.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.entity.Tag;
import com.welbero.mynotes.entity.TagInfo;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DiaryDao {
    private DatabaseHelper dbHelper;
    private Gson gson;
    /**
     * Built on the same helper; insert uses it to bump tag use counts, and mergeTags uses it to
     * look up the target tag's cloud id.
     */
    private TagDao tagDao;  // 标签DAO
    private SharedPreferences preferences;

    public DiaryDao(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.gson = new Gson();
        this.tagDao = new TagDao(dbHelper);  // 初始化标签DAO
        // Read only in getAllDiaries, whose sort order follows the show_time_desc flag.
        this.preferences = dbHelper.getContext().getSharedPreferences(	"settings", Context.MODE_PRIVATE);
    }

    /**
     * Writes the diary row and one diary_tags row per tag inside a single transaction. A repeated
     * cloud_id makes insertOrThrow throw on the primary key, so setTransactionSuccessful is
     * skipped and endTransaction rolls back the whole insert. A null create or update date throws
     * before anything is written.
     */
    public void insert(Diary diary) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("cloud_id", diary.getCloudID());
            values.put("content", diary.getContent());
            values.put("create_date", diary.getCreateDate().getTime());
            values.put("emoji", diary.getEmoji());
            // Images are stored as a JSON array; a null list becomes the text null, which
            // cursorToDiary reads back as a null list.
            values.put("images", gson.toJson(diary.getImages()));
            values.put("is_draft", diary.isDraft());
            values.put("lat", diary.getLat());
            values.put("location", diary.getLocation());
            values.put("lon", diary.getLon());
            values.put("star_rating", diary.getStarRating());
            values.put("title", diary.getTitle());
            values.put("update_date", diary.getUpdateDate().getTime());
            values.put("weather", diary.getWeather());
            values.put("status", diary.getStatus());
            values.put("is_synced", diary.getIsSynced());
            db.insertOrThrow("diary", null, values);
            
            // 插入日记后，处理标签关系
            if (diary.getTags() != null) {
                // The tag name is copied into the link row, so later lookups by name see the name
                // as it was here, and a tag listed twice yields two link rows.
                for (Tag tag : diary.getTags()) {
                    tagDao.updateUseCount(tag.getCloudID());
                    // 插入日记标签关联
					ContentValues v = new ContentValues();
					v.put("diary_cloud_id", diary.getCloudID());
					v.put("tag_cloud_id", tag.getCloudID());
					v.put("tag_name", tag.getName());
					db.insertOrThrow("diary_tags", null, v);
                }
            }
            
            
            // Must stay the last step in the try: any exception before it leaves the transaction
            // unmarked, and the finally block rolls it back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Soft delete: status -1 hides the entry from every status = 0 read, and is_synced 0 puts it
     * back into getUnsyncedDiaries so the deletion can be synced. Tag links stay, and an unknown
     * cloud id updates no row.
     */
    public void delete(String cloudId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", -1);
        values.put("is_synced", 0);
        db.update("diary", values, "cloud_id = ?", new String[]{cloudId});
    }


	public void deleteByDateAndTitle(Date date, String title)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Builds the local-day window from 00:00:00.000 to 23:59:59.999 around date. For example,
        // a date at 15:30 gives that day's midnight as the start and the last millisecond before
        // the next midnight as the end.
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(date);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        long startTime = startCal.getTimeInMillis();

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(date);
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 999);
        long endTime = endCal.getTimeInMillis();

        // ContentValues 用于更新字段
        ContentValues values = new ContentValues();
        values.put("status", -1);  // 标记状态为已删除
        values.put("is_synced", 0);               // 标记需要同步
        // 构造 WHERE 子句：日期范围 + 标题
        String whereClause = "create_date BETWEEN ? AND ? AND title = ?";
        // Marks every row with this exact title created that day, however many match. The bounds
        // are bound as strings, which SQLite converts to numbers when comparing against the
        // INTEGER column, and BETWEEN includes both ends.
        String[] whereArgs = new String[]{
            String.valueOf(startTime),
            String.valueOf(endTime),
            title
        };

        // 执行更新
        db.update("diary", values, whereClause, whereArgs);

	
	}
	
	
	
	
	
    /**
     * Rewrites all editable columns but leaves cloud_id and create_date as stored. Tags are
     * replaced as a set inside one transaction: all old links for the diary are deleted and the
     * current list is inserted, so a null tag list leaves the diary with no links. Tag use counts
     * are left as they are.
     */
    public void update(Diary diary) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("content", diary.getContent());
            values.put("emoji", diary.getEmoji());
            values.put("images", gson.toJson(diary.getImages()));
            values.put("is_draft", diary.isDraft());
            values.put("lat", diary.getLat());
            values.put("location", diary.getLocation());
            values.put("lon", diary.getLon());
            values.put("star_rating", diary.getStarRating());
            values.put("title", diary.getTitle());
            values.put("update_date", diary.getUpdateDate().getTime());
            values.put("weather", diary.getWeather());
            values.put("status", diary.getStatus());
            values.put("is_synced", diary.getIsSynced());

            db.update("diary", values, "cloud_id = ?", new String[]{diary.getCloudID()});
            
			// 更新日记后，处理标签关系
			
			// 先删除旧的标签关联
			db.delete("diary_tags", "diary_cloud_id = ?", new String[]{diary.getCloudID()});

			// 再添加新的标签关联
			if (diary.getTags() != null) {
				for (Tag tag : diary.getTags()) {
					
					ContentValues v = new ContentValues();
					v.put("diary_cloud_id", diary.getCloudID());
					v.put("tag_cloud_id", tag.getCloudID());
					v.put("tag_name", tag.getName());
					db.insertOrThrow("diary_tags", null, v);
                }
            }
            
            
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Uses the same local-day window as deleteByDateAndTitle and returns live entries only, newest
     * first.
     */
    public List<Diary> queryByDate(Date date) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Diary> diaries = new ArrayList<>();

        Calendar startCal = Calendar.getInstance();
        startCal.setTime(date);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        long startTime = startCal.getTimeInMillis();

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(date);
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 999);
        long endTime = endCal.getTimeInMillis();

        Cursor cursor = db.query(
                DatabaseHelper.TABLE_DIARY,
                null,
                "create_date BETWEEN ? AND ? AND status = 0",
                new String[]{String.valueOf(startTime), String.valueOf(endTime)},
                null,
                null,
                "create_date DESC"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Diary diary = cursorToDiary(cursor);
                diaries.add(diary);
            }
            cursor.close();
        }
        return diaries;
    }

    /**
     * Has no status filter, so a soft-deleted entry is still returned; returns null when no row
     * matches.
     */
    public Diary queryByCloudId(String cloudId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Diary diary = null;

        Cursor cursor = db.query(
                DatabaseHelper.TABLE_DIARY,
                null,
                "cloud_id = ?",
                new String[]{cloudId},
                null,
                null,
                null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                diary = cursorToDiary(cursor);
            }
            cursor.close();
        }
        return diary;
    }

    // 根据标签cloudId查询日记
    public List<Diary> queryByTag(String tagCloudId) {
        // Because of the inner join on the link table, a diary linked twice to the tag comes back
        // twice; soft-deleted diaries are filtered out through d.status.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Diary> diaries = new ArrayList<>();

        String query = "SELECT d.* FROM diary d " +
                "INNER JOIN diary_tags dt ON d.cloud_id = dt.diary_cloud_id " +
                "WHERE dt.tag_cloud_id = ? AND d.status = 0 " +
                "ORDER BY d.create_date DESC";

        Cursor cursor = db.rawQuery(query, new String[]{tagCloudId});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Diary diary = cursorToDiary(cursor);
                diaries.add(diary);
            }
            cursor.close();
        }
        return diaries;
    }

    // 根据标签名称查询日记
    public List<Diary> queryByTagName(String tagName) {
        // Matches the name copied into diary_tags, not tag.name, so its results follow what
        // renameTag and mergeTags wrote there.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Diary> diaries = new ArrayList<>();

        String query = "SELECT d.* FROM diary d " +
                "INNER JOIN diary_tags dt ON d.cloud_id = dt.diary_cloud_id " +
                "WHERE dt.tag_name = ? AND d.status = 0 " +
                "ORDER BY d.create_date DESC";

        Cursor cursor = db.rawQuery(query, new String[]{tagName});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Diary diary = cursorToDiary(cursor);
                diaries.add(diary);
            }
            cursor.close();
        }
        return diaries;
    }

    /**
     * Maps one row by column name, so it works for plain table queries and for SELECT d.* joins
     * alike. It runs a further query per row for tags, so a list of N diaries costs N + 1 queries.
     */
    private Diary cursorToDiary(Cursor cursor) {
        Diary diary = new Diary();

        diary.setCloudID(cursor.getString(cursor.getColumnIndex("cloud_id")));
        diary.setContent(cursor.getString(cursor.getColumnIndex("content")));
        diary.setCreateDate(new Date(cursor.getLong(cursor.getColumnIndex("create_date"))));
        diary.setEmoji(cursor.getString(cursor.getColumnIndex("emoji")));
        // Parsed into a raw List, so elements take Gson's default types; stored text null gives a
        // null list.
        diary.setImages(gson.fromJson(cursor.getString(cursor.getColumnIndex("images")), List.class));
        diary.setDraft(cursor.getInt(cursor.getColumnIndex("is_draft")));
        // lat and lon are TEXT columns but are read through getDouble: a stored 39.90 comes back
        // as 39.9, and a null column comes back as 0.0.
        diary.setLat(String.valueOf(cursor.getDouble(cursor.getColumnIndex("lat"))));
        diary.setLocation(cursor.getString(cursor.getColumnIndex("location")));
        diary.setLon(String.valueOf(cursor.getDouble(cursor.getColumnIndex("lon"))));
        diary.setStarRating(cursor.getInt(cursor.getColumnIndex("star_rating")));
        diary.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        diary.setUpdateDate(new Date(cursor.getLong(cursor.getColumnIndex("update_date"))));
        diary.setWeather(cursor.getString(cursor.getColumnIndex("weather")));
        diary.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        diary.setSynced(cursor.getInt(cursor.getColumnIndex("is_synced")));
        // 读取日记时，同时获取其标签
        diary.setTags(getTagsForDiary(diary.getCloudID()));

        return diary;
    }

    /**
     * Returns only tags whose own row is live (status 0), most used first; a link whose
     * tag_cloud_id has no tag row is dropped by the inner join.
     */
    private List<Tag> getTagsForDiary(String diaryCloudId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Tag> tags = new ArrayList<>();

        String query = "SELECT t.* FROM tag t " +
                "INNER JOIN diary_tags dt ON t.cloud_id = dt.tag_cloud_id " +
                "WHERE dt.diary_cloud_id = ? AND t.status = 0 " +
                "ORDER BY t.use_count DESC";

        Cursor cursor = db.rawQuery(query, new String[]{diaryCloudId});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Tag tag = new Tag();
                tag.setCloudID(cursor.getString(cursor.getColumnIndex("cloud_id")));
                tag.setName(cursor.getString(cursor.getColumnIndex("name")));
                tag.setUseCount(cursor.getInt(cursor.getColumnIndex("use_count")));
                // A null last_used_date reads as 0 and becomes the epoch.
                tag.setLastUsedDate(new Date(cursor.getLong(cursor.getColumnIndex("last_used_date"))));
                tags.add(tag);
            }
            cursor.close();
        }
        return tags;
    }

    /**
     * Has no status filter, so soft-deleted entries come back too, which carries deletions to the
     * sync side. Rows come in no set order.
     */
    public List<Diary> getUnsyncedDiaries() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Diary> diaries = new ArrayList<>();
        Cursor cursor = db.query(
                DatabaseHelper.TABLE_DIARY,
                null,
                "is_synced = 0",
                null, null, null, null
        );
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Diary diary = cursorToDiary(cursor);
                diaries.add(diary);
            }
            cursor.close();
        }
        return diaries;
    }

    /**
     * Changes only is_synced, so a soft-deleted entry keeps status -1 afterwards.
     */
    public void markAsSynced(String cloudId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_synced", 1);
        db.update("diary", values, "cloud_id = ?", new String[]{cloudId});
    }

    // 获取有日记的日期列表
	public List<LocalDate> getAllDiaryDates()
	{
        // Returns one LocalDate per calendar day that has a live entry, in no set order.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<LocalDate> dates = new ArrayList<>();

        Cursor cursor = null;
        try {
			
			// create_date/1000 is integer division, so milliseconds drop before strftime turns the
			// seconds into a local yyyy-MM-dd string, the form LocalDate.parse reads. A null
			// create_date yields null, which the loop skips.
			String sql = "SELECT DISTINCT strftime('%Y-%m-%d', create_date/1000,	'unixepoch', 'localtime') as diary_date " + // 将毫秒转换为秒
				"FROM " + DatabaseHelper.TABLE_DIARY + " " +
				"WHERE status = 0"; // 只查询未删除的日记
			
			cursor = db.rawQuery(sql, null);

            while (cursor.moveToNext()) {
				int dateIndex = cursor.getColumnIndex("diary_date");
				String dateStr = cursor.getString(dateIndex);

				if (dateStr != null) {
                    LocalDate date = LocalDate.parse(dateStr);
                    dates.add(date);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return dates;
    }
    // 获取所有日记
    public List<Diary> getAllDiaries()
    {
        // Returns live entries only; when the show_time_desc preference is unset or false, the
        // oldest come first.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Diary> diaries = new ArrayList<>();

        Cursor cursor = db.query(
                DatabaseHelper.TABLE_DIARY,
                null,
                "status = 0",
                null,null,null,
                (preferences.getBoolean("show_time_desc", false) == true) ? "create_date DESC" : "create_date ASC"
        );

        if (cursor != null)
        {
            while (cursor.moveToNext()) {
                Diary diary = cursorToDiary(cursor);
                diaries.add(diary);
            }
            cursor.close();
        }
        return diaries;
    }

    // 按日期查询方法
    public List<Diary> getDiariesByDate(LocalDate date) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Diary> diaries = new ArrayList<>();

        // 转换为时间戳边界
        Calendar startCal = Calendar.getInstance();
        // Calendar months start at 0 while LocalDate months start at 1, hence the minus one: month
        // value 3 becomes Calendar month 2, March. This set call keeps the current millisecond, so
        // the next line clears it.
        startCal.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), 0, 0, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        long startTime = startCal.getTimeInMillis();

        Calendar endCal = Calendar.getInstance();
        // The end bound is 23:59:59.999 of the same day, so the inclusive window covers the whole
        // local day.
        endCal.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), 23, 59, 59);
        endCal.set(Calendar.MILLISECOND, 999);
        long endTime = endCal.getTimeInMillis();

        Cursor cursor = db.query(
                DatabaseHelper.TABLE_DIARY,
                null,
                "create_date BETWEEN ? AND ? AND status = 0", // 0=正常状态
                new String[]{String.valueOf(startTime), String.valueOf(endTime)},
                null,
                null,
                "create_date DESC"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Diary diary = cursorToDiary(cursor);
                diaries.add(diary);
            }
            cursor.close();
        }
        return diaries;
    }

    // 日历专用查询方法
    public List<Diary> getDiariesByMonthAndDay(int month, int day) {
        // Matches a month and day in any year, and month runs 1 to 12.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Diary> diaries = new ArrayList<>();

        String query = "SELECT * FROM diary WHERE " +
                "strftime('%m', create_date/1000, 'unixepoch', 'localtime') = ? AND " +
                "strftime('%d', create_date/1000, 'unixepoch', 'localtime') = ? AND " +
                "status = 0 ORDER BY create_date DESC";

        // strftime %m and %d give two-digit text, so the arguments are zero-padded: month 3 is
        // compared as 03.
        Cursor cursor = db.rawQuery(query, new String[]{
                String.format("%02d", month),
                String.format("%02d", day)
        });

        // rawQuery returns a cursor rather than null, so there is no null check, and moveToFirst
        // is false on an empty result.
        if (cursor.moveToFirst()) {
            do {
                Diary diary = cursorToDiary(cursor);
                diaries.add(diary);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return diaries;
    }

    // 计算指定月份的日记数
    public int getDiaryCountForMonth(YearMonth month)
	{
		int result = 0;
		
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // LocalDate.toString gives yyyy-MM-dd, the same format as the strftime text, so the text
        // BETWEEN compares chronologically. For February of a leap year the bounds are day 1 and
        // day 29.
        LocalDate startDate = month.atDay(1);
        LocalDate endDate = month.atEndOfMonth();

        String query = "SELECT COUNT(*) FROM " + DatabaseHelper.TABLE_DIARY + " " +
                "WHERE strftime('%Y-%m-%d', datetime(create_date/1000, 'unixepoch', 'localtime')) " +
                "BETWEEN ? AND ? AND status = 0";

		try (Cursor cursor = db.rawQuery(query, new String[]{startDate.toString(), endDate.toString()}))
		{
            // 没有结果时返回 0
            if (!cursor.moveToFirst()) {
                return 0;
            }

            // 使用列索引代替列名
            int columnIndex = 0;
            // COUNT(*) yields one row even when nothing matches, so a month without entries
            // normally reads 0 here rather than through the early return. Try-with-resources
            // closes the cursor on either path.
            result = cursor.getInt(columnIndex);
        }

        return result;
    }



    // 添加标签
    public void addTagToDiary(String diaryId, String tag, String tagCloudId)
	{
        // Adds a single link outside any transaction and without touching use counts. db.insert
        // reports failure as -1 rather than throwing, and an existing identical link is not
        // checked.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("diary_cloud_id", diaryId);
        values.put("tag_name", tag);
		values.put("tag_cloud_id", tagCloudId);
        db.insert(DatabaseHelper.TABLE_DIARY_TAGS, null, values);
    }

    // 获取日记标签
    public List<String> getDiaryTags(String diaryId) {
        // Reads names straight from the link rows, in no set order and whatever the status of the
        // diary or tag, so duplicate links give repeated names. Index 0 is tag_name, the only
        // selected column.
        List<String> tags = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sql = "SELECT tag_name FROM " + DatabaseHelper.TABLE_DIARY_TAGS +
			" WHERE diary_cloud_id = ?";
		try (Cursor cursor = db.rawQuery(sql, new String[]{diaryId})) {
            while (cursor.moveToNext()) {
                tags.add(cursor.getString(0));
            }
        }
        return tags;
    }

    // 标签管理相关方法
    // 获取所有标签及关联数量
    public List<TagInfo> getAllTagsWithCount()
	{
        List<TagInfo> tagInfos = new ArrayList<>();

        // Every live tag, also one without diaries. COUNT DISTINCT counts a live diary once even
        // when it is linked twice under one name; soft-deleted diaries don't count.
        String countQuery =
            "SELECT t.name, COUNT(DISTINCT d.cloud_id) as count " +
            "FROM tag t LEFT JOIN " + DatabaseHelper.TABLE_DIARY_TAGS + " dt ON dt.tag_name = t.name" +
            " LEFT JOIN " + DatabaseHelper.TABLE_DIARY + " d ON d.cloud_id = dt.diary_cloud_id AND d.status = 0" +
            " WHERE t.status = 0" +
            " GROUP BY t.name" +
            " ORDER BY count DESC";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try (Cursor cursor = db.rawQuery(countQuery, null)) {
            while (cursor.moveToNext())
			{
				// Positions follow the SELECT list: 0 is t.name and 1 is the count. Since tag.name
				// is UNIQUE, grouping by it gives one TagInfo per live tag.
				String tag = cursor.getString(0);
				int count = cursor.getInt(1);
				tagInfos.add(new TagInfo(tag, count));
			}
        }
        return tagInfos;
    }

    // 删除标签
    public void deleteTag(String tagName) {
        // Removes the tag row outright rather than through status, then removes every link
        // carrying the name, across all diaries including soft-deleted ones.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // 从tag表中删除标签
        db.delete("tag", "name =?", new String[]{tagName});

        // 从diary_tags表中删除标签关联
        db.delete(DatabaseHelper.TABLE_DIARY_TAGS,
				  "tag_name = ?", new String[]{tagName});
    }

    // 重命名标签
    public void renameTag(String oldName, String newName) {
        // Only the name copied into link rows changes; tag_cloud_id and the tag table row keep
        // their old values.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // 更新diary_tags表中的标签名
        ContentValues values = new ContentValues();
        values.put("tag_name", newName);
        db.update(DatabaseHelper.TABLE_DIARY_TAGS, values, "tag_name = ?", new String[]{oldName});

    }

    // 合并两个标签时：
    public void mergeTags(String oldTagName, String newTagName)
	{
        // The target tag must exist: if tagDao.queryByName yields null, getCloudID throws before
        // any write and the transaction rolls back. The old tag's own row in the tag table is not
        // removed.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // 1. 更新关联表中的标签名
            ContentValues values = new ContentValues();
            values.put("tag_name", newTagName);
            values.put("tag_cloud_id", tagDao.queryByName(newTagName).getCloudID());
            db.update(DatabaseHelper.TABLE_DIARY_TAGS, values, "tag_name = ?",
				new String[]{oldTagName});
            // 2. 删除可能产生的重复记录（每篇日记只保留一条）
            String deleteDuplicateQuery =
                "DELETE FROM " + DatabaseHelper.TABLE_DIARY_TAGS +
                " WHERE tag_name = ?" +
                " AND id NOT IN (" +
                "   SELECT MIN(id)" +
                "   FROM " + DatabaseHelper.TABLE_DIARY_TAGS +
                "   WHERE tag_name = ?" +
                "   GROUP BY diary_cloud_id" +
                ")";

			// After the rename, a diary linked under both names holds two links named newTagName,
			// and this keeps the lowest id per diary. For example, links id 5 (old) and id 9 (new)
			// on one diary both become new, MIN(id) is 5, and id 9 is deleted.
			db.execSQL(deleteDuplicateQuery, new String[]{newTagName, newTagName});


            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    // 全文检索
    public List<Diary> searchDiaries(String keyword)
	{
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Diary> diaries = new ArrayList<>();

        String query = "SELECT * FROM " + DatabaseHelper.TABLE_DIARY +
            " WHERE status = 0 AND (title LIKE ? OR content LIKE ?)" +
            " ORDER BY create_date DESC";

		// Wraps the keyword for a substring match, so % and _ inside it act as wildcards, and
		// SQLite LIKE ignores ASCII case. An empty keyword matches every live entry with a
		// non-null title or content, and a null keyword becomes the text null.
		String likeKeyword = "%" + keyword + "%";
		Cursor cursor = db.rawQuery(query, new String[]{likeKeyword, likeKeyword});

        if (cursor != null)
		{
            while (cursor.moveToNext())
			{
                Diary diary = cursorToDiary(cursor);
                diaries.add(diary);
            }
            cursor.close();
        }
        return diaries;
    }

    // 日期范围查询
    public List<Diary> getDiariesBetweenDates(Date startDate, Date endDate)
	{
        // The bounds are exact millisecond instants, inclusive and not rounded to days; a start
        // later than the end returns an empty list.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Diary> diaries = new ArrayList<>();

        Cursor cursor = db.query(
			DatabaseHelper.TABLE_DIARY,
			null,
			"create_date BETWEEN ? AND ? AND status = 0",
			new String[]{String.valueOf(startDate.getTime()), String.valueOf(endDate.getTime())},
			null,
			null,
			"create_date DESC"
        );

        if (cursor != null)
		{
            while (cursor.moveToNext())
			{
                Diary diary = cursorToDiary(cursor);
                diaries.add(diary);
            }
            cursor.close();
        }
        return diaries;
    }

    // 根据云ID获取日记
    public Diary getDiaryByCloudId(String cloudId)
	{
        // Works the same way as queryByCloudId: no status filter, and null when nothing matches.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Diary diary = null;

        Cursor cursor = db.query(
			DatabaseHelper.TABLE_DIARY,
			null,
			"cloud_id = ?",
			new String[]{cloudId},
			null,
			null,
			null
        );

        if (cursor != null)
		{
            if (cursor.moveToFirst())
			{
                diary = cursorToDiary(cursor);
            }
            cursor.close();
        }
        return diary;
    }

    // 根据标题和日期获取日记
    public Diary getDiaryByTitleAndDate(String title, Date date)
	{
		// Needs an exact millisecond match on create_date and an exact title, and status is not
		// checked. If several rows match, the first one the cursor yields is returned.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Diary diary = null;

		String query = "SELECT * FROM diary WHERE title = ? AND create_date = ?";
		// create_date 以毫秒时间戳存储
		String dateStr = String.valueOf(date.getTime());

		Cursor cursor = db.rawQuery(query, new String[]{title, dateStr});

		if (cursor != null)
		{
            if (cursor.moveToFirst())
			{
				diary = cursorToDiary(cursor);
            }
            cursor.close();
        }

		return diary;
	}
}
