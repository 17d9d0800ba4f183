package a8;

/**
 * Told once every token of a TaskGroup has been signalled.
 */
public abstract class TaskJoinListener {
    public abstract void onAllTaskJoined();
}
