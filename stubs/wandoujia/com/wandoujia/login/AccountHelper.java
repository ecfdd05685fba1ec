// Stand-in for the Wandoujia SDK (sign-in and payment), which no registry serves: only the
// members that pirate calls. It prints "sdk <- method(args)" for each call it takes.
// Sign-in answers an error unless an account has been set with setAccount, as a user signing
// in on the SDK's own screen would.
package com.wandoujia.login;

import android.app.Activity;

import com.wandoujia.paydef.LoginCallBack;
import com.wandoujia.paydef.User;
import com.wandoujia.paydef.WandouAccount;

public class AccountHelper implements WandouAccount {
	private static User account;

	public static void setAccount(long uid, String token) {
		account = new User(uid, token);
	}

	public void doLogin(Activity activity, LoginCallBack callback) {
		System.out.println("sdk <- doLogin()");
		if (account == null)
			callback.onError(-1, "not signed in");
		else
			callback.onSuccess(account, 0);
	}

	public void doLogout(Activity activity, LoginCallBack callback) {
		System.out.println("sdk <- doLogout()");
		account = null;
	}
}
