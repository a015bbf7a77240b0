/*
 * Gives a fixed pages-per-ad count of 10 that nothing else varies.
 */
package unnamed;

public class AdSettings {

	public static int getPagesPerAd() {
		return 10;
	}
}
