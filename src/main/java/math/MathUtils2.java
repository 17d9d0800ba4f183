package math;

/**
 * Linear interpolation as the renderers call it: base + (goal - start) * t, where base is the value
 * the move starts from (callers pass start for it), and the offset that puts a point on a view edge.
 */
public final class MathUtils2 {
	private MathUtils2() {
	}

	public static float interpolate(float goal, float start, float t, float base) {
		// Example: goal 10, start 4, t 0.5, base 4 give 4 + 6 * 0.5 = 7; t 0 gives base.
		return base + (goal - start) * t;
	}

	public static float lerp(float goal, float start, float t, float base) {
		return base + (goal - start) * t;
	}

	/**
	 * The offset at which finger + (edge - offset) / scale equals edge, for unit = 1:
	 * fingerScaled + edge * (unit - scale), where fingerScaled is finger * scale.
	 */
	public static float fitOffset(int unit, float scale, int edge, float fingerScaled) {
		// Example: unit 1, scale 2, edge 100, fingerScaled 60 give 60 + 100 * (1 - 2) = -40.
		return fingerScaled + edge * (unit - scale);
	}
}
