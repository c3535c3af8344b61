/*
 * Shows every diary of one day, passed as a date string extra, beneath a year, date and weekday
 * header, and lets the user share that view as an image. onCreate parses the date, fills the
 * header, colors the screen for dark or light mode and loads the day's diaries through DiaryDao
 * into a DiaryAdapter list. The title bar's right view captures shareLayout into a PNG in the app
 * cache and offers it through a FileProvider URI in a share chooser.
 */
package com.welbero.mynotes.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.adapter.DiaryAdapter;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.utils.ThemeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class ShareImageActivity extends AppCompatActivity {
    /**
     * The view captured by shareScreenshot; what it shows on screen at that moment becomes the
     * image.
     */
    private View shareLayout;
    TitleBar titleBar;
    private DiaryDao diaryDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_share_image);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // 使状态栏图标显示为深色
        shareLayout = findViewById(R.id.shareLayout);
        titleBar = findViewById(R.id.titleBar);
        diaryDao = new DiaryDao(new DatabaseHelper(this));
        String dateStr = getIntent().getStringExtra("date");
        // The "date" extra must be an ISO yyyy-MM-dd string; LocalDate.parse throws on null or any
        // other format, and onCreate then fails.
        LocalDate date = LocalDate.parse(dateStr);
        TextView yearText = findViewById(R.id.yearText);
        TextView dateText = findViewById(R.id.dateText);
        TextView weekDayText = findViewById(R.id.weekDayText);
        yearText.setText(String.valueOf(date.getYear()));
        // MM and dd are zero-padded, so the fifth day of March shows as 03月05日.
        dateText.setText(date.format(DateTimeFormatter.ofPattern("MM月dd日")));
        weekDayText.setText(getWeekDay(date.getDayOfWeek().getValue()));

        if (ThemeManager.isDarkMode(this)) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark));
            titleBar.setTitleColor(getResources().getColor(R.color.white));
            titleBar.setLineColor(getResources().getColor(R.color.black));
            shareLayout.setBackgroundColor(getResources().getColor(R.color.black));
            yearText.setTextColor(getResources().getColor(R.color.white));
            dateText.setTextColor(getResources().getColor(R.color.white));
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // LAYOUT_FULLSCREEN puts content under the transparent status bar, so the title bar is
            // pushed down by the status bar height; the light branch also adds LIGHT_STATUS_BAR
            // for dark icons.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);
        } else {
            titleBar.setTitleColor(getResources().getColor(R.color.black));
            titleBar.setBackgroundColor(getResources().getColor(R.color.white));
            shareLayout.setBackgroundColor(getResources().getColor(R.color.white));
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);
        }

        // 获取当前日期的日记列表
        RecyclerView recyclerView = findViewById(R.id.diaryRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The day's diaries are read once here; the list is not reloaded while this screen stays
        // open.
        List<Diary> diaries = diaryDao.getDiariesByDate(date);
        DiaryAdapter adapter = new DiaryAdapter(diaries, this);
        recyclerView.setAdapter(adapter);

        titleBar.getLeftView().setOnClickListener(v -> finish());

        // 设置右侧按钮点击事件 - 截图并分享
        titleBar.getRightView().setOnClickListener(v -> shareScreenshot());
    }

    // 获取状态栏高度
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private String getWeekDay(int dayOfWeek) {
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // DayOfWeek values run from 1 for Monday to 7 for Sunday; % 7 turns Sunday's 7 into 0, the
        // first entry, while Monday's 1 stays 1.
        return weekDays[dayOfWeek % 7];
    }

    private void shareScreenshot() {
        // 开启绘图缓存
        shareLayout.setDrawingCacheEnabled(true);
        // 生成位图
        Bitmap bitmap = Bitmap.createBitmap(shareLayout.getDrawingCache());
        shareLayout.setDrawingCacheEnabled(false);

        try {
            // 保存图片
            File cachePath = new File(getCacheDir(), "images");
            cachePath.mkdirs();
            // The fixed file name means each share overwrites the previous image.
            File file = new File(cachePath, "shared_image.png");
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            // 分享图片
            Uri uri = FileProvider.getUriForFile(this, "com.welbero.mynotes.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the app the user picks read the content URI without needing storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "分享日记"));
        } catch (Exception e) {
            // Failures are only logged; the user gets no message and no chooser appears.
            e.printStackTrace();
        }
    }
}
