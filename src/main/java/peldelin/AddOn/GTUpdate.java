/*
 * Downloads an APK on a background thread to sSavePath/gtsapp/update.apk and then opens the system
 * installer. A forced update shows a non-cancellable progress bar; an optional one shows only a
 * toast. The worker posts message 1 to the handler on success, which closes the bar and calls
 * launchInstall. It posts message 0 on failure, which shows a dialog whose Retry calls downFile
 * again. The fields keep the last URL, mode and language so that retry repeats the same call.
 */
package peldelin.AddOn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import gts.pirate.full.cn.all.wdj.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class GTUpdate {
	public ProgressDialog pBar = null;
	private String sSavePath;
	private String scDownloadUrl = "";
	/**
	 * Also decides the label of the error dialog's negative button and whether pressing it exits
	 * the app.
	 */
	private boolean bInstallForceUpdate = true;
	/**
	 * Language chooses only the progress and toast text, where 0 means Chinese. The error dialog
	 * follows the system language instead.
	 */
	private int uDialogLanguage = 0;

	public void downFile(final String url, final boolean bForceUpdate,
			final int uLanguage) {
		scDownloadUrl = url;
		bInstallForceUpdate = bForceUpdate;
		uDialogLanguage = uLanguage;

		// External storage is used when present, otherwise the app's private data directory.
		if (GTActivity.isSDCardExist()) {
			sSavePath = Environment.getExternalStorageDirectory().getPath();
		} else {
			sSavePath = "/data/data/"
					+ GTActivity.getApplicationPackageName();
		}
		// Only logged here; launchInstall rebuilds the same path from sSavePath.
		String sInstallFilePath = sSavePath + "/gtsapp/update.apk";
		Log.e("trace", "install path = " + sInstallFilePath);

		Log.e("trace", "sSavePath = " + sSavePath);
		if (bForceUpdate) {
			if (uLanguage == 0) {
				pBar = new ProgressDialog(GTActivity.context);
				pBar.setTitle("后台下载中...");
				pBar.setMessage("我们正在拼命的下载,下载完毕会提示安装更新.");
				pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pBar.setCancelable(false);
				pBar.show();
			} else {
				pBar = new ProgressDialog(GTActivity.context);
				pBar.setTitle("Waiting...");
				pBar.setMessage("Downloading,install remind will be show when complete download.");
				pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pBar.setCancelable(false);
				pBar.show();
			}
		} else {
			if (uLanguage == 0) {
				Toast toast = Toast.makeText(GTActivity.context,"后台下载中,下载完毕会提示安装更新.",
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast
						.makeText(GTActivity.context,
								"Downloading,install remind will be show when complete download.",
								Toast.LENGTH_LONG);
				toast.show();
			}
		}

		new Thread() {
			@Override
			public void run() {
				BasicHttpParams httpParameters = new BasicHttpParams();
				// 10 s limit both for connecting and for each socket read.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpGet get = new HttpGet(url);
				FileOutputStream fileOutputStream = null;

				try {
					HttpResponse response = client.execute(get);
					// an error page is not the package
					if (response.getStatusLine().getStatusCode() / 100 != 2)
						throw new IOException("HTTP " + response.getStatusLine());

					HttpEntity entity = response.getEntity();
					// Content length as reported by the server; progress is derived from it below.
					long length = entity.getContentLength();
					Log.e("trace", "length = " + length);
					InputStream is = entity.getContent();
					if (is != null) {
						File filepath = new File(sSavePath + "/gtsapp");
						if (!filepath.exists()) {
							filepath.mkdirs();
						}
						File file = new File(sSavePath + "/gtsapp"
								+ "/update.apk");
						// Truncates any earlier update.apk.
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							// Example: length 4096, after 1024 bytes fTemp is 0.25, so the
							// progress is 25.
							float fTemp = (float) count / length;
							int uProgress = (int) (100 * fTemp);// 0-100
							if (bForceUpdate) {
								if (pBar != null) {
									pBar.setProgress(uProgress);
								}
							}
						}
					}
					// Flushed and closed before downloadComplete so the installer reads a complete
					// file. The close in finally then repeats on an already closed stream.
					if (fileOutputStream != null) {
						fileOutputStream.flush();
						fileOutputStream.close();
					}
					downloadComplete();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} finally {
					// closes the response stream too
					client.getConnectionManager().shutdown();
					try {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Posts to the handler so the dialog and installer are started on the handler's thread, not on
	 * the download thread.
	 */
	void downloadComplete() {
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	/**
	 * Loosens permissions on the folder (705) and the file (604) so the installer can read the
	 * APK, then opens it with the package-archive MIME type. FLAG_ACTIVITY_NEW_TASK lets
	 * startActivity work from any Context.
	 */
	void launchInstall() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String sInstallFilePath = sSavePath + "/gtsapp" + "/update.apk";
		String sFileFolder = sSavePath + "/gtsapp";

		// make the folder and apk readable by the package installer
		String args1[] = { "chmod", "705", sFileFolder };
		// The exec output is ignored, so a failed chmod does not stop the install attempt.
		exec(args1);

		String args[] = { "chmod", "604", sInstallFilePath };
		exec(args);

		intent.setDataAndType(Uri.fromFile(new File(sInstallFilePath)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		GTActivity.context.startActivity(intent);
	}

	/**
	 * Created with the instance, so it binds to the looper of the thread that constructed this
	 * GTUpdate.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				showDownloadErrorDialog();
				break;
			}
			case 1: {
				if (pBar != null) {
					pBar.cancel();
				}
				launchInstall();
				break;
			}
			default: {
				super.handleMessage(msg);
				break;
			}
			}
		}
	};

	/**
	 * Reads stderr to its end, appends a newline, then reads stdout, and returns both as one
	 * string. A command with no output returns "\n"; an exception before the conversion returns
	 * "". Both streams are closed and the process is destroyed in every case.
	 */
	public static String exec(String[] args) {
		String result = "";
		ProcessBuilder processBuilder = new ProcessBuilder(args);
		Process process = null;
		InputStream errIs = null;
		InputStream inIs = null;
		try {
			int read = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			process = processBuilder.start();
			errIs = process.getErrorStream();
			while ((read = errIs.read()) != -1) {
				baos.write(read);
			}
			baos.write('\n');
			inIs = process.getInputStream();
			while ((read = inIs.read()) != -1) {
				baos.write(read);
			}
			byte[] data = baos.toByteArray();
			result = new String(data);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (errIs != null) {
					errIs.close();
				}
				if (inIs != null) {
					inIs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}

	/**
	 * Closes any progress bar first so the error dialog is not stacked under it.
	 */
	void showDownloadErrorDialog() {
		if (pBar != null) {
			pBar.cancel();
		}
		AlertDialog downloadErrorDialog;

		String scExitCHS = "退出";
		String scExitEN = "Exit";
		// When the update is not forced, the button reads Cancel and only closes the dialog. When
		// forced, it exits the app.
		if (!bInstallForceUpdate) {
			scExitCHS = "取消";
			scExitEN = "Cancel";
		}

		if (GTActivity.getSystemLanguage().equals("CN")) {
			Log.e("trace", "create dialog");
			downloadErrorDialog = new AlertDialog.Builder(GTActivity.context)
					.setIcon(R.drawable.icon).setTitle("错误")
					.setMessage("下载安装包出错,请检查您的网络连接,稍后重试.")
					.setCancelable(false)
					.setPositiveButton("重试", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Restarts everything with the stored arguments: a new bar or toast
							// and a new download thread that overwrites update.apk.
							downFile(scDownloadUrl, bInstallForceUpdate,
									uDialogLanguage);
						}
					}).setNegativeButton(scExitCHS, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (bInstallForceUpdate) {// 强制更新
								GTActivity.exit();
							}
						}
					}).create();

			downloadErrorDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Log.i("cancel", "cancel!!");
						}
					});
			downloadErrorDialog.show();
		} else {
			downloadErrorDialog = new AlertDialog.Builder(GTActivity.context)
					.setIcon(R.drawable.icon)
					.setTitle("Error")
					.setMessage(
							"Download apk failed,please check your net connect and try again later.")
					.setCancelable(false)
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							downFile(scDownloadUrl, bInstallForceUpdate,
									uDialogLanguage);
						}
					}).setNegativeButton(scExitEN, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (bInstallForceUpdate) {// 强制更新
								GTActivity.exit();
							}
						}
					}).create();

			downloadErrorDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Log.i("cancel", "cancel!!");
						}
					});
			downloadErrorDialog.show();
		}
	}
}
