/*
 * Static helpers for store notifications. fetchNotifications limits how often fetches run, using
 * the last fetch time from preferences and an interval from Firebase Remote Config. It then
 * schedules an external task that carries the start of the fetch window and an
 * UpdateCompleteListener. It also keeps the caller's handler in a static field, which
 * MessageSendTask uses later. The other methods format sizes, type codes and dates, and parse date
 * strings.
 */
package app.library;

import android.content.Context;
import android.os.Handler;

import app.resources.ResourceIds;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class NotificationFetcher {
    public static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    public static final SimpleDateFormat dayFormat =
            new SimpleDateFormat("yyyy.M.d", Locale.getDefault());
    public static Handler handler = null;

    public static void fetchNotifications(Handler handler) {

        NotificationFetcher.handler = handler;

        long nowDate = new Date().getTime();
        long lastnotFetchData = AppPreferencesIf.getInstance().getLongValue("lastNotificationFetchDate", 0L);
        boolean forceNotificationFetch = AppPreferencesIf.getInstance().getBoolValue("forceNotificationFetch", false);
        long fetchInterlval = FirebaseRemoteConfig.getInstance().getLong("notifyview_fetch_interval");
        LogAdapter.verbose("fetchNotifications", "FA config: notifyview_fetch_interval=" + fetchInterlval);
        // The remote interval is in minutes. A zero or negative value falls back to one day.
        long fetchIntervalInMilliSec = (fetchInterlval * 60000L /* msec. per a minute */);
        if (fetchIntervalInMilliSec <= 0L) {
            fetchIntervalInMilliSec = (24 * 60 * 60 * 1000L);
        }
        // A set forceNotificationFetch flag skips this check. For example, with a 60-minute
        // interval (3,600,000 ms) and a fetch 30 minutes ago, the call returns unless forced.
        if (!forceNotificationFetch && ((nowDate - lastnotFetchData) < fetchIntervalInMilliSec)) {
            LogAdapter.verbose("fetchNotifications", "skip store notification fetch. because time interval is less than " + fetchIntervalInMilliSec + " ms.");
            return;
        }

        // With no recorded fetch, the window starts 31 days back, but never earlier than the fixed
        // calendar bound below.
        if (lastnotFetchData == 0L) {
            lastnotFetchData = nowDate - (31 * 24 * 60 * 60 * 1000L);
            Calendar calendar = Calendar.getInstance();
            //月は0始まりなので1=Feb
            calendar.set(2018, 1, 21, 6, 0, 0);

            long boundDate = calendar.getTimeInMillis();
            if (lastnotFetchData < boundDate) {
                lastnotFetchData = boundDate;
            }
        }

        ExternalTask task = new ExternalTask(19);
        task.setValue(lastnotFetchData);
        task.setObj(new UpdateCompleteListener());

        ExternalTaskScheduler.getInstance().addTask(task);

        // The force flag is cleared once the task is queued, so it skips the interval check for
        // one fetch only.
        AppPreferencesIf.getInstance().setBoolValue("forceNotificationFetch", false);

    }

    public static String formatSize(Context context, double size) {
        String unit = context.getResources().getString(ResourceIds.hybrid_item_details_size_unit);
        DecimalFormat formatter = new DecimalFormat("#.##");
        // Divides bytes by 1,048,576 and keeps up to two decimals, so 1,572,864 bytes gives 1.5
        // followed by the unit string.
        return formatter.format(size / (1024.0 * 1024.0)) + unit;
    }

    public static String typeToString(int type) {
        switch (type) {
            case 0:
                return "general";
            case 1:
                return "newBook";
            case 2:
                return "point";
            case 3:
                return "sale";
            default:
                return "";
        }
    }

    /**
     * Formats epoch milliseconds in UTC with a literal Z suffix.
     */
    public static String formatIsoDate(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.s'Z'");
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        TimeZone tz = cal.getTimeZone();
        sdf.setTimeZone(tz);
        return sdf.format(date);
    }

    public static long parseDate(String date) {
        // Null, empty and unparsable strings all return 0.
        if (date == null || date.length() == 0) {
            return 0L;
        }

        SimpleDateFormat df;
        // Strings containing Z are parsed in UTC with a pattern that ends at the seconds, so the
        // trailing Z is ignored. Other strings must carry a zone offset such as +0900.
        if (date.contains("Z")) {
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            df.setTimeZone(TimeZone.getTimeZone("JST"));
        }
        try {
            Date good_date = df.parse(date);
            return good_date.getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }
}
