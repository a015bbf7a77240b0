/*
 * Runs decode jobs on two worker threads and hands back a DecodeFuture for each.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs decode jobs on a few worker threads.
 */
public class DecodePool {

	public interface Job {
		Object run(JobContext jc);
	}

	public interface JobContext {
		boolean isCancelled();
	}

	/**
	 * Daemon threads don't keep the process alive. While both are busy, further jobs wait in the
	 * executor's queue.
	 */
	private final ExecutorService workers = Executors.newFixedThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable, "decode");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * The listener hears on the worker when the job ends, also when it was cancelled.
	 */
	public <T> DecodeFuture<T> submit(Job job, DecodeListener<T> listener) {
		DecodeFuture<T> future = new DecodeFuture<T>(job, listener);
		workers.execute(future);
		return future;
	}
}
