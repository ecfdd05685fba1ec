// Stand-in for the Wandoujia SDK (sign-in and payment), which no registry serves: only the
// members that pirate calls. It prints "sdk <- method(args)" for each call it takes.
package com.wandoujia.paysdk;

import android.content.Context;

public class PayConfig {
	public static void init(Context context, Long appkeyId) {
		System.out.println("sdk <- init(" + appkeyId + ")");
	}
}
