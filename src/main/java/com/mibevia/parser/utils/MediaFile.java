package com.mibevia.parser.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaFile {
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    public static void copy(File from, File to) throws IOException {
        copy(from, to, 0, from.length());
    }

    /**
     * Copies bytes [offset, till) of from. Example: offset=100, till=250 skips 100 bytes and writes
     * 150. If the skip comes up short, it returns with to created but empty.
     */
    public static void copy(File from, File to, long offset, long till) throws IOException {

        InputStream fis = null;
        OutputStream fos = null;
        try {
            fis = new FileInputStream(from);
            fos = new FileOutputStream(to);
            if (fis.skip(offset) != offset) {
                return;
            }
            long start = till - offset;

            // Reads go through a 100 KB buffer, so the cast to int below never truncates the
            // remaining count.
            byte[] buf = new byte[1024 * 100];
            int i = fis.read(buf);
            while (i > 0) {
                // A whole chunk is written only while it ends before till. The chunk reaching till
                // is cut to the remaining count, and the loop ends.
                if (i < start) {
                    fos.write(buf, 0, i);
                    start -= i;
                    i = fis.read(buf);
                } else {
                    fos.write(buf, 0, (int) start);
                    break;
                }
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignore) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Create a file Uri for saving an image or video
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Create a File for saving an image or video
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static File getOutputMediaFile(int type) {
        return getOutputMediaFile("your_voice", type);
    }

    /**
     * Create a File for saving an image or video
     */
    public static File getOutputMediaFile(String path, int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                type == MEDIA_TYPE_IMAGE ? Environment.DIRECTORY_PICTURES :
                        Environment.DIRECTORY_MOVIES), "YourVoice");

        // Leading segments become subdirectories under YourVoice and the last segment is the name
        // prefix. Example: "a/b/clip" gives YourVoice/a/b/clip plus the timestamp.
        String[] split = path.split(File.separator);
        if (split.length > 1) {
            path = split[split.length - 1];
            // leading path segments become subdirectories
            for (int i = 0; i < split.length - 1; i++) {
                mediaStorageDir = new File(mediaStorageDir, split[i]);
            }
        }


        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("MyCameraApp", "failed to create directory");
            return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        path += timeStamp;

        // Stays null for any type other than MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO.
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + path + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + path + ".mp4");
        }

        return mediaFile;
    }

    /**
     * Returns null when no frame can be extracted, no output file can be made, or compression
     * reports failure. The bitmap is recycled in every case.
     */
    public static File createVideoThumbnail(File videoFile) throws IOException {
        File thumbnailFile = null;
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
        if (thumb != null) {
            File thumbFile = MediaFile.getOutputMediaFile(MEDIA_TYPE_IMAGE);
            if (thumbFile != null) {
                FileOutputStream fos = null;
                boolean compress;
                try {
                    fos = new FileOutputStream(thumbFile);
                    compress = thumb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } finally {
                    thumb.recycle();
                    if (fos != null) {
                        fos.close();
                    }
                }
                thumb.recycle();
                if (compress) {
                    thumbnailFile = thumbFile;
                }
            } else {
                thumb.recycle();
            }
        }
        return thumbnailFile;
    }
}
