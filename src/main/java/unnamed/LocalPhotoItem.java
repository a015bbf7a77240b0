/*
 * Subclasses supply status, file size and timestamp on top of MediaItem's members.
 */
package unnamed;

/**
 * A photo of the device's own store, which may still be being written.
 */
public abstract class LocalPhotoItem extends MediaItem {

	protected LocalPhotoItem(ItemPath path) {
		super(path);
	}

	public abstract PhotoStatus getStatus();

	public abstract long getFileSize();

	public abstract long getTimestamp();
}
