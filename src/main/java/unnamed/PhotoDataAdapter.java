/*
 * Supplies the photo viewer with pages and their images. It holds an ordered item list of pages,
 * plus ad items when ads are shown, and a current index that can be read forward or reversed. It
 * also keeps a window of up to seven items around that index. Each windowed item has an ImageState
 * recording its in-flight decode tasks, its screen nail texture and an optional region decoder.
 * Moving the current index runs updateWindow, syncStates, updateImageRequests and
 * updateCurrentImage in that order, and then updateKeys tells the tile manager how the slots
 * shifted. Decode results and download events come back as handler messages, so this state is
 * changed on the handler's thread.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.os.Handler;
import android.os.Message;

import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PhotoDataAdapter implements PhotoViewer.Model {

	private Logger logger = LoggerProvider.getLogger();

	// We request screen nails for items in this range [-N, N]
	private static final int SCREEN_NAIL_MAX = 3;
	// Number of items kept around the current one
	private static final int IMAGE_CACHE_SIZE = 2 * SCREEN_NAIL_MAX + 1;

	/**
	 * Request kinds used both in OFFSETS and in startRequest; only screen nails also pass this
	 * value to requestImage.
	 */
	private static final int BIT_SCREEN_NAIL = 1;
	private static final int BIT_FULL_IMAGE = 2;

	// Message for updating the content of dataAdapter.
	private static final int MSG_RUN_OBJECT = 3;
	/**
	 * Codes 1 and 2 are used by loadItems for loading started and finished, so new message codes
	 * must avoid them.
	 */
	private static final int MSG_UPDATE_PHOTO_REQUESTING = 4;
	/**
	 * Posted with a file id after a successful download so that the item is invalidated, marked
	 * downloaded and re-requested.
	 */
	private static final int MSG_UPDATE_ENTRY = 5;
	/**
	 * Posted with a file id when a download fails, so that the matching item is invalidated and
	 * requests are rebuilt.
	 */
	private static final int MSG_DOWNLOAD_FAILED = 6;

	// To prioritize the events for requesting image data. The thread
	// will first finish the foreground request, then do the other requests.

	private static DecoderOffset OFFSETS[] = new DecoderOffset[16];
	static {
		// Fills the priority table in order: first the current screen nail, then screen nails at
		// +1, -1, +2, -2 and so on out to ±6, then full images at 0, +1 and -1. That is 1 + 12 + 3
		// = 16 entries, exactly the array length.
		int i = 0;
		OFFSETS[i++] = new DecoderOffset(0, BIT_SCREEN_NAIL);
		for (int k = 1; k < IMAGE_CACHE_SIZE; ++k) {
			OFFSETS[i++] = new DecoderOffset(+k, BIT_SCREEN_NAIL);
			OFFSETS[i++] = new DecoderOffset(-k, BIT_SCREEN_NAIL);
		}
		OFFSETS[i++] = new DecoderOffset(0, BIT_FULL_IMAGE);
		OFFSETS[i++] = new DecoderOffset(+1, BIT_FULL_IMAGE);
		OFFSETS[i++] = new DecoderOffset(-1, BIT_FULL_IMAGE);
	}

	/**
	 * One priority entry: an offset from the current index and the kind of image to request there.
	 */
	static class DecoderOffset {
		int offset;
		int kind;

		public DecoderOffset(int offset, int kind) {
			this.offset = offset;
			this.kind = kind;
		}
	}

	/**
	 * Adds a callback that receives the caller-facing index, which is mirrored back when reading
	 * reversed, together with the new current item's path.
	 */
	public static interface Listener extends LoadingListener {
		void onPhotoChanged(int index, ItemPath item);
	}

	private PhotoViewer viewer;
	private final TileManager tileManager;
	private final Tile.Queue decodeQueue;
	private boolean fullImageEnabled;

	/**
	 * Holds the image for the current index only, either a screen nail alone or one paired with a
	 * region decoder; the tile getters read from it.
	 */
	private final ImageCache mImageCache = new ImageCache();

	/**
	 * Indices in [rangeStart, rangeEnd) count as loaded; rebuildIndex always sets this to the
	 * whole list.
	 */
	private int rangeStart = 0;
	private int rangeEnd = 0;

	/**
	 * Per-item decode state keyed by path; syncStates keeps it in step with the window and frees
	 * entries that leave it.
	 */
	private HashMap<ItemPath, ImageState> stateMap = new HashMap<ItemPath, ImageState>();

	/**
	 * Window of at most IMAGE_CACHE_SIZE indices around currentIndex, set by updateWindow; only
	 * items inside it get an ImageState or decode requests.
	 */
	private int windowStart = 0;
	private int windowEnd = 0;

	private final DecodePool decodeService;

	/**
	 * Data versions last seen at offsets -3..3, indexed by offset + SCREEN_NAIL_MAX; -1 means
	 * empty and forces updateKeys to report a change.
	 */
	private final long lastKeys[] = new long[2 * SCREEN_NAIL_MAX + 1];
	/**
	 * Paths last seen in the same seven slots, compared by identity in updateKeys to learn where
	 * each item moved from.
	 */
	private final ItemPath lastItems[] = new ItemPath[2 * SCREEN_NAIL_MAX + 1];
	private long setId;
	private long lastKey = -1;
	private int itemCount = 0;
	private int pendingValue = 0;
	private ItemPath pendingItem = null;

	/**
	 * The pages in load order without ads, used by indexOfItem and getOriginalCount.
	 */
	private List<MediaItem> originalItems = new ArrayList<MediaItem>();
	private boolean showAds;

	public PhotoViewer getViewer() {
		return viewer;
	}

	public boolean isForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		if (this.forward != forward) {
			this.forward = forward;
			// Mirrors the index so the same page stays current, e.g. 10 items at index 2 become
			// index 7 once the order is reversed.
			currentIndex = getCount() - currentIndex - 1;
			// Clears the remembered versions so the following updateKeys treats every slot as
			// changed.
			Arrays.fill(lastKeys, -1L);
			setCurrent(currentIndex, true);
			tileManager.notifyDirectionChanged();
		}
	}

	public MediaItem getItem(int itemIndex) {
		return getItemAt(itemIndex);
	}

	/**
	 * Maps a display index to a list index; when reversed, index i reads itemCount - i - 1,
	 * floored at 0, and anything out of range yields null.
	 */
	private MediaItem getItemAt(int index) {
		synchronized (items) {
			if (!forward) {
				index = Math.max(0, itemCount - index - 1);
			}
			MediaItem item = null;
			if (index >= 0 && index < items.size()) {
				item = items.get(index);
			}
			return item;
		}
	}

	private MediaItem getLoadedItem(int index) {
		if (index < 0 || index >= itemCount) {
			return null;
		}
		return (index < rangeStart || index >= rangeEnd) ? null : getItemAt(index);
	}

	private long getKeyAt(int index) {
		MediaItem item = getLoadedItem(index);
		return item == null ? -1 : item.getDataVersion();
	}

	private ItemPath getItemKey(int index) {
		MediaItem item = getLoadedItem(index);
		return item == null ? null : item.getPath();
	}

	/**
	 * Collects the data versions of the seven slots around the current index and stops early if
	 * none changed. Otherwise it tells the tile manager, for each slot, which old offset its item
	 * came from. For example, after moving forward by one the item now at offset 0 was at offset
	 * +1, so changes[3] = 1; new or empty slots get Integer.MAX_VALUE.
	 */
	private void updateKeys() {
		boolean update = false;
		for (int i = -SCREEN_NAIL_MAX; i <= SCREEN_NAIL_MAX; ++i) {
			long key = getKeyAt(currentIndex + i);
			if (lastKeys[i + SCREEN_NAIL_MAX] != key) {
				lastKeys[i + SCREEN_NAIL_MAX] = key;
				update = true;
			}
		}
		if (!update)
			return;

		int[] changes = new int[lastKeys.length];
		ItemPath[] moveItems = new ItemPath[lastKeys.length];
		// The previous paths must be copied before lastItems is overwritten, since the lookup
		// below searches them.
		System.arraycopy(lastItems, 0, moveItems, 0, lastKeys.length);
		for (int i = 0; i < lastItems.length; ++i) {
			lastItems[i] = getItemKey(currentIndex + i - SCREEN_NAIL_MAX);
		}
		for (int i = 0; i < lastItems.length; ++i) {
			ItemPath item = lastItems[i];
			if (item == null) {
				changes[i] = Integer.MAX_VALUE;
				continue;
			}
			int j = 0;
			for (; j < moveItems.length; ++j) {
				if (moveItems[j] == item)
					break;
			}
			changes[i] = (j < moveItems.length) ? (j - SCREEN_NAIL_MAX) : Integer.MAX_VALUE;
		}
		// The last two arguments bound the valid offsets, from the first item (-currentIndex) to
		// the last (itemCount - 1 - currentIndex).
		tileManager.notifyDataChange(changes, -currentIndex, itemCount - 1 - currentIndex);
	}

	private Listener listener;

	/**
	 * Runs on the handler when a screen nail decode ends. A result from a task that no longer
	 * matches the item's state is stale, and is recycled and dropped.
	 */
	private void onScreenNailLoaded(ItemPath item, DecodeFuture<ScreenNail> task) {
		ImageState state = stateMap.get(item);
		ScreenNail screenNail = task.get();
		if ((state == null) || (state.screenNailTask != task)) {
			if (screenNail != null)
				screenNail.recycle();
			return;
		}
		state.screenNailTask = null;

		if (state.texture instanceof TiledScreenNail) {
			// A tiled placeholder merges the decoded nail into itself and returns what becomes the
			// texture; a null result marks the state failed.
			screenNail = ((TiledScreenNail) state.texture).combine(screenNail);
		}

		if (screenNail == null) {
			state.failed = true;
		} else {
			state.failed = false;
			state.texture = screenNail;
		}

		// Only an item still within ±3 of the current index causes a redraw, and only the current
		// one is pushed into the image cache.
		for (int i = -SCREEN_NAIL_MAX; i <= SCREEN_NAIL_MAX; ++i) {
			if (item != getItemKey(currentIndex + i))
				continue;
			if (i == 0)
				applyImage(state);
			tileManager.notifyImageChange(i);
			break;
		}
		// Starts the next pending decode and re-queues tiles now that this one is done.
		updateImageRequests();
		requestTiles();
	}

	/**
	 * Keeps the region decoder only when the task is still the item's current full task, and
	 * applies it only if the item is current; otherwise the decoder is recycled.
	 */
	private void onFullImageLoaded(ItemPath item, DecodeFuture<BitmapRegionDecoder> task) {
		ImageState state = stateMap.get(item);
		if (state != null && state.fullTask == task) {
			state.fullTask = null;
			state.region = task.get();
			if (state.region != null && item == getItemKey(currentIndex)) {
				applyImage(state);
				tileManager.notifyImageChange(0);
			}
			updateImageRequests();
		} else {
			BitmapRegionDecoder r = task.get();
			if (r != null)
				r.recycle();
		}
	}

	private Handler handler;

	private boolean isActive;
	private LoadOptions options;
	private boolean forward = true;

	private final ArrayList<MediaItem> items = new ArrayList<MediaItem>();

	@Override
	public void resume() {
		isActive = true;
		Tile.resumeAll();
		syncStates();
		updateImageRequests();
		updateKeys();
	}

	@Override
	public void pause() {
		isActive = false;
		for (ImageState s : stateMap.values()) {
			if (s.fullTask != null)
				s.fullTask.cancel();
			if (s.screenNailTask != null)
				s.screenNailTask.cancel();
			if (s.texture != null)
				s.texture.recycle();
		}
		stateMap.clear();
		mImageCache.clear();
		decodeQueue.clear();
		Tile.pauseAll();
	}

	/**
	 * Returns null when inactive or out of the list. The assertion requires callers to ask only
	 * for indices inside the current window.
	 */
	private MediaItem getVisibleItem(int index) {
		if (index < 0 || index >= itemCount || !isActive)
			return null;

		MathUtils.assertTrue((index >= windowStart && index < windowEnd));
		MediaItem item = null;
		if (index >= rangeStart && index < rangeEnd) {
			item = getItemAt(index);
		}
		return item;
	}

	// Returns the task if we find something to load.
	//
	// mode is one of the above values: BIT_SCREEN_NAIL, BIT_FULL_IMAGE
	private DecodeFuture<?> startRequest(int itemIndex, int mode) {
		// Returns an already running task of the same kind and version rather than starting
		// another one.
		DecodeFuture<?> task = null;
		if (itemIndex < windowStart || itemIndex >= windowEnd) {
			task = null;
		} else {
			ImageState state = stateMap.get(getItemKey(itemIndex));
			if (state == null) {
				return null;
			}
			MediaItem photo = getItemAt(itemIndex);
			MathUtils.assertTrue(photo != null);
			long version = photo.getDataVersion();
			if (mode == BIT_SCREEN_NAIL && state.screenNailTask != null && state.screenNailKey == version) {
				task = state.screenNailTask;
			} else if (mode == BIT_FULL_IMAGE && state.fullTask != null && state.fullKey == version) {
				task = state.fullTask;
			} else if (mode == BIT_SCREEN_NAIL && state.screenNailKey != version) {
				state.screenNailKey = version;
				// The decode is flagged near when the item is within one of the current index or
				// when all immediate neighbours are downloaded pages.
				state.screenNailTask = decodeService.submit(new ScreenNailTask(photo, isNearCurrent(itemIndex)
						|| areNeighborsReady()),
						new ScreenNailCallback(photo));
				task = state.screenNailTask;
			} else if (mode == BIT_FULL_IMAGE && state.fullKey != version && (photo.getSupportedOperations() & 0x40) != 0) {
				state.fullKey = version;
				state.fullTask = decodeService.submit(new FullImageTask(photo, isNearCurrent(itemIndex)
						|| areNeighborsReady()), new FullImageCallback(photo));
				task = state.fullTask;
			}
		}
		return task;
	}

	/**
	 * Task and key fields are reset to null and -1 when a task is cancelled or finishes, and the
	 * key holds the data version last requested.
	 */
	static class ImageState {
		public DecodeFuture<ScreenNail> screenNailTask;
		public DecodeFuture<BitmapRegionDecoder> fullTask;
		public ScreenNail texture;
		public BitmapRegionDecoder region;
		public long screenNailKey = -1;
		public long fullKey = -1;
		public boolean failed = false;

		private ImageState() {
		}
	}

	/**
	 * Gives every item in the window an ImageState and drops or frees the states of items that
	 * left it. Items more than one step from current lose their full-image decoder and pending
	 * full task. If a tiled placeholder's version is stale, its placeholder size is updated from
	 * the item.
	 */
	private void syncStates() {
		// Sync the states
		// Remove the keys that are no longer used
		HashSet<ItemPath> oldKeys = new HashSet<ItemPath>(stateMap.keySet());
		for (int i = windowStart; i < windowEnd; ++i) {
			MediaItem item = getItemAt(i);
			if (item == null) {
				continue;
			}
			ItemPath itemKey = item.getPath();
			ImageState state = stateMap.get(itemKey);
			oldKeys.remove(itemKey);
			if (state != null) {
				// When the item is not next to the current one, if its still requesting
				// the full image, stop that.
				if (Math.abs(i - currentIndex) > 1) {
					if (state.fullTask != null) {
						state.fullTask.cancel();
						state.fullTask = null;
					}
					state.region = null;
					state.fullKey = -1;
				}
				if ((state.screenNailKey != item.getDataVersion()) && (state.texture instanceof TiledScreenNail)) {
					((TiledScreenNail) state.texture).updatePlaceholderSize(item.getWidth(), item.getHeight());
				}
			} else {
				ImageState s = new ImageState();
				stateMap.put(itemKey, s);
			}

		}
		// Any path still in oldKeys is no longer in the window, so its tasks are cancelled and its
		// texture recycled.
		for (ItemPath key : oldKeys) {
			ImageState state = stateMap.remove(key);
			if (state.fullTask != null) {
				state.fullTask.cancel();
			}
			if (state.screenNailTask != null) {
				state.screenNailTask.cancel();
			}
			if (state.texture != null) {
				state.texture.recycle();
			}
		}
		// The tile queue is rebuilt because the set of windowed textures may have changed.
		requestTiles();

	}

	private boolean isNearCurrent(int index) {
		// True for the current index and its immediate neighbours only.
		return Math.abs(index - currentIndex) < 2;
	}

	/**
	 * True only if every in-range index among current-1, current and current+1 holds a PageItem
	 * that is downloaded; an ad item or an undownloaded page makes it false.
	 */
	private boolean areNeighborsReady() {
		for (int i = -1; i < 2; i++) {
			if (currentIndex + i >= 0 && currentIndex + i < items.size()) {
				if (!(getItemAt(currentIndex + i) instanceof PageItem)) {
					return false;
				}
				if (!((PageItem) getItemAt(currentIndex + i)).isDownloaded()) {
					return false;
				}
			}
		}
		return true;
	}

	// Create a default placeholder for the content
	private ScreenNail createPlaceholder(MediaItem item) {
		int width = item.getWidth();
		int height = item.getHeight();
		return new TiledScreenNail(width, height);
	}

	/**
	 * Queues the tile of a windowed item's tiled texture when it is not ready; offsets outside the
	 * window or with no state are ignored.
	 */
	private void requestDecode(int offset) {
		int index = currentIndex + offset;
		if (index < windowStart || index >= windowEnd) {
			return;
		}
		MediaItem item = getVisibleItem(index);
		if (item == null) {
			return;
		}
		ImageState state = stateMap.get(item.getPath());
		if (state == null) {
			return;
		}
		ScreenNail texture = state.texture;
		if (texture instanceof TiledScreenNail) {
			Tile tile = ((TiledScreenNail) texture).getTile();
			if (tile != null && !tile.isReady()) {
				decodeQueue.add(tile);
			}
		}
	}

	/**
	 * Clears the queue and re-adds tiles in the order 0, +1, -1, +2, -2 out to ±6, so the current
	 * image is decoded first.
	 */
	private void requestTiles() {
		decodeQueue.clear();
		requestDecode(0);
		for (int i = 1; i < IMAGE_CACHE_SIZE; ++i) {
			requestDecode(i);
			requestDecode(-i);
		}
	}

	/**
	 * Takes an index in caller order and mirrors it into display order when reading reversed.
	 */
	private void moveTo(int index, boolean force) {
		if (forward)
			setCurrent(index, force);
		else {
			setCurrent(items.size() - index - 1, force);
		}
	}

	private void setCurrent(int index, boolean force) {
		if (currentIndex == index && !force) {
			return;
		}

		// The clamp keeps the index valid; with an empty list it can go negative, and getItemAt
		// then returns null.
		currentIndex = MathUtils.clamp(index, 0, items.size() - 1);
		updateWindow();
		MediaItem item = getItemAt(currentIndex);
		// currentKey must be set before updateImageRequests, which returns early unless the
		// current item's path is this same object.
		currentKey = item == null ? null : item.getPath();
		syncStates();
		updateImageRequests();
		updateCurrentImage();
		if (listener != null) {
			listener.onPhotoChanged(forward ? currentIndex : items.size() - currentIndex - 1, currentKey);
		}
		if (item != null) {
			item.onSelected();
		}
		updateKeys();
	}

	private void updateWindow() {
		// Centres a seven-item window where possible. With 20 items, index 1 gives [0,7) and index
		// 18 gives [13,20); with 4 items the window is [0,4).
		int start = MathUtils.clamp(currentIndex - IMAGE_CACHE_SIZE / 2, 0, Math.max(0, itemCount - IMAGE_CACHE_SIZE));
		int end = Math.min(itemCount, start + IMAGE_CACHE_SIZE);
		windowStart = start;
		windowEnd = end;
	}

	@Override
	public void moveToIndex(int itemIndex) {
		logger.debug("MrPhotoDataAdapter", "Move to index " + itemIndex);
		moveTo(itemIndex, false);
	}

	// Returns the screen nail for the photo at
	// currentIndex + offset
	@Override
	public ScreenNail getScreenNail(int offset) {
		int index = currentIndex + offset;
		if (index < 0 || index >= itemCount || !isActive)
			return null;

		MathUtils.assertTrue((index >= windowStart && index < windowEnd));
		MediaItem item = getVisibleItem(index);
		if (item == null) {
			return null;
		}
		ImageState state = stateMap.get(item.getPath());
		if (state == null)
			return null;
		if (state.texture == null) {
			state.texture = createPlaceholder(item);
			if (offset == 0)
				applyImage(state);
		}
		return state.texture;
	}

	@Override
	public void getImageSize(int offset, TileManager.Size size) {
		// Get the item at the offset.
		MediaItem item = getVisibleItem(currentIndex + offset);

		if (item != null) {
			size.width = item.getWidth();
			size.height = item.getHeight();
		} else {
			// No item there, report an empty size.
			size.width = 0;
			size.height = 0;
		}
	}

	@Override
	public void setNeedFullImage(boolean full) {
		// The flag is read by updateImageRequests, which runs later on the handler rather than
		// straight away.
		fullImageEnabled = full;
		handler.sendEmptyMessage(MSG_UPDATE_PHOTO_REQUESTING);
	}

	@Override
	public int getLoadingState(int offset) {
		// Returns 2 when the screen nail failed and the page's download failed, 1 when a texture
		// exists and 0 otherwise, including when no state exists.
		ImageState state = stateMap.get(getItemKey(currentIndex + offset));
		MediaItem item = getLoadedItem(currentIndex + offset);
		// Photo current offset is failed right now, return that information here.
		if (state == null)
			return 0;
		return (state.failed && item instanceof PageItem && ((PageItem) item).isDownloadFailed()) ? 2
				: (state.texture != null ? 1 : 0);
	}

	@Override
	public ScreenNail getCurrentScreenNail() {
		return getScreenNail(0);
	}

	@Override
	public int getImageWidth() {
		return mImageCache.getImageWidth();
	}

	@Override
	public int getImageHeight() {
		return mImageCache.getImageHeight();
	}

	@Override
	public int getLevelCount() {
		return mImageCache.getLevelCount();
	}

	@Override
	public Bitmap getTile(int level, int x, int y, int tileSize, int borderSize, TilePool pool) {
		return mImageCache.getTile(level, x, y, tileSize, borderSize, pool);
	}

	@Override
	public boolean isEmpty() {
		return itemCount == 0;
	}

	@Override
	public int getCurrentIndex() {
		return currentIndex;
	}

	public int indexOfItem(MediaItem item) {
		// Falls back to 0 when the item is not among the loaded pages.
		return originalItems.contains(item) ? originalItems.indexOf(item) : 0;
	}

	@Override
	public MediaItem getItemAtOffset(int offset) {
		int index = currentIndex + offset;
		// Offsets outside the loaded range give null, without a window check.
		if (index < rangeStart || index >= rangeEnd)
			return null;
		return getItemAt(index);
	}

	/**
	 * Decode job run on the decode pool that opens a region decoder for an item, or returns null
	 * for a pending photo.
	 */
	class FullImageTask implements DecodePool.Job {
		private MediaItem item;
		private boolean nearCurrent;

		public FullImageTask(MediaItem item, boolean near) {
			this.item = item;
			nearCurrent = near;
		}

		@Override
		public Object run(DecodePool.JobContext jc) {
			return decodeRegion(jc);
		}

		public BitmapRegionDecoder decodeRegion(DecodePool.JobContext jc) {
			if (isPendingPhoto(item)) {
				return null;
			}
			return (BitmapRegionDecoder) item.requestLargeImage(nearCurrent).run(jc);
		}

	}

	class ScreenNailTask implements DecodePool.Job {
		private MediaItem item;
		private boolean nearCurrent;

		public ScreenNailTask(MediaItem item, boolean near) {
			this.item = item;
			nearCurrent = near;
		}

		@Override
		public Object run(DecodePool.JobContext jc) {
			return decodeScreenNail(jc);
		}

		/**
		 * A cached screen nail is used as it is and a pending photo gets a placeholder. Otherwise
		 * the bitmap is decoded, and a cancelled job or a null bitmap gives null.
		 */
		public ScreenNail decodeScreenNail(DecodePool.JobContext jc) {
			final ScreenNail result = item.getCachedScreenNail();
			if (result != null) {
				return result;
			}
			if (isPendingPhoto(item)) {
				return createPlaceholder(item);
			}
			Bitmap bitmap = (Bitmap) item.requestImage(BIT_SCREEN_NAIL, nearCurrent).run(jc);
			if (jc.isCancelled()) {
				return null;
			}
			return bitmap == null ? null : new TiledScreenNail(bitmap);
		}

	}

	@Override
	public void setPendingValue(int currentPageBottom) {
		pendingValue = currentPageBottom;
	}

	/**
	 * Keeps only the item's path, so onFullImageLoaded can find the state again even if the list
	 * changed meanwhile.
	 */
	class FullImageCallback implements Runnable, DecodeListener<BitmapRegionDecoder> {
		private DecodeFuture<BitmapRegionDecoder> result;
		private final ItemPath key;

		public FullImageCallback(MediaItem item) {
			key = item.getPath();
		}

		@Override
		public void onDecodeDone(DecodeFuture<BitmapRegionDecoder> result) {
			this.result = result;
			// The decode pool calls this off the handler; posting itself as MSG_RUN_OBJECT moves
			// the result handling onto the handler's thread.
			handler.sendMessage(handler.obtainMessage(MSG_RUN_OBJECT, this));
		}

		@Override
		public void run() {
			onFullImageLoaded(key, result);
		}
	}

	/**
	 * Same hand-off as FullImageCallback, for screen nail results.
	 */
	class ScreenNailCallback implements Runnable, DecodeListener<ScreenNail> {
		private DecodeFuture<ScreenNail> result;
		private final ItemPath key;

		public ScreenNailCallback(MediaItem item) {
			key = item.getPath();
		}

		@Override
		public void onDecodeDone(DecodeFuture<ScreenNail> result) {
			this.result = result;
			handler.sendMessage(handler.obtainMessage(MSG_RUN_OBJECT, this));
		}

		@Override
		public void run() {
			onScreenNailLoaded(key, result);
		}
	}

	/**
	 * Loads the current item's image into the cache, or clears the cache when no state exists for
	 * it.
	 */
	private void updateCurrentImage() {
		ItemPath key = getItemKey(currentIndex);
		ImageState state = stateMap.get(key);
		if (state == null) {
			mImageCache.clear();
		} else {
			applyImage(state);
		}
	}

	private void applyImage(ImageState state) {
		ScreenNail texture = state.texture;
		BitmapRegionDecoder region = state.region;
		if (texture != null) {
			if (region != null) {
				// When a region decoder exists its full dimensions are used for the image, so
				// tiles can be decoded at full size over the screen nail.
				mImageCache.setScreenNail(texture, region.getWidth(), region.getHeight());
				mImageCache.setRegionDecoder(region);
			} else {
				int width = texture.getWidth();
				int height = texture.getHeight();
				mImageCache.setScreenNail(texture, width, height);
			}

		} else {
			mImageCache.clear();
		}
	}

	/**
	 * Walks OFFSETS in priority order and stops at the first slot that yields a task, skipping
	 * full-image entries while full images are disabled. Every other task is then cancelled with
	 * its key reset to -1, so at most one decode stays in flight. Each completed decode calls this
	 * again, which moves on to the next need.
	 */
	private void updateImageRequests() {
		if (!isActive)
			return;
		logger.debug("MrPhotoDataAdapter", "updateImageRequest");
		int currentIndex = this.currentIndex;
		MediaItem item = getItemAt(currentIndex);
		// Returns if the item at currentIndex is not the one setCurrent recorded, compared by
		// reference.
		if (item == null || item.getPath() != currentKey)
			return;
		DecodeFuture<?> task = null;

		for (int i = 0; i < OFFSETS.length; ++i) {
			int index = OFFSETS[i].offset;
			int kind = OFFSETS[i].kind;
			if (kind == BIT_FULL_IMAGE && !fullImageEnabled)
				continue;
			task = startRequest(currentIndex + index, kind);
			if (task != null)
				break;
		}
		// Cancel all tasks other than the one just started
		for (ItemPath key : stateMap.keySet()) {
			ImageState state = stateMap.get(key);
			if (state.screenNailTask != null && state.screenNailTask != task) {
				logger.debug("MrPhotoDataAdapter", "Canceling screennail task for " + key);
				state.screenNailTask.cancel();
				state.screenNailTask = null;
				state.screenNailKey = -1;
			}
			if (state.fullTask != null && state.fullTask != task) {
				logger.debug("MrPhotoDataAdapter", "Canceling fullimage task for " + key);
				state.fullTask.cancel();
				state.fullTask = null;
				state.fullKey = -1;
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public int getOriginalCount() {
		return originalItems.size();
	}

	/**
	 * Applies only to local photos whose status is PENDING, whose file size is 0 and whose width
	 * and height are known. For those it compares the photo's timestamp with the current time
	 * against 10000 ms.
	 */
	private boolean isPendingPhoto(MediaItem item) {
		boolean pendingPhoto = false;
		if (item instanceof LocalPhotoItem) {
			LocalPhotoItem photo = (LocalPhotoItem) item;
			if (photo.getStatus() == PhotoStatus.PENDING && photo.getFileSize() == 0 && photo.getWidth() != 0
					&& photo.getHeight() != 0) {
				pendingPhoto = photo.getTimestamp() - System.currentTimeMillis() <= 10000;
			}
		}
		return pendingPhoto;
	}

	/**
	 * Order matters here: the handler must exist before loadItems posts its start and finish
	 * messages. loadItems must also run before updateWindow, which relies on the itemCount that
	 * rebuildIndex sets.
	 */
	public PhotoDataAdapter(PhotoViewer viewer, TileManager tileManager, long setId, List<String> filePath,
			List<String> files, int startFile, LoadOptions options,
			boolean showAds, Listener listener) {
		this.showAds = showAds;
		this.tileManager = MathUtils.checkNotNull(tileManager);
		this.viewer = viewer;
		decodeService = viewer.getDecodePool();
		fullImageEnabled = true;
		this.options = options;
		this.setId = setId;

		initHandler(viewer);
		if (listener != null) {
			this.setListener(listener);
		}

		int startIndex = loadItems(filePath, files, startFile);
		currentIndex = MathUtils.clamp(startIndex, 0, items.size() - 1);
		// Guards the empty list, where the clamped index can fall outside the list.
		if (currentIndex < items.size()) {
			currentKey = MathUtils.checkNotNull(items.get(currentIndex).getPath());
		}

		Arrays.fill(lastKeys, -1L);
		decodeQueue = new Tile.Queue(viewer.getRoot());
		updateWindow();
	}

	private void initHandler(PhotoViewer viewer) {
		handler = new SyncHandler(viewer.getRoot()) {
			@Override
			public void handleMessage(Message message) {
				// Runs on the handler. Codes 1 and 2 come from loadItems, and any code with no
				// case raises AssertionError.
				switch (message.what) {
				// The message object is a file id; it is resolved through indexById, and the item
				// is invalidated so later decodes reload it.
				case MSG_DOWNLOAD_FAILED: {
					if (message.obj == null) {
						logger.error("MrPhotoDataAdapter", "Null obj in messsage!!!");
						break;
					}
					if (indexById == null) {
						logger.error("MrPhotoDataAdapter", "Null index!!!");
						break;
					}
					if (indexById.get(message.obj) == null) {
						logger.error("MrPhotoDataAdapter", "Null mapping!!!");
						break;
					}
					synchronized (items) {
						if (items.size() == 0)
							break;
						items.get(indexById.get(message.obj)).invalidate();
					}
					updateImageRequests();
					break;
				}
				case MSG_RUN_OBJECT: {
					((Runnable) message.obj).run();
					break;
				}
				case MSG_UPDATE_PHOTO_REQUESTING: {
					updateImageRequests();
					break;
				}
				case MSG_UPDATE_ENTRY: {
					if (message.obj == null) {
						logger.error("MrPhotoDataAdapter", "Null obj in messsage!!!");
						break;
					}
					if (indexById == null) {
						logger.error("MrPhotoDataAdapter", "Null index!!!");
						break;
					}
					if (indexById.get(message.obj) == null) {
						logger.error("MrPhotoDataAdapter", "Null mapping!!!");
						break;
					}
					synchronized (items) {
						if (items.size() == 0)
							break;
						items.get(indexById.get(message.obj))
								.invalidate();
					}
					// Marks the page downloaded, which areNeighborsReady checks.
					if (items.get(indexById.get(message.obj)) instanceof PageItem) {
						((PageItem) items.get(indexById.get(message.obj)))
								.setDownloaded(true);
					}

					updateImageRequests();
					break;
				}
				case 1: {
					if (listener != null)
						listener.onLoadingStarted();
					break;
				}
				case 2: {
					if (listener != null)
						listener.onLoadingFinished(false);
					break;
				}
				default:
					throw new AssertionError();
				}
			}
		};
	}

	/**
	 * A success is handed to the handler as MSG_UPDATE_ENTRY. A failure instead marks the matching
	 * page as download-failed at once on the calling thread, which getLoadingState then reports as
	 * 2.
	 */
	public void onRequestComplete(long fileSize, long blockSize, String id, int retCode) {
		logger.info("MrPhotoDataAdapter", "onRequestComplete() callback: " + id);
		if (ResultCodes.isSuccess(retCode)) {
			handler.sendMessage(handler.obtainMessage(MSG_UPDATE_ENTRY, id));
		} else {
			Integer index = indexById.get(id);
			if (index != null) {
				MediaItem item = items.get(index);
				if (item instanceof PageItem) {
					((PageItem) item).setDownloadFailed(true);
				}
			}
		}
	}

	public void onRequestFailed(long fileSize, long blockSize, String id, int errCode) {
		handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_FAILED, id));
	}

	private Map<String, Integer> indexById = new HashMap<String, Integer>();

	private ItemPath currentKey;
	private int currentIndex;

	/**
	 * Rebuilds the list under the items lock: it creates a PageItem for each path and takes the
	 * title at the same index, or null when the title list is empty. With ads enabled, ads are
	 * inserted among the pages, and startFile is shifted right by each ad placed at or before it.
	 * The result is clamped to the new list.
	 */
	private int loadItems(List<String> filePathList, List<String> fileNamesList, int startFile) {
		synchronized (items) {

			handler.sendEmptyMessage(1);

			items.clear();
			originalItems.clear();

			for (int i = 0; i < filePathList.size(); i++) {
				MediaItem item = new PageItem(setId,
						ItemPath.fromString(filePathList.get(i)),
						ListHelper.isEmpty(fileNamesList) ? null : fileNamesList.get(i), options);
				items.add(item);
				originalItems.add(item);
			}

			if (showAds && filePathList.size() > 0) {
				// At least one ad; for example, with 10 pages and a pages-per-ad setting of 5 the
				// count is ceil(10/5) = 2 and step = 5.
				int num = (int) Math.max(1, Math.ceil((float) filePathList.size() / AdSettings.getPagesPerAd()));

				// Insert one ad at a random position within each step
				int step = filePathList.size() / num;
				for (int i = 0; i < num; i++) {
					// The + i allows for ads already inserted. In the 10-page example the first ad
					// lands at 0..4 and the second at 6..10, which is still a valid insert index
					// in the 11-item list.
					int x = step * i + i + RANDOM.nextInt(Math.min(step, filePathList.size() - step * i));
					logger.info("MrPhotoDataAdapter", "Random x=" + x);
					AdItem adPage = new AdItem(viewer,
							ItemPath.fromString("/sdcard/Ad_" + x + ".jpg"),
							this, viewer.getAdSource());
					items.add(x, adPage);
					if (startFile >= x) {
						startFile += 1;
					}
				}
			}

			startFile = MathUtils.clamp(startFile, 0, items.size() - 1);
		}

		logger.info("MrPhotoDataAdapter", "loadData" + listener);
		rebuildIndex();
		handler.sendEmptyMessage(2);
		return startFile;
	}

	/**
	 * Sets the count and loaded range to the whole list and maps each item's id to its index.
	 * Pages are keyed by file id and other items by getId; a later duplicate id replaces an
	 * earlier one.
	 */
	private void rebuildIndex() {
		itemCount = items.size();
		rangeStart = 0;
		rangeEnd = itemCount;

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof PageItem) {
				indexById.put(((PageItem) items.get(i)).getFileId(), i);
			} else {
				indexById.put(items.get(i).getId(), i);
			}
		}
	}

	/**
	 * Appends to the end, re-indexes, and reports any slot change around the current index to the
	 * tile manager.
	 */
	public void addItem(MediaItem item) {
		items.add(item);
		rebuildIndex();
		updateKeys();
	}

	/**
	 * Cancels and frees all decode state before loading the new set. It resets the remembered
	 * versions and forces setCurrent to run even if the index is unchanged.
	 */
	public void reload(List<String> filePathList, List<String> fileNamesList, int startFile, long setId) {
		logger.info("MrPhotoDataAdapter", "Reload photo adapter " + filePathList.size());
		fullImageEnabled = true;
		indexById.clear();
		for (ImageState s : stateMap.values()) {
			if (s.fullTask != null)
				s.fullTask.cancel();
			if (s.screenNailTask != null)
				s.screenNailTask.cancel();
			if (s.texture != null)
				s.texture.recycle();
		}
		stateMap.clear();
		this.setId = setId;
		startFile = loadItems(filePathList, fileNamesList, startFile);
		Arrays.fill(lastKeys, -1L);
		moveTo(startFile, true);
		logger.info("MrPhotoDataAdapter", "Reload photo adapter done" + startFile);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Empties the list and state map under the items lock for the list only; itemCount and
	 * indexById are left as they were.
	 */
	public void clear() {
		synchronized (items) {
			items.clear();
		}
		stateMap.clear();
	}

	public void notifyChanged() {
		// Re-runs the request pass on the handler rather than on the calling thread.
		handler.sendEmptyMessage(MSG_UPDATE_PHOTO_REQUESTING);
	}
	
	private static final Random RANDOM=new Random();
}
