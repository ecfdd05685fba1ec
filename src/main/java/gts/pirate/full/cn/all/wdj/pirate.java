/*
 * A game activity that loads a native library and connects native code to the Wandou account and
 * payment SDK through one shared Handler. Native code calls the static sendJniMessage, which packs
 * a type and a content string into a Message and posts it to that handler. handleMessage switches
 * on the type to open a URL, share text, toggle memory info, log in or out, forward login data to
 * native code through MessageJni, or start a payment. A payment runs in two steps: createOrder
 * stores the order, and its success callback calls submitOrder to pay it.
 */
package gts.pirate.full.cn.all.wdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.wandoujia.login.AccountHelper;
import com.wandoujia.paydef.LoginCallBack;
import com.wandoujia.paydef.MSG;
import com.wandoujia.paydef.OrderCallBack;
import com.wandoujia.paydef.PayCallBack;
import com.wandoujia.paydef.User;
import com.wandoujia.paydef.WandouAccount;
import com.wandoujia.paydef.WandouOrder;
import com.wandoujia.paydef.WandouPay;
import com.wandoujia.paysdk.PayConfig;
import com.wandoujia.paysdkimpl.WandouPayImpl;

import peldelin.AddOn.GTActivity;
import peldelin.AddOn.MessageJni;

import java.net.URLEncoder;

public class pirate extends GTActivity{
	
	Activity act;
	MessageJni msgJni;
	// Wandoujia app key id and secret key (placeholders)
	final Long appkey_id = 0L;
	final String secretkey="YOUR_SECRET_KEY";

	WandouPay wandoupay;
	WandouOrder order; 

	
	//用户信息，登陆后获得。 
	static User  cur_user;
	
	/**
	 * Static so that the static sendJniMessage can reach it; it is only assigned in onCreate, so
	 * sendJniMessage depends on onCreate having already run.
	 */
	static JniHandlerListener jnihandlerListener;
	
	
	static{System.loadLibrary("g1.0.3");}
	/**
	 * The pay client is built in the constructor, before onCreate, while PayConfig.init is only
	 * called later in onCreate.
	 */
	public pirate(){

		wandoupay=new WandouPayImpl(appkey_id, secretkey, null);		
		act=this;
	}

    /** Called when the activity is first created. */	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
				

