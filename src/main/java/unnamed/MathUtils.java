/*
 * Argument checks that throw at once, and an int clamp.
 */
package unnamed;

public class MathUtils {

	public static void assertTrue(boolean condition) {
		if (!condition) {
			throw new AssertionError();
		}
	}

	public static <T> T checkNotNull(T object) {
		if (object == null) {
			throw new NullPointerException();
		}
		return object;
	}

	/**
	 * Gives min when max < min, so an empty list clamps to 0.
	 */
	public static int clamp(int x, int min, int max) {
		// E.g. clamp(7, 0, 3) is 3, and clamp(5, 0, -1) is max(0, -1) = 0.
		return Math.max(min, Math.min(x, max));
	}
}
