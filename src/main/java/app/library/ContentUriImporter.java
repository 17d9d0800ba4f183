/*
 * Copies a document behind a content Uri into the reader folder and returns the saved path.
 * setDataFromUri2 fills the shared name, size and file Uri fields from the provider's columns.
 * importFromUri opens the stream, guesses a name when none was found, and has saveToStorage write
 * the file. Calling setDataFromUri2 first lets the copy use the provider's name and size;
 * otherwise the name comes from the Uri and the size from the stream. After a successful save,
 * FileRemover is told of the new path.
 */
package app.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import app.mtp.FileRemover;
import app.resources.DebugLogger;
import app.resources.ResourceIds;
import app.storage.ContentFileManager;

import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ContentUriImporter {
    public final SonyActivity activity;
    public String fileName = null;
    /**
     * -1 means unknown. In that case saveToStorage falls back to the stream's available byte
     * count.
     */
    public int fileSize = -1;
    /**
     * Set only when the provider exposes a plain file path. It also decides whether
     * setDataFromUri2 runs its second query.
     */
    public Uri fileUri = null;

    public ContentUriImporter(SonyActivity sonyActivity) {
        this.activity = sonyActivity;
    }

    /**
     * Makes two passes. The first asks for the _data column and keeps it only as a file path. If
     * no file Uri results, the second reads the display name, or failing that the title, and the
     * size. Errors in either query are logged and leave the fields as they were.
     */
    public final void setDataFromUri2(Uri uri) {
        String scheme;
        Context context = this.activity;
        LogAdapter.debug("t", "parseUri(): path():".concat(String.valueOf(uri.getPath())));
        LogAdapter.debug("t", "setDataFromUri()");
        String[] strArr = {"_data"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, strArr, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex("_data");
                        if (columnIndex != -1) {
                            String string = cursor.getString(columnIndex);
                            if (string != null) {
                                Uri parse = Uri.parse(string);
                                scheme = parse.getScheme();
                                // A value with no scheme or with the file scheme is accepted. For
                                // example, "/storage/x/book.epub" gives fileUri with that path and
                                // fileName "book.epub". A value starting with "content:" is only
                                // logged.
                                if ((scheme != null && "file".equals(scheme)) || scheme == null) {
                                    this.fileUri = parse;
                                    this.fileName = parse.getLastPathSegment();
                                    LogAdapter.debug("t", "DATA found in cursor:File ".concat("DATA -> " + this.fileUri));
                                } else {
                                    LogAdapter.warn("t", "DATA found in cursor but not file related: ".concat("DATA -> " + string));
                                }
                            } else {
                                LogAdapter.warn("t", "DATA found but value is null in cursor!!");
                            }
                        }
                    }
                } finally {
                    // The cursor is closed whether or not a usable row was found.
                    cursor.close();
                }
            }
        } catch (Exception exception) {
            if (cursor != null) {
                cursor.close();
            }
            scheme = exception.toString();
            LogAdapter.warn("t", "setDataFromUri() failed: Exception: ".concat(String.valueOf(scheme)));
        }
        // Reached when the _data column was missing, null, not a file path, or the query failed.
        // In this pass fileName may be set while fileUri stays null.
        if (this.fileUri == null) {
            LogAdapter.warn("t", "Uri not found from DATA. Will try with DISPLAY_NAME/TITLE and SIZE!!");
            String[] strArr2 = new String[]{"_display_name", "title", "_size"};
            try {
                cursor = context.getContentResolver().query(uri, strArr2, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            int columnIndex2;
                            cursor.moveToFirst();
                            // The display name is preferred. The title is read only when the
                            // display name column is absent.
                            int columnIndex = cursor.getColumnIndex("_display_name");
                            if (columnIndex == -1) {
                                LogAdapter.warn("t", "DISPLAY_NAME not found, trying with TITLE");
                                columnIndex = cursor.getColumnIndex("title");
                                if (columnIndex == -1) {
                                    LogAdapter.warn("t", "TITLE also not found in cursor!!!");
                                } else {
                                    this.fileName = cursor.getString(columnIndex);
                                }
                            } else {
                                this.fileName = cursor.getString(columnIndex);
                            }
                            // The size is read independently of the name, so a row may yield a
                            // size without a name, or a name without a size.
                            columnIndex2 = cursor.getColumnIndex("_size");
                            if (columnIndex2 == -1) {
                                LogAdapter.warn("t", "SIZE not found in cursor!!");
                            } else {
                                this.fileSize = cursor.getInt(columnIndex2);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception exception2) {
                if (cursor != null) {
                    cursor.close();
                }
                LogAdapter.warn("t", "setFileDetailsFromUri() failed: Exception: " + exception2.toString());
            }
            LogAdapter.debug("t", "setFileDetailsFromUri(): File displayname/title: " + this.fileName + ", File size: " + this.fileSize);
        }
    }

    /**
     * Builds a fallback name from the Uri's last path segment. For example, segment "1234" with
     * mime "application/pdf" gives "unknown_1234.pdf". The result is null when the segment is
     * null, or when it has no extension and the mime type is null or not in the list.
     */
    public static String guessFileName(Uri uri, String str) {
        String substring;
        int lastIndexOf;
        LogAdapter.warn("t", "generateFileNameFromUri(): Filename not found. Guess filename from Uri path");
        StringBuilder stringBuilder = new StringBuilder("unknown_");
        stringBuilder.append(uri.getLastPathSegment());
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null) {
            lastIndexOf = lastPathSegment.lastIndexOf('.');
            // Requiring an index above 0 means a leading dot, as in ".hidden", does not count as
            // an extension. Such a segment goes to the mime-type lookup.
            if (lastIndexOf > 0) {
                // The segment already ends with its own extension, so the name is returned as
                // built; for "book.epub" the name becomes "unknown_book.epub".
                substring = lastPathSegment.substring(lastIndexOf + 1);
                LogAdapter.debug("t", "File Extension found in last path segment: ".concat(String.valueOf(substring)));
                return stringBuilder.toString();
            } else {
                substring = null;
            }
            if (substring == null) {
                LogAdapter.warn("t", "File Extension not found in Uri. Guessing the Extension from the mime-type");
                // The mime type is lower-cased before each comparison, so "Application/PDF" also
                // maps to ".pdf".
                if (str != null) {
                    if (str.toLowerCase().equals("application/pdf")) {
                        substring = ".pdf";
                    } else if (str.toLowerCase().equals("application/epub+zip")) {
                        substring = ".epub";
                    } else if (str.toLowerCase().equals("application/xmdf")) {
                        substring = ".zbf";
                    } else if (str.toLowerCase().equals("application/x-dotbook")) {
                        substring = ".book";
                    } else if (str.toLowerCase().equals("application/vnd.sony.mnb")) {
                        substring = ".mnh";
                    } else if (str.toLowerCase().equals("application/cbz")) {
                        substring = ".cbz";
                    } else {
                        substring = str.toLowerCase().equals("application/zip") ? ".zip" : null;
                    }
                } else {
                    substring = null;
                }
                DebugLogger.logConcat("getFileExtensionfromMimeType: ", substring, "BookUtils");
            }
            if (substring != null) {
                return stringBuilder.append(substring).toString();
            }
        }
        return null;
    }

    /**
     * Returns the saved path, or null after showing the same cannot-open toast on any failure.
     */
    public final String importFromUri(Uri uri, String str) {
        Context context = this.activity;
        InputStream inputStream = null;
        try {
            // Any exception from opening the stream leaves inputStream null. The method then skips
            // the copy and returns null.
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            LogAdapter.error("t", "FileNotFoundException from openInputStream(). Quitting!!");
            Toast.makeText(context, context.getString(ResourceIds.STR_MSG_CANNOT_OPEN), 0).show();
        } catch (SecurityException e) {
            LogAdapter.error("t", "[SecurityException]openInputStream: " + e);
            int i = ResourceIds.STR_MSG_CANNOT_OPEN;
            Toast.makeText(context, context.getString(i), 0).show();
        } catch (Exception e2) {
            LogAdapter.error("t", "[IllegalStateException]openInputStream: " + e2);
            int i2 = ResourceIds.STR_MSG_CANNOT_OPEN;
            Toast.makeText(context, context.getString(i2), 0).show();
        }
        String saveToStorage = null;
        if (inputStream != null) {
            try {
                if (ContentFileManager.isExternalStorageAvailable()) {
                    // A name found earlier by setDataFromUri2 is kept. Guessing happens only when
                    // none exists.
                    if (this.fileName == null) {
                        this.fileName = guessFileName(uri, str);
                    }
                    if (this.fileName == null) {
                        LogAdapter.warn("t", "File Name not found. Quitting!");
                        Toast.makeText(context, context.getString(ResourceIds.STR_MSG_CANNOT_OPEN), 0).show();
                    } else {
                        saveToStorage = saveToStorage(inputStream);
                    }
                } else {
                    LogAdapter.warn("t", "External Storage not available to save file. Quitting!");
                    Toast.makeText(context, context.getString(ResourceIds.STR_MSG_CANNOT_OPEN), 0).show();
                }
            } finally {
                // The stream is closed here on every path once it was opened, including when
                // saving fails or is skipped.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogAdapter.error("t", "IOException from inputStream close(). Quitting!!");
                }
            }
        }
        if (saveToStorage != null) {
            // Runs only after a file was actually written.
            FileRemover.onFileSaved(this.activity, saveToStorage);
        }
        return saveToStorage;
    }

    /**
     * Writes the stream to the reader folder under fileName. It returns the full path, or null
     * when the size is zero or unknown, the name is missing, or an IOException occurs.
     */
    public final String saveToStorage(InputStream inputStream) {
        Context context = this.activity;
        String str = null;
        try {
            if (this.fileSize == -1) {
                // available() counts only the bytes readable without blocking, so a stream that
                // reports 0 is rejected by the check below.
                this.fileSize = inputStream.available();
            }
            LogAdapter.debug("t", "Content Size: " + this.fileSize);
            LogAdapter.debug("t", "Content Name: " + this.fileName);
            if (this.fileSize <= 0 || this.fileName == null) {
                LogAdapter.warn("t", "File size is less than 0 or Filename is null. Quitting!!");
                Toast.makeText(context, context.getString(ResourceIds.STR_MSG_CANNOT_OPEN), 0).show();
            } else {
                // Only the last path element is used, so a provided name cannot point outside the reader folder
                String path = ReaderFileSystem.getReaderFolderPath(context) + "/" + new File(this.fileName).getName();
                byte[] bArr;
                try {
                    // The buffer is sized to the file but capped at 8388608 bytes. A 3000000-byte
                    // file gets a 3000000-byte buffer, while a 20000000-byte file gets the cap.
                    // The copy loop reads until end of stream regardless of fileSize.
                    bArr = new byte[Math.min(this.fileSize, 8388608)];
                } catch (OutOfMemoryError ignored) {
                    // If even that allocation fails, a 1048576-byte buffer is used instead. The
                    // copy is the same, only in smaller reads.
                    bArr = new byte[1048576];
                }
                // Opening the path this way replaces any existing file with the same name.
                try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
                    while (true) {
                        int read = inputStream.read(bArr);
                        if (read != -1) {
                            fileOutputStream.write(bArr, 0, read);
                        } else {
                            fileOutputStream.flush();
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A copy cut short leaves no partial book behind.
                    new File(path).delete();
                    throw e;
                }
                str = path;
            }
        } catch (IOException e) {
            // The IOException rethrown after the partial file is deleted ends up here. The result
            // stays null.
            Toast.makeText(context, context.getString(ResourceIds.STR_MSG_CANNOT_OPEN), 0).show();
        }
        return str;
    }
}
