// Stand-in for the platform's MultiZoneDisplayModel: what a MultiZoneDisplay shows and where the zones the user draws go.
package com.briberia.densite.core.services.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;

public interface MultiZoneDisplayModel {
	/** The size of the picture the zones are given in (null while unknown). */
	public Dimension getViewerArea();

	public Rectangle getZone(int zoneIndex);

	public int getZoneCount();

	/** The user proposes this zone, in viewer area coordinates. */
	public void setZone(int zoneIndex, Rectangle rect);

	public boolean isDisplayZone(int zoneIndex);

	public boolean isZoneLocked(int zoneIndex);

	public boolean isDisplayAll();

	public Image getBackgroundImage();

	public void setSelectedZone(int zoneIndex, boolean selected);

	public Color getZoneColor(int zoneIndex);

	public void setMovedZone(int zoneIndex, Rectangle rect);
}
