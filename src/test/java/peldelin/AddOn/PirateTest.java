/*
 * Sends game messages through pirate.sendJniMessage and checks what each one leaves behind: a
 * started intent, overlay views in GTActivity.framelayout, calls recorded in Engine.calls, SDK
 * lines in printed(), a toast, a dialog or a killed process. Static state carries between steps
 * inside a test: the stub account and the SDK's order counter.
 */
package peldelin.AddOn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.wandoujia.login.AccountHelper;

import gts.pirate.full.cn.all.wdj.pirate;

import host.Engine;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class PirateTest extends GameTestBase {
	/**
	 * The type picks the action and content is its argument; every test goes through engine() so
	 * messages arrive the same way.
	 */
	private void message(String type, String content) throws Exception {
		engine(() -> pirate.sendJniMessage(type, content));
	}

	@Test
	public void urlOpensThePage() throws Exception {
		message("url", "http://example.org/x");
		// If the message started no activity, intent is null and the next line fails with a
		// NullPointerException rather than an assertion.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/x", intent.getDataString());
	}

	@Test
	public void shareSendsTheTextAsPlainText() throws Exception {
		message("share", "come sail");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals("come sail", intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void memoryOverlayShowsHidesAndShowsAgainOnce() throws Exception {
		message("showMemoryInfo", "true");
		// Index 0 is not part of the overlay; indexes 1 to 4 are, with 2, 3 and 4 being the
		// free-memory, used-memory and low-memory-threshold texts.
		assertEquals(5, GTActivity.framelayout.getChildCount());
		TextView used = (TextView) GTActivity.framelayout.getChildAt(3);
		// The used-memory text is filled in only after later work, so the test polls with runUntil
		// (limit 3000) instead of reading it at once.
		assertTrue(runUntil(() -> used.getText().toString().contains("已占用内存: "), 3000));
		assertTrue(((TextView) GTActivity.framelayout.getChildAt(2)).getText().toString().contains("空闲内存"));
		assertTrue(((TextView) GTActivity.framelayout.getChildAt(4)).getText().toString().contains("低内存临界点"));
		// Content "no" hides the overlay rather than removing it: all four views stay in place
		// with visibility GONE.
		message("showMemoryInfo", "no");
		for (int i = 1; i < 5; i++)
			assertEquals(View.GONE, GTActivity.framelayout.getChildAt(i).getVisibility());
		message("showMemoryInfo", "true");
		// Showing again reuses the hidden views, so the count stays five rather than nine.
		assertEquals(5, GTActivity.framelayout.getChildCount());
		for (int i = 1; i < 5; i++)
			assertEquals(View.VISIBLE, GTActivity.framelayout.getChildAt(i).getVisibility());
	}

	@Test
	public void loginHandsTheAccountToTheEngineInOrder() throws Exception {
		// The token holds a space and a slash so the test can check that the engine gets it
		// form-encoded: "a b/c" arrives as a+b%2Fc.
		AccountHelper.setAccount(42, "a b/c");
		message("login", "");
		// Comparing the whole list checks the order (user id, token, then success with empty
		// content) and that nothing else was sent.
		assertEquals(Arrays.asList("MessageJni.SendMessageToNativeS(wdjUserId, 42)",
				"MessageJni.SendMessageToNativeS(wdjToken, a+b%2Fc)", "MessageJni.SendMessageToNativeS(wdjLoginSuc, )"),
				Engine.calls);
	}

	@Test
	public void logoutSignsOutSoTheNextLoginFails() throws Exception {
		AccountHelper.setAccount(42, "t");
		message("logout", "");
		// The stub's doLogout sets its account to null, so the next doLogin answers onError.
		assertTrue(printed().contains("sdk <- doLogout()"));
		message("login", "");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("login_error"));
		// A failed login only shows a toast; it sends the engine nothing.
		assertTrue(Engine.calls.isEmpty());
	}

	@Test
	public void payCreatesTheOrderThenAsksToPay() throws Exception {
		// 600 and the trailing "A,B" reappear as money and out_trade_no, so everything after the
		// second comma stays whole; the first field shows in neither SDK line.
		message("pay", "7,600,A,B");
		String out = printed();
		int created = out.indexOf("sdk <- createOrder(海盗, 水晶, 600, A,B)");
		assertTrue(out, created >= 0);
		// Searching from created proves that pay comes after createOrder. Only the prefix is
		// matched because the order number comes from a static counter that keeps growing across
		// tests.
		assertTrue(out, out.indexOf("sdk <- pay(", created) > created);
		assertTrue(out.contains(", 600, A,B)"));
	}

	@Test
	public void backKeyDoesNotLeaveTheGame() throws Exception {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The condition never holds, so runUntil just runs for its full limit and lets any posted
		// finish or kill happen before the checks.
		runUntil(() -> false, 20);
		assertFalse(game.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void exitDialogCancelGoesOnAndConfirmKillsTheGame() throws Exception {
		engine(() -> GTActivity.showExitDialog());
		AlertDialog dialog = (AlertDialog) latestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		runUntil(() -> false, 20);
		assertFalse(dialog.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// The old dialog reference shows again, so a second call reuses the same dialog instead of
		// building a new one.
		engine(() -> GTActivity.showExitDialog());
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runUntil(() -> false, 20);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
