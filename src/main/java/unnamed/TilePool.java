/*
 * A last-in, first-out stack of spare tile bitmaps: push and poll both work at the head, so the
 * bitmap returned last is reused first, and an empty pool gives null.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayDeque;

/**
 * Keeps the tile bitmaps that the view is done with, for the next getTile.
 */
public class TilePool {

	private final ArrayDeque<Bitmap> bitmaps = new ArrayDeque<Bitmap>();

	public synchronized void put(Bitmap bitmap) {
		bitmaps.push(bitmap);
	}

	/**
	 * A kept bitmap, or null when there is none.
	 */
	public synchronized Bitmap get() {
		return bitmaps.poll();
	}
}
