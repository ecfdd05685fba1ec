/*
 * Tests APK updates started through GTActivity.downloadApk, in forced and background modes, along
 * with the Error alert's buttons. The 300000-byte file is served, saved to
 * sdcard/gtsapp/update.apk and handed to an install intent.
 */
package peldelin.AddOn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;

import host.Server;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class GTUpdateTest extends GameTestBase {
	private final byte[] apk = new byte[300000];

	private String apkUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/app.apk";
	}

	/**
	 * Waits up to 10 s for the started activity. It then checks for a view intent on the saved
	 * file's URI, with the package archive type and the same bytes as served.
	 */
	private void awaitInstall() throws Exception {
		assertTrue(runUntil(() -> shadowOf(game).peekNextStartedActivity() != null, 10000));
		Intent install = shadowOf(game).getNextStartedActivity();
		File file = new File(sdcard, "gtsapp/update.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + file.getAbsolutePath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void forcedUpdateShowsProgressThenAsksToInstall() throws Exception {
		// Seeded bytes give content that repeats across runs. Language 0 shows the Chinese title
		// on a dialog.
		new Random(1).nextBytes(apk);
		serve("app.apk", apk);
		engine(() -> GTActivity.downloadApk(apkUrl(), true, 0));
		assertEquals("后台下载中...", shadowOf((AlertDialog) latestDialog()).getTitle());
		awaitInstall();
		assertFalse(latestDialog().isShowing());
	}

	@Test
	public void updateInTheBackgroundSaysSoInAToast() throws Exception {
		serve("app.apk", apk);
		// A background update with language 1 shows only an English toast.
		engine(() -> GTActivity.downloadApk(apkUrl(), false, 1));
		assertEquals("Downloading,install remind will be show when complete download.", ShadowToast.getTextOfLatestToast());
		awaitInstall();
	}

	@Test
	public void retryDownloadsAgainOnceTheServerIsBack() throws Exception {
		// The server is stopped after noting its port, so the first download fails. A forced
		// update offers Exit, and a server restarted on the same port lets Retry finish.
		serve("app.apk", apk);
		int port = server.getAddress().getPort();
		String url = apkUrl();
		server.stop(0);
		engine(() -> GTActivity.downloadApk(url, true, 1));
		AlertDialog error = awaitAlert("Error");
		assertEquals("Exit", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		server = Server.start(port, www);
		click(error, AlertDialog.BUTTON_POSITIVE);
		awaitInstall();
	}

	@Test
	public void missingPackageShowsTheErrorAndInstallsNothing() throws Exception {
		// Nothing is served at that path, so the download ends in the Error alert.
		engine(() -> GTActivity.downloadApk(apkUrl(), false, 1));
		awaitAlert("Error");
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void failedBackgroundUpdateCanBeCancelled() throws Exception {
		// A background update's alert offers Cancel instead of Exit, and clicking it leaves the
		// game running.
		String url = apkUrl();
		server.stop(0);
		engine(() -> GTActivity.downloadApk(url, false, 1));
		AlertDialog error = awaitAlert("Error");
		assertEquals("Cancel", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(error, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(game.isFinishing() || ShadowProcess.wasKilled(Process.myPid()));
	}
}
