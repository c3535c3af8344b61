/*
 * Runs the diary home screen: a month calendar and a week strip that swap on a vertical fling or a
 * title tap, above a horizontal pager of diary pages, with buttons for the menu, search and a new
 * entry. onCreate runs the security gate, loads every diary from DiaryDao into diaryMap keyed by
 * local date, builds the views, both calendars and the pager, then asks the server for
 * subscription status. Both calendar day binders read the shared selectedDate and datesWithEntries
 * fields, so the code calls notifyCalendarChanged on both views after changing them. The pager is
 * always reset to its centre page 1, with page 0 and page 2 showing the day before and the day
 * after.
 */
package com.welbero.mynotes.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.bar.TitleBar;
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
import com.welbero.mynotes.adapter.DiaryPagerAdapter;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.fragment.MenuFragment;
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

/**
 * Both calendars, the pager and the editor result handler share the fields below, so a change made
 * through one path has to be redrawn on the other views.
 */
public class MainActivity extends AppCompatActivity {
    AppBarLayout appBar;
    TitleBar titleBar;
    ImageButton menuButton;
    ImageButton searchButton;
    FloatingActionButton fab;
    private CalendarView calendarView;
    private WeekCalendarView weekCalendarView;
    /**
     * True while the month calendar is shown and false while the week strip is shown; a fling or a
     * title tap flips it.
     */
    private boolean isCalendarExpanded = true;
    /**
     * The highlighted day in both calendars, and the date passed to the editor, image sharing and
     * text export; setupCalendar first sets it to today.
     */
    private CalendarDay selectedDate = null;
    private DiaryDao diaryDao;
    /**
     * The dates that get an entry dot; loadAllDiaries fills it from diaryMap keys and
     * updateDatesWithEntries then replaces it with the DAO's date list.
     */
    private Set<LocalDate> datesWithEntries = new HashSet<>();
    private GestureDetector gestureDetector;
    private ViewPager2 diaryPager;
    private DiaryPagerAdapter pagerAdapter;
    /**
     * Diaries grouped by the local date of their creation time; this same map object is passed to
     * DiaryPagerAdapter when the adapter is built or updated.
     */
    private Map<LocalDate, List<Diary>> diaryMap = new HashMap<>();
    private ActivityResultLauncher<Intent> editDiaryLauncher;
    private static final int REQUEST_NEW_DIARY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists; calling finish() inside it does not end onCreate, so the
        // rest of the setup below still runs.
        checkSecuritySettings(); // 检查安全设置
        ThemeManager.applyTheme(this);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // The DAO has to exist before loadAllDiaries, and diaryMap has to be filled before
        // setupDiaryPager hands it to the adapter.
        diaryDao = new DiaryDao(new DatabaseHelper(this));
        // 初始化时加载所有数据
        loadAllDiaries();
        // setupViews creates gestureDetector, which the touch listener below uses, so it must run
        // first.
        setupViews();
        // Also sets selectedDate to today, so the FAB and the menu have a date from the start.
        setupCalendar();
        setupWeekCalendar();
        setupDiaryPager();
        // Calls notifyCalendarChanged on both calendars, so it can only run after setupCalendar
        // and setupWeekCalendar have assigned them.
        updateDatesWithEntries();
        checkSubscriptionStatusWithRetry();

