/*
 * Runs one user's cloud sync end to end through CloudSyncActivity's switch. A first device uploads
 * a diary with an image and a plain diary. The local database and image are then deleted so a
 * second device can download them and sync a deletion. Finally the test shows that switching off
 * stops the periodic sync. statusTexts records every text shown in the sync status view, so the
 * test can check intermediate states that are overwritten before it looks. Sign-in goes through
 * AccountTest.signIn, and two singletons are reset between the devices.
 */
package com.welbero.mynotes.account;

import static com.welbero.mynotes.account.AccountTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welbero.mynotes.LocalServer;
import com.welbero.mynotes.R;
import com.welbero.mynotes.TestData;
import com.welbero.mynotes.activity.CloudSyncActivity;
import com.welbero.mynotes.activity.LoginActivity;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.TagDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.manager.CloudSyncManager;
import com.welbero.mynotes.manager.ImageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** J33: cloud sync through CloudSyncActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    static { LocalServer.SERVER.getPort(); }

    @Before
    public void freshSingletons() {
        TestData.resetStatics();
    }

    @Test
    public void j33CloudSyncUploadsAndSecondDeviceDownloads() throws Exception {
        Context app = TestData.app();
        ActivityController<CloudSyncActivity> first = Robolectric.buildActivity(CloudSyncActivity.class).setup();
        Switch cloudSwitch = first.get().findViewById(R.id.cloudSyncSwitch);
        // With no signed-in user, the switch stays off and asks the user to log in; confirming
        // starts LoginActivity.
        cloudSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cloudSwitch.isChecked());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());

        AccountTest.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "wx-code-j33");
        // The image sits in ImageManager's cache dir. Its path is saved on the diary with update,
        // because diary() stores an empty image list.
        File image = new File(ImageManager.getInstance(app).getCacheDir(), "20240501_120000_cat.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 0, 13, 10, (byte) 0xFF, (byte) 0xD9};
        Files.write(image.toPath(), bytes);
        Diary diary = TestData.diary(LocalDateTime.of(2024, 5, 1, 12, 0), "云端日记", "今天去了公园", "旅行");
        diary.getImages().add(image.getAbsolutePath());
        TestData.diaryDao().update(diary);
        Diary plain = TestData.diary(LocalDateTime.of(2024, 5, 3, 12, 0), "无图日记", "只有文字");

        // The recorder must be attached before the switch turns on, or the upload and download
        // messages would be missed.
        List<String> texts = statusTexts(first.get());
        cloudSwitch.performClick();
        waitFor("first sync", () -> texts.contains("同步完成"));
        assertTrue(texts.toString(), texts.contains("正在上传数据...") && texts.contains("正在下载数据..."));
        assertTrue(TestData.diaryDao().getUnsyncedDiaries().isEmpty());
        assertTrue(new TagDao(new DatabaseHelper(app)).getUnsyncedTags().isEmpty());
        // After upload, the local diary still points at the same image path.
        assertEquals(List.of(image.getAbsolutePath()), TestData.diaryDao().queryByCloudId(diary.getCloudID()).getImages());
        // Switching off stores cloud_sync_enabled as false; reading with a default of true makes a
        // missing key fail the check.
        cloudSwitch.performClick();
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("cloud_sync_enabled", true));
        first.pause().stop().destroy();

        // A second device of the same user: empty local store, same server.
        app.deleteDatabase("super_diary.db");
        image.delete();
        // ImageManager and CloudSyncManager are dropped so they start afresh on the emptied store.
        // UserManager is kept, so the second device stays signed in as the same user.
        TestData.reset(ImageManager.class, CloudSyncManager.class);
        assertNull(TestData.diaryDao().queryByCloudId(diary.getCloudID()));

        CloudSyncActivity second = Robolectric.buildActivity(CloudSyncActivity.class).setup().get();
        cloudSwitch = second.findViewById(R.id.cloudSyncSwitch);
        List<String> texts2 = statusTexts(second);
        cloudSwitch.performClick();
        waitFor("second sync", () -> texts2.contains("同步完成"));
        // The progress text reports one of one images fetched, and the restored file must match
        // the written bytes exactly.
        assertTrue(texts2.toString(), texts2.contains("正在同步图片(1/1)..."));
        Diary copy = TestData.diaryDao().queryByCloudId(diary.getCloudID());
        assertEquals("云端日记", copy.getTitle());
        assertEquals("今天去了公园", copy.getContent());
        assertEquals("旅行", copy.getTags().get(0).getName());
        assertEquals(1, copy.getIsSynced());
        assertArrayEquals(bytes, Files.readAllBytes(new File(copy.getImages().get(0)).toPath()));

        // The downloaded diary without images, deleted here, syncs its deletion.
        TestData.diaryDao().delete(plain.getCloudID());
        // Turning the switch off and on again starts a new sync; clearing the list between the two
        // clicks means the wait sees only this run's texts.
        cloudSwitch.performClick();
        texts2.clear();
        cloudSwitch.performClick();
        // The wait ends on the first status text with that prefix, and the next assertion then
        // requires the completion text to be among the recorded ones.
        waitFor("third sync", () -> texts2.stream().anyMatch(t -> t.startsWith("同步")));
        assertTrue(texts2.toString(), texts2.contains("同步完成"));
        assertTrue(TestData.diaryDao().getUnsyncedDiaries().isEmpty());

        // Switched off, the 5-minute sync no longer runs.
        cloudSwitch.performClick();
        Diary later = TestData.diary(LocalDateTime.of(2024, 5, 2, 9, 0), "离线日记", "未同步");
        // idleFor advances the main looper's clock past the five-minute interval, and the sleep
        // gives any worker thread time to run; the new diary must still be unsynced afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        Thread.sleep(500);
        assertEquals(later.getCloudID(), TestData.diaryDao().getUnsyncedDiaries().get(0).getCloudID());
    }

    private static List<String> statusTexts(CloudSyncActivity activity) {
        List<String> texts = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.syncStatusText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                texts.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return texts;
    }
}
