/*
 * Runs a two-step startup check over HTTP and reports the results to native code. init must run
 * first: it creates the shared httpAsync client and makes this instance receive its connect,
 * complete, error and download callbacks. checkNewVersion reads the installed version name and
 * posts message 0 to the handler. The handler shows a spinner and sends request tag 0. When tag 0
 * completes, onComplete stores the reply and requests tag 1 from the URL that getDownloadFileList
 * stored earlier. When tag 1 completes, onComplete stores the list, closes the spinner and calls
 * the native hooks. A failure on either tag records the step in uTimeOutType and offers a Retry
 * that repeats only that step.
 */
package peldelin.AddOn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import peldelin.AddOn.xhttpsdk.com.xhttpAsync;

import gts.pirate.full.cn.all.wdj.R;

public class GTNetManager implements xhttpAsync.OnConnectListener, xhttpAsync.OnCompleteListener,
		xhttpAsync.OnDownloadListener, xhttpAsync.OnErrorListener {
	static xhttpAsync httpAsync;
	/**
	 * Stays null until the first successful package lookup, and that value goes straight into the
	 * tag 0 query.
	 */
	static String sVersionCode = null;
	static String sDownLoadListInfo = null;
	static String sUpdateInfo = null;
	static String sDownLoadListUrl = null;
	/**
	 * Written by onError and read by the Retry buttons, so Retry repeats the step that failed.
	 */
	int uTimeOutType = 0;// 0checkversion,1getfilelist

	void init() {
		httpAsync = new xhttpAsync(1, 10000);
		httpAsync.setOnConnectListener(this);
		httpAsync.setOnCompleteListener(this);
		httpAsync.setOnErrorListener(this);
		httpAsync.setOnDownloadListener(this);
	}

	static native void onCheckVersionSuccessed(String info);

	static native void onCheckVersionFailed(String info);

	static native void onGetDownloadListSuccessed(String info);

	static native void onGetDownloadListFailed(String info);

	static native void callCheckVersionCallBack(String info);

	/**
	 * If the lookup throws, sVersionCode keeps its previous value and the check still goes ahead.
	 * The dialog and request are deferred to the handler, which runs on the looper of the thread
	 * that first loaded this class.
	 */
	static void checkNewVersion() {
		try {
			sVersionCode = GTActivity.context
					.getPackageManager()
					.getPackageInfo(GTActivity.getApplicationPackageName(), 0).versionName;
			Log.e("trace", "sVersionCode = " + sVersionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Message msg = new Message();
		msg.what = 0;
		handler.sendMessage(msg);
	}

	/**
	 * Only stores the URL. The request itself is sent from onComplete after tag 0, so this must be
	 * called before that reply arrives.
	 */
	static void getDownloadFileList(String sDownloadUrl) {
		sDownLoadListUrl = sDownloadUrl;
	}

	/**
	 * Passes whatever the last tag 1 reply stored, which is null if none has completed.
	 */
	static void downloadFileByList() {
		Log.e("trace", "onGetDownloadListSuccessed");
		onGetDownloadListSuccessed(sDownLoadListInfo);
	}

	/**
	 * Only what 0 does work here: it shows a non-cancellable spinner whose text follows the system
	 * language, then sends request tag 0. The query carries the package name, sVersionCode and
	 * GTActivity.simei.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				if (GTActivity.getSystemLanguage().equals("CN")) {
					GTActivity.pLoadingBar = new ProgressDialog(
							GTActivity.context);
					GTActivity.pLoadingBar.setTitle("检测新版本");
					GTActivity.pLoadingBar
							.setMessage("网络良好的情况，可以有更好的游戏体验!");
					GTActivity.pLoadingBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					GTActivity.pLoadingBar.setCancelable(false);
					GTActivity.pLoadingBar.show();
				} else {
					GTActivity.pLoadingBar = new ProgressDialog(
							GTActivity.context);
					GTActivity.pLoadingBar.setTitle("Check new version");
					GTActivity.pLoadingBar
							.setMessage("Better net connect,better game play!");
					GTActivity.pLoadingBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					GTActivity.pLoadingBar.setCancelable(false);
					GTActivity.pLoadingBar.show();
				}
				httpAsync
						.get(0,
								"http://upgrade.example/analysis/game_upgrade.php?pkg="
										+ GTActivity.getApplicationPackageName()
										+ "&ver=" + sVersionCode + "&imei="
										+ GTActivity.simei);
				break;
			}
			default: {
				super.handleMessage(msg);
				break;
			}
			}
		}
	};

	@Override
	public void onError(xhttpAsync httpAsync, Exception e, int tag,
			int code) {
		// Tags other than 0 and 1 are ignored. The spinner is cancelled before the dialog appears,
		// so GTActivity.pLoadingBar must already have been created by handler case 0.
		if (tag == 0) {
			uTimeOutType = 0;
			GTActivity.pLoadingBar.cancel();
			showTimeOutDialog();
		} else if (tag == 1) {
			uTimeOutType = 1;
			GTActivity.pLoadingBar.cancel();
			showTimeOutDialog();
		}
	}

	@Override
	public void onDownload(xhttpAsync httpAsync, int tag, int percent) {
		Log.i("trace", "onDownload" + tag);
	}

	@Override
	public void onComplete(xhttpAsync manager, Object retObj, int tag,
			int code) {
		if (tag == 0) {
			sUpdateInfo = (String) retObj;
			Log.e("trace", "sUpdateInfo=" + sUpdateInfo);
			// Chains the second request. The spinner stays up until the list reply arrives.
			httpAsync.get(1, sDownLoadListUrl);
		} else if (tag == 1) {
			sDownLoadListInfo = (String) retObj;
			GTActivity.pLoadingBar.cancel();
			// onCheckVersionSuccessed runs for every tag 1 completion. The extra callback fires
			// only when the first reply is exactly "ok$#".
			onCheckVersionSuccessed(sUpdateInfo);
			if (sUpdateInfo.equals("ok$#")) {
				callCheckVersionCallBack(sUpdateInfo);
			}
		}
	}

	@Override
	public void onConnect(xhttpAsync httpAsync, int tag, int code) {
		Log.i("trace", "onConnect: " + tag);
	}

	/**
	 * Both language branches build the same non-cancellable dialog. Retry for type 0 reruns
	 * checkNewVersion, which shows a new spinner and restarts from tag 0. Retry for type 1
	 * re-requests only the list from sDownLoadListUrl. The other button calls GTActivity.exit.
	 */
	public void showTimeOutDialog() {
		AlertDialog timeOutDialog;
		if (GTActivity.getSystemLanguage().equals("CN")) {
			Log.e("trace", "create dialog");
			timeOutDialog = new AlertDialog.Builder(GTActivity.context)
					.setIcon(R.drawable.icon).setTitle("错误")
					.setMessage("连接超时,请检查您的网络连接,稍后重试.").setCancelable(false)
					.setPositiveButton("重试", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (uTimeOutType == 0) {
								checkNewVersion();
							} else if (uTimeOutType == 1) {
								httpAsync.get(1, sDownLoadListUrl);
							}
						}

					}).setNegativeButton("退出", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							GTActivity.exit();
						}
					}).create();

			timeOutDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							Log.i("cancel", "cancel!!");
						}

					});
			timeOutDialog.show();
		} else {
			timeOutDialog = new AlertDialog.Builder(GTActivity.context)
					.setIcon(R.drawable.icon)
					.setTitle("Error")
					.setMessage(
							"TimeOut,please check your net connect and try again later.")
					.setCancelable(false)
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (uTimeOutType == 0) {
								checkNewVersion();
							} else if (uTimeOutType == 1) {
								httpAsync.get(1, sDownLoadListUrl);
							}
						}

					}).setNegativeButton("Exit", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							GTActivity.exit();
						}
					}).create();

			timeOutDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							Log.i("cancel", "cancel!!");
						}

					});
			timeOutDialog.show();

		}
	}
}
