package com.welbero.mynotes.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Reads the "theme" choice from the "settings" preferences. The stored value is the display label
 * itself: 浅色主题, 深色主题 or 跟随系统.
 */
public class ThemeManager {

    public static void applyTheme(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String theme = prefs.getString("theme", "浅色主题");
        switch (theme) {
            case "深色主题":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "跟随系统":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
    }

    public static boolean isDarkMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String theme = prefs.getString("theme", "浅色主题");
        switch (theme) {
            case "深色主题":
                return true;
            case "跟随系统":
                int nightMode = context.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                return nightMode == Configuration.UI_MODE_NIGHT_YES;
            default:
                return false;
        }
    }
}
