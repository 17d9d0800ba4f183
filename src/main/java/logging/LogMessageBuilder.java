package logging;

/**
 * Joins the parts of a log message in order.
 */
public final class LogMessageBuilder {
	private LogMessageBuilder() {
	}

	public static StringBuilder builderOf(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			// A null part appends "null"; nothing is put between parts.
			sb.append(part);
		}
		return sb;
	}

	public static String build(String... parts) {
		return builderOf(parts).toString();
	}
}
