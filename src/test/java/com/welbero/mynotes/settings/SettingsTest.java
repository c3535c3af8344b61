/*
 * Drives the settings tab of HomeActivity and the SettingsActivity screen under Robolectric, and
 * checks what each row changes: the diary row display switches, the stored theme and night mode,
 * privacy consent, the web pages, the contact mail and account cancellation. Most tests reach the
 * tab through settingsTab, which gives consent, sets up HomeActivity and taps the settings item.
 * Helpers then read the "settings" preferences, lay out the shown diary page to get its rows, and
 * pick dialog entries by label. Screens built under a theme change are kept in screens and
 * destroyed after each test, and the night mode is then put back to following the system.
 */
package com.welbero.mynotes.settings;

import static com.welbero.mynotes.Ui.collect;
import static com.welbero.mynotes.Ui.dialog;
import static com.welbero.mynotes.Ui.idle;
import static com.welbero.mynotes.Ui.text;
import static com.welbero.mynotes.Ui.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welbero.mynotes.LocalServer;
import com.welbero.mynotes.R;
import com.welbero.mynotes.TestData;
import com.welbero.mynotes.activity.HomeActivity;
import com.welbero.mynotes.activity.SettingsActivity;
import com.welbero.mynotes.activity.WebViewActivity;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.fragment.MainFragment;
import com.welbero.mynotes.fragment.MapFragment;
import com.welbero.mynotes.fragment.SettingFragment;
import com.welbero.mynotes.manager.UserManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** J15, J19, J23-J26: the settings tab of HomeActivity (and SettingsActivity, which holds the same rows). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static { LocalServer.SERVER.getPort(); }

    @Before
    public void freshStatics() {
        // Runs before every test, so each one starts from the state TestData.resetStatics sets
        // rather than from what an earlier test in the same run left behind.
        TestData.resetStatics();
    }

    /** Activities made under a night mode are destroyed, so later tests' theme changes don't recreate them. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void resetNightMode() {
        // JUnit builds a new SettingsTest for every test, so this list only holds the screens the
        // current test started.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The default night mode is static in AppCompatDelegate and outlives a test, so a test
        // that chose the dark theme would otherwise leave the following ones dark.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void j15DisplaySwitchesChangeDiaryRows() {
        LocalDate today = LocalDate.now();
        // Two diaries today, at 08:00 and 21:30; the first string is the title, as the assertions
        // on titleText show.
        TestData.diary(today.atTime(8, 0), "早起", "跑步", "运动");
        Diary late = TestData.diary(today.atTime(21, 30), "晚安", "读书");
        late.setEmoji("😊");
        // The emoji is set on the entity after TestData stored it, so it reaches the list only
        // through this update.
        TestData.diaryDao().update(late);

        ActivityController<HomeActivity> home = settingsTab();
        // With every switch at its default the rows run from early to late, so row 0 is the 08:00
        // diary and row 1, checked for its emoji, is the 21:30 one.
        View rows = row(home.get(), 0);
        assertEquals("早起", text(rows, R.id.titleText));
        assertEquals("08:00", text(rows, R.id.timeText));
        assertEquals(View.VISIBLE, rows.findViewById(R.id.tagGroup).getVisibility());
        assertEquals(View.VISIBLE, rows.findViewById(R.id.timelineView).getVisibility());
        assertEquals(View.VISIBLE, row(home.get(), 1).findViewById(R.id.emojiText).getVisibility());

        View s = home.get().settingFragment.getView();
        View desc = s.findViewById(R.id.showTimeDescSwitch);
        assertTrue(desc.isEnabled());
        // Each click flips one switch from its default: show_time, show_mood, show_tag and
        // show_timeline go off, and show_time_desc goes on.
        for (int id : new int[]{R.id.showTimeSwitch, R.id.showMoodSwitch, R.id.showTagSwitch, R.id.showTimeDescSwitch,
                R.id.showTimeLineSwitch}) {
            s.findViewById(id).performClick();
        }
        assertFalse(desc.isEnabled());
        SharedPreferences p = settings();
        // The defaults passed to getBoolean are the opposite of the expected values, so a key that
        // was never written also fails.
        assertFalse(p.getBoolean("show_time", true) || p.getBoolean("show_mood", true)
                || p.getBoolean("show_tag", true) || p.getBoolean("show_timeline", true));
        assertTrue(p.getBoolean("show_time_desc", false));

        // Back on the home tab; the rows are rebuilt when the screen comes back to the front.
        tab(home.get(), R.id.navigation_home);
        home.pause().resume();
        View first = row(home.get(), 0);
        // 晚安 at 21:30 now heads the list, because the stored show_time_desc turns the order to
        // latest first.
        assertEquals("晚安", text(first, R.id.titleText));
        assertEquals(View.GONE, first.findViewById(R.id.timeText).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.emojiText).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.timelineView).getVisibility());
        // Row 1 now holds the 08:00 diary, the one whose tag group was visible at the start.
        assertEquals(View.GONE, row(home.get(), 1).findViewById(R.id.tagGroup).getVisibility());
    }

    @Test
    public void j19ThemeChoiceIsStoredAndApplied() {
        ActivityController<HomeActivity> home = settingsTab();
        screens.add(home);
        home.get().settingFragment.getView().findViewById(R.id.themeLayout).performClick();
        // pick taps the entry by its label and idles the main looper, so the choice is stored and
        // applied before the next line.
        pick(dialog(), "深色主题");
        assertEquals("深色主题", settings().getString("theme", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Home is shown anew in the dark theme: one tab on screen and marked, also after a rotation.
        assertTrue(home.get().isFinishing());
        ActivityController<HomeActivity> dark = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        screens.add(dark);
        idle();
        assertDarkWindow(dark.get());
        // Turn 0 checks the activity as first set up, and turn 1 checks it after one rotation to
        // landscape; dark.get() is read again each turn because the controller may hold a new
        // activity after configurationChange.
        for (int turn = 0; turn < 2; turn++) {
            assertEquals(List.of(dark.get().mainFragment), shownTabs(dark.get()));
            assertEquals(R.id.navigation_home,
                    ((BottomNavigationView) dark.get().findViewById(R.id.bottom_navigation)).getSelectedItemId());
            // The + prefix adds landscape to the current qualifiers and leaves the night qualifier
            // as it is.
            RuntimeEnvironment.setQualifiers("+land");
            dark.configurationChange();
            idle();
        }
        // A SettingsActivity opened under MODE_NIGHT_YES shows the dark colours.
        assertDark(settingsScreen(), true);

        // 跟随系统 chosen on SettingsActivity follows the configuration's night mode.
        settingsScreen().findViewById(R.id.themeLayout).performClick();
        pick(dialog(), "跟随系统");
        assertEquals("跟随系统", settings().getString("theme", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        // Under MODE_NIGHT_FOLLOW_SYSTEM the colours follow the night qualifier; each assertDark
        // builds a new SettingsActivity, so it reads the qualifier set just before it.
        RuntimeEnvironment.setQualifiers("+notnight");
        assertDark(settingsScreen(), false);
        RuntimeEnvironment.setQualifiers("+night");
        assertDark(settingsScreen(), true);
    }

    @Test
    public void j19LaunchWithDarkThemeStoredReachesHome() {
        // commit writes synchronously, so the stored theme is in place before HomeActivity starts.
        settings().edit().putString("theme", "深色主题").commit();
        HomeActivity home = darkHome();
        assertEquals(List.of(home.mainFragment), shownTabs(home));
        // The night mode comes from the stored choice alone; no theme is picked in a dialog here.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void j19NewProcessWithDarkThemeStoredOpensHomeDarkAndReadable() {
        settings().edit().putString("theme", "深色主题").commit();
        TestData.diary(LocalDate.now().atTime(7, 0), "晨读", "读书");
        // A new process with the phone in day mode runs the application's start with the stored settings.
        RuntimeEnvironment.setQualifiers("+notnight");
        // With day qualifiers and MODE_NIGHT_NO, dark colours can only come from the stored theme
        // once the application's onCreate runs on the next line.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ((Application) TestData.app()).onCreate();
        HomeActivity home = darkHome();
        assertDarkWindow(home);
        // The month's day numbers, then the title, the month header and the diary's title.
        List<View> texts = new ArrayList<>();
        collect(home.findViewById(R.id.calendarView), texts);
        // Only the shown day-number cells are kept; at least 28 must remain, since every month has
        // 28 days or more.
        texts.removeIf(v -> v.getId() != R.id.calendarDayText || !v.isShown());
        assertTrue(texts.size() >= 28);
        texts.addAll(List.of(home.findViewById(R.id.dateTitle), home.findViewById(R.id.headerTextView),
                row(home, 0).findViewById(R.id.titleText)));
        for (View view : texts) {
            TextView text = (TextView) view;
            // calculateContrast gives 1 for equal colours, rising to 21 for black on white; the
            // background is the first coloured one up the view's parents, and the failure message
            // names the view, its text and the ratio.
            double contrast = ColorUtils.calculateContrast(text.getCurrentTextColor(), backgroundBehind(text));
            assertTrue(home.getResources().getResourceEntryName(text.getId()) + " " + text.getText() + " " + contrast,
                    contrast >= 3);
        }
    }

    @Test
    public void j23PrivacyRowShowsAndStoresConsent() {
        HomeActivity home = settingsTab().get();
        View row = home.settingFragment.getView().findViewById(R.id.yinsiLayout);
        row.performClick();
        AlertDialog d = dialog();
        // settingsTab gave consent, so the dialog opens in the agreed state; the negative button
        // withdraws consent.
        assertTrue(message(d).startsWith("当前状态：已同意"));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Consent sits in the app_settings file, not in the settings file that holds the display
        // and theme choices.
        SharedPreferences p = home.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The default of true means only a written false passes.
        assertFalse(p.getBoolean("privacy_agreed", true));
        assertEquals("部分功能已被限制", ShadowToast.getTextOfLatestToast());

        row.performClick();
        d = dialog();
        assertTrue(message(d).startsWith("当前状态：未同意"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The default is false here, so only a written true passes.
        assertTrue(p.getBoolean("privacy_agreed", false));
        assertEquals("已启用所有功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j24WebPagesOpenInWebViewActivity() {
        HomeActivity home = settingsTab().get();
        View s = home.settingFragment.getView();
        s.findViewById(R.id.yinsiLayout).performClick();
        // The privacy dialog's neutral button opens the privacy policy page.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // getNextStartedActivity removes the intent it returns, so each call reads the next page
        // the rows started; the privacy intent is kept to open the page further down.
        Intent privacy = nextWebPage(home, "隐私政策");
        s.findViewById(R.id.xieyiLayout).performClick();
        nextWebPage(home, "用户协议");
        s.findViewById(R.id.caozuoLayout).performClick();
        nextWebPage(home, "操作指南");

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, privacy).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // WebViewActivity loads the url extra it was started with, the same string nextWebPage
        // checked.
        assertEquals(privacy.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        // In the light theme the status bar icons are dark, to show on the white title bar.
        assertTrue((page.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void j25ContactUsAndVersion() {
        HomeActivity home = settingsTab().get();
        View s = home.settingFragment.getView();
        assertEquals("1.0", text(s, R.id.versionText));
        s.findViewById(R.id.lianxiLayout).performClick();
        // The contact row wraps its mail intent in a chooser, which carries it as EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void j26AccountCancelNeedsTwoConfirmations() throws Exception {
        // A saved user with an id logs the test in; the cancel row is visible while logged in and
        // gone after the logout further down.
        UserManager.getInstance(TestData.app()).saveUserInfo(new JSONObject().put("user_id", "42").put("nickname", "小明"));
        HomeActivity home = settingsTab().get();
        View row = home.settingFragment.getView().findViewById(R.id.logoutAccountLayout);
        assertEquals(View.VISIBLE, row.getVisibility());

        // Cancelling the first question keeps the account.
        row.performClick();
        AlertDialog first = dialog();
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(UserManager.getInstance(home).isLoggedIn());

        row.performClick();
        first = dialog();
        assertEquals("注销账号", title(first));
        // The first question's positive button opens the second question instead of cancelling,
        // and the account stays until the second one is confirmed.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog second = dialog();
        assertEquals("二次确认", title(second));
        assertTrue(UserManager.getInstance(home).isLoggedIn());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(UserManager.getInstance(home).isLoggedIn());
        assertEquals(View.GONE, row.getVisibility());
        BottomNavigationView nav = home.findViewById(R.id.bottom_navigation);
        // After cancellation the screen returns to the home tab, with the settings fragment
        // hidden.
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());
        assertTrue(home.mainFragment.isVisible() && home.settingFragment.isHidden());
    }

    // --- helpers ---

    private HomeActivity darkHome() {
        // Consent is given before launch, as in settingsTab; the controller goes into screens
        // because it is built under the night mode the test stored.
        TestData.agreePrivacy(true);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        screens.add(home);
        idle();
        return home.get();
    }

    /** The tab fragments on screen. */
    private static List<Fragment> shownTabs(HomeActivity home) {
        List<Fragment> shown = new ArrayList<>();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Only the three tab classes count, because the home pager's page fragments live in
            // the same manager, where row finds them by tag.
            if ((f instanceof MainFragment || f instanceof MapFragment || f instanceof SettingFragment) && f.isVisible()) {
                shown.add(f);
            }
        }
        return shown;
    }

    /** The colour of the nearest background behind the view, down to the window's. */
    private static int backgroundBehind(View view) {
        // Starts at the view itself and climbs through its parents; a ColorDrawable with zero
        // alpha is passed over, since the colour behind it is what shows.
        for (View v = view; ; v = (View) v.getParent()) {
            if (v.getBackground() instanceof ColorDrawable && Color.alpha(((ColorDrawable) v.getBackground()).getColor()) > 0) {
                return ((ColorDrawable) v.getBackground()).getColor();
            }
        }
    }

    private static void assertDarkWindow(HomeActivity home) {
        // Luminance runs from 0 for black to 1 for white, so under 0.05 the window background is
        // near black.
        assertTrue(ColorUtils.calculateLuminance(backgroundBehind(home.getWindow().getDecorView())) < 0.05);
    }

    /** HomeActivity after consent, with the settings tab chosen in the bottom navigation. */
    private static ActivityController<HomeActivity> settingsTab() {
        TestData.agreePrivacy(true);
        // Not added to screens; tests that change the theme add the returned controller
        // themselves.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Runs the main-thread work queued by setup before the tab is tapped.
        idle();
        tab(home.get(), R.id.navigation_settings);
        return home;
    }

    private static void tab(HomeActivity home, int itemId) {
        // BottomNavigationView gives each item's view the menu item's id, so the item is found and
        // clicked like a tap; idle then lets the fragment switch finish.
        home.findViewById(R.id.bottom_navigation).findViewById(itemId).performClick();
        idle();
    }

    private SettingsActivity settingsScreen() {
        // A fresh activity on each call, so it takes the night mode and qualifiers in force at
        // that moment; it is kept in screens for teardown.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        screens.add(screen);
        return screen.get();
    }

    private static SharedPreferences settings() {
        return TestData.app().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The position-th diary row of the day page the home pager shows. */
    private static View row(HomeActivity home, int position) {
        // Idles first, so a rebuild queued by a resume or a tab switch is done before the page is
        // read.
        idle();
        ViewPager2 pager = home.findViewById(R.id.diaryPager);
        // FragmentStateAdapter tags each page's fragment "f" + its item id.
        long id = pager.getAdapter().getItemId(pager.getCurrentItem());
        View page = home.getSupportFragmentManager().findFragmentByTag("f" + id).getView();
        // The RecyclerView is taken to be the first child of the page fragment's root view.
        RecyclerView list = (RecyclerView) ((ViewGroup) page).getChildAt(0);
        // The list is measured and laid out at a fixed 1080 by 4000 pixels, so the layout manager
        // has bound the rows before findViewByPosition, which gives null for a position with no
        // view laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the dialog's list entry with the given label. */
    private static void pick(AlertDialog d, String label) {
        ListView list = d.getListView();
        // Each adapter item's toString is compared with the label; getView builds a row view, so
        // performItemClick runs the dialog's item listener with that position, as a tap would.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Reached only when no entry matches, so a renamed choice fails here and the message names
        // the label.
        throw new AssertionError("no entry " + label);
    }

    private static Intent nextWebPage(HomeActivity home, String title) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        // startsWith("http") also accepts https addresses.
        assertTrue(intent.getStringExtra("url").startsWith("http"));
        return intent;
    }

    /** The settings screen's background and row labels use the dark (or light) colours. */
    private static void assertDark(SettingsActivity screen, boolean dark) {
        // The background of scrollView1 must be a plain ColorDrawable; its colour is compared with
        // the black or white resource.
        int background = ((ColorDrawable) screen.findViewById(R.id.scrollView1).getBackground()).getColor();
        assertEquals(ContextCompat.getColor(screen, dark ? R.color.black : R.color.white), background);
        // The label colour is only checked in the dark case.
        if (dark) {
            assertEquals(ContextCompat.getColor(screen, R.color.white),
                    ((TextView) screen.findViewById(R.id.showTimeLabelText)).getCurrentTextColor());
        }
    }
}
