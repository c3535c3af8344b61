/*
 * Drives the diary detail screen and the image viewer under Robolectric with native graphics,
 * against data seeded through TestData. The static block touches LocalServer.SERVER so the server
 * exists before any test runs, and each test resets statics first. detail opens a diary by its
 * cloud id, and png writes real decodable image files. findGrid walks the home screen's view tree
 * for a populated image grid. The J07 test checks the shown fields, sharing and confirmed
 * deletion. The J08 test goes from a home row's image grid, through the viewer, to a JPEG saved in
 * MediaStore.
 */
package com.welbero.mynotes.diary;

import static com.welbero.mynotes.Ui.dialog;
import static com.welbero.mynotes.Ui.idle;
import static com.welbero.mynotes.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welbero.mynotes.LocalServer;
import com.welbero.mynotes.R;
import com.welbero.mynotes.StartTest;
import com.welbero.mynotes.TestData;
import com.welbero.mynotes.activity.DiaryDetailActivity;
import com.welbero.mynotes.activity.ImageViewerActivity;
import com.welbero.mynotes.entity.Diary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** J07 the detail screen, J08 the image viewer opened from a diary row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaryDetailTest {
    static { LocalServer.SERVER.getPort(); }

    @Before
    public void freshStatics() {
        TestData.resetStatics();
    }

    /**
     * setup() runs the activity through create, start and resume, so views are bound before any
     * assertion. The diary is found only through the "diary_id" extra.
     */
    private static DiaryDetailActivity detail(Diary diary) {
        Intent open = new Intent(TestData.app(), DiaryDetailActivity.class).putExtra("diary_id", diary.getCloudID());
        return Robolectric.buildActivity(DiaryDetailActivity.class, open).setup().get();
    }

    /**
     * Writes an 8x8 ARGB bitmap as a quality-100 PNG into the app's files directory. It returns
     * the absolute path, the form a diary's images list holds.
     */
    private static String png(String name) throws Exception {
        File file = new File(TestData.app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void j07DetailShowsDeletesAndShares() {
        // The trailing arguments become the diary's two tags.
        Diary diary = TestData.diary(LocalDateTime.of(2024, 3, 5, 9, 30), "春游", "去了植物园", "出行", "家庭");
        diary.setEmoji("😊");
        diary.setWeather("晴");
        // Emoji and weather are set after TestData created the diary, so update is needed for the
        // screen to read them.
        TestData.diaryDao().update(diary);

        DiaryDetailActivity activity = detail(diary);
        // 2024-03-05 09:30 is shown in the yyyy年MM月dd日 HH:mm pattern.
        assertEquals("2024年03月05日 09:30", text(activity, R.id.dateText));
        assertEquals("春游", text(activity, R.id.titleText));
        assertEquals("去了植物园", text(activity, R.id.contentText));
        assertEquals("心情：😊", text(activity, R.id.moodText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moodText).getVisibility());
        assertEquals("天气：晴", text(activity, R.id.weatherText));
        String tags = text(activity, R.id.tagsText);
        // Either tag order is accepted, because the screen's tag order is not fixed.
        assertTrue(tags, tags.equals("🏷 出行 家庭") || tags.equals("🏷 家庭 出行"));

        // Share: the card goes to cache/images and a chooser gets a FileProvider URI.
        activity.findViewById(R.id.shareButton).performClick();
        // Sharing must write a non-empty card image under cache/images before the chooser starts.
        assertTrue(new File(activity.getCacheDir(), "images/shared_Diary_image.png").length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // A content URI under this authority is what lets the receiving app read a file from the
        // app's cache.
        assertEquals("com.welbero.mynotes.fileprovider", uri.getAuthority());

        // Delete asks first; cancelling keeps the diary.
        activity.findViewById(R.id.deleteButton).performClick();
        // idle lets work posted by the dialog click run before the screen and database are
        // checked.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        // Status 0 is a live diary, and after the confirmed delete it becomes -1, the soft-deleted
        // value.
        assertEquals(0, TestData.diaryDao().queryByCloudId(diary.getCloudID()).getStatus());
        activity.findViewById(R.id.deleteButton).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(-1, TestData.diaryDao().queryByCloudId(diary.getCloudID()).getStatus());
    }

    @Test
    public void j08ImageViewerFromDiaryRowSavesJpeg() throws Exception {
        // A mutable ArrayList is kept so the same list can be compared with the viewer's "images"
        // extra.
        List<String> images = new ArrayList<>(List.of(png("a.png"), png("b.png")));
        Diary diary = TestData.diary(LocalDateTime.now(), "画展", "两张照片");
        diary.setImages(images);
        TestData.diaryDao().update(diary);
        // Agreeing to privacy first lets StartTest.launch land on home, where the diary pager
        // lives.
        TestData.agreePrivacy(true);
        Activity home = StartTest.launch();

        RecyclerView grid = null;
        // Rows are bound asynchronously, so the loop allows up to 50 idle rounds and stops as soon
        // as a grid appears.
        for (int i = 0; i < 50 && grid == null; i++) {
            idle();
            grid = findGrid(home.findViewById(R.id.diaryPager));
        }
        assertNotNull("no image grid in the diary row", grid);
        // Measure and layout create the grid's child views. Without them, getChildAt(1) would have
        // nothing to click.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 400);
        // Child 1 is the second image, which makes the position extra 1 and the indicator "2/2".
        grid.getChildAt(1).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(images, open.getStringArrayListExtra("images"));
        assertEquals(1, open.getIntExtra("position", -1));

        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, open).setup().get();
        assertEquals("2/2", text(viewer, R.id.pageIndicator));

        // On SDK 35 MediaStore takes the image without the legacy storage permission.
        viewer.findViewById(R.id.saveButton).performClick();
        // The save finishes off the click, so this polls for up to 50 rounds of idle plus 100 ms,
        // about 5 s, until a toast appears.
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
            Thread.sleep(100);
        }
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        Uri uri;
        // The first row of the external images table is taken as the image just saved.
        try (Cursor c = savedImages(viewer)) {
            assertTrue(c.moveToFirst());
            assertEquals("image/jpeg", c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
        }
        try (InputStream in = viewer.getContentResolver().openInputStream(uri)) {
            // FF D8 is the JPEG start-of-image marker, so the PNG source was re-encoded, not
            // copied.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    private static Cursor savedImages(Activity activity) {
        return activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
    }

    /** The image grid of the first diary row shown under root. */
    private static RecyclerView findGrid(View root) {
        // Both the id and an adapter are required, so grids not yet bound are skipped. The search
        // is depth-first and returns the first match in child order.
        if (root instanceof RecyclerView && root.getId() == R.id.imageRecyclerView
                && ((RecyclerView) root).getAdapter() != null) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = findGrid(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
