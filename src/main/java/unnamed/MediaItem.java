/*
 * The base of every viewer item: a path, a data version and hooks for subclasses to override. The
 * defaults claim no operations and give no large image, no cached nail and no selection work.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An item of the viewer. Its data version changes on each invalidate, so decodes of older data are
 * dropped.
 */
public abstract class MediaItem {

	/**
	 * One counter serves all items, so no two versions anywhere are equal.
	 */
	private static final AtomicLong VERSIONS = new AtomicLong();

	private final ItemPath path;
	/**
	 * volatile, so a version set on one thread is seen on others.
	 */
	private volatile long dataVersion = VERSIONS.incrementAndGet();

	protected MediaItem(ItemPath path) {
		this.path = path;
	}

	public ItemPath getPath() {
		return path;
	}

	public abstract String getId();

	public abstract int getWidth();

	public abstract int getHeight();

	public long getDataVersion() {
		return dataVersion;
	}

	public void invalidate() {
		dataVersion = VERSIONS.incrementAndGet();
	}

	public int getSupportedOperations() {
		return 0;
	}

	public abstract DecodePool.Job requestImage(int type, boolean nearCurrent);

	/**
	 * Called only for items that support the full image (0x40).
	 */
	public DecodePool.Job requestLargeImage(boolean nearCurrent) {
		return null;
	}

	public ScreenNail getCachedScreenNail() {
		return null;
	}

	public void onSelected() {
	}
}
