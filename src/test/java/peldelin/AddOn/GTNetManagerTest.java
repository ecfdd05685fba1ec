/*
 * Tests the version check and download-list requests made through GTNetManager. It checks which
 * engine callbacks each answer produces, the spinner, the order of requests, and the Retry and
 * Exit buttons of the Error alert.
 */
package peldelin.AddOn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Process;

import host.Engine;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class GTNetManagerTest extends GameTestBase {
	private static final String CHECK = "server <- GET http://upgrade.example/analysis/game_upgrade.php?pkg=gts.pirate.full.cn.all.wdj&ver=1.0.3&imei=";
	private static final String LIST = "server <- GET http://upgrade.example/list.txt";

	/**
	 * The list URL is registered before the check starts.
	 */
	private void checkNewVersion() throws Exception {
		engine(() -> {
			GTNetManager.getDownloadFileList("http://upgrade.example/list.txt");
			GTNetManager.checkNewVersion();
		});
	}

	@Test
	public void okAnswerIsHandedOnWithTheCallbackThenTheList() throws Exception {
		serve("analysis/game_upgrade.php", "ok$#");
		serve("list.txt", "a.zip");
		checkNewVersion();
		ProgressDialog spinner = GTActivity.pLoadingBar;
		assertTrue(spinner.isShowing());
		assertEquals("Check new version", shadowOf(spinner).getTitle());
		awaitEngine("GTNetManager.callCheckVersionCallBack(ok$#)");
		assertEquals(Arrays.asList("GTNetManager.onCheckVersionSuccessed(ok$#)", "GTNetManager.callCheckVersionCallBack(ok$#)"),
				Engine.calls);
		assertFalse(spinner.isShowing());
		// The list is requested only after the version check, as their positions in the captured
		// server log show.
		assertTrue(printed().indexOf(LIST) > printed().indexOf(CHECK));
		engine(() -> GTNetManager.downloadFileByList());
		// downloadFileByList hands the list body fetched earlier to the engine as a third call.
		assertEquals("GTNetManager.onGetDownloadListSuccessed(a.zip)", Engine.calls.get(2));
	}

	@Test
	public void otherAnswerIsHandedOnWithoutTheCallback() throws Exception {
		// An answer other than ok$# reaches the engine once, with no check callback and no further
		// call.
		serve("analysis/game_upgrade.php", "update$#http://upgrade.example/new.apk");
		serve("list.txt", "a.zip");
		checkNewVersion();
		awaitEngine("GTNetManager.onCheckVersionSuccessed(update$#http://upgrade.example/new.apk)");
		runUntil(() -> false, 200);
		assertEquals(1, Engine.calls.size());
	}

	@Test
	public void retryRepeatsTheRequestThatFailed() throws Exception {
		checkNewVersion();
		AlertDialog error = awaitAlert("Error");
		assertEquals("Retry", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		serve("analysis/game_upgrade.php", "ok$#");
		click(error, AlertDialog.BUTTON_POSITIVE);
		error = awaitAlert("Error");
		serve("list.txt", "a.zip");
		click(error, AlertDialog.BUTTON_POSITIVE);
		awaitEngine("GTNetManager.callCheckVersionCallBack(ok$#)");
		assertEquals(2, count(CHECK));
		assertEquals(2, count(LIST));
	}

	@Test
	public void exitOnTheErrorLeavesTheGame() throws Exception {
		checkNewVersion();
		// Exit finishes the activity and kills the process.
		click(awaitAlert("Error"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
	}
}
