/*
 * Loads one bookshelf cell in the background. call() re-reads the cell's record from the database,
 * resolves its thumbnail and writes both into the BookViewBitmapAsyncObject it was given. The
 * shelf's fragment config picks the record kind: recommendation, RS item or library book. Its
 * view-settings config picks the path. A loaded object leaves the shelf's pending set and is
 * returned. A dirty object, a vanished record or any exception yields null.
 */
package app.library;

import android.graphics.drawable.Drawable;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItem;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItemDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Recommendation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.BookShelfView;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.LogUtil2;

import java.util.concurrent.Callable;

/**
 * BookShelf image loader
 */
public final class BookShelfImageLoader implements Callable {

    /**
     * Set this before call(); only element 0 is read. The cast comes before the try, so a wrong
     * array type throws ClassCastException out of call(), while a null or empty array is caught
     * and yields null.
     */
    public Object[] arguments;
    /**
     * Must be a BookShelfView.UpdateViewAsyncTask; its shelf supplies the lock, both configs, the
     * pending-task set and the thumbnail lookups.
     */
    public final BackgroundTask view;

    public BookShelfImageLoader(BackgroundTask view) {
        this.view = view;
    }

    @Override
    public final Object call() {
        // 10 is Process.THREAD_PRIORITY_BACKGROUND, so this work yields to foreground threads.
        android.os.Process.setThreadPriority(10);
        BackgroundTask view = this.view;
        Object[] arguments = this.arguments;
        BookShelfView.UpdateViewAsyncTask task = (BookShelfView.UpdateViewAsyncTask) view;
        BookShelfView.BookViewBitmapAsyncObject[] objects = (BookShelfView.BookViewBitmapAsyncObject[]) arguments;
        String tag = task.logTag;
        StringBuilder builder = new StringBuilder("doInBackground()\n mFragmentConfig : ")
                .append(task.getShelf().mFragmentConfig).append(" mViewSettingsConfig : ");
        LogUtil2.appendAndLog(task.getShelf().mViewSettingsConfig, tag, builder);
        // The whole load holds shelf.lock, so loaders for one shelf run one at a time;
        // mPendingBitmapTasks is only taken inside it, always in that order.
        synchronized (task.getShelf().lock) {
            try {
                BookShelfView.BookViewBitmapAsyncObject object = objects[0];
                // A dirty object leaves the pending set and gets null without any database read.
                if (object.dirty) {
                    synchronized (task.getShelf().mPendingBitmapTasks) {
                        task.getShelf().mPendingBitmapTasks.remove(object);
                    }
                    LogAdapter.verbose(task.logTag, "doInBackground() end A");
                    return null;
                }
                BookShelfView shelf = task.getShelf();
                int fragmentConfig = shelf.mFragmentConfig;
                // 100: recommendations, 101: free books, 102: new publications, others: library books
                if (fragmentConfig == 100) {
                    int viewConfig = shelf.mViewSettingsConfig;
                    // Only view configs 0 and 1 load recommendations; any other config returns the
                    // object unchanged at the end, still in the pending set.
                    if (viewConfig == 0 || viewConfig == 1) {
                        // Replaces the stale recommendation with the current row; null means the
                        // row is gone, and the object then stays pending.
                        Recommendation recommendationByKey = RecommendationDbOperation.getInstance()
                                .getRecommendationByKey("" + object.recommendation.getDbKey());
                        object.recommendation = recommendationByKey;
                        if (recommendationByKey == null) {
                            LogAdapter.verbose(task.logTag, "doInBackground() end B");
                            return null;
                        }
                        object.thumbnail = task.getShelf().getRecommendationThumbNailDrawable(recommendationByKey);
                        synchronized (task.getShelf().mPendingBitmapTasks) {
                            task.getShelf().mPendingBitmapTasks.remove(object);
                        }
                    }
                } else if (fragmentConfig != 102 && fragmentConfig != 101) {
                    int viewConfig = shelf.mViewSettingsConfig;
                    if (viewConfig != 0 && viewConfig != 1) {
                        // Configs 2 to 5 are group views: the group's thumbnail comes from the
                        // book whose key is the group's icon id. Configs above 5 or below 0 load
                        // nothing and return the object still pending.
                        if (viewConfig == 2 || viewConfig == 3 || viewConfig == 4 || viewConfig == 5) {
                            LogAdapter.verbose(task.logTag, "passing GROUP");
                            Book bookByPrimaryKey = BookDbOperation.getInstance()
                                    .getBookByPrimaryKey("" + object.group.getGroupIconId());
                            object.book = bookByPrimaryKey;
                            if (bookByPrimaryKey == null) {
                                LogAdapter.verbose(task.logTag, "doInBackground() end D");
                                return null;
                            }
                            Drawable groupThumbnailDrawable = task.getShelf().getGroupThumbnailDrawable(bookByPrimaryKey);
                            if (groupThumbnailDrawable == null) {
                                // -1 marks that no cached thumbnail exists; unlike the grid/list
                                // path, no default is substituted, so thumbnail stays null.
                                object.groupCacheKey = -1;
                            } else {
                                object.groupCacheKey = object.book.getPrimaryKey();
                            }
                            object.thumbnail = groupThumbnailDrawable;
                            synchronized (task.getShelf().mPendingBitmapTasks) {
                                task.getShelf().mPendingBitmapTasks.remove(object);
                            }
                        }
                    } else {
                        LogAdapter.verbose(task.logTag, "passing GRID or LIST");
                        // Re-reads the book by its own key so the fields set below come from the
                        // current row.
                        Book bookByPrimaryKey = BookDbOperation.getInstance()
                                .getBookByPrimaryKey("" + object.book.getPrimaryKey());
                        object.book = bookByPrimaryKey;
                        if (bookByPrimaryKey == null) {
                            LogAdapter.verbose(task.logTag, "doInBackground() end C");
                            return null;
                        }
                        // Calling equals on the literal makes a null book_state simply mean not
                        // new.
                        object.isNew = "new".equals(bookByPrimaryKey.getBook_state());
                        object.description = object.book.getEnhancedContent();
                        object.isContentOwnerUnlinked = object.book.isContentOwner_Unlinked();
                        object.isSdCard = task.getShelf().isShowSdIcon(object.book);
                        Drawable bookThumbnailDrawable = task.getShelf().getBookThumbnailDrawable(object.book);
                        if (bookThumbnailDrawable == null) {
                            // A missing thumbnail gets cache key -1 plus the default drawable, so
                            // the cell is never left blank.
                            object.bookCacheKey = -1;
                            bookThumbnailDrawable = DefaultThumbnails.getDrawable();
                        } else {
                            object.bookCacheKey = object.book.getPrimaryKey();
                        }
                        object.thumbnail = bookThumbnailDrawable;
                        synchronized (task.getShelf().mPendingBitmapTasks) {
                            task.getShelf().mPendingBitmapTasks.remove(object);
                        }
                    }
                } else {
                    // Fragment 101 reads the freebooks list and 102 newpublications through the
                    // same RSItem lookup; as above, only view configs 0 and 1 load anything.
                    int viewConfig = shelf.mViewSettingsConfig;
                    if (viewConfig == 0 || viewConfig == 1) {
                        String s = fragmentConfig == 101 ? "freebooks" : "newpublications";
                        RSItem rsItemById = RSItemDbOperation.getInstance().getRSItemById("" + object.rsItem.getDbKey(), s);
                        object.rsItem = rsItemById;
                        if (rsItemById == null) {
                            LogAdapter.verbose(task.logTag, "doInBackground() end B");
                            return null;
                        }
                        Drawable drawable = rsItemById.getDrawable(task.getShelf().mContext);
                        object.thumbnail = drawable == null ? DefaultThumbnails.getDrawable() : drawable;
                        synchronized (task.getShelf().mPendingBitmapTasks) {
                            task.getShelf().mPendingBitmapTasks.remove(object);
                        }
                    }
                }
                LogAdapter.verbose(task.logTag, "doInBackground() end E");
                return object;
            } catch (Exception e) {
                LogAdapter.error(task.logTag, "Exception in oInBackground(BookViewBitmapAsyncObject... bookHelperObjects):",
                        e);
                LogAdapter.verbose(task.logTag, "doInBackground() end F");
                return null;
            }
        }
    }
}
