/*
 * A Handler bound to the main looper of the root view's context.
 */
package unnamed;

import android.os.Handler;
import android.view.View;

/**
 * Handles its messages on the root view's (main) thread, where the view draws.
 */
public class SyncHandler extends Handler {

	public SyncHandler(View root) {
		super(root.getContext().getMainLooper());
	}
}
