package a8;

/**
 * The token a task holds to report that it is done.
 */
public class TokenSignal extends Token {

    TokenSignal(TaskGroup group) {
        super(group);
    }

    public void signal() {
        setSignaled();
    }
}
