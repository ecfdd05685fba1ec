/*
 * Shows a live memory overlay on top of GTActivity.framelayout. init adds a disabled button as a
 * translucent backdrop and three text views, then showMemoryInfo starts a thread that sends
 * message 0 to the handler every second. The handler runs on the Looper of the thread that built
 * this object, reads system and process memory figures and writes them into the views. The views
 * must exist before the first message arrives, and init ensures this by starting the thread last.
 */
package peldelin.AddOn;

import android.app.ActivityManager;
import android.graphics.Color;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class GTDebug {
	
	private Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case 0:
            	{
            		
            		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            		ActivityManager activityManager = (ActivityManager) GTActivity.context.getSystemService(android.content.Context.ACTIVITY_SERVICE); 
            	    activityManager.getMemoryInfo(memoryInfo);
            		// The backdrop turns red while the system reports low memory and black
            		// otherwise. Alpha is set to 120 of 255 again after each setBackgroundColor
            		// call so the backdrop stays translucent.
            		if (memoryInfo.lowMemory)
            		{
            			pBg.setBackgroundColor(Color.RED);
            			pBg.getBackground().setAlpha(120);
            		}
            		else
            		{
            			pBg.setBackgroundColor(Color.BLACK);
            			pBg.getBackground().setAlpha(120);
            		}
            		
            	    int pid = android.os.Process.myPid();
            	    Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{pid});
            	    String leftMemSize = Formatter.formatFileSize(GTActivity.context,memoryInfo.availMem);
            	    tvFreeMemory.setText(" 空闲内存: " + leftMemSize );
            	    // getTotalPrivateDirty reports kilobytes, so dividing by 1024f gives
            	    // megabytes; for example, 51200 gives 50.0MB. The leading newlines push each
            	    // line below the previous one because all three views sit at the same spot.
            	    tvUsedMemory.setText("\n " + "已占用内存: " + memoryInfoArray[0].getTotalPrivateDirty()/1024f + "MB");
            	    tvMemoryThreshold.setText("\n\n " + "低内存临界点: " +  Formatter.formatFileSize(GTActivity.context,memoryInfo.threshold));

            		break;
            	}
            	
            case 1:
            	break;
            default:  
                super.handleMessage(msg);  
                break;  
            }  
        }  
    }; 
    
	public void init()
	{
		pBg = new Button(GTActivity.context);
		pBg.setWidth(260);
		pBg.setHeight(80);
		GTActivity.framelayout.addView(pBg, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		pBg.setEnabled(false);
		pBg.setBackgroundColor(Color.BLACK);
		pBg.getBackground().setAlpha(120);
        
		tvFreeMemory = new TextView(GTActivity.context);
		tvFreeMemory.setText("");
		GTActivity.framelayout.addView(tvFreeMemory);
        tvFreeMemory.setTextColor(Color.GREEN);
        
       
        tvUsedMemory = new TextView(GTActivity.context);
        tvUsedMemory.setText("\n");
        tvUsedMemory.setTextColor(Color.WHITE);
        GTActivity.framelayout.addView(tvUsedMemory);
        
        tvMemoryThreshold = new TextView(GTActivity.context);
        tvMemoryThreshold.setText("\n\n");
        GTActivity.framelayout.addView(tvMemoryThreshold);
        tvMemoryThreshold.setTextColor(Color.YELLOW);
        
        showMemoryInfo();
        
	}
	
	Button pBg;
	TextView tvFreeMemory ;
	TextView tvUsedMemory  ;
	TextView tvMemoryThreshold;
	public void showMemoryInfo()
	{
		// refreshes the memory overlay once a second
	    	new Thread(){
	    		public void run(){
	    			// The loop has no exit, so the thread sends a refresh every 1000 ms for as
	    			// long as the process lives.
	    			while (true)
	    			{
	    				Message m = new Message();
	    				m.what = 0;
	    				handler.sendMessage(m);
	    				try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	    			}
	    		}
	    	}.start();
	}
	
	public void updateMemoryInfo()
	{
		
	}
}
