package com.draratro.drbd.reader.widget.readerstore.utils

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import com.draratro.drbd.java.io.FileSystem
import com.draratro.drbd.java.util.StreamUtil
import com.draratro.drbd.java.util.logging.Log
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Utilities related to file system, such as deleting a file.
 */
object FileUtils {
    private val TAG = FileUtils::class.java.simpleName

    @JvmField
    var initialized = false
    @JvmField
    var externalStorageDir: File? = null
    @JvmField
    var widgetFilesDir: File? = null

    /**
     * Deletes all directories and files in the specified AppWidget's directory.
     * @param appWidgetId The app widget id associated with the widget in question.
     */
    @JvmStatic
    fun deleteAllWidgetFiles(appWidgetId: Int) {
        // Get the top-level widget storage directory for this AppWidget instance.
        val path: String = try {
            // This call also creates the directory if needed, so a missing directory is only
            // reported when it cannot be created.
            getWidgetStoragePath(appWidgetId)
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "deleteAllWidgetFiles: appWidgeId: $appWidgetId, $e", e)
            return
        }
        Log.i(TAG, "deleteAllWidgetFiles(): appWidgetId: $appWidgetId, path: $path")

        // Get a File object for the directory itself.
        val file = File(path)

        // If it's a directory, then delete it and its entire contents.
        if (file.exists() && file.isDirectory) {
            val deleteSuccess = FileSystem.deleteDirectory(file)
            Log.i(TAG, "Deleting directory \"" + path + "\": " + if (deleteSuccess) "succeeded" else "failed")
        }
    }

    /**
     * Returns whether the specified file exists.
     *
     * External files and internal files are both supported.
     * @param filepath File path to check.
     * @return true if file exists, false otherwise.
     */
    @JvmStatic
    fun fileExists(filepath: String?): Boolean {
        // A null filepath makes the File constructor throw instead of returning false.
        val file = File(filepath)
        return file.exists()
    }

    /**
     * Gets the full file path for a widget's banner.xml file.
     * @param appWidgetId The app widget id associated with the widget in question.
     * @return File path to the widget's active banner.xml file.
     * @throws FileNotFoundException
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun getWidgetActiveBannerXmlFilePath(appWidgetId: Int): String {
        // Example: id 5 gives <filesDir>/banner_5/active/banner.xml.
        return getWidgetBannerXmlFileName(getWidgetActiveStoragePath(appWidgetId))
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun getWidgetActiveStoragePath(appWidgetId: Int): String {
        return StringBuilder(getWidgetStoragePath(appWidgetId))
            .append(File.separator)
            .append("active")
            .toString()
    }

    private fun getWidgetBannerXmlFileName(widgetStoragePath: String): String {
        return StringBuffer(widgetStoragePath)
            .append(File.separator).append("banner.xml").toString()
    }

    /**
     * Gets the full file path for the Reader Widget config file.
     * @return File path string for the Reader Widget config file.
     */
    @JvmStatic
    fun getWidgetConfigFilePath(): String {
        // This is null until initialize has run, in which case File resolves the path on its own.
        val handrailFilePath = externalStorageDir
        // Example result: <externalStorageDir>/ReaderWidgetConfig/config.xml.
        val path = StringBuffer(File.separator).append("ReaderWidgetConfig")
            .append(File.separator).append("config.xml").toString()
        val file = File(handrailFilePath, path)
        return file.absolutePath
    }

    /**
     * Gets the top-level widget storage directory for this AppWidget instance.
     *
     * @param appWidgetId The app widget id associated with the widget in question.
     * @return Top-level widget storage directory for this AppWidget instance.
     * @throws FileNotFoundException
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun getWidgetStoragePath(appWidgetId: Int): String {
        val subPath = File.separator + "banner_" + appWidgetId
        val file = File(widgetFilesDir, subPath)
        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure.
        if (!file.mkdirs() && !file.isDirectory) {
            // The message uses a placeholder rather than the real base directory.
            throw FileNotFoundException(
                "Directory does not exist and cannot be created: " +
                        "\"" +
                        "<widget-files-dir>" +
                        subPath +
                        "\"")
        }
        return file.absolutePath
    }

    /**
     * Gets the full file path for a widget's temporary banner.xml file.
     * @param appWidgetId The app widget id associated with the widget in question.
     * @return File path to the widget's temporary banner.xml file.
     * @throws FileNotFoundException
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun getWidgetTempBannerXmlFilePath(appWidgetId: Int): String {
        return getWidgetBannerXmlFileName(getWidgetTempStoragePath(appWidgetId))
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun getWidgetTempStoragePath(appWidgetId: Int): String {
        return StringBuilder(getWidgetStoragePath(appWidgetId))
            .append(File.separator)
            .append("tmp")
            .toString()
    }

    /**
     * Initializes the class if not yet initialized.
     *
     * @param context Context used to locate the storage directories.
     */
    @JvmStatic
    fun initialize(context: Context) {
        // The lock on the class lets initialization run only once even with concurrent callers;
        // the flag is set last, after both directories are assigned.
        synchronized(FileUtils::class.java) {
            if (initialized) {
                return
            }
            Log.d(TAG, "initialize()")

            // Find the app's internal file storage directory.
            widgetFilesDir = context.filesDir

            // Find the external file storage directory.
            if (StorageUtil.isLegacyStorage(context)) {
                externalStorageDir = Environment.getExternalStorageDirectory()
            } else {
                // The first entry of getExternalFilesDirs is the primary external storage; the
                // array entry itself can be null.
                externalStorageDir = context.getExternalFilesDirs(null)[0]
            }
            initialized = true
        }
    }

    /**
     * Reads a file at the given path and returns its contents.
     *
     * @param pathname Name of the file to read.
     * @return The file data if the file exists, or null if the file does not exist.
     * @throws FileNotFoundException.
     * @throws IOException
     */
    @JvmStatic
    @Throws(FileNotFoundException::class, IOException::class)
    fun read(pathname: String?): ByteArray? {
        // Both null and empty paths return null instead of throwing.
        if (TextUtils.isEmpty(pathname)) {
            return null
        }

        var fileStream: FileInputStream? = null
        var bufferedInputStream: BufferedInputStream? = null

        try {
            val file = File(pathname)
            if (!file.exists()) {
                Log.w(TAG, "File $pathname does not exist")
                return null
            }
            fileStream = FileInputStream(pathname)
            bufferedInputStream = BufferedInputStream(fileStream)
            return StreamUtil.streamToByteArray(bufferedInputStream)
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "Caught Exception: readFile(): $pathname", e)
            throw e
        } catch (e: IOException) {
            Log.e(TAG, "Caught Exception: readFile(): $pathname", e)
            throw e
        } finally {
            // The buffered stream is closed before the file stream; if that close throws, the file
            // stream's close is skipped and the error is only logged.
            try {
                bufferedInputStream?.close()
                fileStream?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Caught Exception", e)
            }
        }
    }

    /**
     * Writes the contents of a byte array to a file.
     *
     * @param source Contents to be written to the file as a byte array.
     * @param fileName The file name (including path info) of the file to be saved.
     * @throws IOException
     */
    @JvmStatic
    @Throws(FileNotFoundException::class, IOException::class)
    fun save(source: ByteArray, fileName: String) {
        // This overload cannot receive a null file name and delegates to the stream version.
        val inputStream = ByteArrayInputStream(source)
        try {
            save(inputStream, fileName)
        } finally {
            inputStream.close()
        }
    }

    /**
     * Writes the contents of a string to a file.
     *
     * @param source The string to be written to the file.
     * @param fileName The file name (including path info) of the file to be saved.
     * @throws FileNotFoundException
     * @throws IOException
     */
    @JvmStatic
    @Throws(FileNotFoundException::class, IOException::class)
    fun save(source: String, fileName: String) {
        var fileOutputStream: FileOutputStream? = null
        try {
            val output = File(fileName)
            fileOutputStream = FileOutputStream(output)
            // The string is encoded with the platform default charset, UTF-8 on Android.
            fileOutputStream.write(source.toByteArray())
            fileOutputStream.flush()
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "Caught Exception", e)
            throw e
        } catch (e: IOException) {
            Log.e(TAG, "Caught Exception", e)
            throw e
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close()
            }
        }
    }

    /**
     * Writes the contents of an InputStream to a file.
     *
     * @param source The stream whose contents are written to the file.
     * @param fileName The file name (including path info) of the file to be saved.
     * @throws FileNotFoundException
     * @throws IOException
     */
    @JvmStatic
    @Throws(FileNotFoundException::class, IOException::class)
    fun save(source: InputStream, fileName: String?) {
        var fileOutputStream: FileOutputStream? = null
        try {
            // An existing file is truncated and overwritten, not appended to.
            fileOutputStream = FileOutputStream(fileName)
            val buf = ByteArray(1024)
            var length: Int
            while (true) {
                length = source.read(buf)
                // read returns -1 at end of stream; a 0-byte read also stops the copy.
                if (length <= 0) {
                    break
                } else {
                    fileOutputStream.write(buf, 0, length)
                }
            }
            fileOutputStream.flush()
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "Caught Exception: FileName: " + (fileName ?: "null"), e)
            throw e
        } catch (e: IOException) {
            Log.e(TAG, "Caught Exception: FileName: " + (fileName ?: "null"), e)
            throw e
        } finally {
            fileOutputStream?.close()
        }
    }

    /**
     * Copies the file byte for byte to destination, creating its folder; an existing destination
     * is overwritten.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copy(source: File, destination: File) {
        destination.parentFile?.mkdirs()
        FileInputStream(source).use { input ->
            FileOutputStream(destination).use { output ->
                input.copyTo(output)
                output.flush()
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copyPath(sourcePath: String, destinationPath: String) {
        copy(File(sourcePath), File(destinationPath))
    }
}
