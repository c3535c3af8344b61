/*
 * Lets the user pick an inclusive date range of diaries and shows how many diaries, images and
 * tags it holds, with an approximate size. It then exports that range as a ZIP or PDF file that
 * can be shared. startDate and endDate are the shared state: initDates seeds them, the date picker
 * changes them while keeping start on or before end, and each change refreshes the labels and the
 * statistics. Export checks storage access first, then asks for a format and hands the range to
 * ExportUtil. If ExportUtil returns a path, the screen offers to share that file through a
 * FileProvider URI.
 */
package com.welbero.mynotes.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.utils.ExportUtil;
import com.welbero.mynotes.utils.ThemeManager;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

public class ExportActivity extends AppCompatActivity {
    /**
     * Created in onCreate before any view is bound, so every click handler can assume it is set.
     */
    private DiaryDao diaryDao;
    private TextView startDateText;
    private TextView endDateText;
    private TextView statisticsText;
    private Button exportButton;
    /**
     * Bounds of the inclusive range; the picker callback keeps startDate on or before endDate.
     */
    private LocalDate startDate;
    private LocalDate endDate;
    TitleBar titleBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_export);
        // initViews later replaces these flags with theme-specific ones.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        diaryDao = new DiaryDao(new DatabaseHelper(this));
        initViews();
        initDates();
        // Order matters: views must be bound and both dates set before updateStatistics reads
        // them.
        updateStatistics();
    }

    private void initViews() {
        startDateText = findViewById(R.id.startDateText);
        endDateText = findViewById(R.id.endDateText);
        statisticsText = findViewById(R.id.statisticsText);
        exportButton = findViewById(R.id.exportButton);

        titleBar = findViewById(R.id.titleBar);
        titleBar.getLeftView().setOnClickListener(v -> finish());

        startDateText.setOnClickListener(v -> showDatePicker(true));
        endDateText.setOnClickListener(v -> showDatePicker(false));
        exportButton.setOnClickListener(v -> exportData());

        // 设置状态栏图标和背景颜色
        if (ThemeManager.isDarkMode(this)) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark)); // 设置背景颜色
            titleBar.setTitleColor(getResources().getColor(R.color.white)); // 设置标题颜色
            titleBar.setLineColor(getResources().getColor(R.color.black)); // 设置线条颜色
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // Lets the layout draw under the transparent status bar without the light-icon flag,
            // so the status icons stay light over the dark title bar.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            //避免titleBar图标被状态栏遮挡
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            // 增加顶部边距
            layoutParams.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(layoutParams);

            exportButton.setTextColor(getResources().getColor(R.color.white));
        }else {
            titleBar.setTitleColor((getResources().getColor(R.color.black))); // 设置标题颜色
            titleBar.setBackgroundColor(getResources().getColor(R.color.white)); // 设置背景颜色

            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // The light-status-bar flag switches the status icons to dark so they show on the
            // white title bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);  //深灰色

            //避免titleBar图标被状态栏遮挡
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            // 增加顶部边距
            layoutParams.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(layoutParams);

        }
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

    private void initDates() {
        endDate = LocalDate.now();
        // The default range covers today and the ten days before it, eleven calendar days in all.
        startDate = endDate.minusDays(10);
        updateDateDisplay();
    }

    private void showDatePicker(boolean isStartDate) {
        // The dialog opens on whichever bound is being edited.
        LocalDate date = isStartDate ? startDate : endDate;
        DatePickerDialog dialog = new DatePickerDialog(this,
                (view, year, month, dayOfMonth) -> {
                    // DatePickerDialog months are zero-based, so 0 (January) becomes month 1; the
                    // opposite shift is applied when the dialog is opened.
                    LocalDate selectedDate = LocalDate.of(year, month + 1, dayOfMonth);
                    if (isStartDate) {
                        // A rejected choice returns early and leaves both bounds, the labels and
                        // the statistics unchanged.
                        if (selectedDate.isAfter(endDate)) {
                            Toast.makeText(this, "开始日期不能晚于结束日期", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        startDate = selectedDate;
                    } else {
                        if (selectedDate.isBefore(startDate)) {
                            Toast.makeText(this, "结束日期不能早于开始日期", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        endDate = selectedDate;
                    }
                    updateDateDisplay();
                    updateStatistics();
                },
                date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.show();
    }

    private void updateDateDisplay() {
        startDateText.setText(startDate.toString());
        endDateText.setText(endDate.toString());
    }

    /**
     * The upper bound passed to the query is the day after endDate. When start equals end, the
     * bounds are that day and the next, so a single selected day still gives a one-day window.
     */
    private void updateStatistics() {
        // 获取日期范围内的所有日记
        List<Diary> diaries = diaryDao.getDiariesBetweenDates(
                java.sql.Date.valueOf(startDate.toString()),
                java.sql.Date.valueOf(endDate.plusDays(1).toString()));

        int totalImages = 0;
        int totalTags = 0;
        // The approximate size is each diary's text in the platform default charset, plus the
        // length of each image file that exists on disk; missing files add nothing.
        long totalSize = 0;

        // Null image or tag lists count as zero.
        for (Diary diary : diaries) {
            // 统计图片
            if (diary.getImages() != null) {
                totalImages += diary.getImages().size();
            }

            // 统计标签
            if (diary.getTags() != null) {
                totalTags += diary.getTags().size();
            }

            // 计算大概数据大小
            totalSize += diary.getContent().getBytes().length;
            if (diary.getImages() != null && !diary.getImages().isEmpty()) {
                // 计算所有图片文件的总大小
                if (diary.getImages() != null && !diary.getImages().isEmpty()) {
                    for (String imagePath : diary.getImages()) {
                        File imageFile = new File(imagePath);
                        if (imageFile.exists()) {
                            totalSize += imageFile.length();
                        }
                    }
                }
            }
        }
        // 构建统计信息字符串
        String statistics = String.format("检测到 %d 条日记，%d 张图片，%d 个标签，数据大小大约：%.2fMB",
                diaries.size(), totalImages, totalTags, (double) totalSize/1024/1024);
        // The size is shown in MB with two decimals; for example, 3,145,728 bytes gives
        // 3145728/1024/1024 = 3.00.
        statisticsText.setText(statistics);
    }

    private void exportData() {
        // 检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later, export needs all-files access. Without it the settings
            // screen opens and export stops, so the user must tap export again after granting
            // access.
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivity(intent);
                Toast.makeText(this, "请授予文件访问权限后重试", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Below Android 11, the write permission is requested with request code 1 and the
                // method returns; export runs only on a later tap once access is granted.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                return;
            }
        }

        // 显示格式选择对话框
        String[] formats = {"ZIP压缩包", "PDF文档"};
        new AlertDialog.Builder(this)
                .setTitle("选择导出格式")
                .setItems(formats, (dialog, which) -> {
                    // Item 0 selects zip; any other index selects pdf.
                    String format = which == 0 ? "zip" : "pdf";
                    // ExportUtil runs inside this click handler and returns the file path, or
                    // null, which is reported as a failure.
                    String exportPath = ExportUtil.exportDiaries(this, diaryDao, startDate, endDate, format);
                    // Both buttons of the success dialog call shareExportedFile with the same path
                    // and format.
                    if (exportPath != null) {
                        // 显示导出成功对话框
                        new AlertDialog.Builder(this)
                                .setTitle("导出成功")
                                .setMessage("文件已保存到：" + exportPath)
                                .setPositiveButton("确定", (dialogInterface, i) -> {
                                    // 分享文件
                                    shareExportedFile(exportPath, format);
                                })
                                .setNegativeButton("分享", (dialogInterface, i) -> {
                                    // 直接分享文件
                                    shareExportedFile(exportPath, format);
                                })
                                .show();
                    } else {
                        Toast.makeText(this, "导出失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
    private void shareExportedFile(String exportPath, String format) {
        File file = new File(exportPath);
        // Checks that the file still exists before building the share Intent.
        if (!file.exists()) {
            Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        // 创建分享Intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The MIME type follows the format string; anything other than zip is sent as PDF.
        if (format.equals("zip")) {
            shareIntent.setType("application/zip");
        } else {
            shareIntent.setType("application/pdf");
        }

        // 使用FileProvider获取文件的URI
        Uri fileUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                file);

        // 添加标志以授予权限
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority must match a FileProvider declared as this package name plus
        // .fileprovider, or getUriForFile throws; the read-grant flag lets the receiving app open
        // the content URI.
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, format.equals("zip") ? "分享日记压缩包" : "分享日记PDF");

        // 开始分享
        startActivity(Intent.createChooser(shareIntent, "分享到"));
    }
}
