/*
 * Shows library search results as a list of book rows, with every occurrence of the search key in
 * the title and author lines drawn bold and in a highlight color. displayView installs a
 * SearchResultCursorAdapter on its first call and swaps the adapter's cursor on later calls. The
 * adapter's bindView fills each row from the cursor and takes the thumbnail from the static
 * thumbnailCache when it is there; otherwise it calls updateViewAsync. That call's
 * SearchUpdateViewAsyncTask stores the loaded thumbnail in the cache and fills the row only if the
 * holder still shows the same book. Caching works only between a call to initThumbnailCaches and a
 * call to clearThumbnailCaches, and updateView refreshes a row's status icons, thumbnail and
 * download progress.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.icu.text.Transliterator;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.activities.ResourceUtils;
import com.draratro.drbd.mobile.reader.librarycode.common.BooksUpdateUIData;
import com.draratro.drbd.mobile.reader.librarycode.common.RotateAnimationView;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.IcuWindowCompat;
import com.draratro.drbd.mobile.reader.librarycode.externalif.DownloadProgressCache;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.lang.ref.WeakReference;

import app.library.DefaultThumbnails;
import app.resources.ColorResources;
import app.resources.LogUtil2;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;


public class SearchResultView extends BookShelfView {
    /**
     * Shared by every instance. It is null until initThumbnailCaches runs and again after
     * clearThumbnailCaches; while it is null, bindView finds no cached thumbnail and handleResult
     * stores none.
     */
    public static ImageCache thumbnailCache;
    /**
     * Created the first time highlighting runs on API level R or higher, then reused by every
     * instance.
     */
    public static Transliterator transliterator;

    /**
     * Key that changeTextInView highlights; null or empty turns highlighting off. A new key set
     * through setSearchKey affects only rows bound after the change.
     */
    public String searchKey = null;

    public SearchResultView(Context context) {
        super(context, null);
        initializeFromContext(context);
    }

    /**
     * Finds matches in a lowercase copy of the text and of searchKey, but sets the spans on a
     * builder over the unchanged text, so positions found in the copy are applied to the original.
     * Example: text "Java Basics" and key "ba" give the copy "java basics"; the first match is at
     * 5, so characters 5..7 are styled; the next search starts at 7, finds nothing, and the loop
     * ends. The cast requires the view's current text to be a String.
     */
    private void changeTextInView(TextView tv) {
        if (!TextUtils.isEmpty(searchKey)) {
            String text = (String) tv.getText();
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            text = text.toLowerCase();
            String key = searchKey.toLowerCase();

            // On R and newer, both copies go through the shared transliterator and lose the
            // characters in the bracket class. If the key ends up empty, nothing is highlighted
            // and the view's text is left as it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (transliterator == null){
                    transliterator = IcuWindowCompat.createFullwidthHalfwidthTransliterator();
                }
                text = transliterator.transliterate(text);
                key = transliterator.transliterate(key);
                text = text.replaceAll("[\uFF9E|\uFF9F]","");
                key = key.replaceAll("[\uFF9E|\uFF9F]","");
                if (key.isEmpty()) {
                    return;
                }
            }

            int startIndex = 0;
            int endIndex = 0;
            // startIndex becomes -1 when no further match exists, which ends the loop. Each search
            // resumes at the previous match's end, so matches never overlap.
            while (startIndex != -1) {
                startIndex = text.indexOf(key, endIndex);
                if (startIndex != -1) {
                    // The span width is the length of searchKey itself. Because searchKey is
                    // non-empty here, endIndex always moves past startIndex.
                    endIndex = startIndex + searchKey.length();

                    // only highlight matches that lie within the displayed text
                    if (endIndex <= ssb.length()) {
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorResources.blue_pacific)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            // Reached only when searchKey is non-empty; if nothing matched, the builder carries no
            // spans.
            tv.setText(ssb);
        }
    }

    /**
     * Evicts every entry and then drops the cache itself, so caching stays off until
     * initThumbnailCaches is called again.
     */
    public static void clearThumbnailCaches() {
        LogAdapter.verbose("SearchResultView", "clearThumbnailCaches() books: " + thumbnailCache);

        if (thumbnailCache != null) {
            thumbnailCache.evictAll();
            thumbnailCache = null;
        }
    }

    /**
     * Maps the stored type to a localized label: "comic" and "manga" give STR_COMIC, "magazine"
     * gives STR_MAGAZINE, and anything else gives STR_BOOK. Without Resources the raw type is
     * returned. bookType must not be null when resources exist, because equals is called on it.
     */
    private String getBookTypeDisplayName(String bookType) {
        String ret;
        String magazine = "magazine";
        String comic = "comic";

        Resources resources = mContext.getResources();
        if (resources != null) {

            String tempString = resources.getString(ResourceIds.STR_BOOK);

            if ((bookType.equals(comic)) || (bookType.equals("manga"))) {

                ret = resources.getString(ResourceIds.STR_COMIC);
            } else if (bookType.equals(magazine)) {

                ret = resources.getString(ResourceIds.STR_MAGAZINE);
            } else {
                ret = tempString;
            }
        } else {
            ret = bookType;
        }

        return ret;
    }

    /**
     * Creates the cache only when none exists, so a later call with a different size keeps the
     * earlier cache and its size.
     */
    public static void initThumbnailCaches(int searchResultListGridIconSize) {
        ResourceUtils.logVerbose("initThumbnailCaches() ", searchResultListGridIconSize, "SearchResultView");

        if (thumbnailCache == null) {
            thumbnailCache = new ImageCache(searchResultListGridIconSize);
        }

    }

    /**
     * Static helper that lets the adapter and the async task reach the instance method through an
     * explicit view.
     */
    static private void updateBookStatus(SearchResultView v, ViewHolder holder, Book book) {
        v.updateBookStatusSection(holder, book);
    }

    /**
     * A book counts as local unless its state is "downloadingprogress" or "download" or its
     * storage id is 0. A book counts as new only when its state is exactly "new". Icons are
     * updated only when the row has an enhanced-content icon, while the reading period view is
     * always refreshed.
     */
    private void updateBookStatusSection(ViewHolder holder, Book book) {

        Boolean isLocalBook = false;

        String bookstate = book.getBook_state();

        /* logic to check whether the book is downloading or downloaded */
        if (("downloadingprogress".equals(bookstate)) || ("download".equals(bookstate)) || (book.getStorage_id() == 0)) {
            isLocalBook = false;
        } else {
            isLocalBook = true;
        }

        if (holder.enhancedIcon != null) {

            Boolean newBook;

            if ((book.getBook_state() != null) && (book.getBook_state().equals("new"))) {

                newBook = true;
            } else {

                newBook = false;
            }

            setIconVisibility(holder.newIcon, newBook, holder.enhancedIcon, book.getEnhancedContent(),
                    holder.outdatedIcon, book.isContentOwner_Unlinked(), holder.sdIcon, isLocalBook);
        }

        updateReadingPeriodView(holder, book);
    }

    @Override
    public final void showEmptyView() {
        super.showEmptyView();
        // Runs after the base setup and replaces the empty-view text with the no-match string.
        this.mEmptyText.setText(mContext.getResources().getString(ResourceIds.STR_NO_MATCH));
    }

    @Override
    public void displayView(BooksUpdateUIData data, AdapterView<ListAdapter> view) {

        LogAdapter.verbose("SearchResultView", "displayView() " + view.getAdapter());
        Cursor cursor = data.cursor;

        // The first call creates the adapter and attaches it. Later calls reuse mCursorAdapter,
        // which must be the adapter attached here, and only swap in the new cursor.
        if (view.getAdapter() == null) {

            LogAdapter.verbose("SearchResultView", "0. mUpdateCursorSource  current adapter is null " + mUpdateCursorSource);
            this.mCursorAdapter = new SearchResultCursorAdapter(mContext, cursor);
            view.setAdapter(this.mCursorAdapter);
        } else {

            StringBuilder builder = new StringBuilder("1. mUpdateCursorSource current adapter NOT null ");
            LogUtil2.logAppended(mUpdateCursorSource, "SearchResultView", builder);
            this.mCursorAdapter.changeCursor(cursor);
            this.mCursorAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public final void displayViewByViewSettings(BooksUpdateUIData data) {
        LogAdapter.verbose("SearchResultView", "displayViewByViewSettings() ");

        // Search results always use the list view, whatever the view settings; both grid views are
        // hidden.
        this.mListView.setVisibility(VISIBLE);
        this.mMyBooksGridView.setVisibility(GONE);
        this.mGroupGridView.setVisibility(GONE);

        displayView(data, this.mListView);
        // Scroll position is restored only after the adapter has its data, so the list has rows to
        // scroll to.
        restoreListViewScrollPosition();
    }

    public void setSearchKey(String key) {
        this.searchKey = key;
    }

    @Override
    public void updateView(ViewHolder vh, Book book, boolean isSelectedFalseForSearch) {
        LogAdapter.verbose("SearchResultView", "updateView() \n state: " + book.getBook_state() + " Author: " + book.getAuthor() + " book: " + book.getTitle() + " Publisher: " + book.getPublisher());
        if (vh != null) {
            boolean shouldUpdateDLProgress = true;
            // Fragment configs 100, 101 and 102 turn download progress off entirely.
            if ((this.mFragmentConfig == 100) || (this.mFragmentConfig == 102) || (this.mFragmentConfig == 101)) {
                shouldUpdateDLProgress = false;
            }

            // opcode 4 only carries a download progress update
            if (book.getOpcode() == 4) {
                LogAdapter.verbose("SearchResultView", "updating dl %");
                // Progress is shown only when it is allowed and the view settings config is 0 or
                // 1. State 2 is passed along with the progress carried on the book.
                if (shouldUpdateDLProgress) {

                    if ((this.mViewSettingsConfig == 0) || (this.mViewSettingsConfig == 1)) {

                        vh.thumbnailView.setDownloadVisibilty(2, book.downloadProgress, book.getBook_state());
                    }
                }
            } else {
                // Any other opcode refreshes status icons and the thumbnail, and falls back to the
                // default thumbnail when the book has none.
                updateBookStatus(this, vh, book);

                if (vh.thumbnailView != null) {
                    Drawable bookPicThubnail = getBookThumbnailDrawable(book);
                    Drawable drawable;

                    if (bookPicThubnail == null) {
                        LogAdapter.verbose("SearchResultView", "thumbDrawable == null");
                        drawable = DefaultThumbnails.getDefaultThumbnail();
                    } else {
                        LogAdapter.verbose("SearchResultView", "thumbDrawable != null");
                        drawable = bookPicThubnail;
                    }

                    // The matrix is computed from the chosen drawable and the target image view
                    // before the drawable is set.
                    vh.thumbnailView.thumbnailPic.setImageMatrix(getImageMatrixDrawable(drawable, vh.thumbnailView.thumbnailPic));
                    vh.thumbnailView.setImageDrawable(drawable);

                    if (shouldUpdateDLProgress) {
                        if ((this.mViewSettingsConfig == 0) || (this.mViewSettingsConfig == 1)) {

                            // Only downloading state 2 reads a percentage from
                            // DownloadProgressCache, keyed by primary key; every other state shows
                            // progress 0.
                            int downloadingState = getBookDownloadingState(book);
                            int progress = 0;
                            if (downloadingState == 2) {
                                progress = DownloadProgressCache.getProgress(book.getPrimaryKey());
                            }

                            vh.thumbnailView.setDownloadVisibilty(downloadingState, progress, book.getBook_state());
                        }
                    } else {
                        // With progress turned off, the download indicator is reset to state 0.
                        vh.thumbnailView.setDownloadVisibilty(0, 0, book.getBook_state());
                    }
                }
            }
        }
    }


    @Override
    public void updateViewAsync(final ViewHolder vh, final Object item, final boolean isSelected) {
        // item must be a non-null Book, because it is cast and read here before vh is checked.
        LogAdapter.verbose("SearchResultView", "updateViewAsync()\n viewholder : " + vh + "\n book.title : " + ((Book) item).getTitle() + "\n book.primarykey : " + ((Book) item).getPrimaryKey());

        if (vh == null) {
            return;
        }

        BookViewBitmapAsyncObject task = getBookTask(vh, item, isSelected);

        // Each call starts a new task; results are written into the holder passed in only if it
        // still shows the same book when the task finishes.
        new SearchUpdateViewAsyncTask().execute(new BookViewBitmapAsyncObject[] { task });
    }

    public SearchResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeFromContext(context);
    }

    public class SearchUpdateViewAsyncTask extends UpdateViewAsyncTask {
        public final String logTag3 = SearchUpdateViewAsyncTask.class.getSimpleName();

        /**
         * The result object is the BookViewBitmapAsyncObject carrying holder, book, loaded
         * thumbnail and cache key.
         */
        @Override public final void onPostExecute2(Object objectResult) {
            BookViewBitmapAsyncObject bookAndViewHolderObject = (BookViewBitmapAsyncObject) objectResult;

            handleResult(bookAndViewHolderObject);
        }

        @Override public final void handleResult(BookViewBitmapAsyncObject result) {
            LogAdapter.verbose(logTag3, "onPostExecute()");
            // Nothing is updated, and only a log line is written, unless holder, thumbnail view,
            // loaded thumbnail and image view are all present.
            if ((result != null) && (result.holder != null) && (result.holder.thumbnailView != null)) {
                if (result.thumbnail != null) {
                    if ((result.holder.thumbnailView.thumbnailPic != null)) {
                        StringBuilder builder = new StringBuilder(" result.vh : ").append(result.holder)
                                .append(" result.book.title : ").append(result.book.getTitle())
                                .append(" result.book.primarykey : ").append(result.book.getPrimaryKey())
                                .append(" result.mLoadedListGridIconId : ");
                        LogUtil2.logAppended(result.bookCacheKey, logTag3, builder);

                        // The thumbnail is cached before the staleness check, so a load that
                        // finished for a recycled row still serves the next bind of that book.
                        if (thumbnailCache != null) {
                            thumbnailCache.put(result.bookCacheKey, result.thumbnail);
                            LogAdapter.verbose(logTag3, "sSearchResultThumbnailCache.put(" + result.bookCacheKey + ")");
                            LogAdapter.verbose(logTag3, "sSearchResultThumbnailCache.size() : " + thumbnailCache.size());
                        }

                        // If the holder has since been rebound to another book, its row is left
                        // alone; a holder with no book yet is filled.
                        if (result.holder.book != null
                                && result.holder.book.getPrimaryKey() != result.book.getPrimaryKey()) {
                            return;
                        }

                        result.holder.thumbnailView.thumbnailPic.setImageMatrix(getImageMatrixDrawable(result.thumbnail, result.holder.thumbnailView.thumbnailPic));
                        result.holder.thumbnailView.setImageDrawable(result.thumbnail);
                        LogAdapter.verbose(logTag3, "setting title : " + result.book.getTitle());
                        // Title, author line and type label are rewritten from the loaded book and
                        // highlighted with the current searchKey.
                        result.holder.titleLabel.setText(result.book.getTitle());
                        changeTextInView(result.holder.titleLabel);

                        // Magazines show the publisher in the author line.
                        if ("magazine".equals(result.book.getBookType())) {
                            result.holder.authorLabel.setText(result.book.getPublisher());
                        } else {
                            result.holder.authorLabel.setText(result.book.getAuthor());
                        }
                        changeTextInView(result.holder.authorLabel);

                        String bookType = getBookTypeDisplayName(result.book.getBookType());
                        result.holder.extraText.setText(bookType);

                        updateBookStatus(SearchResultView.this, result.holder, result.book);
                        return;
                    }
                }
            }
            LogAdapter.verbose(logTag3, "result was null. return");
        }
    }

    /**
     * Builds and binds search-result rows from the cursor; each row view carries its ViewHolder as
     * its tag.
     */
    public class SearchResultCursorAdapter extends BookShelfViewCursorAdapter {
        public final String logTag2 = SearchResultCursorAdapter.class.getSimpleName();

        public SearchResultCursorAdapter(Context context, Cursor c) {
            super(context, c);
        }

        /**
         * Inflates a list row and collects its child views into a new ViewHolder. The touch
         * listeners are created here but get their book id and position in bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LogAdapter.verbose(logTag2, "newView()\n context : " + context + "\n cursor : " + cursor + "\n parent : " + parent);
            ViewHolder viewHolder = null;
            View newView = null;

            try {
                viewHolder = new ViewHolder();

                newView = View.inflate(context, LayoutIds.hybrid_bookshelf_listview_item, null);

                viewHolder.titleLabel = (TextView) newView.findViewById(ViewIds.label_title);
                viewHolder.authorLabel = (TextView) newView.findViewById(ViewIds.label_author);
                viewHolder.extraText = (TextView) newView.findViewById(ViewIds.textview_line3);

                viewHolder.infoImage = (ImageView) newView.findViewById(ViewIds.imageview_info);
                viewHolder.infoTouchListener = new PressedStateViewTouchListener();

                viewHolder.readingPeriodLayout = (LinearLayout) newView.findViewById(ViewIds.item_layout_reading_period);
                viewHolder.timerIcon = (ImageView) newView.findViewById(ViewIds.timer_icon);
                viewHolder.periodText = (TextView) newView.findViewById(ViewIds.period_text);

                viewHolder.textContainer = (ViewGroup) newView.findViewById(ViewIds.linearlayout_text);
                viewHolder.textTouchListener = new PressedStateViewTouchListener();

                applyListConfigurations(newView);

                // The holder is tagged on the row before the thumbnail lookup, so the row still
                // carries its holder even if that lookup throws.
                newView.setTag(viewHolder);
                // Held weakly, so the holder does not keep the row view alive by itself.
                viewHolder.itemViewRef = new WeakReference<View>(newView);

                viewHolder.thumbnailView = (RotateAnimationView) newView.findViewById(ViewIds.downloading_thumb_image);

                // set the rotatable view on tag so that it can be accessed later for updating status
                viewHolder.thumbnailView.setTag(viewHolder);

                // initialize the thumbnail bitmap as NULL
                viewHolder.thumbnailView.setImageDrawable(null);
            } catch (Exception e) {
                // Any exception is logged, and the partly built row is returned, or an empty View
                // if inflation failed.
                LogAdapter.error(logTag2, "Exception in newView", e);
            } catch (OutOfMemoryError e) {
                // On out-of-memory, memory is collected twice with a short pause between, then the
                // method retries. The retry's result is returned by this call.
                System.gc();

                try {
                    Thread.sleep(100);
                } catch (Exception e2) {
                /* ignore */
                }

                System.gc();

                // Retries by calling newView again; a further OutOfMemoryError takes this same
                // path.
                newView = newView(context, cursor, parent);

                LogAdapter.error(logTag2, " newView outofmemory", e);
            }

            // Guarantees a non-null view for the adapter; this plain View has no ViewHolder tag.
            if (newView == null) {
                newView = new View(context);
            }

            LogAdapter.verbose(logTag2, "newView() end. viewHolder is : " + (ViewHolder) newView.getTag());
            return newView;
        }

        /**
         * Fills a row from the cursor's current position: selection border, status icons, download
         * badges, highlighted texts and touch listeners, then the thumbnail from the cache or
         * through updateViewAsync. An OutOfMemoryError leads to two collections and a recursive
         * retry. Any other exception is logged, and the row keeps whatever was set before it.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            LogAdapter.verbose(logTag2, "bindView()\n viewHolder : " + (ViewHolder) view.getTag() + "\n context : " + context + "\n cursor : " + cursor);

            try {
                try {
                    int position = cursor.getPosition();

                    LogAdapter.verbose(logTag2, " position : " + position + " cursor count : " + cursor.getCount());

                    ViewHolder viewHolder = (ViewHolder) view.getTag();

                    // The row's view id is its cursor position.
                    view.setId(position);
                    Boolean isSelected = false;
                    Book book = null;
                    Cursor bookCursor = cursor;

                    // A closed cursor leaves the row untouched.
                    if (bookCursor.isClosed()) {
                        return;
                    }

                    int idIndex = bookCursor.getColumnIndex(BaseColumns._ID);

                    // When the cursor has no _ID column, column 0 is read instead.
                    idIndex = (idIndex < 0) ? 0 : idIndex;

                    // This id is both the thumbnail cache key and the book id given to the touch
                    // listeners.
                    int id = bookCursor.getInt(idIndex);

                    book = Book.getBookForListGrid(bookCursor);
                    // A row counts as selected when the book's primary key is in the multi-select
                    // set, and selection is drawn as a border.
                    if (SearchResultView.this.getMultiSelectedItemsSet().contains(book.getPrimaryKey())) {
                        isSelected = true;
                        LogAdapter.verbose(logTag2, "bindView() " + book.getTitle() + "  isSelected: " + isSelected);
                        updateBorderSelection(viewHolder, true);
                    } else {
                        updateBorderSelection(viewHolder, false);
                    }
                    // Set before any async load, so SearchUpdateViewAsyncTask can tell whether the
                    // holder was rebound in the meantime.
                    viewHolder.book = book;

                    updateBookStatus(SearchResultView.this, viewHolder, book);

                    if (viewHolder.thumbnailView != null) {
                        // Clears the image a recycled row may still show until the cached or
                        // loaded thumbnail arrives.
                        viewHolder.thumbnailView.setImageDrawable(null);
                        int downloadingState = getBookDownloadingState(book);
                        int progress = 0;

                        if (downloadingState == 2) {
                            progress = DownloadProgressCache.getProgress(book.getPrimaryKey());
                        }
                        viewHolder.thumbnailView.setDownloadVisibilty(downloadingState, progress, book.getBook_state());
                        // The expired badge follows the book state, and the sample badge follows
                        // the accrual method.
                        viewHolder.thumbnailView.setExpiredBadgeVisibility("expired".equals(book.getBook_state()));
                        viewHolder.thumbnailView.setSampleBadgeVisibility("sample".equals(book.getAccrual_method()));
                    }

                    viewHolder.titleLabel.setText(book.getTitle());
                    changeTextInView(viewHolder.titleLabel);

                    if ("magazine".equals(book.getBookType())) {
                        viewHolder.authorLabel.setText(book.getPublisher());
                        changeTextInView(viewHolder.authorLabel);
                    } else {
                        viewHolder.authorLabel.setText(book.getAuthor());
                        changeTextInView(viewHolder.authorLabel);
                    }

                    String bookType = getBookTypeDisplayName(book.getBookType());
                    viewHolder.extraText.setText(bookType);

                    if (viewHolder.infoImage != null) {
                        viewHolder.infoTouchListener.bookId = id;
                        viewHolder.infoTouchListener.position = position;
                        // Only the info icon's listener is marked clicked; both listeners allow
                        // long press.
                        viewHolder.infoTouchListener.clicked = true;
                        viewHolder.infoTouchListener.longPressEnabled = true;
                        viewHolder.infoImage.setOnTouchListener(viewHolder.infoTouchListener);
                    }

                    if (viewHolder.textContainer != null) {
                        viewHolder.textTouchListener.bookId = id;
                        viewHolder.textTouchListener.position = position;
                        viewHolder.textTouchListener.longPressEnabled = true;
                        viewHolder.textContainer.setOnTouchListener(viewHolder.textTouchListener);
                    }

                    Drawable cachedThumbnail = null;
                    if (SearchResultView.thumbnailCache != null) {
                        LogAdapter.verbose(logTag2, "sSearchResultThumbnailCache != null");
                        LogAdapter.verbose(logTag2, "sSearchResultThumbnailCache.get(" + id + ")");
                        LogAdapter.verbose(logTag2, "sSearchResultThumbnailCache.size() : " + thumbnailCache.size());
                        // Looked up by the _ID value, so a hit needs the async task to have stored
                        // its thumbnail under that same value as bookCacheKey.
                        cachedThumbnail = (Drawable) thumbnailCache.get(id);
                    } else {
                        LogAdapter.verbose(logTag2, "sSearchResultThumbnailCache == null");
                    }

                    // A cache hit is shown at once; a miss, or a row without a thumbnail view,
                    // starts an async load instead.
                    if ((viewHolder.thumbnailView != null) && (cachedThumbnail != null)) {
                        LogAdapter.verbose(logTag2, "cachedThumbnail != null for " + book.getTitle());
                        viewHolder.thumbnailView.thumbnailPic.setImageMatrix(getImageMatrixDrawable(cachedThumbnail));
                        viewHolder.thumbnailView.setImageDrawable(cachedThumbnail);
                    } else {
                        if (viewHolder.thumbnailView == null) {
                            LogAdapter.verbose(logTag2, "vh.mDownloadingView == null");
                        }

                        if (cachedThumbnail == null) {
                            LogAdapter.verbose(logTag2, "cachedThumbnail == null for " + book.getTitle());
                        }
                        updateViewAsync(viewHolder, book, isSelected);
                    }
                } catch (Exception e) {
                    LogAdapter.error(logTag2, "Exception in Bindview:", e);
                }
            } catch (OutOfMemoryError e) {
                System.gc();

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    LogAdapter.error(logTag2, "Thread Sleep Interrupted", e1);
                }

                System.gc();

                bindView(view, context, cursor);

                LogAdapter.error(logTag2, "bindView outofmemory", e);
            }
        }
    }

}
