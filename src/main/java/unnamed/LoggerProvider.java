/*
 * The Logger is built once, when the class loads.
 */
package unnamed;

/**
 * Hands out the one Logger that the app shares.
 */
public class LoggerProvider {

	private static final Logger LOGGER = new Logger();

	public static Logger getLogger() {
		return LOGGER;
	}
}
