/*
 * Lists the diaries that carry one tag. The tag name comes from the "tagName" intent extra and
 * also becomes the screen title. onCreate does all the work in order: it binds the views and the
 * DAO, queries diaries by that tag, then either shows them through DiaryAdapter or swaps the list
 * for an empty-state view. It finally applies the theme to the title bar and status bar.
 */
package com.welbero.mynotes.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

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
import com.welbero.mynotes.utils.EmptyStateHelper;
import com.welbero.mynotes.utils.ThemeManager;

import java.time.LocalDate;
import java.util.List;

public class TagDiaryListActivity  extends AppCompatActivity  {
TitleBar titleBar;
    private RecyclerView recyclerView;

    private DiaryDao diaryDao;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_tag_diary_list);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        recyclerView = findViewById(R.id.tagrecyclerView);
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        diaryDao = new DiaryDao(databaseHelper);
        titleBar=findViewById(R.id.titleBar);
        titleBar.getLeftView().setOnClickListener((v) ->{
            finish();
        });
        // The same name is both the title and the query key, so the value the caller passes
        // decides which diaries appear.
        String tagname=getIntent().getStringExtra("tagName");
        titleBar.setTitle(tagname);
        List<Diary> diaryList=diaryDao.queryByTagName(tagname);
        LocalDate today = LocalDate.now();

        // Puts the empty view at the RecyclerView's own child index, so it takes the list's place
        // in the layout; the RecyclerView is left detached and gets no adapter.
        if (diaryList.isEmpty()) {
            // 显示空状态
            View emptyView = EmptyStateHelper.createEmptyView(this, recyclerView, today);
            ViewGroup parent = (ViewGroup) recyclerView.getParent();
            int index = parent.indexOfChild(recyclerView);
            parent.removeView(recyclerView);
            parent.addView(emptyView, index);
        } else {
            // 显示日记列表
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            DiaryAdapter adapter = new DiaryAdapter(diaryList,this);
            recyclerView.setAdapter(adapter);
        }
        // Both branches make the status bar transparent, lay content behind it, and push the title
        // bar down by the status bar height so it is not covered; they differ only in the title
        // bar colors.
        if (ThemeManager.isDarkMode(this)) {
            // 应用暗色主题样式
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark));
            titleBar.setLineColor(getResources().getColor(R.color.dark));
            titleBar.setTitleColor(getResources().getColor(R.color.white));
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // These flags replace the light-status-bar flag set right after setContentView, so the
            // status bar icons are drawn light.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            ViewGroup.MarginLayoutParams titleBarParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            titleBarParams.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(titleBarParams);

        } else {
            // 应用浅色主题样式
            titleBar.setTitleColor(getResources().getColor(R.color.black));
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
     * Returns the status_bar_height dimension in pixels, or 0 when the platform lookup finds no
     * such resource.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
