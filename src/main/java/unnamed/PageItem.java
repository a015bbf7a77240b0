/*
 * A page read from the image file its path names. The size comes from the file's header.
 * requestImage gives a job that decodes a screen-size bitmap, and requestLargeImage a job that
 * opens a region decoder for tiles. The download flags are only stored here, for other code to set
 * and read.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import java.io.File;
import java.io.IOException;

/**
 * A page stored as an image file at its path. It counts as downloaded from the start when the file
 * exists.
 */
public class PageItem extends MediaItem {

	private final File file;
	private final LoadOptions options;
	private volatile boolean downloaded;
	private volatile boolean downloadFailed;
	private int width;
	private int height;

	public PageItem(long setId, ItemPath path, String name, LoadOptions options) {
		super(path);
		this.file = new File(path.toString());
		this.options = options;
		this.downloaded = file.exists();
	}

	/**
	 * The file's name: the id that download callbacks carry.
	 */
	public String getFileId() {
		return file.getName();
	}

	@Override
	public String getId() {
		return getPath().toString();
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public boolean isDownloadFailed() {
		return downloadFailed;
	}

	public void setDownloadFailed(boolean downloadFailed) {
		this.downloadFailed = downloadFailed;
	}

	@Override
	public int getWidth() {
		readSize();
		return width;
	}

	@Override
	public int getHeight() {
		readSize();
		return height;
	}

	// The size is read once the file is there; a page downloaded later gets it then.
	private synchronized void readSize() {
		// A missing or unreadable file gives outWidth -1, kept as 0, so the next call tries again.
		if (width <= 0) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), bounds);
			width = Math.max(0, bounds.outWidth);
			height = Math.max(0, bounds.outHeight);
		}
	}

	@Override
	public int getSupportedOperations() {
		// Claims the full-image operation, which is what leads to requestLargeImage being called.
		return 0x40;
	}

	/**
	 * Decodes the file down to the screen-nail size; the job gives null when it can't be decoded.
	 */
	@Override
	public DecodePool.Job requestImage(int type, boolean nearCurrent) {
		return jc -> {
			int longest = Math.max(getWidth(), getHeight());
			int target = options.getScreenNailSize();
			BitmapFactory.Options decode = new BitmapFactory.Options();
			decode.inSampleSize = 1;
			// Halves while the next sample still stays at or above the target. E.g. longest 4000,
			// target 1920: 2000 >= 1920 gives 2, and 1000 stops.
			while (longest / (decode.inSampleSize * 2) >= target) {
				decode.inSampleSize *= 2;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), decode);
			// A missing file decodes to null; a job cancelled meanwhile gives null as well.
			if (bitmap == null || jc.isCancelled()) {
				return null;
			}
			float scale = (float) target / Math.max(bitmap.getWidth(), bitmap.getHeight());
			// A bitmap no larger than the target is returned as it is, never scaled up.
			if (scale >= 1) {
				return bitmap;
			}
			// In the example the 2000-pixel decode scales by 0.96 to 1920. max(1, ...) keeps each
			// side at least one pixel.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			// The sampled bitmap is freed once the scaled copy exists.
			bitmap.recycle();
			return scaled;
		};
	}

	@Override
	public DecodePool.Job requestLargeImage(boolean nearCurrent) {
		return jc -> {
			try {
				return BitmapRegionDecoder.newInstance(file.getPath(), false);
			} catch (IOException e) {
				// A file that can't be opened gives null instead of an exception.
				return null;
			}
		};
	}
}
