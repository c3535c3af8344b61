package com.welbero.mynotes.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.db.TagDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.entity.Tag;
import com.welbero.mynotes.manager.ImageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportUtil {

    /**
     * Reads a ZIP written by ExportUtil (diaries.json plus images/) and appends its diaries.
     * Diaries whose cloud id is already stored are skipped. Returns false when the file cannot be
     * read.
     */
    public static boolean importDiaries(Context context, Uri uri, DiaryDao diaryDao) {
        File tempDir = new File(context.getCacheDir(), "diary_import");
        try {
            if (tempDir.exists()) {
                FileUtils.deleteDirectory(tempDir);
            }
            tempDir.mkdirs();

            // 解压到临时目录
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                ZipUtil.unzip(is, tempDir);
            }

            File jsonFile = new File(tempDir, "diaries.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(jsonFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, read);
                }
            }
            JSONArray jsonArray = new JSONArray(bos.toString("UTF-8"));

            TagDao tagDao = new TagDao(new DatabaseHelper(context));
            File imageDir = ImageManager.getInstance(context).getCacheDir();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject diaryJson = jsonArray.getJSONObject(i);

                // 已存在的日记保持不变
                String cloudId = diaryJson.optString("cloudID", null);
                if (cloudId == null) {
                    cloudId = UUID.randomUUID().toString();
                } else if (diaryDao.queryByCloudId(cloudId) != null) {
                    continue;
                }

                Diary diary = new Diary();
                diary.setCloudID(cloudId);
                diary.setCreateDate(sdf.parse(diaryJson.getString("date")));
                diary.setUpdateDate(sdf.parse(diaryJson.getString("updateDate")));
                diary.setContent(diaryJson.optString("content", null));
                diary.setTitle(diaryJson.optString("title", null));
                diary.setWeather(diaryJson.optString("weather", null));
                diary.setLocation(diaryJson.optString("location", null));
                diary.setLat(diaryJson.optString("lat", null));
                diary.setLon(diaryJson.optString("lon", null));
                diary.setEmoji(diaryJson.optString("emoji", null));
                diary.setStatus(diaryJson.optInt("status", 0));
                diary.setDraft(diaryJson.optInt("isDraft", 0));
                diary.setStarRating(diaryJson.optInt("starRating", 0));
                // 导入的日记和新建的标签一样待上传
                diary.setSynced(0);

                // 标签：按名称查找，不存在则新建
                List<Tag> tags = new ArrayList<>();
                JSONArray tagsArray = diaryJson.optJSONArray("tags");
                if (tagsArray != null) {
                    for (int j = 0; j < tagsArray.length(); j++) {
                        String name = tagsArray.getString(j);
                        Tag tag = tagDao.queryByName(name);
                        if (tag == null) {
                            tag = new Tag();
                            tag.setCloudID(UUID.randomUUID().toString());
                            tag.setName(name);
                            tag.setUseCount(0);
                            tag.setLastUsedDate(new Date());
                            tag.setStatus(0);
                            tag.setSynced(false);
                            tagDao.insert(tag);
                        }
                        tags.add(tag);
                    }
                }
                diary.setTags(tags);

                // 图片：./images/<name> 复制到ImageManager目录
                List<String> images = new ArrayList<>();
                JSONArray imagesArray = diaryJson.optJSONArray("images");
                if (imagesArray != null) {
                    for (int j = 0; j < imagesArray.length(); j++) {
                        File source = new File(tempDir, imagesArray.getString(j));
                        if (source.exists()) {
                            File target = new File(imageDir, source.getName());
                            FileUtils.copyFile(source, target);
                            images.add(target.getAbsolutePath());
                        }
                    }
                }
                diary.setImages(images);

                diaryDao.insert(diary);
            }
            return true;
        } catch (Exception e) {
            Log.e("ImportUtil", "Import failed", e);
            return false;
        } finally {
            FileUtils.deleteDirectory(tempDir);
        }
    }
}
