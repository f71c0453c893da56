// Stand-in for the platform's MTGridLayoutConstraint: the cells a component takes in an MTGridLayout.
package com.briberia.icontrol.beans;

public class MTGridLayoutConstraint {
	public int row;
	public int col;
	/** Rows taken, from row down. */
	public int height;
	/** Columns taken, from col right. */
	public int width;

	public MTGridLayoutConstraint(int row, int col, int height, int width) {
		this.row = row;
		this.col = col;
		this.height = height;
		this.width = width;
	}

	public String toString() {
		return "[row=" + row + ",col=" + col + ",height=" + height + ",width=" + width + "]";
	}
}
