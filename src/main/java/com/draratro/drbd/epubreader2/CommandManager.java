package com.draratro.drbd.epubreader2;

import java.util.LinkedList;
import java.util.Locale;

/**
 * A first-in first-out command queue. Commands run on the thread that posts them or that reports
 * the end of the one before; only one move command is under way at a time.
 */
public class CommandManager implements ICommandManager {
    public static final int kIdle = 0;
    public static final int kBusy = 1;

    private final LinkedList<ICommand> mQueue = new LinkedList<>();
    private ICommand mRunning;
    /**
     * kBusy while a command runs; a move command keeps it until onCompleted or setState(kIdle).
     */
    private int mState = kIdle;

    private CommandManager() {
    }

    public static ICommandManager newInstance() {
        return new CommandManager();
    }

    @Override
    public synchronized boolean has(Class<? extends ICommand> commandClass) {
        for (ICommand command : mQueue) {
            if (commandClass.isInstance(command)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCompleted(IEpubPageInfo pageInfo) {
        synchronized (this) {
            mRunning = null;
            mState = kIdle;
        }
        dispatch();
    }

    @Override
    public void post(ICommand command) {
        if (command == null) {
            return;
        }
        synchronized (this) {
            mQueue.add(command);
        }
        // Dispatched outside the lock, so a command may post from execute; while the queue is busy
        // the command is only queued.
        dispatch();
    }

    @Override
    public void setState(int state) {
        synchronized (this) {
            mState = state;
        }
        if (state == kIdle) {
            dispatch();
        }
    }

    /**
     * Runs queued commands while the queue is free: immediate ones one after another, up to and
     * including the next move command, which then holds the queue.
     */
    private void dispatch() {
        while (true) {
            ICommand command;
            synchronized (this) {
                // A command on another thread or a running move holds the queue; its end calls
                // dispatch again.
                if (mState != kIdle || mQueue.isEmpty()) {
                    return;
                }
                command = mQueue.removeFirst();
                mRunning = command;
                mState = kBusy;
            }
            // Runs without the lock so the command can call back into the manager.
            command.execute(this);
            synchronized (this) {
                if (command instanceof IMoveCommand) {
                    // A move command stays running after execute returns, until onCompleted.
                    return;
                }
                // Reset only if the command is still running; an onCompleted during execute may
                // already have freed the queue and run others.
                if (mRunning == command) {
                    mRunning = null;
                    mState = kIdle;
                }
            }
        }
    }

    @Override
    public synchronized String toString() {
        return String.format(Locale.US, "CommandManager[state:%d, running:%s, queued:%d]", mState, mRunning, mQueue.size());
    }
}
