/*
 * Builds the page viewer from the intent's PhotoSetState. A DecodePool, an AdSource and a
 * TileManager view are made first, then the PhotoDataAdapter model is given the view, the state's
 * pages and a LoadOptions sized to the display. The view draws from the model, taps move the
 * model's index, and the model reports back through the listener, which keeps index and the title
 * in step. onResume and onPause pass the lifecycle on to the model, and other classes reach the
 * pool, ad source, view and model through the getters.
 */
package com.zalsavel.mangarock.android.viewer.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import unnamed.AdSource;
import unnamed.DecodePool;
import unnamed.ItemPath;
import unnamed.LoadOptions;
import unnamed.MediaItem;
import unnamed.PhotoDataAdapter;
import unnamed.PhotoSetState;
import unnamed.ScreenNail;
import unnamed.TileManager;
import unnamed.TilePool;

/**
 * The page viewer. Opened with a PhotoSetState as the intent's "photo-set" extra; shows one page at
 * a time, and a tap turns the page in the reading direction.
 */
public class PhotoViewer extends Activity {

	/**
	 * What the view reads of the pages.
	 */
	public interface Model {
		void resume();

		void pause();

		void moveToIndex(int index);

		/**
		 * Offsets count from the current page; 0 is the page on screen, as the view's calls show.
		 */
		ScreenNail getScreenNail(int offset);

		void getImageSize(int offset, TileManager.Size size);

		void setNeedFullImage(boolean full);

		int getLoadingState(int offset);

		ScreenNail getCurrentScreenNail();

		int getImageWidth();

		int getImageHeight();

		int getLevelCount();

		Bitmap getTile(int level, int x, int y, int tileSize, int borderSize, TilePool pool);

		boolean isEmpty();

		int getCurrentIndex();

		MediaItem getItemAtOffset(int offset);

		void setPendingValue(int currentPageBottom);

		int getCount();
	}

	private DecodePool decodePool;
	private AdSource adSource;
	private TileManager tileManager;
	private PhotoDataAdapter model;
	// The current page's index as the model last gave it, in the reading direction.
	private int index;

	/**
	 * listener is a field initialiser, so it already exists when onCreate passes it to the model,
	 * even though it is declared further down.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra must be present; without it state is null and the calls below throw.
		PhotoSetState state = (PhotoSetState) getIntent().getSerializableExtra("photo-set");
		decodePool = new DecodePool();
		adSource = new AdSource();
		tileManager = new TileManager(this);
		setContentView(tileManager);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The longer display side, e.g. 1920 on a 1080 x 1920 screen, so a screen nail covers the
		// display in either orientation.
		LoadOptions options = new LoadOptions(Math.max(metrics.widthPixels, metrics.heightPixels));
		// Nothing in this program knows of a purchase, so the reader is unpaid and sees ads.
		model = new PhotoDataAdapter(this, tileManager, state.getId(), state.getPaths(), state.getTitles(),
				state.getStartIndex(), options, true, listener);
		// Read back from the model, so the first tap steps from the index the model holds.
		index = model.getCurrentIndex();
		model.setForward(state.isForward());
		tileManager.setModel(model);
		tileManager.setOnTouchListener(this::onTouch);
	}

	private boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			boolean rightHalf = event.getX() >= view.getWidth() / 2f;
			// Reading forward, the right half goes on. Reading backward the halves swap: with
			// isForward false, a left tap gives false == false, so index + 1.
			model.moveToIndex(rightHalf == model.isForward() ? index + 1 : index - 1);
		}
		// Returning true for ACTION_DOWN as well keeps the gesture coming, so ACTION_UP arrives.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		model.resume();
	}

	@Override
	protected void onPause() {
		model.pause();
		super.onPause();
	}

	public DecodePool getDecodePool() {
		return decodePool;
	}

	public View getRoot() {
		return tileManager;
	}

	public AdSource getAdSource() {
		return adSource;
	}

	public PhotoDataAdapter getModel() {
		return model;
	}

	// The model's listener. PhotoViewer can't implement PhotoDataAdapter.Listener itself, as
	// PhotoDataAdapter implements PhotoViewer.Model and javac takes that for cyclic inheritance.
	private final PhotoDataAdapter.Listener listener = new PhotoDataAdapter.Listener() {
		@Override
		public void onPhotoChanged(int newIndex, ItemPath item) {
			// The new index is stored before the title is redrawn, so the next tap steps from it.
			index = newIndex;
			showPageNumber();
		}

		@Override
		public void onLoadingStarted() {
		}

		@Override
		public void onLoadingFinished(boolean failed) {
			// The title is refreshed once a load ends, whether it failed or not.
			showPageNumber();
		}
	};

	// "page N / M": N counts pages only, ads left out.
	private void showPageNumber() {
		// +1 turns the 0-based index into a page number.
		int page = model.indexOfItem(model.getItemAtOffset(0)) + 1;
		setTitle("page " + page + " / " + model.getOriginalCount());
	}
}
