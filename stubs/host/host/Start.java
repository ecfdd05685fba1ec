// The start command: runs the game in its host, Robolectric, on the device stand-in, with the
// server stand-in on the port and folder given, then plays the engine's and the user's side from
// standard input, a line at a time, printing what happened after each (README, "Running the game").
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wandoujia.login.AccountHelper;

import gts.pirate.full.cn.all.wdj.pirate;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		if (args.length != 3) {
			System.err.println("usage: SDCARD_FOLDER PORT SERVER_FOLDER");
			System.exit(2);
		}
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("start.args", String.join("\n", args));
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	Application app;
	Activity activity;
	int uDialogs = 0;
	int uToasts = 0;
	boolean bExited = false;

	@Test
	public void run() throws Exception {
		String[] args = System.getProperty("start.args").split("\n");
		File sdcard = new File(args[0]).getAbsoluteFile();
		int port = Server.start(Integer.parseInt(args[1]), new File(args[2])).getAddress().getPort();
		Device.setUp(sdcard, port);
		app = RuntimeEnvironment.getApplication();
		// the game's saved settings stay on the device between starts
		Path kept = Files.createDirectories(sdcard.toPath().resolve(".device/shared_prefs"));
		Files.createSymbolicLink(new File(app.getDataDir(), "shared_prefs").toPath(), kept);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		activity = Robolectric.buildActivity(pirate.class, launch).setup().get();
		report();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (!bExited && (line = in.readLine()) != null) {
			try {
				perform(line);
			} catch (Throwable e) {
				error(e);
			}
			report();
		}
	}

	void perform(String line) throws Exception {
		String[] words = line.split(" ", 2);
		String rest = words.length > 1 ? words[1] : "";
		if (words[0].equals("account")) {
			String[] account = rest.split(" ", 2);
			AccountHelper.setAccount(Long.parseLong(account[0]), account[1]);
		} else if (words[0].equals("click")) {
			find(rest, Button.class).performClick();
		} else if (words[0].equals("type")) {
			find(null, EditText.class).setText(rest);
		} else if (line.equals("key back")) {
			Dialog dialog = top();
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
				if (dialog != null)
					dialog.dispatchKeyEvent(key);
				else
					activity.dispatchKeyEvent(key);
			}
		} else if (words[0].equals("wait")) {
			long end = System.currentTimeMillis() + Long.parseLong(rest);
			while (!bExited && System.currentTimeMillis() < end) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(10));
				report();
				Thread.sleep(10);
			}
		} else if (line.equals("screen")) {
			List<String> texts = new ArrayList<>();
			texts(activity.getWindow().getDecorView(), texts);
			if (top() != null)
				texts(top().getWindow().getDecorView(), texts);
			System.out.println("screen: " + String.join(" | ", texts));
		} else {
			callEngine(words[0], rest);
		}
	}

	/** The engine calls a static method of the game's classes, by simple class name. */
	void callEngine(String name, String rest) throws Exception {
		String[] classAndMethod = name.split("\\.");
		Class<?> c;
		try {
			c = Class.forName("gts.pirate.full.cn.all.wdj." + classAndMethod[0]);
		} catch (ClassNotFoundException e) {
			c = Class.forName("peldelin.AddOn." + classAndMethod[0]);
		}
		for (Method method : c.getDeclaredMethods()) {
			Class<?>[] types = method.getParameterTypes();
			String[] words = types.length == 0 ? new String[0] : rest.split(" ", types.length);
			if (!method.getName().equals(classAndMethod[1]) || !Modifier.isStatic(method.getModifiers())
					|| words.length != types.length || (types.length == 0 && !rest.isEmpty()))
				continue;
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				if (types[i] == int.class)
					values[i] = Integer.parseInt(words[i]);
				else if (types[i] == long.class)
					values[i] = Long.parseLong(words[i]);
				else if (types[i] == boolean.class)
					values[i] = Boolean.parseBoolean(words[i]);
				else
					values[i] = words[i];
			}
			method.setAccessible(true);
			try {
				Engine.run(() -> method.invoke(null, values));
			} catch (InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
			return;
		}
		throw new NoSuchMethodException(name + " taking " + rest);
	}

	Dialog top() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return null;
	}

	<T extends View> T find(String text, Class<T> type) {
		List<View> views = new ArrayList<>();
		views(top() != null ? top().getWindow().getDecorView() : activity.getWindow().getDecorView(), views);
		for (View view : views)
			if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text)))
				return type.cast(view);
		throw new IllegalArgumentException("nothing to act on: " + (text == null ? type.getSimpleName() : text));
	}

	static void views(View view, List<View> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		out.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				views(((ViewGroup) view).getChildAt(i), out);
	}

	static void texts(View root, List<String> out) {
		List<View> views = new ArrayList<>();
		views(root, views);
		for (View view : views) {
			if (view instanceof WebView)
				out.add(((WebView) view).getUrl());
			else if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0)
				out.add(((TextView) view).getText().toString().replace('\n', ' ').trim());
		}
	}

	static void error(Throwable e) {
		System.out.println("error: " + e);
	}

	/** Runs the UI thread until idle, printing what happened after each task. */
	void report() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		do {
			try {
				if (!looper.isIdle())
					looper.runOneTask();
			} catch (Throwable e) {
				error(e);
			}
			printNews();
		} while (!looper.isIdle() && !bExited);
	}

	void printNews() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; uDialogs < shown.size(); uDialogs++) {
			List<String> texts = new ArrayList<>();
			if (shown.get(uDialogs).getWindow() != null)
				texts(shown.get(uDialogs).getWindow().getDecorView(), texts);
			System.out.println("dialog: " + String.join(" | ", texts));
		}
		if (ShadowToast.shownToastCount() > uToasts) {
			uToasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			StringBuilder out = new StringBuilder("intent: ").append(intent.getAction());
			if (intent.getData() != null)
				out.append(' ').append(intent.getData());
			if (intent.getType() != null)
				out.append(' ').append(intent.getType());
			if (intent.getExtras() != null)
				for (String key : intent.getExtras().keySet())
					out.append(' ').append(key).append('=').append(intent.getExtras().get(key));
			System.out.println(out);
		}
		if (!bExited && (ShadowProcess.wasKilled(Process.myPid()) || activity.isFinishing())) {
			bExited = true;
			System.out.println("exit");
		}
	}
}
