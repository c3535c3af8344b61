/*
 * Shows a list of image paths as square, rounded-corner thumbnails and reports taps by position.
 * Each cell is a ShapeableImageView built in code and sized imageSize by imageSize pixels. Binding
 * loads the path with Glide at that same size. A listener set through setOnImageClickListener
 * receives the adapter position of the tapped cell.
 */
package com.welbero.mynotes.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.welbero.mynotes.R;

import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder> {
    /**
     * Held by reference, so changes made to the caller's list appear only after the adapter is
     * notified.
     */
    private List<String> images;
    /**
     * Side length in pixels, used both for each cell's layout params and for Glide's decode size.
     */
    private int imageSize;
    private OnImageClickListener clickListener;

    public interface OnImageClickListener {
        void onImageClick(int position);
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.clickListener = listener;
    }

    public ImageGridAdapter(List<String> images, int imageSize) {
        this.images = images;
        this.imageSize = imageSize;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ShapeableImageView imageView = new ShapeableImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // getDimensionPixelSize rounds the dimension to whole pixels before it is widened to float
        // for the shape model.
        float cornerRadius = parent.getContext().getResources().getDimensionPixelSize(R.dimen.image_corner_radius);
        imageView.setShapeAppearanceModel(
            new ShapeAppearanceModel()
                .toBuilder()
                .setAllCorners(CornerFamily.ROUNDED, cornerRadius)
                .build()
        );
        return new ImageViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        String imagePath = images.get(position);
        Glide.with(holder.imageView.getContext())
            .load(imagePath)
            .centerCrop()
            .override(imageSize, imageSize)
            .into(holder.imageView);
        // The position is captured when the cell is bound, and with no listener set a tap does
        // nothing.
        holder.imageView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onImageClick(position);
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        ImageViewHolder(@NonNull ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }
}
