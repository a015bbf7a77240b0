/*
 * Tests drive PhotoViewer through Host and check both its model and its drawn screen. pages writes
 * PNG files of growing size into a temporary folder, each page in its own colour, and open starts
 * a viewer on their paths. centre samples the middle pixel of a Host.shot screenshot to tell which
 * page is on screen. The assertions read PhotoDataAdapter counts (which include ads), indexes,
 * per-offset loading states, tiles and download callbacks. Host.settle sits between a change and
 * the asserts that read its result.
 */
package com.zalsavel.mangarock.android.mckinley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AdItem;
import unnamed.ItemPath;
import unnamed.LoadOptions;
import unnamed.MediaItem;
import unnamed.PageItem;
import unnamed.PhotoDataAdapter;
import unnamed.TiledScreenNail;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	/**
	 * Centre colour expected once a page's download is reported failed.
	 */
	private static final int FAILED_MARK = Color.rgb(0xC0, 0x20, 0x20);

	/**
	 * A fresh folder for each test that is deleted after it, so page files never carry over from
	 * one test to another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static int color(int page) {
		// Hue moves 27 degrees per page and wraps at 360, so page 4 gets 108 and page 14 gets 18.
		// Hues repeat only from page 40 on (27 times 40 is 1080, three full turns), so the 25
		// pages used here all differ.
		return Color.HSVToColor(new float[] { page * 27 % 360, 0.8f, 0.9f });
	}

	private String writePage(String name, int width, int height, int left, int right) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, width / 2, height);
		canvas.drawColor(left);
		// A second clipRect on the first canvas would intersect the left half and paint nothing,
		// so the right half gets a fresh Canvas. Halves split at width / 2 in integers, so a page
		// 1600 wide splits at 800.
		canvas = new Canvas(bitmap);
		canvas.clipRect(width / 2, 0, width, height);
		canvas.drawColor(right);
		File file = new File(folder.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** Pages of different sizes, each in its own colour; the listed ones are not downloaded yet. */
	private List<String> pages(int count, int... missing) throws IOException {
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Page i measures 300 + 20i by 400 + 10i, so page 4 is 380 by 440, and both of its
			// halves get the page's colour.
			paths.add(writePage("p" + i + ".png", 300 + 20 * i, 400 + 10 * i, color(i), color(i)));
		}
		for (int i : missing) {
			// Only the file goes; the path keeps its place in the list.
			new File(paths.get(i)).delete();
		}
		return paths;
	}

	private static PhotoViewer open(List<String> paths, int start, boolean forward) {
		// Passes no names, and get returns the activity the controller built.
		return Host.openViewer(paths, new ArrayList<String>(), start, forward).get();
	}

	private static int centre(PhotoViewer viewer) {
		Bitmap shot = Host.shot(viewer);
		return shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
	}

	private static String title(PhotoDataAdapter model) {
		// The expected title is the current item's indexOfItem plus one, over getOriginalCount.
		return "page " + (model.indexOfItem(model.getItemAtOffset(0)) + 1) + " / " + model.getOriginalCount();
	}

	@Test
	public void opensAndDrawsStartPage() throws IOException {
		List<String> paths = pages(12);
		PhotoViewer viewer = open(paths, 4, true);
		PhotoDataAdapter model = viewer.getModel();

		assertEquals("page 5 / 12", viewer.getTitle().toString());
		// The count is 12 pages plus 2 ads.
		assertEquals(14, model.getCount());
		assertEquals(paths.get(4), model.getItemAtOffset(0).getPath().toString());
		// In these tests 1 is what a decoded item reports, 0 comes back outside the decoded window
		// and after pause, and 2 comes back after a failed download.
		assertEquals(1, model.getLoadingState(0));
		// Both halves of page 4 share one colour, so the centre shows it wherever the split falls.
		assertEquals(color(4), centre(viewer));
	}

	@Test
	public void tapsTurnPagesAndDecodeTheWindow() throws IOException {
		List<String> paths = pages(12);
		PhotoViewer viewer = open(paths, 0, true);
		PhotoDataAdapter model = viewer.getModel();
		// 1 when an ad went in before the first page.
		int start = model.getCurrentIndex();
		for (int step = 1; step <= 4; step++) {
			// The next item is read before the tap, so assertSame proves the tap moved exactly one
			// item on, whether that item is a page or an ad.
			MediaItem next = model.getItem(model.getCurrentIndex() + 1);
			Host.tap(viewer, true);
			assertSame(next, model.getItemAtOffset(0));
			assertEquals(title(model), viewer.getTitle().toString());
			// Only pages are checked by colour, because an ad's centre shows its creative.
			if (next instanceof PageItem) {
				assertEquals(color(paths.indexOf(next.getPath().toString())), centre(viewer));
			}
		}
		// Four items on, the window of 7 around the current item is decoded, nothing beyond it.
		for (int offset = -3; offset <= 3; offset++) {
			assertEquals("offset " + offset, 1, model.getLoadingState(offset));
		}
		// Offset 4 lies just past the window, so it stays undecoded.
		assertEquals(0, model.getLoadingState(4));

		Host.tap(viewer, false);
		// In forward reading a left tap goes back one item, so four taps on and one back leave
		// start + 3.
		assertEquals(start + 3, model.getCurrentIndex());
	}

	@Test
	public void backwardReadingKeepsThePageAndMirrorsIndexes() throws IOException {
		List<String> paths = pages(12);
		PhotoViewer viewer = open(paths, 2, true);
		PhotoDataAdapter model = viewer.getModel();
		MediaItem current = model.getItemAtOffset(0);
		int index = model.getCurrentIndex();

		// Turning the direction keeps the current item but mirrors positions: index i becomes
		// count - 1 - i, so index 3 of 14 becomes 10.
		model.setForward(false);
		Host.settle();
		assertSame(current, model.getItemAtOffset(0));
		assertEquals(model.getCount() - 1 - index, model.getCurrentIndex());
		assertEquals(color(2), centre(viewer));

		// Reading backward, the left half goes on to the next item.
		MediaItem next = model.getItem(model.getCurrentIndex() - 1);
		Host.tap(viewer, false);
		assertSame(next, model.getItemAtOffset(0));
		assertEquals(title(model), viewer.getTitle().toString());

		// Opening straight into backward reading gives the same title and colour as turning there.
		PhotoViewer backward = open(paths, 2, false);
		assertEquals("page 3 / 12", backward.getTitle().toString());
		assertEquals(color(2), centre(backward));
	}

	@Test
	public void pauseFreesTexturesAndResumeBringsThemBack() throws IOException {
		List<String> paths = pages(5);
		ActivityController<PhotoViewer> controller = Host.openViewer(paths, new ArrayList<String>(), 1, true);
		PhotoDataAdapter model = controller.get().getModel();
		// The cast holds because the current item's screen nail is a TiledScreenNail here.
		TiledScreenNail nail = (TiledScreenNail) model.getScreenNail(0);
		assertNotNull(nail.getTile());

		// pause frees the tile and drops the screen nail, which takes the state back to 0. resume
		// followed by settle brings state 1 and page 1's colour back.
		controller.pause();
		assertNull(nail.getTile());
		assertNull(model.getScreenNail(0));
		assertEquals(0, model.getLoadingState(0));

		controller.resume();
		Host.settle();
		assertEquals(1, model.getLoadingState(0));
		assertEquals(color(1), centre(controller.get()));
	}

	@Test
	public void fullImageIsDrawnFromTiles() throws IOException {
		List<String> paths = new ArrayList<String>();
		// The page is 1600 by 2000, red left of x 800 and blue from there on.
		paths.add(writePage("big.png", 1600, 2000, Color.RED, Color.BLUE));
		PhotoViewer viewer = open(paths, 0, true);
		PhotoDataAdapter model = viewer.getModel();
		assertEquals(1600, model.getImageWidth());
		assertTrue(model.getLevelCount() > 0);
		// The requested tile must come from the blue half, since its pixel (100, 100) is blue.
		Bitmap tile = model.getTile(0, 1280, 0, 256, 1, null);
		assertEquals(Color.BLUE, tile.getPixel(100, 100));
		// The screen is drawn twice, and both times a point 40 pixels left of centre must be red
		// and one 40 pixels right must be blue, so the split sits on the screen's middle.
		for (int draw = 0; draw < 2; draw++) {
			Bitmap shot = Host.shot(viewer);
			assertEquals(Color.RED, shot.getPixel(shot.getWidth() / 2 - 40, shot.getHeight() / 2));
			assertEquals(Color.BLUE, shot.getPixel(shot.getWidth() / 2 + 40, shot.getHeight() / 2));
		}
	}

	@Test
	public void downloadCallbacksMarkPagesAndDecodeThemAgain() throws IOException {
		// p1.png is deleted, so the start page 1 is not downloaded.
		List<String> paths = pages(3, 1);
		PhotoViewer viewer = open(paths, 1, true);
		PhotoDataAdapter model = viewer.getModel();
		PageItem page = (PageItem) model.getItemAtOffset(0);
		assertFalse(page.isDownloaded());

		// Callbacks find the page by file name. A last argument of 7 marks the download failed,
		// and 0 marks it done.
		model.onRequestComplete(0, 0, "p1.png", 7);
		assertTrue(page.isDownloadFailed());
		assertEquals(2, model.getLoadingState(0));
		assertEquals(FAILED_MARK, centre(viewer));

		long version = page.getDataVersion();
		// The check reads only whether the data version moved, not its value.
		model.onRequestFailed(0, 0, "p1.png", 7);
		Host.settle();
		assertTrue(page.getDataVersion() != version);

		// The file is written before 0 is reported, so the page decodes with its real colour.
		writePage("p1.png", 300, 400, color(1), color(1));
		model.onRequestComplete(0, 0, "p1.png", 0);
		Host.settle();
		assertTrue(page.isDownloaded());
		assertEquals(1, model.getLoadingState(0));
		assertEquals(color(1), centre(viewer));

		// pages(2) rewrites p0.png and p1.png in the same folder, so others holds the same two
		// paths as paths.
		List<String> others = pages(2);
		// After reload there are 3 items built from two pages, and the current item is the second
		// page.
		model.reload(others, new ArrayList<String>(), 1, 2);
		Host.settle();
		assertEquals(3, model.getCount());
		assertEquals(others.get(1), model.getItemAtOffset(0).getPath().toString());
		assertEquals(color(1), centre(viewer));

		PageItem added = new PageItem(2, ItemPath.fromString(paths.get(0)), "p0", new LoadOptions(100));
		// addItem appends after the three items, at index 3.
		model.addItem(added);
		assertEquals(4, model.getCount());
		assertSame(added, model.getItem(3));
		// clear is followed by notifyChanged and settle before the empty model is checked.
		model.clear();
		model.notifyChanged();
		Host.settle();
		assertNull(model.getItemAtOffset(0));
		assertEquals(0, model.getLoadingState(0));
	}

	@Test
	public void adsGoOneInEachStepOfPages() throws IOException {
		List<String> paths = pages(25);
		// The check accepts any slot within each stretch, so five separate opens test each run's
		// placement.
		for (int run = 0; run < 5; run++) {
			PhotoDataAdapter model = open(paths, 0, true).getModel();
			assertEquals(28, model.getCount());
			List<Integer> ads = new ArrayList<Integer>();
			for (int i = 0; i < model.getCount(); i++) {
				if (model.getItem(i) instanceof AdItem) {
					ads.add(i);
				}
			}
			// 25 pages, 3 ads, a step of 8: positions 0..7, 9..16 and 18..25.
			assertEquals(3, ads.size());
			for (int i = 0; i < 3; i++) {
				// Each stretch spans 9 items, 8 pages and their ad, so stretch i starts at 9i.
				assertTrue(ads.toString(), ads.get(i) >= 9 * i && ads.get(i) <= 9 * i + 7);
			}
		}
	}

	@Test
	public void startIsClampedAndShiftedPastAds() throws IOException {
		List<String> paths = pages(4);
		PhotoDataAdapter model = open(paths, 3, true).getModel();
		// Page 3 is reached even with ads before it, so start counts pages, not items.
		assertEquals(paths.get(3), model.getItemAtOffset(0).getPath().toString());

		model = open(paths, 99, true).getModel();
		// A start past the end, 99 with 4 pages, lands on the last item.
		assertEquals(model.getCount() - 1, model.getCurrentIndex());

		// An empty chapter opens with no items and index 0, and a tap leaves its title at page 1 /
		// 0.
		PhotoViewer empty = open(new ArrayList<String>(), 0, true);
		assertTrue(empty.getModel().isEmpty());
		assertEquals(0, empty.getModel().getCurrentIndex());
		Host.tap(empty, true);
		assertEquals("page 1 / 0", empty.getTitle().toString());
	}

	@Test
	public void longChapterReachesItemsPast256() throws IOException {
		List<String> paths = new ArrayList<String>();
		// There are 300 paths, but only p280.png is written; the rest stay without a file.
		for (int i = 0; i < 300; i++) {
			paths.add(new File(folder.getRoot(), "p" + i + ".png").getPath());
		}
		writePage("p280.png", 300, 400, color(1), color(1));
		PhotoViewer viewer = open(paths, 280, true);
		assertEquals(paths.get(280), viewer.getModel().getItemAtOffset(0).getPath().toString());
		assertEquals("page 281 / 300", viewer.getTitle().toString());
		assertEquals(color(1), centre(viewer));
	}

	@Test
	public void failedDownloadMarksThePageItCarriesWhenReadingBackward() throws IOException {
		List<String> paths = pages(6);
		// The viewer opens reading backward, and the failure reported for p4.png must mark that
		// page and no other.
		PhotoDataAdapter model = open(paths, 0, false).getModel();
		model.onRequestComplete(0, 0, "p4.png", 7);
		for (int i = 0; i < model.getCount(); i++) {
			MediaItem item = model.getItem(i);
			if (item instanceof PageItem) {
				// The path is the assert message, so a wrongly marked page names itself.
				assertEquals(item.getPath().toString(), item.getPath().toString().endsWith("p4.png"),
						((PageItem) item).isDownloadFailed());
			}
		}
	}
}
