/*
 * Lets the user pick an emoji in a bottom sheet, either from a fixed grid of presets or, for pro
 * users, by typing one. newInstance stores the current emoji and the pro flag in the arguments,
 * onCreate reads them, and initViews wires the grid, the buttons and the title colour. Choices go
 * out through EmojiSelectedListener, a plain field set by the host and not kept in the arguments.
 * Non-pro users who press confirm get an upgrade dialog leading to LoginActivity.
 */
package com.welbero.mynotes.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welbero.mynotes.R;
import com.welbero.mynotes.activity.LoginActivity;
import com.welbero.mynotes.adapter.EmojiAdapter;
import com.welbero.mynotes.utils.ThemeManager;

import java.util.Arrays;
import java.util.List;

public class EmojiPickerFragment extends BottomSheetDialogFragment {
    private RecyclerView emojiRecyclerView;
    private EditText emojiInput;
    private String selectedEmoji;
    /**
     * While this is null, preset and close clicks do nothing at all, not even close the sheet.
     */
    private EmojiSelectedListener listener;
    private boolean isPro;
    private TextView confirmEmojiButton;
    private TextView customEmojiButton;
    private LinearLayout customEmojiLayout;
    
    public void setEmojiSelectedListener(EmojiSelectedListener listener) {
        this.listener = listener;
    }

    public static EmojiPickerFragment newInstance(String selectedEmoji, boolean isPro) {
        EmojiPickerFragment fragment = new EmojiPickerFragment();
        Bundle args = new Bundle();
        args.putString("selectedEmoji", selectedEmoji);
        args.putBoolean("isPro", isPro);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedEmoji = getArguments().getString("selectedEmoji");
            // False when the argument is absent, which hides the custom entry button.
            isPro = getArguments().getBoolean("isPro");
            
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emoji_picker, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        emojiRecyclerView = view.findViewById(R.id.emojiRecyclerView);
        emojiInput = view.findViewById(R.id.emojiInput);
        confirmEmojiButton = view.findViewById(R.id.confirmEmojiButton);
        customEmojiButton = view.findViewById(R.id.customEmojiButton);
        customEmojiLayout = view.findViewById(R.id.customEmojiLayout);
        TextView emojiTitle = view.findViewById(R.id.emojiTitle);
        LinearLayout emojiInputLayout = view.findViewById(R.id.emojiInputLayout);

        // 设置预设表情列表
        emojiRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        // With five columns the fifteen presets fill three rows; the current emoji goes to the
        // adapter along with the list.
        EmojiAdapter adapter = new EmojiAdapter(getDefaultEmojis(), selectedEmoji);
        adapter.setOnEmojiClickListener(emoji -> {
            if (listener != null) {
                listener.onEmojiSelected(emoji);
                // The host is told to dismiss first, then this sheet closes itself.
                listener.dismiss();
                dismiss();
            }
        });
        emojiRecyclerView.setAdapter(adapter);

        // 关闭按钮
        view.findViewById(R.id.closeButton).setOnClickListener(v -> {
            if (listener != null) {
                listener.dismiss();
                dismiss();
            }
        });

        // 确认按钮
        confirmEmojiButton.setOnClickListener(v -> {
            // Trimmed first, so input of only spaces counts as empty and is ignored without a
            // message.
            String customEmoji = emojiInput.getText().toString().trim();
            if (isPro) {
                if (!customEmoji.isEmpty() && isEmojiValid(customEmoji)) {
                    if (listener != null) {
                        listener.onEmojiSelected(customEmoji);
                        // Unlike a preset click, listener.dismiss is not called here; only this
                        // sheet closes.
                        dismiss();
                    }
                } else if (!customEmoji.isEmpty()) {
                    Toast.makeText(getContext(), "请输入有效的emoji表情", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Shown to non-pro users whatever they typed.
                showUpgradeDialog("请开通会员以使用自定义表情功能");
            }
        });

        // 自定义表情按钮
        customEmojiButton.setVisibility(isPro ? View.VISIBLE : View.GONE);
        // Each tap switches the input row between visible and gone.
        customEmojiButton.setOnClickListener(v -> emojiInputLayout.setVisibility(
                emojiInputLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        if (ThemeManager.isDarkMode(getContext())) {
            emojiTitle.setTextColor(getResources().getColor(R.color.white));
        } else {
            emojiTitle.setTextColor(getResources().getColor(R.color.black));
        }
    }

    private void showUpgradeDialog(String message) {
        new AlertDialog.Builder(requireContext())
            .setTitle("开通会员")
            .setMessage(message)
            .setPositiveButton("立即升级", (dialog, which) -> {
                // 跳转到登录页面
                Intent intent = new Intent(requireContext(), LoginActivity.class);
                startActivity(intent);
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Accepts exactly one code point from the symbol or enclosing-mark categories. "😀" is one So
     * code point and passes, while "ab" or two emojis fail because the class is not repeated.
     */
    private boolean isEmojiValid(String emoji) {
        // 检查是否为表情相关的Unicode字符
        return emoji.matches("^[\\p{So}\\p{Sk}\\p{Sm}\\p{Sc}\\p{Me}]$");
    }

    private List<String> getDefaultEmojis() {
        // 返回默认的emoji列表
        return Arrays.asList("😀", "😃", "😄", "😁", "😆", "😅", "😂", "🤣", "😊", "😇", 
                           "🙂", "🙃", "😉", "😌", "😍");
    }

    /**
     * dismiss lets the host react when the sheet closes through a preset or the close button.
     */
    public interface EmojiSelectedListener {
        void onEmojiSelected(String emoji);
        void dismiss();
    }
}
