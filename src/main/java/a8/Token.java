package a8;

/**
 * One task of a TaskGroup. The group joins once every one of its tokens is signalled.
 */
public abstract class Token {
    private final TaskGroup mGroup;
    private boolean bSignaled;

    Token(TaskGroup group) {
        mGroup = group;
    }

    public boolean isSignaled() {
        synchronized (mGroup) {
            return bSignaled;
        }
    }

    /**
     * Marks the task done. A second signal before the next reset counts once.
     */
    void setSignaled() {
        boolean joined;
        synchronized (mGroup) {
            if (bSignaled) {
                return;
            }
            bSignaled = true;
            joined = mGroup.onTokenSignaled();
        }
        if (joined) {
            mGroup.notifyJoined();
        }
    }

    void clear() {
        bSignaled = false;
    }
}
