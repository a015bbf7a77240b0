/*
 * Draws the model's current page in a fixed order of cases: nothing without a model or pages, a
 * mark for a failed page, tiles when the model has levels, and otherwise the screen nail fitted to
 * the view. Every notify call just redraws and doesn't read its arguments. Tile bitmaps go back to
 * the view's TilePool after drawing, so the next getTile can reuse them.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

/**
 * The view of the page viewer: draws the current page fitted to the view, from tiles of the full
 * image once its decoder is there, else from the screen nail.
 */
public class TileManager extends View {

	private static final int TILE_SIZE = 256;
	private static final int BORDER_SIZE = 1;
	private static final int FAILED_COLOR = Color.rgb(0xC0, 0x20, 0x20);

	/**
	 * A mutable holder that getImageSize fills in.
	 */
	public static class Size {
		public int width;
		public int height;
	}

	private final TilePool tilePool = new TilePool();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private PhotoViewer.Model model;

	public TileManager(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}

	public void setModel(PhotoViewer.Model model) {
		this.model = model;
		invalidate();
	}

	public void notifyImageChange(int offset) {
		invalidate();
	}

	public void notifyDataChange(int[] changes, int firstOffset, int lastOffset) {
		invalidate();
	}

	public void notifyDirectionChanged() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (model == null || model.isEmpty()) {
			return;
		}
		if (model.getLoadingState(0) == 2) {
			// A failed page: a plain mark in the middle of the view.
			paint.setColor(FAILED_COLOR);
			// side is a quarter of the shorter edge, so the mark spans half of it: 540 pixels
			// square on a 1080 x 1920 view.
			int side = Math.min(getWidth(), getHeight()) / 4;
			canvas.drawRect(getWidth() / 2 - side, getHeight() / 2 - side, getWidth() / 2 + side,
					getHeight() / 2 + side, paint);
			return;
		}
		if (model.getLevelCount() > 0) {
			drawTiles(canvas, model.getImageWidth(), model.getImageHeight());
			return;
		}
		ScreenNail screenNail = model.getCurrentScreenNail();
		if (screenNail != null && screenNail.getWidth() > 0 && screenNail.getHeight() > 0) {
			screenNail.draw(canvas, fit(screenNail.getWidth(), screenNail.getHeight()));
		}
	}

	private RectF fit(int width, int height) {
		// E.g. a 1000 x 3000 image in a 1080 x 1920 view takes min(1.08, 0.64) = 0.64, giving 640
		// x 1920 at left 220, top 0.
		float scale = Math.min((float) getWidth() / width, (float) getHeight() / height);
		float left = (getWidth() - width * scale) / 2;
		float top = (getHeight() - height * scale) / 2;
		return new RectF(left, top, left + width * scale, top + height * scale);
	}

	/**
	 * Draws the full image from tiles of the level whose sampling fits the view best.
	 */
	private void drawTiles(Canvas canvas, int imageWidth, int imageHeight) {
		RectF target = fit(imageWidth, imageHeight);
		float scale = target.width() / imageWidth;
		int level = 0;
		// Steps up while the next sampling, 2 << level, would still map a sampled pixel onto at
		// most one view pixel, capped at the last level. E.g. scale 0.3 gives 0.6 at level 0 and
		// then 1.2, so level 1.
		while (level < model.getLevelCount() - 1 && (2 << level) * scale <= 1) {
			level++;
		}
		// Each tile covers 256 << level image pixels, e.g. 512 at level 1.
		int step = TILE_SIZE << level;
		for (int y = 0; y < imageHeight; y += step) {
			for (int x = 0; x < imageWidth; x += step) {
				Bitmap tile = model.getTile(level, x, y, TILE_SIZE, BORDER_SIZE, tilePool);
				if (tile == null) {
					continue;
				}
				int right = Math.min(x + step, imageWidth);
				int bottom = Math.min(y + step, imageHeight);
				// The source leaves out the border and any part past the image edge, in sampled
				// pixels.
				Rect source = new Rect(0, 0, Math.min(tile.getWidth(), (right - x) >> level),
						Math.min(tile.getHeight(), (bottom - y) >> level));
				RectF destination = new RectF(target.left + x * scale, target.top + y * scale,
						target.left + right * scale, target.top + bottom * scale);
				canvas.drawBitmap(tile, source, destination, paint);
				tilePool.put(tile);
			}
		}
	}
}
