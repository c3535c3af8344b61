/*
 * Shows a list of image paths as zoomable PhotoView pages that each fill their parent. Glide loads
 * each path when its page is bound. A tap on any image calls the single registered listener, and
 * the callback does not say which image was tapped.
 */
package com.welbero.mynotes.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

public class ImageViewerAdapter extends RecyclerView.Adapter<ImageViewerAdapter.ImageViewHolder> {
    private List<String> images;
    private OnImageClickListener clickListener;

    public interface OnImageClickListener {
        void onImageClick();
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.clickListener = listener;
    }

    public ImageViewerAdapter(List<String> images) {
        this.images = images;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // PhotoView handles pinch zoom and panning itself, so the adapter only has to supply the
        // image.
        PhotoView photoView = new PhotoView(parent.getContext());
        photoView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        return new ImageViewHolder(photoView);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        String imagePath = images.get(position);
        Glide.with(holder.photoView.getContext())
            .load(imagePath)
            .into(holder.photoView);
        // The callback carries no position, and with no listener set a tap does nothing.
        holder.photoView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onImageClick();
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        PhotoView photoView;

        ImageViewHolder(@NonNull PhotoView photoView) {
            super(photoView);
            this.photoView = photoView;
        }
    }
}
