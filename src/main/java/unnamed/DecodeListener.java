/*
 * The callback that a DecodeFuture makes on its worker when its job ends.
 */
package unnamed;

public interface DecodeListener<T> {

	void onDecodeDone(DecodeFuture<T> future);
}
