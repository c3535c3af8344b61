/*
 * Manages the full tag list. It shows each tag with its diary count, filters by name, and offers
 * view, rename, merge and delete through dialogs. tags holds the list given to setTags and
 * filteredTags the subset on screen; both hold the same TagInfo objects, so renaming one entry
 * shows in both. Each edit writes through TagDao and DiaryDao first, then changes the in-memory
 * objects and redraws without reloading. Tapping a row goes to the registered listener, and the
 * more button opens the options menu.
 */
package com.welbero.mynotes.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welbero.mynotes.R;
import com.welbero.mynotes.activity.TagDiaryListActivity;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.db.TagDao;
import com.welbero.mynotes.entity.TagInfo;
import com.welbero.mynotes.utils.ThemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TagManageAdapter extends RecyclerView.Adapter<TagManageAdapter.TagViewHolder> {
    /**
     * This is the caller's own list, so removals made during a merge or delete also change the
     * list passed to setTags.
     */
    private List<TagInfo> tags = new ArrayList<>();
    /**
     * Positions and the item count always come from this list.
     */
    private List<TagInfo> filteredTags = new ArrayList<>(); // 用于过滤后的标签列表
    private Context context;
    private DiaryDao diaryDao;
    private TagDao tagDao;
    private OnTagClickListener onTagClickListener;

    public interface OnTagClickListener {
        void onTagClick(TagInfo tag);
    }

    public TagManageAdapter(Context context) {
        this.context = context;
        // Each DAO gets its own DatabaseHelper built from the same context.
        this.diaryDao = new DiaryDao(new DatabaseHelper(context));
        this.tagDao = new TagDao(new DatabaseHelper(context));
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.onTagClickListener = listener;
    }

    @NonNull
    @Override
    public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_manage_tag, parent, false);
        return new TagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
        TagInfo tag = filteredTags.get(position);
        holder.tagName.setText(tag.getName());
        // A count of 3, for example, is shown as 3篇日记.
        holder.diaryCount.setText(String.format("%d篇日记", tag.getCount()));

        // 设置更多按钮点击事件
        holder.moreButton.setOnClickListener(v -> showTagOptions(tag));
        holder.tagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTagClickListener != null) {
                    onTagClickListener.onTagClick(tag);
                }
            }
        });

        if(ThemeManager.isDarkMode(context)){
            holder.tagName.setTextColor(context.getResources().getColor(R.color.white));
        }
    }

    @Override
    public int getItemCount() {
        return filteredTags.size();
    }

    public void setTags(List<TagInfo> tags) {
        this.tags = tags;
        // A copy, so filter can replace filteredTags without touching the caller's list, while the
        // TagInfo objects stay shared.
        this.filteredTags = new ArrayList<>(tags);
        notifyDataSetChanged();
    }

    /**
     * The test is a case-insensitive substring match over the full list, so an empty query shows
     * every tag and "wo" matches "Work". query must not be null, because toLowerCase is called on
     * it.
     */
    public void filter(String query) {
        filteredTags = tags.stream()
                .filter(tag -> tag.getName().toLowerCase().contains(query.toLowerCase()))
                .collect(Collectors.toList());
        notifyDataSetChanged();
    }

    private void showTagOptions(TagInfo tag) {
        // The click index follows this array's order: 0 view, 1 rename, 2 merge, 3 delete.
        String[] items = new String[]{"查看日记", "重命名", "合并到另一个标签", "删除"};
        new AlertDialog.Builder(context)
            .setItems(items, (dialog, which) -> {
                switch (which) {
                    case 0: // 查看
                        Intent intent = new Intent(context, TagDiaryListActivity.class);
                        intent.putExtra("tagName", tag.getName());
                        context.startActivity(intent);
                        break;
                    case 1: // 重命名
                        showRenameDialog(tag);
                        break;
                    case 2: // 合并
                        showMergeDialog(tag);
                        break;
                    case 3: // 删除
                        showDeleteConfirmDialog(tag);
                        break;
                }
            })
            .show();
    }

    private void showRenameDialog(TagInfo tag) {
        EditText editText = new EditText(context);
        editText.setText(tag.getName());
        editText.setSelection(editText.getText().length());
        editText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Converts 16 dp to pixels. At a density of 2.0 this gives 32 px, and fractional results
        // are truncated.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        editText.setPadding(padding, padding, padding, padding);

        new AlertDialog.Builder(context)
                .setTitle("重命名标签")
                .setView(editText)
                .setPositiveButton("确定", (dialog, which) -> {
                    // Whitespace is trimmed first, so a blank entry counts as empty and nothing is
                    // changed.
                    String newName = editText.getText().toString().trim();
                    if (newName.isEmpty()) {
                        Toast.makeText(context, "标签名不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 检查新名称是否已存在
                    if (tags.stream().anyMatch(t -> t.getName().equals(newName) && !t.getName().equals(tag.getName()))) {
                        // Reached when another tag already has exactly this name. The check runs
                        // over the full list and is case-sensitive. Keeping the current name
                        // passes, but renaming "work" to "Work" fails if a "Work" tag exists.
                        Toast.makeText(context, "标签名已存在", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 更新数据库中的标签名
                    tagDao.updateName(tag.getName(), newName);

                    // Both stores are keyed by the old name, so tag.setName must run only after
                    // both calls.
                    diaryDao.renameTag(tag.getName(), newName);
                    
                    // 更新内存中的数据
                    tag.setName(newName);
                    // The renamed row stays listed even if its new name no longer matches the
                    // current filter.
                    notifyDataSetChanged();
                    Toast.makeText(context, "重命名成功", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showMergeDialog(TagInfo sourceTag) {
        // 获取其他标签列表
        List<TagInfo> otherTags = tags.stream()
                .filter(tag -> !tag.getName().equals(sourceTag.getName()))
                .collect(Collectors.toList());

        // Reached when no other tag has a different name, for example when sourceTag is the only
        // tag.
        if (otherTags.isEmpty()) {
            Toast.makeText(context, "没有其他可合并的标签", Toast.LENGTH_SHORT).show();
            return;
        }

        // Choices come from the full list, so the target can be a tag hidden by the current
        // search.
        String[] items = otherTags.stream().map(TagInfo::getName).toArray(String[]::new);

        new AlertDialog.Builder(context)
                .setTitle("选择要合并到的标签")
                .setItems(items, (dialog, which) -> {
                    // items was built from otherTags in the same order, so which picks the
                    // matching TagInfo.
                    TagInfo targetTag = otherTags.get(which);
                    showMergeConfirmDialog(sourceTag, targetTag);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showMergeConfirmDialog(TagInfo sourceTag, TagInfo targetTag) {
        String message = String.format("确定要将标签\"%s\"合并到\"%s\"吗？\n合并后原标签将被删除。", 
            sourceTag.getName(), targetTag.getName());

        new AlertDialog.Builder(context)
                .setTitle("合并标签")
                .setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> {
                    tagDao.mergeTags(sourceTag.getName(), targetTag.getName());

                    diaryDao.mergeTags(sourceTag.getName(), targetTag.getName());

                    // 更新内存中的数据
                    targetTag.setCount(targetTag.getCount() + sourceTag.getCount());
                    // Counts are added locally rather than read back, so merging a source of 3
                    // into a target of 5 shows the target as 8.
                    tags.remove(sourceTag);
                    filteredTags.remove(sourceTag);
                    notifyDataSetChanged();

                    Toast.makeText(context, "标签合并成功", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showDeleteConfirmDialog(TagInfo tag) {
        new AlertDialog.Builder(context)
                .setTitle("删除标签")
                .setMessage("确定要删除标签\"" + tag.getName() + "\"吗？这将同时从所有日记中移除该标签。")
                .setPositiveButton("删除", (dialog, which) -> {
                    // Database rows are removed first, then the tag leaves both lists and every
                    // row is rebound.
                    tagDao.deleteByName(tag.getName());
                    diaryDao.deleteTag(tag.getName());
                    tags.remove(tag);
                    filteredTags.remove(tag);
                    notifyDataSetChanged();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Looks up the four row views once. Opening the tag uses the tag_containter layout, which is
     * separate from the more button.
     */
    static class TagViewHolder extends RecyclerView.ViewHolder {
        TextView tagName;
        TextView diaryCount;
        ImageButton moreButton;
        RelativeLayout tagLayout;

        TagViewHolder(@NonNull View itemView) {
            super(itemView);
            tagName = itemView.findViewById(R.id.tagName);
            diaryCount = itemView.findViewById(R.id.diaryCount);
            moreButton = itemView.findViewById(R.id.moreButton);
            tagLayout = itemView.findViewById(R.id.tag_containter);
        }
    }
}
