package utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the reader activities that are alive: each registers on create and unregisters on
 * destroy. Held weakly, so a leaked registration does not pin an activity.
 */
public class ActivityTracker {

    /**
     * Created lazily in getInstance, under the class lock.
     */
    private static ActivityTracker instance = null;

    private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    private ActivityTracker() {
    }

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public synchronized void register(Activity activity) {
        // Removing first keeps one entry per activity when the same activity registers twice.
        unregister(activity);
        activities.add(new WeakReference<Activity>(activity));
    }

    /**
     * Drops the activity, and any entry whose activity is already gone.
     */
    public synchronized void unregister(Activity activity) {
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext()) {
            Activity a = it.next().get();
            // Matches by identity. Cleared references are pruned on every call, so dead entries
            // don't pile up.
            if (a == null || a == activity) {
                it.remove();
            }
        }
    }
}
