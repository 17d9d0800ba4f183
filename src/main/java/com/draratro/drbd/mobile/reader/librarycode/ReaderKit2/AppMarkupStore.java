/*
 * Stores EPUB bookmarks and highlights as rows through the ContentResolver at a given URI, and
 * reads them back sorted by start CFI. addMarkup stamps each markup with the store's content path,
 * records it as type 1 (bookmark) or 2 (highlight) with creation and update times, and notifies
 * the optional callback for bookmarks. delMarkup removes one matching row per call. getMarkups
 * queries the store's own URI on its first call and the annotation URI for the path after that,
 * filters rows by markupType and sorts them with MarkupComparator. clearMarkupList and saveStore
 * only log.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.draratro.drbd.epubreader2.EpubBookmark;
import com.draratro.drbd.epubreader2.EpubHighlight;
import com.draratro.drbd.epubreader2.IEpubBookmark;
import com.draratro.drbd.epubreader2.IEpubHighlight;
import com.draratro.drbd.epubreader2.IEpubMarkup;
import com.draratro.drbd.epubreader2.IEpubMarkupStore;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbContentDescriptor;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import logging.Logger2;

public class AppMarkupStore implements IEpubMarkupStore {

    /**
     * Orders markups by start CFI. Slash steps are compared numerically, then a shorter path sorts
     * first, then the character offset after ':' decides. For example, "/6/4/2:10" sorts after
     * "/6/4/2:3", and "/6/4" sorts before "/6/4/2".
     */
    public class MarkupComparator implements Comparator<IEpubMarkup> {

        @Override
        public int compare(IEpubMarkup markup1, IEpubMarkup markup2) {
            String cfi1 = markup1.getStartCfi();
            String cfi2 = markup2.getStartCfi();
            // Strip the "epubcfi(...)" wrapper so both CFI forms compare alike

            if (cfi1.startsWith("epubcfi(")) {
                // Every ')' in the string is removed, not only the closing one.
                cfi1 = cfi1.replace("epubcfi(", "").replace(")", "");
            }

            if (cfi2.startsWith("epubcfi(")) {
                cfi2 = cfi2.replace("epubcfi(", "").replace(")", "");
            }

            // Only the text before the first '@' takes part in the comparison.
            String cfi1UpperPart = cfi1.split("@")[0];
            String cfi2UpperPart = cfi2.split("@")[0];
            // The match is greedy, so everything from the first '[' to the last ']' or '!' is
            // dropped; for example, "/4[ch1]/2" becomes "/4/2". Strings without '[' are left
            // unchanged.
            Pattern outerPredicateParamsPattern = Pattern.compile("[\\[].*[\\]!]");
            cfi1UpperPart = outerPredicateParamsPattern.matcher(cfi1UpperPart).replaceAll("");
            cfi2UpperPart = outerPredicateParamsPattern.matcher(cfi2UpperPart).replaceAll("");

            String[] cfi1UpperParts = cfi1UpperPart.split(":");
            String[] cfi2UpperParts = cfi2UpperPart.split(":");
            int cfi1CharPos = 0;
            int cfi2CharPos = 0;
            // The character offset is the text after the first ':'; when it is missing or not a
            // number it stays 0.
            if (cfi1UpperParts.length > 1) {
                try {
                    cfi1CharPos = Integer.parseInt(cfi1UpperParts[1]);
                } catch (NumberFormatException e) {
                }
            }
            if (cfi2UpperParts.length > 1) {
                try {
                    cfi2CharPos = Integer.parseInt(cfi2UpperParts[1]);
                } catch (NumberFormatException e) {
                }
            }
            String[] parts1 = cfi1UpperParts[0].split("/");
            String[] parts2 = cfi2UpperParts[0].split("/");

            int maxIndex = Math.min(parts1.length, parts2.length);

            // Index 0 is skipped because a leading '/' makes the first split element empty; a step
            // that is not a number, such as "4!", counts as 0.
            for (int i = 1; i < maxIndex; ++i) {
                int int1 = 0;
                int int2 = 0;
                try {
                    int1 = Integer.parseInt(parts1[i]);
                } catch (NumberFormatException e) {

                }
                try {
                    int2 = Integer.parseInt(parts2[i]);
                } catch (NumberFormatException e) {

                }

                if (int1 < int2) {
                    return -1;
                } else if (int1 > int2) {
                    return 1;
                }
            }

            // All shared steps are equal here, so a path that is a prefix of the other sorts
            // first.
            if (parts1.length < parts2.length) {
                return -1;
            } else if (parts1.length > parts2.length) {
                return 1;
            }

            if (cfi1CharPos < cfi2CharPos) {
                return -1;
            } else if (cfi1CharPos > cfi2CharPos) {
                return 1;
            }

            return 0;
        }

    }

    public final String contentPath;
    public final Context context;
    public final Uri uri;

    /**
     * When this is null, no add or delete notifications are sent.
     */
    public IAppMarkupStoreCallback callback = null;

    /**
     * Drops one leading '#' and, when the string ends in NUL, every NUL character; for example,
     * "#/6/4\0" becomes "/6/4".
     */
    public static String NormalizeCfiString(String cfiString) {
        if (cfiString.startsWith("#")) {
            cfiString = cfiString.substring(1);
        }

        if (cfiString.endsWith("\0")) {
            // Remove the NUL characters left at the end of stored strings
            cfiString = cfiString.replaceAll("\0", "");
        }

        return cfiString;
    }

    public static AppMarkupStore newInstance(Context context, String contentPath, Uri uri) {
        return new AppMarkupStore(context, contentPath, uri);
    }

    private AppMarkupStore(Context context, String contentPath, Uri uri) {
        Logger2.info(new Object[] { contentPath });
        this.context = context;
        this.uri = uri;
        this.contentPath = contentPath;
    }

    /**
     * Builds a row with the same column names that retrieveMarkups reads back. Created and updated
     * both get the same current time in milliseconds.
     */
    private ContentValues newValues(IEpubMarkup markup, int type) {
        ContentValues values = new ContentValues();

        values.put("anno_type", type);
        values.put("markuptitle", markup.getText());
        values.put("begin_pos", markup.getStartCfi());
        values.put("end_pos", markup.getEndCfi());
        values.put("page_number", markup.getPageNumber());
        values.put("bookpath", markup.getContentPath());

        Date date = new Date();
        long time = date.getTime() ;
        values.put("created", time);
        values.put("updated", time);
  
        return values;
    }

    @Override
    public void addMarkup(IEpubMarkup markup) {
        // Overwrites the markup's own path, so rows are always filed under this store's content
        // path.
        markup.setContentPath(contentPath);

        // Type 2 is used only for a highlight that is not also a markup store; every other markup
        // is saved as a bookmark (type 1).
        int type = 1;
        if (!(markup instanceof IEpubMarkupStore) && markup instanceof IEpubHighlight) {
            type = 2;
        }

        ContentValues newValues = newValues(markup, type);
        context.getContentResolver().insert(uri, newValues);

        // Only bookmarks notify: onAddBookMark first, then onBookmarkUpdate with the page number
        // and true.
        if (callback != null) {
            if (type == 1) {
                callback.onAddBookMark();
                callback.onBookmarkUpdate(markup.getPageNumber(), true);
            }
        }
    }

    @Override
    public void clearMarkupList() {
        Logger2.info(new Object[0]);
    }

    @Override
    public void delMarkup(IEpubMarkup markup) {
        markup.setContentPath(contentPath);
        Logger2.info(new Object[] { markup.toString() });
        
        boolean del_flag = false;

        // A bookmark is matched by start CFI alone and a highlight by start and end CFI; any other
        // markup deletes nothing. Only a bookmark deletion with a callback set leads to
        // onBookmarkUpdate(page, false).
        if (markup instanceof IEpubBookmark) {
            delMarkup(markup.getStartCfi());
            if (callback != null) {
                del_flag = true;
            }
        } else if (markup instanceof IEpubHighlight) {
            delMarkup(markup.getStartCfi(), markup.getEndCfi());
        }

        // Remove bookMark
        if (callback != null) {
            if (del_flag) {
                callback.onBookmarkUpdate(markup.getPageNumber(), false);
            }
        }
    }

    @Override
    public List<IEpubMarkup> getMarkups() {
  
        Logger2.info(new Object[0]);

        // The first load reads from the store's own URI, later loads from the annotation URI of the path
        boolean isFirst;
        // The flag is flipped on the first call, so only that call reads from uri.
        if (!initialLoadDone) {
            isFirst = true;
            initialLoadDone = true;
        } else {
            isFirst = false;
        }

        return retrieveMarkups(contentPath, isFirst);
    }

    /**
     * 0 loads both kinds, 1 loads only bookmarks and 2 loads only highlights, as tested in
     * retrieveMarkups.
     */
    public int markupType = 0;
    public boolean initialLoadDone = false;

    public List<IEpubMarkup> retrieveMarkups(String path, boolean isFirst) {

        List<IEpubMarkup> out = new LinkedList<IEpubMarkup>();
        Uri requestedUri = isFirst ? uri : AnnotationDbContentDescriptor.getURI(path, false);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(requestedUri, null, null, null, null);
            if (cursor == null) {
                Logger2.info(new Object[0]);
                return out;
            }

            // getColumnIndex returns -1 for a missing column. Each read below is guarded and falls
            // back to type 1, an empty string or page 0.
            int typeColIdx = cursor.getColumnIndex("anno_type");
            int idColIdx = cursor.getColumnIndex("_id");
            int titleColIdx = cursor.getColumnIndex("markuptitle");
            int bookmarkColIdx = cursor.getColumnIndex("begin_pos");
            int endposColIdx = cursor.getColumnIndex("end_pos");
            int pageNumberColIdx = cursor.getColumnIndex("page_number");

            int count = cursor.getCount();
            if (count <= 0) {
                // Fast exit
                return out;
            }

            while (cursor.moveToNext()) {
                int type = 1;
                if (typeColIdx != -1) {
                    type = cursor.getInt(typeColIdx);
                }
                if (idColIdx != -1) {
                    // The id value is read but not kept.
                    cursor.getInt(idColIdx);
                }

                String title = "";
                if (titleColIdx != -1) {
                    title = cursor.getString(titleColIdx);
                }

                String bookmark = "";
                if (bookmarkColIdx != -1) {
                    // Positions are stored as blobs and decoded with the platform default charset,
                    // then normalized to drop '#' and NUL characters.
                    bookmark = new String(cursor.getBlob(bookmarkColIdx));
                    bookmark = NormalizeCfiString(bookmark);
                }

                int pageNumber = 0;
                if (pageNumberColIdx != -1) {
                    pageNumber = cursor.getInt(pageNumberColIdx);
                }

                // Rows whose type is neither 1 nor 2 are skipped.
                switch (type) {
                case 1: // bookmark
                    if ((markupType != 0) && (markupType != 1))
                        break;

                    IEpubMarkup mark = EpubBookmark.newInstance(bookmark, title, pageNumber);
                    mark.setContentPath(path);
                    out.add(mark);
                    break;
                case 2: // highlight
                    if ((markupType != 0) && (markupType != 2))
                        break;

                    String end = "";
                    if (endposColIdx != -1) {
                        end = new String(cursor.getBlob(endposColIdx));
                        end = NormalizeCfiString(end);
                    }

                    IEpubMarkup highlight = EpubHighlight.newInstance(bookmark, end, title,
                            pageNumber);
                    highlight.setContentPath(path);
                    out.add(highlight);
                    break;
                }

            }

        } catch (Exception ex) {
            // Any failure is only logged; the rows collected before it are still sorted and
            // returned.
            LogAdapter.error("appMarkupStore", "retrieveMarkups exception: " + ex.toString(), ex);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Sort the markups into document order by their start CFI
        Collections.sort(out, new MarkupComparator());

        return out;
    }

    @Override
    public void saveStore() {
        Logger2.info(new Object[0]);
    }

    public void setAppMarkupStoreCallback(IAppMarkupStoreCallback callback) {
        this.callback = callback;
    }
    
    public void setMarkupType(int type) {
    	markupType = type;
    }

    /**
     * Sends a "limit" query parameter of 1 so the provider is asked to delete at most one row
     * whose begin_pos equals the CFI, then logs the count it reports.
     */
    private void delMarkup(String bookmark) {
        int count = context
                .getContentResolver()
                .delete(uri.buildUpon().appendQueryParameter("limit", "1").build(),
                        "begin_pos=?", new String[] { bookmark });
        Logger2.info(new Object[] { count });
    }
    
    /**
     * Same as the single-argument form, but the row must match both begin_pos and end_pos.
     */
    private void delMarkup(String start, String end) {
        int count = context
                .getContentResolver()
                .delete(uri.buildUpon().appendQueryParameter("limit", "1").build(),
                        "begin_pos=? AND end_pos=?", 
                        new String[] { start, end });
        Logger2.info(new Object[] { count });
    }

}
