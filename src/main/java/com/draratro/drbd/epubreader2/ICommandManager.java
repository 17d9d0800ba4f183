package com.draratro.drbd.epubreader2;

/**
 * Runs the page view's commands one after another. A move command holds the queue until the
 * page it asked for is reported through onCompleted; an immediate command frees it as soon as it
 * has run.
 */
public interface ICommandManager {

    /**
     * The command gets the manager so it can hand control back through setState or onCompleted.
     */
    interface ICommand {
        void execute(ICommandManager commandManager);
    }

    /**
     * A command that moves the page; it is done when the page change is reported.
     */
    interface IMoveCommand extends ICommand {
        /**
         * pageInfo is the page the move reached; the queue stays held until this is called.
         */
        void onCompleted(ICommandManager commandManager, IEpubPageInfo pageInfo);
    }

    /**
     * A move to a place away from the current page.
     */
    interface IJumpCommand extends IMoveCommand {
    }

    /**
     * A command that is done once it has run.
     */
    interface ICommandImmediately extends ICommand {
    }

    /**
     * True when a command of this class waits in the queue.
     */
    boolean has(Class<? extends ICommand> commandClass);

    /**
     * Ends the running move command and runs the next one.
     */
    void onCompleted(IEpubPageInfo pageInfo);

    /**
     * Queues the command; it runs once no earlier command still holds the queue.
     */
    void post(ICommand command);

    /**
     * kIdle lets the next command run; kBusy holds the queue.
     */
    void setState(int state);
}
