// Stand-in for the platform's MTOneImageStatus: one image and the text of the state (of an MTStatusInfo)
// that its Integer value selects. Without a state image, the image is a square coloured by the level.
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTStatus;
import com.briberia.icontrol.service.MTStatusInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

public class MTOneImageStatus extends MTPanel {
	private static final long serialVersionUID = 1L;

	private JLabel image;
	private MTStatusInfo info;
	private Integer value;

	/** The image: field (one cell by default); the text: label. */
	protected void initComponents() {
		image = new JLabel();
		field = image;
		label = new JLabel();
		label.setFont(getFont());
	}

	/** Shows the image before the text. */
	public void setShowImageFirst(boolean first) {
		showLabelLast(first);
	}

	public void setImageLabelGap(int gap) {
		setLabelFieldGap(gap);
	}

	protected void showInfo(Object newInfo) {
		if (newInfo instanceof MTStatusInfo)
			info = (MTStatusInfo) newInfo;
		showState();
	}

	protected void showValue(Object val) {
		if (val instanceof Integer) {
			value = (Integer) val;
			showState();
		}
	}

	/** The state shown, or null. */
	public MTStatus getStatus() {
		if (info == null || info.status == null || value == null)
			return null;
		int i = value.intValue();
		return i >= 0 && i < info.status.length ? info.status[i] : null;
	}

	public String getText() {
		return label.getText();
	}

	private void showState() {
		MTStatus status = getStatus();
		String title = name == null ? "" : name + ": ";
		label.setText(status == null ? title : title + status.label);
		if (status != null && status.image instanceof Icon)
			image.setIcon((Icon) status.image);
		else
			image.setIcon(new LevelIcon(status == null ? -1 : status.level));
	}

	/** A square coloured by level: -1 none, 0 off, 1 ok, 2 warning, 3 error. */
	private static class LevelIcon implements Icon {
		private static final Color[] COLORS = { Color.GRAY, Color.GREEN, Color.YELLOW, Color.RED };
		private final int level;

		LevelIcon(int level) {
			this.level = level;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (level < 0 || level >= COLORS.length)
				return;
			g.setColor(COLORS[level]);
			g.fillRect(x, y, getIconWidth(), getIconHeight());
			g.setColor(Color.BLACK);
			g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
		}

		public int getIconWidth() {
			return 12;
		}

		public int getIconHeight() {
			return 12;
		}
	}
}
