// Stand-in for the platform's MTBeanConstants: the fonts shared by the client beans and panels.
package com.briberia.icontrol.beans;

import java.awt.Font;

public class MTBeanConstants {
	public static final Font fnt9 = new Font("Dialog", Font.PLAIN, 9);
	public static final Font fnt10 = new Font("Dialog", Font.PLAIN, 10);
}
