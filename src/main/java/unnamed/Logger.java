/*
 * Each level maps to one Log call of the matching priority, with no filtering or formatting of its
 * own.
 */
package unnamed;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log under the caller's tag.
 */
public class Logger {

	public void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public void info(String tag, String message) {
		Log.i(tag, message);
	}

	public void error(String tag, String message) {
		Log.e(tag, message);
	}
}
