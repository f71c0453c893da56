// Stand-in for the platform's Dashboard: the strip of a card panel that shows the status items the
// card's features register.
package com.briberia.densite.ui.widgets;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class Dashboard extends JPanel {
	private static final long serialVersionUID = 1L;

	private final List<DashboardStatusItem> items = new ArrayList<DashboardStatusItem>();

	public Dashboard() {
		super(new FlowLayout(FlowLayout.LEFT, 4, 2));
	}

	public void addDashboardItem(DashboardStatusItem item) {
		items.add(item);
		add(item);
		revalidate();
	}

	public List<DashboardStatusItem> getDashboardItems() {
		return items;
	}
}
