package peldelin.AddOn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import gts.pirate.full.cn.all.wdj.pirate;

import host.Device;
import host.Engine;
import host.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Launches pirate as Android would, on the device stand-in, with the server stand-in serving www. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected File sdcard;
	protected File www;
	protected HttpServer server;
	protected pirate game;
	protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void launch() throws Exception {
		stdout = System.out;
		// Captured so that the server's request lines can be searched and counted through printed
		// and count.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		www = folder.newFolder("www");
		sdcard = new File(folder.getRoot(), "sdcard");
		// Given port 0; the port actually used is read back from the server.
		server = Server.start(0, www);
		Device.setUp(sdcard, server.getAddress().getPort());
		Engine.calls.clear();
		// Static fields outlive a test, so these are reset before the next launch.
		GTActivity.pLoadingBar = null;
		GTCrashManager.bCheckEnable = false;
		launchGame();
	}

	protected void launchGame() throws Exception {
		game = Robolectric.buildActivity(pirate.class).setup().get();
		// Lets the UI thread settle for 50 ms after launch.
		runUntil(() -> false, 50);
	}

	@After
	public void stop() {
		server.stop(0);
		System.setOut(stdout);
	}

	/** The engine's call, made on its GL thread; then the UI thread runs. */
	protected void engine(Runnable call) throws Exception {
		Engine.run(Executors.callable(call));
		// Then runs the UI thread for 20 ms so that messages posted by the call get handled.
		runUntil(() -> false, 20);
	}

	/** Runs the UI thread until the condition holds or the time is up; answers the condition. */
	protected boolean runUntil(BooleanSupplier condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Each round advances the main looper by 10 ms, then sleeps 10 ms of real time so
			// background threads can progress. The condition is evaluated once more for the
			// answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean() || System.currentTimeMillis() > end)
				return condition.getAsBoolean();
			Thread.sleep(10);
		}
	}

	protected void awaitEngine(String call) throws Exception {
		assertTrue(call + " not in " + Engine.calls, runUntil(() -> Engine.calls.contains(call), 10000));
	}

	protected String printed() throws Exception {
		return printed.toString("UTF-8");
	}

	protected int count(String text) throws Exception {
		// The -1 limit keeps trailing empty parts, so the count is the number of parts minus one.
		// For example, aXbX split on X gives three parts, a count of 2.
		return printed().split(Pattern.quote(text), -1).length - 1;
	}

	protected Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Waits for an alert with that title to show, and answers it. */
	protected AlertDialog awaitAlert(String title) throws Exception {
		assertTrue(title, runUntil(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf((AlertDialog) latestDialog()).getTitle())), 10000));
		return (AlertDialog) latestDialog();
	}

	protected void click(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		runUntil(() -> false, 20);
	}

	protected void serve(String path, String content) throws Exception {
		serve(path, content.getBytes("UTF-8"));
	}

	protected void serve(String path, byte[] content) throws Exception {
		// Overwrites any earlier content at that path.
		File file = new File(www, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}
}
