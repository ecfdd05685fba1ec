// Stand-in for the Wandoujia SDK (sign-in and payment), which no registry serves: only the
// members that pirate calls. It prints "sdk <- method(args)" for each call it takes.
package com.wandoujia.paydef;

public class MSG {
	// the SDK's messages need no translation here
	public static String trans(String info) {
		return info;
	}
}
