package support;

import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps track of the reader's heavy objects (packages, page data, textures, bitmaps, players) for
 * leak checks: each registered object is held weakly, so tracking never keeps one alive, and
 * entries whose object is gone are dropped as new ones come in. The application sets the
 * application and the set the entries go into.
 */
public class ObjectMonitor {
    public Application application;
    public Set<Object> objects;

    public void register(Object object) {
        // Nothing is tracked until the set is assigned; null objects are ignored.
        if (object == null || objects == null) {
            return;
        }
        // Locks on the set itself, so other code iterating it has to hold the same lock.
        synchronized (objects) {
            for (Iterator<Object> it = objects.iterator(); it.hasNext(); ) {
                Object entry = it.next();
                // Only cleared references are removed; entries of any other type stay.
                if (entry instanceof WeakReference && ((WeakReference<?>) entry).get() == null) {
                    it.remove();
                }
            }
            // Each call adds a new WeakReference, so registering one object twice gives two
            // entries.
            objects.add(new WeakReference<>(object));
        }
    }

    public void track(Object object) {
        register(object);
    }
}
