/*
 * Feeds a three-page ViewPager2 with the day before, the day of and the day after a centre date.
 * Each page is a DiaryFragment built from that day's entries in the map. updateData swaps the map
 * and the centre date together and triggers a refresh. getItemId and containsItem both derive page
 * identity from currentDate, so they must change in step.
 */
package com.welbero.mynotes.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.fragment.DiaryFragment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiaryPagerAdapter extends FragmentStateAdapter {
    private static final int TOTAL_PAGES = 3;  // 昨天、今天、明天
    private final FragmentActivity activity;
    /**
     * Keyed by calendar day; days with no key count as having no entries.
     */
    private Map<LocalDate, List<Diary>> diaryMap;
    private LocalDate currentDate;

    public DiaryPagerAdapter(
        @NonNull FragmentActivity fragmentActivity, 
        @NonNull Map<LocalDate, List<Diary>> diaryMap,
        @NonNull LocalDate currentDate
    ) {
        super(fragmentActivity);
        this.activity = fragmentActivity;
        this.diaryMap = diaryMap;
        this.currentDate = currentDate;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Position 0 is the day before, 1 is the centre day and 2 is the day after.
        int dayOffset = position - 1;  // position 0->昨天(-1天), 1->今天(0天), 2->明天(1天)
        LocalDate date = currentDate.plusDays(dayOffset);
        // A day missing from the map gets a fresh empty list instead of no list at all.
        return DiaryFragment.newInstance(date, diaryMap.getOrDefault(date, new ArrayList<>()));
    }

    @Override
    public int getItemCount() {
        return TOTAL_PAGES;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the pages' epoch days, so a new centre date gives new ids and
        // notifyDataSetChanged replaces the fragments (same ids would keep the old ones).
        return currentDate.plusDays(position - 1).toEpochDay();
    }

    @Override
    public boolean containsItem(long itemId) {
        // The accepted ids are exactly the three epoch days around the centre. If the centre is
        // epoch day N, only N-1, N and N+1 count, so fragments kept for an older centre are
        // treated as gone and dropped.
        return Math.abs(itemId - currentDate.toEpochDay()) <= 1;
    }

    /**
     * 更新数据
     */
    public void updateData(@NonNull Map<LocalDate, List<Diary>> diaryMap, LocalDate currentDate) {
        // Both fields change before the refresh, so id lookups during it already see the new
        // centre.
        this.diaryMap = diaryMap;
        this.currentDate = currentDate;
        notifyDataSetChanged();
    }

    /**
     * 获取当前日期
     */
    public LocalDate getCurrentDate() {
        return currentDate;
    }
}
