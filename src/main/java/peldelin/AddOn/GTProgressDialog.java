/*
 * ProgressDialog that consumes every touch by returning true, passes key presses to the base
 * class, has an empty click handler and declares a native closedJni.
 */
package peldelin.AddOn;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class GTProgressDialog extends ProgressDialog implements View.OnClickListener {
	public GTProgressDialog(Context context) {
		super(context);
	}

	static native void closedJni();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public void onClick(View v) {
	}

}
