/*
 * Manages tags: lists every tag with its usage count, filters the list as the user types in the
 * search box, and offers a create button when the typed text matches no stored tag. Tag counts
 * come from DiaryDao, while searching and inserting go through TagDao. Users without an active
 * subscription are limited by a total tag count, and going over it opens a dialog that leads to an
 * upgrade screen. loadTags rebuilds the adapter on every call, so tagAdapter always holds the
 * newest one, and that is the one the search listener filters.
 */
package com.welbero.mynotes.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.adapter.TagManageAdapter;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.db.TagDao;
import com.welbero.mynotes.entity.Tag;
import com.welbero.mynotes.entity.TagInfo;
import com.welbero.mynotes.manager.UserManager;
import com.welbero.mynotes.utils.EmptyStateHelper;
import com.welbero.mynotes.utils.ThemeManager;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class TagManagementActivity extends AppCompatActivity {
    TitleBar titleBar;
    private DiaryDao diaryDao;
    private TagDao tagDao;
    /**
     * Replaced on every loadTags call; the search listener reads this field when it runs, so it
     * always filters the current adapter.
     */
    private TagManageAdapter tagAdapter;
    private RecyclerView tagRecyclerView;
    private SearchView searchView;
    private TextView createTagButton;
    /**
     * Compared with >= against TagDao's total count. With 5 tags stored, 5 >= 5, so a user without
     * an active subscription cannot create a sixth.
     */
    private static final int MAX_FREE_TAGS = 5; // 免费版最大标签数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_tag_management);
        // Each DAO gets its own DatabaseHelper instance.
        diaryDao = new DiaryDao(new DatabaseHelper(this));
        tagDao = new TagDao(new DatabaseHelper(this));
        initViews();
        loadTags();
    }

    private void initViews() {
        titleBar=findViewById(R.id.titleBar);
        titleBar.getLeftView().setOnClickListener(v -> finish());
        createTagButton = findViewById(R.id.createTagButton);
        // Stays hidden until a search finds no matching tag.
        createTagButton.setVisibility(View.GONE);
        searchView = findViewById(R.id.searchView);
        searchView.clearFocus(); // 去掉初始化时的焦点
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // 搜索提交时不处理
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The trimmed text drives both the match check and the filter, so leading or
                // trailing spaces never decide whether the create button appears.
                String searchText = newText.trim();
                if (!searchText.isEmpty()) {
                    List<Tag> matchingTags = tagDao.searchTags(searchText);
                    // Mapping to TagInfo does not change the count, so this is true exactly when
                    // searchTags found nothing.
                    if (matchingTags.stream().map(tag -> new TagInfo(tag.getName(), 0))
                            .collect(Collectors.toList()).isEmpty()) {
                        createTagButton.setVisibility(View.VISIBLE);
                        // The label is a two-character prefix followed by the query in quotes; the
                        // spans below cover indices 0 to 2, end excluded, which is that prefix
                        // only.
                        SpannableString spannable = new SpannableString("创建 \"" + searchText + "\"");

                        // 设置前两个字的颜色和大小
                        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#047AFD")), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Passing true makes 15 a size in dp rather than pixels.
                        spannable.setSpan(new AbsoluteSizeSpan(15, true), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        createTagButton.setText(spannable);
                    } else {
                        createTagButton.setVisibility(View.GONE);
                    }
                    tagAdapter.filter(searchText);
                } else {
                    createTagButton.setVisibility(View.GONE);
                    // Rebuilding the adapter drops any filter and restores the full list.
                    loadTags(); // 如果搜索框为空，恢复显示所有标签
                }
                return true;
            }
        });

        // The limit check runs before the name is read, so a user at the limit sees the upgrade
        // dialog even when the search box is empty.
        createTagButton.setOnClickListener(v -> {
            // 检查免费版限制
            if (!UserManager.getInstance(this).isSubscriptionActive() &&
                    tagDao.getTotalTagCount() >= MAX_FREE_TAGS) {
                showUpgradeDialog("免费版最多只能创建" + MAX_FREE_TAGS + "个标签\n升级会员可无限创建标签");
                return;
            }
            String newTagName = searchView.getQuery().toString().trim();
            if (!newTagName.isEmpty()) {
                // 检查标签是否已存在
                List<Tag> existingTags = tagDao.searchTags(newTagName);
                // A tag is inserted only when searchTags returns nothing for the trimmed name;
                // otherwise a toast is shown and nothing is stored.
                if (existingTags.isEmpty()) {
                    Tag newTag = new Tag();
                    // A new tag gets a random UUID as its cloud ID, a use count of 1 and the
                    // current time as last used, and it is marked unsynced.
                    newTag.setCloudID(UUID.randomUUID().toString());
                    newTag.setName(newTagName);
                    newTag.setUseCount(1);
                    newTag.setLastUsedDate(new Date());
                    newTag.setSynced(false);
                    tagDao.insert(newTag);
                    loadTags(); // 重新加载标签列表
                    // Clearing the query fires the text-change listener, whose empty branch hides
                    // the create button and calls loadTags again.
                    searchView.setQuery("", false); // 重置搜索框
                    searchView.clearFocus();

                    // Hides the keyboard after a tag is created, using the search view's window
                    // token.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                } else {
                    // 标签已存在，给出提示
                    Toast.makeText(this, "标签已存在", Toast.LENGTH_SHORT).show();
                }
            }
        });


        if (ThemeManager.isDarkMode(this)) {
            // 应用暗色主题样式
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark));
            searchView.setBackgroundColor(getResources().getColor(R.color.dark));
            // Keeps the search field expanded instead of collapsing it to an icon.
            searchView.setIconifiedByDefault(false);
            titleBar.setTitleColor(getResources().getColor(R.color.white));
            titleBar.setLineColor(getResources().getColor(R.color.dark));
            // 设置状态栏颜色为透明
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // In both themes, content is laid out behind the transparent status bar, so the title
            // bar is pushed down by the status bar height.
            ViewGroup.MarginLayoutParams titleBarParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            titleBarParams.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(titleBarParams);

        } else {
            // 应用浅色主题样式
            titleBar.setBackgroundColor(getResources().getColor(R.color.white));
            // 设置状态栏颜色为透明
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            ViewGroup.MarginLayoutParams titleBarParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            titleBarParams.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(titleBarParams);
        }
    }

    /**
     * Returns status_bar_height in pixels, or 0 if the platform has no such dimension resource.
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
     * The positive button opens LoginActivity; the negative button only dismisses the dialog.
     */
    private void showUpgradeDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle("开通会员")
                .setMessage(message)
                .setPositiveButton("立即升级", (dialog, which) -> {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Rebuilds the list from scratch: it gives the RecyclerView a new layout manager and a new
     * adapter, then loads every tag with its count from DiaryDao. An empty result hides the list
     * and shows an empty-state view with its own text. Otherwise the list is shown and any
     * leftover empty view is removed. The click listener is attached again on each call because
     * the adapter is new.
     */
    private void loadTags() {
        tagRecyclerView = findViewById(R.id.tagmanageRecyclerView);
        tagRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        tagAdapter = new TagManageAdapter(this);
        tagRecyclerView.setAdapter(tagAdapter);

        // 获取所有标签和使用次数
        List<TagInfo> tagList = diaryDao.getAllTagsWithCount();

        if (tagList.isEmpty()) {
            // 显示空状态
            tagRecyclerView.setVisibility(View.GONE);
            // The empty view is appended to the RecyclerView's parent in place of an earlier one;
            // a later non-empty load removes a child tagged "empty_view" if one is found.
            ViewGroup parent = (ViewGroup) tagRecyclerView.getParent();
            parent.removeView(parent.findViewWithTag("empty_view"));
            View emptyView = EmptyStateHelper.createEmptyView(this, (ViewGroup) tagRecyclerView.getParent(), LocalDate.now());
            ((ViewGroup) tagRecyclerView.getParent()).addView(emptyView);
            // The empty view is looked up for a child with id emptyText, whose text is replaced
            // for this screen.
            TextView emptyText = emptyView.findViewById(R.id.emptyText);
            emptyText.setText("暂无标签，开始创建吧");
        } else {
            // 显示标签列表
            tagRecyclerView.setVisibility(View.VISIBLE);
            View emptyView = ((ViewGroup) tagRecyclerView.getParent()).findViewWithTag("empty_view");
            if (emptyView != null) {
                ((ViewGroup) tagRecyclerView.getParent()).removeView(emptyView);
            }
            tagAdapter.setTags(tagList);
        }
        tagAdapter.setOnTagClickListener(new TagManageAdapter.OnTagClickListener() {
            @Override
            public void onTagClick(TagInfo tag) {
                // 打开新的Activity
                Intent intent = new Intent(TagManagementActivity.this, TagDiaryListActivity.class);
                intent.putExtra("tagName", tag.getName());
                startActivity(intent);
            }
        });
    }
}
