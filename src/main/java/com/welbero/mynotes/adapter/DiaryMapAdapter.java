/*
 * Lists diary entries as cards showing a cover image, title and creation time, and each card opens
 * that entry's detail screen when tapped. The owner supplies entries through setDiaries, which
 * swaps the list and redraws every row; until then the list is empty. Each cover uses only the
 * entry's first image, loaded by Glide with memory and disk caching. A bundled default picture is
 * shown when an entry has no images or loading fails.
 */
package com.welbero.mynotes.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welbero.mynotes.R;
import com.welbero.mynotes.activity.DiaryDetailActivity;
import com.welbero.mynotes.entity.Diary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DiaryMapAdapter extends RecyclerView.Adapter<DiaryMapAdapter.DiaryViewHolder> {
    /**
     * Starts as an empty list so getItemCount works before any data arrives.
     */
    private List<Diary> diaries = new ArrayList<>();

    /**
     * Keeps the caller's list itself and redraws all rows, since no per-item change information is
     * worked out.
     */
    public void setDiaries(List<Diary> diaries) {
        this.diaries = diaries;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DiaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_map_diary, parent, false);
        return new DiaryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DiaryViewHolder holder, int position) {
        Diary diary = diaries.get(position);
        
        // 设置默认图片
        holder.imageView.setImageResource(R.mipmap.fengmian);
        
        if (diary.getImages() != null && !diary.getImages().isEmpty()) {
            // Only the first path is used as the cover; the rest of the entry's images are ignored
            // here.
            String imagePath = diary.getImages().get(0);
            
            // 使用 Glide 加载图片并设置占位图
            Glide.with(holder.imageView.getContext())
                .load(imagePath)
                .placeholder(R.mipmap.fengmian)
                .error(R.mipmap.fengmian)
                .skipMemoryCache(false)  // 允许内存缓存
                .diskCacheStrategy(DiskCacheStrategy.ALL)  // 缓存所有版本的大小到磁盘
                .into(holder.imageView);
        } else {
            // 如果没有图片，直接设置默认图片
            holder.imageView.setImageResource(R.mipmap.fengmian);
        }
        
        holder.titleView.setText(diary.getTitle());
        // A new formatter is built on each bind and shows year-month-day followed by 24-hour time.
        holder.dateView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                .format(diary.getCreateDate()));
                
        // 添加点击事件
        holder.itemView.setOnClickListener(v -> {
            // The clicked view's context is used because this adapter keeps no context of its own.
            Intent intent = new Intent(v.getContext(), DiaryDetailActivity.class);
            intent.putExtra("diary_id", diary.getCloudID());
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return diaries.size();
    }

    static class DiaryViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView dateView;

        DiaryViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.diaryImage);
            titleView = itemView.findViewById(R.id.diaryTitle);
            dateView = itemView.findViewById(R.id.diaryDate);
        }
    }
}
