/*
 * Downloads one URL into a temp file over Cronet, resuming from the file's current length with a
 * Range header and reporting progress, completion, failure or cancellation through Callback. start
 * reads the file size and builds the request, and the output channel is opened once the response
 * headers arrive. Each chunk read is appended and the next read requested until Cronet reports
 * success, failure or cancel. All Cronet callbacks share one static single-thread executor, and
 * cancel closes the channel on that same thread. Static helpers create the notification channel
 * and the progress notification that the worker and the job display.
 */
package com.g5e;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

public class KDDownloadEngine {

	public interface Callback {
		void onProgress(String url, long bytes, long total);
		void onComplete(String url, long bytes);
		void onFailed(String url, String error);
		void onCancelled(String url);
	}

	// Known total size per temp file name.
	static final ConcurrentHashMap<String, Long> s_TotalBytes = new ConcurrentHashMap<>();

	/**
	 * Minimum gap between progress reports from reads; with mLastProgress starting at 0, the first
	 * read always reports.
	 */
	static final long PROGRESS_INTERVAL_MS = 1500;
	/**
	 * One id shared by the worker and the job, so each update replaces the same notification.
	 */
	static final int NOTIFICATION_ID = 1;

	// Cronet callbacks are delivered on this single thread.
	private static final Executor sExecutor = Executors.newSingleThreadExecutor();
	// Created lazily from the application context.
	private static volatile CronetEngine sEngine;

	/**
	 * -1 means the total size is not known.
	 */
	private long mTotalBytes = -1L;
	private long mLastProgress;
	private long mDownloaded;
	private FileChannel mChannel;
	private Callback mCallback;
	private UrlRequest mRequest;

	public static void ensureChannel(Context context) {
		final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		final NotificationChannelCompat channel = new NotificationChannelCompat.Builder("kd_download", NotificationManagerCompat.IMPORTANCE_LOW)
				.setName("Downloads")
				.build();
		manager.createNotificationChannel(channel);
	}

	public static Notification buildNotification(Context context, long bytes, long total) {
		// Percent uses integer maths, so 30 of 120 bytes gives 25; a total of 0 or less gives 0
		// and an indeterminate bar.
		final int percent = total > 0 ? (int) (bytes * 100 / total) : 0;
		return new NotificationCompat.Builder(context, "kd_download")
				.setContentTitle("Downloading...")
				.setContentText(percent + "%")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setProgress(100, percent, total <= 0)
				.setOngoing(true)
				.build();
	}

	private static CronetEngine engine(Context context) {
		// Double-checked creation on the volatile field, built from the application context so
		// that no activity is held.
		if (sEngine != null) {
			return sEngine;
		}
		synchronized (KDDownloadEngine.class) {
			if (sEngine == null) {
				sEngine = new CronetEngine.Builder(context.getApplicationContext())
						.enableHttp2(true)
						.enableBrotli(true)
						.build();
			}
		}
		return sEngine;
	}

