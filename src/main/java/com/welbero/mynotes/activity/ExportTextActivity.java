/*
 * Shows all diaries of one day as plain text and lets the user copy that text to the clipboard.
 * onCreate does all the work. It styles the title bar, text and scroll view for the current theme,
 * then reads the day from the launching Intent and loads that day's diaries. It renders them into
 * one string, which is both displayed and reused by the copy button.
 */
package com.welbero.mynotes.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.entity.Tag;
import com.welbero.mynotes.utils.ThemeManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class ExportTextActivity extends AppCompatActivity {
    private DiaryDao diaryDao;
    private TextView contentText;
    TitleBar titleBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_export_text);
        // The theme branch below replaces these flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        titleBar = findViewById(R.id.titleBar);
        ScrollView scrollView = findViewById(R.id.scrollView1);
        contentText = findViewById(R.id.contentText);
        diaryDao = new DiaryDao(new DatabaseHelper(this));
        // 设置状态栏图标和背景颜色
        if (ThemeManager.isDarkMode(this)) {
            // In dark mode the title bar line matches its dark background, and the text is white
            // on a black scroll view.
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark)); // 设置背景颜色
            titleBar.setLineColor(getResources().getColor(R.color.dark)); // 设置线条颜色
            titleBar.setTitleColor(getResources().getColor(R.color.white)); // 设置标题颜色
            contentText.setTextColor(getResources().getColor(R.color.white));
            scrollView.setBackgroundColor(getResources().getColor(R.color.black));
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // Draws under the transparent status bar; the top margin set below keeps the title bar
            // clear of it.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            //避免titleBar图标被状态栏遮挡
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            // 增加顶部边距
            layoutParams.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(layoutParams);
        }else {
            titleBar.setTitleColor((getResources().getColor(R.color.black))); // 设置标题颜色
            titleBar.setBackgroundColor(getResources().getColor(R.color.white)); // 设置背景颜色
            contentText.setTextColor(getResources().getColor(R.color.black));
            scrollView.setBackgroundColor(getResources().getColor(R.color.white));
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // The light-status-bar flag gives dark status icons over the white title bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);  //深灰色

            //避免titleBar图标被状态栏遮挡
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            // 增加顶部边距
            layoutParams.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(layoutParams);

        }
        // 获取传入的日期
        String dateStr = getIntent().getStringExtra("date");
        // The extra must be an ISO yyyy-MM-dd string, since LocalDate.parse expects that format
        // and throws on anything else or on null.
        LocalDate date = LocalDate.parse(dateStr);

        // 获取当天的日记
        List<Diary> diaries = diaryDao.getDiariesByDate(date);

        // 格式化内容
        StringBuilder content = new StringBuilder();
        // The header is the date in Chinese form followed by the weekday name, then a blank line.
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
        content.append(date.format(dateFormatter))
               .append(" ")
               .append(getWeekDay(date.getDayOfWeek().getValue()))
                .append("\n\n");

        // 添加每条日记
        for (Diary diary : diaries) {
            // 添加时间
            LocalDateTime time = LocalDateTime.ofInstant(
                    diary.getCreateDate().toInstant(),
                    ZoneId.systemDefault()
            );
            // Each entry's creation Date is converted to local time in the device's default zone
            // and shown as HH:mm. Then follow the title, the content prefixed by "> ", one line
            // per tag and the location; an empty title, tag list or location is skipped.
            content.append("⏰")
                   .append(time.format(DateTimeFormatter.ofPattern("HH:mm")))
                          .append("\n");

            // 添加标题（如果有）
            if (diary.getTitle() != null && !diary.getTitle().isEmpty()) {
                content.append(diary.getTitle()).append("\n");
            }

            // 添加内容
            content.append("> ").append(diary.getContent()).append("\n");

            // 添加标签（如果有）
            if (diary.getTags() != null && !diary.getTags().isEmpty()) {
                for (Tag tag : diary.getTags()) {
                    content.append("# [").append(tag.getName()).append("]\n");
                }
            }

            // 添加位置（如果有）
            if (diary.getLocation() != null && !diary.getLocation().isEmpty()) {
                content.append("📍 ").append(diary.getLocation()).append("\n");
            }

            // A blank line separates entries.
            content.append("\n");
        }

        // 显示内容
        contentText.setText(content.toString());
        // The left title-bar view closes the screen.
        titleBar.getLeftView().setOnClickListener(v -> finish());
        // 复制按钮点击事件
        Button copyButton = findViewById(R.id.copyButton);
        copyButton.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the same string built above, so the clipboard matches what is shown.
            ClipData clip = ClipData.newPlainText("diary_export", content.toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * 获取状态栏高度
     */
    private int getStatusBarHeight() {
        // Looks up the platform's own status_bar_height dimension by name and returns it in
        // pixels.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getResources().getDimensionPixelSize(resourceId);
    }
    private String getWeekDay(int dayOfWeek) {
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // DayOfWeek values run from 1 (Monday) to 7 (Sunday), and modulo 7 maps Sunday to index 0.
        // So 7 gives 星期日 and 1 gives 星期一.
        return weekDays[dayOfWeek % 7];
    }
}
