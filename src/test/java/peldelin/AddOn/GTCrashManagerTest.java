/*
 * Plants a crash record file and serves the on/off answer that the crash manager fetches at
 * launch. It checks the upload request, the toasts and the waiting bar, and that a reported crash
 * is not sent again.
 */
package peldelin.AddOn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GTCrashManagerTest extends GameTestBase {
	private static final File TOMBSTONE = new File("/data/tombstones/tombstone_00");
	private static final String CRASH = "pid: 7 >>> gts.pirate.full.cn.all.wdj <<< 1.0.3 signal 11";
	private static final String POST = "server <- POST http://crash.example/crashtest/test.php info=";

	@After
	public void removeTombstone() {
		TOMBSTONE.delete();
	}

	/**
	 * printed is cleared so the GET seen belongs to this launch. bCheckEnable must turn true
	 * within 5 s for answer 1, and otherwise must stay false through a 300 ms wait.
	 */
	private void startWithCrash(String switchAnswer) throws Exception {
		TOMBSTONE.getParentFile().mkdirs();
		Files.write(TOMBSTONE.toPath(), CRASH.getBytes("UTF-8"));
		serve("crashtest/test.php", switchAnswer);
		printed.reset();
		launchGame();
		assertTrue(runUntil(() -> printed.toString().contains("GET http://crash.example/crashtest/test.php"), 5000));
		assertEquals(switchAnswer.equals("1"), runUntil(() -> GTCrashManager.bCheckEnable, switchAnswer.equals("1") ? 5000 : 300));
	}

	private void awaitToast(String text) throws Exception {
		assertTrue(text, runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void crashIsUploadedWithThanksAndNotFoundAgain() throws Exception {
		startWithCrash("1");
		engine(() -> GTActivity.uploadCrashFile(true));
		assertTrue(runUntil(() -> GTActivity.pLoadingBar != null, 5000));
		assertEquals("Waiting.", shadowOf(GTActivity.pLoadingBar).getTitle());
		awaitToast("Submit Success! Thanks for your support!");
		// Fields are joined by #^^# and the record ends with #%%#. The whole string is sent
		// URL-encoded as info.
		String info = "gts.pirate.full.cn.all.wdj#^^#1.0.3#^^#" + Build.MODEL + "#^^#" + Build.VERSION.RELEASE
				+ "#^^#null#^^#" + CRASH + "#%%#";
		assertTrue(printed(), printed().contains(POST + URLEncoder.encode(info, "UTF-8")));
		// A fresh launch and upload adds no second POST, so the count stays 1.
		launchGame();
		engine(() -> GTActivity.uploadCrashFile(false));
		runUntil(() -> false, 500);
		assertEquals(1, count(POST));
	}

	@Test
	public void failedUploadSaysSo() throws Exception {
		startWithCrash("1");
		// Removing the endpoint makes the upload fail.
		new File(www, "crashtest/test.php").delete();
		engine(() -> GTActivity.uploadCrashFile(false));
		awaitToast("Submit Failed. Please restart the game and try again,thanks for your support!");
		assertNull(GTActivity.pLoadingBar);
	}

	@Test
	public void nothingIsSentWhileReportingIsOff() throws Exception {
		startWithCrash("0");
		engine(() -> GTActivity.uploadCrashFile(true));
		runUntil(() -> false, 500);
		assertFalse(printed().contains(POST));
		assertNull(GTActivity.pLoadingBar);
	}
}
