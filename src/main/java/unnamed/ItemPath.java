/*
 * Interns item paths by string in a concurrent map, so each string maps to one shared ItemPath.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The path of an item. fromString gives one shared instance per string, so paths compare with ==.
 */
public class ItemPath {

	private static final ConcurrentHashMap<String, ItemPath> PATHS = new ConcurrentHashMap<String, ItemPath>();

	private final String path;

	private ItemPath(String path) {
		this.path = path;
	}

	public static ItemPath fromString(String path) {
		// computeIfAbsent makes one instance even when threads race; a null string throws.
		return PATHS.computeIfAbsent(path, ItemPath::new);
	}

	@Override
	public String toString() {
		return path;
	}
}
