// Stand-in for the Wandoujia SDK (sign-in and payment), which no registry serves: only the
// members that pirate calls. It prints "sdk <- method(args)" for each call it takes.
package com.wandoujia.paydef;

public interface OrderCallBack {
	void onError(WandouOrder order);

	void onSuccess(WandouOrder order);
}
