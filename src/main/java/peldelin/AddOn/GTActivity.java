/*
 * Connects a native engine to Android. The GLSurfaceView renderer forwards surface creation,
 * resizes and frames to native code. The static entry points post numbered messages to a Handler
 * built in onCreate, so dialogs, asset copies, downloads and APK updates run on the UI thread. The
 * activity, its views and the managers live in static fields, so the entry points depend on
 * onCreate having run.
 */
package peldelin.AddOn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GTActivity extends Activity {
	public static Context context;
	public static ProgressDialog pLoadingBar;
	public static FrameLayout framelayout;
	public static GLSurfaceView mGLView;
	public static boolean bShowingDialog = false;
	public static boolean s_bInputTextSingleLine = false;
	public static String s_sWebViewUrl = "";
	public static String simei;

	static GTAssetsManager assetsManager;
	static GTCrashManager crashManager;
	static Handler handler;
	GTDebug debug;

	static native void callCopyCompleteFunction();

	static native void callDownLoadCompleteFunction();

	static native void nativeInit();

	static native void nativeResize(int w, int h);

	static native void nativeRender();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first because getIMEI and showUpdatingBar reach the activity through this static
		// field.
		context = this;
		framelayout = new FrameLayout(this);
		mGLView = new GLSurfaceView(this);
		// These callbacks run on the GLSurfaceView render thread, so the native init, resize and
		// render calls happen there.
		mGLView.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				nativeInit();
			}

			public void onSurfaceChanged(GL10 gl, int w, int h) {
				nativeResize(w, h);
			}

			public void onDrawFrame(GL10 gl) {
				nativeRender();
			}
		});
		framelayout.addView(mGLView);
		setContentView(framelayout);
		simei = getIMEI();

		// entry points of the engine hand their UI work to this thread
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// obj is the varargs array built by sendUiMessage, and it is empty for codes 0, 1,
				// 2 and 4. Codes 3 and 5 cast its elements, so their senders must pass exactly
				// those types in that order.
				Object[] args = (Object[]) msg.obj;
				switch (msg.what) {
				case 0:
					new GTWebView(context).show();
					break;
				case 1:
					new GTInputTextField(context).show();
					break;
				case 2:
					showDialog(10000);
					break;
				case 3:
					assetsManager.copyFileFromAssets((String) args[0], (String) args[1]);
					break;
				case 4:
					showUpdatingBar(true);
					assetsManager.startDownloadFile();
					break;
				case 5:
					new GTUpdate().downFile((String) args[0], (Boolean) args[1], (Integer) args[2]);
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};
		// Built after the handler. addDownloadFile, startDownloadFile and uploadCrashFile use
		// these static fields directly, so calling them before onCreate throws
		// NullPointerException.
		new GTNetManager().init();
		crashManager = new GTCrashManager();
		crashManager.init();
		assetsManager = new GTAssetsManager();
		assetsManager.initDownLoadEnvironment();
	}

	/**
	 * what selects the handler case and obj carries the arguments. For example,
	 * copyFileFromAssets("a", "b") posts what 3 with obj {"a", "b"}.
	 */
	static void sendUiMessage(int what, Object... args) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = args;
		handler.sendMessage(msg);
	}

	static void showWebView(String sUrl) {
		s_sWebViewUrl = sUrl;
		bShowingDialog = true;
		sendUiMessage(0);
	}

	static void showInputTextField(boolean bSingleLine) {
		s_bInputTextSingleLine = bSingleLine;
		bShowingDialog = true;
		sendUiMessage(1);
	}

	static void showExitDialog() {
		sendUiMessage(2);
	}

	static void copyFileFromAssets(String sSrc, String sDst) {
		sendUiMessage(3, sSrc, sDst);
	}

	/**
	 * Runs on the caller's thread. Both lists grow together, so a URL and its save path share an
	 * index, and pairs must be added before startDownloadFile.
	 */
	static void addDownloadFile(String sUrl, String sSavePath) {
		assetsManager.vec_DownLoadUrl.add(sUrl);
		assetsManager.vec_SaveUrl.add(sSavePath);
	}

	static void startDownloadFile(int uTotalSize) {
		assetsManager.uTotalSize = uTotalSize;
		sendUiMessage(4);
	}

	static void uploadCrashFile(boolean bShowWaitingBar) {
		crashManager.uploadCrashFile(bShowWaitingBar);
	}

	/**
	 * bForceUpdate and uLanguage are boxed to Boolean and Integer, matching the casts in case 5.
	 */
	static void downloadApk(String sUrl, boolean bForceUpdate, int uLanguage) {
		sendUiMessage(5, sUrl, bForceUpdate, uLanguage);
	}

	/**
	 * The first call with true creates and initialises the GTDebug and returns, while a first call
	 * with false does nothing. Later calls switch the background and the three memory labels
	 * together between VISIBLE and GONE.
	 */
	public void showMemoryInfo(boolean bShow) {
		if (debug == null) {
			if (!bShow)
				return;
			debug = new GTDebug();
			debug.init();
			return;
		}
		int uVisibility = bShow ? View.VISIBLE : View.GONE;
		debug.pBg.setVisibility(uVisibility);
		debug.tvFreeMemory.setVisibility(uVisibility);
		debug.tvUsedMemory.setVisibility(uVisibility);
		debug.tvMemoryThreshold.setVisibility(uVisibility);
	}

	/**
	 * false dismisses the current bar if there is one and keeps the reference. true builds a new
	 * GTProgressDialog on each call and replaces pLoadingBar, with the title chosen by
	 * getSystemLanguage.
	 */
	public static void showUpdatingBar(boolean bShow) {
		if (!bShow) {
			if (pLoadingBar != null)
				pLoadingBar.dismiss();
			return;
		}
		pLoadingBar = new GTProgressDialog(context);
		if (getSystemLanguage().equals("CN")) {
			pLoadingBar.setTitle("正在更新游戏资源...");
		} else {
			pLoadingBar.setTitle("Updating the game resources...");
		}
		pLoadingBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pLoadingBar.setCancelable(false);
		pLoadingBar.show();
	}

	/**
	 * Any language code other than zh maps to EN; for example, a default locale of fr gives EN.
	 */
	public static String getSystemLanguage() {
		return Locale.getDefault().getLanguage().equals("zh") ? "CN" : "EN";
	}

	public static boolean isSDCardExist() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static String getApplicationPackageName() {
		return context.getPackageName();
	}

	public static String getIMEI() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * finish only asks the activity to close; killProcess then ends this process at once.
	 */
	public static void exit() {
		((Activity) context).finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
