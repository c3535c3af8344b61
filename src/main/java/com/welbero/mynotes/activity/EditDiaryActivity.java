package com.welbero.mynotes.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.hjq.bar.TitleBar;
import com.welbero.mynotes.MyApplication;
import com.welbero.mynotes.R;
import com.welbero.mynotes.adapter.ImageAdapter;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.db.TagDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.entity.Tag;
import com.welbero.mynotes.fragment.EmojiPickerFragment;
import com.welbero.mynotes.fragment.TagPickerFragment;
import com.welbero.mynotes.manager.ImageManager;
import com.welbero.mynotes.manager.UserManager;
import com.welbero.mynotes.utils.EmojiUtils;
import com.welbero.mynotes.utils.ThemeManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Writes a new diary ("date" extra, yyyy-MM-dd) or edits an existing one ("diary_id" extra, a
 * cloud id).
 */
public class EditDiaryActivity extends AppCompatActivity {
    private static final int MAX_IMAGES = 9;

    private EditText titleInput;
    private EditText contentInput;
    private TextView emojiButton;
    private TextView tagButton;
    private TextView starButton;
    private TextView locationButton;
    private ImageAdapter imageAdapter;
    private DiaryDao diaryDao;
    private TagDao tagDao;

    // null while writing a new diary
    private Diary diary;
    private Date createDate;
    private String emoji;
    private List<String> selectedTags = new ArrayList<>();
    private final List<String> images = new ArrayList<>();
    private int starRating;
    private String lat;
    private String lon;

