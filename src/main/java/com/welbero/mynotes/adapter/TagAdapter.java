/*
 * Shows tag names as rows whose selected state mirrors membership in a second list, and passes
 * taps on to a listener. The adapter never changes selection itself. It reads selectedTags on each
 * bind, so a new selection shows only after the caller changes that list and the rows are rebound.
 */
package com.welbero.mynotes.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welbero.mynotes.R;

import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
    private List<String> tags;
    /**
     * Kept by reference and may be null, in which case no tag shows as selected.
     */
    private List<String> selectedTags;
    private OnTagClickListener listener;

    public interface OnTagClickListener {
        void onTagClick(String tag);
    }

    public TagAdapter(List<String> tags, List<String> selectedTags) {
        this.tags = tags;
        this.selectedTags = selectedTags;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tag, parent, false);
        return new TagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
        String tag = tags.get(position);
        holder.tagText.setText(tag);

        // 设置选中状态
        boolean isSelected = selectedTags != null && selectedTags.contains(tag);
        // setSelected drives any state_selected entries in the row's drawables. Membership uses
        // string equality, so "Work" and "work" count as different tags.
        holder.itemView.setSelected(isSelected);

        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTagClick(tag);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    static class TagViewHolder extends RecyclerView.ViewHolder {
        TextView tagText;

        TagViewHolder(@NonNull View itemView) {
            super(itemView);
            tagText = itemView.findViewById(R.id.tagText);
        }
    }

    /**
     * Replaces only the tag list. selectedTags keeps the same reference, and every row is rebound.
     */
    public void updateData(List<String> newTags) {
        this.tags = newTags;
        notifyDataSetChanged();
    }
}
