/*
 * Shows a bottom-sheet menu of five actions and reports the chosen one to
 * OnMenuItemSelectedListener as an integer id. onCreateView inflates the layout, colours the five
 * labels and five dividers for dark or light mode, then gives each row a click handler. Each
 * handler sends its fixed id when a listener is set and then dismisses, so a tap closes the menu
 * even with no listener. The listener is a plain field set through setOnMenuItemSelectedListener
 * and is not kept in the arguments.
 */
package com.welbero.mynotes.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welbero.mynotes.R;
import com.welbero.mynotes.utils.ThemeManager;

public class MenuFragment extends BottomSheetDialogFragment {

    private OnMenuItemSelectedListener listener;
    private String selectedTag;

    /**
     * These ids are what the listener receives.
     */
    public static final int ID_SHARE_IMAGE = 1;
    /**
     * The ids run from 1 to 5, each bound to exactly one row below, so a listener can switch over
     * them.
     */
    public static final int ID_EXPORT_TEXT = 2;
    public static final int ID_ON_THIS_DAY = 3;
    public static final int ID_STATISTICS = 4;
    public static final int ID_TAG_MANAGE = 5;

    public static final String TAG = "MenuFragment";

    /**
     * Called with one of the ID_ constants, before the sheet is dismissed.
     */
    public interface OnMenuItemSelectedListener {
        void onMenuItemSelected(int menuItemId);
    }

    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Nothing from the arguments is used; the menu comes from the layout and the current theme
        // alone.
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        TextView shareImageText = view.findViewById(R.id.shareImageText);
        TextView exportTextText = view.findViewById(R.id.exportTextText);
        TextView onThisDayText = view.findViewById(R.id.onThisDayText);
        TextView statisticsText = view.findViewById(R.id.statisticsText);
        TextView tagManageText = view.findViewById(R.id.tagManageText);

        View divider1 = view.findViewById(R.id.divider1);
        View divider2 = view.findViewById(R.id.divider2);
        View divider3 = view.findViewById(R.id.divider3);
        View divider4 = view.findViewById(R.id.divider4);
        View divider5 = view.findViewById(R.id.divider5);

        // Dark mode gets white labels and light_gray dividers; the light branch uses black labels
        // and light_gray2 dividers.
        if (ThemeManager.isDarkMode(getContext())) {
            shareImageText.setTextColor(getResources().getColor(R.color.white));
            exportTextText.setTextColor(getResources().getColor(R.color.white));
            onThisDayText.setTextColor(getResources().getColor(R.color.white));
            statisticsText.setTextColor(getResources().getColor(R.color.white));
            tagManageText.setTextColor(getResources().getColor(R.color.white));

            divider1.setBackgroundColor(getResources().getColor(R.color.light_gray));
            divider2.setBackgroundColor(getResources().getColor(R.color.light_gray));
            divider3.setBackgroundColor(getResources().getColor(R.color.light_gray));
            divider4.setBackgroundColor(getResources().getColor(R.color.light_gray));
            divider5.setBackgroundColor(getResources().getColor(R.color.light_gray));

        } else {
            shareImageText.setTextColor(getResources().getColor(R.color.black));
            exportTextText.setTextColor(getResources().getColor(R.color.black));
            onThisDayText.setTextColor(getResources().getColor(R.color.black));
            statisticsText.setTextColor(getResources().getColor(R.color.black));
            tagManageText.setTextColor(getResources().getColor(R.color.black));

            divider1.setBackgroundColor(getResources().getColor(R.color.light_gray2));
            divider2.setBackgroundColor(getResources().getColor(R.color.light_gray2));
            divider3.setBackgroundColor(getResources().getColor(R.color.light_gray2));
            divider4.setBackgroundColor(getResources().getColor(R.color.light_gray2));
            divider5.setBackgroundColor(getResources().getColor(R.color.light_gray2));
        }

        // The listener runs first, so the host handles the choice before dismiss is called.
        view.findViewById(R.id.shareImageLayout).setOnClickListener(v -> {
            if (listener != null) {
                listener.onMenuItemSelected(ID_SHARE_IMAGE);
            }
            // Runs whether or not a listener was set.
            dismiss();
        });

        view.findViewById(R.id.exportTextLayout).setOnClickListener(v -> {
            if (listener != null) {
                listener.onMenuItemSelected(ID_EXPORT_TEXT);
            }
            dismiss();
        });

        view.findViewById(R.id.onThisDayLayout).setOnClickListener(v -> {
            if (listener != null) {
                listener.onMenuItemSelected(ID_ON_THIS_DAY);
            }
            dismiss();
        });

        view.findViewById(R.id.statisticsLayout).setOnClickListener(v -> {
            if (listener != null) {
                listener.onMenuItemSelected(ID_STATISTICS);
            }
            dismiss();
        });

        // Last of the five rows; like the others, it reports its id and then closes the menu.
        view.findViewById(R.id.tagManageLayout).setOnClickListener(v -> {
            if (listener != null) {
                listener.onMenuItemSelected(ID_TAG_MANAGE);
            }
            dismiss();
        });

        // Building the view calls no listener; it fires only on row taps.
        return view;
    }
}
