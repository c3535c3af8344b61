/*
 * Runs the home screen's jobs under Robolectric: tab switching and restore (J02), the month and
 * week calendars with the day pager (J03), the menu sheet (J09) and the FAB position setting
 * (J20). Every action goes through click and idle, which advance the main looper by 600 ms so
 * delayed posts and scroll work finish. The calendar helpers find day cells by their number text
 * and read marks and colors. page gathers the visible texts of the pager's current page. TODAY and
 * OTHER are fixed at class load, and the calendar and pager tests are written around them.
 */
package com.welbero.mynotes.home;

import static com.welbero.mynotes.Ui.collect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.kizitonwose.calendar.view.WeekCalendarView;
import com.welbero.mynotes.LocalServer;
import com.welbero.mynotes.R;
import com.welbero.mynotes.StartTest;
import com.welbero.mynotes.TestData;
import com.welbero.mynotes.activity.ExportTextActivity;
import com.welbero.mynotes.activity.HomeActivity;
import com.welbero.mynotes.activity.MainActivity;
import com.welbero.mynotes.activity.OnThisDayActivity;
import com.welbero.mynotes.activity.ShareImageActivity;
import com.welbero.mynotes.activity.StatisticsActivity;
import com.welbero.mynotes.activity.TagManagementActivity;
import com.welbero.mynotes.fragment.MenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** Home screen jobs: J02 tabs, J03 calendar, J09 menu sheet, J20 FAB position. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    static { LocalServer.SERVER.getPort(); }

    @Before
    public void freshStatics() {
        TestData.resetStatics();
    }

    private static final LocalDate TODAY = LocalDate.now();
    // A day of this month whose neighbours are not today either.
    private static final LocalDate OTHER = TODAY.withDayOfMonth(TODAY.getDayOfMonth() > 10 ? 5 : 20);

    private static HomeActivity home() {
        TestData.agreePrivacy(true);
        HomeActivity home = (HomeActivity) StartTest.launch();
        idle();
        return home;
    }

    private static void idle() {
        // idleFor moves the looper clock forward 600 ms and runs everything due by then, including
        // delayed posts a plain idle would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void click(View v) {
        // performClick returns true only when a click listener is set, so a view without one fails
        // here instead of silently doing nothing.
        assertTrue(v.performClick());
        idle();
    }

    /** The in-month day cell of the given date (the view its binder gave a click listener). */
    private static View dayCell(View calendar, LocalDate date) {
        List<View> views = new ArrayList<>();
        collect(calendar, views);
        for (View v : views) {
            // Day numbers repeat for days from the neighbouring months, so the text match alone is
            // not enough.
            if (v.getId() == R.id.calendarDayText
                    && ((TextView) v).getText().toString().equals(String.valueOf(date.getDayOfMonth()))) {
                View cell = (View) v.getParent();
                // Only a cell whose dateBackground is visible counts, which picks the in-month
                // cell among cells sharing a number.
                if (cell.findViewById(R.id.dateBackground).getVisibility() == View.VISIBLE) {
                    return cell;
                }
            }
        }
        throw new AssertionError("no cell for " + date);
    }

    private static boolean marked(View calendar, LocalDate date) {
        return dayCell(calendar, date).findViewById(R.id.entryIndicator).getVisibility() == View.VISIBLE;
    }

    /** Texts shown on the pager's current page. */
    private static String page(ViewPager2 pager) {
        // ViewPager2's first child is its internal RecyclerView, and its layout manager maps the
        // current item to the page view.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        View current = pages.getLayoutManager().findViewByPosition(pager.getCurrentItem());
        List<View> views = new ArrayList<>();
        collect(current, views);
        StringBuilder sb = new StringBuilder();
        for (View v : views) {
            // isShown skips hidden views, so a page shows either the diary texts or the empty-day
            // text, not both.
            if (v instanceof TextView && v.isShown()) {
                sb.append(((TextView) v).getText()).append('|');
            }
        }
        return sb.toString();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.dateTitle)).getText().toString();
    }

    private static String emptyText(LocalDate date) {
        // Past dates get one empty-page text, and today and later dates the other. When today is
        // on or before the 10th, OTHER falls in the future.
        return date.isBefore(TODAY) ? "往昔如烟，未来可期" : "不负韶华，以梦为马";
    }

    @Test
    public void j02TabsSwitchFragmentsAndKeepState() {
        HomeActivity home = home();
        // Switching the home tab to week view first lets the return to home show that this state
        // was kept.
        click(home.mainFragment.getView().findViewById(R.id.dateTitle)); // week view on the home tab
        View nav = home.findViewById(R.id.bottom_navigation);

        click(nav.findViewById(R.id.navigation_map));
        assertTrue(home.mainFragment.isHidden());
        assertFalse(home.mapFragment.isHidden());
        assertTrue(home.settingFragment.isHidden());

        click(nav.findViewById(R.id.navigation_settings));
        assertTrue(home.mapFragment.isHidden());
        assertFalse(home.settingFragment.isHidden());

        click(nav.findViewById(R.id.navigation_home));
        assertFalse(home.mainFragment.isHidden());
        assertTrue(home.settingFragment.isHidden());
        View view = home.mainFragment.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.weekCalendarView).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.calendarView).getVisibility());

        // A recreated home shows one tab, not its restored fragments beside the new ones.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // After recreate, the fragment manager restores the old fragments, and exactly one visible
        // fragment in the container must remain.
        controller.recreate();
        idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.fragment_container && !f.isHidden()).count());
    }

    @Test
    public void j03CalendarMarksDaysAndPagerShowsThem() {
        // Before 08:00 in the users' zone (UTC+8) the UTC day is the day before.
        TestData.diary(TODAY.atTime(7, 30), "今日标题", "今日内容");
        HomeActivity home = home();
        View calendar = home.findViewById(R.id.calendarView);
        ViewPager2 pager = home.findViewById(R.id.diaryPager);
        assertTrue(marked(calendar, TODAY));
        assertFalse(marked(calendar, OTHER));
        assertTrue(page(pager), page(pager).contains("今日标题"));

        // After a tap, HomeActivity's title uses the short MM月dd日 pattern. After paging it uses
        // the full pattern.
        click(dayCell(calendar, OTHER));
        assertEquals(OTHER.format(DateTimeFormatter.ofPattern("MM月dd日")), title(home));
        assertTrue(page(pager), page(pager).contains(emptyText(OTHER)));

        // Item 2 is one day after the shown date, and item 0 from there lands back on OTHER, one
        // day earlier.
        pager.setCurrentItem(2);
        idle();
        assertEquals(OTHER.plusDays(1).format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")), title(home));
        assertTrue(page(pager), page(pager).contains(emptyText(OTHER.plusDays(1))));
        pager.setCurrentItem(0);
        idle();
        assertEquals(OTHER.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")), title(home));

        // Tapping the date title toggles between the month calendar and the week strip.
        click(home.findViewById(R.id.dateTitle));
        assertEquals(View.GONE, calendar.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.weekCalendarView).getVisibility());
        click(home.findViewById(R.id.dateTitle));
        assertEquals(View.VISIBLE, calendar.getVisibility());

        // The standalone home screen, started directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(TestData.app(), MainActivity.class)).setup().get();
        idle();
        View mainCalendar = main.findViewById(R.id.calendarView);
        ViewPager2 mainPager = main.findViewById(R.id.diaryPager);
        assertTrue(marked(mainCalendar, TODAY));
        assertFalse(marked(mainCalendar, OTHER));
        assertTrue(page(mainPager), page(mainPager).contains("今日标题"));
        click(dayCell(mainCalendar, OTHER));
        assertEquals(OTHER.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")), title(main));
        assertTrue(page(mainPager), page(mainPager).contains(emptyText(OTHER)));
        mainPager.setCurrentItem(2);
        idle();
        assertEquals(OTHER.plusDays(1).format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")), title(main));
    }

    /** Pages the week strip five weeks ahead, into another month, and back to today's week. */
    private static void pageWeekStripAwayAndBack(Activity activity) {
        click(activity.findViewById(R.id.dateTitle));
        WeekCalendarView week = activity.findViewById(R.id.weekCalendarView);
        // Five weeks is 35 days, more than any month, so the strip always ends in another month
        // before the loop pages back down to week 0.
        for (int i = 1; i <= 5; i++) {
            week.smoothScrollToWeek(TODAY.plusWeeks(i));
            idle();
        }
        for (int i = 4; i >= 0; i--) {
            week.smoothScrollToWeek(TODAY.plusWeeks(i));
            idle();
        }
        // dayCell finds only cells whose circle is visible.
        assertEquals(Color.WHITE, dayText(dayCell(week, TODAY)).getCurrentTextColor());
    }

    private static TextView dayText(View cell) {
        return cell.findViewById(R.id.calendarDayText);
    }

    @Test
    public void j03WeekStripKeepsTodaysCircleAfterPaging() {
        // Both home hosts are checked, since each has its own week strip.
        pageWeekStripAwayAndBack(home());
        pageWeekStripAwayAndBack(Robolectric.buildActivity(MainActivity.class,
                new Intent(TestData.app(), MainActivity.class)).setup().get());
    }

    @Test
    public void j03MonthTapIsShownInTheWeekStrip() {
        HomeActivity home = home();
        WeekCalendarView week = home.findViewById(R.id.weekCalendarView);
        click(home.findViewById(R.id.dateTitle));
        // Scrolls the week strip to OTHER's week while it is shown, so that week is already bound
        // before the month tap.
        week.scrollToWeek(OTHER);
        idle();
        click(home.findViewById(R.id.dateTitle));
        click(dayCell(home.findViewById(R.id.calendarView), OTHER));
        click(home.findViewById(R.id.dateTitle));
        // White day text marks the selected day, so the month tap has reached the strip's cell for
        // OTHER.
        assertEquals(Color.WHITE, dayText(dayCell(week, OTHER)).getCurrentTextColor());
    }

    @Test
    public void j09MenuSheetRowsOpenTheirScreens() {
        HomeActivity home = home();
        // Selecting OTHER first gives the date-carrying rows a date that is not today.
        click(dayCell(home.findViewById(R.id.calendarView), OTHER));
        int[] rows = {R.id.shareImageLayout, R.id.exportTextLayout, R.id.onThisDayLayout,
                R.id.statisticsLayout, R.id.tagManageLayout};
        Class<?>[] screens = {ShareImageActivity.class, ExportTextActivity.class, OnThisDayActivity.class,
                StatisticsActivity.class, TagManagementActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(home.findViewById(R.id.menuButton));
            MenuFragment sheet = (MenuFragment) home.getSupportFragmentManager().findFragmentByTag("MenuFragment");
            assertTrue(sheet.getDialog().isShowing());
            click(sheet.getView().findViewById(rows[i]));
            // Choosing a row must dismiss the sheet before the screen starts.
            assertFalse(sheet.isAdded());
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Only the first two rows, share image and export text, pass the selected date.
            if (i < 2) {
                assertEquals(OTHER.toString(), started.getStringExtra("date"));
            }
        }
    }

    @Test
    public void j20FabPositionMovesHomeFabAtOnce() {
        HomeActivity home = home();
        // The settings tab hides the main fragment, but its FAB still holds layout params that the
        // setting must change.
        click(home.findViewById(R.id.bottom_navigation).findViewById(R.id.navigation_settings));
        View fab = home.mainFragment.getView().findViewById(R.id.fab);
        String[] labels = {"左侧", "中间", "右侧"};
        int[] gravities = {Gravity.START | Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                Gravity.END | Gravity.BOTTOM};
        for (int i = 0; i < labels.length; i++) {
            click(home.settingFragment.getView().findViewById(R.id.bottomButtonLayout));
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("选择底部按钮位置", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // List positions 0, 1 and 2 map to left, centre and right, and the pick is stored in
            // the "settings" preferences.
            d.getListView().performItemClick(null, i, i);
            idle();
            assertEquals(labels[i], home.getSharedPreferences("settings", 0).getString("bottom_button_position", null));
            assertEquals(labels[i], ((TextView) home.findViewById(R.id.bottomButtonText)).getText().toString());
            // The FAB's gravity must change right after the pick, without rebuilding home.
            assertEquals(gravities[i], ((FrameLayout.LayoutParams) fab.getLayoutParams()).gravity);
        }
    }
}
