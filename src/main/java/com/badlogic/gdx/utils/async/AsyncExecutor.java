package com.badlogic.gdx.utils.async;

import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Runs {@link AsyncTask}s on an executor service and hands back their results as {@link AsyncResult}s. */
public class AsyncExecutor implements Disposable {
	private ExecutorService executor;

	/** Runs at most maxConcurrent tasks at once, on a fixed pool of that many threads. */
	public AsyncExecutor (int maxConcurrent) {
		executor = Executors.newFixedThreadPool(maxConcurrent);
	}

	/** Submits the task to be executed asynchronously.
	 * 
	 * @param task the task */
	public <T> AsyncResult<T> submit (final AsyncTask<T> task) {
		// Submitting after dispose() has shut the executor down fails here with this message, not with
		// the executor's own rejection.
		if (executor.isShutdown()) throw new GdxRuntimeException("Cannot run tasks on an executor that has been shutdown (disposed)");
		return new AsyncResult<T>(executor.submit(new Callable<T>() {
			
			@Override
			public T call () throws Exception {
				return task.call();
			}
		}));
	}

	/** Shuts down the executor and waits for running tasks to finish. */
	@Override
	public void dispose () {
		executor.shutdown();
		try {
			// There is no practical time limit, so dispose() blocks until every running and already
			// queued task has finished.
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// If interrupted while waiting, tasks may still be running when this is thrown.
			throw new GdxRuntimeException("Couldn't shutdown loading thread", e);
		}
	}
}