        // ACTION_DOWN is reported as unhandled and is not given to the detector, so the calendar
        // cells still receive the press; every later event goes through onFling's result.
        View.OnTouchListener touchListener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return false;
            }
            return gestureDetector.onTouchEvent(event);
        };

        // One listener serves both views, so a vertical fling works in either month or week mode.
        calendarView.setOnTouchListener(touchListener);
        weekCalendarView.setOnTouchListener(touchListener);

        // 初始化 ActivityResultLauncher
        editDiaryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK triggers a reload; a cancelled edit leaves diaryMap and the
                    // dots as they were.
                    if (result.getResultCode() == RESULT_OK) {
                        // 重新加载日记数据
                        loadAllDiaries();
                        // 更新日期标记
                        updateDatesWithEntries();
                        // 刷新当前页面
                        if (selectedDate != null) {
                            // 重新设置适配器以刷新视图
                            diaryPager.setAdapter(pagerAdapter);
                            // Setting the same adapter again rebinds every page; the adapter keeps
                            // its own centre date, and page 1 is that date.
                            diaryPager.setCurrentItem(1, false);
                        }
                    }
                });


    }

    /**
     * Demands verification only when a password or face lock is on and the stored auth status is
     * missing or stale; with both locks off it returns at once and the activity loads normally.
     */
    private void checkSecuritySettings() {
        SharedPreferences prefs = getSharedPreferences("security_settings", MODE_PRIVATE);
        boolean passwordEnabled = prefs.getBoolean("password_enabled", false);
        boolean faceEnabled = prefs.getBoolean("face_recognition_enabled", false);

        // 检查是否开启了任一安全功能
        if (passwordEnabled || faceEnabled) {
            // 从 SharedPreferences 中获取统一的安全验证状态
            SharedPreferences authPrefs = getSharedPreferences("auth_status", MODE_PRIVATE);
            boolean isAuthenticated = authPrefs.getBoolean("is_authenticated", false);
            long authTime = authPrefs.getLong("auth_time", 0);
            // The age is compared with 30*60*1000 = 1,800,000 ms. For example, authenticating 31
            // minutes ago gives 1,860,000 ms, which is over the limit, so verification is shown. A
            // missing auth_time defaults to 0, which makes the age the full epoch time, so it
            // always counts as expired.
            long currentTime = System.currentTimeMillis();

            // 未验证或验证已过期
            if (!isAuthenticated || (currentTime - authTime) > 30 * 60 * 1000) { // 30分钟过期

                // 跳转到验证页面
                Intent intent = new Intent(this, SecurityVerificationActivity.class);
                // 传递当前启用的验证方式
                String verificationType;
                // When both locks are on, face verification is requested.
                if (faceEnabled) {
                    verificationType = "face";
                } else {
                    verificationType = "password";
                }
                intent.putExtra("verification_type", verificationType);
                startActivity(intent);
                // Removes this activity from the back stack, so Back from the verification screen
                // does not return here.
                finish(); // 结束当前Activity，防止用户返回主界面
            }
        }
    }

    /**
     * Makes a single request through ApiService. On success=true it parses product_id and
     * expiration_date and passes them to UserManager. On success=false, a missing key (getString
     * throws) or a date that does not match the pattern (ParseException), it goes to onError,
     * which only logs, and updateSubscription is not called.
     */
    private void checkSubscriptionStatusWithRetry() {
        ApiService.checkSubscriptionStatus(this, new ApiService.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (result.getBoolean("success")) {
                        Log.d("TAG", "获取订阅状态====: " + result.toString());
                        String productId = result.getString("product_id");
                        String expirationDateStr = result.getString("expiration_date");
                        // Parses in the device's default time zone and locale, so the server
                        // string must match "yyyy-MM-dd HH:mm:ss" exactly.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        UserManager.getInstance(MainActivity.this).updateSubscription(
                                productId,
                                expirationDateStr != null ? sdf.parse(expirationDateStr) : null
                        );
                    } else {
                        onError("获取订阅状态失败");
                    }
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
     * Rebuilds diaryMap from scratch: it clears the map, then groups every diary by its creation
     * day. The dot set is then set to the map's keys, so a day has a dot only if at least one
     * diary was created on it.
     */
    private void loadAllDiaries() {
        diaryMap.clear();
        List<Diary> allDiaries = diaryDao.getAllDiaries();
        for (Diary diary : allDiaries) {
            Log.d("TAG", "loadAllDiaries: " + diary.getTags());
            // The creation Date is converted in the system default zone; a diary created at 23:30
            // and one created 40 minutes later fall under two different keys.
            LocalDate date = diary.getCreateDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // computeIfAbsent creates the list on the first diary of a day; entries within a day
            // keep the order the DAO returned them in.
            diaryMap.computeIfAbsent(date, k -> new ArrayList<>()).add(diary);
        }

        // 更新日期标记
        datesWithEntries.clear();
        datesWithEntries.addAll(diaryMap.keySet());
    }

    public List<Diary> getDiariesForDate(LocalDate date) {
        // A date with no entries gets a new empty list that is not stored in the map, so adding to
        // the returned list does not change diaryMap.
        return diaryMap.getOrDefault(date, new ArrayList<>());
    }


    private void setupViews() {
        // 设置Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Must come before getSupportActionBar, which returns the toolbar set here.
        setSupportActionBar(toolbar);
        // 隐藏系统的默认标题
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (ThemeManager.isDarkMode(this)) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.dark));
        } else {
            // 重新设置背景色
            toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        }

        // 初始化工具栏按钮
        TextView dateTitle = findViewById(R.id.dateTitle);
        menuButton = findViewById(R.id.menuButton);
        searchButton = findViewById(R.id.searchButton);
        fab = findViewById(R.id.fab);

        // The first title uses the short month-day form; picking a date later switches it to the
        // full year-month-day form from updateDateTitle(LocalDate).
        dateTitle.setText(getCurrentDateString());

        findViewById(R.id.dateTitle).setOnClickListener(v -> {
            toggleCalendarView();
        });


        // 初始化手势检测器
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only flings where the vertical speed dominates are handled. Android's Y axis
                // points down, so with velocityX=300 and velocityY=-900 the fling counts as upward
                // and collapses the view to the week strip. Flings that are mostly horizontal
                // return false and reach the pager and the calendars.
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    if (velocityY > 0) {
                        // 下滑
                        if (!isCalendarExpanded) {
                            // The flag changes before the animation starts, so a second fling in
                            // the same direction during the animation does nothing.
                            isCalendarExpanded = true;
                            switchToMonthView();  // 使用动画切换到月视图
                        }
                    } else {
                        // 上滑
                        if (isCalendarExpanded) {
                            isCalendarExpanded = false;
                            switchToWeekView();  // 使用动画切换到周视图
                        }
                    }
                    // Any mostly vertical fling is consumed, even when the view is already in the
                    // requested mode.
                    return true;
                }
                return false;
            }
        });


        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selected day the tap is ignored; otherwise the day goes to
                // EditDiaryActivity as an ISO string such as yyyy-MM-dd, and the result comes back
                // through editDiaryLauncher.
                if (selectedDate != null) {
                    Intent intent = new Intent(MainActivity.this, EditDiaryActivity.class);
                    intent.putExtra("date", selectedDate.getDate().toString());
                    editDiaryLauncher.launch(intent);
                }
            }
        });

        // The stored setting is compared with the literal labels for left and centre; any other
        // value, including the default, puts the FAB at bottom-end. updateFabPosition holds the
        // same logic for onResume.
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        String position = prefs.getString("bottom_button_position", "右侧");
        // The cast needs the FAB's parent to be a CoordinatorLayout; any other parent throws
        // ClassCastException here.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();

        if (position.equals("左侧")) {
            params.gravity = Gravity.BOTTOM | Gravity.START;
        } else if (position.equals("中间")) {
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else { // 右侧
            params.gravity = Gravity.BOTTOM | Gravity.END;
        }

        // Mutating the gravity alone does not trigger a new layout; passing the params back does.
        fab.setLayoutParams(params);

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new MenuFragment and listener are created on each tap, and the fragment is
                // shown under the tag "MenuFragment".
                MenuFragment menuFragment = new MenuFragment();
                menuFragment.setOnMenuItemSelectedListener(new MenuFragment.OnMenuItemSelectedListener() {
                    @Override
                    public void onMenuItemSelected(int itemId) {
                        // 处理菜单项点击
                        if (itemId == MenuFragment.ID_SHARE_IMAGE) {
                            Intent intent = new Intent(MainActivity.this, ShareImageActivity.class);
                            // Sharing and export receive the selected day as an ISO string, the
                            // same way the FAB does.
                            intent.putExtra("date", selectedDate.getDate().toString());
                            startActivity(intent);
                        } else if (itemId == MenuFragment.ID_EXPORT_TEXT) {
                            Intent intent = new Intent(MainActivity.this, ExportTextActivity.class);
                            intent.putExtra("date", selectedDate.getDate().toString());
                            startActivity(intent);
                        } else if (itemId == MenuFragment.ID_ON_THIS_DAY) {
                            Intent intent = new Intent(MainActivity.this, OnThisDayActivity.class);
                            startActivity(intent);
                        } else if (itemId == MenuFragment.ID_STATISTICS) {
                            Intent intent = new Intent(MainActivity.this, StatisticsActivity.class);
                            startActivity(intent);
                        } else if(itemId == MenuFragment.ID_TAG_MANAGE) {
                            Intent intent = new Intent(MainActivity.this, TagManagementActivity.class);
                            startActivity(intent);
                        }else if(itemId == 6) {
                            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                            startActivity(intent);
                        }
                    }
                });
                menuFragment.show(getSupportFragmentManager(), "MenuFragment");

            }
        });

        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs after onCreate as well, so at startup the diaries are read a second time here.
        super.onResume();
        ThemeManager.applyTheme(this);
        Log.d("TAG", "onResume: onResume");
        // isFinishing is true once checkSecuritySettings has called finish(), and the reload is
        // skipped in that case.
        if (!isFinishing()) {
            loadAllDiaries();
            updateDatesWithEntries();
            if (selectedDate != null) {
                // A new adapter is centred on the selected day instead of today, so returning from
                // another screen keeps the day the user was on, shown on page 1.
                pagerAdapter = new DiaryPagerAdapter(this, diaryMap, selectedDate.getDate());
                diaryPager.setAdapter(pagerAdapter);
                diaryPager.setCurrentItem(1, false);
            }
        }
        // 当Activity恢复时刷新FAB位置，以应用新的设置
        if (fab != null) {
            // Reapplies the FAB position so a change made in SettingsActivity shows up without
            // restarting.
            updateFabPosition();
        }
    }

    /**
     * Reads bottom_button_position and maps the left and centre labels to START and
     * CENTER_HORIZONTAL, and everything else to END, always anchored to the bottom.
     */
    private void updateFabPosition() {
        // 从SharedPreferences读取位置
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        String position = prefs.getString("bottom_button_position", "右侧"); // 默认为右侧

        // 获取FAB的布局参数
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();

        // 根据保存的设置，设置CoordinatorLayout的gravity属性
        if (position.equals("左侧")) {
            params.gravity = Gravity.BOTTOM | Gravity.START;
        } else if (position.equals("中间")) {
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else { // 默认为右侧
            params.gravity = Gravity.BOTTOM | Gravity.END;
        }

        // 应用新的布局参数
        fab.setLayoutParams(params);
    }

    /**
     * Replaces the dot set with the DAO's date list, read through a new DAO and helper. It then
     * redraws both calendars so the binders read the new set; it needs both views to be set up.
     */
    private void updateDatesWithEntries() {
        datesWithEntries.clear();
        DiaryDao diaryDao = new DiaryDao(new DatabaseHelper(this));
        List<LocalDate> dates = diaryDao.getAllDiaryDates();
        datesWithEntries.addAll(dates);

        // 刷新日历视图
        calendarView.notifyCalendarChanged();
        weekCalendarView.notifyCalendarChanged();


    }

    /**
     * Keeps a three-page window centred on the adapter's current date. After a swipe settles on
     * page 0 or 2, the adapter is recentred on that day and the pager jumps back to page 1 without
     * animation, so the user can keep swiping one day at a time in either direction.
     */
    private void setupDiaryPager() {
        diaryPager = findViewById(R.id.diaryPager);
        // Starts on today; onResume and loadDiaryEntries later recentre it on selectedDate.
        pagerAdapter = new DiaryPagerAdapter(this, diaryMap, LocalDate.now());
        diaryPager.setAdapter(pagerAdapter);

        // 设置初始页面为中间（今天）
        diaryPager.setCurrentItem(1, false);

        // 设置ViewPager2的属性
        diaryPager.setUserInputEnabled(true);
        diaryPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // A limit of 2 keeps both neighbour pages built while page 1 is shown.
        diaryPager.setOffscreenPageLimit(2);

        // 添加页面滚动监听器
        diaryPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Records that a SETTLING state happened since the last IDLE. The jump back to 1
            // without animation produces no SETTLING, so it cannot start another recentre.
            private boolean isSettling = false;

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager2.SCROLL_STATE_IDLE && isSettling) {
                    // 滑动停止，重置到中间页面
                    isSettling = false;
                    int currentPosition = diaryPager.getCurrentItem();
                    if (currentPosition != 1) {
                        // 计算目标页面的日期
                        LocalDate targetDate = pagerAdapter.getCurrentDate().plusDays(currentPosition - 1);
                        pagerAdapter.updateData(diaryMap, targetDate);
                        // 重置ViewPager到中间位置
                        diaryPager.setCurrentItem(1, false);
                    }
                } else if (state == ViewPager2.SCROLL_STATE_SETTLING) {
                    isSettling = true;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // 页面改变时，更新日期和标题
                LocalDate selectedLocalDate = pagerAdapter.getCurrentDate().plusDays(position - 1);
                CalendarDay selectedCalendarDay = new CalendarDay(selectedLocalDate, DayPosition.MonthDate);
                // updateDateTitle already sets selectedDate and redraws both calendars; the next
                // three lines repeat that with an equal value.
                updateDateTitle(selectedLocalDate);
                MainActivity.this.selectedDate = selectedCalendarDay;
                calendarView.notifyCalendarChanged();
                weekCalendarView.notifyCalendarChanged();
            }

        });


    }

    /**
     * Sets selectedDate, redraws both calendars and writes the full year-month-day title. The
     * CalendarDay overload further down only writes a month-day title; Java picks between them by
     * the argument's static type.
     */
    private void updateDateTitle(LocalDate date) {
        selectedDate = new CalendarDay(date, DayPosition.MonthDate);
        // 更新日历视图
        calendarView.notifyCalendarChanged();
        weekCalendarView.notifyCalendarChanged();
        TextView dateTitle = findViewById(R.id.dateTitle);
        dateTitle.setText(date.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")));
    }


    /**
     * Sets up a week strip spanning 50 days on each side of today, with weeks starting on Sunday,
     * and scrolls it to the week that holds today.
     */
    private void setupWeekCalendar() {
        weekCalendarView = findViewById(R.id.weekCalendarView);

        LocalDate now = LocalDate.now();
        DayOfWeek firstDayOfWeek = DayOfWeek.SUNDAY;

        // 设置周头部Binder
        weekCalendarView.setWeekHeaderBinder(new WeekHeaderFooterBinder<MonthViewContainer>() {
            @Override
            public void bind(@NonNull MonthViewContainer container, @NonNull Week week) {
                // Index 6 is the last of the week's seven days; the header text depends on whether
                // those two days share a month or a year.
                LocalDate firstDate = week.getDays().get(0).getDate();
                LocalDate lastDate = week.getDays().get(6).getDate();

                // 如果在同一个月
                if (firstDate.getMonth() == lastDate.getMonth()) {
                    container.textView.setText(firstDate.format(DateTimeFormatter.ofPattern("yyyy年MM月")));
                }
                // 如果在同一年但不同月
                else if (firstDate.getYear() == lastDate.getYear()) {
                    container.textView.setText(String.format("%d年%d-%d月",
                            firstDate.getYear(),
                            firstDate.getMonthValue(),
                            lastDate.getMonthValue()));
                }
                // 跨年
                else {
                    container.textView.setText(String.format("%d年%d月-%d年%d月",
                            firstDate.getYear(),
                            firstDate.getMonthValue(),
                            lastDate.getYear(),
                            lastDate.getMonthValue()));
                }
            }

            @NonNull
            @Override
            public MonthViewContainer create(@NonNull View view) {
                return new MonthViewContainer(view);
            }
        });
        // 设置日期Binder
        WeekDayBinder<DayViewContainer> dayBinder = new WeekDayBinder<DayViewContainer>() {
            @NonNull
            @Override
            public DayViewContainer create(@NonNull View view) {
                return new DayViewContainer(view);
            }

            @Override
            public void bind(@NonNull DayViewContainer container, @NonNull WeekDay day) {
                // 设置日期文本
                container.textView.setText(String.valueOf(day.getDate().getDayOfMonth()));

                // 获取今天的日期并与当前日期比较
                boolean isToday = day.getDate().equals(LocalDate.now());
                boolean isSelected = selectedDate != null && day.getDate().equals(selectedDate.getDate());
                boolean hasEntry = datesWithEntries.contains(day.getDate());
                // Compares only the month of the year with today's month, so days from
                // neighbouring months in the range are grayed, lose their dot and ignore taps.
                boolean isCurrentMonth = day.getDate().getMonth() == YearMonth.now().getMonth();

                // 重置背景
                container.dateBackground.setVisibility(View.VISIBLE);
                // Styles are chosen in a fixed order: other month, then today, then selected, then
                // plain. A selected today therefore keeps the today background.
                if (!isCurrentMonth) {
                    // 非当月日期
                    container.textView.setTextColor(Color.GRAY);
                    container.dateBackground.setVisibility(View.INVISIBLE);
                    container.entryIndicator.setVisibility(View.GONE);
                }else if (isToday) {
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
                    container.entryIndicator.setBackgroundColor(getResources().getColor(R.color.today_date_background));
                    if (ThemeManager.isDarkMode(MainActivity.this)) {
                        container.textView.setTextColor(Color.WHITE);
                    } else {
                        container.textView.setTextColor(Color.BLACK);
                    }
                }


                // The dot shows only when the day has an entry and belongs to the current month.
                container.entryIndicator.setVisibility(hasEntry && isCurrentMonth ? View.VISIBLE : View.GONE);

                // The listener is set again on each bind and captures this bind's day. A tap first
                // gets the short title from updateDateTitle(CalendarDay); loadDiaryEntries then
                // overwrites it with the full title and recentres the pager.
                container.getView().setOnClickListener(v -> {
                    if (isCurrentMonth) {

                        selectedDate = new CalendarDay(day.getDate(), DayPosition.MonthDate);
                        updateDateTitle(selectedDate);
                        loadDiaryEntries(selectedDate);
                        weekCalendarView.notifyCalendarChanged();
                        calendarView.notifyCalendarChanged();
                    }
                });
            }
        };

        weekCalendarView.setDayBinder(dayBinder);

        // 设置范围
        LocalDate startDate = now.minusDays(50);
        LocalDate endDate = now.plusDays(50);

        // setup must run before scrollToWeek; the range is fixed at setup time, so dates more than
        // 50 days away are not reachable in the strip.
        weekCalendarView.setup(startDate, endDate, firstDayOfWeek);
        weekCalendarView.scrollToWeek(now);
    }

    /**
     * Over 200 ms, shrinks the month calendar from scaleY 1 to 0.8 and fades it out; halfway,
     * progress 0.5 gives scale 0.9 and alpha 0.5. At the end it hides the month view and fades the
     * week strip in from scale 0.8 over 150 ms.
     */
    private void switchToWeekView() {
        // 创建动画
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            // 月视图缩小并消失
            float currentScale = 0.8f + 0.2f * progress;
            calendarView.setScaleY(currentScale);
            calendarView.setAlpha(progress);
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                calendarView.setVisibility(View.GONE);
                weekCalendarView.setVisibility(View.VISIBLE);

                // 周视图淡入并恢复大小
                weekCalendarView.setAlpha(0f);
                weekCalendarView.setScaleY(0.8f);
                weekCalendarView.animate()
                        .alpha(1f)
                        .scaleY(1f)
                        .setDuration(150)
                        .start();
            }
        });

        animator.setDuration(200);
        animator.start();
    }

    /**
     * Swaps visibility at the start rather than the end, then grows the month calendar from scaleY
     * 0.8 to 1 and alpha 0 to 1 over 250 ms. This also restores the values switchToWeekView left
     * on it; the week strip is hidden at once with no animation.
     */
    private void switchToMonthView() {
        // 创建动画
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            // 月视图放大并淡入
            float currentScale = 0.8f + 0.2f * progress;
            calendarView.setScaleY(currentScale);
            calendarView.setAlpha(progress);
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                weekCalendarView.setVisibility(View.GONE);
                calendarView.setVisibility(View.VISIBLE);
            }
        });

        animator.setDuration(250);
        animator.start();
    }

    /**
     * The flag flips after the switch starts; the switch methods do not read it, so the order does
     * not change the result.
     */
    private void toggleCalendarView() {
        if (isCalendarExpanded) {
            switchToWeekView();  // 使用动画切换到周视图
        } else {
            switchToMonthView();  // 使用动画切换到月视图
        }
        isCalendarExpanded = !isCalendarExpanded;
    }

    /**
     * Covers 21 months, the current one plus 10 on each side, with Sunday as the first weekday; it
     * also seeds selectedDate with today.
     */
    private void setupCalendar() {
        calendarView = findViewById(R.id.calendarView);

        YearMonth currentMonth = YearMonth.now();
        YearMonth startMonth = currentMonth.minusMonths(10);
        YearMonth endMonth = currentMonth.plusMonths(10);
        DayOfWeek firstDayOfWeek = DayOfWeek.SUNDAY;

        calendarView.setup(startMonth, endMonth, firstDayOfWeek);
        calendarView.scrollToMonth(currentMonth);
        selectedDate = new CalendarDay(LocalDate.now(), DayPosition.MonthDate);

        calendarView.setMonthHeaderBinder(new MonthHeaderFooterBinder<MonthViewContainer>() {
            @NonNull
            @Override
            public MonthViewContainer create(@NonNull View view) {
                return new MonthViewContainer(view);
            }

            @Override
            public void bind(@NonNull MonthViewContainer container, @NonNull CalendarMonth month) {
                container.textView.setText(month.getYearMonth().format(DateTimeFormatter.ofPattern("yyyy年MM月")));
            }
        });

        calendarView.setDayBinder(new MonthDayBinder<DayViewContainer>() {
            @NonNull
            @Override
            public DayViewContainer create(@NonNull View view) {
                return new DayViewContainer(view);
            }

            @Override
            public void bind(@NonNull DayViewContainer container, @NonNull CalendarDay day) {
                container.textView.setText(String.valueOf(day.getDate().getDayOfMonth()));

                // 获取今天的日期并与当前日期比较
                boolean isToday = day.getDate().equals(LocalDate.now());
                boolean isSelected = selectedDate != null && day.getDate().equals(selectedDate.getDate());
                boolean hasEntry = datesWithEntries.contains(day.getDate());

                // 重置所有背景样式
                if (day.getPosition() == DayPosition.MonthDate) {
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
                        if (ThemeManager.isDarkMode(MainActivity.this)) {
                            container.textView.setTextColor(Color.WHITE);
                        } else {
                            container.textView.setTextColor(Color.BLACK);
                        }
                    }

                    // 设置指示器可见性
                    container.entryIndicator.setVisibility(hasEntry ? View.VISIBLE : View.GONE);
                } else {
                    container.textView.setTextColor(Color.GRAY);
                    container.dateBackground.setVisibility(View.INVISIBLE);
                    container.entryIndicator.setVisibility(View.GONE);
                }

                // A tap on a day of the displayed month selects it, writes the short title, then
                // calls loadDiaryEntries, which sets the full title, redraws both calendars and
                // recentres the pager on that day.
                container.getView().setOnClickListener(v -> {
                    Log.d("TAG", "bind: " + day.getDate());
                    if (day.getPosition() == DayPosition.MonthDate) {
                        selectedDate = day;
                        updateDateTitle(day);
                        loadDiaryEntries(day);
                        calendarView.notifyCalendarChanged();
                    }
                });
            }
        });

        // Forces a redraw so the binders set above are applied to the months already laid out by
        // setup.
        calendarView.notifyCalendarChanged();
    }


    /**
     * Formats today's month and day using the Chinese locale; it is used only for the first title.
     */
    private String getCurrentDateString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日", Locale.CHINESE);
        return dateFormat.format(new Date());
    }

    /**
     * Header holder shared by the month header binder and the week header binder; both write into
     * the same headerTextView.
     */
    private static class MonthViewContainer extends ViewContainer {
        private final TextView textView;

        public MonthViewContainer(@NonNull View view) {
            super(view);
            textView = view.findViewById(R.id.headerTextView);
        }
    }

    /**
     * Day cell holder shared by both day binders: the day number, the today or selected
     * background, and the entry dot.
     */
    private static class DayViewContainer extends ViewContainer {
        private final TextView textView;
        private final View dateBackground;
        private final View entryIndicator;

        public DayViewContainer(@NonNull View view) {
            super(view);
            textView = view.findViewById(R.id.calendarDayText);
            dateBackground = view.findViewById(R.id.dateBackground);
            entryIndicator = view.findViewById(R.id.entryIndicator);

        }
    }


    /**
     * Only rewrites the title in the short month-day form and leaves selectedDate unchanged; the
     * SimpleDateFormat it builds is not used for the output.
     */
    private void updateDateTitle(CalendarDay day) {
        TextView dateTitle = findViewById(R.id.dateTitle);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日", Locale.CHINESE);
        dateTitle.setText(day.getDate().format(DateTimeFormatter.ofPattern("MM月dd日")));
    }

    /**
     * Reloads diaryMap and the dots from the entries, recentres the pager on the selected day if
     * there is one, then redraws both calendars.
     */
    private void refreshData() {
        // 重新加载所有数据
        loadAllDiaries();

        // 如果当前有选中的日期，重新加载该日期的内容
        if (selectedDate != null) {
            loadDiaryEntries(selectedDate);
        }

        // 刷新日历视图
        calendarView.notifyCalendarChanged();
        weekCalendarView.notifyCalendarChanged();
    }

    /**
     * Makes the day the selected date and gives it the full title, which also redraws both
     * calendars; with no adapter yet, only those two steps happen.
     */
    private void loadDiaryEntries(CalendarDay day) {
        LocalDate date = day.getDate();
        this.selectedDate = day;
        updateDateTitle(date);
        // This recentres the adapter on the day and snaps the pager back to its centre page, which
        // is position 1.
        if (pagerAdapter != null) {
            pagerAdapter.updateData(diaryMap, date);
            diaryPager.setCurrentItem(1, false);
        }
    }


}
