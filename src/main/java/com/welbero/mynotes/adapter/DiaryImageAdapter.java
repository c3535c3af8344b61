/*
 * Shows image paths or URLs as square thumbnails loaded by Glide. Each cell is sized to a third of
 * the parent's measured width, so three fit per row, and a null list counts as empty.
 */
package com.welbero.mynotes.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welbero.mynotes.R;

import java.util.List;

public class DiaryImageAdapter extends RecyclerView.Adapter<DiaryImageAdapter.ViewHolder> {
    private Context context;
    private List<String> images;

    public DiaryImageAdapter(Context context, List<String> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_diary_image, parent, false);

        // 计算图片大小
        int imageSize = parent.getMeasuredWidth() / 3; // 每行3张

        // 设置每个item的大小
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Height is set to the same value, so every cell is square.
        layoutParams.width = imageSize; // 让图片宽度随父容器调整
        layoutParams.height = imageSize;
        view.setLayoutParams(layoutParams);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 加载图片，使用 Glide 加载本地文件或网络图片
        Glide.with(context)
                .load(images.get(position))  // 支持本地路径和网络 URL
                .centerCrop()  // 保持图片的比例，填充整个区域
                .into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
        }
    }
}
