package debug;

/**
 * Starts a text that callers append to: begin and newBuilder hold the given start as is;
 * startReport puts the report's title on its own line.
 */
public final class DebugReport {
	private DebugReport() {
	}

	public static StringBuilder begin(String start) {
		// A null start throws NullPointerException.
		return new StringBuilder(start);
	}

	public static StringBuilder newBuilder(String start) {
		return new StringBuilder(start);
	}

	public static StringBuilder startReport(String title) {
		// Only the title gets a line break. Callers add their own between later lines.
		return new StringBuilder(title).append('\n');
	}
}
