package a8;

/**
 * One state of a StateMachine: entered when it becomes current, left when another replaces it.
 */
public interface BaseState {
    void enter();

    void leave();
}
