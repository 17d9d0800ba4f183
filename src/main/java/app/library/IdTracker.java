/*
 * Serialises work per id through one shared set. addId blocks while the same id is still present,
 * and removeIds removes ids and wakes every waiter, so two holders of one id never overlap. The
 * string passed first to each method only labels the log lines. All access to the set happens
 * under the single lock.
 */
package app.library;

import android.text.TextUtils;

import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.HashSet;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class IdTracker {
    public static final IdTracker INSTANCE;
    public ReentrantLock lock;
    public Condition condition;
    public HashSet ids;

    static {
        // The singleton builds its lock, the condition and the set once, before INSTANCE is
        // published.
        IdTracker idTracker = new IdTracker();
        idTracker.lock = new ReentrantLock();
        idTracker.condition = idTracker.lock.newCondition();
        idTracker.ids = new HashSet();
        INSTANCE = idTracker;
    }

    /**
     * A null or empty id returns at once without locking or adding.
     */
    public final void addId(String str, String str2) {
        HashSet hashSet = this.ids;
        ReentrantLock reentrantLock = this.lock;
        if (!TextUtils.isEmpty(str2)) {
            reentrantLock.lock();
            try {
                // Loops rather than waiting once, because signalAll wakes every waiter. Each one
                // must recheck that its own id is gone.
                while (hashSet.contains(str2)) {
                    LogAdapter.verbose("w0", "[" + str + "] add: waiting for removal of id: " + str2);
                    this.condition.await();
                }
                if (hashSet.contains(str2)) {
                    LogAdapter.verbose("w0", "[" + str + "] add: set already contains id: " + str2);
                }
                LogAdapter.verbose("w0", "[" + str + "] add: adding id: " + str2);
                hashSet.add(str2);
            } catch (InterruptedException ex) {
                // If the wait is interrupted, the id is not added and the method returns normally.
                // The caller cannot tell this from success.
                LogAdapter.error("w0", "[" + str + "] add: InterruptedException", ex);
            } finally {
                reentrantLock.unlock();
            }
        }
    }

    /**
     * A null or empty array returns without locking or signalling. Empty entries are skipped, and
     * ids not in the set are only logged.
     */
    public final void removeIds(String str, String[] strArr) {
        ReentrantLock reentrantLock = this.lock;
        HashSet hashSet = this.ids;
        if (strArr != null && strArr.length > 0) {
            reentrantLock.lock();
            try {
                for (String str2 : strArr) {
                    if (!TextUtils.isEmpty(str2)) {
                        if (hashSet.contains(str2)) {
                            hashSet.remove(str2);
                            LogAdapter.verbose("w0", "[" + str + "] remove: removed id: " + str2 + "; " + hashSet.size() + " ids remaining");
                        } else {
                            LogAdapter.verbose("w0", "[" + str + "] remove: set does not contain id: " + str2 + "; " + hashSet.size() + " ids remaining");
                        }
                    }
                }
                // Waiters are woken even when nothing was removed. They then find their id still
                // present and wait again.
                this.condition.signalAll();
            } finally {
                reentrantLock.unlock();
            }
        }
    }
}
