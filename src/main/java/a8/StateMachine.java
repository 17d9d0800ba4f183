package a8;

/**
 * Holds the current state and the one requested next. setState only records the request;
 * applySetState leaves the current state and enters the requested one, so the owner decides on
 * which thread and at which moment a change takes effect. A state may request another from its
 * enter; the owner's next applySetState then moves on to it.
 */
public class StateMachine {
    private BaseState mCurrentState;
    private BaseState mNextState;

    /**
     * Starts over with no current state and entry as the requested one.
     */
    public void init(BaseState entry) {
        synchronized (this) {
            mCurrentState = null;
            mNextState = entry;
        }
    }

    public void setState(BaseState state) {
        synchronized (this) {
            mNextState = state;
        }
    }

    /**
     * Makes the requested state current, if one is waiting: the current state is left, then the
     * new one entered. Does nothing when no change was requested.
     */
    public void applySetState() {
        BaseState previous;
        BaseState next;
        synchronized (this) {
            next = mNextState;
            if (next == null) {
                return;
            }
            mNextState = null;
            previous = mCurrentState;
            mCurrentState = next;
        }
        if (previous != null) {
            previous.leave();
        }
        next.enter();
    }

    public BaseState getCurrentState() {
        synchronized (this) {
            return mCurrentState;
        }
    }
}
