/*
 * Copies the content behind a URI string into a temporary file, decodes it through Glide to a
 * 50x50 bitmap and hashes those pixels, then moves the bytes into the app's external "photos"
 * directory under a name built from that hash. Callers set the path and an optional callback
 * through the chained setters, then call saveImage. It reports onSuccess with the hash and the
 * stored file's size, or onFailure when copying, decoding or renaming fails. A shared counter
 * gives each instance its own task id, so two instances in one process never share a temporary
 * file.
 */
package com.mibevia.beep.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevia.beep.App;
import com.mibevia.beep.ErrorReporter;
import com.mibevia.beep.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ImageSaver {

    public static final Companion Companion = new Companion(null);
    /**
     * Shared by all instances; incrementAndGet makes the first instance's taskId 1, the next 2,
     * and so on.
     */
    public static final AtomicInteger counter = new AtomicInteger();
    public final int taskId = counter.incrementAndGet();
    public final Logger logger = Logger.create("imageSaver");
    /**
     * When true, the stored photo is replaced even if it already exists and is at least as large
     * as the new copy.
     */
    public boolean overrideExisting;
    public Callback callback;
    /**
     * Parsed with Uri.parse and opened through the content resolver, so it must be set before
     * saveImage.
     */
    public String path;

    @SuppressLint("CheckResult")
    public void saveImage() {
        InputStream in;
        try {
            this.logger.log("Processing", this.path);
            Context context = App.context;
            in = context.getContentResolver().openInputStream(Uri.parse(this.path));
            // openInputStream can return null without throwing; this branch only reports and logs,
            // and no callback method is called.
            if (in == null) {
                ErrorReporter.INSTANCE.report(new Error("Input stream is null"));
                this.logger.log("inputStream == null", this.path);
            } else {
                // Named by task id, for example task 7 writes tmp/7.tmp; a leftover file with that
                // name is deleted before copying.
                File tmpFile = new File(context.getExternalFilesDir("tmp"), this.taskId + ".tmp");
                this.logger.log("tmpFile", tmpFile, "exists", Boolean.valueOf(tmpFile.exists()));
                if (tmpFile.exists()) {
                    this.logger.log("deleting", Boolean.valueOf(tmpFile.delete()));
                }
                try {
                    copyStream(in, tmpFile);
                    this.logger.log("File saved", Long.valueOf(tmpFile.length()));
                    // hashPixels uses -1 as its failure marker, so only other hash values lead to
                    // storing the file.
                    int hash = hashPixels(tmpFile, this.path);
                    this.logger.log("Verified", Integer.valueOf(hash));
                    if (hash != -1) {
                        File dir = context.getExternalFilesDir("photos");
                        // Equal pixel hashes give the same name, so identical images from
                        // different URIs end up as one file. The bytes are copied unchanged
                        // whatever the .png extension says.
                        File newFile = new File(dir, hash + ".png");
                        this.logger.log("newFile", newFile.getName(), "override", Boolean.valueOf(this.overrideExisting), "!newFile.exists()", Boolean.valueOf(!newFile.exists()), "newFile.length() < tmpFile.length()", Boolean.valueOf(newFile.length() < tmpFile.length()));
                        // Replace when forced, when nothing is stored yet, or when the new copy is
                        // larger. Otherwise the stored file stays and success is still reported
                        // with its size.
                        if (this.overrideExisting || !newFile.exists() || newFile.length() < tmpFile.length()) {
                            this.logger.log("Overriding");
                            // A failed delete is reported, but the rename is still attempted.
                            if (newFile.exists()) {
                                boolean deleted = newFile.delete();
                                if (!deleted) {
                                    ErrorReporter.INSTANCE.report(new Error("Error deleting file " + newFile));
                                }
                                this.logger.log("new file deleted", Boolean.valueOf(deleted));
                            }
                            // On a failed rename the callback gets onFailure and the method
                            // returns; the finally block still deletes the temp file and closes
                            // the stream.
                            if (!tmpFile.renameTo(newFile)) {
                                this.logger.log("Rename fail");
                                ErrorReporter.INSTANCE.report(new Error("Error renaming file at " + tmpFile + " to file at " + dir));
                                Callback callback = this.callback;
                                if (callback != null) {
                                    callback.onFailure();
                                }
                                return;
                            } else {
                                this.logger.log("Rename success");
                            }
                        }
                        // Read from disk after any rename, so this is the size of whichever file
                        // is now stored under the hash name.
                        long length = new File(newFile.getAbsolutePath()).length();
                        Callback callback2 = this.callback;
                        if (callback2 != null) {
                            callback2.onSuccess(hash, length);
                        }
                    } else {
                        ErrorReporter.INSTANCE.report(new Error("Verification failed for " + this.path));
                        Callback callback3 = this.callback;
                        if (callback3 != null) {
                            callback3.onFailure();
                        }
                    }
                    return;
                } finally {
                    // After a successful rename the temp file no longer exists, so this delete
                    // does nothing.
                    tmpFile.delete();
                    in.close();
                }
            }
        } catch (Exception e2) {
            // Any exception, from opening the URI through copying or renaming, is reported and
            // turned into onFailure.
            ErrorReporter.INSTANCE.report(e2);
            Callback callback4 = this.callback;
            if (callback4 != null) {
                callback4.onFailure();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, skipping zero-length reads.
     * Try-with-resources closes only the output file, so the caller must close the input.
     */
    public final void copyStream(InputStream input, File tmpFile) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(tmpFile)) {
            byte[] buffer = new byte[1024];
            int read = input.read(buffer);
            while (true) {
                int length = read;
                if (length != -1) {
                    if (length > 0) {
                        fileOutputStream.write(buffer, 0, length);
                    }
                    read = input.read(buffer);
                } else {
                    return;
                }
            }
        }
    }

    public final ImageSaver setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public final ImageSaver self() {
        return this;
    }

    public final ImageSaver setPath(String path) {
        this.path = path;
        return this;
    }

    // Hashes the pixels of a 50x50 decode of the file; returns -1 if it cannot be decoded.
    public final int hashPixels(File file, String fileName) {
        // 2500 ints hold the 50 x 50 pixels of the requested decode.
        int[] pixels = new int[2500];
        try {
            // Skipping the memory cache keeps a bitmap cached for an earlier file at the same temp
            // path from being reused.
            RequestOptions options = new RequestOptions().skipMemoryCache(true);
            Intrinsics.checkNotNullExpressionValue(options, "skipMemoryCache(...)");
            // The get blocks for up to 10 seconds. getPixels reads a full 50x50 region, so a
            // decoded bitmap narrower or shorter than that throws, and the method returns -1.
            Future<Bitmap> future = Glide.with(App.context).asBitmap().load(file).apply(options).submit(50, 50);
            Intrinsics.checkNotNullExpressionValue(future, "submit(...)");
            future.get(10L, TimeUnit.SECONDS).getPixels(pixels, 0, 50, 0, 0, 50, 50);
            // Arrays.hashCode runs over the pixel values, so images that decode to the same pixels
            // get the same hash even when their source bytes differ.
            return Arrays.hashCode(pixels);
        } catch (Exception e) {
            this.logger.log("Verification error", fileName, e);
            ErrorReporter.INSTANCE.report(e);
            return -1;
        }
    }

    /**
     * onSuccess receives the pixel hash and the stored file's length in bytes.
     */
    public interface Callback {
        void onFailure();

        void onSuccess(int imageHash, long imageSize);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
