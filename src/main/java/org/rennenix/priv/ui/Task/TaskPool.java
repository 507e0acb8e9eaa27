package org.rennenix.priv.ui.Task;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared executor for the app's background tasks (AsyncTask.executeOnExecutor). Up to four tasks
 * run at once; the rest wait in order. Idle threads end after 30 s.
 */
public class TaskPool {

	private static final int POOL_SIZE = 4;

	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "AnTask #" + count.getAndIncrement());
		}
	};

	public static final Executor AN_TASK_EXECUTOR;

	static {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), THREAD_FACTORY);
		executor.allowCoreThreadTimeOut(true);
		AN_TASK_EXECUTOR = executor;
	}
}
