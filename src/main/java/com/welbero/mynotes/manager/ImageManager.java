/*
 * Keeps copies of images in a private folder under the app's internal files directory and returns
 * absolute paths to them. A single shared instance from getInstance creates the folder once.
 * copyToCache copies a file path, and saveToCache streams a content Uri, into a new uniquely named
 * file there; both return null on an IOException. getLocalPath resolves a bare file name against
 * the same folder, and clearCache deletes the folder's entries.
 */
package com.welbero.mynotes.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageManager {
    private static final String IMAGE_CACHE_DIR = "diary_images";
    private static ImageManager instance;
    private final Context context;
    public final File cacheDir;
    
    public File getCacheDir() {
        return cacheDir;
    }

    private ImageManager(Context context) {
        // Only the application context is kept, so this long-lived singleton does not hold on to
        // an Activity passed in by a caller.
        this.context = context.getApplicationContext();
        // The folder is created here, together with any missing parents, so the methods below can
        // assume it exists unless clearCache or the system removes it.
        this.cacheDir = new File(context.getFilesDir(), IMAGE_CACHE_DIR);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static ImageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageManager.class) {
                if (instance == null) {
                    instance = new ImageManager(context);
                }
            }
        }
        return instance;
    }

    // 获取本地文件路径
    public String getLocalPath(String filename) {
        if (filename == null) return null;
        // getName drops any directory part, so only files directly in the cache folder can match.
        // For example, "/x/y/a.jpg" is looked up as a.jpg in the cache folder.
        File file = new File(cacheDir, new File(filename).getName());
        return file.exists() ? file.getAbsolutePath() : null;
    }

    // 复制文件到缓存目录
    public String copyToCache(String sourcePath) {
        if (sourcePath == null || !new File(sourcePath).exists()) return null;
        try {
            File sourceFile = new File(sourcePath);
            // The name is the local time to the second, a unique number and the source name, so
            // two copies within one second get different target files.
            String targetName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(new Date()) + "_";
            // createTempFile creates the empty file at once and adds random digits between prefix
            // and suffix, giving names shaped like yyyyMMdd_HHmmss_<digits>_photo.png for a source
            // named photo.png.
            File targetFile = File.createTempFile(targetName, "_" + sourceFile.getName(), cacheDir);
            copyFile(sourceFile, targetFile);
            return targetFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e("ImageManager", "复制文件失败: " + e.getMessage());
            return null;
        }
    }
    // 保存文件到缓存目录
    public String saveToCache(Uri sourceUri) {
        try {
            // The name has second resolution, a unique number and a fixed ".jpg" suffix whatever
            // the source type, so two saves in the same second get different target files.
            String targetName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(new Date()) + "_";
            File targetFile = File.createTempFile(targetName, ".jpg", cacheDir);

            FileOutputStream fos = new FileOutputStream(targetFile);
            // InputStream.transferTo exists on Android only from API 33 (TIRAMISU), so older
            // releases copy through the manual buffer loop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                FileInputStream fis = (FileInputStream) context.getContentResolver().openInputStream(sourceUri);
                byte[] buffer = new byte[2048];
                int bytesRead;
                // read returns -1 only at end of stream, and each pass writes just the bytesRead
                // filled bytes, so a short last chunk is not padded.
                while ((bytesRead = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
                fis.close();
            }else {
                InputStream is = context.getContentResolver().openInputStream(sourceUri);
                is.transferTo(fos);
                is.close();
            }
            fos.close();
            return targetFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e("ImageManager", "保存文件失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Copies the whole source with one channel transfer starting at position 0; try-with-resources
     * closes both channels even when the transfer throws.
     */
    private void copyFile(File source, File target) throws IOException {
        // A missing source is skipped without an exception; copyToCache checks for it first.
        if (!source.exists()) return;
        
        try (FileChannel src = new FileInputStream(source).getChannel();
             FileChannel dst = new FileOutputStream(target).getChannel()) {
            dst.transferFrom(src, 0, src.size());
        }
    }

    // 清理缓存
    public void clearCache() {
        // listFiles returns null if the folder is missing or cannot be read. Only direct entries
        // are deleted and the folder itself stays, so later saves still work.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
