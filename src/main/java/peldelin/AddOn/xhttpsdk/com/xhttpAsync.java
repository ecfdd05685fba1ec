/*
 * Runs each get or post as a job on a fixed pool of daemon threads, reporting through send and a
 * Handler. It sends a connect with the status code, percent progress when the length is known,
 * then either the body as UTF-8 text or the exception. newPool and open are shared with
 * xdownloadTaskManager in the same package.
 */
package peldelin.AddOn.xhttpsdk.com;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous HTTP requests: at most uMaxTasks run at once, the others wait their turn. Every
 * callback arrives on the thread that built the object.
 */
public class xhttpAsync {
	public interface OnConnectListener {
		void onConnect(xhttpAsync httpAsync, int tag, int code);
	}

	public interface OnDownloadListener {
		void onDownload(xhttpAsync httpAsync, int tag, int percent);
	}

	public interface OnCompleteListener {
		void onComplete(xhttpAsync httpAsync, Object result, int tag, int code);
	}

	public interface OnErrorListener {
		void onError(xhttpAsync httpAsync, Exception e, int tag, int code);
	}

	private OnConnectListener connectListener;
	private OnDownloadListener downloadListener;
	private OnCompleteListener completeListener;
	private OnErrorListener errorListener;
	private final int uTimeOut;
	private final ExecutorService executor;

	/**
	 * uMaxTasks must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
	 */
	public xhttpAsync(int uMaxTasks, int timeOut) {
		uTimeOut = timeOut;
		executor = newPool(uMaxTasks, "xhttpAsync");
	}

	/**
	 * Daemon threads do not keep the JVM alive on their own, and all threads of one pool share the
	 * name sName.
	 */
	static ExecutorService newPool(int uThreads, String sName) {
		return Executors.newFixedThreadPool(uThreads, r -> {
			Thread t = new Thread(r, sName);
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * openConnection does not connect yet. The connection happens at getOutputStream or
	 * getResponseCode, both bound by these millisecond timeouts.
	 */
	static HttpURLConnection open(String url, int timeOut) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeOut);
		conn.setReadTimeout(timeOut);
		return conn;
	}

	public void setOnConnectListener(OnConnectListener l) {
		connectListener = l;
	}

	public void setOnDownloadListener(OnDownloadListener l) {
		downloadListener = l;
	}

	public void setOnCompleteListener(OnCompleteListener l) {
		completeListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		errorListener = l;
	}

	public void get(int tag, String url) {
		request(tag, url, null);
	}

	public void post(int tag, String url, String body) {
		request(tag, url, body);
	}

	/**
	 * A null body leaves the default GET. A non-null body sets doOutput, which makes
	 * HttpURLConnection send a POST carrying that body.
	 */
	private void request(final int tag, final String url, final String body) {
		executor.execute(() -> {
			// Stays 0 if the failure comes before any response, such as a connect timeout, so
			// onError then gets code 0.
			int code = 0;
			try {
				HttpURLConnection conn = open(url, uTimeOut);
				if (body != null) {
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = conn.getOutputStream()) {
						out.write(body.getBytes("UTF-8"));
					}
				}
				code = conn.getResponseCode();
				// Sent before the status check, so a 404 gives onConnect with 404 and then onError
				// with 404.
				send(0, tag, code, null);
				if (code / 100 != 2)
					throw new IOException("HTTP " + code + " " + url);
				long lLength = conn.getContentLengthLong();
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				try (InputStream in = conn.getInputStream()) {
					byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer)) != -1) {
						result.write(buffer, 0, read);
						// A length of -1 means unknown and gives no progress. For example, with
						// 8192 bytes expected, the first 4096 bytes report 50.
						if (lLength > 0)
							send(1, tag, (int) (100 * result.size() / lLength), null);
					}
				}
				send(2, tag, code, result.toString("UTF-8"));
			} catch (Exception e) {
				send(3, tag, code, e);
			}
		});
	}

	/**
	 * arg1 carries the tag and arg2 the code or percent.
	 */
	private void send(int what, int tag, int code, Object obj) {
		handler.sendMessage(handler.obtainMessage(what, tag, code, obj));
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (connectListener != null)
					connectListener.onConnect(xhttpAsync.this, msg.arg1, msg.arg2);
				break;
			case 1:
				if (downloadListener != null)
					downloadListener.onDownload(xhttpAsync.this, msg.arg1, msg.arg2);
				break;
			case 2:
				if (completeListener != null)
					completeListener.onComplete(xhttpAsync.this, msg.obj, msg.arg1, msg.arg2);
				break;
			case 3:
				if (errorListener != null)
					errorListener.onError(xhttpAsync.this, (Exception) msg.obj, msg.arg1, msg.arg2);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
}
