/*
 * JobService that runs the same download as a user-initiated data transfer job, reading the URL,
 * headers and temp path from the job extras. It shows and updates a progress notification, records
 * the URL through KDNativeDownload.writeUrlFile on success, and calls jobFinished without
 * rescheduling on each terminal callback.
 */
package com.g5e;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class KDDownloadUIDTJob extends JobService {

	private KDDownloadEngine mEngine;

	@Override
	public void onCreate() {
		super.onCreate();
		KDDownloadEngine.ensureChannel(this);
	}

	@Override
	public boolean onStartJob(final JobParameters params) {

		final String url = params.getExtras().getString("url");
		final String headers = params.getExtras().getString("headers");
		final String tempPath = params.getExtras().getString("tempPath");

		if (url == null || tempPath == null) {
			// Missing extras end the job at once without rescheduling.
			jobFinished(params, false);
			return false;
		}

		updateNotification(params, url, 0, -1);

		mEngine = new KDDownloadEngine();
		mEngine.start(this, url, headers, tempPath, new KDDownloadEngine.Callback() {

			@Override
			public void onProgress(String u, long bytes, long total) {
				updateNotification(params, u, bytes, total);
			}

			@Override
			public void onComplete(String u, long bytes) {
				KDNativeDownload.writeUrlFile(tempPath, u);
				updateNotification(params, u, bytes, bytes);
				jobFinished(params, false);
				mEngine = null;
			}

			@Override
			public void onFailed(String u, String error) {
				jobFinished(params, false);
				mEngine = null;
			}

			@Override
			public void onCancelled(String u) {
				jobFinished(params, false);
				mEngine = null;
			}
		});

		// True keeps the job running while the download continues on the engine's thread.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		if (mEngine != null) {
			mEngine.cancel();
			mEngine = null;
		}
		// Returning true asks the system to reschedule the stopped job; the next start resumes
		// from the temp file.
		return true;
	}

	@Override
	public void onNetworkChanged(JobParameters params) {
		// Network changes are ignored.
	}

	private void updateNotification(JobParameters params, String url, long bytes, long total) {
		// Report transfer progress to the system for this user-initiated job.
		updateEstimatedNetworkBytes(params, total, 0);
		updateTransferredNetworkBytes(params, bytes, 0);

		// The notification is removed when the job ends.
		setNotification(params, KDDownloadEngine.NOTIFICATION_ID, KDDownloadEngine.buildNotification(this, bytes, total), JobService.JOB_END_NOTIFICATION_POLICY_REMOVE);
	}


}
