/*
 * An eagerly built singleton that owns the one PushApi client, so every caller gets the same
 * instance.
 */
package unnamed;

/**
 * Holds the clients of the app's servers.
 */
public class ApiManager {

	private static final ApiManager INSTANCE = new ApiManager();

	private final PushApi pushApi = new PushApi();

	public static ApiManager getInstance() {
		return INSTANCE;
	}

	public PushApi getPushApi() {
		return pushApi;
	}
}
