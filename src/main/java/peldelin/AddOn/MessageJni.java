/*
 * Keeps the last given Context in a static field shared by every instance, and forwards
 * type/content string pairs to native code.
 */
package peldelin.AddOn;

import android.content.Context;

public class MessageJni {
	public static Context mContext;

	public MessageJni(Context context) {
		mContext = context;
	}

	public static void SendMessgesS(String type, String content) {
		SendMessageToNativeS(type, content);
	}

	public static native void SendMessageToNativeS(String type, String content);

}
