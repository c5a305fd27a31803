/*
 * Starts a background download of url into tempPath, with the headers string passed along. From
 * API 34 it schedules a user-initiated job run by KDDownloadUIDTJob; before that it enqueues a
 * KDDownloadFGSWorker with WorkManager. Both paths carry the same three values, as job extras or
 * worker input, and both require a network. writeUrlFile records the source URL next to the
 * downloaded file.
 */
package com.g5e;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The engine's entry to downloads: a user-initiated job on API 34 and later, a foreground worker
 * before.
 */
public class KDNativeDownload {

	public static void start(Context context, String url, String headers, String tempPath) {
		// 34 is the first API level with user-initiated jobs, which setUserInitiated needs.
		if (Build.VERSION.SDK_INT >= 34) {
			final PersistableBundle extras = new PersistableBundle();
			extras.putString("url", url);
			extras.putString("headers", headers);
			extras.putString("tempPath", tempPath);
			// One job per temp file, so a second start for the same file replaces the first.
			final JobInfo job = new JobInfo.Builder(tempPath.hashCode(), new ComponentName(context, KDDownloadUIDTJob.class))
					.setUserInitiated(true)
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setExtras(extras)
					.build();
			context.getSystemService(JobScheduler.class).schedule(job);
		} else {
			final Data data = new Data.Builder()
					.putString(KDDownloadFGSWorker.KEY_URL, url)
					.putString(KDDownloadFGSWorker.KEY_HEADERS, headers)
					.putString(KDDownloadFGSWorker.KEY_TEMP_PATH, tempPath)
					.build();
			// enqueue adds a new request on every call, so unlike the job path, a second start for
			// the same file is not replaced.
			WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(KDDownloadFGSWorker.class)
					.setInputData(data)
					.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
					.build());
		}
	}

	/**
	 * Writes the URL into tempPath + ".url", so the engine can tell which URL a finished file came
	 * from.
	 */
	static void writeUrlFile(String tempPath, String url) {
		// The .url file is overwritten each time. An IOException, for example from a missing
		// parent directory, is logged and swallowed, so the caller never sees it.
		try (FileOutputStream out = new FileOutputStream(tempPath + ".url")) {
			out.write(url.getBytes(StandardCharsets.UTF_8));
		} catch (IOException exception) {
			Log.e("KDNativeDownload", "Failed to write the URL file of " + tempPath, exception);
		}
	}
}