	public void start(Context context, final String url, String headers, String tempPath, Callback callback) {

		final File tempFile = new File(tempPath);
		tempFile.getParentFile().mkdirs();
		// Existing temp bytes are kept and the download resumes after them; a 1000-byte file asks
		// for bytes=1000-.
		final long rangeOffset = tempFile.exists() ? tempFile.length() : 0L;
		mCallback = callback;
		mDownloaded = rangeOffset;

		final UrlRequest.Callback callbackImpl = new UrlRequest.Callback() {

			@Override
			public void onRedirectReceived(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, String newUrl) {
				// Follow every redirect.
				urlRequest.followRedirect();
			}

			@Override
			public void onResponseStarted(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo) {
				int httpCode = urlResponseInfo.getHttpStatusCode();
				if (httpCode == 416) {
					// HTTP 416 Range Not Satisfiable: discard the partial temp file and fail.
					urlRequest.cancel();
					// The temp file is deleted so the next start requests from byte 0.
					mDownloaded = 0L;
					new File(tempPath).delete();
					mCallback.onFailed(url, "download_failed_fetching_url");
					return;
				}
				if (httpCode < 200 || httpCode >= 300) {
					// Any other non-2xx status fails the download.
					urlRequest.cancel();
					mCallback.onFailed(url, "download_failed_fetching_url");
					return;
				}
				if (httpCode == 200 && rangeOffset > 0) {
					// Server ignored our Range and sent the full body.  Overwrite from byte 0.
					mDownloaded = 0L;
				}
				// Determine total from Content-Length.  For a 206 this is the remaining bytes;
				// for a 200 this is the full size.
				try {
					Map<String, List<String>> responseHeaders = urlResponseInfo.getAllHeaders();
					List<String> contentLengthValues = responseHeaders.get("Content-Length");
					if (contentLengthValues != null && !contentLengthValues.isEmpty()) {
						// For a 206 resuming at 1000 with a Content-Length of 4000, the total is
						// 5000; for a 200 after a reset, it is the Content-Length alone.
						mTotalBytes = mDownloaded + Long.parseLong(contentLengthValues.get(0));
						s_TotalBytes.put(new File(tempPath).getName(), mTotalBytes);
					}
				} catch (NumberFormatException ignored) {
					// Malformed Content-Length — mTotalBytes stays unchanged.
				}
				try {
					// Appends only when resuming; a 200 reply that reset mDownloaded truncates the
					// file and writes from the start.
					mChannel = new FileOutputStream(tempPath, mDownloaded > 0).getChannel();
				} catch (IOException exception) {
					// Temp file could not be opened.
					urlRequest.cancel();
					closeChannel();
					mCallback.onFailed(url, "download_failed_file_missing_body");
					return;
				}
				// Read in 64 KiB chunks; the same buffer is reused for every read.
				urlRequest.read(ByteBuffer.allocateDirect(64 * 1024));
				mCallback.onProgress(url, mDownloaded, mTotalBytes);
			}

			@Override
			public void onReadCompleted(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, ByteBuffer byteBuffer) {
				((Buffer) byteBuffer).flip();
				try {
					while (byteBuffer.hasRemaining()) {
						mDownloaded += mChannel.write(byteBuffer);
					}
					long now = System.currentTimeMillis();
					if ((now - mLastProgress) >= PROGRESS_INTERVAL_MS) {
						mLastProgress = now;
						mCallback.onProgress(url, mDownloaded, mTotalBytes);
					}
				} catch (IOException exception) {
					urlRequest.cancel();
					closeChannel();
					String errorKey = "download_failed_file_missing_body";
					// An out-of-space message maps to its own error key; any other write error
					// counts as a missing body.
					if (exception.getMessage() != null && exception.getMessage().contains("No space")) {
						errorKey = "download_failed_sdcard_full";
					}
					mCallback.onFailed(url, errorKey);
					return;
				}
				((Buffer) byteBuffer).clear();
				urlRequest.read(byteBuffer);
			}

			@Override
			public void onSucceeded(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo) {
				closeChannel();
				// Without a Content-Length, the total becomes whatever was received.
				if (mTotalBytes < 0) {
					mTotalBytes = mDownloaded;
				}
				s_TotalBytes.put(new File(tempPath).getName(), mDownloaded);
				mCallback.onComplete(url, mDownloaded);
			}

			@Override
			public void onFailed(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, CronetException cronetException) {
				closeChannel();
				String message = "download_failed";
				// HTTP 400 and above reports a fetch error; other failures, including those with
				// no response, get the generic key.
				if (urlResponseInfo != null && urlResponseInfo.getHttpStatusCode() >= 400) {
					message = "download_failed_fetching_url";
				}
				mCallback.onFailed(url, message);
			}

			@Override
			public void onCanceled(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo) {
				closeChannel();
				mCallback.onCancelled(url);
			}
		};

		final UrlRequest.Builder builder = engine(context).newUrlRequestBuilder(url, callbackImpl, sExecutor);
		builder.setHttpMethod("GET");

		// Resume an in-progress download if the partial file is on disk.
		if (rangeOffset > 0) {
			builder.addHeader("Range", "bytes=" + rangeOffset + "-");
		}

		if (headers != null) {
			// Headers are lines of "Name: value". Each CR or LF splits them, so blank lines
			// vanish, and lines lacking ": " after their first character are dropped.
			final StringTokenizer tokenizer = new StringTokenizer(headers, "\r\n");
			while (tokenizer.hasMoreTokens()) {
				final String entry = tokenizer.nextToken();
				final int sep = entry.indexOf(": ");
				if (sep > 0) {
					builder.addHeader(entry.substring(0, sep), entry.substring(sep + 2));
				}
			}
		}

		mRequest = builder.build();
		mRequest.start();
	}

	/**
	 * May be called more than once; later calls only attempt to close the channel. The channel is
	 * closed on the callback thread, after any read completion that is being written.
	 */
	public void cancel() {
		if (mRequest != null) {
			mRequest.cancel();
			mRequest = null;
		}
		sExecutor.execute(this::closeChannel);
	}

	private void closeChannel() {
		if (mChannel == null) {
			return;
		}
		try {
			mChannel.close();
		} catch (IOException exception) {
		}
		// Nulled after closing, so later calls return at once; close errors are ignored.
		mChannel = null;
	}


}
