// Stand-in for the Wandoujia SDK (sign-in and payment), which no registry serves: only the
// members that pirate calls. It prints "sdk <- method(args)" for each call it takes.
// createOrder numbers each order and succeeds; pay answers unpaid unless a test has called
// setPaid(true).
package com.wandoujia.paysdkimpl;

import android.app.Activity;
import android.content.Context;

import com.wandoujia.paydef.OrderCallBack;
import com.wandoujia.paydef.PayCallBack;
import com.wandoujia.paydef.WandouOrder;
import com.wandoujia.paydef.WandouPay;

public class WandouPayImpl implements WandouPay {
	private static long lastOrderNo = 0;
	private static boolean paid = false;

	public WandouPayImpl(Long appkeyId, String secretKey, Context context) {
	}

	public static void setPaid(boolean bPaid) {
		paid = bPaid;
	}

	public void createOrder(Activity activity, WandouOrder order, OrderCallBack callback) {
		System.out.println("sdk <- createOrder(" + order.name + ", " + order.desc + ", " + order.money + ", "
				+ order.out_trade_no + ")");
		order.order_no = ++lastOrderNo;
		callback.onSuccess(order);
	}

	public void pay(Activity activity, WandouOrder order, PayCallBack callback) {
		System.out.println("sdk <- pay(" + order.order_no + ", " + order.money + ", " + order.out_trade_no + ")");
		if (paid)
			callback.onSuccess(null, order);
		else
			callback.onError(null, order);
	}
}
