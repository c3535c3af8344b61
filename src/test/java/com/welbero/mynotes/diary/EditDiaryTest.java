/*
 * Covers creating and editing diaries through the editor screen under Robolectric. J04 starts from
 * the home FAB, J05 from the detail screen's edit button, and J06 works every editor part and
 * checks what is stored. The helpers share one pattern: each UI action is followed by idle so
 * posted work and fragment transactions finish before the next lookup. find locates views by exact
 * text, sheet reaches a shown DialogFragment by tag, type fills an EditText, and save presses the
 * title bar's right view. Subscription state is changed through UserManager and restored in a
 * finally block so later tests start as a free user.
 */
package com.welbero.mynotes.diary;

import static com.welbero.mynotes.Ui.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.TitleBar;
import com.welbero.mynotes.LocalServer;
import com.welbero.mynotes.R;
import com.welbero.mynotes.StartTest;
import com.welbero.mynotes.TestData;
import com.welbero.mynotes.activity.DiaryDetailActivity;
import com.welbero.mynotes.activity.EditDiaryActivity;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.TagDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.entity.Tag;
import com.welbero.mynotes.manager.ImageManager;
import com.welbero.mynotes.manager.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** J04 new diary from home, J05 edit from the detail screen, J06 the editor's parts. */
@RunWith(RobolectricTestRunner.class)
public class EditDiaryTest {
    static { LocalServer.SERVER.getPort(); }

    @Before
    public void freshStatics() {
        TestData.resetStatics();
    }

