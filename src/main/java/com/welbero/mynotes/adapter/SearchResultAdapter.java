/*
 * Lists diary search results as rows showing date, title and content, and opens the detail screen
 * when a row is tapped. setDiaries swaps in a new result list and redraws every row. Each bind
 * fills the three text views, sets the tap handler and reapplies text colours chosen by the
 * current theme mode. The constructor's context is used to read the theme and colours and to start
 * the detail activity.
 */
package com.welbero.mynotes.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welbero.mynotes.R;
import com.welbero.mynotes.activity.DiaryDetailActivity;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.utils.ThemeManager;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {
    private List<Diary> diaries = new ArrayList<>();
    /**
     * Needed at bind time for the theme check, the colour lookups and launching the detail screen.
     */
    private Context context;

    public SearchResultAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null argument becomes an empty list, so getItemCount never dereferences null. A non-null
     * list is kept by reference, not copied.
     */
    public void setDiaries(List<Diary> diaries) {
        this.diaries = diaries != null ? diaries : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The creation date is turned into an instant, moved into the device's default time zone
        // and cut to a calendar date before formatting, so the day shown follows the device's
        // zone.
        Diary diary = diaries.get(position);
        
        // 设置日期
        holder.dateText.setText(DateTimeFormatter.ofPattern("yyyy年MM月dd日").format(diary.getCreateDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate()));

        // 设置标题
        holder.titleText.setText(diary.getTitle());

        // 设置内容
        holder.contentText.setText(diary.getContent());

        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, DiaryDetailActivity.class);
            // The detail screen receives the diary's cloud ID under the key diary_id, so whatever
            // reads that extra gets a cloud ID.
            intent.putExtra("diary_id", diary.getCloudID());
            context.startActivity(intent);
        });

        // Both branches set all three colours, so a recycled row never keeps a colour from an
        // earlier bind.
        if(ThemeManager.isDarkMode(context)){
            holder.dateText.setTextColor(context.getResources().getColor(R.color.white));
            holder.titleText.setTextColor(context.getResources().getColor(R.color.white));
            holder.contentText.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            holder.dateText.setTextColor(context.getResources().getColor(R.color.black));
            holder.titleText.setTextColor(context.getResources().getColor(R.color.black));
            holder.contentText.setTextColor(context.getResources().getColor(R.color.black));
        }
    }

    @Override
    public int getItemCount() {
        return diaries.size();
    }

    /**
     * Looks up the three text views once per inflated row, so binding does not repeat
     * findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView titleText;
        TextView contentText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.dateText);
            titleText = itemView.findViewById(R.id.titleText);
            contentText = itemView.findViewById(R.id.contentText);
        }
    }
}
