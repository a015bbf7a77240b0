/*
 * Wraps a Job so that DecodePool can run it. The worker stores the result, wakes any thread
 * waiting in get, and then calls the listener.
 */
package unnamed;

/**
 * The pending result of a DecodePool job.
 */
public class DecodeFuture<T> implements Runnable, DecodePool.JobContext {

	private final DecodePool.Job job;
	private final DecodeListener<T> listener;
	private volatile boolean cancelled;
	private boolean done;
	private T result;

	DecodeFuture(DecodePool.Job job, DecodeListener<T> listener) {
		this.job = job;
		this.listener = listener;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		T value = null;
		try {
			// A cancel made before the worker starts skips the job, and the result stays null.
			if (!cancelled) {
				value = (T) job.run(this);
			}
		} finally {
			synchronized (this) {
				result = value;
				done = true;
				notifyAll();
			}
			if (listener != null) {
				listener.onDecodeDone(this);
			}
		}
	}

	/**
	 * Waits for the job and gives its result.
	 */
	public synchronized T get() {
		while (!done) {
			try {
				wait();
			} catch (InterruptedException e) {
				// The interrupt flag is restored; null then also stands for an interrupted wait.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return result;
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
