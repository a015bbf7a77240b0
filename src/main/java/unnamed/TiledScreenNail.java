/*
 * A nail is built either from a decoded bitmap, which gets a Tile, or as a placeholder that has
 * only a page size. combine moves a decoded nail's bitmap and Tile into this one, so every holder
 * of this nail sees the image.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A decoded screen nail with its Tile, or a placeholder of a page's size that draws a plain colour
 * until it takes in a decoded one.
 */
public class TiledScreenNail implements ScreenNail {

	private static final Paint PLACEHOLDER_PAINT = new Paint();
	static {
		PLACEHOLDER_PAINT.setColor(Color.DKGRAY);
	}

	private Bitmap bitmap;
	private Tile tile;
	private int width;
	private int height;

	public TiledScreenNail(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.tile = new Tile(bitmap);
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
	}

	public TiledScreenNail(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Takes in the other nail's bitmap and returns this one; null for null.
	 */
	public ScreenNail combine(ScreenNail other) {
		if (other == null) {
			return null;
		}
		// other must be a TiledScreenNail; any other ScreenNail throws at the cast.
		TiledScreenNail decoded = (TiledScreenNail) other;
		// The old bitmap is freed unless it is the same one coming in.
		if (bitmap != null && bitmap != decoded.bitmap) {
			bitmap.recycle();
		}
		// Afterwards both nails share the bitmap and Tile, so recycling either one frees it for
		// both.
		bitmap = decoded.bitmap;
		tile = decoded.tile;
		width = decoded.width;
		height = decoded.height;
		return this;
	}

	public void updatePlaceholderSize(int width, int height) {
		// Only a placeholder takes a new size; a decoded nail keeps its bitmap's size.
		if (bitmap == null) {
			this.width = width;
			this.height = height;
		}
	}

	public Tile getTile() {
		return tile;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;
		tile = null;
	}

	/**
	 * Draws the bitmap once its tile is ready, else the placeholder colour.
	 */
	@Override
	public void draw(Canvas canvas, RectF target) {
		Tile ready = tile;
		if (ready != null && ready.isReady()) {
			canvas.drawBitmap(ready.getBitmap(), null, target, null);
		} else {
			canvas.drawRect(target, PLACEHOLDER_PAINT);
		}
	}
}
