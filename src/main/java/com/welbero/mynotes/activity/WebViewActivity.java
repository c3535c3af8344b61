/*
 * Shows a web page inside the app. The launching intent supplies the address under "url" and the
 * heading under "title", and the page loads in an embedded WebView whose title bar's left view
 * closes the screen. Title bar colours, status bar icon shade and page background then follow
 * ThemeManager's dark-mode check. Both branches draw content under a transparent status bar and
 * push the title bar down by the status bar height. Back presses walk the page's history before
 * leaving.
 */
package com.welbero.mynotes.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.utils.ThemeManager;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView;
    private TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_webview);
        // 设置状态栏文字为深色
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Either extra may be missing; a null url leaves the page blank because loading is skipped
        // below.
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");

        titleBar = findViewById(R.id.titleBar);
        webView = findViewById(R.id.webView);

        // 设置标题
        titleBar.setTitle(title);

        // 设置返回按钮点击事件
        titleBar.getLeftView().setOnClickListener(v -> finish());

        // WebView配置
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        // 加载URL
        if (url != null) {
            webView.loadUrl(url);
        }

        if (ThemeManager.isDarkMode(this)) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark));
            titleBar.setTitleColor(getResources().getColor(R.color.white));
            titleBar.setLineColor(getResources().getColor(R.color.black));

            // 设置状态栏文字为白色
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // Replacing the flags drops the light-status-bar flag set earlier, so status bar icons
            // turn light over the dark title bar.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // 设置正确的状态栏高度
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            // Full-screen layout lets content run under the status bar, so this margin keeps the
            // title bar from being covered by it.
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);

            // 设置WebView背景色为深色
            webView.setBackgroundColor(getResources().getColor(R.color.gray));
        }else {
            titleBar.setTitleColor(getResources().getColor(R.color.black));

            titleBar.setBackgroundColor(getResources().getColor(R.color.white));
            // 设置状态栏字体颜色为深色
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // Same full-screen layout as the dark branch, but the light-status-bar flag is kept so
            // icons stay dark over the white bar.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            // 设置正确的状态栏高度
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);
        }

    }

    // 获取状态栏高度
    private int getStatusBarHeight() {
        // Stays 0 when the platform exposes no "status_bar_height" dimension, which leaves the
        // title bar with no top margin.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's own history first; the default back handling, which
        // finishes the activity, runs only when there is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
