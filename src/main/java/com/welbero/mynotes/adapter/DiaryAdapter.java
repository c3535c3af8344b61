/*
 * Binds a list of diary entries to timeline-style cards. On each bind it reads the "settings"
 * preferences to decide whether the time, mood emoji, tags and timeline view show, then fills the
 * text fields. It also builds a nested three-column image grid with its own adapter and spacing
 * decoration. Tapping a card opens the detail screen with the entry's cloud ID. Tapping an image
 * opens the image viewer at that index with the entry's full image list.
 */
package com.welbero.mynotes.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.welbero.mynotes.R;
import com.welbero.mynotes.activity.DiaryDetailActivity;
import com.welbero.mynotes.activity.ImageViewerActivity;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.entity.Tag;
import com.welbero.mynotes.utils.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DiaryAdapter extends RecyclerView.Adapter<DiaryAdapter.DiaryViewHolder> {
    /**
     * Stored as given, not copied, so the owner's later changes appear only after it calls the
     * adapter's notify methods.
     */
    private List<Diary> diaries;
    private Context context;
    /**
     * One formatter serves every row and shows only hour and minute in the device's default
     * locale.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private SharedPreferences preferences;

    public DiaryAdapter(List<Diary> diaries, Context context) {
        this.diaries = diaries;
        this.context = context;
        // The display toggles are read from this store on every bind, so a changed setting reaches
        // rows as they are rebound.
        this.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public DiaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_diary, parent, false);
        return new DiaryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DiaryViewHolder holder, int position) {
        Diary diary = diaries.get(position);
        Log.d("TAG", "onBindViewHolder: "+diary);

        // 设置时间显示
        if (preferences.getBoolean("show_time", true)) {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(timeFormat.format(diary.getCreateDate()));
        } else {
            holder.timeText.setVisibility(View.GONE);
        }

        // 设置心情显示
        if (preferences.getBoolean("show_mood", true) && diary.getEmoji() != null) {
            holder.emojiText.setVisibility(View.VISIBLE);
            holder.emojiText.setText(diary.getEmoji());
        } else {
            holder.emojiText.setVisibility(View.GONE);
        }

        holder.titleText.setText(diary.getTitle());
        holder.contentText.setText(diary.getContent());

        Log.d("TAG", "onBindViewHoldergetImages: "+diary.getImages());

        // 设置图片网格
        if (diary.getImages() != null && !diary.getImages().isEmpty()) {
            holder.imageRecyclerView.setVisibility(View.VISIBLE);
            setupImageGrid(holder.imageRecyclerView, diary.getImages());
        } else {
            holder.imageRecyclerView.setVisibility(View.GONE);
        }

        // 设置标签组显示
        if (preferences.getBoolean("show_tag", true) &&
            diary.getTags() != null && !diary.getTags().isEmpty()) {
            holder.tagGroup.setVisibility(View.VISIBLE);
            setupTags(holder.tagGroup, diary.getTags());
        } else {
            holder.tagGroup.setVisibility(View.GONE);
        }

        // 控制时间轴显示
        boolean shouldShowTimeline = preferences.getBoolean("show_timeline", true) &&
                !(position == getItemCount() - 1);
        holder.timelineView.setVisibility(shouldShowTimeline ? View.VISIBLE : View.GONE);

        // 设置位置信息
        if (diary.getLocation() != null) {
            holder.locationText.setVisibility(View.VISIBLE);
            holder.locationText.setText(diary.getLocation());
        } else {
            holder.locationText.setVisibility(View.GONE);
        }

        // 设置天气信息
        if (diary.getWeather() != null) {
            holder.weatherText.setVisibility(View.VISIBLE);
            holder.weatherText.setText(diary.getWeather());
        } else {
            holder.weatherText.setVisibility(View.GONE);
        }

        // 设置重要标记
        if (diary.getStarRating()>0) {
            holder.starIcon.setVisibility(View.VISIBLE);
            holder.starIcon.setImageResource(R.drawable.ic_star);
        } else {
            holder.starIcon.setVisibility(View.GONE);
        }

        // 设置点击事件
        View.OnClickListener clickListener = v -> {
            Intent intent = new Intent(context, DiaryDetailActivity.class);
            intent.putExtra("diary_id", diary.getCloudID());
            context.startActivity(intent);
        };

        // 同时设置两个控件的点击事件
        holder.itemView.setOnClickListener(clickListener);
        holder.itemLayout.setOnClickListener(clickListener);

        // 设置标题颜色
        if (ThemeManager.isDarkMode(context)) {
            holder.titleText.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            holder.titleText.setTextColor(context.getResources().getColor(R.color.black));
        }

    }

    @Override
    public int getItemCount() {
        return diaries.size();
    }

    /**
     * Cell width is derived from the screen width rather than the nested list's measured width, so
     * it is known before layout. For example, on a 1080px screen with 16px item padding (32 total)
     * and a 40px timeline: 1080 - 32 - 40 - 64 = 944 available, and 944 / 3 = 314px per image
     * after integer division.
     */
    private void setupImageGrid(RecyclerView recyclerView, List<String> images) {
        // 计算每个图片的宽度（将卡片分为三份）
        int screenWidth = recyclerView.getContext().getResources().getDisplayMetrics().widthPixels;
        // 减去diary_item_padding的2倍
        int itemPadding = recyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.diary_item_padding) * 2;
        // 减去左侧timeline区域的宽度
        int timelineWidth = recyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.timeline_width);
        // 减去右侧（左右两侧都要减去）
        int rightPadding = 32*2;

        int availableWidth = screenWidth - itemPadding - timelineWidth - rightPadding;
        int spacing = 0;  // 图片之间的间距
        // With spacing at 0 this is simply a third of the available width, with the fraction
        // dropped.
        int imageWidth = (availableWidth - spacing * 2) / 3;  // 三列减去两个间距

        // A new layout manager and adapter replace whatever a recycled holder carried from its
        // previous entry.
        GridLayoutManager layoutManager = new GridLayoutManager(recyclerView.getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        Log.d("TAG", "setupImageGridImage: "+images);

        ImageGridAdapter imageAdapter = new ImageGridAdapter(images, imageWidth);
        recyclerView.setAdapter(imageAdapter);
        recyclerView.setHasFixedSize(false);

        // 设置点击监听
        imageAdapter.setOnImageClickListener(position -> {
            Intent intent = new Intent(context, ImageViewerActivity.class);
            // The cast requires the entry's image list to be an ArrayList at runtime.
            intent.putStringArrayListExtra("images", (ArrayList<String>) images);
            // Index of the tapped image, so the viewer opens on that picture.
            intent.putExtra("position", position);
            context.startActivity(intent);
        });

        // 复用的视图可能已有装饰器，先移除以免间距叠加
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }

        // 添加间距装饰器
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                    @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Offsets are raw pixels. Position 0 gets left 0, right 16 and top 0. Position 4
                // is in column 1 of the second row, so it gets left 16, right 16 and top 16.
                int position = parent.getChildAdapterPosition(view);
                int column = position % 3;

                // 水平间距
                int spacing = 16;
                outRect.left = column == 0 ? 0 : spacing;  // 第一列左侧无间距
                outRect.right = column == 2 ? 0 : spacing;  // 最后一列右侧无间距

                // 垂直间距
                int verticalSpacing = 16;
                outRect.top = position < 3 ? 0 : verticalSpacing;  // 第一行顶部无间距
                outRect.bottom = 0;  // 不添加底部间距
            }
        });
    }

    /**
     * Clears the chips of whatever entry this group showed before, then adds one chip per tag in
     * list order.
     */
    private void setupTags(ChipGroup tagGroup, List<Tag> tags) {
        Log.d("TAG", "setupTags: "+tags);
        tagGroup.removeAllViews();

        if (tags!=null){
            for (Tag tag : tags) {
                Chip chip = new Chip(tagGroup.getContext());
                chip.setText(tag.getName());
                chip.setTextSize(12);  // 设置字体大小
                // Apart from the sp text size, these sizes are raw pixel values, not dp.
                chip.setChipMinHeight(40);  // 设置最小高度
                // 设置背景颜色
                chip.setChipBackgroundColorResource(R.color.maincolor);

                // 设置文字颜色
                chip.setTextColor(tagGroup.getContext().getResources().getColor(R.color.white));
                chip.setChipStrokeWidth(0);  // 完全去掉描边
                // Without this, Chip pads itself out to the Material minimum touch target and
                // grows taller than the minimum height set above.
                chip.setEnsureMinTouchTargetSize(false);
                chip.setPadding(8, 0, 8, 0);
                chip.setTextStartPadding(4);  // 左边距
                chip.setTextEndPadding(4);    // 右边距

                tagGroup.addView(chip);
            }
        }

    }

    /**
     * Looks up each child view once per inflated row; itemLayout is the view with id
     * contentLayout.
     */
    static class DiaryViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView emojiText;
        TextView titleText;
        TextView contentText;
        RecyclerView imageRecyclerView;
        ChipGroup tagGroup;
        TextView locationText;
        TextView weatherText;
        ImageView starIcon;
        View timelineView;
        LinearLayout itemLayout;

        public DiaryViewHolder(@NonNull View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.timeText);
            emojiText = itemView.findViewById(R.id.emojiText);
            titleText = itemView.findViewById(R.id.titleText);
            contentText = itemView.findViewById(R.id.contentText);
            imageRecyclerView = itemView.findViewById(R.id.imageRecyclerView);
            tagGroup = itemView.findViewById(R.id.tagGroup);
            locationText = itemView.findViewById(R.id.locationText);
            weatherText = itemView.findViewById(R.id.weatherText);
            starIcon = itemView.findViewById(R.id.starIcon);
            timelineView = itemView.findViewById(R.id.timelineView);
            itemLayout = itemView.findViewById(R.id.contentLayout);
        }
    }
}
