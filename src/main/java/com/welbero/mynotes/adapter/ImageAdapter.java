/*
 * Shows editable thumbnails for a list of image file paths, each with a delete button. Deleting
 * removes the path from the caller's own list and redraws. A path whose file no longer exists is
 * retried by its file name inside ImageManager's cache directory. Thumbnails are fixed 80dp
 * squares with 4dp margins, decoded by Glide at that size with placeholder and error drawables.
 */
package com.welbero.mynotes.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welbero.mynotes.R;
import com.welbero.mynotes.manager.ImageManager;

import java.io.File;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    private static final int IMAGE_SIZE = 80; // dp
    private static final int IMAGE_SPACING = 4; // dp

    private Context context;
    /**
     * The caller's list, used directly, so deletions made here are visible to the owner.
     */
    private List<String> images;
    private int maxImages;

    public ImageAdapter(Context context, List<String> images, int maxImages) {
        this.context = context;
        this.images = images;
        this.maxImages = maxImages;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false);
        
        // 设置图片大小和间距
        int imageSizePx = dpToPx(IMAGE_SIZE);
        int spacingPx = dpToPx(IMAGE_SPACING);
        
        // Replaces the inflated layout's own params with a fixed square and an equal margin on
        // every side; at density 3.0 that is a 240px cell with a 12px margin.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(imageSizePx, imageSizePx);
        params.setMargins(spacingPx, spacingPx, spacingPx, spacingPx);
        view.setLayoutParams(params);

        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        String imagePath = images.get(position);
        
        // 使用文件对象而不是直接使用路径
        File imageFile = new File(imagePath);
        // The fallback keeps only the last path segment, so "/old/dir/a.jpg" becomes a.jpg inside
        // the cache directory; if that file is missing too, Glide shows the error drawable.
        if (!imageFile.exists()) {
            // 如果文件不存在，尝试从缓存目录加载
            imageFile = new File(ImageManager.getInstance(context).getCacheDir(), 
                new File(imagePath).getName());
        }
        
        Glide.with(context)
            .load(imageFile)  // 直接使用 File 对象
            .centerCrop()
            .placeholder(R.drawable.image_placeholder)
            .error(R.drawable.image_error)
            .override(dpToPx(IMAGE_SIZE), dpToPx(IMAGE_SIZE))
            .into(holder.imageView);

        // 设置删除按钮
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setOnClickListener(v -> {
            // Edits the shared list in place; the full refresh then rebinds the remaining rows at
            // their new positions.
            images.remove(position);
            notifyDataSetChanged();
        });
    }

    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 4dp at density 2.625 is 10.5 +
        // 0.5, which gives 11px.
        return (int) (dp * density + 0.5f);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageButton deleteButton;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            deleteButton = itemView.findViewById(R.id.deleteButton);
        }
    }
}
