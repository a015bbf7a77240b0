/*
 * Callbacks around a load; failed tells whether the load went wrong.
 */
package unnamed;

public interface LoadingListener {

	void onLoadingStarted();

	void onLoadingFinished(boolean failed);
}
