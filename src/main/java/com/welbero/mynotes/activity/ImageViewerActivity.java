/*
 * Shows a full-screen, swipeable gallery of image paths passed in the intent, and saves the shown
 * page to the device gallery. onCreate reads the list and start index, then builds the views and
 * the pager. A page change updates the "n/total" label, and a tap on an image fades the label and
 * save button in or out. Saving loads the current page's image as a bitmap with Glide, then writes
 * it as a JPEG through MediaStore.
 */
package com.welbero.mynotes.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welbero.mynotes.R;
import com.welbero.mynotes.adapter.ImageViewerAdapter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class ImageViewerActivity extends AppCompatActivity {
    private ViewPager2 viewPager;
    private TextView pageIndicator;
    private ImageButton saveButton;
    private List<String> images;
    private int initialPosition;
    /**
     * Matches the controls' state: true while they are opaque, flipped after each fade starts.
     */
    private boolean isSystemUiVisible = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        
        // "images" is the path list and "position" is the start page, defaulting to 0.
        images = getIntent().getStringArrayListExtra("images");
        initialPosition = getIntent().getIntExtra("position", 0);
        
        // An absent or empty list closes the viewer before any view is touched, so later code can
        // assume at least one image.
        if (images == null || images.isEmpty()) {
            finish();
            return;
        }
        
        initViews();
        setupViewPager();
    }
    
    private void initViews() {
        viewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);
        saveButton = findViewById(R.id.saveButton);
        
        // 设置全屏
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        
        // 更新页码指示
        updatePageIndicator(initialPosition);
        
        // 关闭按钮
        findViewById(R.id.closeButton).setOnClickListener(v -> finish());
        
        // 保存按钮
        saveButton.setOnClickListener(v -> saveCurrentImage());
    }
    
    private void setupViewPager() {
        ImageViewerAdapter adapter = new ImageViewerAdapter(images);
        viewPager.setAdapter(adapter);
        // false jumps straight to the start page instead of scrolling there from page 0.
        viewPager.setCurrentItem(initialPosition, false);
        
        // 监听页面变化
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updatePageIndicator(position);
            }
        });
        
        // 监听单击事件
        adapter.setOnImageClickListener(() -> toggleSystemUi());
    }
    
    private void updatePageIndicator(int position) {
        // Converts the zero-based page to one-based; page 2 of 5 images shows "3/5".
        pageIndicator.setText(String.format("%d/%d", position + 1, images.size()));
    }
    
    private void toggleSystemUi() {
        if (isSystemUiVisible) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
        isSystemUiVisible = !isSystemUiVisible;
    }
    
    private void hideSystemUi() {
        // Only alpha changes over 200 ms; visibility is not changed.
        pageIndicator.animate().alpha(0f).setDuration(200).start();
        saveButton.animate().alpha(0f).setDuration(200).start();
    }
    
    private void showSystemUi() {
        pageIndicator.animate().alpha(1f).setDuration(200).start();
        saveButton.animate().alpha(1f).setDuration(200).start();
    }
    
    private void saveCurrentImage() {
        // Uses the pager's current item, because initialPosition only holds the starting page.
        String imagePath = images.get(viewPager.getCurrentItem());
        
        // Before API 29 a save needs the write permission: without it this only makes the request,
        // and the tap saves nothing. From API 29 MediaStore takes the image without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1001. The caller must tap save again after granting.
            ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            return;
        }
        
        // Loads the image into a full bitmap through Glide and saves it inside the ready callback.
        // onLoadCleared has nothing to release because the bitmap is not kept after saving.
        Glide.with(this)
                .asBitmap()
                .load(imagePath)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        saveImageToGallery(resource);
                    }
                    
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }
    
    private void saveImageToGallery(Bitmap bitmap) {
        // A millisecond timestamp makes the name, so each save creates a new gallery entry instead
        // of overwriting an earlier one.
        String filename = "SuperDiary_" + System.currentTimeMillis() + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        
        // From API 29 the file goes to Pictures/SuperDiary; earlier versions leave placement to
        // MediaStore's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SuperDiary");
        }
        
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        
        // A failed insert shows no message and saves nothing.
        if (uri != null) {
            try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                if (outputStream != null) {
                    // Quality 100 gives the largest JPEG; compress returning false is turned into
                    // an exception so the catch below handles it.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                        throw new IOException("JPEG not written");
                    }
                    Toast.makeText(this, "图片已保存到相册", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // The empty entry inserted above is removed again.
                getContentResolver().delete(uri, null, null);
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
