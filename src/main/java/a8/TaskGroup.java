package a8;

import java.util.ArrayList;
import java.util.List;

/**
 * Fork and join: each task takes a token, and when every token has been signalled the listener
 * hears it once. reset re-arms all tokens for the next round.
 */
public abstract class TaskGroup {
    private final List<Token> mTokens = new ArrayList<>();
    private int mPending;
    private TaskJoinListener mListener;

    /**
     * A new token for one more task. Tokens are handed out only while no task of the current
     * round has signalled yet.
     */
    public Token getToken() throws TokenException {
        synchronized (this) {
            if (mPending != mTokens.size()) {
                throw new TokenException("tasks already under way: " + getStatus() + " of " + mTokens.size() + " pending");
            }
            Token token = new TokenSignal(this);
            mTokens.add(token);
            mPending++;
            return token;
        }
    }

    public void setNotificationListener(TaskJoinListener listener) {
        synchronized (this) {
            mListener = listener;
        }
    }

    /**
     * The number of tokens not signalled yet; 0 once the group has joined.
     */
    public int getStatus() {
        synchronized (this) {
            return mPending;
        }
    }

    public void reset() {
        synchronized (this) {
            for (Token token : mTokens) {
                token.clear();
            }
            mPending = mTokens.size();
        }
    }

    /**
     * Called with the group locked; true when this signal completed the round.
     */
    boolean onTokenSignaled() {
        mPending--;
        return mPending == 0;
    }

    void notifyJoined() {
        TaskJoinListener listener;
        synchronized (this) {
            listener = mListener;
        }
        if (listener != null) {
            listener.onAllTaskJoined();
        }
    }
}
