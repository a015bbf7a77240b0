/*
 * An ad page that reports the display's size as its own, so it fills the viewer. Its image job
 * asks the AdSource for a creative of that size.
 */
package unnamed;

import android.util.DisplayMetrics;

import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

/**
 * An ad page among the pages, sized to the viewer's display.
 */
public class AdItem extends MediaItem {

	private final AdSource adSource;
	private final int width;
	private final int height;

	public AdItem(PhotoViewer viewer, ItemPath path, PhotoDataAdapter adapter, AdSource adSource) {
		super(path);
		this.adSource = adSource;
		// The size is fixed when the item is built, as the fields are final.
		DisplayMetrics metrics = viewer.getResources().getDisplayMetrics();
		this.width = metrics.widthPixels;
		this.height = metrics.heightPixels;
	}

	@Override
	public String getId() {
		return getPath().toString();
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
	public DecodePool.Job requestImage(int type, boolean nearCurrent) {
		// type and nearCurrent are not read; every request gives the same job.
		return jc -> adSource.getCreative(width, height);
	}
}
