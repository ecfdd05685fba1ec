// Stand-in for the Wandoujia SDK (sign-in and payment), which no registry serves: only the
// members that pirate calls. It prints "sdk <- method(args)" for each call it takes.
package com.wandoujia.paydef;

public interface PayCallBack {
	void onError(User user, WandouOrder order);

	void onSuccess(User user, WandouOrder order);
}
