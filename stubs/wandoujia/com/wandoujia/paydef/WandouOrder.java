// Stand-in for the Wandoujia SDK (sign-in and payment), which no registry serves: only the
// members that pirate calls. It prints "sdk <- method(args)" for each call it takes.
package com.wandoujia.paydef;

public class WandouOrder {
	public String name;
	public String desc;
	public long money;
	public String out_trade_no;
	public long order_no = 0;

	public WandouOrder(String name, String desc, Long money) {
		this.name = name;
		this.desc = desc;
		this.money = money;
	}
}
