/*
 * Each createTask queues a job on a pool of uMaxTasks daemon threads. The job streams the URL into
 * savePath and reports connect, cumulative bytes, completion or error through send, which posts to
 * a Handler that calls the listeners. Every job and message carries the generation current when
 * its task was created. clear() advances that generation, so queued jobs skip, running jobs stop
 * before their next write, and the handler drops stale messages.
 */
package peldelin.AddOn.xhttpsdk.com;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;

/**
 * Downloads files in the background, at most uMaxTasks at once. Every callback arrives on the
 * thread that built the manager; after clear() no callback of an earlier task arrives.
 */
public class xdownloadTaskManager {
	public interface OndownloadConnectListener {
		void ondownloadConnect(int taskId);
	}

	public interface OndownloadUpdateListener {
		void ondownloadUpdate(int taskId, int readLength);
	}

	public interface OndownloadCompleteListener {
		void ondownloadComplete(int taskId, int fileSize);
	}

	public interface OndownloadErrorListener {
		void ondownloadError(int taskId, Exception ex);
	}

	private OndownloadConnectListener connectListener;
	private OndownloadUpdateListener updateListener;
	private OndownloadCompleteListener completeListener;
	private OndownloadErrorListener errorListener;
	/**
	 * Milliseconds, applied to both connect and read by xhttpAsync.open.
	 */
	private int uTimeOut = 10000;
	/**
	 * Read only when the pool is first built, so changing it after the first createTask has no
	 * effect.
	 */
	private int uMaxTasks = 1;
	private ExecutorService executor;
	// tasks created before the latest clear() belong to an older generation and are dropped
	private volatile int uGeneration = 0;

	public void setOndownloadConnectListener(OndownloadConnectListener l) {
		connectListener = l;
	}

	public void setOndownloadUpdateListener(OndownloadUpdateListener l) {
		updateListener = l;
	}

	public void setOndownloadCompleteListener(OndownloadCompleteListener l) {
		completeListener = l;
	}

	public void setOndownloadErrorListener(OndownloadErrorListener l) {
		errorListener = l;
	}

	public void settimeOut(int timeOut) {
		uTimeOut = timeOut;
	}

	public void setmaxTasks(int maxTasks) {
		uMaxTasks = maxTasks;
	}

	/**
	 * Returns id unchanged. Progress values are running byte totals, not percentages. For example,
	 * a 10000-byte body read in full 4096-byte chunks reports 4096, 8192 and 10000, then completes
	 * with 10000.
	 */
	public int createTask(final int id, final String url, final String savePath) {
		if (executor == null) {
			executor = xhttpAsync.newPool(uMaxTasks, "xdownloadTask");
		}
		final int uTaskGeneration = uGeneration;
		executor.execute(() -> {
			if (uTaskGeneration != uGeneration)
				return;
			try {
				HttpURLConnection conn = xhttpAsync.open(url, uTimeOut);
				int code = conn.getResponseCode();
				// A non-2xx status such as 404 is reported only as an error with value 0, before
				// any connect callback and before the file is created.
				if (code / 100 != 2)
					throw new IOException("HTTP " + code + " " + url);
				send(0, id, 0, uTaskGeneration, null);
				File file = new File(savePath);
				File parent = file.getParentFile();
				if (parent != null)
					parent.mkdirs();
				int uRead = 0;
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer)) != -1) {
						if (uTaskGeneration != uGeneration)
							return;
						out.write(buffer, 0, read);
						uRead += read;
						send(1, id, uRead, uTaskGeneration, null);
					}
				}
				send(2, id, uRead, uTaskGeneration, null);
			} catch (Exception e) {
				send(3, id, 0, uTaskGeneration, e);
			}
		});
		return id;
	}

	/**
	 * Only advances the counter. It neither interrupts a job blocked in a read nor shuts the pool
	 * down, and the file of a stopped job stays as written so far.
	 */
	public void clear() {
		uGeneration++;
	}

	private void send(int what, int id, int value, int generation, Exception e) {
		Message msg = handler.obtainMessage(what, id, value, new Object[] { generation, e });
		handler.sendMessage(msg);
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Object[] info = (Object[]) msg.obj;
			// For example, a message stamped 0 that arrives after one clear(), when the generation
			// is 1, is discarded.
			if ((Integer) info[0] != uGeneration)
				return;
			switch (msg.what) {
			case 0:
				if (connectListener != null)
					connectListener.ondownloadConnect(msg.arg1);
				break;
			case 1:
				if (updateListener != null)
					updateListener.ondownloadUpdate(msg.arg1, msg.arg2);
				break;
			case 2:
				if (completeListener != null)
					completeListener.ondownloadComplete(msg.arg1, msg.arg2);
				break;
			case 3:
				if (errorListener != null)
					errorListener.ondownloadError(msg.arg1, (Exception) info[1]);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
}
