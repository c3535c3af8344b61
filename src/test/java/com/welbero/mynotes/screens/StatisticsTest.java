/*
 * Seeds four live diaries at times relative to the real clock plus one deleted diary, opens the
 * statistics screen, and checks its today and total counters and the y-values of its monthly and
 * weekly line charts. The expected word counts equal the content lengths: today is 5 + 3 = 8, and
 * all time adds 4 and 2 for 14. The monthly expectation is rebuilt from the same times list, so
 * the test holds on any date.
 */
package com.welbero.mynotes.screens;

import static com.welbero.mynotes.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.welbero.mynotes.R;
import com.welbero.mynotes.TestData;
import com.welbero.mynotes.activity.StatisticsActivity;
import com.welbero.mynotes.entity.Diary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.List;

/** J13: today/all counts and the two charts the statistics screen hands to the chart stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Before
    public void freshStatics() {
        // Clears TestData's shared static state so that diaries left by an earlier test cannot
        // change these counts.
        TestData.resetStatics();
    }

    /**
     * Reads the y-value of each entry in the chart's first data set, in entry order; the caller
     * compares the arrays as strings so that a mismatch prints both.
     */
    private static float[] points(StatisticsActivity a, int chartId) {
        LineDataSet set = ((LineChart) a.findViewById(chartId)).getData().getDataSetByIndex(0);
        float[] ys = new float[set.getEntryCount()];
        for (int i = 0; i < ys.length; i++) {
            ys[i] = set.getEntryForIndex(i).getY();
        }
        return ys;
    }

    @Test
    public void j13StatisticsCountsDiariesAndFeedsCharts() {
        LocalDate today = LocalDate.now();
        List<LocalDateTime> times = Arrays.asList(today.atTime(10, 0), today.atTime(11, 0),
                today.minusDays(3).atTime(12, 0), today.minusMonths(2).withDayOfMonth(1).atTime(7, 20));
        // Tags 工作, 生活 and 旅行 across the live diaries give the three distinct tags counted below,
        // and this diary's two images are the only ones.
        Diary withImages = TestData.diary(times.get(0), "今天一", "12345", "工作", "生活");
        withImages.setImages(Arrays.asList("/a.jpg", "/b.jpg"));
        TestData.diaryDao().update(withImages);
        TestData.diary(times.get(1), "今天二", "一二三", "工作");
        TestData.diary(times.get(2), "三天前", "abcd");
        TestData.diary(times.get(3), "两个月前", "xy", "旅行");
        // A deleted diary counts nowhere, neither in the totals nor in either chart.
        Diary deleted = TestData.diary(times.get(3), "已删除", "deleted", "旅行");
        TestData.diaryDao().delete(deleted.getCloudID());

        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", text(activity, R.id.todayDiaryCount));
        assertEquals("8", text(activity, R.id.todayWordCount));
        assertEquals("2", text(activity, R.id.todayImageCount));
        assertEquals("4", text(activity, R.id.totalDiaryCount));
        assertEquals("14", text(activity, R.id.totalWordCount));
        assertEquals("2", text(activity, R.id.totalImageCount));
        assertEquals("3", text(activity, R.id.totalTagCount));

        // Slot 5 is the current month and each earlier month moves one slot left, so the
        // two-months-back diary lands in slot 3 and today's two in slot 5; the three-days-back one
        // is in slot 5, or 4 if it falls before this month's first day.
        float[] monthly = new float[6];
        for (LocalDateTime t : times) {
            monthly[5 - (int) YearMonth.from(t).until(YearMonth.now(), java.time.temporal.ChronoUnit.MONTHS)]++;
        }
        assertEquals(Arrays.toString(monthly), Arrays.toString(points(activity, R.id.monthlyChart)));
        // Seven daily points end with today, whose two diaries give the last value 2; the diary
        // from three days back sits at index 6 - 3 = 3, and the two-month-old one lies outside the
        // week.
        assertEquals(Arrays.toString(new float[]{0, 0, 0, 1, 0, 0, 2}),
                Arrays.toString(points(activity, R.id.weeklyChart)));
    }
}
