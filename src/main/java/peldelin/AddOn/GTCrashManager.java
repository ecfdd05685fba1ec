/*
 * Finds native crash records for this app in the system tombstone directory and posts them to a
 * crash server. init must run first: it registers this object as listener on an xhttpAsync client,
 * reads the app version name, sends the enable check as tag 0, loads the last reported crash time
 * from SharedPreferences and runs checkCrashFile. A later uploadCrashFile call builds the report,
 * asks the handler to show a waiting dialog and posts the report as tag 1. onComplete and onError
 * then clear bUploading and either store or roll back lLastCrashTime. bExistGTSCrash and
 * bCheckEnable are static, so every instance shares them.
 */
package peldelin.AddOn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import peldelin.AddOn.xhttpsdk.com.xhttpAsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GTCrashManager implements xhttpAsync.OnConnectListener, xhttpAsync.OnCompleteListener, xhttpAsync.OnDownloadListener, xhttpAsync.OnErrorListener{

	public final String PREFS_NAME = "crashfileinfo";  
	/**
	 * Both are set in init. The key crashtime holds the newest reported tombstone time, and
	 * firstchecked becomes "no" after the first successful upload.
	 */
	public SharedPreferences gameStoreData;  
	public SharedPreferences.Editor editor;


	xhttpAsync 	httpAsync;
	String 		sVersionCode = null;
	boolean 	bUploading = false;
	/**
	 * Set by checkCrashFile and cleared after a successful upload; doUploadToServer posts nothing
	 * while it is false.
	 */
	static boolean bExistGTSCrash = false;
	/**
	 * Only onComplete for tag 0 sets this, and only when the server replies exactly "1"; until
	 * then uploadCrashFile returns at once.
	 */
	static boolean bCheckEnable = false;
	/**
	 * Report body built by collectCrashFile: five header fields, each followed by #^^#, then the
	 * text of each matching tombstone, each followed by #%%#. It is set to null after either
	 * upload outcome.
	 */
	String 		sContent = "";
	/**
	 * Newest lastModified value among the tombstones taken so far. In memory it can run ahead of
	 * the stored crashtime until the upload succeeds.
	 */
	long		lLastCrashTime = 0;
	/**
	 * Copied from uploadCrashFile's argument; only the success toast depends on it, and the
	 * failure toast always shows.
	 */
	boolean		bShowRemindText = true;
	void 		init()
	{
		httpAsync = new xhttpAsync(1, 10000);
		//使用引用传递，将自己的引用传递给下载器
		httpAsync.setOnConnectListener(this);
		httpAsync.setOnCompleteListener(this);
		httpAsync.setOnErrorListener(this);
		httpAsync.setOnDownloadListener(this);
		try {
			// The versionName string, not the numeric version code, is what each tombstone's text
			// is searched for.
			sVersionCode = GTActivity.context.getPackageManager().getPackageInfo(GTActivity.getApplicationPackageName(), 0).versionName;
			Log.e("trace","sVersionCode = " + sVersionCode);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// asks the server whether crash reporting is enabled (request 0)
		httpAsync.get(0, "http://crash.example/crashtest/test.php?flag=" + GTActivity.getApplicationPackageName() + "&version=" + sVersionCode);
		gameStoreData = GTActivity.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		editor = gameStoreData.edit(); 
		// Must be read before checkCrashFile, which compares file times against it.
		lLastCrashTime = gameStoreData.getLong("crashtime", 0);
		checkCrashFile();
	}
	 
	void checkCrashFile()
	{
		Log.e("trace","checkCrashFile");
		bExistGTSCrash = false;
		// Probes tombstone_00 through tombstone_09 and stops at the first one that belongs to this
		// app and version.
		for (int i=0;i<10;i++)
		{
			File file = new File("/data/tombstones/tombstone_0" + i );  
			if (file!=null){

				try {
					// For a missing file, lastModified returns 0 and opening it throws
					// FileNotFoundException, which is logged before the loop moves on.
					long lTime = file.lastModified();
					// after the first upload only tombstones newer than the last reported crash count
					if (gameStoreData.getString("firstchecked", "").equals("no") && lTime <= lLastCrashTime)
						continue;
					FileInputStream inputStream = new FileInputStream(file);
					try {
						byte[] lenbuffer = new byte[inputStream.available()];  
						inputStream.read(lenbuffer);  
						inputStream.close();
						String sFileString= new String(lenbuffer);
						// A file counts only when its text contains both the package name and the
						// version name.
						if (sFileString.contains(GTActivity.getApplicationPackageName()) && sFileString.contains(sVersionCode) )
						{
							Log.e("trace","find crash file!   " + i );
							bExistGTSCrash = true;
							return;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			}
		}
	}
	
	/**
	 * Unlike checkCrashFile, this scans all ten files and appends every match instead of stopping
	 * at the first.
	 */
	void collectCrashFile()
	{
		Log.e("trace","collectCrashFile");
		sContent = GTActivity.getApplicationPackageName();
		sContent += "#^^#";
		sContent += sVersionCode;
		sContent += "#^^#";
		sContent += Build.MODEL;
		sContent += "#^^#";
		sContent += Build.VERSION.RELEASE;
		sContent += "#^^#";
		sContent += GTActivity.getIMEI();
		sContent += "#^^#";
		for (int i=0;i<10;i++)
		{
			File file = new File("/data/tombstones/tombstone_0" + i );  
			if (file!=null){

				try {
					long lTime = file.lastModified();
					if (gameStoreData.getString("firstchecked", "").equals("no") && lTime <= lLastCrashTime)
						continue;
					// Advanced for every file that passes the time filter, whether it matches or
					// not. For example, once firstchecked is "no" with a stored time of 5000,
					// tombstone_03 at 4000 is skipped and tombstone_05 at 7000 raises the value to
					// 7000, which onComplete then stores.
					if (lLastCrashTime < lTime)
						lLastCrashTime = lTime;
					FileInputStream inputStream = new FileInputStream(file);
					try {
						byte[] lenbuffer = new byte[inputStream.available()];  
						inputStream.read(lenbuffer);  
						inputStream.close();
						String sFileString= new String(lenbuffer);
						if (sFileString.contains(GTActivity.getApplicationPackageName()) && sFileString.contains(sVersionCode) )
						{
							Log.e("trace",file.getName() + " is gts app crash!");
							sContent += sFileString;
							sContent += "#%%#";
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			}
		}
	}
	
	
	/**
	 * Ignored while the server switch is off or an upload is pending. The report is collected on
	 * the calling thread; the worker thread only asks the handler to show the dialog (what 0) or
	 * nothing (what 1) and then starts the post.
	 */
	void uploadCrashFile(boolean bShowWaitingBar)
	{
		bShowRemindText = bShowWaitingBar;
		if (!bCheckEnable)
		{
			
			Log.e("trace","checkCrash not enable");
			return;
		}
		if (bUploading)
		{
			Log.e("trace","is checking,waitting for complete.");
			return;
		}
		collectCrashFile();
		// Set before the thread starts so that a second call in between is turned away; it is
		// cleared only in onComplete or onError for tag 1.
		bUploading = true;
		new Thread(){
    		public void run(){
    			Message m = new Message();
    			if (bShowWaitingBar)
    				m.what = 0;
    			else
    				m.what = 1;
    			handler.sendMessage(m);
    			doUploadToServer();
    		}
    	}.start();
		
	}
	
	void doUploadToServer()
	{
		 String sInfo = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run. The encoded report is sent as the form field info.
			sInfo = URLEncoder.encode  (sContent,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Posts as tag 1 only when checkCrashFile found a matching tombstone.
		if (bExistGTSCrash)
			httpAsync.post(1, "http://crash.example/crashtest/test.php", "info=" + sInfo);      
	}
	
	//overridden listener methods
	@Override  
	public void onConnect(xhttpAsync task, int tag, int code) {  
	Log.i("trace", "onConnect: " + tag);  
	}  
	@Override  
	public void onComplete(xhttpAsync task, Object result,int tag, int state) {  
		Log.i("trace", "onComplete: " + tag);  
		// Tag 0 is the enable check sent from init; tag 1 is the crash report post.
		if(tag==0)  
		{  
			String sResult = (String)result;
			Log.e("trace","sResult = " + sResult);
			if (sResult.equals("1"))
			{
				bCheckEnable = true;
			}
			else
			{
				Log.e("trace","check switch is close!");
			}
		}  
		else if(tag==1)  
		{  
			bUploading = false;
		
			if (GTActivity.pLoadingBar!=null)
			{
				GTActivity.pLoadingBar.cancel();
			}
			
			if (bShowRemindText)
			{
			
				if (GTActivity.getSystemLanguage().equals("CN"))
				{
					Toast toast = Toast.makeText(GTActivity.context, "上传成功，感谢您的支持！", Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					Toast toast = Toast.makeText(GTActivity.context, "Submit Success! Thanks for your support!", Toast.LENGTH_LONG);
					toast.show();
				}
				
			}
			// Storing the advanced time and marking firstchecked as "no" makes later scans skip
			// the tombstones just sent.
			bExistGTSCrash = false;
			editor.putLong("crashtime", lLastCrashTime);   
			editor.putString("firstchecked","no");
			editor.commit(); 
			sContent = null;
		} 
		  
	}  
	@Override  
	public void onDownload(xhttpAsync task, int tag, int percent) {  
	Log.i("trace", "onDownload" + tag);  
	}

	@Override  
	public void onError(xhttpAsync task, Exception e, int tag, int code) {  
	Log.i("trace", "onError" + tag + " Exception = " + e);  
		if (tag == 1)
		{		
			bUploading = false;
			// the crashes were not sent, so the next upload takes them again
			lLastCrashTime = gameStoreData.getLong("crashtime", 0);
			if (GTActivity.pLoadingBar!=null)
			{
				GTActivity.pLoadingBar.cancel();
			}
			if (GTActivity.getSystemLanguage().equals("CN"))
			{
				Toast toast = Toast.makeText(GTActivity.context, "上传失败，请重新启动游戏再次尝试,感谢您的支持!", Toast.LENGTH_LONG);
				toast.show();
			}
			else
			{
				Toast toast = Toast.makeText(GTActivity.context, "Submit Failed. Please restart the game and try again,thanks for your support!", Toast.LENGTH_LONG);
				toast.show();
			}
			
			sContent = null;
		}
	}  
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * creates this object. Its dialog work therefore needs that thread to be the UI thread.
	 */
	private Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case 0:
            	// One ProgressDialog in GTActivity.pLoadingBar is reused across uploads. It is
            	// built once as a non-cancelable spinner, with title and message picked by
            	// getSystemLanguage, and onComplete or onError for tag 1 cancels it.
            	if (GTActivity.pLoadingBar == null)
            	{
            		Log.e("trace","GTActivity.getSystemLanguage() = "  + GTActivity.getSystemLanguage() );
            		GTActivity.pLoadingBar = new ProgressDialog(GTActivity.context); 
            		if (GTActivity.getSystemLanguage().equals("CN"))
            		{
            			GTActivity.pLoadingBar.setTitle("请稍候.");
            			GTActivity.pLoadingBar.setMessage("崩溃日志上传中...");
            		}
            		else
            		{
            			GTActivity.pLoadingBar.setTitle("Waiting.");
                		GTActivity.pLoadingBar.setMessage("Crash log uploading...");
            		}
            		
            		GTActivity.pLoadingBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            		GTActivity.pLoadingBar.setCancelable(false);
            		GTActivity.pLoadingBar.show();
            	}
            	else
            	{
            		GTActivity.pLoadingBar.show();
            	}
            	
                break;  
            case 1:
            	break;
            default:  
                super.handleMessage(msg);  
                break;  
            }  
        }  
    };  
	
}
