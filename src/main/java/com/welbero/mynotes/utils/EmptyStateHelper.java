/*
 * Inflates the empty-state layout for one day and fills in the day of the month and the month and
 * weekday lines. It then picks one of three fixed captions by comparing the date with today. The
 * view is returned unattached to parent.
 */
package com.welbero.mynotes.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbero.mynotes.R;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class EmptyStateHelper {

    public static View createEmptyView(Context context, ViewGroup parent, LocalDate date) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot false, parent only supplies layout parameters, and the caller must add
        // the returned view itself.
        View emptyView = inflater.inflate(R.layout.view_empty_state, parent, false);

        TextView dateDayText = emptyView.findViewById(R.id.emptyDateText);
        TextView dateMonthText = emptyView.findViewById(R.id.emptyMonthText);
        TextView emptyText = emptyView.findViewById(R.id.emptyText);

        // 设置日期数字
        dateDayText.setText(String.valueOf(date.getDayOfMonth()));

        // 设置大月小星期
        String monthWeekday = date.format(DateTimeFormatter.ofPattern("MM\nEEEE", Locale.CHINA));
        // The result is the two-digit month, a line break and the Chinese weekday. For example,
        // Tuesday 3 March gives "03\n星期二".
        dateMonthText.setText(monthWeekday);

        // 根据日期类型设置空白页文本
        LocalDate today = LocalDate.now();
        // Today comes from LocalDate.now() in the system time zone. The same date therefore shows
        // the future caption, then today's, then the past one as days go by.
        if (date.equals(today)) {
            emptyText.setText("白驹过隙，岁月留香");
        } else if (date.isBefore(today)) {
            emptyText.setText("往昔如昨，未来可期");
        } else {
            emptyText.setText("不负韶华，以梦为马");
        }

        return emptyView;
    }
}
