/*
 * The photo states; PENDING is the only one.
 */
package unnamed;

public enum PhotoStatus {
	PENDING
}
