package com.draratro.drbd.epubreader2;

import java.util.Stack;

/**
 * A stack of the CFIs the reader jumped away from.
 */
public class HistoryManager implements IHistoryManager {
    /**
     * IHistoryManager is Serializable and kept in saved state; a fixed id keeps that state
     * readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final Stack<String> mHistory = new Stack<>();

    private HistoryManager() {
    }

    public static IHistoryManager newInstance() {
        return new HistoryManager();
    }

    @Override
    public synchronized boolean isEmpty() {
        return mHistory.isEmpty();
    }

    @Override
    public synchronized String pop() {
        // Throws EmptyStackException on an empty history, so check isEmpty first.
        return mHistory.pop();
    }

    @Override
    public synchronized void push(String cfi) {
        mHistory.push(cfi);
    }
}
