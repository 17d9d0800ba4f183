package app.resources;

/**
 * How a deauthorization starts: NONE goes ahead at once, SIGN_OUT asks the user first.
 */
public enum DialogType {
    NONE,
    SIGN_OUT
}
