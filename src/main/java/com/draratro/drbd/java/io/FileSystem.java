package com.draratro.drbd.java.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSystem {
    /**
     * Copies the contents of one stream to another.
     */
    public static boolean copy(InputStream in, OutputStream out) throws IOException {
        // Bytes are moved in 1024-byte chunks, so a stream of any length is copied without being
        // held in memory at once.
        byte[] buf = new byte[1024];
        int len;
        // The loop stops at the first read that returns zero or less, including -1 at end of
        // stream.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        // This always returns true once the loop ends; a failed read or write surfaces only as an
        // IOException.
        return true;
    }

    /**
     * Deletes the contents of the specified directory, and the directory itself.
     * 
     * @param path the directory to delete
     * @return true if successful
     */
    public static boolean deleteDirectory(File path) {
        return deleteDirectory(path, null);
    }

    /**
     * Deletes the specified file.
     * 
     * @param file the full path to the file
     * @return true if successful
     */
    public static boolean deleteFile(String file) throws IOException {
        File ftd = new File(file);
        // A path that does not exist returns false rather than throwing.
        if (ftd.exists()) {
            return ftd.delete();
        } else {
            return false;
        }
    }

    /**
     * Deletes the contents of the specified directory, and the directory itself, excluding the
     * specified files. A directory that still contains an excluded file is kept.
     * 
     * @param path the directory to delete
     * @param exclude an array of files that are to be excluded from deletion
     * @return true if successful
     */
    public static boolean deleteDirectory(File path, File[] exclude) {
        // The top-level directory starts out deletable, and an excluded file found anywhere
        // beneath it clears that flag.
        return deleteDirectory(path, exclude, new DeleteParentPath(true));
    }

    /*
     * Tracks whether a directory may be deleted once its contents are processed.
     */
    public static class DeleteParentPath {
        public DeleteParentPath(boolean deletable) {
            this.deletable = deletable;
        }

        public String toString() {
            if (deletable) {
                return "true";
            } else {
                return "false";
            }
        }

        public boolean deletable;
    }

    /*
     * (Helper method only)
     */
    private static boolean deleteDirectory(File path, File[] exclude, DeleteParentPath deleteParent) {
        boolean status = true;
        // listFiles returns null when the path is not a directory or cannot be read, and then only
        // the path itself is considered for deletion.
        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                if (exclude != null) {
                    boolean skipWrite = false;
                    for (File element : exclude) {
                        // Exclusion matches on File.compareTo, which compares abstract path names,
                        // so an excluded file and a listed file must be given in the same form
                        // (both absolute or both relative) to match.
                        if (file.compareTo(element) == 0) {
                            deleteParent.deletable = false;
                            skipWrite = true;
                            break;
                        }
                    }
                    if (skipWrite) {
                        continue;
                    }
                }

                if (file.isDirectory()) {
                    // Each subdirectory gets its own flag, so a kept file blocks deletion of that
                    // subdirectory and, by the next step, of every directory above it.
                    DeleteParentPath dirParentDelete = new DeleteParentPath(true);
                    boolean deleted = deleteDirectory(file, exclude, dirParentDelete);
                    if (!deleted) {
                        status = false;
                    }

                    if (!dirParentDelete.deletable) {
                        deleteParent.deletable = false;
                    }
                } else {
                    boolean deleted = file.delete();
                    if (!deleted) {
                        status = false;
                    }
                }
            }
        }

        // A directory that still holds an excluded file is left in place, and skipping it does not
        // make status false.
        if (deleteParent.deletable && path.exists()) {
            boolean deleted = path.delete();
            if (!deleted) {
                status = false;
            }
        }

        return status;
    }

    /**
     * Copies a file from one location to another.
     */
    public static boolean copy(File src, File dst) throws IOException {
        // If opening dst throws, the already-open input stream is never closed.
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        try {
            return copy(in, out);
        } finally {
            // If in.close throws, out.close is not reached.
            in.close();
            out.close();
        }
    }

}
