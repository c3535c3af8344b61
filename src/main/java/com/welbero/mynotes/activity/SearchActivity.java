/*
 * Runs a live diary search that updates after each change to the search box. setupViews binds the
 * header, input and result list, then applies dark or light styling and moves the header below the
 * transparent status bar. Each text change hands the full text to performSearch, which sends it to
 * DiaryDao.searchDiaries and gives the results to SearchResultAdapter. An empty box skips the
 * query and passes null to the adapter instead.
 */
package com.welbero.mynotes.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welbero.mynotes.R;
import com.welbero.mynotes.adapter.SearchResultAdapter;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.utils.ThemeManager;

import java.util.List;

public class SearchActivity extends AppCompatActivity {
    private EditText searchInput;
    private RecyclerView searchResults;
    private SearchResultAdapter adapter;
    private DiaryDao diaryDao;
    private LinearLayout headerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // 设置状态栏
        getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
        // ORs the light-status-bar flag into the current flags; setupViews then replaces them with
        // a full set in either theme branch.
        getWindow().getDecorView().setSystemUiVisibility(
            getWindow().getDecorView().getSystemUiVisibility() | 
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );

        // The DAO is created before setupViews so that performSearch can use it as soon as the
        // text watcher fires.
        diaryDao = new DiaryDao(new DatabaseHelper(this));
        setupViews();
    }

    private void setupViews() {
        headerLayout = findViewById(R.id.headerLayout);
        searchInput = findViewById(R.id.searchInput);
        searchResults = findViewById(R.id.searchResults);
        searchResults.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SearchResultAdapter(this);
        searchResults.setAdapter(adapter);

        // 返回按钮点击事件
        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        // 清除按钮点击事件
        findViewById(R.id.clearButton).setOnClickListener(v -> searchInput.setText(""));

        // 搜索框文本变化监听
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The query runs directly in the watcher callback, on the UI thread, with the
                // whole current text on every edit.
                performSearch(s.toString());
            }
        });
        // 夜间模式
        if (ThemeManager.isDarkMode(this)) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.dark));
            searchResults.setBackgroundColor(getResources().getColor(R.color.black));
            searchInput.setBackgroundColor(getResources().getColor(R.color.black));
            getWindow().setStatusBarColor((Color.TRANSPARENT));
            // Leaving out SYSTEM_UI_FLAG_LIGHT_STATUS_BAR keeps the status bar icons light against
            // the dark header.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // 设置沉浸式状态栏
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) headerLayout.getLayoutParams();
            // The margin moves the header below the status bar, which it would otherwise be drawn
            // under because of the fullscreen layout flag.
            params.topMargin = getStatusBarHeight();
            headerLayout.setLayoutParams(params);
        }
        else {
            getWindow().setStatusBarColor((Color.TRANSPARENT));
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            // 设置沉浸式状态栏
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) headerLayout.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            headerLayout.setLayoutParams(params);
        }
    }
    /**
     * Reads the framework's status_bar_height dimension in pixels for the header's top margin.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getResources().getDimensionPixelSize(resourceId);
    }


    private void performSearch(String query) {
        // Only a zero-length query skips the DAO; text made only of spaces is still searched as
        // typed.
        if (query.isEmpty()) {
            // Null rather than an empty list is what the adapter receives when the box is cleared.
            adapter.setDiaries(null);
            return;
        }

        // 执行搜索
        List<Diary> results = diaryDao.searchDiaries(query);
        adapter.setDiaries(results);
    }
}
