// Stand-in for the Wandoujia SDK (sign-in and payment), which no registry serves: only the
// members that pirate calls. It prints "sdk <- method(args)" for each call it takes.
package com.wandoujia.paydef;

import android.app.Activity;

public interface WandouAccount {
	void doLogin(Activity activity, LoginCallBack callback);

	void doLogout(Activity activity, LoginCallBack callback);
}
