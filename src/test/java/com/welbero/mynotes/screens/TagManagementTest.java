/*
 * Drives the tag management screen against seeded diaries: the list shows each live tag with its
 * diary count, the search box filters the list and offers to create the typed tag, rows open the
 * per-tag diary list, and each row's menu views, renames, merges and deletes tags. setUp seeds 工作
 * on two diaries and 生活 and 旅行 on one each, then builds the activity, so its first load already
 * sees them. The helpers chain together: menu finds a row through row, clicks its more button and
 * the chosen entry, and rename fills in and confirms the dialog that menu returns.
 */
package com.welbero.mynotes.screens;

import static com.welbero.mynotes.Ui.collect;
import static com.welbero.mynotes.Ui.dialog;
import static com.welbero.mynotes.Ui.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.welbero.mynotes.R;
import com.welbero.mynotes.TestData;
import com.welbero.mynotes.activity.TagDiaryListActivity;
import com.welbero.mynotes.activity.TagManagementActivity;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.TagDao;
import com.welbero.mynotes.entity.Diary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** J16: tag list with counts, search and create (free cap), tag diary list, and the row menu. */
@RunWith(RobolectricTestRunner.class)
public class TagManagementTest {
    private TagManagementActivity activity;
    private RecyclerView list;
    /**
     * The 旅行 diary, kept so the merge test can read its tags back by cloud ID.
     */
    private Diary trip;

    @Before
    public void setUp() {
        TestData.resetStatics();
        LocalDateTime t = LocalDateTime.of(2024, 5, 1, 10, 0);
        TestData.diary(t, "一", "周一", "工作", "生活");
        TestData.diary(t.plusDays(1), "二", "周二", "工作");
        trip = TestData.diary(t.plusDays(2), "三", "出门", "旅行");
        // A deleted diary counts for no tag.
        TestData.diaryDao().delete(TestData.diary(t.plusDays(3), "四", "删了", "旅行").getCloudID());
        activity = Robolectric.buildActivity(TagManagementActivity.class).setup().get();
        list = activity.findViewById(R.id.tagmanageRecyclerView);
    }

