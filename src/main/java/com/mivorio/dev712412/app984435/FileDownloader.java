/*
 * Downloads one URI per request to a file or directory on the IntentService worker thread, holding
 * a Wi-Fi lock while it runs. It reports start, progress, completion, error and cancellation
 * through local broadcasts. Each broadcast copies the request's extras and adds FROM_URI and
 * related keys. onStartCommand runs on the main thread before a request is queued, so a cancel
 * request can stop the running download at once. It does so by setting the volatile cancelled flag
 * and the listener's flag, after matching the request against the fromUri and timestamp fields
 * that onHandleIntent stores. The queued cancel intent itself is later ignored.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Broadcast actions are this base plus "." plus one of the suffixes below, and every extra key
	 * is EXTRA_BASE plus a suffix such as ".FROM_URI".
	 */
	private static final String BROADCAST_BASE_ACTION = "com.mivorio.dev712412.app984435.FileDownloader.broadcast";
	private static final String EXTRA_BASE = "com.mivorio.dev712412.app984435.extra";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.FileDownloader.action.CANCEL";

	private static final String BROADCAST_STATUS = "DOWNLOADING";
	private static final String BROADCAST_ERROR = "ERROR";
	private static final String BROADCAST_PROGRESS = "PROGRESS";
	private static final String BROADCAST_DOWNLOADED = "DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "CANCELLED";

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Replaced for each download; setting its cancelled flag makes onProgress return true, which
	 * ends the Downloader loop.
	 */
	DownloadProgressListener progressListener;
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success or when an existing file is kept. Returns null for null
	 * arguments or after an IOException, once an error has been broadcast. Throws
	 * IllegalArgumentException when a directory target yields no file name.
	 */
	private File downloadFile(String from, final String to, final String acceptHeader,
			final Collection<String> unacceptableTypes, final boolean overwriteExisting, final Intent callerIntent) {
		if (from == null || to == null) {
			return null;
		}

		File file = new File(to);

		if (file.isDirectory()) {
			// The name is guessed from the URL, so a URL ending in /report.pdf saves as report.pdf
			// inside the directory.
			final String filename = URLUtil.guessFileName(from, null, null);

			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			file = new File(file, filename);
		}

		// With overwrite off, an existing file skips the download, and onHandleIntent still
		// broadcasts DOWNLOADED for it.
		if (!overwriteExisting && file.exists()) {
			return file;
		}

		String path = from;
		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		final WifiManager.WifiLock lock = wifiManager
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (lock != null) {
				// Without reference counting, one release frees the lock however many times it was
				// acquired.
				lock.setReferenceCounted(false);

				try {
					lock.acquire();
				} catch (final UnsupportedOperationException e) {
					// A failed acquire is only logged, and the download continues without the
					// lock.
					e.printStackTrace();
				}
			}

			final String filePath = file.getAbsolutePath();

			// broadcast start of download
			{
				Intent intent = new Intent();
				intent.setAction(BROADCAST_BASE_ACTION + "." + BROADCAST_STATUS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (callerIntent != null) {
					// The caller's extras go in first so receivers can match the broadcast to
					// their request; FROM_URI and TO_PATH are then written over any same-named
					// keys.
					intent.putExtras(callerIntent.getExtras());
				}
				intent.putExtra(EXTRA_BASE + ".FROM_URI", path);
				intent.putExtra(EXTRA_BASE + ".TO_PATH", filePath);
				broadcastManager.sendBroadcast(intent);
			}

			progressListener = new DownloadProgressListener(path, new Intent(callerIntent));
			// Blocks until the transfer ends, throws, or the listener reports cancellation.
			Downloader.download(path, file, acceptHeader, unacceptableTypes, progressListener);
		} catch (final IOException e) {
			e.printStackTrace();
			broadcastError(path, e.getMessage(), callerIntent);
			return null;
		} finally {
			// Runs on every way out of the try, unchecked exceptions included, so the lock is not
			// left held.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}

		return file;
	}

	private void broadcastCancelled(final String path, final Intent callerIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_BASE_ACTION + "." + BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (callerIntent != null && callerIntent.getExtras() != null)
			intent.putExtras(callerIntent.getExtras());
		intent.putExtra(EXTRA_BASE + ".FROM_URI", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String path, final String errorMessage, final Intent callerIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_BASE_ACTION + "." + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (callerIntent != null && callerIntent.getExtras() != null)
			intent.putExtras(callerIntent.getExtras());
		intent.putExtra(EXTRA_BASE + ".FROM_URI", path);
		intent.putExtra(EXTRA_BASE + ".ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks the flags as well, so a download still running when the service is destroyed stops
		// at its next progress callback.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}
	 *            . This may be null if the service is being restarted after its
	 *            process has gone away, and it had previously returned anything
	 *            except {@link android.app.Service#START_STICKY_COMPATIBILITY}
	 *            .
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Cancel requests are fully handled in onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Stored in fields so onStartCommand can check an incoming cancel against the request in
		// progress.
		fromUri = intent.getStringExtra(EXTRA_BASE + ".FROM_URI");
		timestamp = intent.getLongExtra(EXTRA_BASE + ".TIMESTAMP", 0);
		final String toPath = intent.getStringExtra(EXTRA_BASE + ".TO_PATH");
		final String acceptHeader = intent.getStringExtra(EXTRA_BASE + ".ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_BASE
				+ ".UNACCEPTABLE_MIME_TYPES");
		// An absent OVERWRITE extra means overwrite.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_BASE + ".OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

			// Checked before the file result, so a cancelled request broadcasts CANCELLED rather
			// than DOWNLOADED.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
				return;
			}

			// A null file means downloadFile already broadcast an error.
			if (file != null) {
				broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String path = intent.getStringExtra(EXTRA_BASE + ".FROM_URI");
				final long timestamp = intent.getLongExtra(EXTRA_BASE + ".TIMESTAMP", 0);
				boolean ok = true;
				// A cancel older than the current request is ignored; for example, a cancel
				// timestamp of 100 against a current 200 leaves ok false. A zero on either side
				// skips the check.
				if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
					ok = false;
				}
				// A null path cancels whatever is running, and an empty path matches nothing. Any
				// other path must equal the current fromUri and pass the timestamp check.
				if (path == null || (path.length() > 0 && path.equals(fromUri) && ok)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// Cancel intents are queued too, which is why onHandleIntent returns early for them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Turns Downloader callbacks into progress broadcasts and carries the cancel signal back
	 * through the return value of onProgress.
	 */
	final class DownloadProgressListener implements Downloader.ProgressListener {
		private final String fromUri;
		private final Intent originalIntent;
		/**
		 * Stays 0 until the Downloader calls setTotalBytes.
		 */
		private long totalBytes;
		boolean cancelled;

		DownloadProgressListener(final String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		/**
		 * @return true if the process should be cancelled
		 */
		@Override
		public final boolean onProgress(long bytesRead) {
			// After cancellation no further progress is broadcast, and true is returned on every
			// call.
			if (!cancelled)
				FileDownloader.this.broadcastProgress(fromUri, bytesRead, totalBytes, originalIntent);
			return cancelled;
		}

		@Override
		public final int getProgressInterval() {
			// Uses the larger of 5% of totalBytes and 2097152. For 100,000,000 total that is
			// 5,000,000; for 10,000,000 the 500,000 share is below the floor, so 2097152 applies,
			// as it also does while totalBytes is 0.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}
	}

	/**
	 * Progress broadcasts carry the caller's extras plus bytes read so far and the total.
	 */
	private void broadcastProgress(String path, long bytesRead, long totalBytes, Intent callerIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_BASE_ACTION + "." + BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (callerIntent != null)
			intent.putExtras(callerIntent.getExtras());
		intent.putExtra(EXTRA_BASE + ".FROM_URI", path);
		intent.putExtra(EXTRA_BASE + ".PROGRESS_BYTES", bytesRead);
		intent.putExtra(EXTRA_BASE + ".TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The final broadcast reports the absolute path actually written, which may differ from the
	 * requested TO_PATH when that was a directory.
	 */
	private void broadcastDownloaded(final String path, final String filePath, final Intent callerIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_BASE_ACTION + "." + BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (callerIntent != null)
			intent.putExtras(callerIntent.getExtras());
		intent.putExtra(EXTRA_BASE + ".FROM_URI", path);
		intent.putExtra(EXTRA_BASE + ".TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}
}
