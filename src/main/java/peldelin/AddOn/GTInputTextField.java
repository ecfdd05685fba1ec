/*
 * Modal text-entry dialog whose confirm button passes the typed string to native code. The
 * constructor picks the single-line or multi-line layout from GTActivity.s_bInputTextSingleLine,
 * then focuses the EditText and listens on button1. Each close path hides the soft keyboard,
 * clears GTActivity.bShowingDialog and dismisses the dialog.
 */
package peldelin.AddOn;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import gts.pirate.full.cn.all.wdj.R;

public class GTInputTextField extends Dialog implements View.OnClickListener{
	
	EditText editText;
	Button[] aConfirmButton = new Button[2];

	public GTInputTextField(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(GTActivity.s_bInputTextSingleLine)
		{
			Log.e("trace","single line");
			this.setContentView(R.layout.inputtextdialog_single);
		}
		else
		{
			Log.e("trace","not single line");
			this.setContentView(R.layout.inputtextdialog);
		}

		editText = findViewById(R.id.edittext1);
		aConfirmButton[0] = findViewById(R.id.button1);
		editText.requestFocus();
		aConfirmButton[0].setOnClickListener(this);
	}
	
	/**
	 * Implemented in a native library; it is called only from the queued Runnable in onClick, not
	 * on the UI thread.
	 */
	static native void uploadEditTextToJni(String s);  
	
	@Override
	public void onClick(View v) {

		if (v == aConfirmButton[0])
		{
			// hand the text to native code on the GL thread
			GTActivity.mGLView.queueEvent(new Runnable() {
		           public void run() {
		        	   uploadEditTextToJni(editText.getText().toString());

		           }
		       });

			// The keyboard is hidden before dismiss, while the EditText's window token is still
			// valid.
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			GTActivity.bShowingDialog = false;
			dismiss();
		}
		else if (v == aConfirmButton[1])
		{
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

			GTActivity.bShowingDialog = false;
			dismiss();
		}
		
		
	}
	
   

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    { 
    	
        switch (event.getAction() & MotionEvent.ACTION_MASK) 
        {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;

        }
        // Returning true consumes every touch the dialog receives, so Dialog's default touch
        // handling, such as cancelling on an outside touch, does not run.
        return true;
    } 
	
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

    	 switch (keyCode) {  
         case KeyEvent.KEYCODE_BACK: 
        	    
        	    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
 
        	 	GTActivity.bShowingDialog = false;
        	 	dismiss();
        		
                 break;  

         } 
       
         // super still runs after the back-key handling, so the Dialog's own back-key processing
         // follows the dismiss.
         return super.onKeyDown(keyCode, msg);  

     }  

}
