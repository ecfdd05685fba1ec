// Stand-in for the game's engine, libg1.0.3, which is not here.
// Inbound: a Robolectric shadow for each native method of the game's classes; each call prints
// "engine <- Class.method(args)" and is kept in calls for the tests.
// Outbound: run() makes a call of the engine's on its GL thread, the thread of GTActivity.mGLView.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import peldelin.AddOn.GTActivity;
import peldelin.AddOn.GTInputTextField;
import peldelin.AddOn.GTNetManager;
import peldelin.AddOn.GTProgressDialog;
import peldelin.AddOn.GTWebView;
import peldelin.AddOn.MessageJni;

public class Engine {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	static void call(String method, Object... args) {
		StringBuilder line = new StringBuilder(method).append('(');
		for (int i = 0; i < args.length; i++)
			line.append(i > 0 ? ", " : "").append(args[i]);
		calls.add(line.append(')').toString());
		System.out.println("engine <- " + line);
	}

	/** Runs the engine's call on the GL thread and waits for it; what it throws is thrown here. */
	public static void run(Callable<?> engineCall) throws Exception {
		final Exception[] thrown = new Exception[1];
		final CountDownLatch done = new CountDownLatch(1);
		GTActivity.mGLView.queueEvent(() -> {
			try {
				engineCall.call();
			} catch (Exception e) {
				thrown[0] = e;
			}
			done.countDown();
		});
		if (!done.await(10, TimeUnit.SECONDS))
			throw new IllegalStateException("the GL thread did not run the call");
		if (thrown[0] != null)
			throw thrown[0];
	}

	@Implements(MessageJni.class)
	public static class ShadowMessageJni {
		@Implementation
		protected static void SendMessageToNativeS(String type, String content) {
			call("MessageJni.SendMessageToNativeS", type, content);
		}
	}

	@Implements(GTActivity.class)
	public static class ShadowGTActivity extends org.robolectric.shadows.ShadowActivity {
		@Implementation
		protected static void callCopyCompleteFunction() {
			call("GTActivity.callCopyCompleteFunction");
		}

		@Implementation
		protected static void callDownLoadCompleteFunction() {
			call("GTActivity.callDownLoadCompleteFunction");
		}

		@Implementation
		protected static void nativeInit() {
			call("GTActivity.nativeInit");
		}

		@Implementation
		protected static void nativeResize(int w, int h) {
			call("GTActivity.nativeResize", w, h);
		}

		@Implementation
		protected static void nativeRender() {
			call("GTActivity.nativeRender");
		}
	}

	@Implements(GTNetManager.class)
	public static class ShadowGTNetManager {
		@Implementation
		protected static void onCheckVersionSuccessed(String info) {
			call("GTNetManager.onCheckVersionSuccessed", info);
		}

		@Implementation
		protected static void onCheckVersionFailed(String info) {
			call("GTNetManager.onCheckVersionFailed", info);
		}

		@Implementation
		protected static void onGetDownloadListSuccessed(String info) {
			call("GTNetManager.onGetDownloadListSuccessed", info);
		}

		@Implementation
		protected static void onGetDownloadListFailed(String info) {
			call("GTNetManager.onGetDownloadListFailed", info);
		}

		@Implementation
		protected static void callCheckVersionCallBack(String info) {
			call("GTNetManager.callCheckVersionCallBack", info);
		}
	}

	@Implements(GTWebView.class)
	public static class ShadowGTWebView extends org.robolectric.shadows.ShadowDialog {
		@Implementation
		protected static void closedJni() {
			call("GTWebView.closedJni");
		}
	}

	@Implements(GTInputTextField.class)
	public static class ShadowGTInputTextField extends org.robolectric.shadows.ShadowDialog {
		@Implementation
		protected static void uploadEditTextToJni(String s) {
			call("GTInputTextField.uploadEditTextToJni", s);
		}
	}

	@Implements(GTProgressDialog.class)
	public static class ShadowGTProgressDialog extends org.robolectric.shadows.ShadowProgressDialog {
		@Implementation
		protected static void closedJni() {
			call("GTProgressDialog.closedJni");
		}
	}
}
