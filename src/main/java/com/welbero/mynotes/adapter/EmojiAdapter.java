/*
 * Shows emoji strings as square text cells built in code and highlights the one equal to the emoji
 * chosen at construction. Taps go to an optional listener. The selection is set only in the
 * constructor, so the highlight never moves on its own when a cell is tapped.
 */
package com.welbero.mynotes.adapter;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welbero.mynotes.R;

import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {
    private List<String> emojis;
    /**
     * May be null, in which case no cell is highlighted.
     */
    private String selectedEmoji;
    private OnEmojiClickListener listener;

    public interface OnEmojiClickListener {
        void onEmojiClick(String emoji);
    }

    public EmojiAdapter(List<String> emojis, String selectedEmoji) {
        this.emojis = emojis;
        this.selectedEmoji = selectedEmoji;
    }

    @NonNull
    @Override
    public EmojiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        // 48dp converted to pixels; at density 2.0 this gives 96px square cells.
        int size = (int) (48 * parent.getContext().getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size);
        textView.setLayoutParams(params);
        textView.setTextSize(24);
        textView.setGravity(android.view.Gravity.CENTER);
        // Dropping the font padding keeps the glyph centred vertically within the square.
        textView.setIncludeFontPadding(false);
        return new EmojiViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull EmojiViewHolder holder, int position) {
        String emoji = emojis.get(position);
        holder.textView.setText(emoji);

        // 设置选中状态的背景
        if (emoji.equals(selectedEmoji)) {
            holder.textView.setBackgroundResource(R.drawable.bg_emoji_selected);
        } else {
            // The background is cleared explicitly because a recycled cell may still carry the
            // selected background.
            holder.textView.setBackgroundResource(android.R.color.transparent);
        }

        holder.textView.setOnClickListener(v -> {
            // Taps made before a listener is set are ignored.
            if (listener != null) {
                listener.onEmojiClick(emoji);
            }
        });
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    public void setOnEmojiClickListener(OnEmojiClickListener listener) {
        this.listener = listener;
    }

    static class EmojiViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        EmojiViewHolder(TextView itemView) {
            super(itemView);
            textView = itemView;
        }
    }
}