    private final ActivityResultLauncher<String> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                if (uri != null) {
                    String path = ImageManager.getInstance(this).saveToCache(uri);
                    if (path != null) {
                        images.add(path);
                        imageAdapter.notifyDataSetChanged();
                    }
                }
            });

    private final ActivityResultLauncher<String> locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                if (granted) {
                    startLocationClient();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_edit_diary);
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        diaryDao = new DiaryDao(dbHelper);
        tagDao = new TagDao(dbHelper);
        initViews();
        loadDiary();
    }

    private void initViews() {
        TitleBar titleBar = findViewById(R.id.titleBar);
        titleInput = findViewById(R.id.titleInput);
        contentInput = findViewById(R.id.contentInput);
        emojiButton = findViewById(R.id.emojiButton);
        tagButton = findViewById(R.id.tagButton);
        starButton = findViewById(R.id.starButton);
        locationButton = findViewById(R.id.locationButton);

        titleBar.getLeftView().setOnClickListener(v -> finish());
        titleBar.getRightView().setOnClickListener(v -> saveDiary());

        RecyclerView imageRecyclerView = findViewById(R.id.bottomimageRecyclerView);
        imageRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        imageAdapter = new ImageAdapter(this, images, MAX_IMAGES);
        imageRecyclerView.setAdapter(imageAdapter);

        emojiButton.setOnClickListener(v -> showEmojiPicker());
        tagButton.setOnClickListener(v -> showTagPicker());
        findViewById(R.id.imageButton).setOnClickListener(v -> {
            if (images.size() >= MAX_IMAGES) {
                Toast.makeText(this, "最多只能添加" + MAX_IMAGES + "张图片", Toast.LENGTH_SHORT).show();
            } else {
                pickImageLauncher.launch("image/*");
            }
        });
        starButton.setOnClickListener(v -> showRatingDialog());
        locationButton.setOnClickListener(v -> requestLocation());

        boolean dark = ThemeManager.isDarkMode(this);
        if (dark) {
            findViewById(R.id.main).setBackgroundColor(getResources().getColor(R.color.black));
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark));
            titleBar.setLineColor(getResources().getColor(R.color.dark));
            titleBar.setTitleColor(getResources().getColor(R.color.white));
            titleInput.setTextColor(getResources().getColor(R.color.white));
            contentInput.setTextColor(getResources().getColor(R.color.white));
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility((dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
        params.topMargin = getStatusBarHeight();
        titleBar.setLayoutParams(params);
    }

    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private void loadDiary() {
        String diaryId = getIntent().getStringExtra("diary_id");
        if (diaryId != null) {
            diary = diaryDao.queryByCloudId(diaryId);
            createDate = diary.getCreateDate();
            titleInput.setText(diary.getTitle());
            contentInput.setText(diary.getContent());
            emoji = diary.getEmoji();
            if (diary.getImages() != null) {
                images.addAll(diary.getImages());
            }
            for (Tag tag : diary.getTags()) {
                selectedTags.add(tag.getName());
            }
            starRating = diary.getStarRating();
            lat = diary.getLat();
            lon = diary.getLon();
        } else {
            // A new diary is dated on the chosen day at the current time of day.
            LocalDate date = LocalDate.parse(getIntent().getStringExtra("date"));
            createDate = Date.from(LocalDateTime.of(date, LocalTime.now())
                    .atZone(ZoneId.systemDefault()).toInstant());
        }
        LocalDateTime dateTime = createDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        ((TextView) findViewById(R.id.dateTimeText))
                .setText(dateTime.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH:mm")));
        imageAdapter.notifyDataSetChanged();
        updateButtons();
    }

    private void updateButtons() {
        if (emoji != null && !emoji.isEmpty()) {
            emojiButton.setCompoundDrawablesWithIntrinsicBounds(null, EmojiUtils.emojiToDrawable(this, emoji), null, null);
        }
        tagButton.setText(selectedTags.isEmpty() ? "标签" : "标签 " + selectedTags.size());
        starButton.setText(starRating > 0 ? "评分 " + starRating : "评分");
    }

    private void showEmojiPicker() {
        EmojiPickerFragment fragment = EmojiPickerFragment.newInstance(emoji,
                UserManager.getInstance(this).isSubscriptionActive());
        fragment.setEmojiSelectedListener(new EmojiPickerFragment.EmojiSelectedListener() {
            @Override
            public void onEmojiSelected(String selected) {
                emoji = selected;
                updateButtons();
            }

            @Override
            public void dismiss() {
            }
        });
        fragment.show(getSupportFragmentManager(), "emoji_picker");
    }

    private void showTagPicker() {
        TagPickerFragment fragment = TagPickerFragment.newInstance(selectedTags);
        fragment.setOnTagsSelectedListener(new TagPickerFragment.OnTagsSelectedListener() {
            @Override
            public void onTagsSelected(List<String> tags) {
                selectedTags = new ArrayList<>(tags);
                updateButtons();
            }

            @Override
            public void dismiss() {
            }
        });
        fragment.show(getSupportFragmentManager(), "tag_picker");
    }

    private void showRatingDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_rating, null);
        TextView[] stars = {view.findViewById(R.id.star1), view.findViewById(R.id.star2),
                view.findViewById(R.id.star3), view.findViewById(R.id.star4), view.findViewById(R.id.star5)};
        int[] rating = {starRating};
        for (int i = 0; i < stars.length; i++) {
            int value = i + 1;
            stars[i].setOnClickListener(v -> {
                rating[0] = value;
                showStars(stars, value);
            });
        }
        showStars(stars, rating[0]);
        new AlertDialog.Builder(this)
                .setTitle("评分")
                .setView(view)
                .setPositiveButton("确定", (dialog, which) -> {
                    starRating = rating[0];
                    updateButtons();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showStars(TextView[] stars, int rating) {
        for (int i = 0; i < stars.length; i++) {
            stars[i].setText(i < rating ? "★" : "☆");
        }
    }

    private void requestLocation() {
        if (!MyApplication.isFeatureEnabled("location")) {
            Toast.makeText(this, "定位功能未启用", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startLocationClient();
        } else {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private void startLocationClient() {
        try {
            LocationClient locationClient = new LocationClient(this);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            locationClient.setLocOption(option);
            locationClient.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    lat = String.valueOf(location.getLatitude());
                    lon = String.valueOf(location.getLongitude());
                    locationButton.setText("已定位");
                    locationClient.stop();
                }
            });
            locationClient.start();
        } catch (Exception e) {
            Log.e("EditDiaryActivity", "获取位置信息失败", e);
            Toast.makeText(this, "获取位置失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveDiary() {
        String title = titleInput.getText().toString().trim();
        String content = contentInput.getText().toString();
        if (title.isEmpty() && content.trim().isEmpty()) {
            Toast.makeText(this, "标题和内容不能都为空", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean isNew = diary == null;
        if (isNew) {
            diary = new Diary();
            diary.setCloudID(UUID.randomUUID().toString());
            diary.setCreateDate(createDate);
            diary.setStatus(0);
            diary.setDraft(0);
        }
        List<Tag> tags = new ArrayList<>();
        for (String name : selectedTags) {
            Tag tag = tagDao.queryByName(name);
            if (tag != null) {
                tags.add(tag);
            }
        }
        diary.setTitle(title);
        diary.setContent(content);
        diary.setEmoji(emoji);
        diary.setImages(new ArrayList<>(images));
        diary.setTags(tags);
        diary.setStarRating(starRating);
        diary.setLat(lat);
        diary.setLon(lon);
        diary.setUpdateDate(new Date());
        diary.setSynced(0);
        if (isNew) {
            diaryDao.insert(diary);
        } else {
            diaryDao.update(diary);
        }
        setResult(RESULT_OK);
        finish();
    }
}
