// Stand-in for the platform's CompactTabbedPaneUI: a tabbed pane look with small tabs.
package com.briberia.icontrol.panel.tools;

import java.awt.Insets;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class CompactTabbedPaneUI extends BasicTabbedPaneUI {
	private final int hInset;
	private final int vInset;

	/** Tab titles get hInset pixels left and right, and half of vInset above and below. */
	public CompactTabbedPaneUI(int hInset, int vInset) {
		this.hInset = hInset;
		this.vInset = vInset;
	}

	protected void installDefaults() {
		super.installDefaults();
		tabInsets = new Insets(vInset / 2, hInset, vInset / 2, hInset);
	}
}
