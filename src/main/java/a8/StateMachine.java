package a8;

/**
 * Holds the current state and the one requested next. init makes its state current at once, so
 * getCurrentState is never null after it, but does not enter it. setState only records the
 * request; applySetState leaves the current state, if it was entered, and enters the requested
 * one, so the owner decides on which thread and at which moment a change takes effect. A state
 * may request another from its enter; the owner's next applySetState then moves on to it.
 */
public class StateMachine {
    private BaseState mCurrentState;
    private BaseState mNextState;
    private boolean bCurrentEntered;

    /**
     * Starts over with entry as the current state, not yet entered, and as the requested one.
     */
    public void init(BaseState entry) {
        synchronized (this) {
            mCurrentState = entry;
            mNextState = entry;
            bCurrentEntered = false;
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
        boolean leave;
        synchronized (this) {
            next = mNextState;
            if (next == null) {
                return;
            }
            mNextState = null;
            previous = mCurrentState;
            leave = previous != null && bCurrentEntered;
            mCurrentState = next;
            bCurrentEntered = true;
        }
        if (leave) {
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
