/*
 * Shows one day's diary entries by swapping the single child of a FrameLayout between a
 * RecyclerView of entries and an empty-state view. newInstance stores the date as ISO text and a
 * copy of the list in the arguments. onCreate reads them back before onCreateView runs, and
 * updateUI then picks the child by whether the list is empty.
 */
package com.welbero.mynotes.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welbero.mynotes.R;
import com.welbero.mynotes.adapter.DiaryAdapter;
import com.welbero.mynotes.entity.Diary;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class DiaryFragment extends Fragment {

    private LocalDate date;
    private List<Diary> diaries;
    private RecyclerView recyclerView;
    private View emptyView;
    private FrameLayout contentContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentContainer = (FrameLayout) inflater.inflate(R.layout.fragment_diary, container, false);
        recyclerView = contentContainer.findViewById(R.id.diarylist);
        // A freshly generated id means several instances of this fragment in one hierarchy don't
        // share the same list id.
        recyclerView.setId(View.generateViewId());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The container is used only for layout params here; showEmptyView attaches the view
        // later.
        emptyView = inflater.inflate(R.layout.empty_diary_view, container, false);
        updateUI();
        return contentContainer;
    }

    private void updateUI() {
        // Does nothing while the fragment is detached or before its view exists.
        if (!isAdded() || contentContainer == null) {
            return;
        }

        if (diaries == null || diaries.isEmpty()) {
            showEmptyView();
        } else {
            showRecyclerView();
        }
    }

    private void showEmptyView() {
        // A view can have only one parent, so it is detached before being added again.
        if (emptyView.getParent() != null) {
            ((ViewGroup) emptyView.getParent()).removeView(emptyView);
        }

        ImageView emptyImage = emptyView.findViewById(R.id.emptyImage);
        TextView emptyText = emptyView.findViewById(R.id.emptyText);

        LocalDate today = LocalDate.now();
        // Compared as calendar dates: today, an earlier day or a later day each get their own
        // message.
        if (date.equals(today)) {
            emptyText.setText("所谓人生，正是当下");
        } else if (date.isBefore(today)) {
            emptyText.setText("往昔如烟，未来可期");
        } else {
            emptyText.setText("不负韶华，以梦为马");
        }
        emptyImage.setImageResource(R.mipmap.rijiyuan);

        // This also detaches the RecyclerView, which is why showRecyclerView checks its parent
        // before re-adding it.
        contentContainer.removeAllViews();
        contentContainer.addView(emptyView);
    }

    private void showRecyclerView() {
        if (recyclerView.getParent() == null) {
            contentContainer.removeAllViews();
            contentContainer.addView(recyclerView);
        }

        DiaryAdapter adapter = new DiaryAdapter(diaries, getContext());
        recyclerView.setAdapter(adapter);
    }

    public static DiaryFragment newInstance(LocalDate date, List<Diary> diaries) {
        DiaryFragment fragment = new DiaryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATE, date.toString());
        // Copied into an ArrayList so the list can be stored as Serializable.
        args.putSerializable(ARG_DIARIES, new ArrayList<>(diaries));
        fragment.setArguments(args);
        return fragment;
    }

    private static final String ARG_DATE = "date";
    private static final String ARG_DIARIES = "diaries";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            date = LocalDate.parse(getArguments().getString(ARG_DATE));
            // A missing entry becomes an empty list, so updateUI shows the empty view.
            diaries = (List<Diary>) getArguments().getSerializable(ARG_DIARIES);
            if (diaries == null) {
                diaries = new ArrayList<>();
            }
        }
    }
}
