/*
 * Drives the search screen under Robolectric: three diaries are seeded, queries are typed into the
 * search field, and the titles of the result rows are read back. Each test starts from reset
 * static state, so diaries from earlier tests cannot leak into the results. The titles helper has
 * to run after every text change, because it idles the main looper that delivers the search
 * results and lays out the rows.
 */
package com.welbero.mynotes.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welbero.mynotes.R;
import com.welbero.mynotes.TestData;
import com.welbero.mynotes.activity.DiaryDetailActivity;
import com.welbero.mynotes.activity.SearchActivity;
import com.welbero.mynotes.entity.Diary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** J14: SearchActivity searches title and content as the user types. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void freshStatics() {
        TestData.resetStatics();
    }

    /**
     * Reads titles from the RecyclerView's attached child views rather than from its adapter, so
     * it sees only rows that have been laid out. Idling first lets pending search work and layout
     * finish.
     */
    private static List<String> titles(RecyclerView results) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) {
            titles.add(((TextView) results.getChildAt(i).findViewById(R.id.titleText)).getText().toString());
        }
        return titles;
    }

    @Test
    public void j14SearchFindsTitleAndContentAndOpensDetail() {
        Diary inTitle = TestData.diary(LocalDateTime.now().minusDays(2), "春游记", "去了公园");
        TestData.diary(LocalDateTime.now().minusDays(1), "周末", "和朋友春游");
        TestData.diary(LocalDateTime.now(), "读书", "看完一本书");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(TestData.app(), SearchActivity.class)).setup().get();
        EditText input = activity.findViewById(R.id.searchInput);
        RecyclerView results = activity.findViewById(R.id.searchResults);

        input.setText("春游");
        // "春游" matches 周末 by its content and 春游记 by its title, and the diary from one day ago
        // comes before the one from two days ago, so results run newest first.
        assertEquals(List.of("周末", "春游记"), titles(results));
        input.setText("一本");
        assertEquals(List.of("读书"), titles(results));

        activity.findViewById(R.id.clearButton).performClick();
        // After clearing, the list is empty rather than showing every diary.
        assertEquals(List.of(), titles(results));
        input.setText("不存在的词");
        assertEquals(List.of(), titles(results));

        input.setText("春游记");
        // Called only for its looper idle, so the matching row exists before it is clicked.
        titles(results);
        results.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiaryDetailActivity.class.getName(), started.getComponent().getClassName());
        // The detail screen gets the diary's cloud ID under the "diary_id" extra.
        assertEquals(inTitle.getCloudID(), started.getStringExtra("diary_id"));
    }
}
