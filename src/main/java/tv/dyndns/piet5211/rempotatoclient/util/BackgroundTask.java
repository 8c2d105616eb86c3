/*
 * Runs doInBackground once per instance on a shared thread pool and hands the outcome to a Handler
 * thread, where onPostExecute or onCancelled is called. execute moves status from PENDING to
 * RUNNING, calls onPreExecute on the caller's thread, stores the params in the worker and queues
 * the FutureTask. The task's done() posts a TaskMessage to the static handler, which dispatches by
 * message code, and status becomes FINISHED only after onPostExecute has run.
 */
package tv.dyndns.piet5211.rempotatoclient.util;

import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// op basis van de sources van AsyncTask
public abstract class BackgroundTask<Params, Progress, Result> {
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadNumber = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
		}
	};

	/**
	 * With an unbounded queue the pool never grows past its 5 core threads, because
	 * ThreadPoolExecutor adds threads only when the queue refuses a task, so further tasks wait in
	 * workQueue.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, workQueue,
			threadFactory);

	private static class TaskMessage<Data> {
		final BackgroundTask task;
		final Data[] data;

		TaskMessage(BackgroundTask task, Data... data) {
			this.task = task;
			this.data = data;
		}
	}

	private static class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			TaskMessage taskMessage = (TaskMessage) msg.obj;
			switch (msg.what) {
			case MESSAGE_POST_RESULT:
				// There is only one result
				taskMessage.task.deliverResult(taskMessage.data[0]);
				break;
			case MESSAGE_POST_PROGRESS:
				taskMessage.task.onProgressUpdate(taskMessage.data);
				break;
			case MESSAGE_POST_CANCEL:
				taskMessage.task.onCancelled();
				break;
			}
		}
	}

	/**
	 * Created when the class loads, so it is bound to that thread's Looper and every callback
	 * below runs there; the class must first be used from a thread that has a Looper, normally the
	 * main thread.
	 */
	private static final ResultHandler handler = new ResultHandler();

	private volatile Status status = Status.PENDING;

	public enum Status {
		PENDING, RUNNING, FINISHED,
	}

	protected void onPreExecute() {
	}

	private void deliverResult(Result result) {
		onPostExecute(isCancelled() ? null : result);
		status = Status.FINISHED;
	}

	protected void onPostExecute(Result result) {
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return future.cancel(mayInterruptIfRunning);
	}

	protected void onCancelled() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {
	}

	/**
	 * Only a PENDING task may start, so each instance runs once; a second call throws
	 * IllegalStateException whether the first run is still going or done.
	 */
	public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
		if (status != Status.PENDING) {
			switch (status) {
			case RUNNING:
				throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
			case FINISHED:
				throw new IllegalStateException("Cannot execute task:"
						+ " the task has already been executed "
						+ "(a task can be executed only once)");
			}
		}

		status = Status.RUNNING;

		onPreExecute();

		// params must be stored before the future is queued, because the pool thread reads
		// worker.params in call().
		worker.params = params;
		executor.execute(future);

		return this;
	}

	private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
		@Override
		public Result call() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			return doInBackground(params);
		}
	};

	private final FutureTask<Result> future = new FutureTask<Result>(worker) {
		// Runs on the pool thread once the future completes or is cancelled, so get() returns at
		// once; a failure in doInBackground becomes a RuntimeException on that thread and nothing
		// is posted.
		@Override
		protected void done() {
			Result result = null;

			try {
				result = get();
			} catch (InterruptedException e) {
				android.util.Log.w("AsyncTask", e);
			} catch (ExecutionException e) {
				throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
			} catch (CancellationException e) {
				// A cancelled future posts only the cancel message, so onPostExecute is not called
				// for it.
				handler.obtainMessage(MESSAGE_POST_CANCEL, new TaskMessage<Result>(BackgroundTask.this, (Result[]) null)).sendToTarget();
				return;
			} catch (Throwable t) {
				throw new RuntimeException("An error occured while executing doInBackground()", t);
			}

			handler.obtainMessage(MESSAGE_POST_RESULT, new TaskMessage<Result>(BackgroundTask.this, result))
					.sendToTarget();
		}
	};

	public final boolean isCancelled() {
		return future.isCancelled();
	}

	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_POST_PROGRESS = 0x2;
	private static final int MESSAGE_POST_CANCEL = 0x3;

	private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
		Params[] params;
	}
}
