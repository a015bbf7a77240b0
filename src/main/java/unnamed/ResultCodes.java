/*
 * Only 0 counts as success; any other code fails.
 */
package unnamed;

/**
 * Result codes of the download callbacks.
 */
public class ResultCodes {

	public static final int SUCCESS = 0;

	public static boolean isSuccess(int code) {
		return code == SUCCESS;
	}
}
