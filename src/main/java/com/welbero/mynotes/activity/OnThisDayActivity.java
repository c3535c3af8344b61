/*
 * Lists the diaries written on today's month and day in any year, one row per year. onCreate
 * styles the title bar for dark or light theme and pushes it below the transparent status bar,
 * then asks DiaryDao for matches by month and day. With no matches the RecyclerView is swapped in
 * its parent for an empty-state view; otherwise diaries are grouped by year into YearData and
 * handed to OnThisDayAdapter. Each row previews the first diary of its year and opens
 * DiaryListActivity for that date on tap.
 */
package com.welbero.mynotes.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.utils.EmptyStateHelper;
import com.welbero.mynotes.utils.ThemeManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnThisDayActivity extends AppCompatActivity {
    TitleBar titleBar;
    private RecyclerView recyclerView;
    private DiaryDao diaryDao;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing lets content sit under the status bar, which is why the title bar
        // later gets a top margin equal to the status bar height.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_on_this_day);
        
        // 状态栏使用深色图标
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        
        // 初始化view
        titleBar = findViewById(R.id.titleBar);
        titleBar.getLeftView().setOnClickListener(v -> finish());
        recyclerView = findViewById(R.id.onthisdayrecyclerView);
        diaryDao = new DiaryDao(new DatabaseHelper(this));
        
        // 夜间模式
        if (ThemeManager.isDarkMode(this)){
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark));
            titleBar.setLineColor(getResources().getColor(R.color.dark));
            titleBar.setTitleColor(getResources().getColor(R.color.white));
            getWindow().setStatusBarColor((Color.TRANSPARENT));
            // Leaving out SYSTEM_UI_FLAG_LIGHT_STATUS_BAR keeps the status bar icons light against
            // the dark title bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // 设置沉浸式状态栏
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            // The margin moves the title bar below the status bar, which it would otherwise be
            // drawn under because of the fullscreen layout flag.
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);
        }
        else {
            titleBar.setTitleColor(getResources().getColor(R.color.black));
            titleBar.setBackgroundColor(getResources().getColor(R.color.white));
            getWindow().setStatusBarColor((Color.TRANSPARENT));
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );
            // 设置沉浸式状态栏
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);
        }
        
        // 获取今天的月日
        LocalDate today = LocalDate.now();
        // getMonthValue is 1 to 12, so the DAO receives calendar month numbers, e.g. 5 and 3 for
        // May 3.
        int month = today.getMonthValue();
        int day = today.getDayOfMonth();
        
        // 获取所有年份该日期的日记
        List<Diary> diaries = diaryDao.getDiariesByMonthAndDay(month, day);
        
        // 设置RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        if (diaries.isEmpty()) {
            // 如果没有找到日记，显示自定义空状态
            View emptyView = EmptyStateHelper.createEmptyView(this, recyclerView, today);
            
            // 用空状态视图替换父容器中的 RecyclerView
            ViewGroup parent = (ViewGroup) recyclerView.getParent();
            // Keeping the index puts the empty view at the same position among its siblings that
            // the RecyclerView had.
            int index = parent.indexOfChild(recyclerView);
            parent.removeView(recyclerView);
            parent.addView(emptyView, index);
        } else {
            // 按年份分组日记
            Map<Integer, List<Diary>> yearGroups = new HashMap<>();
            for (Diary diary : diaries) {
                // The year comes from the creation instant in the device's time zone, matching how
                // the row date is built later.
                LocalDate diaryDate = diary.getCreateDate()
                    .toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
                int year = diaryDate.getYear();
                // computeIfAbsent creates a year's list on its first diary, so every list holds at
                // least one entry; e.g. diaries from 2021, 2023 and 2021 give {2021: [first,
                // third], 2023: [second]}, each list keeping the DAO's order.
                yearGroups.computeIfAbsent(year, k -> new ArrayList<>()).add(diary);
            }
            
            // 转换为列表并设置适配器
            List<YearData> yearDataList = new ArrayList<>();
            // Rows follow HashMap iteration order; nothing here sorts them by year.
            for (Map.Entry<Integer, List<Diary>> entry : yearGroups.entrySet()) {
                yearDataList.add(new YearData(entry.getKey(), entry.getValue()));
            }
            
            recyclerView.setAdapter(new OnThisDayAdapter(yearDataList));
        }
        
    }
    /**
     * Looks up the framework's status_bar_height dimension; if the identifier is not found (0) the
     * height stays 0 and no margin is added.
     */
    private int getStatusBarHeight() {  // 获取状态栏高度
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * One list row: a year and the diaries written on today's month and day in that year.
     */
    private static class YearData {
        int year;
        List<Diary> diaries;
        
        YearData(int year, List<Diary> diaries) {
            this.year = year;
            this.diaries = diaries;
        }
    }
    
    private class OnThisDayAdapter extends RecyclerView.Adapter<OnThisDayAdapter.ViewHolder> {
        private List<YearData> yearDataList;
        
        OnThisDayAdapter(List<YearData> yearDataList) {
            this.yearDataList = yearDataList;
        }
        
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_on_this_day, parent, false);
            return new ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            YearData yearData = yearDataList.get(position);
            // The row date is rebuilt from the row's year plus today's month and day rather than
            // from a diary's own date, e.g. year 2021 on May 3 gives 2021-05-03.
            LocalDate date = LocalDate.of(yearData.year, 
                LocalDate.now().getMonthValue(), 
                LocalDate.now().getDayOfMonth());
            
            // 设置日期
            holder.dateText.setText(date.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")));
            
            // 设置日记总数
            holder.entryCountText.setText("共 " + yearData.diaries.size() + " 条日记");
            
            // Lists built in onCreate are never empty, so the else branch only runs for a YearData
            // constructed with an empty list.
            if (!yearData.diaries.isEmpty()) {
                Diary firstDiary = yearData.diaries.get(0);
                
                // Visibility is set in both directions because ViewHolders are recycled, and a row
                // hidden for one year would otherwise stay hidden for the next.
                holder.previewLayout.setVisibility(View.VISIBLE);
                
                // 尝试加载封面图片
                if (firstDiary.getImages() != null && !firstDiary.getImages().isEmpty()) {
                    String firstImagePath = firstDiary.getImages().get(0);
                    Glide.with(holder.previewImage)
                        .load(firstImagePath)
                        .into(holder.previewImage);
                    holder.previewImage.setVisibility(View.VISIBLE);
                } else {
                    holder.previewImage.setVisibility(View.GONE);
                }
                
                // 设置标题
                if (firstDiary.getTitle() != null && !firstDiary.getTitle().isEmpty()) {
                    holder.titleText.setText(firstDiary.getTitle());
                    holder.titleText.setVisibility(View.VISIBLE);
                } else {
                    holder.titleText.setVisibility(View.GONE);
                }
                // Content is set even when the title and image are hidden, so the preview always
                // shows the first diary's text.
                holder.contentText.setText(firstDiary.getContent());
            } else {
                holder.previewLayout.setVisibility(View.GONE);
            }
            
            // 设置点击事件
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(OnThisDayActivity.this, DiaryListActivity.class);
                // The date is passed as its ISO string, e.g. "2021-05-03", under the "date" extra.
                intent.putExtra("date", date.toString());
                startActivity(intent);
            });
            // 夜间模式文字颜色
            if (ThemeManager.isDarkMode(OnThisDayActivity.this)) {
                holder.titleText.setTextColor(getResources().getColor(R.color.white));
                holder.contentText.setTextColor(getResources().getColor(R.color.white));
                holder.dateText.setTextColor(getResources().getColor(R.color.white));
            }
        }
        @Override
        public int getItemCount() {
            return yearDataList.size();
        }
        
        /**
         * Looks up the row's child views once per inflated row so binding does not repeat
         * findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView dateText;
            TextView entryCountText;
            View previewLayout;
            ImageView previewImage;
            TextView titleText;
            TextView contentText;
            
            ViewHolder(View view) {
                super(view);
                dateText = view.findViewById(R.id.dateText);
                entryCountText = view.findViewById(R.id.entryCountText);
                previewLayout = view.findViewById(R.id.previewLayout);
                previewImage = view.findViewById(R.id.previewImage);
                titleText = view.findViewById(R.id.titleText);
                contentText = view.findViewById(R.id.contentText);
            }
        }
    }
}
