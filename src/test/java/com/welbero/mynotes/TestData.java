/*
 * Seeds and resets state for the job tests. resetStatics clears the app singletons and
 * FileProvider's cached roots by reflection, because Robolectric gives each test a new application
 * and new folders. The diary and tag builders write rows through the app's own DatabaseHelper,
 * DiaryDao and TagDao, so the stored data has the same shape as what the app writes. diary calls
 * tag for each name, and tag reuses an existing row with that name, so repeated names never add
 * duplicate tags.
 */
package com.welbero.mynotes;

import android.content.Context;

import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.db.TagDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.entity.Tag;
import com.welbero.mynotes.manager.CloudSyncManager;
import com.welbero.mynotes.manager.ImageManager;
import com.welbero.mynotes.manager.UserManager;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Data the job tests start from, written through the app's own DAOs. */
public final class TestData {
    private TestData() {
    }

    /**
     * Robolectric gives every test a new application and new folders; the app's singletons and
     * FileProvider's cached roots would keep an earlier test's.
     */
    public static void resetStatics() {
        reset(UserManager.class, ImageManager.class, CloudSyncManager.class);
        try {
            // sCache is a private static map inside FileProvider; clearing it makes the next
            // lookup rebuild its roots from the current test's folders, and a missing field fails
            // the test as an AssertionError.
            java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Drops the named singletons so their next getInstance starts afresh. */
    public static void reset(Class<?>... singletons) {
        try {
            for (Class<?> c : singletons) {
                // Each class must declare a field named instance, and passing null as the receiver
                // works only for a static field.
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static DiaryDao diaryDao() {
        return new DiaryDao(new DatabaseHelper(app()));
    }

    public static void agreePrivacy(boolean agreed) {
        app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("privacy_agreed", agreed).commit();
    }

    public static Date date(LocalDateTime time) {
        // Interprets the local time in the JVM default zone, so the stored instant shifts if a
        // test has changed the default zone first.
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Stores a tag row (found by name when it exists). */
    public static Tag tag(String name) {
        TagDao tagDao = new TagDao(new DatabaseHelper(app()));
        Tag tag = tagDao.queryByName(name);
        if (tag != null) {
            return tag;
        }
        tag = new Tag();
        tag.setCloudID(UUID.randomUUID().toString());
        tag.setName(name);
        tag.setLastUsedDate(new Date());
        tagDao.insert(tag);
        return tag;
    }

    /** Stores a diary written at the given time, with the named tags. */
    public static Diary diary(LocalDateTime time, String title, String content, String... tagNames) {
        Diary diary = new Diary();
        diary.setCloudID(UUID.randomUUID().toString());
        diary.setTitle(title);
        diary.setContent(content);
        diary.setCreateDate(date(time));
        diary.setUpdateDate(date(time));
        // An empty, mutable image list lets callers add paths afterwards and save them with
        // DiaryDao.update, as CloudSyncTest does.
        diary.setImages(new ArrayList<>());
        List<Tag> tags = new ArrayList<>();
        for (String name : tagNames) {
            tags.add(tag(name));
        }
        diary.setTags(tags);
        diaryDao().insert(diary);
        return diary;
    }
}
