// Stand-in for the Wandoujia SDK (sign-in and payment), which no registry serves: only the
// members that pirate calls. It prints "sdk <- method(args)" for each call it takes.
package com.wandoujia.paydef;

import android.app.Activity;

public interface WandouPay {
	void createOrder(Activity activity, WandouOrder order, OrderCallBack callback);

	void pay(Activity activity, WandouOrder order, PayCallBack callback);
}
