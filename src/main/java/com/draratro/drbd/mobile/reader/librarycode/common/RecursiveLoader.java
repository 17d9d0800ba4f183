package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;


import com.draratro.drbd.reader.android.util.LogAdapter;

import java.io.File;
import java.io.IOException;

/**
 * Mirrors an asset directory tree into the app data directory: it deletes the old copy first, then
 * rebuilds it.
 */
public abstract class RecursiveLoader {
    public final Context context;

    /**
     * Returns tag name for logging
     */
    public abstract String getLogTag();

    /**
     * Defines how to operate assets under the root directory.
     * This method will be called for each assets file presents
     * under the assets root directory.
     *
     * @param srcPath
     *            Path of assets file to operate in assets. Assets
     *            directory will not passed because method supports
     *            only empty directory.
     *
     * @return false if failed
     */
    public abstract boolean handleAssetFile(String srcPath);

    /**
     * Returns directory that define which assets to operate.
     * Assets under this directory will be operated and assets
     * outside of this directory will not be visited. All directories
     * under assets root will be created in device. Same as files
     * under assets root directory will be operated by
     * handleAssetFile.
     * Notice:
     * The reason only assets under specified directory will be
     * operated is to remove and create all files under that
     * directory in assets. Implementation expect all folders and/or
     * files in device under that directory to be the same as in
     * assets. handleAssetFile will not be called for any directories.
     */
    public abstract String getAssetRootDir();

    public RecursiveLoader(Context parent) {
        context = parent;
    }

    /*
     * Loads assets from asset directory
     * returns: true if successfully completed
     */
    public boolean load() {
        logVerbose("start loading assets");

        // Removal must come first; createDir uses mkdir, which fails on a directory that already
        // exists.
        if (!removeExisting()) {
            logError("remove existing failed");
            return false;
        }

        if (!loadAssets()) {
            logError("load assets failed");
            return false;
        }

        logVerbose("load assets success");
        return true;
    }

    /**
     * loads all assets in asset root directory (asset root directory inclusive)
     * @return true if function succeed
     */
    private boolean loadAssets() {

        String[] files = getAssetFiles(getAssetRootDir());

        // A null listing means the asset manager threw, which is a failure; an empty listing means
        // the root is missing and counts as success.
        if (files == null)
            return false;

        if (files.length == 0) {
            logVerbose("directory [" + getAssetRootDir() + "] not exist in assets");
            return true;
        }

        if (!loadAssetsIn(getAssetRootDir()))
            return false;

        return true;
    }

    /**
     * Loads asset files under the specified directory by recursive call.
     * Stop loading immediately if found one loaded fail since whole
     * operation did fail.
     *
     * @param srcDir
     *            Directory to visit. If the specified object is not an
     *            empty directory, recursive call with this method for all
     *            its children.
     *
     * @return True if all assets loaded.
     */
    private boolean loadAssetsIn(String srcDir) {

        String dstDir;
        String[] files = getAssetFiles(srcDir);

        if (files == null)
            return false;

        // AssetManager lists a file as having no children, so any entry with no children goes to
        // handleAssetFile, and empty directories do too.
        if (files.length == 0) {
            if (!handleAssetFile(srcDir)) {
                logError("handle file failed : " + srcDir);
                return false;
            }
        } else {

            // create the directory, then load its members into it
            dstDir = deviceDataDir2() + '/' + srcDir;
            if (!createDir(dstDir)) {
                logError("create dir failed : " + dstDir);
                return false;
            }
            for (String asset : files) {
                String srcFile = srcDir + "/" + asset;
                if (!loadAssetsIn(srcFile)) {
                    logError("load failed on " + srcFile);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates directory to allow loader to create sub directories in it
     *
     * @param dir
     *            path to destination directory, which will be created by
     *            'File.mkdir()'.
     *
     * @return false if failed
     */
    public final boolean createDir(String dir) {
        File handle;
        logVerbose("create dir : " + dir);
        handle = new File(dir);
        // mkdir creates only the last path segment, so parents must already exist; recursion
        // creates them top-down.
        if (!handle.mkdir()) {
            logError("creating directory failed : " + dir);
            return false;
        }
        return true;
    }

    /*
     * returns the application's data directory, or an empty string without a context
     */
    public final String deviceDataDir2() {
        if (context == null) {
            logError("deviceDataDir() is called with null");
            // With no context the paths become relative, like "/root", rather than the method
            // failing.
            return "";
        }
        return context.getApplicationInfo().dataDir;
    }

    /**
     * Removes existing files in device recursively.
     * The directory specified in assets will be removed.
     * Stop removing immediately if failed and returns false.
     *
     *
     * @return True if removed successfully.
     */
    private boolean removeExisting() {
        File handle;
        handle = new File(deviceDataDir2()+"/"+getAssetRootDir());

        // if directory not found in device it will not be call to remove() or another of the submethods.
        // this directory will be fine
        if (!handle.exists()) {
            logVerbose("directory [" + handle + "] not exist in device");
            return true;
        }

        if (!removeFilesIn(handle))
            return false;

        return true;
    }

    /**
     * Removes all files under the specified directory by recursive call.
     * Stop removing immediately if failed and return false.
     *
     * @param handle
     *            Directory to remove. If the specified object is not directory,
     *            it will be removed before the method return. If this object is
     *            a directory, recursive call with this method for all its
     *            children.
     *
     * @return false if failed to remove
     */
    private boolean removeFilesIn(File handle) {

        // remove children first (directories will be deleted by calling remove after removing children)
        if (handle.isDirectory()) {
            // listFiles returns null on I/O error, which would throw here.
            for (File f : handle.listFiles()) {
                if (!removeFilesIn(f)) {
                    logError("failed on : " + f);
                    return false;
                }
            }
        }
        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory.
        if (!remove(handle)) {
            return false;
        }
        return true;
    }

    /**
     * Removes existing file object in file manager.
     *
     * @param handle
     *            the file will be removed.
     *
     * @return false if failed to remove specified file.
     */
    private boolean remove(File handle) {
        if (handle.isFile())
            logVerbose("delete file : " + handle);
        else
            logVerbose("delete dir  : " + handle);

        if (!handle.delete()) {
            logError("delete failed : " + handle);
            return false;
        }
        return true;
    }

    public final void logVerbose(String msg) {
        LogAdapter.verbose(getLogTag(), msg);
    }

    public final void logError(String msg) {
        LogAdapter.error(getLogTag(), msg);
    }

    /*
     * get all asset files in this path
     *
     * @param: Path of assets dir
     * @return: names of the asset files in it, or null if listing failed
     */
    private String[] getAssetFiles(String path) {
        try {
            return context.getAssets().list(path);
        } catch (IOException e) {
            logError("Exception " + e.toString());
            logError("cannot list files in " + path);
            return null;
        }
    }
}