		// Made on the thread running onCreate, so the handler is bound to that thread's looper and
		// handleMessage runs there whichever thread calls sendJniMessage.
		jnihandlerListener=this.new JniHandlerListener();
		msgJni=new MessageJni(this);
		PayConfig.init(this, appkey_id);		        		
	}
	
	/**
	 * sCallInfo becomes the "type" key that the handler switches on, and sMessage becomes the
	 * "content" it reads.
	 */
	public static void sendJniMessage(String sCallInfo,String sMessage)
	{
		Message msg=new Message();
		Bundle bundle = new Bundle();     
		bundle.putString("type", sCallInfo);
		bundle.putString("content", sMessage);
		msg.setData(bundle);
		jnihandlerListener.sendMessage(msg);
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
	    switch (keyCode) {
	    // The back key is swallowed
	    case KeyEvent.KEYCODE_BACK:
	        // Returning false without calling super skips the default back handling, so the back
	        // key does not finish the activity.
	        return false;
	    }
	    return super.onKeyDown(keyCode, msg);
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog df=null;
		switch (id) {
		  // Only id 10000 builds a dialog; any other id returns null.
		  case 10000://退出
			  df=new AlertDialog.Builder(context)
			  .setIcon(R.drawable.icon)
			  .setTitle("警告")
			  .setMessage("你真的要\ufffd?\ufffd\ufffd\ufffd?")
			  .setCancelable(false)

			  .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				  
				  public void onClick(DialogInterface dialog, int whichButton) {
					  // Confirming ends the whole process instead of finishing the activity; the
					  // negative and cancel listeners do nothing, so the dialog just closes.
					  android.os.Process.killProcess(android.os.Process.myPid());		  
				  }
			  })
			  .setNegativeButton("取消", new DialogInterface.OnClickListener() {


				  public void onClick(DialogInterface dialog, int whichButton) {
				  }
			  })
			  .create();
			  
			  df.setOnCancelListener(new DialogInterface.OnCancelListener() {
				  
				  public void onCancel(DialogInterface dialog) {
				  }
			  });
		  }		
		return df;
	}
	
	
	void login()
	{
		WandouAccount login=new AccountHelper();
				
		login.doLogin(act,new LoginCallBack()
		{	 
			public void onError(int code,String info)
			{	
				// A login failure is only shown as a toast; native code receives no message.
				Toast.makeText(pirate.this, "login_error"+ MSG.trans(info),Toast.LENGTH_LONG).show();
			}	
			public void onSuccess(User user,int type)
			{
				cur_user = user;
				// All three results go through the handler instead of straight to native code, so
				// native code receives them on the handler's thread in the order userId, token,
				// loginSuc.
				Message msg=new Message();
				Bundle bundle = new Bundle();     
				bundle.putString("type", "userId");
				bundle.putString("content", user.getUid()+"");
				msg.setData(bundle);
				jnihandlerListener.sendMessage(msg);
				
				Message msg1=new Message();
				Bundle bundle1 = new Bundle();     
				bundle1.putString("type", "token");
				bundle1.putString("content", URLEncoder.encode(user.getToken()));
				msg1.setData(bundle1);
				jnihandlerListener.sendMessage(msg1);
				
				Message msg2=new Message();
				Bundle bundle2 = new Bundle();     
				bundle2.putString("type", "loginSuc");
				bundle2.putString("content", "");
				msg2.setData(bundle2);
				jnihandlerListener.sendMessage(msg2);
			}
		});	
	}
	
	void logout()
	{
		WandouAccount logout=new AccountHelper();
		logout.doLogout(act,null);
	}
	
	
	void startPay(int waresid,long money,String selfOrderId)
	{
		
		// Kept in a field because submitOrder, called from the callback, reads it; a second
		// startPay before that callback replaces it.
		order=new WandouOrder(getString(R.string.app_name),getString(R.string.crystal),money);		
		order.out_trade_no = selfOrderId;
		wandoupay.createOrder(act,order,new OrderCallBack()
		{	

			public void onError(WandouOrder createdOrder) 
			{	
			}	
			public void onSuccess(WandouOrder createdOrder) 
			{	
				submitOrder();
			}
		});
	}	
	
	void submitOrder()
	{
		// An order_no of 0 counts as not yet created, so nothing is paid.
		if (order==null||order.order_no==0) 
		{
			return;
		}	
		wandoupay.pay(act, order, new PayCallBack() {

			public void onError(User user, WandouOrder paidOrder) {
			}
			public void onSuccess(User user, WandouOrder paidOrder) {
			}

		});
	}
	
	
	

	public class JniHandlerListener extends Handler {	
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String type=msg.getData().getString("type");
	
			// The type is read without a null check; types that match no branch are ignored.
			if(type.equals("url"))
			{
				String url=msg.getData().getString("content");
				 Intent i = new Intent("android.intent.action.VIEW");
				 i.setData(Uri.parse(url));
				 context.startActivity(i);
			}
			else if(type.equals("share"))
			{
				 Intent shareIntent = new Intent(Intent.ACTION_SEND);
				 shareIntent.setType("text/plain");
				 shareIntent.putExtra(Intent.EXTRA_TEXT, msg.getData().getString("content"));
				 startActivity(shareIntent);
			}
			else  if(type.equals("showMemoryInfo"))
			{
				// Any content other than "true" turns the display off.
				if(msg.getData().getString("content").equals("true"))
					showMemoryInfo(true);
				else
					showMemoryInfo(false);
			}			
			else if(type.equals("logout")) {
				logout();
			}
			else if(type.equals("login")) {
				login();
			}
			else if(type.equals("loginSuc")) {
				MessageJni.SendMessageToNativeS("wdjLoginSuc",msg.getData().getString("content"));
			}
			else if(type.equals("userId")) {
				MessageJni.SendMessageToNativeS("wdjUserId",msg.getData().getString("content"));
			}
			else if(type.equals("token")) {
				MessageJni.SendMessageToNativeS("wdjToken",msg.getData().getString("content"));
			}
			else if(type.equals("pay")) {
				// content is "<id>,<money>,<order id>"
				String strContent=msg.getData().getString("content");
				String[] str=strContent.split(",");
				// For content "5,600,ab,c" the split gives "5","600","ab","c"; money is 600, and
				// the substring skips 1+3+2=6 characters to give "ab,c", so the order id may
				// itself contain commas; the first field is not used and waresid is always 1.
				startPay(1,Long.parseLong(str[1]),strContent.substring(str[0].length()+str[1].length()+2));
			}
		}
	}
}
