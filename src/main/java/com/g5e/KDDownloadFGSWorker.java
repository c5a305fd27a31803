/*
 * WorkManager worker that runs one KDDownloadEngine download as foreground work. It reads the URL,
 * optional headers and temp path from input data, asks to become foreground with an indeterminate
 * notification, and starts the engine only after that request succeeds. Engine callbacks become
 * progress data and notification updates, then settle the returned future as success, failure or
 * cancellation. Cancelling that future or stopping the worker cancels the engine.
 */
package com.g5e;

import android.app.Notification;
import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class KDDownloadFGSWorker extends ListenableWorker {

	/**
	 * Keys shared by input, progress and output data.
	 */
	static final String KEY_URL = "url";
	static final String KEY_HEADERS = "headers";
	static final String KEY_TEMP_PATH = "tempPath";
	static final String KEY_PROGRESS_BYTES = "bytes";
	static final String KEY_PROGRESS_TOTAL = "total";

	private KDDownloadEngine mEngine;

	public KDDownloadFGSWorker(Context context, WorkerParameters params) {
		super(context, params);
		KDDownloadEngine.ensureChannel(context);
	}

	@Override
	public ListenableFuture<Result> startWork() {

		final String url = getInputData().getString(KEY_URL);
		final String headers = getInputData().getString(KEY_HEADERS);
		final String tempPath = getInputData().getString(KEY_TEMP_PATH);

		if (url == null || tempPath == null) {
			// Missing required input returns an already settled failure without starting
			// foreground work.
			return error("Missing url or tempPath in input data");
		}

		final ListenableFuture<Void> fgs = setForegroundAsync(createForegroundInfo(0, -1));

		return CallbackToFutureAdapter.getFuture(completer -> {

			fgs.addListener(() -> {
				try {
					// get rethrows if promotion to foreground failed, which settles the future
					// with that exception instead of downloading.
					fgs.get();

					mEngine = new KDDownloadEngine();
					mEngine.start(getApplicationContext(), url, headers, tempPath, new KDDownloadEngine.Callback() {

						@Override
						public void onProgress(String u, long bytes, long total) {
							setProgressAsync(new Data.Builder()
									.putLong(KEY_PROGRESS_BYTES, bytes)
									.putLong(KEY_PROGRESS_TOTAL, total)
									.putString(KEY_URL, u)
									.build());

							// Update the foreground notification with progress.
							final ForegroundInfo info = createForegroundInfo(bytes, total);
							final NotificationManagerCompat nm = NotificationManagerCompat.from(getApplicationContext());
							// Reposting under the same id updates the foreground notification in
							// place.
							nm.notify(info.getNotificationId(), info.getNotification());
						}

						@Override
						public void onComplete(String u, long bytes) {
							// On success, the total is reported as equal to the bytes received.
							completer.set(ListenableWorker.Result.success(
									new Data.Builder().putString(KEY_URL, u).putLong(KEY_PROGRESS_BYTES, bytes).putLong(KEY_PROGRESS_TOTAL, bytes).build()
							));
						}

						@Override
						public void onFailed(String u, String error) {
							completer.set(ListenableWorker.Result.failure(
									new Data.Builder().putString("error", error).putString(KEY_URL, u).build()
							));
						}

						@Override
						public void onCancelled(String u) {
							completer.setCancelled();
						}
					});
				} catch (Exception exception) {
					completer.setException(exception);
				}

			}, Runnable::run);

			// Runs when the returned future is cancelled; mEngine is still null if the engine has
			// not started yet.
			completer.addCancellationListener(() -> {
				if (mEngine != null) {
					mEngine.cancel();
					mEngine = null;
				}
			}, Runnable::run);

			// Label used only for debugging the future.
			return "KDDownloadFGSWorker";
		});
	}

	private ForegroundInfo createForegroundInfo(long bytes, long total) {
		final Notification notification = KDDownloadEngine.buildNotification(getApplicationContext(), bytes, total);
		return new ForegroundInfo(KDDownloadEngine.NOTIFICATION_ID, notification);
	}

	@Override
	public void onStopped() {
		super.onStopped();
		if (mEngine != null) {
			mEngine.cancel();
			mEngine = null;
		}
	}

	private static ListenableFuture<Result> error(String message) {
		return CallbackToFutureAdapter.getFuture(completer -> {
			completer.set(Result.failure(new Data.Builder().putString("error", message).build()));
			return "error";
		});
	}


}
