package app.library;

import com.draratro.drbd.mobile.reader.librarycode.externalif.taskReqObj;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

import java.util.Collection;

/**
 * Request of the series-books task (28): given the ids of the series the user has bought books
 * of, fetches the books of at most limit series and records the fetch time.
 */
public final class SeriesBookTask extends taskReqObj {
    public final long fetchTime;

    public SeriesBookTask(int limit, long fetchTime) {
        super(28, limit);
        this.fetchTime = fetchTime;
    }

    @Override
    public void onProcessComplete(Object response) {
        if (response instanceof Collection) {
            int count = 0;
            for (Object id : (Collection) response) {
                // A limit of zero or less means no cap.
                if (getLimit() > 0 && count >= getLimit()) {
                    break;
                }
                // Null ids are skipped and don't count towards the limit.
                if (id != null) {
                    SeriesFetcher.fetchSeriesDetailedData(id.toString(), 0, false, null);
                    count++;
                }
            }
        }
        // Stored even when the response is not a collection, so a failed response still counts as
        // a fetch at fetchTime.
        AppPreferencesIf.getInstance().setLongValue("last_seriesbook_fetch_date", fetchTime);
    }
}
