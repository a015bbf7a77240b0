package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable holder of a photo set's paths, titles, start position and flags. Every value is
 * stored as given, without checks.
 */
public class PhotoSetState implements Serializable {

	private List<String> paths = new ArrayList<String>();
	private List<String> titles = new ArrayList<String>();
	private int startIndex;
	private long timestamp;
	private int total;
	private int id;
	private int mode;
	private String name;
	private String description;
	private boolean forward;
	private int version;

	public PhotoSetState(int id, String name, String description, List<String> filePathList, List<String> fileNamesList,
			int startFile, long timestamp, int total, int mode, boolean forward, int version) {
		// The paths keep the caller's list. Titles are copied element by element into this
		// object's own list, so fileNamesList must not be null.
		this.setPaths(filePathList);
		this.addTitles(fileNamesList);
		this.setStartIndex(startFile);
		this.setTimestamp(timestamp);
		this.setTotal(total);
		this.id = id;
		this.name = name;
		this.description = description;
		this.setMode(mode);
		this.setForward(forward);
		this.version = version;
	}

	/**
	 * @return the paths
	 */
	public List<String> getPaths() {
		return paths;
	}

	/**
	 * @param paths
	 *            the paths to set
	 */
	public void setPaths(List<String> paths) {
		// Stores the reference, so later changes to the caller's list show through here.
		this.paths = paths;
	}

	/**
	 * @return the titles
	 */
	public List<String> getTitles() {
		return titles;
	}

	/**
	 * @param titles
	 *            the titles to add
	 */
	public void addTitles(List<String> titles) {
		// Appends and keeps the existing titles; a repeat call adds the entries again.
		for (String title : titles) {
			this.titles.add(title);
		}
	}

	/**
	 * @return the startIndex
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * @param startIndex
	 *            the startIndex to set
	 */
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the total
	 */
	public int getTotal() {
		return total;
	}

	/**
	 * @param total
	 *            the total to set
	 */
	public void setTotal(int total) {
		this.total = total;
	}

	public int getId() {
		return id;
	}

	/**
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * @param mode
	 *            the mode to set
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the forward
	 */
	public boolean isForward() {
		return forward;
	}

	/**
	 * @param forward
	 *            the forward to set
	 */
	public void setForward(boolean forward) {
		this.forward = forward;
	}

	public int getVersion() {
		return version;
	}

}
