/*
 * Tests the web view and text input dialogs opened through GTActivity entry points. Each dialog
 * shows with bShowingDialog set, and closing it by button or back key clears the flag. The engine
 * is told when the web view closes and when input is confirmed.
 */
package peldelin.AddOn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;

import gts.pirate.full.cn.all.wdj.R;

import host.Engine;

import org.junit.Test;

public class GameDialogsTest extends GameTestBase {
	/**
	 * Sends a full back press, down then up, and lets the UI thread run 20 ms to handle it.
	 */
	private void pressBack(Dialog dialog) throws Exception {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		runUntil(() -> false, 20);
	}

	/**
	 * Also checks that the webview field is the view from the layout and that it loaded the
	 * requested URL.
	 */
	private GTWebView showWebView() throws Exception {
		engine(() -> GTActivity.showWebView("http://example.org/p"));
		GTWebView dialog = (GTWebView) latestDialog();
		assertTrue(dialog.isShowing() && GTActivity.bShowingDialog);
		assertSame(dialog.webview, dialog.findViewById(R.id.webview1));
		assertEquals("http://example.org/p", shadowOf(dialog.webview).getLastLoadedUrl());
		return dialog;
	}

	@Test
	public void webViewButtonClosesItAndTellsTheEngine() throws Exception {
		GTWebView dialog = showWebView();
		dialog.aConfirmButton[0].performClick();
		awaitEngine("GTWebView.closedJni()");
		assertFalse(dialog.isShowing() || GTActivity.bShowingDialog);
	}

	@Test
	public void webViewBackKeyClosesItAndTellsTheEngine() throws Exception {
		GTWebView dialog = showWebView();
		pressBack(dialog);
		awaitEngine("GTWebView.closedJni()");
		assertFalse(dialog.isShowing() || GTActivity.bShowingDialog);
	}

	@Test
	public void singleLineInputHandsTheTypedTextToTheEngine() throws Exception {
		engine(() -> GTActivity.showInputTextField(true));
		GTInputTextField dialog = (GTInputTextField) latestDialog();
		assertTrue(dialog.isShowing() && GTActivity.bShowingDialog);
		assertTrue(dialog.editText.isFocused());
		assertEquals(1, dialog.editText.getMaxLines());
		// Chinese characters and a space must arrive at the engine exactly as typed.
		dialog.editText.setText("船长 号");
		dialog.aConfirmButton[0].performClick();
		awaitEngine("GTInputTextField.uploadEditTextToJni(船长 号)");
		assertFalse(dialog.isShowing() || GTActivity.bShowingDialog);
	}

	@Test
	public void multiLineInputClosedByBackHandsNothingOver() throws Exception {
		engine(() -> GTActivity.showInputTextField(false));
		GTInputTextField dialog = (GTInputTextField) latestDialog();
		EditText text = (EditText) dialog.findViewById(R.id.edittext1);
		// Multi-line mode must not limit the field to one line.
		assertFalse(text.getMaxLines() == 1);
		text.setText("abc");
		pressBack(dialog);
		// Waits 200 ms so that a late call would show. Closing input with back must hand no text
		// to the engine.
		runUntil(() -> false, 200);
		assertFalse(dialog.isShowing() || GTActivity.bShowingDialog);
		assertTrue(Engine.calls.isEmpty());
	}
}