    /**
     * Lays the RecyclerView out at a fixed 1080x1920 size so it binds child views, then scans only
     * the attached children; a null result means no such row is shown, which the tests use to
     * prove that a tag is gone.
     */
    private View row(String name) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (name.equals(((TextView) r.findViewById(R.id.tagName)).getText().toString())) {
                return r;
            }
        }
        return null;
    }

    /** Opens the row's menu and picks an entry (0 view, 1 rename, 2 merge, 3 delete). */
    private AlertDialog menu(String tag, int item) {
        row(tag).findViewById(R.id.moreButton).performClick();
        // Clicks the list entry by position, with no view; idle lets the click handler open its
        // next dialog, which is then taken as the latest one shown.
        dialog().getListView().performItemClick(null, item, item);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search that returns the first EditText under v, or null; the rename dialog's
     * input is reached only through the dialog window's views.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Returns the latest toast text, which the tests treat as the outcome of the rename.
     */
    private String rename(String tag, String newName) {
        AlertDialog d = menu(tag, 1);
        editText(d.getWindow().getDecorView()).setText(newName);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void j16TagManagementListsSearchesCreatesAndOpensTag() {
        assertEquals(3, list.getAdapter().getItemCount());
        // 工作 is on the first two seeded diaries, so its row reads 2篇日记.
        assertEquals("2篇日记", ((TextView) row("工作").findViewById(R.id.diaryCount)).getText().toString());
        assertEquals("1篇日记", ((TextView) row("旅行").findViewById(R.id.diaryCount)).getText().toString());

        SearchView search = activity.findViewById(R.id.searchView);
        TextView create = activity.findViewById(R.id.createTagButton);
        // A query matching an existing tag narrows the list to that tag and keeps the create
        // button hidden; the next query matches no tag, and the button appears labelled with the
        // typed name.
        search.setQuery("工", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, create.getVisibility());

        // A separate TagDao on a fresh DatabaseHelper reads the same database, so the checks below
        // prove the tag was stored and not only listed.
        TagDao tagDao = new TagDao(new DatabaseHelper(activity));
        search.setQuery("读书", false);
        assertEquals(View.VISIBLE, create.getVisibility());
        assertEquals("创建 \"读书\"", create.getText().toString());
        // Creating the tag clears the query and hides the button again, and the new tag is listed
        // with zero diaries.
        create.performClick();
        assertNotNull(tagDao.queryByName("读书"));
        assertEquals("", search.getQuery().toString());
        assertEquals(View.GONE, create.getVisibility());
        assertEquals("0篇日记", ((TextView) row("读书").findViewById(R.id.diaryCount)).getText().toString());

        // A free user with 5 tags gets the upgrade dialog instead of a sixth tag.
        TestData.tag("音乐");
        // That makes five tags (工作, 生活, 旅行, 读书 and 音乐), so this creation is refused and 电影 is
        // never stored.
        search.setQuery("电影", false);
        create.performClick();
        AlertDialog upgrade = dialog();
        assertEquals("开通会员", ((TextView) upgrade.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(tagDao.queryByName("电影"));
        // Clearing the query restores the full list so row can find 工作.
        search.setQuery("", false);

        // Tapping a row starts TagDiaryListActivity with the tag in the tagName extra; building
        // that activity from the same intent lists the tag's two live diaries.
        row("工作").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagDiaryListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("工作", opened.getStringExtra("tagName"));
        TagDiaryListActivity tagList = Robolectric.buildActivity(TagDiaryListActivity.class, opened).setup().get();
        assertEquals(2, ((RecyclerView) tagList.findViewById(R.id.tagrecyclerView)).getAdapter().getItemCount());

        // A tag without diaries shows the empty state.
        TagDiaryListActivity empty = Robolectric.buildActivity(TagDiaryListActivity.class,
                new Intent(activity, TagDiaryListActivity.class).putExtra("tagName", "读书")).setup().get();
        // For a tag with no diaries, the recycler view is absent from the layout and emptyText is
        // shown instead.
        assertNull(empty.findViewById(R.id.tagrecyclerView));
        assertNotNull(empty.findViewById(R.id.emptyText));
    }

    @Test
    public void j16TagMenuViewsRenamesMergesAndDeletes() {
        // Entry 0 starts the per-tag list for 旅行, just as tapping the row does.
        menu("旅行", 0);
        assertEquals("旅行", shadowOf(activity).getNextStartedActivity().getStringExtra("tagName"));

        // Rename outcomes in order: whitespace-only input counts as empty, an existing name is
        // refused, and only a new name succeeds; the diaries follow the renamed tag, so 学习 holds
        // both former 工作 diaries.
        assertEquals("标签名不能为空", rename("工作", "  "));
        assertEquals("标签名已存在", rename("工作", "生活"));
        assertEquals("重命名成功", rename("工作", "学习"));
        assertNotNull(row("学习"));
        assertNull(row("工作"));
        assertEquals(2, TestData.diaryDao().queryByTagName("学习").size());

        // The merge dialog lists the target tags; the loop finds the position of 学习, clicking it
        // opens a confirmation, and that dialog's positive button performs the merge.
        AlertDialog merge = menu("旅行", 2);
        int target = -1;
        for (int i = 0; i < merge.getListView().getAdapter().getCount(); i++) {
            if ("学习".equals(merge.getListView().getAdapter().getItem(i).toString())) {
                target = i;
            }
        }
        merge.getListView().performItemClick(null, target, target);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(row("旅行"));
        // After the merge, 学习 holds 2 + 1 = 3 diaries, and the trip diary's first tag is now 学习.
        assertEquals("3篇日记", ((TextView) row("学习").findViewById(R.id.diaryCount)).getText().toString());
        assertEquals(3, TestData.diaryDao().queryByTagName("学习").size());
        assertEquals("学习", TestData.diaryDao().queryByCloudId(trip.getCloudID()).getTags().get(0).getName());

        // Deleting 生活 removes only the tag, not its diary, so all three live diaries remain and
        // one tag is left.
        menu("生活", 3).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(row("生活"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(TestData.diaryDao().queryByTagName("生活").isEmpty());
        assertNull(new TagDao(new DatabaseHelper(activity)).queryByName("生活"));
        assertEquals(3, TestData.diaryDao().getAllDiaries().size());

        // With no tag left, searching and clearing again shows one empty view, not one more each time.
        menu("学习", 3).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        SearchView search = activity.findViewById(R.id.searchView);
        for (String query : new String[]{"读", "", "读", ""}) {
            search.setQuery(query, false);
        }
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        // Counts the views tagged empty_view among those Ui.collect gathers from the window's
        // decor view.
        assertEquals(1, views.stream().filter(v -> "empty_view".equals(v.getTag())).count());
    }
}
