/*
 * Saves captures to storage: screenshots as PNG either into a directory or as a new MediaStore
 * image, and recordings as MP4 in the MediaStore video collection. I/O failures are logged and
 * swallowed; bitmap2Path signals one by returning null, and the other methods return nothing.
 * saveVideoToAlbum copies the file on Android Q and later, and registers its path in place before
 * Q.
 */
package com.ralvodex.uniplugin_screen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 截屏、录屏文件的保存
 */
public class ScreenUtils {
    private static final String TAG = "ScreenUtils";

    /**
     * 把截图写入 dir/name，返回文件的绝对路径，写入失败返回 null
     */
    public static String bitmap2Path(Bitmap bitmap, String dir, String name) {
        File dirFile = new File(dir);
        // If the directory still can't be made, the FileOutputStream below throws
        // FileNotFoundException and the method returns null.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File file = new File(dirFile, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.d(TAG, "bitmap2Path: " + e);
            return null;
        }
    }

    /**
     * 截图保存到相册
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // After a failed insert there is no entry, and nothing is written or reported.
        if (uri == null) {
            return;
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.d(TAG, "saveImageToGallery: " + e);
        }
    }

    /**
     * 录屏文件复制到相册的 Movies 目录（Android Q 及以上）
     */
    public static void saveVideoToGalleryAfterQ(Activity activity, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // RELATIVE_PATH, like android.os.FileUtils.copy below, exists only from API 29, hence the
        // Q check in saveVideoToAlbum.
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
        Uri uri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return;
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            FileUtils.copy(in, out);
        } catch (IOException e) {
            Log.d(TAG, "saveVideoToGalleryAfterQ: " + e);
        }
    }

    /**
     * 录屏文件保存到相册：Q 及以上复制一份，之前的版本登记文件路径
     */
    public static void saveVideoToAlbum(Activity activity, String path) {
        // Q is API 29; from there the file is copied into the MediaStore, and the original stays
        // where it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveVideoToGalleryAfterQ(activity, new File(path));
            return;
        }
        ContentValues values = new ContentValues();
        // Before Q the DATA column points the MediaStore at the existing file, so nothing is
        // copied; the result of the insert is not checked.
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
