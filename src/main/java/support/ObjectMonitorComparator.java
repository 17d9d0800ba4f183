package support;

import java.util.Comparator;

/**
 * Orders monitored entries by identity, so each tracked object is one entry of the monitor's set.
 */
public class ObjectMonitorComparator implements Comparator<Object> {
    @Override
    public int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        // Distinct objects can share an identity hash; then the class name decides, and a
        // same-class collision compares equal.
        int byHash = Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
        if (byHash != 0) {
            return byHash;
        }
        return a.getClass().getName().compareTo(b.getClass().getName());
    }
}
