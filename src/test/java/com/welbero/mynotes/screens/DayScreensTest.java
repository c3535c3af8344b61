/*
 * Covers the screens opened for one day: ShareImageActivity and ExportTextActivity receive a
 * "date" extra in yyyy-MM-dd form, and OnThisDayActivity groups today's month and day across years
 * and opens DiaryListActivity for a chosen year. start builds each activity through setup and then
 * drains the main looper, so diary loading and list layout finish before the views are read. Each
 * test seeds its own diaries after static state is reset.
 */
package com.welbero.mynotes.screens;

import static com.welbero.mynotes.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.TestData;
import com.welbero.mynotes.activity.DiaryListActivity;
import com.welbero.mynotes.activity.ExportTextActivity;
import com.welbero.mynotes.activity.OnThisDayActivity;
import com.welbero.mynotes.activity.ShareImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;

/** J10 share image, J11 export text, J12 on this day: the day screens opened with a "date" extra. */
@RunWith(RobolectricTestRunner.class)
public class DayScreensTest {

    @Before
    public void freshStatics() {
        TestData.resetStatics();
    }

    /**
     * Idling after setup lets posted loading and layout finish, so adapters and child rows are
     * filled when the test reads them.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static <T extends Activity> T startForDate(Class<T> cls, String date) {
        return start(cls, new Intent(TestData.app(), cls).putExtra("date", date));
    }

    @Test
    public void j10ShareImageShowsDayAndSharesPng() {
        // 5 March 2024 is a Tuesday, hence 星期二 below.
        LocalDate day = LocalDate.of(2024, 3, 5);
        TestData.diary(day.atTime(9, 0), "早", "早上好");
        TestData.diary(day.atTime(20, 0), "晚", "晚上好");
        TestData.diary(day.plusDays(1).atTime(9, 0), "次日", "不在这天");

        ShareImageActivity activity = startForDate(ShareImageActivity.class, "2024-03-05");
        assertEquals("2024", text(activity, R.id.yearText));
        assertEquals("03月05日", text(activity, R.id.dateText));
        assertEquals("星期二", text(activity, R.id.weekDayText));
        RecyclerView list = activity.findViewById(R.id.diaryRecyclerView);
        // The diary on the next day is left out, which leaves two items.
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: the 20:00 diary comes before the 09:00 one.
        assertEquals("晚", text(list.getChildAt(0), R.id.titleText));

        ((TitleBar) activity.findViewById(R.id.titleBar)).getRightView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sharing starts a chooser that wraps an ACTION_SEND of a PNG. The image is served through
        // the app's file provider, and the file under the cache directory must be non-empty.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welbero.mynotes.fileprovider", stream.getAuthority());
        assertTrue(new File(activity.getCacheDir(), "images/shared_image.png").length() > 0);
    }

    @Test
    public void j11ExportTextShowsDayAndCopiesIt() {
        LocalDate day = LocalDate.of(2024, 3, 5);
        TestData.diary(day.atTime(9, 30), "散步", "公园里走了一圈", "生活");
        TestData.diary(day.atTime(21, 5), "", "没有标题");

        ExportTextActivity activity = startForDate(ExportTextActivity.class, "2024-03-05");
        // The header holds the date and the weekday, then entries follow newest first. Each entry
        // has a ⏰ time, the title only when it is non-empty, the content after "> ", a "# [tag]"
        // line only when there is a tag, and a blank line after it.
        String expected = "2024年03月05日 星期二\n\n"
                + "⏰21:05\n> 没有标题\n\n"
                + "⏰09:30\n散步\n> 公园里走了一圈\n# [生活]\n\n";
        assertEquals(expected, text(activity, R.id.contentText));

        activity.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied clip is exactly the displayed text.
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j12OnThisDayGroupsByYearAndOpensTheDay() {
        // Leap years, so the test also holds on 29 February.
        LocalDate today = LocalDate.now();
        LocalDate in2020 = today.withYear(2020);
        LocalDate in2024 = today.withYear(2024);
        TestData.diary(in2020.atTime(8, 0), "四年前", "那年今天");
        // Before 08:00 in the users' zone (UTC+8): the UTC day is the day before.
        TestData.diary(in2024.atTime(7, 30), "去年早上", "早");
        TestData.diary(in2024.atTime(18, 0), "去年晚上", "晚");
        // 06:50 on the next day in UTC+8 is still today's date in UTC, yet it must not count, so
        // days are grouped by local date. The 07:30 diary, whose UTC date is the day before, still
        // counts.
        TestData.diary(in2024.plusDays(1).atTime(6, 50), "别的日子", "不算");

        OnThisDayActivity activity = start(OnThisDayActivity.class, new Intent(TestData.app(), OnThisDayActivity.class));
        RecyclerView list = activity.findViewById(R.id.onthisdayrecyclerView);
        // One group per year: 2020 and 2024.
        assertEquals(2, list.getAdapter().getItemCount());
        View row2024 = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.dateText).startsWith("2024年")) {
                row2024 = row;
            } else {
                assertEquals("共 1 条日记", text(row, R.id.entryCountText));
            }
        }
        assertNotNull(row2024);
        assertEquals("共 2 条日记", text(row2024, R.id.entryCountText));
        // A year's row shows its latest diary, the 18:00 one.
        assertEquals("去年晚上", text(row2024, R.id.titleText));

        row2024.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiaryListActivity.class.getName(), opened.getComponent().getClassName());
        // The year's day is passed on in ISO form, for example 2024-03-05.
        assertEquals(in2024.toString(), opened.getStringExtra("date"));

        DiaryListActivity dayList = start(DiaryListActivity.class, opened);
        assertEquals("2024", text(dayList, R.id.yearText));
        RecyclerView diaries = dayList.findViewById(R.id.diarylistrecyclerView);
        // The day list holds both 2024 diaries, including the one before 08:00.
        assertEquals(2, diaries.getAdapter().getItemCount());
    }

    @Test
    public void j12OnThisDayWithNothingShowsEmptyState() {
        TestData.diary(LocalDate.now().minusDays(1).atTime(8, 0), "昨天", "不是今天");

        OnThisDayActivity activity = start(OnThisDayActivity.class, new Intent(TestData.app(), OnThisDayActivity.class));
        // With no diary on this day the list view is absent and an empty state is shown in its
        // place.
        assertNull(activity.findViewById(R.id.onthisdayrecyclerView));
        assertEquals("白驹过隙，岁月留香", text(activity, R.id.emptyText));
        assertEquals(String.valueOf(LocalDate.now().getDayOfMonth()), text(activity, R.id.emptyDateText));
        LocalDate today = LocalDate.now();
        // getDayOfWeek gives 1 to 7 for Monday to Sunday, and % 7 maps Sunday to 0, which picks 日.
        // For a Tuesday in March the text reads "03\n星期二".
        assertEquals(String.format("%02d\n星期%c", today.getMonthValue(), "日一二三四五六".charAt(today.getDayOfWeek().getValue() % 7)),
                text(activity, R.id.emptyMonthText));
    }
}
