/*
 * Titleless dialog that shows GTActivity.s_sWebViewUrl in a WebView with JavaScript on and
 * wide-viewport overview mode. Both ways of closing, button1 or Back, clear
 * GTActivity.bShowingDialog, queue the native closedJni onto the GL view's thread and dismiss.
 * aConfirmButton has two slots, but only the first is filled.
 */
package peldelin.AddOn;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import gts.pirate.full.cn.all.wdj.R;

@SuppressLint("SetJavaScriptEnabled")
public class GTWebView extends Dialog implements View.OnClickListener {
	WebView webview;
	Button[] aConfirmButton = new Button[2];

	public GTWebView(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webviewdialog);
		webview = findViewById(R.id.webview1);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);

		webview.getSettings().setJavaScriptEnabled(true);

		aConfirmButton[0] = findViewById(R.id.button1);

		webview.loadUrl(GTActivity.s_sWebViewUrl);
		aConfirmButton[0].setOnClickListener(this);
		// Returning true after loadUrl keeps every followed link inside this WebView.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

	native static void closedJni();

	@Override
	public void onClick(View v) {
		GTActivity.bShowingDialog = false;
		// queueEvent runs closedJni on the GL renderer thread rather than the UI thread.
		GTActivity.mGLView.queueEvent(new Runnable() {
			public void run() {
				closedJni();
			}
		});
		dismiss();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed by returning true.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			GTActivity.mGLView.queueEvent(new Runnable() {
				public void run() {
					closedJni();
				}
			});
			GTActivity.bShowingDialog = false;
			dismiss();
			break;

		}
		// Back is still passed to the base class after the dismiss; other keys go there unchanged.
		return super.onKeyDown(keyCode, msg);
	}

}
