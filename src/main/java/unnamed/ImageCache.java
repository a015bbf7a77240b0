/*
 * Holds the current page's screen nail, full-image size and region decoder under the object lock.
 * setScreenNail drops the decoder, so a decoder set after it must belong to the same page.
 * getLevelCount and getTile serve the view's tile drawing.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

/**
 * The current page for the view: its screen nail and, once decoded, its full image's region
 * decoder, from which tiles are cut.
 */
public class ImageCache {

	private ScreenNail screenNail;
	private BitmapRegionDecoder regionDecoder;
	private int imageWidth;
	private int imageHeight;

	/**
	 * width and height are the full image's size. A region decoder set before belongs to the page
	 * that was shown then, so it is dropped.
	 */
	public synchronized void setScreenNail(ScreenNail screenNail, int width, int height) {
		this.screenNail = screenNail;
		this.regionDecoder = null;
		this.imageWidth = width;
		this.imageHeight = height;
	}

	public synchronized void setRegionDecoder(BitmapRegionDecoder regionDecoder) {
		this.regionDecoder = regionDecoder;
	}

	/**
	 * How many halvings lead from the full image down to the screen nail; 0 without a decoder.
	 */
	public synchronized int getLevelCount() {
		// The width check keeps the loop below from spinning, since 0 shifted left stays 0.
		if (regionDecoder == null || screenNail == null || screenNail.getWidth() <= 0) {
			return 0;
		}
		int levels = 0;
		// E.g. a nail 960 wide and an image 3000 wide: 960 and 1920 are below 3000 and 3840 isn't,
		// so there are 2 levels.
		while ((screenNail.getWidth() << levels) < imageWidth) {
			levels++;
		}
		return levels;
	}

	/**
	 * Decodes the region at (x, y) of the full image, tileSize << level wide plus the border,
	 * sampled by 1 << level, into a bitmap of the pool when it has one.
	 */
	public Bitmap getTile(int level, int x, int y, int tileSize, int borderSize, TilePool pool) {
		BitmapRegionDecoder decoder;
		Rect region;
		// Only the field reads happen under the cache lock, so a slow decode doesn't hold up the
		// setters.
		synchronized (this) {
			decoder = regionDecoder;
			// E.g. tile 256, border 1, level 2: a 1028-pixel square of the image, which samples
			// down to 257.
			int size = (tileSize + borderSize) << level;
			region = new Rect(x, y, x + size, y + size);
			// intersect clips the region to the image and is false when the two don't meet, e.g.
			// for a tile past the right edge.
			if (decoder == null || !region.intersect(0, 0, imageWidth, imageHeight)) {
				return null;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1 << level;
		// A bitmap given as inBitmap must be mutable, so tiles are made mutable for the pool to
		// reuse.
		options.inMutable = true;
		options.inBitmap = pool == null ? null : pool.get();
		// The decoder's own lock keeps the recycled check and the decode together.
		synchronized (decoder) {
			return decoder.isRecycled() ? null : decoder.decodeRegion(region, options);
		}
	}

	public synchronized int getImageWidth() {
		return imageWidth;
	}

	public synchronized int getImageHeight() {
		return imageHeight;
	}

	public synchronized void clear() {
		screenNail = null;
		regionDecoder = null;
		imageWidth = 0;
		imageHeight = 0;
	}
}
