/*
 * Carries the screen-nail size that PhotoViewer takes from the display's longer side.
 */
package unnamed;

/**
 * What the viewer hands every page for decoding.
 */
public class LoadOptions {

	private final int screenNailSize;

	public LoadOptions(int screenNailSize) {
		this.screenNailSize = screenNailSize;
	}

	/**
	 * The longest side of a screen nail.
	 */
	public int getScreenNailSize() {
		return screenNailSize;
	}
}
