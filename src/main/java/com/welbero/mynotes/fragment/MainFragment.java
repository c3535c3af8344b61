/*
 * Drives the main diary screen: a month calendar that collapses into a week strip, a three-page
 * day pager of diary entries, a toolbar with menu and search, and a floating button that opens the
 * editor for the selected day. onCreateView checks the lock settings, loads every diary into
 * diaryMap grouped by local creation date, wires the views, both calendars and the pager, and then
 * requests the subscription state. selectedDate is the shared cursor: calendar taps, pager swipes
 * and the editor button all read or move it, and changes are followed by notifyCalendarChanged on
 * both calendars so highlights redraw. When the editor returns OK, and on each resume, the diaries
 * are reloaded and the pager is rebuilt around selectedDate.
 */
package com.welbero.mynotes.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.kizitonwose.calendar.core.CalendarDay;
import com.kizitonwose.calendar.core.CalendarMonth;
import com.kizitonwose.calendar.core.DayPosition;
import com.kizitonwose.calendar.core.Week;
import com.kizitonwose.calendar.core.WeekDay;
import com.kizitonwose.calendar.view.CalendarView;
import com.kizitonwose.calendar.view.MonthDayBinder;
import com.kizitonwose.calendar.view.MonthHeaderFooterBinder;
import com.kizitonwose.calendar.view.ViewContainer;
import com.kizitonwose.calendar.view.WeekCalendarView;
import com.kizitonwose.calendar.view.WeekDayBinder;
import com.kizitonwose.calendar.view.WeekHeaderFooterBinder;
import com.welbero.mynotes.R;
import com.welbero.mynotes.activity.EditDiaryActivity;
import com.welbero.mynotes.activity.ExportTextActivity;
import com.welbero.mynotes.activity.OnThisDayActivity;
import com.welbero.mynotes.activity.SearchActivity;
import com.welbero.mynotes.activity.SecurityVerificationActivity;
import com.welbero.mynotes.activity.SettingsActivity;
import com.welbero.mynotes.activity.ShareImageActivity;
import com.welbero.mynotes.activity.StatisticsActivity;
import com.welbero.mynotes.activity.TagManagementActivity;
import com.welbero.mynotes.adapter.DiaryPagerAdapter;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.manager.UserManager;
import com.welbero.mynotes.network.ApiService;
import com.welbero.mynotes.utils.ThemeManager;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MainFragment extends Fragment {
    private static final int REQUEST_NEW_DIARY = 1;  // 定义请求码常量
    private ActivityResultLauncher<Intent> editDiaryLauncher;
    FloatingActionButton fab;
    /**
     * True while the month grid is shown, false while the week strip is; toggleCalendarView and
     * the fling handler both flip it, so the two paths stay in step.
     */
    private boolean isCalendarExpanded = true;
    private CalendarView calendarView;
    /**
     * The day that the pager, the highlighted cell and the editor button follow; setupCalendar
     * sets it to today before any listener can read it.
     */
    private CalendarDay selectedDate = null;
    /**
     * Dates whose cells show the entry indicator; the day binders read it on every bind, so it
     * must be filled before notifyCalendarChanged is called.
     */
    private Set<LocalDate> datesWithEntries = new HashSet<>();
    /**
     * Diaries keyed by the local date of their creation time, each list holding every diary of
     * that day; this same map instance is handed to the pager adapter.
     */
    private Map<LocalDate, List<Diary>> diaryMap = new HashMap<>();


    private ViewPager2 diaryPager;
    private DiaryPagerAdapter pagerAdapter;

    private WeekCalendarView weekCalendarView;
    private DiaryDao diaryDao;
    /**
     * Built in setupViews and fed by the touch listener on both calendars to detect vertical
     * flings.
     */
    private GestureDetector gestureDetector;

    ImageButton menuButton;
    ImageButton searchButton;
    TextView dateTitle;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // 检查安全设置
        checkSecuritySettings();
        // If checkSecuritySettings finished the activity, setup still continues below; onResume
        // then skips its refresh because isFinishing is true.
        ThemeManager.applyTheme(getActivity());

        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        diaryDao = new DiaryDao(dbHelper);

        // diaryMap must be filled before setupDiaryPager builds the first adapter from it.
        loadAllDiaries();

        // setupViews creates gestureDetector, which the touch listener below calls.
        setupViews(view);
        setupCalendar(view);
        setupWeekCalendar(view);
        setupDiaryPager(view);

        // updateDatesWithEntries redraws both calendars, so it can only run after setupCalendar
        // and setupWeekCalendar have assigned them.
        updateDatesWithEntries();

        //调用接口获取用户订阅信息
        checkSubscriptionStatusWithRetry();

        // Down events skip the detector and return false so the calendar's own handling proceeds;
        // each later event goes to the gesture detector, and the listener consumes it only when
        // the detector reports it handled, as onFling does for vertical flings.
        View.OnTouchListener touchListener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return false;
            }
            return gestureDetector.onTouchEvent(event);
        };

        // Both calendars share one listener, so a fling works whichever of them is visible.
        calendarView.setOnTouchListener(touchListener);
        weekCalendarView.setOnTouchListener(touchListener);

        // 初始化 Activity Result Launcher
        editDiaryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only an OK result refreshes; a cancelled editor leaves the loaded data as it
                    // was.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // The refresh is posted to the view's message queue, so it runs on the
                        // main thread after this callback returns.
                        getView().post(() -> {
                            loadAllDiaries();
                            updateDatesWithEntries();
                            if (selectedDate != null) {
                                // A new adapter is built around selectedDate instead of updating
                                // the old one, and page 1 is its middle page, so the pager lands
                                // on that day.
                                pagerAdapter = new DiaryPagerAdapter(getActivity(), diaryMap, selectedDate.getDate());
                                diaryPager.setAdapter(pagerAdapter);
                                diaryPager.setCurrentItem(1, false);
                            }
                        });
                    }
                }
        );

        return view;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when no
     * such resource exists, and then the height stays 0 and the toolbar gets no extra margin.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void checkSecuritySettings() {
        // Two stores are read: security_settings says whether a lock is enabled, auth_status
        // records the last successful unlock.
        SharedPreferences securityPrefs = getActivity().getSharedPreferences("security_settings", Context.MODE_PRIVATE);
        boolean passwordEnabled = securityPrefs.getBoolean("password_enabled", false);
        boolean faceEnabled = securityPrefs.getBoolean("face_recognition_enabled", false);

        if (passwordEnabled || faceEnabled) {
            // 检查当前会话的认证状态
            SharedPreferences authPrefs = getActivity().getSharedPreferences("auth_status", Context.MODE_PRIVATE);
            boolean isAuthenticated = authPrefs.getBoolean("is_authenticated", false);
            long authTime = authPrefs.getLong("auth_time", 0);

            // 如果未认证或认证超过30分钟，跳转到验证页面
            if (!isAuthenticated || (System.currentTimeMillis() - authTime > 30 * 60 * 1000)) {
                Intent intent = new Intent(getActivity(), SecurityVerificationActivity.class);
                // When both locks are on, face verification is requested rather than the password.
                intent.putExtra("verification_type", faceEnabled ? "face" : "password");
                startActivity(intent);
                // The host activity is finished so the verification screen replaces it; this
                // method still returns normally and onCreateView keeps building the view.
                getActivity().finish();
            }
        }
    }

    private void checkSubscriptionStatusWithRetry() {
        // 使用 ApiService 检查订阅状态
        ApiService.checkSubscriptionStatus(getActivity(), new ApiService.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                try {

                    if (!data.getBoolean("success")) {
                        // This calls the anonymous callback's own onError, which only logs, so a
                        // failed reply leaves UserManager unchanged.
                        onError("获取订阅状态失败");
                        return;
                    }

                    Log.d("TAG", "获取订阅状态====: " + data.toString());

                    // getString throws JSONException when a key is missing; that lands in the
                    // catch below and the subscription is not updated.
                    String productId = data.getString("product_id");
                    String expirationDateStr = data.getString("expiration_date");

                    UserManager userManager = UserManager.getInstance(getContext());
                    //转换expirationDateStr为Date
                    Date expirationDate = null;
                    if (expirationDateStr != null) {
                        // The expiry is parsed as local 'yyyy-MM-dd HH:mm:ss' text; a string in
                        // another form makes parse throw, handled by the same catch.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        expirationDate = sdf.parse(expirationDateStr);
                    }
                    userManager.updateSubscription(productId, expirationDate);

                } catch (Exception e) {
                    Log.d("TAG", "数据解析错误=======: " + e.getMessage());
                    onError("数据解析错误: " + e.getMessage());
                }
            }


            @Override
            public void onError(String error) {
                Log.d("checkSubscriptionStatusWithRetry", "onError: " + error);
            }
        });
    }

    /**
     * Rebuilds diaryMap from every stored diary: each createDate instant is turned into a calendar
     * date in the device's time zone, and diaries of the same day share one list in the order the
     * DAO returned them.
     */
    private void loadAllDiaries() {
        diaryMap.clear();
        List<Diary> allDiaries = diaryDao.getAllDiaries();
        for (Diary diary : allDiaries) {
            Log.d("TAG", "diaryTitle===: " + diary.getTitle());
            LocalDate date = diary.getCreateDate().toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            diaryMap.computeIfAbsent(date, k -> new ArrayList<>()).add(diary);
        }
        // The indicator set is first taken from the map keys; updateDatesWithEntries later
        // replaces it with the DAO's own date query.
        datesWithEntries.clear();
        datesWithEntries.addAll(diaryMap.keySet());
    }

    private void setupViews(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Both branches make the status bar transparent and let content draw beneath it, then push
        // the toolbar down by the status bar height; only the light theme adds
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR for dark status icons.
        if (ThemeManager.isDarkMode(getActivity())) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.dark));

            // 设置状态栏
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
            // 设置状态栏文字为浅色
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            // 设置 Toolbar 的边距
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            toolbar.setLayoutParams(params);
        } else {

            // 1. 设置状态栏颜色
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);

            // 2. 设置状态栏文字为深色
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );

            // 3. 设置 Toolbar 背景色
            toolbar.setBackgroundColor(getResources().getColor(R.color.white));

            // 为 Toolbar 设置状态栏高度的边距
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            toolbar.setLayoutParams(params);
        }


        // The title starts as today's month and day; the calendar and pager handlers overwrite it
        // later.
        dateTitle = view.findViewById(R.id.dateTitle);
        menuButton = view.findViewById(R.id.menuButton);
        searchButton = view.findViewById(R.id.searchButton);
        fab = view.findViewById(R.id.fab);

        // 设置当前日期
        dateTitle.setText(getCurrentDateString());

        // 设置点击事件
        view.findViewById(R.id.dateTitle).setOnClickListener(v -> {
            toggleCalendarView();
        });

        // 初始化 GestureDetector
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts as vertical only when its vertical speed beats the horizontal
                // one; positive velocityY means the finger moved down. For velocityX 300 and
                // velocityY -1200 the fling is upward, so an expanded month grid collapses into
                // the week strip.
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    if (velocityY > 0) {  // 向下滑动
                        // Each direction acts only when the view is not already in the target
                        // state, and the flag is set before the animation starts.
                        if (!isCalendarExpanded) {
                            isCalendarExpanded = true;
                            switchToMonthView();
                        }
                    } else if (velocityY < 0) {  // 向上滑动
                        if (isCalendarExpanded) {
                            isCalendarExpanded = false;
                            switchToWeekView();
                        }
                    }
                    // Each vertical fling is consumed even when no switch happened; horizontal
                    // flings return false and are left to the calendar.
                    return true;
                }
                return false;
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date goes out in ISO form, as LocalDate.toString gives yyyy-MM-dd, and the
                // launcher's callback refreshes the screen when the editor returns OK.
                if (selectedDate != null) {
                    Intent intent = new Intent(getActivity(), EditDiaryActivity.class);
                    intent.putExtra("date", selectedDate.getDate().toString());
                    editDiaryLauncher.launch(intent);
                }
            }
        });

        // The FAB gets fresh FrameLayout params, so its parent must be a FrameLayout;
        // updateFabPosition repeats this same placement on resume.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // 从SharedPreferences获取位置设置
        SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The stored value is one of the Chinese labels for left, centre or right; any string
        // other than the first two, including the default, puts the button at the bottom end.
        String position = prefs.getString("bottom_button_position", "右侧");

        if (position.equals("左侧")) {
            params.gravity = Gravity.START | Gravity.BOTTOM;
        } else if (position.equals("中间")) {
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        } else {  // "右侧"
            params.gravity = Gravity.END | Gravity.BOTTOM;
        }

        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin_bottom);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin);
        fab.setLayoutParams(params);

        // 设置点击事件
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示底部菜单
                MenuFragment menuFragment = new MenuFragment();
                menuFragment.setOnMenuItemSelectedListener(new MenuFragment.OnMenuItemSelectedListener() {
                    @Override
                    public void onMenuItemSelected(int menuItemId) {
                        // Only ids 1 to 6 open a screen; any other id does nothing.
                        // Share and export read selectedDate, which setupCalendar makes non-null
                        // and which is only ever reassigned to non-null values.
                        if (menuItemId == MenuFragment.ID_SHARE_IMAGE) {
                            // 跳转到分享图片页面
                            Intent intent = new Intent(getActivity(), ShareImageActivity.class);
                            intent.putExtra("date", selectedDate.getDate().toString());
                            startActivity(intent);
                        } else if (menuItemId == MenuFragment.ID_EXPORT_TEXT) {
                            // 跳转到导出为文本页面
                            Intent intent = new Intent(getActivity(), ExportTextActivity.class);
                            intent.putExtra("date", selectedDate.getDate().toString());
                            startActivity(intent);
                        } else if (menuItemId == MenuFragment.ID_ON_THIS_DAY) {
                            // 跳转到那年今天页面
                            Intent intent = new Intent(getActivity(), OnThisDayActivity.class);
                            startActivity(intent);
                        } else if (menuItemId == MenuFragment.ID_STATISTICS) {
                            // 跳转到统计数据页面
                            Intent intent = new Intent(getActivity(), StatisticsActivity.class);
                            startActivity(intent);
                        } else if (menuItemId == MenuFragment.ID_TAG_MANAGE) {
                            // 跳转到标签管理页面
                            Intent intent = new Intent(getActivity(), TagManagementActivity.class);
                            startActivity(intent);
                        } else if (menuItemId == 6) {
                            // 跳转到设置页面
                            Intent intent = new Intent(getActivity(), SettingsActivity.class);
                            startActivity(intent);
                        }
                    }
                });
                menuFragment.show(getActivity().getSupportFragmentManager(), "MenuFragment");
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到搜索页面
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
    }

    // 根据设置更新 FAB 位置
    public void updateFabPosition() {
        // Same placement as in setupViews, recomputed from settings each time, so a changed
        // bottom_button_position is applied when this fragment resumes.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // 从SharedPreferences获取位置设置
        SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String position = prefs.getString("bottom_button_position", "右侧");

        if (position.equals("左侧")) {
            params.gravity = Gravity.START | Gravity.BOTTOM;
        } else if (position.equals("中间")) {
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        } else {
            params.gravity = Gravity.END | Gravity.BOTTOM;
        }

        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin_bottom);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin);
        fab.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();

        ThemeManager.applyTheme(getActivity());
        Log.d("TAG", "onResume: " + "onResume");
        // Activity 未结束时刷新数据
        if (!getActivity().isFinishing()) {
            // 使用 Handler 确保在主线程中执行
            new Handler(Looper.getMainLooper()).post(() -> {
                // Reloads and rebuilds the pager exactly like the editor result handler, so
                // diaries changed while away appear when the user comes back.
                loadAllDiaries();
                updateDatesWithEntries();

                if (selectedDate != null) {
                    pagerAdapter = new DiaryPagerAdapter(getActivity(), diaryMap, selectedDate.getDate());
                    diaryPager.setAdapter(pagerAdapter);
                    diaryPager.setCurrentItem(1, false);
                }
            });
        }

        // fab is assigned in setupViews; the check keeps a resume before that from failing.
        if (fab != null) {
            updateFabPosition();
        }

    }

    /**
     * Replaces the indicator set with the dates the DAO reports as having diaries, through a DAO
     * on a fresh DatabaseHelper, then rebinds the cells of both calendars; both calendar views
     * must already exist.
     */
    private void updateDatesWithEntries() {
        datesWithEntries.clear();
        DiaryDao diaryDao = new DiaryDao(new DatabaseHelper(getContext()));
        List<LocalDate> diaryDates = diaryDao.getAllDiaryDates();
        datesWithEntries.addAll(diaryDates);
        calendarView.notifyCalendarChanged();
        weekCalendarView.notifyCalendarChanged();
    }

    private void setupDiaryPager(View view) {
        diaryPager = view.findViewById(R.id.diaryPager);
        diaryPager.setOffscreenPageLimit(1);  // 缓存前后各一个页面

        // The first adapter centres on today, matching the initial selectedDate; page 1 is that
        // centre and pages 0 and 2 are its neighbours.
        pagerAdapter = new DiaryPagerAdapter(getActivity(), diaryMap, LocalDate.now());
        diaryPager.setAdapter(pagerAdapter);
        diaryPager.setCurrentItem(1, false);  // 设置到中间页

        diaryPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The offset from the middle page gives the new day: page 0 is one day before the
                // adapter's centre date, page 2 one day after, and page 1 adds nothing.
                // loadDiaryEntries then re-centres the adapter and jumps back to page 1, so the
                // next swipe again moves one day.
                LocalDate newDate = pagerAdapter.getCurrentDate().plusDays(position - 1);
                selectedDate = new CalendarDay(newDate, DayPosition.MonthDate);

                // The LocalDate overload writes a title with the year and also redraws both
                // calendars.
                updateDateTitle(newDate);
                loadDiaryEntries(selectedDate);

                // 更新日历视图
                calendarView.notifyCalendarChanged();
                weekCalendarView.notifyCalendarChanged();
            }
        });
    }


    /**
     * Used by pager swipes: sets selectedDate to a MonthDate day and shows the full date with
     * year, while the CalendarDay overload used by calendar taps shows only month and day.
     */
    private void updateDateTitle(LocalDate date) {
        selectedDate = new CalendarDay(date, DayPosition.MonthDate);
        calendarView.notifyCalendarChanged();      // 更新月历视图
        weekCalendarView.notifyCalendarChanged();  // 更新周历视图
        String dateText = date.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"));
        dateTitle.setText(dateText);
    }

    // 设置周视图
    private void setupWeekCalendar(View view) {
        weekCalendarView = view.findViewById(R.id.weekCalendarView);
        LocalDate today = LocalDate.now();
        DayOfWeek firstDayOfWeek = DayOfWeek.SUNDAY;

        // 周头部绑定
        weekCalendarView.setWeekHeaderBinder(new WeekHeaderFooterBinder<MonthViewContainer>() {
            @Override
            public MonthViewContainer create(View view) {
                return new MonthViewContainer(view);
            }

            @Override
            public void bind(MonthViewContainer container, Week week) {
                // 获取周日期范围
                LocalDate firstDate = week.getDays().get(0).getDate();
                // Index 6 is the last of the week's seven days.
                LocalDate lastDate = week.getDays().get(6).getDate();

                // 格式化标题
                if (firstDate.getMonth() == lastDate.getMonth()) {
                    // 同月份
                    container.textView.setText(firstDate.format(DateTimeFormatter.ofPattern("yyyy年MM月")));
                } else if (firstDate.getYear() == lastDate.getYear()) {
                    // 同年不同月份
                    container.textView.setText(String.format("%d年%d-%d月",
                            firstDate.getYear(),
                            firstDate.getMonthValue(),
                            lastDate.getMonthValue()));
                } else {
                    // 不同年份
                    container.textView.setText(String.format("%d年%d月-%d年%d月",
                            firstDate.getYear(), firstDate.getMonthValue(),
                            lastDate.getYear(), lastDate.getMonthValue()));
                }
            }
        });

        // 日期格子样式
        WeekDayBinder weekDayBinder = new WeekDayBinder<DayViewContainer>() {
            @Override
            public DayViewContainer create(View view) {
                return new DayViewContainer(view);
            }

            @Override
            public void bind(DayViewContainer container, WeekDay day) {
                container.textView.setText(String.valueOf(day.getDate().getDayOfMonth()));
                boolean isToday = day.getDate().equals(LocalDate.now());
                boolean isSelected = (selectedDate != null && day.getDate().equals(selectedDate.getDate()));
                boolean hasEntry = datesWithEntries.contains(day.getDate());
                // Only the month field is compared with today's month; cells outside it are
                // greyed, lose background and indicator, and ignore taps.
                boolean isCurrentMonth = day.getDate().getMonth() == YearMonth.now().getMonth();

                if (!isCurrentMonth) {
                    // 非当前月份的日期
                    container.textView.setTextColor(Color.GRAY);
                    container.dateBackground.setVisibility(View.INVISIBLE);
                    container.entryIndicator.setVisibility(View.GONE);
                } else {
                    // 当前月份的日期
                    container.dateBackground.setVisibility(View.VISIBLE);
                    // Today's styling wins over selection, so a selected today still shows the
                    // today background.
                    if (isToday) {
                        container.dateBackground.setBackgroundResource(R.drawable.today_date_background);
                        container.textView.setTextColor(getResources().getColor(R.color.white));
                        container.entryIndicator.setBackgroundColor(getResources().getColor(R.color.white));
                    } else if (isSelected) {
                        container.dateBackground.setBackgroundResource(R.drawable.selected_date_background);
                        container.textView.setTextColor(Color.WHITE);
                        container.entryIndicator.setBackgroundColor(getResources().getColor(R.color.white));
                    } else {
                        container.textView.setTextColor(Color.BLACK);
                        container.dateBackground.setBackgroundColor(Color.TRANSPARENT);
                        // Unselected days draw the indicator in the today colour; their text
                        // colour then depends on dark mode.
                        container.entryIndicator.setBackgroundColor(getResources().getColor(R.color.today_date_background));

                        if (ThemeManager.isDarkMode(getContext())) {
                            // 暗黑模式下的文字颜色
                            container.textView.setTextColor(Color.WHITE);
                        }else{
                            // 非暗黑模式下的文字颜色
                            container.textView.setTextColor(Color.BLACK);
                        }
                    }
                    // The indicator is shown only for dates in datesWithEntries.
                    container.entryIndicator.setVisibility(hasEntry ? View.VISIBLE : View.GONE);
                }

                // 仅当前月份的日期响应点击
                container.getView().setOnClickListener(v -> {
                    if (isCurrentMonth) {
                        selectedDate = new CalendarDay(day.getDate(), DayPosition.MonthDate);
                        // selectedDate is a CalendarDay here, so the title-only overload runs;
                        // loadDiaryEntries then re-centres the pager on this day before both
                        // calendars redraw the new highlight.
                        updateDateTitle(selectedDate);
                        loadDiaryEntries(selectedDate);
                        weekCalendarView.notifyCalendarChanged();
                        calendarView.notifyCalendarChanged();
                    }
                });
            }
        };

        weekCalendarView.setDayBinder(weekDayBinder);  // 设置 DayBinder
        // The week strip spans 50 days either side of today with Sunday first, and opens on the
        // week containing today.
        weekCalendarView.setup(today.minusDays(50), today.plusDays(50), firstDayOfWeek);
        weekCalendarView.scrollToWeek(today);
    }

    private void switchToWeekView() {
        // The month view fades from alpha 1 to 0 while scaleY goes from 1.0 down to 0.8 over 200
        // ms. Only then is it hidden and the week strip faded in over 150 ms, for about 350 ms in
        // total.
        ValueAnimator firstAnimator = ValueAnimator.ofFloat(1f, 0f);
        firstAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            calendarView.setScaleY(0.8f + (value * 0.2f));
            calendarView.setAlpha(value);
        });

        firstAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The month grid is hidden only after its fade ends, then the week strip starts
                // from the same 0.8 scale and zero alpha the grid ended at.
                calendarView.setVisibility(View.GONE);
                weekCalendarView.setVisibility(View.VISIBLE);

                weekCalendarView.setAlpha(0f);
                weekCalendarView.setScaleY(0.8f);

                weekCalendarView.animate()
                        .alpha(1f)
                        .scaleY(1f)
                        .setDuration(150)
                        .start();
            }
        });

        firstAnimator.setDuration(200);
        firstAnimator.start();
    }

    private void switchToMonthView() {
        // Reverses the first half of switchToWeekView over 250 ms: value runs 0 to 1, so scaleY
        // grows from 0.8 to 1.0 and alpha from 0 to 1; at value 0.5 that is scaleY 0.9 and alpha
        // 0.5. The week strip is hidden at once, not faded out.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            calendarView.setScaleY(0.8f + (value * 0.2f));
            calendarView.setAlpha(value);
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility is swapped as the animation starts so the grid is shown while it
                // grows; the alpha 0 and scale 0.8 left by switchToWeekView are overwritten by the
                // first update.
                weekCalendarView.setVisibility(View.GONE);
                calendarView.setVisibility(View.VISIBLE);
            }
        });

        valueAnimator.setDuration(250);
        valueAnimator.start();
    }


    /**
     * The flag is flipped after the switch starts and names the state being animated to, matching
     * what onFling sets.
     */
    private void toggleCalendarView() {
        if (isCalendarExpanded) {
            switchToWeekView();
        } else {
            switchToMonthView();
        }
        isCalendarExpanded = !isCalendarExpanded;
    }

    private void setupCalendar(View view) {
        calendarView = view.findViewById(R.id.calendarView);
        YearMonth currentMonth = YearMonth.now();
        // The month grid covers ten months either side of the current one, 21 months in all, and
        // opens on the current month.
        YearMonth startMonth = currentMonth.minusMonths(10);
        YearMonth endMonth = currentMonth.plusMonths(10);
        DayOfWeek firstDayOfWeek = DayOfWeek.SUNDAY;

        calendarView.setup(startMonth, endMonth, firstDayOfWeek);
        calendarView.scrollToMonth(currentMonth);
        // Today becomes the selection before any binder runs, so the first bind already treats
        // today as selected.
        selectedDate = new CalendarDay(LocalDate.now(), DayPosition.MonthDate);

        calendarView.setMonthHeaderBinder(new MonthHeaderFooterBinder<MonthViewContainer>() {
            @Override
            public MonthViewContainer create(View view) {
                return new MonthViewContainer(view);
            }

            @Override
            public void bind(MonthViewContainer container, CalendarMonth month) {
                String monthTitle = month.getYearMonth().format(DateTimeFormatter.ofPattern("yyyy年MM月"));
                container.textView.setText(monthTitle);
            }
        });

        calendarView.setDayBinder(new MonthDayBinder<DayViewContainer>() {
            @Override
            public DayViewContainer create(View view) {
                return new DayViewContainer(view);
            }

            @Override
            public void bind(DayViewContainer container, CalendarDay day) {
                container.textView.setText(String.valueOf(day.getDate().getDayOfMonth()));

                boolean isToday = day.getDate().equals(LocalDate.now());
                boolean isSelected = selectedDate != null && day.getDate().equals(selectedDate.getDate());
                boolean hasEntry = datesWithEntries.contains(day.getDate());

                // MonthDate cells belong to the displayed month; the in- and out-dates that pad
                // the grid are greyed, get no background or indicator, and ignore taps.
                if (day.getPosition() == DayPosition.MonthDate) {
                    // Black is only a starting value; each branch below sets the final text
                    // colour.
                    container.textView.setTextColor(Color.BLACK);
                    container.dateBackground.setVisibility(View.VISIBLE);

                    if (isToday) {
                        container.dateBackground.setBackgroundResource(R.drawable.today_date_background);
                        container.textView.setTextColor(getResources().getColor(R.color.white));
                        container.entryIndicator.setBackgroundColor(getResources().getColor(R.color.white));
                    } else if (isSelected) {
                        container.dateBackground.setBackgroundResource(R.drawable.selected_date_background);
                        container.textView.setTextColor(Color.WHITE);
                        container.entryIndicator.setBackgroundColor(getResources().getColor(R.color.white));
                    } else {
                        container.entryIndicator.setBackgroundColor(getResources().getColor(R.color.today_date_background));
                        container.dateBackground.setBackgroundColor(Color.TRANSPARENT);

                        if (ThemeManager.isDarkMode(getContext())) {
                            // 暗黑模式下的文字颜色
                            container.textView.setTextColor(Color.WHITE);
                        }else{
                            // 非暗黑模式下的文字颜色
                            container.textView.setTextColor(Color.BLACK);
                        }
                    }
                    container.entryIndicator.setVisibility(hasEntry ? View.VISIBLE : View.GONE);
                } else {
                    container.textView.setTextColor(Color.GRAY);
                    container.dateBackground.setVisibility(View.INVISIBLE);
                    container.entryIndicator.setVisibility(View.GONE);
                }

                container.getView().setOnClickListener(v -> {
                    Log.d("TAG", "bind: " + day.getDate());
                    if (day.getPosition() == DayPosition.MonthDate) {
                        // The library's own CalendarDay is kept as the selection here, whereas the
                        // week strip builds a new MonthDate day.
                        selectedDate = day;
                        updateDateTitle(selectedDate);
                        loadDiaryEntries(selectedDate);
                        // updateDateTitle(CalendarDay) only sets the title, so both calendars are
                        // redrawn here.
                        weekCalendarView.notifyCalendarChanged();
                        calendarView.notifyCalendarChanged();
                    }
                });
            }
        });
        // Forces a first bind with the binders and selectedDate just set.
        calendarView.notifyCalendarChanged();
    }

    /**
     * Initial title: today's month and day in the same 'MM月dd日' form the calendar-tap title uses.
     */
    private String getCurrentDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.CHINESE);
        return sdf.format(new Date());
    }

    /**
     * Only writes the title; unlike the LocalDate overload it neither changes selectedDate nor
     * redraws the calendars.
     */
    private void updateDateTitle(CalendarDay date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.CHINESE);
        String dateText = date.getDate().format(DateTimeFormatter.ofPattern("MM月dd日"));
        dateTitle.setText(dateText);
    }

    /**
     * Makes day the selection, hands the adapter the diary map and the new centre date, and posts
     * the jump to page 1 so it runs after the current event, once the adapter holds its new data;
     * with no adapter yet only selectedDate changes.
     */
    private void loadDiaryEntries(CalendarDay day) {
        LocalDate date = day.getDate();
        selectedDate = day;

        if (pagerAdapter != null) {
            pagerAdapter.updateData(diaryMap, date);
            new Handler(Looper.getMainLooper()).post(() -> {
                diaryPager.setCurrentItem(1, false);
            });
        }
    }

    /**
     * Views of one day cell, used by both the month and week day binders: the day number, the
     * background marking today or the selection, and the entry indicator.
     */
    private static class DayViewContainer extends ViewContainer {
        private final TextView textView;
        private final View dateBackground;
        private final View entryIndicator;

        public DayViewContainer(View view) {
            super(view);
            textView = view.findViewById(R.id.calendarDayText);
            dateBackground = view.findViewById(R.id.dateBackground);
            entryIndicator = view.findViewById(R.id.entryIndicator);
        }
    }

    /**
     * Holds the single title TextView used by both the month header and the week header.
     */
    private static class MonthViewContainer extends ViewContainer {
        private final TextView textView;

        public MonthViewContainer(View view) {
            super(view);
            textView = view.findViewById(R.id.headerTextView);
        }
    }
}
