/*
 * Builds a table that links stored image uris to a content hash and file size. extract queues
 * three database steps. A read gathers every distinct photo and thumbnail uri and hands each one
 * to ImageSaver on a two-thread pool. A transaction writes the collected map into imagesKeys, and
 * a write runs the update_images raw script. The HashMap is filled by saver callbacks through
 * addToMap and read afterwards by saveToDb, so the read step has to finish before the transaction
 * starts.
 */
package com.mibevia.beep.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.mibevia.beep.Analytics
import com.mibevia.beep.App
import com.mibevia.beep.DataStore
import com.mibevia.beep.Database
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.Logger
import com.mibevia.beep.R
import com.mibevia.beep.RawQueryBuilder
import com.mibevia.beep.ServiceLocator
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ImageExtractor : DataStore {

    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val logger = Logger.create("ImageExtractor")

    fun extract() {
        val map = HashMap<ImageKey, ArrayList<String>>()

        // The map is filled by this read and only consumed by the next step; the update script
        // runs last, once imagesKeys holds the new rows.
        usersDB.database.read { db -> extractImagesFromDb(map, db) }
        usersDB.database.transaction { db -> saveToDb(map, db) }
        usersDB.database.write { db -> runUpdateImagesScript(db) }
    }

    /**
     * Collects the image uris of the data table into the map.
     */
    private fun extractImagesFromDb(map: HashMap<ImageKey, ArrayList<String>>, database: Database) {
        Analytics.log("db image extraction start")
        try {
            // If the wait for the pool is interrupted, the error is reported and the uris gathered
            // so far stay in the map, but the temp directory is not cleaned.
            queryImageUris(database, map)
        } catch (e: InterruptedException) {
            ErrorReporter.report(e)
        }
        Analytics.log("db image extraction done")
    }

    /**
     * Queries the photo uris, processes each of them with ImageSaver and then cleans the temp directory.
     */
    private fun queryImageUris(
        database: Database,
        map: HashMap<ImageKey, ArrayList<String>>
    ) {
        // union drops duplicates across both columns, so a uri that appears as both a photo and a
        // thumbnail is processed once.
        val sql = """select distinct photo_uri from data where photo_uri is not null 
union
select distinct photo_thumb_uri from data where photo_thumb_uri is not null"""
        database.rawQuery(sql, null).use { cursor ->
            val threadPoolExecutor = Executors.newFixedThreadPool(2)
            while (cursor.moveToNext()) {
                val uri = cursor.getString(0)
                threadPoolExecutor.execute { processUri(uri, map) }
            }

            threadPoolExecutor.shutdown()
            // Queued saves get up to one hour to finish; the temp directory is deleted afterwards
            // whether or not all of them completed.
            threadPoolExecutor.awaitTermination(1, TimeUnit.HOURS)
            TempDirCleaner.deleteRecursively(App.context.getExternalFilesDir("tmp"))
        }
    }

    /**
     * Process the image using a saver
     */
    private fun processUri(uri: String?, map: HashMap<ImageKey, ArrayList<String>>) {
        logger.log("processing", uri)
        try {
            // A null uri throws here and is reported below like any other failure; a failed save
            // only logs and leaves the map unchanged.
            val url = buildImageUrl(uri!!)
            ImageSaver().setPath(url).setCallback(object : ImageSaver.Callback {
                override fun onFailure() {
                    logger.log("Error saving", url)
                }

                override fun onSuccess(hash: Int, size: Long) {
                    addToMap(map, uri, hash, size)
                }
            }).saveImage()
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    /**
     * Save each hash and file size with its uris to the imagesKeys table
     */
    private fun saveToDb(map: HashMap<ImageKey, ArrayList<String>>, database: Database) {
        Analytics.log("db image extraction saving start")
        // One ContentValues is reused, and put overwrites hash, file_size and uri on each pass, so
        // every insert carries the current key with one of its uris. Rows that conflict with a
        // constraint are skipped, and an empty map inserts nothing.
        val contentValues = ContentValues()
        for ((key, value) in map) {
            contentValues.put("hash", key.hash)
            contentValues.put("file_size", key.fileSize)
            for (uri in value) {
                contentValues.put("uri", uri)
                database.insertWithOnConflict("imagesKeys", contentValues, SQLiteDatabase.CONFLICT_IGNORE)
            }
        }
        Analytics.log("db image extraction saving done")
    }

    /**
     * Run the update_images script
     */
    private fun runUpdateImagesScript(db: Database) {
        val builder = RawQueryBuilder(db, R.raw.update_images)
        builder.fetch(false)
    }

    /**
     * Add the uri to the list kept for its hash and file size
     */
    @Synchronized
    private fun addToMap(map: HashMap<ImageKey, ArrayList<String>>, uri: String, hash: Int, fileSize: Long) {
        // Callers are serialized on this ImageExtractor because saver callbacks on different
        // threads may add to the HashMap at once; a fresh key is built only to look up or create
        // the list.
        val key = ImageKey()
        key.hash = hash
        key.fileSize = fileSize
        var uris = map[key]
        if (uris == null) {
            uris = ArrayList()
            map[key] = uris
        }
        uris.add(uri)
    }

    /**
     * Replace restricted=true with restricted=false in the uri and append restricted=false
     */
    private fun buildImageUrl(url: String): String {
        var imageUrl = url + if (url.contains("?")) "&" else "?"
        imageUrl = imageUrl.replace("restricted=true".toRegex(), "restricted=false")
        imageUrl += "restricted=false"
        return imageUrl
    }

    /**
     * Clean the temp directory cache
     */
    companion object TempDirCleaner {
        /**
         * Starting with the given parent file, delete all files and directories.
         *
         * @param parent File or directory to be deleted.
         */
        private fun deleteRecursively(parent: File?) {
            if (parent == null) {
                return
            }
            if (parent.isFile) {
                parent.delete()
            } else {
                // Children are removed first because a directory is deleted only when it is empty;
                // listFiles returns null when the path can't be listed, and the directory delete
                // is still attempted.
                val files = parent.listFiles()
                if (files != null) {
                    for (file in files) {
                        deleteRecursively(file)
                    }
                }
                parent.delete()
            }
        }
    }

    /**
     * Key made of an image's hash and file size
     */
    class ImageKey {
        var hash: Int = 0
        var fileSize: Long = 0

        override fun equals(obj: Any?): Boolean {
            return if (obj is ImageKey) {
                obj.hash == this.hash && obj.fileSize == this.fileSize
            } else if (obj is Number) {
                obj == this.hash
            } else {
                super.equals(obj)
            }
        }

        override fun hashCode(): Int {
            // Example: hash 2 and fileSize 5 give 2 * 31 + 5 = 67; Int overflow simply wraps.
            return hash * 31 + fileSize.hashCode()
        }
    }
}
