/*
 * Copies the app's bundled assets into a folder on external storage or in the app's data
 * directory, and downloads zip archives and extracts them. The copy path starts at
 * copyFileFromAssets, which shows a progress dialog and starts a thread that walks the asset tree
 * through copyFileOrDir and copyFile. The download path needs initDownLoadEnvironment first, then
 * matching URL and save-path lists and uTotalSize from the caller. startDownloadFile queues one
 * entry at a time, and ondownloadComplete queues the next until the summed sizes reach uTotalSize,
 * then extracts the last archive with unzipFile. Download errors show a dialog whose retry
 * restarts from the first entry.
 */
package peldelin.AddOn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import peldelin.AddOn.xhttpsdk.com.xdownloadTaskManager;
import peldelin.AddOn.xhttpsdk.com.xhttpAsync;

import gts.pirate.full.cn.all.wdj.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GTAssetsManager implements xhttpAsync.OnConnectListener,
		xhttpAsync.OnCompleteListener, xhttpAsync.OnDownloadListener,
		xhttpAsync.OnErrorListener,
		xdownloadTaskManager.OndownloadConnectListener,
		xdownloadTaskManager.OndownloadUpdateListener,
		xdownloadTaskManager.OndownloadCompleteListener,
		xdownloadTaskManager.OndownloadErrorListener {
	/**
	 * Created by initDownLoadEnvironment, which must run before addTask, startDownloadFile or a
	 * retry.
	 */
	private xdownloadTaskManager xdownload;

	/**
	 * Set by startDownloadFile to the save path of the most recently queued entry; these are the
	 * archive and folder that ondownloadComplete extracts into.
	 */
	String sZipFilePath;
	String sZipSavePath;

	/**
	 * Index i of this list and of vec_SaveUrl describe the same download, so both lists must be
	 * filled in the same order.
	 */
	public Vector<String> vec_DownLoadUrl;
	public Vector<String> vec_SaveUrl;

	private String sDstPath = "";
	private String sSrcPath = "";

	/**
	 * Nesting level of copyFileOrDir; it returns to 0 only as the outermost call ends.
	 */
	private int uCopyDepth = 0;

	/**
	 * Expected byte total of all downloads, set by the caller; ondownloadComplete compares the
	 * running sum against it.
	 */
	public int uTotalSize = 0;

	public int uDownloadedFileSize = 0;

	private int uFileIndex = 0;

	/**
	 * Once set, later completions only hide the updating bar; the retry button clears it.
	 */
	private boolean bDownloadError = false;

	/**
	 * Running total built by calculateFileNum; it is not reset here.
	 */
	int uWaitForCopyFileNum = 0;

	int uAlreadyCopyFileNum = 0;

	/**
	 * What 0 asks for is closing the loading dialog; the copy thread sends it here.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				GTActivity.pLoadingBar.cancel();
				break;
			}
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Registers this object for all four task-manager callbacks and creates empty URL and
	 * save-path lists.
	 */
	void initDownLoadEnvironment() {
		this.xdownload = new xdownloadTaskManager();
		this.xdownload.setOndownloadConnectListener(this);
		this.xdownload.setOndownloadUpdateListener(this);
		this.xdownload.setOndownloadCompleteListener(this);
		this.xdownload.setOndownloadErrorListener(this);

		// a time-out of 10000 ms, with up to 5 tasks at once
		this.xdownload.settimeOut(10000);
		this.xdownload.setmaxTasks(5);
		vec_DownLoadUrl = new Vector<String>();
		vec_SaveUrl = new Vector<String>();
	}

	public int addTask(int id, String url, String savePath) {
		return xdownload.createTask(id, url, savePath);
	}

	// Queue the download of the file at the current index
	public void startDownloadFile() {
		Log.e("trace", "vec_SaveUrl = " + vec_SaveUrl.get(this.uFileIndex));
		sZipFilePath = vec_SaveUrl.get(this.uFileIndex);
		// For a save path "/sdcard/game/res.zip", uPos points at the last slash and sZipSavePath
		// becomes "/sdcard/game".
		int uPos = sZipFilePath.lastIndexOf("/");
		sZipSavePath = sZipFilePath.substring(0, uPos);
		Log.e("trace", "sZipSavePath = " + sZipSavePath);
		this.addTask(this.uFileIndex, vec_DownLoadUrl.get(this.uFileIndex),
				vec_SaveUrl.get(this.uFileIndex));
		// The index moves on only after queuing, so the next call takes the following entry; an
		// index past the lists' end makes get throw.
		this.uFileIndex++;
	}

	/**
	 * Shows a non-cancelable horizontal progress dialog, Chinese text when the system language is
	 * "CN", then does the copy on a new thread.
	 */
	void copyFileFromAssets(String sSrc, String sDst) {
		Log.e("trace", "copyFileFromAssets");
		if (GTActivity.getSystemLanguage().equals("CN")) {
			GTActivity.pLoadingBar = new ProgressDialog(GTActivity.context);
			GTActivity.pLoadingBar.setTitle("请稍候...");
			GTActivity.pLoadingBar.setMessage("初始化游戏资源...");
			GTActivity.pLoadingBar
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			GTActivity.pLoadingBar.setCancelable(false);
			GTActivity.pLoadingBar.show();
		} else {
			GTActivity.pLoadingBar = new ProgressDialog(GTActivity.context);
			GTActivity.pLoadingBar.setTitle("Waiting...");
			GTActivity.pLoadingBar.setMessage("Initialize the game resources...");
			GTActivity.pLoadingBar
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			GTActivity.pLoadingBar.setCancelable(false);
			GTActivity.pLoadingBar.show();
		}
		// The walk reads the destination from sDstPath, not from its own second parameter, so the
		// field must be set before the thread starts.
		sSrcPath = sSrc;
		sDstPath = sDst;
		Thread loadingThread = new Thread() {
			public void run() {
				Log.e("trace", "begin caculate");
				uAlreadyCopyFileNum = 0;
				copyFileOrDir(sSrcPath, sDstPath);
			}
		};
		loadingThread.start();
	}

	/**
	 * An asset path whose listing is empty is counted as a file; the empty string lists the asset
	 * root, and its children are named without a leading slash.
	 */
	int calculateFileNum(String sSrc) {
		AssetManager assetManager = GTActivity.context.getAssets();

		String[] files = null;
		try {
			files = assetManager.list(sSrc);

			if (files.length == 0) {
				// is a file
				uWaitForCopyFileNum++;
			} else {
				// is a directory
				for (int i = 0; i < files.length; ++i) {
					if (sSrc.equals("")) {
						// It is 1st level
						calculateFileNum(files[i]);
					} else // It is 2nd level or higher
					{
						calculateFileNum(sSrc + "/" + files[i]);
					}
				}
			}
		} catch (IOException ex) {
			Log.e("assetserror", "I/O Exception", ex);
		}
		return uWaitForCopyFileNum;
	}

	/**
	 * Counts the files under f: every entry is counted, then one is subtracted for each directory
	 * after adding its contents. A folder with two files and a subfolder of three files gives 3 +
	 * 3 - 1 = 5.
	 */
	public long getFileCount(File f) {// 递归求取目录文件个数

		long size = 0;

		File[] flist = f.listFiles();

		size = flist.length;

		for (int i = 0; i < flist.length; i++) {

			if (flist[i].isDirectory()) {

				size = size + getFileCount(flist[i]);

				size--;

			}

		}

		return size;

	}

	void copyFileOrDir(String sSrc, String sDst) {
		// The depth returns to 0 only when the outermost call finishes, and that is the moment
		// completion is signalled.
		uCopyDepth++;
		AssetManager assetManager = GTActivity.context.getAssets();

		String[] files = null;
		try {
			files = assetManager.list(sSrc);
			if (files.length == 0) {
				// is a file copy the file
				copyFile(sSrc);
			} else {
				// is a directory, create it and copy its contents
				String sTempDstPath = "";
				// Destination root is external storage when an SD card is present, else the app's
				// data directory, followed by sDstPath and the asset path.
				if (GTActivity.isSDCardExist()) {
					sTempDstPath = Environment.getExternalStorageDirectory()
							+ "/" + sDstPath + "/" + sSrc;
				} else {
					sTempDstPath = "/data/data/"
							+ GTActivity.getApplicationPackageName() + "/"
							+ sDstPath + "/" + sSrc;
				}
				File filePath = new File(sTempDstPath);

				if (!filePath.exists()) {
					Log.e("trace", "create folder" + filePath);
					filePath.mkdirs();
				}
				// Children at the root are named without a "root/" prefix, because the root asset
				// path is the empty string.
				for (int i = 0; i < files.length; i++) {
					if (sSrc.equals("")) {
						// It is 1st level
						copyFileOrDir(files[i], "");
					} else // It is 2nd level or higher
					{
						copyFileOrDir(sSrc + "/" + files[i], "");
					}
				}
			}
		} catch (IOException ex) {
			Log.e("assetserror", "I/O Exception", ex);
		}

		uCopyDepth--;
		// Counts files and folders alike, capped at 99, and shows it as the dialog's progress.
		uAlreadyCopyFileNum++;
		if (uAlreadyCopyFileNum > 99) {
			uAlreadyCopyFileNum = 99;
		}
		GTActivity.pLoadingBar.setProgress(uAlreadyCopyFileNum);
		// Completion fires once, after every nested call has returned: the dialog is closed
		// through the handler and the completion function is called from this worker thread.
		if (uCopyDepth == 0) {
			Log.e("trace", "assets copy over");
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);

			GTActivity.callCopyCompleteFunction();
		}
	}

	/**
	 * Streams one asset to the same root and sDstPath layout as copyFileOrDir, in 1 KB chunks; the
	 * parent folder must already exist, which the directory walk ensures.
	 */
	void copyFile(String filename) {
		AssetManager assetManager = GTActivity.context.getAssets();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);
			String newFileName = "";
			if (GTActivity.isSDCardExist()) {
				newFileName = Environment.getExternalStorageDirectory() + "/"
						+ sDstPath + "/" + filename;
			} else {
				newFileName = "/data/data/"
						+ GTActivity.getApplicationPackageName() + "/"
						+ sDstPath + "/" + filename;
			}
			// Opening an existing file here replaces its contents.
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;

			Log.e("trace", "writed file = " + filename);
		} catch (Exception e) {
			Log.e("assets error", e.getMessage());
		} finally {
			// Streams are set to null after a normal close, so this only closes what an exception
			// left open.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Failure from a plain HTTP request takes the same path as a task failure: hide the updating
	 * bar and offer retry or exit.
	 */
	@Override
	public void onError(xhttpAsync xhttpasync, final Exception ex, int tag,
			int code) {
		Log.e("errortrace", "ondownloadError = " + xhttpasync + ex + tag
				+ code);
		GTActivity.showUpdatingBar(false);
		showDownloadErrorDialog();
	}

	@Override
	public void onDownload(xhttpAsync xhttpasync, int tag,
			int percent) {
	}

	@Override
	public void onComplete(xhttpAsync xhttpasync, Object result,
			int tag, int code) {
	}

	@Override
	public void onConnect(xhttpAsync xhttpasync, int tag,
			int code) {
	}

	@Override
	public void ondownloadError(int taskId, Exception ex) {
		Log.e("errortrace", "ondownloadError = " + taskId + ex);
		GTActivity.showUpdatingBar(false);
		showDownloadErrorDialog();
	}

	@Override
	public void ondownloadComplete(int taskid, int filesize) {
		// After an error, completions still arriving from other tasks only hide the bar and are
		// otherwise ignored.
		if (this.bDownloadError) {
			GTActivity.showUpdatingBar(false);
		} else {
			uDownloadedFileSize = uDownloadedFileSize + filesize;
			// With uTotalSize 300 and files of 100 and 200 bytes, the first completion leaves 100
			// < 300 and queues the next entry; the second reaches 300 and extracts.
			if (uDownloadedFileSize >= uTotalSize) {
				Log.e("trace", "download file completed!");

				// Only the zip at the last queued index is extracted, into the folder that holds
				// it. The archive is then deleted; one that can't be extracted is a failed download.
				if (!unzipFile(sZipFilePath, sZipSavePath + "/")) {
					ondownloadError(taskid, new IOException("can't extract " + sZipFilePath));
					return;
				}

				File file = new File(sZipFilePath);
				if (file != null && file.exists()) {
					file.delete();
				}
				// Dialog close and the completion callback run only when a loading dialog exists,
				// and it is set to null so a second arrival here does not repeat them.
				if (GTActivity.pLoadingBar != null) {
					GTActivity.pLoadingBar.cancel();
					GTActivity.pLoadingBar = null;
					GTActivity.callDownLoadCompleteFunction();
				}
			} else {
				startDownloadFile();
			}
		}
	}

	@Override
	public void ondownloadUpdate(int id, int readLength) {
		// The task's read length is passed straight through as the dialog's progress value.
		GTActivity.pLoadingBar.setProgress(readLength);
	}

	@Override
	public void ondownloadConnect(int taskId) {
	}

	/**
	 * Marks the download as failed, then builds a non-cancelable dialog in Chinese or English,
	 * with retry and exit buttons.
	 */
	void showDownloadErrorDialog() {

		bDownloadError = true;

		if (GTActivity.getSystemLanguage().equals("CN")) {

			Log.e("trace", "create dialog");

			AlertDialog downloadErrorDialog = new AlertDialog.Builder(
					GTActivity.context)
					.setIcon(R.drawable.icon)
					.setTitle("错误")
					.setMessage("更新资源出错,请检查您的网络连接,稍后重试.")
					.setCancelable(false)
					.setPositiveButton("重试",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									GTActivity.showUpdatingBar(true);
									xdownload.clear();
									// Retry clears the task manager and the counters, then queues
									// again from entry 0, so every earlier download is repeated.
									uFileIndex = 0;
									uDownloadedFileSize = 0;
									bDownloadError = false;
									startDownloadFile();
								}
							})
					.setNegativeButton("退出",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									GTActivity.exit();
								}
							}).create();
			downloadErrorDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Log.i("cancel", "cancel!!");
						}
					});
			downloadErrorDialog.show();
		}

		else {
			AlertDialog downloadErrorDialog = new AlertDialog.Builder(
					GTActivity.context)
					.setIcon(R.drawable.icon)
					.setTitle("Error")
					.setMessage(
							"Update failed,please check your net connect and try again later.")
					.setCancelable(false)
					.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									GTActivity.showUpdatingBar(true);
									xdownload.clear();
									uFileIndex = 0;
									uDownloadedFileSize = 0;
									bDownloadError = false;
									startDownloadFile();
								}
							})
					.setNegativeButton("Exit",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									GTActivity.exit();
								}
							}).create();
			downloadErrorDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Log.i("cancel", "cancel!!");
						}
					});
			downloadErrorDialog.show();
		}

	}

	/**
	 * Extracts every entry of strZip below path, which must end with a separator because entry
	 * names are appended directly. Returns false if any entry or the archive failed, while entries
	 * after a failing one are still tried.
	 */
	public static boolean unzipFile(String strZip, String path) {
		boolean bUnzipped = true;
		ZipInputStream zis = null;
		try {
			int BUFFER = 4096; // 这里缓冲区我们使用4KB，
			String strEntry; // 保存每个zip的条目名称

			BufferedOutputStream dest = null; // 缓冲输出流
			FileInputStream fis = new FileInputStream(strZip);
			zis = new ZipInputStream(new BufferedInputStream(fis));

			ZipEntry entry; // 每个zip条目的实例
			while (((entry = zis.getNextEntry()) != null)) {
				try {
					int count;
					byte data[] = new byte[BUFFER];
					strEntry = entry.getName();
					// Comparing canonical paths with a trailing separator keeps an entry name
					// containing ".." from landing beside or above the target folder.
					File entryFile = new File(path + strEntry);
					// skip entries that would be written outside the target directory
					if (!entryFile.getCanonicalPath().startsWith(
							new File(path).getCanonicalPath() + File.separator)) {
						continue;
					}
					// A directory entry only makes its folder.
					if (entry.isDirectory()) {
						entryFile.mkdirs();
						continue;
					}
					// Archives may list files without their directory entries, so the parent
					// folders are created here.
					File entryDir = new File(entryFile.getParent());
					if (!entryDir.exists()) {
						entryDir.mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(entryFile);
					dest = new BufferedOutputStream(fos, BUFFER);
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					// A failed entry marks the whole extraction as failed, and its half-written
					// output stream is closed.
					bUnzipped = false;
					if (dest != null)
						dest.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reached when the archive cannot be opened or read between entries.
			bUnzipped = false;
		} finally {
			try {
				if (zis != null)
					zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A false result makes ondownloadComplete report a download error instead of deleting the
		// archive.
		return bUnzipped;
	}
}
