/*
 * Lists the diaries written on one day, which is passed as the "date" extra in ISO form such as
 * yyyy-MM-dd. onCreate parses the date and fills the year, month-day and weekday header. It then
 * sets the title, loads that day's diaries from the DAO and shows them in a vertical list. Last,
 * it applies the light or dark theme.
 */
package com.welbero.mynotes.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.adapter.DiaryAdapter;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.utils.ThemeManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class DiaryListActivity extends AppCompatActivity {

    TitleBar titleBar;
    private RecyclerView recyclerView;
    private DiaryDao diaryDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_diary_list);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        recyclerView = findViewById(R.id.diarylistrecyclerView);
        diaryDao = new DiaryDao(new DatabaseHelper(this));
        titleBar = findViewById(R.id.titleBar);
        titleBar.getLeftView().setOnClickListener(v -> finish());

        Intent intent = getIntent();
        String selectedDate = intent.getStringExtra("date");
        // LocalDate.parse expects ISO format; a missing extra or any other format makes it throw,
        // and the screen fails to open.
        LocalDate localDate = LocalDate.parse(selectedDate);
        TextView yearText = findViewById(R.id.yearText);
        TextView dateText = findViewById(R.id.dateText);
        TextView weekDayText = findViewById(R.id.weekDayText);

        yearText.setText(String.valueOf(localDate.getYear()));
        dateText.setText(localDate.format(DateTimeFormatter.ofPattern("MM月dd日")));
        // getValue numbers the days Monday 1 through Sunday 7, and getWeekDay maps each number to
        // a weekday name.
        weekDayText.setText(getWeekDay(localDate.getDayOfWeek().getValue()));

        // 设置标题
        titleBar.setTitle(localDate.format(DateTimeFormatter.ofPattern("MM月dd日")));

        // 加载该日期的日记
        List<Diary> diaries = diaryDao.getDiariesByDate(localDate);
        // The list is fetched only once, here. Edits or deletions made in opened diaries show only
        // after the screen is created again.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DiaryAdapter(diaries, this));

        // Both themes make the status bar transparent and let content draw under it, so the title
        // bar gets a top margin equal to the status bar height. Dark mode drops the
        // light-status-bar flag so icons draw light.
        if (ThemeManager.isDarkMode(this)) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark));
            titleBar.setLineColor(getResources().getColor(R.color.dark));
            titleBar.setTitleColor(getResources().getColor(R.color.white));
            yearText.setTextColor(getResources().getColor(R.color.white));
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);
        } else {
            // 设置状态栏为透明
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // 设置状态栏文字颜色为深色
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // 设置 titleBar 上边距
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);
        }
    }

    private int getStatusBarHeight() {
        // Returns 0 if the platform dimension is missing, so no margin is added.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private String getWeekDay(int dayOfWeek) {
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // The array starts at Sunday, so % 7 turns Sunday's 7 into index 0 and leaves Monday 1
        // through Saturday 6 unchanged. For example, Wednesday's 3 picks 星期三.
        return weekDays[dayOfWeek % 7];
    }

}
