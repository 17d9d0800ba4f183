package a8;

/**
 * A TaskGroup run round by round: each round joins once all its tokens have signalled, and the
 * next round starts with reset.
 */
public class TaskSequencer extends TaskGroup {
}
