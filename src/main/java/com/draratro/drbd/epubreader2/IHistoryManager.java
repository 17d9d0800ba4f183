package com.draratro.drbd.epubreader2;

import java.io.Serializable;

/**
 * The positions the reader jumped away from, latest on top, for going back. It is kept across a
 * restart of the screen in its saved state.
 */
public interface IHistoryManager extends Serializable {
    /**
     * Check before pop, which throws when the history is empty.
     */
    boolean isEmpty();

    /**
     * The latest position, taken off; java.util.EmptyStackException when there is none.
     */
    String pop();

    void push(String cfi);
}
