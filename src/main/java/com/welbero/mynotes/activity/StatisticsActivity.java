/*
 * Shows diary statistics: counts for today and for all diaries, plus two line charts of diary
 * counts over the last six months and the last seven days. onCreate builds the DAO, then initViews
 * binds and colors the views, loadStatistics fills the text counters, and setupCharts builds both
 * charts. Each chart builder makes one entry per period with x values counting up from 0 and a
 * parallel label list, so styleChart's index formatter can turn each x back into its label. Dark
 * or light styling is chosen through ThemeManager at each step.
 */
package com.welbero.mynotes.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.utils.ThemeManager;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class StatisticsActivity extends AppCompatActivity {
    /**
     * Created in onCreate before any loading; loadStatistics and both chart builders run every
     * query through it.
     */
    private DiaryDao diaryDao;
    private TextView totalDiaryCount, totalWordCount, totalImageCount, totalTagCount,todayDiaryCount,todayWordCount,todayImageCount;
    private LineChart monthlyChart, weeklyChart;
    /**
     * styleLineDataSet changes this view's top margin in dark mode, so it must be bound before the
     * charts are built.
     */
    TitleBar titleBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_statistics);
        // Later theme code in initViews or styleLineDataSet replaces these flags with its own set.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        diaryDao = new DiaryDao(dbHelper);

        // initViews must run first, because loadStatistics and setupCharts write into the views it
        // binds and would otherwise find them null.
        initViews();
        loadStatistics();
        setupCharts();
    }

    private void initViews() {
        titleBar=findViewById(R.id.titleBar);
        titleBar.getLeftView().setOnClickListener(v -> finish());
        todayDiaryCount = findViewById(R.id.todayDiaryCount);
        todayWordCount = findViewById(R.id.todayWordCount);
        todayImageCount = findViewById(R.id.todayImageCount);
        totalDiaryCount = findViewById(R.id.totalDiaryCount);
        totalWordCount = findViewById(R.id.totalWordCount);
        totalImageCount = findViewById(R.id.totalImageCount);
        totalTagCount = findViewById(R.id.totalTagCount);
        monthlyChart = findViewById(R.id.monthlyChart);
        weeklyChart = findViewById(R.id.weeklyChart);
        TextView todayLabelText = findViewById(R.id.todayLabelText);
        TextView totalLabelText = findViewById(R.id.totalLabelText);
        TextView monthlyText = findViewById(R.id.monthlyText);
        TextView weeklyText = findViewById(R.id.weeklyText);
        // Dark mode only recolors views here; the transparent status bar and title bar margin for
        // dark mode are applied later, in styleLineDataSet.
        if (ThemeManager.isDarkMode(this)) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark));
            titleBar.setLineColor(getResources().getColor(R.color.dark));
            titleBar.setTitleColor(getResources().getColor(R.color.white));
            todayDiaryCount.setTextColor(getResources().getColor(R.color.white));
            todayWordCount.setTextColor(getResources().getColor(R.color.white));
            todayImageCount.setTextColor(getResources().getColor(R.color.white));
            totalDiaryCount.setTextColor(getResources().getColor(R.color.white));
            totalWordCount.setTextColor(getResources().getColor(R.color.white));
            totalImageCount.setTextColor(getResources().getColor(R.color.white));
            totalTagCount.setTextColor(getResources().getColor(R.color.white));
            monthlyChart.setBackgroundColor(getResources().getColor(R.color.dark));
            weeklyChart.setBackgroundColor(getResources().getColor(R.color.dark));
            monthlyText.setTextColor(getResources().getColor(R.color.white));
            weeklyText.setTextColor(getResources().getColor(R.color.white));
            todayLabelText.setTextColor(getResources().getColor(R.color.white));
            totalLabelText.setTextColor(getResources().getColor(R.color.white));
        } else {
            titleBar.setTitleColor(getResources().getColor(R.color.black));
            titleBar.setBackgroundColor(getResources().getColor(R.color.white));
            // 设置状态栏颜色为透明
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // 设置状态栏图标和文字颜色为黑色
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // The cast assumes the title bar's parent gives it margin layout params; the top
            // margin keeps the bar from sitting under the transparent status bar.
            ViewGroup.MarginLayoutParams titleBarParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            titleBarParams.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(titleBarParams);



        }
    }
    /**
     * Today's counters use only the diaries the DAO returns for today's date, while the totals use
     * every diary; the same helper methods compute both sets, so they are counted the same way.
     */
    private void loadStatistics() {
        LocalDate today = LocalDate.now();
        // 今日统计
        List<Diary> todayDiaries = diaryDao.getDiariesByDate(today);
        todayDiaryCount.setText(String.valueOf(todayDiaries.size()));
        todayWordCount.setText(String.valueOf(calculateTotalWords(todayDiaries)));
        todayImageCount.setText(String.valueOf(calculateTotalImages(todayDiaries)));

        // 全部统计
        List<Diary> allDiaries = diaryDao.getAllDiaries();
        totalDiaryCount.setText(String.valueOf(allDiaries.size()));
        totalWordCount.setText(String.valueOf(calculateTotalWords(allDiaries)));
        totalImageCount.setText(String.valueOf(calculateTotalImages(allDiaries)));
        totalTagCount.setText(String.valueOf(calculateTotalTags(allDiaries)));
    }

    private void setupCharts() {
        // 设置月度统计图表
        setupMonthlyChart();
        // 设置每周统计图表
        setupWeeklyChart();
    }

    /**
     * Plots six monthly points ending with the current month. The loop runs i from 5 down to 0, so
     * x = 5 - i: the month five months back lands at x 0 and the current month at x 5. Labels are
     * added in the same order, so each label's index equals its entry's x.
     */
    private void setupMonthlyChart() {
        YearMonth currentMonth = YearMonth.now();
        List<Entry> entries = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        // 获取最近6个月的数据
        for (int i = 5; i >= 0; i--) {
            YearMonth month = currentMonth.minusMonths(i);
            // One DAO count query per month, six in all.
            int diaryCount = diaryDao.getDiaryCountForMonth(month);
            entries.add(new Entry(5 - i, diaryCount));
            labels.add(month.format(DateTimeFormatter.ofPattern("MM月")));
        }

        LineDataSet dataSet = new LineDataSet(entries, "日记数量");
        styleLineDataSet(dataSet);
        
        LineData lineData = new LineData(dataSet);
        monthlyChart.setData(lineData);
        styleChart(monthlyChart, labels);
    }

    /**
     * Follows the monthly pattern over seven days: i from 6 down to 0 gives x = 6 - i, so six days
     * ago is x 0 and today is x 6. Each day's count is the size of the list getDiariesByDate
     * returns, one query per day.
     */
    private void setupWeeklyChart() {
        LocalDate today = LocalDate.now();
        List<Entry> entries = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        // 获取最近7天的数据
        for (int i = 6; i >= 0; i--) {
            LocalDate date = today.minusDays(i);
            int diaryCount = diaryDao.getDiariesByDate(date).size();
            entries.add(new Entry(6 - i, diaryCount));
            labels.add(date.format(DateTimeFormatter.ofPattern("dd日")));
        }

        LineDataSet dataSet = new LineDataSet(entries, "日记数量");
        styleLineDataSet(dataSet);
        
        LineData lineData = new LineData(dataSet);
        weeklyChart.setData(lineData);
        styleChart(weeklyChart, labels);
    }

    /**
     * Styles a line with a filled area under it. The fill color is the same in both branches; only
     * the line, circle and value text colors change with the theme. It is called once per chart,
     * so the dark branch's window and margin changes run twice with the same result.
     */
    private void styleLineDataSet(LineDataSet dataSet) {
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(4f);
        dataSet.setDrawCircleHole(false);
        dataSet.setValueTextSize(10f);
        dataSet.setDrawFilled(true); // 启用填充颜色
        dataSet.setFillColor(Color.parseColor("#80BFEFFF")); // 设置填充颜色

        if (ThemeManager.isDarkMode(this)) {
            dataSet.setColor(Color.WHITE);
            dataSet.setCircleColor(Color.WHITE);
            dataSet.setValueTextColor(Color.WHITE);
            dataSet.setFillColor(Color.parseColor("#80BFEFFF"));
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // Without the light-status-bar flag, the status bar icons are drawn light on the dark
            // background.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            ViewGroup.MarginLayoutParams titleBarParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            titleBarParams.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(titleBarParams);
        } else {
            dataSet.setColor(getResources().getColor(R.color.maincolor));
            dataSet.setCircleColor(getResources().getColor(R.color.maincolor));
            dataSet.setValueTextColor(Color.BLACK);
            dataSet.setFillColor(Color.parseColor("#80BFEFFF")); // 设置浅蓝色的填充颜色
        }
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels. getIdentifier returns 0 when the
     * resource is not found, so the result then stays 0 and no margin is added.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * Applies shared axis and touch settings, then redraws. The index formatter maps each x value
     * to the label at that position, and a granularity of 1 keeps the axis from showing fractional
     * x values that have no label. Scaling is off while dragging stays on.
     */
    private void styleChart(LineChart chart, List<String> labels) {
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(false);
        
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(ThemeManager.isDarkMode(this) ? Color.WHITE : Color.BLACK);

        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisRight().setEnabled(false);
        chart.getAxisLeft().setTextColor(ThemeManager.isDarkMode(this) ? Color.WHITE : Color.BLACK);

        chart.invalidate(); // 刷新图表
    }

    /**
     * Sums the character length of each diary's content string; an empty list gives 0.
     */
    private int calculateTotalWords(List<Diary> diaries) {
        return diaries.stream()
                .mapToInt(d -> d.getContent().length())
                .sum();
    }

    /**
     * A diary whose image list is null adds 0 instead of throwing.
     */
    private int calculateTotalImages(List<Diary> diaries) {
        return diaries.stream()
                .mapToInt(d -> d.getImages() != null ? d.getImages().size() : 0)
                .sum();
    }
    /**
     * Flattens every diary's tag list and keeps the distinct ones, so a tag shared by several
     * diaries counts once, with equality decided by the tag objects' equals. For example, tags {a,
     * b} and {b, c} give 3.
     */
    private int calculateTotalTags(List<Diary> diaries) {
        return (int) diaries.stream()
                .flatMap(d -> d.getTags().stream())
                .distinct()
                .count();
    }
}
