/*
 * Shows one diary entry, looked up by the id passed in the "diary_id" extra, and offers edit,
 * share and delete actions. onCreate builds a DiaryDao, binds and themes the views, fills them
 * from the loaded diary, then wires the bottom buttons, which reuse the same id. Sharing renders
 * the scrollable content into a PNG in the cache directory and hands it to a chooser through a
 * FileProvider content URI. Deleting removes the entry by id and closes the screen.
 */
package com.welbero.mynotes.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.adapter.DiaryImageAdapter;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.entity.Tag;
import com.welbero.mynotes.utils.ThemeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DiaryDetailActivity extends AppCompatActivity {



    private TextView dateText;
    private TextView titleText;
    private TextView contentText;
    private TextView moodText;
    private TextView weatherText;
    private TextView locationText;
    private TextView tagsText;
    private RecyclerView imageRecyclerView;
    private DiaryImageAdapter imageAdapter;
    private LinearLayout bottomBar;
    /**
     * The scrollable content area; it is themed and is also the source of the shared screenshot.
     */
    private  ScrollView  shareLayout;
    /**
     * Taken from the intent extra and passed unchanged to the DAO lookup, the delete call and the
     * edit screen.
     */
    private String diaryId;
    private Diary diary;
    private DiaryDao diaryDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_diary_detail);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Each screen creates its own DatabaseHelper for its DAO.
        diaryDao = new DiaryDao(new DatabaseHelper(this));
        // initViews must run before loadDiary, which writes into the views. loadDiary must run
        // before setupButtons, whose handlers use the diaryId it sets.
        initViews();
        loadDiary();
        setupButtons();
    }

    private void initViews() {
        shareLayout = findViewById(R.id.shareLayout);
        bottomBar = findViewById(R.id.bottomBar);
        dateText = findViewById(R.id.dateText);
        titleText = findViewById(R.id.titleText);
        contentText = findViewById(R.id.contentText);
        moodText = findViewById(R.id.moodText);
        weatherText = findViewById(R.id.weatherText);
        locationText = findViewById(R.id.locationText);
        tagsText = findViewById(R.id.tagsText);
        TitleBar titleBar = findViewById(R.id.titleBar);
        titleBar.getLeftView().setOnClickListener(v -> finish());
        imageRecyclerView = findViewById(R.id.imageRecyclerView);
        // Three image columns per row.
        imageRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // Dark mode colors the title bar, bottom bar and text light-on-dark and drops the
        // light-status-bar flag so status icons draw light. Both branches push the title bar down
        // by the status bar height, because LAYOUT_FULLSCREEN lets content draw under the status
        // bar.
        if (ThemeManager.isDarkMode(this)) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark));
            titleBar.setLineColor(getResources().getColor(R.color.dark));
            titleBar.setTitleColor(getResources().getColor(R.color.white));
            bottomBar.setBackgroundColor(getResources().getColor(R.color.dark));
            titleText.setTextColor(getResources().getColor(R.color.white));
            contentText.setTextColor(getResources().getColor(R.color.white));
            shareLayout.setBackgroundColor(getResources().getColor(R.color.black));
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);
        } else {
            titleBar.setTitleColor(getResources().getColor(R.color.black));
            titleBar.setBackgroundColor(getResources().getColor(R.color.white));
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);
        }
    }


    private int getStatusBarHeight() {
        // Returns 0 when the platform dimension is not found, leaving no top margin.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
    private void loadDiary() {
        diaryId = getIntent().getStringExtra("diary_id");
        // The extra is treated as a cloud id. A null result leaves every view with its layout
        // defaults, while the buttons still act on the same id.
        diary = diaryDao.queryByCloudId(diaryId);
        
        if (diary != null) {
            // 设置日期
            LocalDateTime dateTime = diary.getCreateDate().toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDateTime();
            // The creation instant is shown in the device's time zone with a four-digit year,
            // two-digit month and day and a 24-hour clock, so 9:05 in the evening shows as 21:05.
            String date = dateTime.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH:mm"));
            dateText.setText(date);

            // 设置标题和内容
            titleText.setText(diary.getTitle());
            contentText.setText(diary.getContent());

            // 设置图片
            if (diary.getImages() != null && !diary.getImages().isEmpty()) {
                imageRecyclerView.setVisibility(View.VISIBLE);
                // The adapter receives the diary's image list directly; a null or empty list hides
                // the grid instead.
                imageAdapter = new DiaryImageAdapter(this, diary.getImages());
                imageRecyclerView.setAdapter(imageAdapter);
            } else {
                imageRecyclerView.setVisibility(View.GONE);
            }

            // 设置心情
            if (diary.getEmoji() != null && !diary.getEmoji().isEmpty()) {
                moodText.setVisibility(View.VISIBLE);
            } else {
                moodText.setVisibility(View.GONE);
            }
            // The text is set even when the view is hidden. A null emoji would concatenate as the
            // word null, but the view is hidden in that case.
            moodText.setText("心情：" + diary.getEmoji());

            // 设置天气
            if (diary.getWeather() !=null && !diary.getWeather().isEmpty()) {
                weatherText.setVisibility(View.VISIBLE);
            } else {
                weatherText.setVisibility(View.GONE);
            }
            weatherText.setText("天气：" + diary.getWeather());

            // 设置位置
            if (diary.getLocation() != null) {
                // A null location leaves the layout's default text; an empty string shows the pin
                // alone.
                locationText.setText("📍 " + diary.getLocation());
            }

            // 设置标签
            if (diary.getTags() != null && !diary.getTags().isEmpty()) {
                // Joins tag names with single spaces and no trailing space, so tags A, B and C
                // give the prefix followed by A B C.
                StringBuilder tagBuilder = new StringBuilder("🏷 ");
                for (int i = 0; i < diary.getTags().size(); i++) {
                    Tag tag = diary.getTags().get(i);
                    tagBuilder.append(tag.getName());
                    if (i < diary.getTags().size() - 1) {
                        tagBuilder.append(" ");
                    }
                }
                tagsText.setText(tagBuilder.toString());
            } else {
                // The tag row is hidden only when there are no tags; with tags it keeps the
                // visibility the layout gives it.
                tagsText.setVisibility(View.GONE);
            }
        }
    }

    private void setupButtons() {
        // 编辑按钮
        ImageButton editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(v -> {
            // The editor receives the same diary_id. finish removes this screen, so backing out of
            // the editor does not return to details that may be out of date.
            Intent intent = new Intent(this, EditDiaryActivity.class);
            intent.putExtra("diary_id", diaryId);
            startActivity(intent);
            finish();
        });

        // 分享按钮
        ImageButton shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(v -> {
            // 分享日记截图
            shareScreenshot();
        });

        // 删除按钮
        ImageButton deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(v -> {
            // 显示删除确认对话框
            showDeleteConfirmDialog();
        });
    }

    private void showDeleteConfirmDialog() {
        new AlertDialog.Builder(this)
            .setTitle("删除日记")
            .setMessage("确定要删除这篇日记吗？")
            .setPositiveButton("删除", (dialog, which) -> {
                // 删除日记
                diaryDao.delete(diaryId);
                // Deletion runs only on confirm, and the screen closes straight after.
                finish();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    private void shareScreenshot() {
        // 获取布局的截图
        shareLayout.setDrawingCacheEnabled(true);
        // The drawing cache holds what the view currently draws. A bitmap is built from it before
        // caching is switched off again, which discards the cache.
        Bitmap bitmap = Bitmap.createBitmap(shareLayout.getDrawingCache());
        shareLayout.setDrawingCacheEnabled(false);
        
        try {
            // 保存截图到临时文件
            File cachePath = new File(getCacheDir(), "images");
            // mkdirs does nothing when the images folder already exists.
            cachePath.mkdirs();
            // Because the name is fixed, each share overwrites the previous image.
            File file = new File(cachePath, "shared_Diary_image.png");
            FileOutputStream outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            // The written file is then exposed through a FileProvider. Its authority must match
            // the one declared for the app, and the cache images folder must be among its shared
            // paths; otherwise getUriForFile throws and the catch reports failure.
            outputStream.close();
            
            // 获取文件的 URI
            Uri contentUri = FileProvider.getUriForFile(this, 
                    "com.welbero.mynotes.fileprovider", file);
            
            // 创建分享意图
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Grants the app picked in the chooser read access to the content URI, since it cannot
            // open this app's cache file directly.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "分享日记"));
        } catch (Exception e) {
            // Any failure is printed and reported, and no chooser is shown.
            e.printStackTrace();
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }
}
