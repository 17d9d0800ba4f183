package app.library;

import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

import java.util.Set;

/**
 * Fetches the books of a series (task 25 by title id); SeriesFetchRequest stores them as
 * unpurchased series books. A series recorded as completed is fetched again only when forced.
 */
public final class SeriesFetcher {

    private SeriesFetcher() {
    }

    public static void fetchSeriesDetailedData(String titleId, int type, boolean force, FetchCallback callback) {
        // Null or empty id: returns without calling back.
        if (titleId == null || titleId.isEmpty()) {
            return;
        }
        Set<String> completed = AppPreferencesIf.getInstance().getStringSetValue("completed_series_title_ids");
        // A completed series reports success at once unless forced, and no task is queued.
        if (!force && completed != null && completed.contains(titleId)) {
            if (callback != null) {
                callback.onFetchCompleteResult(true);
            }
            return;
        }
        // The series' last fetch time, which BookUtils.cleanupSeriesBooks resets.
        AppPreferencesIf.getInstance().setLongValue(titleId, System.currentTimeMillis());
        // From here on the callback belongs to SeriesFetchRequest; this method does not call it
        // again.
        ExternalTask task = new ExternalTask(25);
        task.setObj(new SeriesFetchRequest(titleId, type, callback, new boolean[]{true}));
        ExternalTaskScheduler.getInstance().addTask(task);
    }

    public static void fetch(String titleId, int type, boolean force, FetchCallback callback) {
        fetchSeriesDetailedData(titleId, type, force, callback);
    }
}
