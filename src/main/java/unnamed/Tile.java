/*
 * A bitmap with a flag that Queue sets on the main thread once prepareToDraw has run. The static
 * pause stops every queue at once.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayDeque;

/**
 * A screen nail's bitmap, readied for drawing off the draw path.
 */
public class Tile {

	private static volatile boolean paused;

	private final Bitmap bitmap;
	private volatile boolean ready;

	public Tile(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isReady() {
		return ready;
	}

	Bitmap getBitmap() {
		return bitmap;
	}

	public static void pauseAll() {
		paused = true;
	}

	public static void resumeAll() {
		paused = false;
	}

	/**
	 * Readies the queued tiles on the root's thread, in the order they came, then redraws the root.
	 */
	public static class Queue {

		private final View root;
		private final ArrayDeque<Tile> tiles = new ArrayDeque<Tile>();

		public Queue(View root) {
			this.root = root;
		}

		public synchronized void add(Tile tile) {
			tiles.add(tile);
			// One run is posted per add, but each run drains the queue, so later runs find it
			// empty and only redraw.
			root.post(this::readyQueued);
		}

		public synchronized void clear() {
			tiles.clear();
		}

		private void readyQueued() {
			// While paused, tiles stay queued and none of them turn ready.
			if (paused) {
				return;
			}
			Tile tile;
			while ((tile = poll()) != null) {
				// A recycled bitmap is skipped and stays not ready, so its nail keeps drawing the
				// placeholder.
				if (!tile.bitmap.isRecycled()) {
					tile.bitmap.prepareToDraw();
					tile.ready = true;
				}
			}
			root.invalidate();
		}

		private synchronized Tile poll() {
			return tiles.poll();
		}
	}
}
