// Stand-in for the platform's MTGridLayout: a rows x cols grid of equal cells that scales with the
// container; each component takes the cells of its MTGridLayoutConstraint (the whole grid without one).
package com.briberia.icontrol.beans;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class MTGridLayout implements LayoutManager2 {
	private final int rows;
	private final int cols;
	private final Map<Component, MTGridLayoutConstraint> constraints = new HashMap<Component, MTGridLayoutConstraint>();

	public MTGridLayout(int rows, int cols) {
		if (rows < 1 || cols < 1)
			throw new IllegalArgumentException("rows=" + rows + " cols=" + cols);
		this.rows = rows;
		this.cols = cols;
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return cols;
	}

	/** The constraint of comp, or null when it was added without one. */
	public MTGridLayoutConstraint getConstraints(Component comp) {
		synchronized (constraints) {
			return constraints.get(comp);
		}
	}

	public void addLayoutComponent(Component comp, Object constraint) {
		synchronized (constraints) {
			if (constraint instanceof MTGridLayoutConstraint)
				constraints.put(comp, (MTGridLayoutConstraint) constraint);
			else
				constraints.remove(comp);
		}
	}

	public void addLayoutComponent(String name, Component comp) {
		addLayoutComponent(comp, null);
	}

	public void removeLayoutComponent(Component comp) {
		synchronized (constraints) {
			constraints.remove(comp);
		}
	}

	private MTGridLayoutConstraint cells(Component comp) {
		MTGridLayoutConstraint c = getConstraints(comp);
		return c != null ? c : new MTGridLayoutConstraint(0, 0, rows, cols);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			double w = parent.getWidth() - in.left - in.right;
			double h = parent.getHeight() - in.top - in.bottom;
			for (Component comp : parent.getComponents()) {
				MTGridLayoutConstraint c = cells(comp);
				int x0 = in.left + (int) Math.round(c.col * w / cols);
				int y0 = in.top + (int) Math.round(c.row * h / rows);
				int x1 = in.left + (int) Math.round((c.col + c.width) * w / cols);
				int y1 = in.top + (int) Math.round((c.row + c.height) * h / rows);
				comp.setBounds(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
			}
		}
	}

	/** The grid size at which every component gets its own size (preferred or minimum). */
	private Dimension size(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			double cellW = 0;
			double cellH = 0;
			for (Component comp : parent.getComponents()) {
				MTGridLayoutConstraint c = cells(comp);
				Dimension d = preferred ? comp.getPreferredSize() : comp.getMinimumSize();
				if (c.width > 0)
					cellW = Math.max(cellW, (double) d.width / c.width);
				if (c.height > 0)
					cellH = Math.max(cellH, (double) d.height / c.height);
			}
			Insets in = parent.getInsets();
			return new Dimension((int) Math.ceil(cellW * cols) + in.left + in.right,
					(int) Math.ceil(cellH * rows) + in.top + in.bottom);
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		return size(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return size(parent, false);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