    /** Finds a view under root showing exactly text. */
    private static TextView find(View root, String text) {
        // Compares the whole text exactly and returns the first match in depth-first child order,
        // or null when nothing under root shows that text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View sheet(EditDiaryActivity editor, String tag) {
        // Showing a DialogFragment commits its transaction asynchronously, so without this idle
        // findFragmentByTag would return null. A tag that was never shown ends in a
        // NullPointerException.
        idle();
        DialogFragment f = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag);
        return f.getDialog().getWindow().getDecorView();
    }

    private static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    /**
     * Idling after setText lets any work posted by the text change, such as a search filter, run
     * before the caller looks at results.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        idle();
    }

    private static void save(Activity editor) {
        ((TitleBar) editor.findViewById(R.id.titleBar)).getRightView().performClick();
        idle();
    }

    @Test
    public void j04NewDiaryFromHomeFabShowsOnTheDay() {
        TestData.agreePrivacy(true);
        Activity home = StartTest.launch();
        home.findViewById(R.id.fab).performClick();
        idle();
        // The FAB starts the editor for a result and passes today's date as an ISO string in the
        // "date" extra.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(EditDiaryActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(LocalDate.now().toString(), started.intent.getStringExtra("date"));

        EditDiaryActivity editor = Robolectric.buildActivity(EditDiaryActivity.class, started.intent).setup().get();
        type(editor, R.id.titleInput, "晨跑");
        type(editor, R.id.contentInput, "绕湖五公里");
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Querying by today's date proves the diary was stored on the FAB's day.
        List<Diary> stored = TestData.diaryDao().getDiariesByDate(LocalDate.now());
        assertEquals(1, stored.size());
        assertEquals("绕湖五公里", stored.get(0).getContent());

        // The result is handed back to home by hand, because the editor was built separately and
        // Robolectric does not deliver it.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        View pager = home.findViewById(R.id.diaryPager);
        // Polls for up to 50 rounds and re-lays the pager at an exact 1080x1920 each time, so
        // newly bound pages have views for find to search.
        for (int i = 0; i < 50 && find(pager, "晨跑") == null; i++) {
            idle();
            pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            pager.layout(0, 0, 1080, 1920);
        }
        assertNotNull("home does not show the new diary", find(pager, "晨跑"));
        assertNotNull(find(pager, "绕湖五公里"));
    }

    @Test
    public void j05EditDiaryFromDetailKeepsIdAndCreateDate() {
        Diary diary = TestData.diary(LocalDateTime.of(2024, 3, 5, 9, 30), "旧标题", "旧内容", "工作");
        Intent open = new Intent(TestData.app(), DiaryDetailActivity.class).putExtra("diary_id", diary.getCloudID());
        DiaryDetailActivity detail = Robolectric.buildActivity(DiaryDetailActivity.class, open).setup().get();
        detail.findViewById(R.id.editButton).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(EditDiaryActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(diary.getCloudID(), edit.getStringExtra("diary_id"));

        EditDiaryActivity editor = Robolectric.buildActivity(EditDiaryActivity.class, edit).setup().get();
        assertEquals("旧标题", ((EditText) editor.findViewById(R.id.titleInput)).getText().toString());
        assertEquals("旧内容", ((EditText) editor.findViewById(R.id.contentInput)).getText().toString());
        // The editor shows the stored time in the same pattern as the detail screen.
        assertEquals("2024年03月05日 09:30", ((TextView) editor.findViewById(R.id.dateTimeText)).getText().toString());
        // The tag button's label counts the selected tags, so one tag gives 1.
        assertEquals("标签 1", ((TextView) editor.findViewById(R.id.tagButton)).getText().toString());
        type(editor, R.id.titleInput, "新标题");
        save(editor);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Diary stored = TestData.diaryDao().queryByCloudId(diary.getCloudID());
        assertEquals("新标题", stored.getTitle());
        assertEquals("旧内容", stored.getContent());
        assertEquals(diary.getCreateDate(), stored.getCreateDate());
        assertEquals("工作", stored.getTags().get(0).getName());
        // One diary on that day means the save updated the diary in place and added no second one.
        assertEquals(1, TestData.diaryDao().getDiariesByDate(LocalDate.of(2024, 3, 5)).size());
    }

    @Test
    public void j06EditorPartsAreStored() throws Exception {
        // A second dao on its own helper reads the same app database the editor writes to.
        TagDao tagDao = new TagDao(new DatabaseHelper(TestData.app()));
        TestData.tag("旅行");
        // A more used tag that also contains the text: picking 旅行 counts for 旅行 only.
        Tag diaryTag = TestData.tag("旅行日记");
        // At 5 uses, 旅行日记 ranks above 旅行 in search results, so the click below must hit the exact
        // 旅行 row.
        diaryTag.setUseCount(5);
        tagDao.update(diaryTag);
        // The editor's "date" extra is an ISO date, 2024-06-01 here.
        Intent open = new Intent(TestData.app(), EditDiaryActivity.class).putExtra("date", "2024-06-01");
        EditDiaryActivity editor = Robolectric.buildActivity(EditDiaryActivity.class, open).setup().get();

        // Empty title and content are refused.
        save(editor);
        // The editor stays open and nothing is stored for the day.
        assertEquals("标题和内容不能都为空", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertTrue(TestData.diaryDao().getDiariesByDate(LocalDate.of(2024, 6, 1)).isEmpty());

        // Mood: presets for everyone, no custom emoji without a subscription.
        editor.findViewById(R.id.emojiButton).performClick();
        View emoji = sheet(editor, "emoji_picker");
        // For a free user the custom emoji button is GONE, leaving only the presets.
        assertEquals(View.GONE, emoji.findViewById(R.id.customEmojiButton).getVisibility());
        find(emoji, "😄").performClick();
        idle();

        // Tags: search and select one, create one, the sixth tag of a free user is refused.
        editor.findViewById(R.id.tagButton).performClick();
        View tags = sheet(editor, "tag_picker");
        type(tags, R.id.searchInput, "旅");
        RecyclerView found = tags.findViewById(R.id.tagRecyclerView);
        ((View) find(found, "旅行").getParent()).performClick();
        // Picking 旅行 raises its count from 0 to 1, while 旅行日记 stays at 5.
        assertEquals(1, tagDao.queryByName("旅行").getUseCount());
        assertEquals(5, tagDao.queryByName("旅行日记").getUseCount());
        type(tags, R.id.searchInput, "读书");
        // With no exact match, the button creates a tag named after the search text.
        tags.findViewById(R.id.createTagButton).performClick();
        idle();
        // With 旅行, 旅行日记, 读书 and these two, five tags exist, so 电影 would be the sixth.
        for (String name : new String[]{"甲", "乙"}) {
            TestData.tag(name);
        }
        type(tags, R.id.searchInput, "电影");
        // The create button is still shown. The limit is applied only when it is pressed, and it
        // shows the upgrade dialog.
        assertEquals(View.VISIBLE, tags.findViewById(R.id.createTagButton).getVisibility());
        tags.findViewById(R.id.createTagButton).performClick();
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertNotNull(find(upgrade.getWindow().getDecorView(), "开通会员"));
        // Declining the upgrade leaves the tag uncreated.
        upgrade.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(tagDao.queryByName("电影"));
        tags.findViewById(R.id.doneButton).performClick();
        idle();
        // 旅行 and 读书 are selected, so the label reads 2.
        assertEquals("标签 2", ((TextView) editor.findViewById(R.id.tagButton)).getText().toString());

        // Images: two picks from the gallery, each its own file, one deleted again.
        File png = new File(editor.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (int i = 0; i < 2; i++) {
            editor.findViewById(R.id.imageButton).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            // The same file is returned for both picks. Two entries in ImageManager's cache dir
            // therefore show that each pick got its own copy.
            shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            idle();
        }
        assertEquals(2, ImageManager.getInstance(editor).getCacheDir().list().length);
        RecyclerView images = editor.findViewById(R.id.bottomimageRecyclerView);
        // Layout is needed before the adapter's item views exist as children.
        images.measure(0, 0);
        images.layout(0, 0, 1080, 300);
        assertEquals(2, images.getChildCount());
        // Removing the first image drops the adapter from 2 items to 1.
        images.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        idle();
        assertEquals(1, images.getAdapter().getItemCount());

        // Star rating.
        editor.findViewById(R.id.starButton).performClick();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        // star4 gives a stored rating of 4 once the dialog is confirmed.
        rating.findViewById(R.id.star4).performClick();
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        type(editor, R.id.titleInput, "出游");
        // An empty content is accepted here because the title is set; only both empty is refused.
        save(editor);
        assertTrue(editor.isFinishing());
        Diary stored = TestData.diaryDao().getDiariesByDate(LocalDate.of(2024, 6, 1)).get(0);
        assertEquals("😄", stored.getEmoji());
        assertEquals("", stored.getContent());
        assertEquals(4, stored.getStarRating());
        Set<String> tagNames = new HashSet<>();
        for (Tag tag : stored.getTags()) {
            tagNames.add(tag.getName());
        }
        assertEquals(Set.of("旅行", "读书"), tagNames);
        assertEquals(1, stored.getImages().size());
        File copy = new File(stored.getImages().get(0));
        // The stored path points at the copy in ImageManager's cache, not the picked file. Equal
        // lengths show the bytes were copied unchanged.
        assertEquals(ImageManager.getInstance(editor).getCacheDir(), copy.getParentFile());
        assertEquals(png.length(), copy.length());

        // Subscribers get the custom emoji button.
        UserManager.getInstance(editor).updateSubscription("year", new Date(System.currentTimeMillis() + 86400000L));
        try {
            // The same "date" intent opens a fresh editor that reads the subscribed state.
            EditDiaryActivity pro = Robolectric.buildActivity(EditDiaryActivity.class, open).setup().get();
            pro.findViewById(R.id.emojiButton).performClick();
            assertEquals(View.VISIBLE, sheet(pro, "emoji_picker").findViewById(R.id.customEmojiButton).getVisibility());
        } finally {
            // Clearing in finally keeps a failed assertion from leaving later tests subscribed.
            UserManager.getInstance(editor).updateSubscription(null, null);
        }
    }
}
