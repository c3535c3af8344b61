/*
 * Shows a bottom sheet where the user searches, picks and creates tags, and hands the chosen names
 * back through OnTagsSelectedListener. newInstance packs the starting selection into the
 * arguments, and onCreate unpacks it and opens the tag DAO. initViews wires three TagAdapter lists
 * (search results, recent, popular), all given the one selectedTags list. Every tap goes through
 * handleTagSelection, which toggles the name, records a use and redraws all three lists. The done
 * button reports the selection, while the close button only asks the listener to dismiss.
 */
package com.welbero.mynotes.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welbero.mynotes.R;
import com.welbero.mynotes.activity.LoginActivity;
import com.welbero.mynotes.adapter.TagAdapter;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.TagDao;
import com.welbero.mynotes.entity.Tag;
import com.welbero.mynotes.manager.UserManager;
import com.welbero.mynotes.utils.ThemeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class TagPickerFragment extends BottomSheetDialogFragment {
    /**
     * Free users may create a tag only while the stored total is below this. With 5 tags already
     * in the database, the sixth is refused.
     */
    private static final int MAX_FREE_TAGS = 5;
    private EditText searchInput;
    private RecyclerView tagRecyclerView;
    private TagAdapter tagAdapter;
    /**
     * This is the single selection list, read from the arguments and passed to every adapter.
     * handleTagSelection mutates it in place, and the done button hands this same object to the
     * listener.
     */
    private List<String> selectedTags;
    private TagAdapter recentTagAdapter;
    private TagAdapter popularTagAdapter;
    private RecyclerView recentTagsRecyclerView;
    private RecyclerView popularTagsRecyclerView;
    private TextView createTagButton;
    private TagDao tagDao;

    public static TagPickerFragment newInstance(List<String> selectedTags) {
        TagPickerFragment fragment = new TagPickerFragment();
        Bundle args = new Bundle();
        // The list is copied for the bundle, so later toggles never touch the caller's list and
        // reach it only through onTagsSelected.
        args.putStringArrayList("selectedTags", new ArrayList<>(selectedTags));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedTags = getArguments().getStringArrayList("selectedTags");
        }
        // The DAO is built here, before onCreateView, because initViews queries recent and popular
        // tags while creating the adapters.
        tagDao = new TagDao(new DatabaseHelper(requireContext()));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tag_picker, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        searchInput = view.findViewById(R.id.searchInput);
        tagRecyclerView = view.findViewById(R.id.tagRecyclerView);
        recentTagsRecyclerView = view.findViewById(R.id.recentTagsRecyclerView);
        popularTagsRecyclerView = view.findViewById(R.id.popularTagsRecyclerView);
        createTagButton = view.findViewById(R.id.createTagButton);
        TextView tagTitle = view.findViewById(R.id.tagTitle);
        View doneButton = view.findViewById(R.id.doneButton);
        // The selection is reported before the sheet closes. The listener is optional and is
        // skipped when unset.
        doneButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTagsSelected(selectedTags);
            }
            dismiss();
        });

        // 搜索框文本监听
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming makes a whitespace-only query count as empty, which clears the results
                // and hides the create button.
                String searchText = s.toString().trim();
                if (!searchText.isEmpty()) {
                    List<String> searchResults = searchTags(searchText);
                    // The create option appears only when the search returns nothing, so it is
                    // never shown alongside results.
                    if (searchResults.isEmpty()) {
                        createTagButton.setVisibility(View.VISIBLE);
                        tagAdapter.updateData(searchResults);
                        SpannableString spannableString = new SpannableString("创建 " + "\"" + searchText + "\"");
                        // Offsets 0 to 2 style only the two-character prefix before the space; for
                        // "work", the quoted name after it keeps the default look.
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#047AFD")), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new AbsoluteSizeSpan(15, true), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        createTagButton.setText(spannableString);
                    } else {
                        createTagButton.setVisibility(View.GONE);
                        tagAdapter.updateData(searchResults);
                    }
                } else {
                    createTagButton.setVisibility(View.GONE);
                    tagAdapter.updateData(new ArrayList<>());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 搜索标签
        tagRecyclerView.setLayoutManager(new FlexboxLayoutManager(getContext()));
        // The search list starts empty and is refilled by the text watcher, which reads tagAdapter
        // only when text changes, after this assignment.
        tagAdapter = new TagAdapter(new ArrayList<>(), selectedTags);
        tagAdapter.setOnTagClickListener(this::handleTagSelection);
        tagRecyclerView.setAdapter(tagAdapter);

        // 最近使用标签
        recentTagsRecyclerView.setLayoutManager(new FlexboxLayoutManager(getContext()));
        recentTagAdapter = new TagAdapter(getRecentTags(), selectedTags);
        recentTagAdapter.setOnTagClickListener(this::handleTagSelection);
        recentTagsRecyclerView.setAdapter(recentTagAdapter);

        // 热门标签
        popularTagsRecyclerView.setLayoutManager(new FlexboxLayoutManager(getContext()));
        popularTagAdapter = new TagAdapter(getPopularTags(), selectedTags);
        popularTagAdapter.setOnTagClickListener(this::handleTagSelection);
        popularTagsRecyclerView.setAdapter(popularTagAdapter);

        // 创建标签
        createTagButton.setOnClickListener(v -> {
            // This is checked before the input is read, so a free user at the limit sees the
            // upgrade dialog even when the field is empty.
            if (!isPro() && tagDao.getTotalTagCount() >= MAX_FREE_TAGS) {
                showUpgradeDialog("免费版最多只能创建5个标签\n升级会员可无限创建标签");
                return;
            }
            String searchText = searchInput.getText().toString().trim();
            if (!searchText.isEmpty()) {
                // 检查标签是否已存在
                if (!selectedTags.contains(searchText)) {
                    Tag newTag = new Tag();
                    // A random UUID becomes the cloud id, the use count starts at 1, and the row
                    // is marked not yet synced.
                    newTag.setCloudID(UUID.randomUUID().toString());
                    newTag.setName(searchText);
                    newTag.setUseCount(1);
                    newTag.setLastUsedDate(new Date());
                    newTag.setSynced(false);
                    tagDao.insert(newTag);

                    // 更新选中标签
                    handleTagSelection(searchText);

                    // 更新各个列表
                    recentTagAdapter.updateData(getRecentTags());
                    popularTagAdapter.updateData(getPopularTags());
                    List<String> searchResults = searchTags(searchText);
                    tagAdapter.updateData(searchResults);

                    // Clearing the field fires onTextChanged with empty text, which also empties
                    // the search list.
                    searchInput.setText("");
                    createTagButton.setVisibility(View.GONE);
                    searchInput.clearFocus();
                    InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                } else {
                    Toast.makeText(requireContext(), "标签已存在", Toast.LENGTH_SHORT).show();
                }
            }
        });

        View closeButton = view.findViewById(R.id.closeButton);
        // Closing calls the listener's dismiss rather than onTagsSelected, so toggles made in this
        // sheet are not reported.
        closeButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.dismiss();
            }
            dismiss();
        });
        if (ThemeManager.isDarkMode(getContext())) {
            tagTitle.setTextColor(getResources().getColor(R.color.white));
        } else {
            tagTitle.setTextColor(getResources().getColor(R.color.black));
        }
    }

    private void showUpgradeDialog(String message) {
        new AlertDialog.Builder(requireContext())
                .setTitle("开通会员")
                .setMessage(message)
                .setPositiveButton("立即升级", (dialog, which) -> {
                    // The upgrade button only opens LoginActivity; the dialog itself changes no
                    // state.
                    startActivity(new Intent(requireContext(), LoginActivity.class));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private boolean isPro() {
        UserManager userManager = UserManager.getInstance(getContext());
        return userManager.isSubscriptionActive();
    }

    private List<String> searchTags(String searchText) {
        List<Tag> tags = tagDao.searchTags(searchText);
        return tags.stream().map(Tag::getName).collect(Collectors.toList());
    }

    private List<String> getRecentTags() {
        // The recent row shows the five most recently used tags, and the popular row below takes
        // the ten most used.
        List<Tag> tags = tagDao.queryRecentUsed(5);
        return tags.stream().map(Tag::getName).collect(Collectors.toList());
    }

    private List<String> getPopularTags() {
        List<Tag> tags = tagDao.queryMostUsed(10);
        return tags.stream().map(Tag::getName).collect(Collectors.toList());
    }

    /**
     * Toggles a name in the shared selection. Only adding records a use, through the row found by
     * name. A name with no row is still selected but records nothing, and removing never lowers
     * the count.
     */
    private void handleTagSelection(String tag) {
        if (selectedTags.contains(tag)) {
            selectedTags.remove(tag);
        } else {
            selectedTags.add(tag);
            // 更新标签使用次数
            Tag picked = tagDao.queryByName(tag);
            if (picked != null) {
                tagDao.updateUseCount(picked.getCloudID());
            }
        }
        // All three lists are refreshed because the same name can appear in more than one of them.
        tagAdapter.notifyDataSetChanged();
        recentTagAdapter.notifyDataSetChanged();
        popularTagAdapter.notifyDataSetChanged();
    }

    /**
     * The host receives the selection from the done button through onTagsSelected, and the close
     * button calls dismiss.
     */
    public interface OnTagsSelectedListener {
        void onTagsSelected(List<String> selectedTags);

        void dismiss();
    }

    private OnTagsSelectedListener listener;

    public void setOnTagsSelectedListener(OnTagsSelectedListener listener) {
        this.listener = listener;
    }
}
