package a8;

/**
 * Raised when a token is asked for while the group's tasks are already under way.
 */
public class TokenException extends Exception {
    public TokenException(String message) {
        super(message);
    }
}
