/*
 * Keeps local tags and diaries in step with a server through a periodic two-way sync. getInstance
 * returns one shared manager and lazily builds the database helper and both DAOs. startSync
 * records the user, device and context, persists the enabled flag and schedules a task on the main
 * looper every five minutes. Each performSync run moves to a background thread, sends unsynced
 * tags and diaries (uploading diary images first) in one request, and then upserts what the server
 * returns, posting CloudSyncEvent progress over EventBus. stopSync clears the flag and every
 * pending callback.
 */
package com.welbero.mynotes.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.db.TagDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.entity.Tag;
import com.welbero.mynotes.event.CloudSyncEvent;
import com.welbero.mynotes.network.ApiService;
import com.welbero.mynotes.utils.ImageUploadUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSyncManager {
    private static CloudSyncManager instance;
    private Context context;
    private String userId;
    private String deviceId;
    /**
     * The scheduled runnable reads this flag each time it fires; once it is false, the chain stops
     * re-posting itself.
     */
    private boolean isSyncEnabled;
    /**
     * 5 × 60 × 1000 = 300,000 ms, used both for the first delay and for every repeat.
     */
    private static final long SYNC_INTERVAL = 5 * 60 * 1000; // 5 minutes in milliseconds
    private Handler syncHandler;
    private DatabaseHelper databaseHelper;
    private TagDao tagDao;
    private DiaryDao diaryDao;

    private CloudSyncManager() {
        // The handler is bound to the main looper, so the scheduled runnable runs on the UI
        // thread, and performSync leaves it for network and database work.
        syncHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked creation under the class lock gives one manager. The DAO fields are filled
     * only while null, so a context passed on a later call does not replace the database helper.
     */
    public static CloudSyncManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CloudSyncManager.class) {
                if (instance == null) {
                    instance = new CloudSyncManager();
                }
            }
        }
        if (instance.databaseHelper == null) {
            instance.databaseHelper = new DatabaseHelper(context);
        }
        if (instance.tagDao == null) {
            instance.tagDao = new TagDao(instance.databaseHelper);
        }
        if (instance.diaryDao == null) {
            instance.diaryDao = new DiaryDao(instance.databaseHelper);
        }
        return instance;
    }

    /**
     * This must run before any sync, because context, userId and deviceId are set only here, and
     * performSync and the image download step read them.
     */
    public void startSync(Context context) {
        this.context = context;
        this.userId = UserManager.getInstance(context).getUserId();
        this.deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        this.isSyncEnabled = true;

        // 保存同步状态到SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("cloud_sync_enabled", true).apply();

        // Each call posts a new chain, so calling startSync twice without stopSync leaves two
        // chains running.
        scheduleSyncTask();
    }

    public void stopSync(Context context) {
        this.isSyncEnabled = false;
        // 保存同步状态到SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("cloud_sync_enabled", false).apply();
        // Passing null removes every callback and message on this handler, including a runnable
        // already waiting to re-post.
        syncHandler.removeCallbacksAndMessages(null);
    }

    public void scheduleSyncTask() {
        // The first sync happens one interval after scheduling, not immediately.
        syncHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isSyncEnabled) {
                    performSync();
                    // 重新调度下一次同步任务
                    syncHandler.postDelayed(this, SYNC_INTERVAL);
                }
            }
        }, SYNC_INTERVAL);
    }

    public void performSync() {
        // A new thread is started on every call, since each step below is network or database
        // work.
        new Thread(() -> {
            try {
                // Events go out in a fixed order: start, upload (only when something is pending),
                // download, complete. Any exception replaces the remaining events with a single
                // failure event.
                EventBus.getDefault().post(new CloudSyncEvent(true, "开始同步...", CloudSyncEvent.SyncType.UPLOAD));
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("device_id", deviceId);

                // 获取未同步的标签和日记
                List<Tag> unsyncedTags = tagDao.getUnsyncedTags();
                List<Diary> unsyncedDiaries = diaryDao.getUnsyncedDiaries();
                Log.d("TAG", "unsyncedTags: " + unsyncedTags.size());
                Log.d("TAG", "unsyncedDiaries: " + unsyncedDiaries.size());

                // 只在有未同步数据时添加对应字段
                if (!unsyncedTags.isEmpty()) {
                    requestBody.put("tags", convertTagsToJson(unsyncedTags));
                }
                if (!unsyncedDiaries.isEmpty()) {
                    requestBody.put("diaries", convertDiariesToJson(unsyncedDiaries));
                }
                Log.e("TAG", "performSync: " + requestBody.toString());

                // 只在有实际本地更改要上传时发送UPLOAD事件
                if (!unsyncedTags.isEmpty() || !unsyncedDiaries.isEmpty()) {
                    EventBus.getDefault().post(new CloudSyncEvent(true, "正在上传本地更改...", CloudSyncEvent.SyncType.UPLOAD));
                }

                // 发送请求到服务器
                String response = ApiService.syncData(requestBody.toString());
                JSONObject jsonResponse = new JSONObject(response);
                Log.d("TAG", "jsonResponse: " + jsonResponse.toString());

                // 收到服务器数据后发送DOWNLOAD事件
                EventBus.getDefault().post(new CloudSyncEvent(true, "正在下载远程更改...", CloudSyncEvent.SyncType.DOWNLOAD));
                // Server changes are written locally before the complete event is posted.
                updateLocalData(jsonResponse);

                EventBus.getDefault().post(new CloudSyncEvent(true, "同步完成", CloudSyncEvent.SyncType.COMPLETE));

                List<Diary> diaries = diaryDao.getAllDiaries();
                for (int i = 0; i < diaries.size(); i++) {
                    Diary diary = diaries.get(i);
                    Log.d("TAG", "performSync==title==: " + diary.getTitle() + " 上传状态== " + diary.getIsSynced());
                }

            } catch (Exception e) {
                // The failure event uses the two-argument constructor and carries the exception
                // message.
                EventBus.getDefault().post(new CloudSyncEvent(false, "同步失败: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Each tag is serialised with snake_case keys; dates go through formatDate, whose pattern
     * parseDate reads back.
     */
    private JSONArray convertTagsToJson(List<Tag> tags) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Tag tag : tags) {
            JSONObject tagJson = new JSONObject();
            tagJson.put("name", tag.getName());
            tagJson.put("last_used_date", formatDate(tag.getLastUsedDate()));
            tagJson.put("use_count", tag.getUseCount());
            tagJson.put("status", tag.getStatus());
            tagJson.put("is_synced", tag.isSynced());
            tagJson.put("cloud_id", tag.getCloudID());
            jsonArray.put(tagJson);
        }
        return jsonArray;
    }

    private String formatDate(Date date) {
        // A new formatter is created per call so that no SimpleDateFormat instance, which is not
        // thread-safe, is shared across sync threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    private JSONArray convertDiariesToJson(List<Diary> diaries) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Diary diary : diaries) {
            JSONObject diaryJson = new JSONObject();
            diaryJson.put("title", diary.getTitle());
            diaryJson.put("content", diary.getContent());
            diaryJson.put("emoji", diary.getEmoji());
            diaryJson.put("location", diary.getLocation());
            diaryJson.put("weather", diary.getWeather());
            diaryJson.put("lat", diary.getLat());
            diaryJson.put("lon", diary.getLon());
            diaryJson.put("star_rating", diary.getStarRating());
            diaryJson.put("is_draft", diary.isDraft());
            diaryJson.put("create_date", formatDate(diary.getCreateDate()));
            diaryJson.put("update_date", formatDate(diary.getUpdateDate()));
            diaryJson.put("cloud_id", diary.getCloudID());
            diaryJson.put("status", diary.getStatus());
            diaryJson.put("isSynced", diary.getIsSynced());

            // 添加标签云ID列表
            JSONArray tagCloudIds = new JSONArray();
            // Tags are sent as their cloud ids, and tags without one are left out.
            for (Tag tag : diary.getTags()) {
                if (tag.getCloudID() != null) {
                    tagCloudIds.put(tag.getCloudID());
                }
            }
            diaryJson.put("tags", tagCloudIds);

            // 添加图片云路径列表
            JSONArray images = new JSONArray();
            // Images are uploaded one by one, synchronously, while the request is being built.
            // Blank paths and uploads returning null are dropped, so a diary with three paths
            // where one upload fails sends two.
            for (String imagePath : diary.getImages()) {
                if (!TextUtils.isEmpty(imagePath)) {
                    String cloudPath = ImageUploadUtil.uploadImage(imagePath);
                    if (cloudPath != null) {
                        JSONObject imageJson = new JSONObject();
                        imageJson.put("path", cloudPath);
                        images.put(imageJson);
                    }
                }
            }
            diaryJson.put("images", images);
            jsonArray.put(diaryJson);
        }
        return jsonArray;
    }

    /**
     * Upserts by cloud_id: a missing row is inserted, an existing one is overwritten, and every
     * written row is marked synced. Tags are handled before diaries because diary tag ids are
     * resolved through tagDao, so tags from the same response must already be stored.
     */
    private void updateLocalData(JSONObject jsonResponse) throws JSONException {
        // Update tags
        if (jsonResponse.has("tags")) {
            Log.d("TAG", "updateLocalData: 有标签");
            JSONArray tagsArray = jsonResponse.getJSONArray("tags");
            for (int i = 0; i < tagsArray.length(); i++) {
                JSONObject tagJson = tagsArray.getJSONObject(i);
                // getString throws when the field is absent, which aborts the remaining items and
                // surfaces as the failure event.
                String cloudId = tagJson.getString("cloud_id");
                Tag existingTag = tagDao.queryByCloudId(cloudId);
                if (existingTag == null) {
                    // 标签不存在，插入新标签
                    Tag newTag = new Tag();
                    newTag.setName(tagJson.getString("name"));
                    newTag.setCloudID(cloudId);
                    newTag.setLastUsedDate(parseDate(tagJson.getString("last_used_date")));
                    newTag.setUseCount(tagJson.getInt("use_count"));
                    newTag.setStatus(tagJson.getInt("status"));
                    newTag.setSynced(true);
                    tagDao.insert(newTag);
                    Log.e("TAG", "插入标签==: " + newTag.getName());
                } else {
                    // 标签已存在，更新现有标签
                    existingTag.setName(tagJson.getString("name"));
                    existingTag.setLastUsedDate(parseDate(tagJson.getString("last_used_date")));
                    existingTag.setUseCount(tagJson.getInt("use_count"));
                    existingTag.setStatus(tagJson.getInt("status"));
                    existingTag.setSynced(true);
                    tagDao.update(existingTag);
                    Log.e("TAG", "更新标签==: " + existingTag.getName());
                }
            }
        }

        // Update diaries
        if (jsonResponse.has("diaries")) {
            Log.d("TAG", "updateLocalData: 有日记");
            JSONArray diariesArray = jsonResponse.getJSONArray("diaries");
            for (int i = 0; i < diariesArray.length(); i++) {
                JSONObject diaryJson = diariesArray.getJSONObject(i);
                String cloudId = diaryJson.getString("cloud_id");
                Diary existingDiary = diaryDao.queryByCloudId(cloudId);
                if (existingDiary == null) {
                    // 日记不存在，插入新日记
                    Diary newDiary = new Diary();
                    updateDiaryFromJson(newDiary, diaryJson, true);
                    diaryDao.insert(newDiary);
                    Log.e("TAG", "插入日记==: " + newDiary.getTitle());
                } else {
                    // 日记已存在，更新现有日记
                    updateDiaryFromJson(existingDiary, diaryJson, false);
                    diaryDao.update(existingDiary);
                    Log.e("TAG", "更新日记==: " + existingDiary.getTitle());
                }
            }
        }
    }

    /**
     * Copies server fields onto a new or existing diary. isNew decides whether earlier tags and
     * images are kept when the server sends none.
     */
    private void updateDiaryFromJson(Diary diary, JSONObject diaryJson, boolean isNew) throws JSONException {
        diary.setTitle(diaryJson.getString("title"));
        diary.setContent(diaryJson.getString("content"));
        diary.setEmoji(diaryJson.getString("emoji"));
        diary.setLocation(diaryJson.getString("location"));
        diary.setWeather(diaryJson.getString("weather"));
        diary.setLat(diaryJson.getString("lat"));
        diary.setLon(diaryJson.getString("lon"));
        diary.setStarRating(diaryJson.getInt("star_rating"));
        // Any value other than 1 counts as not a draft, so both 2 and 0 give 0.
        if (diaryJson.getInt("is_draft") == 1) {
            diary.setDraft(1);
        } else {
            diary.setDraft(0);
        }
        diary.setCreateDate(parseDate(diaryJson.getString("create_date")));
        diary.setUpdateDate(parseDate(diaryJson.getString("update_date")));
        diary.setCloudID(diaryJson.getString("cloud_id"));
        diary.setStatus(diaryJson.getInt("status"));
        diary.setSynced(1);

        // Update tags
        List<Tag> tags = new ArrayList<>();
        String tagIds = diaryJson.getString("tag_ids");
        // Tag ids arrive as one comma-separated string. "a,b" yields two ids, each looked up
        // locally and dropped if no tag has it.
        String[] tagIdsArray = tagIds.split(",");


        // These are captured before any change, so an existing diary gets them back when the
        // server sends no tag ids or no image paths.
        List<Tag> oldTags = diary.getTags();
        List<String> oldImages = diary.getImages();
        // An empty string skips the lookup. Otherwise the resolved list replaces the old tags,
        // even when none of the ids are found.
        if (tagIds!= null && tagIds.length()>0){
            for (int i = 0; i < tagIdsArray.length; i++) {
                String tagId = tagIdsArray[i];
                Tag tag = tagDao.queryByCloudId(tagId);
                if (tag != null) {
                    tags.add(tag);
                }
            }
            diary.setTags(tags);
        }else {
            if (!isNew){
                diary.setTags(oldTags);
            }
        }


        // Update images
        List<String> images = new ArrayList<>();
            String imagePaths = diaryJson.getString("image_paths");
            if (imagePaths!=null && imagePaths.length()>0){
                String[] imagePathsArray = imagePaths.split(",");
                int totalImages = imagePathsArray.length;
                // Progress starts at 0 of the total, for example 0/3 for three paths, and then one
                // event follows per path that has to be downloaded.
                EventBus.getDefault().post(new CloudSyncEvent(true, "正在同步图片...", CloudSyncEvent.SyncType.IMAGE, 0, totalImages));
                for (int i = 0; i < imagePathsArray.length; i++) {
                    String cloudPath = imagePathsArray[i];

                    // 检查ImageManager中是否已存在本地映射
                    String localPath = ImageManager.getInstance(context).getLocalPath(cloudPath);
                    if (localPath != null) {
                        // 使用已存在的本地映射
                        images.add(localPath);
                    } else {
                        // 下载图片
                        String downloadedPath = ImageUploadUtil.downloadImage(cloudPath, context);
                        // A failed download returns null, and that image is left out of the diary.
                        if (downloadedPath != null) {
                            images.add(downloadedPath);
                        }
                        // 更新图片同步进度
                        EventBus.getDefault().post(new CloudSyncEvent(true, "正在同步图片...", CloudSyncEvent.SyncType.IMAGE, i + 1, totalImages));
                    }
                }
                Log.e("TAG", "updateDiaryFromJsonImages: " + images);
                diary.setImages(images);
            }else {
                if (!isNew){
                    diary.setImages(oldImages);
                }
            }
    }

    /**
     * Parses the formatDate pattern. Any parse failure, such as an empty string, falls back to the
     * current time instead of throwing.
     */
    private Date parseDate(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sdf.parse(dateString);
        } catch (Exception e) {
            return new Date();
        }
    }
}
