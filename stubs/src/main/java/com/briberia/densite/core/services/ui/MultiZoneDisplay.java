// Stand-in for the platform's MultiZoneDisplay: paints a model's background image and zones; a mouse drag proposes a new zone.
package com.briberia.densite.core.services.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.Timer;

public class MultiZoneDisplay extends JComponent {
	private static final long serialVersionUID = 1L;

	private final MultiZoneDisplayModel model;
	/** Left, top, right and bottom margins (component pixels) around the picture. */
	private int[] borders = new int[4];
	private Timer refresh;
	private Point dragStart;
	private Rectangle dragged;

	public MultiZoneDisplay(MultiZoneDisplayModel model) {
		this.model = model;
		setPreferredSize(new Dimension(320, 180));
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				dragStart = e.getPoint();
				dragged = null;
			}

			public void mouseDragged(MouseEvent e) {
				if (dragStart != null) {
					dragged = new Rectangle(dragStart);
					dragged.add(e.getPoint());
					repaint();
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (dragged != null)
					proposeZone(dragged);
				dragStart = null;
				dragged = null;
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/** While shown, repaints (so reloads the background image) every given number of seconds; 0 or less: never. */
	public void setBackgroundImageRefreshDelay(int seconds) {
		if (refresh != null)
			refresh.stop();
		refresh = null;
		if (seconds > 0) {
			refresh = new Timer(seconds * 1000, e -> repaint());
			if (isDisplayable())
				refresh.start();
		}
	}

	/** Left, top, right, bottom. */
	public void setBackgroundBorders(int[] borders) {
		this.borders = borders.clone();
	}

	public void addNotify() {
		super.addNotify();
		if (refresh != null)
			refresh.start();
	}

	public void removeNotify() {
		if (refresh != null)
			refresh.stop();
		super.removeNotify();
	}

	/** The area, in component pixels, that the picture fills. */
	private Rectangle pictureArea() {
		return new Rectangle(borders[0], borders[1], Math.max(1, getWidth() - borders[0] - borders[2]),
				Math.max(1, getHeight() - borders[1] - borders[3]));
	}

	/** The drawn rectangle in viewer coordinates, to the first zone under its start that is not locked. */
	private void proposeZone(Rectangle drawn) {
		Dimension viewer = model.getViewerArea();
		if (viewer == null || model.getZoneCount() < 1)
			return;
		Rectangle pic = pictureArea();
		Rectangle r = drawn.intersection(pic);
		if (r.isEmpty())
			return;
		int x0 = (r.x - pic.x) * viewer.width / pic.width;
		int y0 = (r.y - pic.y) * viewer.height / pic.height;
		int x1 = (r.x + r.width - pic.x) * viewer.width / pic.width;
		int y1 = (r.y + r.height - pic.y) * viewer.height / pic.height;
		int zone = 0;
		for (int z = 0; z < model.getZoneCount(); z++) {
			Rectangle old = model.getZone(z);
			if (old != null && old.contains(x0, y0)) {
				zone = z;
				break;
			}
		}
		if (!model.isZoneLocked(zone))
			model.setZone(zone, new Rectangle(x0, y0, x1 - x0, y1 - y0));
	}

	protected void paintComponent(Graphics g) {
		g.setColor(Color.black);
		g.fillRect(0, 0, getWidth(), getHeight());
		Rectangle pic = pictureArea();
		Image img = model.getBackgroundImage();
		if (img != null)
			g.drawImage(img, pic.x, pic.y, pic.width, pic.height, this);
		Dimension viewer = model.getViewerArea();
		if (viewer != null && viewer.width > 0 && viewer.height > 0) {
			for (int z = 0; z < model.getZoneCount(); z++) {
				Rectangle zone = model.getZone(z);
				if (zone == null || !(model.isDisplayAll() || model.isDisplayZone(z)))
					continue;
				g.setColor(model.getZoneColor(z));
				g.drawRect(pic.x + zone.x * pic.width / viewer.width, pic.y + zone.y * pic.height / viewer.height,
						zone.width * pic.width / viewer.width, zone.height * pic.height / viewer.height);
			}
		}
		if (dragged != null) {
			g.setColor(Color.white);
			g.drawRect(dragged.x, dragged.y, dragged.width, dragged.height);
		}
	}
}
