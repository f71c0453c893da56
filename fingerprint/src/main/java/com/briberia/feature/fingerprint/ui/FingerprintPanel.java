/*
 * Edits, for each video feed, one rectangular zone drawn over that feed's thumbnail. The user
 * picks the feed from tabs, and the selected tab's index is stored in activeFeed. Service messages
 * keyed "ZoneLipsync", "vFormatIn" and "dLipsyncFeedName" with a 1-based feed suffix arrive in
 * processMessageFromService. They fill the zones and feedFormat arrays, then push the values into
 * the spin buttons through the FingerprintUI, and then refresh the display models. User edits
 * travel the other way: spin buttons, dragging a zone, and the Full Screen button all send a set
 * message for the active feed only, and the on-screen zone changes only when the service sends the
 * zone back. Every display model reads zones[activeFeed] and the active feed's thumbnail, so all
 * views follow the selected tab.
 */
package com.briberia.feature.fingerprint.ui;

import com.briberia.densite.core.services.ui.MultiZoneDisplay;
import com.briberia.densite.core.services.ui.MultiZoneDisplayModel;
import com.briberia.feature.api.ui.PanelFeature;
import com.briberia.feature.api.ui.PanelFeaturesContainer;
import com.briberia.feature.fingerprint.common.VideoFormat;
import com.briberia.feature.fingerprint.common.ZoneInfo;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTComboBox;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.beans.view.RangeControlledListener;
import com.briberia.icontrol.beans.view.RangeControlledObject;
import com.briberia.icontrol.beans.view.SpinButton;
import com.briberia.icontrol.panel.MTGenericPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FingerprintPanel extends PanelFeature {
	/**
	 * Callbacks the owner must provide, because calculateBars and the display model cast owner to
	 * this type.
	 */
	public interface FingerprintPanelContainer extends PanelFeaturesContainer {
		/**
		 * Returns the thumbnail for the requested feed.
		 * 
		 * @param feed feed index (0 based)
		 * @return the thumbnail image of the requested feed
		 */
		Image getThumbnail(int feed);

		/**
		 * Returns the size identifier of the feed <b>thumbnail</b>
		 * 
		 * @param feed feed index (0 based)
		 * @return 0 for a small thumbnail
		 */
		int getThumbnailSizeID(int feed);

		@Deprecated
		VideoFormat getVideoFormat(int feed);
	}

	/**
	 * The view operations that the message handlers and the public showFeed/enableFeed methods
	 * call; feed indexes here are 0-based.
	 */
	private interface FingerprintUI extends FeatureUI {
		void updateZone(int input, ZoneInfo zone);

		void updateFormat(VideoFormat format);

		void renameFeed(int feed, String name);

		void enableFeed(int feed, boolean enable);

		void showFeed(int feed, boolean show);
	}

	private static final int MAX_VERSION = 1;
	private static final int MIN_ZONE_MARGIN = 10;
	private static final int THUMB_REFRESH = 5;
	/**
	 * Compared with getThumbnailSizeID; only this size gets the top/bottom bars in calculateBars.
	 */
	private static final int SMALL_THUMBNAIL = 0;
	/**
	 * Indexed by 0-based feed; an entry stays null until that feed's first ZoneLipsync message
	 * arrives.
	 */
	private ZoneInfo[] zones;
	private int inputCount;
	private MultiZoneDisplay[] zoneAreas;
	private ZoneDisplayModelImpl[] zonesModels;
	private FingerprintUI UI;
	/**
	 * 0-based index of the feed whose tab is selected; it decides which zone every model shows and
	 * which key user edits are sent to.
	 */
	private int activeFeed;
	private boolean simOutput;
	/**
	 * Set from vFormatIn messages; the Full Screen button prefers this value over the owner's
	 * deprecated getVideoFormat.
	 */
	private VideoFormat[] feedFormat;

	/*
	 * creates the panel without a PGM output feed
	 */
	public FingerprintPanel(int version, int feedsCount, PanelFeaturesContainer owner) {
		this(version, feedsCount, owner, false);
	}

	/*
	 * when simOutput is set, the last feed is the PGM output and its zone controls are disabled
	 */
	public FingerprintPanel(int version, int feedsCount, PanelFeaturesContainer owner,
			boolean simOutput) {

		super(version, owner);
		// MAX_VERSION is 1, so version 1 is the only version accepted.
		if (version < 1 || version > MAX_VERSION)
			throw new IllegalArgumentException("Requested version: " + version + " Valid versions: "
					+ "1" + "-" + MAX_VERSION);

		if (feedsCount < 1)
			throw new IllegalArgumentException("At least 1 input is necessary");
		// inputCount must be set before ZonesInTabsPanel is created, because that class sizes
		// hiddenTabs and hiddenTitles from it in its field initializers.
		inputCount = feedsCount;
		zoneAreas = new MultiZoneDisplay[feedsCount];
		zonesModels = new ZoneDisplayModelImpl[feedsCount];
		zones = new ZoneInfo[feedsCount];
		feedFormat = new VideoFormat[feedsCount];
		activeFeed = 0;

		this.simOutput = simOutput;

		// create an display model for each input
		for (int pos = 0; pos < feedsCount; pos++) {
			zonesModels[pos] = new ZoneDisplayModelImpl();
			zoneAreas[pos] = new MultiZoneDisplay(zonesModels[pos]);
			zoneAreas[pos].setBackgroundImageRefreshDelay(THUMB_REFRESH);
		}

		// Any version that passes the check above gets the tabbed UI; the default branch only
		// makes that choice explicit.
		switch (version) {
		case 1:
		default:
			UI = new ZonesInTabsPanel();
			break;
		}

		// The UI and all arrays are built before subscribing and registering, since
		// processMessageFromService dereferences both.
		subscribeParameters();
		registerWithProxy();
	}

	// subscribes the zone, format and feed name parameters of every input (1-based suffix)
	protected void subscribeParameters() {
		for (int count = 1; count <= inputCount; count++) {
			// For three feeds this adds ZoneLipsync1..3, vFormatIn1..3 and dLipsyncFeedName1..3,
			// which are the keys processMessageFromService parses back.
			paramIDsSubscriptions.add("ZoneLipsync" + count);
			paramIDsSubscriptions.add("vFormatIn" + count);
			paramIDsSubscriptions.add("dLipsyncFeedName" + count);
		}
	}

	/* checks that the new value keeps a minimum distance from the given bound */
	private boolean checkZoneRange(int bound, int newVal) {
		// With MIN_ZONE_MARGIN 10 and a bound of 100, a new value of 105 fails and 110 passes; the
		// test is symmetric, so 90 passes too.
		return (Math.abs(newVal - bound) >= MIN_ZONE_MARGIN);
	}

	/**
	 * Changes one coordinate of a copy of the active feed's zone and sends the whole copy;
	 * zones[activeFeed] itself stays unchanged until the service answers. A zone must already have
	 * been received for the active feed, because the clone dereferences it.
	 */
	private void sendZone(int coordIndex, int newValue) {
		ZoneInfo zone = (ZoneInfo) zones[activeFeed].clone();
		// Indexes 0 to 3 are start pixel, stop pixel, start line and stop line, which match the
		// COORDINATE_KEY values set in addControls.
		switch (coordIndex) {
		case 0:
			zone.setStartPixel(newValue);
			break;
		case 1:
			zone.setStopPixel(newValue);
			break;
		case 2:
			zone.setStartLine(newValue);
			break;
		case 3:
			zone.setStopLine(newValue);
			break;
		default:
			throw new IllegalArgumentException("Invalid zone position (valid is 0-4)");
		}
		// The key suffix is 1-based, so active feed 0 sends "ZoneLipsync1".
		sendSetMessage("ZoneLipsync" + (activeFeed + 1), zone);
	}

	protected void processMessageFromService(String key, Object val) {
		// The regex requires at least one digit, so for example "ZoneLipsync3" gives residual "3"
		// and input 2. A digit run too long for an int makes parseInt throw NumberFormatException.
		if (key.matches("ZoneLipsync[0-9]+")) {
			String residual = key.substring(("ZoneLipsync").length());
			if (residual.length() <= 0)
				throw new IllegalArgumentException("Key " + key
						+ " should have the 1-based input indicator appended");
			int input = Integer.parseInt(residual) - 1;// 1-based inputs
			processZone(input, val);
		} else if (key.matches("vFormatIn[0-9]+")) {
			String residual = key.substring(("vFormatIn").length());
			if (residual.length() <= 0)
				throw new IllegalArgumentException("Key " + key
						+ " should have the 1-based input indicator appended");
			int input = Integer.parseInt(residual) - 1;// 1-based inputs
			processFormat(input, val);
		} else if (key.matches("dLipsyncFeedName[0-9]+")) {
			String residual = key.substring(("dLipsyncFeedName").length());
			if (residual.length() <= 0)
				throw new IllegalArgumentException("Key " + key
						+ " should have the 1-based input indicator appended");
			int input = Integer.parseInt(residual) - 1;// 1-based inputs
			// A value that is not a String fails the cast; a null name is rejected by renameFeed.
			UI.renameFeed(input, (String) val);
		}

	}

	private void processFormat(int input, Object val) {
		// The value is the format code as an Integer; the VideoFormat stores the 0-based input,
		// which updateFormat later uses as the feed index.
		if (val != null && val instanceof Integer) {
			if (input >= 0 && input < inputCount) {
				feedFormat[input] = new VideoFormat(input, (Integer) val);
				// The spin ranges are set before the model's dimensions and the borders are
				// recomputed from the new format.
				UI.updateFormat(feedFormat[input]);
				zonesModels[input].setDimensions(feedFormat[input]);
				refreshDisplayZone();
			} else
				throw new IllegalArgumentException("Illegal Format value; valid range [0-"
						+ (inputCount - 1) + "] but found " + val);
		} else
			throw new IllegalArgumentException("Invalid Format value");
	}

	private void processZone(int input, Object val) {
		// No range check is done on input here, so a suffix above inputCount leads to an array
		// index exception on zones.
		if (val != null & val instanceof ZoneInfo) {
			ZoneInfo newZone = (ZoneInfo) val;
			zones[input] = newZone;
			UI.updateZone(input, newZone);
			refreshDisplayZone();
		} else
			throw new IllegalArgumentException("Key ZoneLipsync? does not have a valid value associated");
	}

	/**
	 * Recomputes every model's rectangle from the active feed's zone, then recalculates the bars
	 * of each display and repaints it. It runs after each zone or format change and each change of
	 * active feed.
	 */
	private void refreshDisplayZone() {
		// update display
		for (ZoneDisplayModelImpl model : zonesModels) {
			model.refresh();
		}
		for (int pos = 0; pos < zoneAreas.length; pos++) {
			zoneAreas[pos].setBackgroundBorders(calculateBars(pos));
			zoneAreas[pos].repaint();
		}
	}

	// Calculates Left/Right 16:9 margins and Top/Bottom small thumbnail margins
	private int[] calculateBars(int feed) {
		// Both margins stay 0 until a format has given the model its dimensions.
		int hor = 0;
		int vert = 0;
		if (zonesModels[feed] != null && zonesModels[feed].getDimensions() != null) {
			// left/right margins for 720 and 1280 pixel wide formats; 0 otherwise
			switch (zonesModels[feed].getDimensions().width) {
			/*
			 * hardcoded for the HD & SD cases
			 */
			case 720:
				// A 720-pixel-wide format gives hor 16, split as 8 on each side by the return
				// statement.
				hor = 16;
				break;
			case 1280:
				hor = 56;
				break;
			default:
				// do nothing
			}
			// The top/bottom bars apply only while the owner reports the small thumbnail size for
			// this feed.
			if (((FingerprintPanelContainer) owner).getThumbnailSizeID(feed) == SMALL_THUMBNAIL)
				switch (zonesModels[feed].getDimensions().height) {
				/*
				 * hardcoded for the HD & SD cases
				 */
				case 480:
					vert = 32;
					break;
				case 1080:
					vert = 8;
					break;
				default:
					// do nothing
				}

		}
		// The values alternate horizontal and vertical halves. For example, 1280x1080 with a small
		// thumbnail gives {28, 4, 28, 4}, and 720x480 gives {8, 16, 8, 16}.
		return new int[] { hor / 2, vert / 2, hor / 2, vert / 2 };
	}

	/**
	 * Adapts the zone state to MultiZoneDisplayModel as exactly one movable, always displayed blue
	 * zone. The synchronized methods guard zone and viewerArea between refresh and setDimensions
	 * and the getters.
	 */
	private class ZoneDisplayModelImpl implements MultiZoneDisplayModel {
		Rectangle zone;
		/**
		 * Stays null until the first format message for this model's feed.
		 */
		Dimension viewerArea;

		ZoneDisplayModelImpl() {
			// create initial single zone
			zone = new Rectangle();
		}

		/**
		 * If the active feed has no zone yet, the previous rectangle is left in place.
		 */
		synchronized void refresh() {
			if (zones[activeFeed] != null) {
				zone.x = zones[activeFeed].getStartPixel();
				zone.y = zones[activeFeed].getStartLine();
				zone.width = zones[activeFeed].getWidth();
				zone.height = zones[activeFeed].getHeight();
			}
		}

		synchronized void setDimensions(VideoFormat format) {
			viewerArea = new Dimension(format.getPixels(), format.getLines());
		}

		synchronized Dimension getDimensions() {
			return viewerArea;
		}

		@Override
		public synchronized Dimension getViewerArea() {
			return viewerArea;
		}

		@Override
		public synchronized Rectangle getZone(int z) {
			// The index is ignored, and the same mutable Rectangle is returned on every call.
			return zone;
		}

		@Override
		public synchronized int getZoneCount() {
			return 1;
		}

		@Override
		public synchronized void setZone(int zoneIndex, Rectangle rect) {
			// The local rectangle is not changed here; it changes only when a ZoneLipsync message
			// updates zones and refreshDisplayZone runs. The zone index is ignored, and the
			// dragged rectangle always goes to the active feed.
			sendSetMessage("ZoneLipsync" + (activeFeed + 1), new ZoneInfo(rect));
		}

		@Override
		public synchronized boolean isDisplayZone(int z) {
			return true;
		}

		@Override
		public synchronized boolean isZoneLocked(int zoneIndex) {
			return false;// moveable
		}

		@Override
		public synchronized boolean isDisplayAll() {
			return true;
		}

		@Override
		public Image getBackgroundImage() {
			// It reads the active feed, like refresh, so a display on a tab that is not selected
			// also shows the active feed's thumbnail.
			return ((FingerprintPanelContainer) owner).getThumbnail(activeFeed);
		}

		@Override
		public void setSelectedZone(int zoneIndex, boolean selected) {
			// unused - leave empty
		}

		@Override
		public Color getZoneColor(int zoneIndex) {
			return Color.blue;
		}

		@Override
		public void setMovedZone(int zoneIndex, Rectangle rect) {
			// unused - leave empty
		}
	}

	/**
	 * Tabbed view with one tab per feed. Each tab holds that feed's zone display, four coordinate
	 * spin buttons, and either the Full Screen and Default Window buttons or a note for the PGM
	 * output feed.
	 */
	private class ZonesInTabsPanel extends MTGenericPanel implements FingerprintUI {

		private static final String TAB_INDEX_KEY = "ID";
		private static final int TAB_WIDTH = 24;
		private static final int TAB_HEIGHT = 60;
		private static final long serialVersionUID = -2419391098332956902L;
		protected JPanel[] zonesPanels;
		protected static final String COORDINATE_KEY = "coordinateIndex";
		protected SpinButton[] spinStartLines;
		protected SpinButton[] spinStartPixels;
		protected SpinButton[] spinStopLines;
		protected SpinButton[] spinStopPixels;
		private JTabbedPane feedsTabs;
		/**
		 * A hidden feed's tab component and title are parked here by feed index so that showFeed
		 * can put them back.
		 */
		private Component[] hiddenTabs = new Component[inputCount];// for explicit ordering
		private String[] hiddenTitles = new String[inputCount];

		class RangeControlledListenerImpl implements RangeControlledListener {
			public int getLastReceivedValue(RangeControlledObject source) {
				return -1;
			}

			/**
			 * The COORDINATE_KEY property set in addControls tells which coordinate this spin
			 * edits; a spin without it is ignored.
			 */
			public void valueSelected(RangeControlledObject source, int value) {
				SpinButton sourceButton = (SpinButton) source;
				Integer coord = (Integer) sourceButton.getClientProperty(COORDINATE_KEY);
				if (coord != null) {
					if (coord == 2 || coord == 3)// lines are shown 0-based but sent 1-based
						value++;

					sendZone(coord, value);
				}
			}
		};

		public ZonesInTabsPanel() {
			super(false);
		}

		@Override
		protected void initComponents() {
			setLayout(new MTGridLayout(20, 6));
			MTComboBox analysisTypeCB = (MTComboBox) insertItem(this, "dLipsyncMode",
					"dLipsyncMode_INFO", 0, 1, 1, 3, 7);
			analysisTypeCB.setFramed(false);
			analysisTypeCB.setCellsForComponents(3, 2);

			feedsTabs = new JTabbedPane();
			feedsTabs.setFont(MTBeanConstants.fnt10);
			// Any selection change, whether from a click, a removal or a setSelectedIndex call,
			// updates activeFeed through the client property of the selected tab.
			feedsTabs.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					findActiveFeed();
				}
			});
			add(feedsTabs, new MTGridLayoutConstraint(2, 0, 18, 6));

			// a separate panel holding the zone display of each feed
			zonesPanels = new JPanel[inputCount];
			for (int pos = 0; pos < inputCount; pos++) {
				zonesPanels[pos] = new JPanel();
				zonesPanels[pos].setLayout(new BorderLayout());
				zonesPanels[pos].add(zoneAreas[pos]);
			}

			JPanel[] inputPanels = new JPanel[inputCount];
			for (int pos = 0; pos < inputCount; pos++) {
				inputPanels[pos] = new JPanel();
				inputPanels[pos].setLayout(new MTGridLayout(TAB_HEIGHT, TAB_WIDTH));
				/*
				 * ID needed to react to TAB changes - tells which is the selected tab; when
				 * selection happens, no other info is available to know which is the active tab
				 */
				inputPanels[pos].putClientProperty(TAB_INDEX_KEY, pos);
				// With simOutput and three feeds, the tabs read "Input 1", "Input 2" and "PGM
				// Output".
				if (simOutput && pos >= inputCount - 1)
					feedsTabs.addTab("PGM Output", inputPanels[pos]);
				else
					feedsTabs.addTab("Input " + (pos + 1), inputPanels[pos]);
				inputPanels[pos].add(zonesPanels[pos],
						new MTGridLayoutConstraint(1, 0, TAB_HEIGHT - 24, TAB_WIDTH));
			}
			// The spin button arrays are created inside addControls, so the update methods cannot
			// be used before initComponents has run.
			addControls(inputPanels);
		}

		public void updateZone(int input, ZoneInfo current) {
			if (current != null) {
				/*
				 * lines are stored 1-based and shown 0-based
				 */
				spinStartLines[input].updateValue(current.getStartLine() - 1);
				// For example, a stored stop line of 1080 is shown as 1079.
				spinStopLines[input].updateValue(current.getStopLine() - 1);
				spinStartPixels[input].updateValue(current.getStartPixel());
				spinStopPixels[input].updateValue(current.getStopPixel());
			}
		}

		public void updateFormat(VideoFormat format) {
			if (format != null) {
				// format.getChannel() is used as the feed index, and processFormat builds the
				// format with the 0-based input.
				// lines and pixels are shown 0-based
				spinStartLines[format.getChannel()].updateGui(0, format.getLines() - 1, 1, 1, 0, null,
						true);
				spinStopLines[format.getChannel()].updateGui(0, format.getLines() - 1, 1, 1, 0, null,
						true);
				spinStartPixels[format.getChannel()].updateGui(0, format.getPixels() - 1, 1, 1, 0, null,
						true);
				spinStopPixels[format.getChannel()].updateGui(0, format.getPixels() - 1, 1, 1, 0, null,
						true);
				// show the zone again within the new ranges
				updateZone(format.getChannel(), zones[format.getChannel()]);
			}
		}

		@Override
		public void clean() {
			// Null checks keep clean from failing on any spin that was never created.
			for (int pos = 0; pos < inputCount; pos++) {
				if (spinStartLines[pos] != null)
					spinStartLines[pos].killIt();
				if (spinStopLines[pos] != null)
					spinStopLines[pos].killIt();
				if (spinStartPixels[pos] != null)
					spinStartPixels[pos].killIt();
				if (spinStopPixels[pos] != null)
					spinStopPixels[pos].killIt();
			}
			feedsTabs.removeAll();
		}

		protected void addControls(JPanel[] inputPanels) {
			JLabel[] startLineLabels = new JLabel[inputCount];
			JLabel[] stopLineLabels = new JLabel[inputCount];
			JLabel[] startPixelLabels = new JLabel[inputCount];
			JLabel[] stopPixelLabels = new JLabel[inputCount];
			spinStartLines = new SpinButton[inputCount];
			spinStartPixels = new SpinButton[inputCount];
			spinStopLines = new SpinButton[inputCount];
			spinStopPixels = new SpinButton[inputCount];
			JButton[] fullScreenButtons = new JButton[inputCount];
			JButton[] defaultButtons = new JButton[inputCount];
			RangeControlledListener rangeListener = new RangeControlledListenerImpl();

			for (int pos = 0; pos < inputCount; pos++) {
				inputPanels[pos].setBorder(BorderFactory.createTitledBorder("Zone"));

				/*
				 * when a PGM output feed exists it is the last feed and its controls are disabled
				 */
				boolean enabled = (!simOutput || pos < inputCount - 1);

				/* start line label + spin */
				startLineLabels[pos] = new JLabel("Start Line");
				startLineLabels[pos].setFont(MTBeanConstants.fnt10);

				spinStartLines[pos] = new SpinButton(false, null, false, false,
						4, TAB_HEIGHT / 5, 1,
						5,
						3, 6);
				spinStartLines[pos].getInsidePanel().add(startLineLabels[pos],
						new MTGridLayoutConstraint(1, 0, 3, 5));
				spinStartLines[pos].putClientProperty(COORDINATE_KEY, 2);
				spinStartLines[pos].addRangeControlledListener(rangeListener);
				spinStartLines[pos].setBeanEnabled(enabled);
				// TAB_HEIGHT / 5 * 4 evaluates to 48; the pixel spins below use 52 and the buttons
				// use 42.
				inputPanels[pos]
						.add(spinStartLines[pos], new MTGridLayoutConstraint(TAB_HEIGHT / 5 * 4, 3,
								4, 9));

				/* stop line label+spin */
				stopLineLabels[pos] = new JLabel("Stop Line");
				stopLineLabels[pos].setFont(MTBeanConstants.fnt10);
				spinStopLines[pos] = new SpinButton(false, null, false, false, 4,
						TAB_HEIGHT / 5, 1,
						5,
						3, 5);
				spinStopLines[pos].getInsidePanel().add(stopLineLabels[pos],
						new MTGridLayoutConstraint(1, 1, 3, 5));
				spinStopLines[pos].putClientProperty(COORDINATE_KEY, 3);
				spinStopLines[pos].addRangeControlledListener(rangeListener);
				spinStopLines[pos].setBeanEnabled(enabled);
				inputPanels[pos]
						.add(spinStopLines[pos], new MTGridLayoutConstraint(TAB_HEIGHT / 5 * 4, 12,
								4, 10));

				/* start pixel label + spin */
				startPixelLabels[pos] = new JLabel("Start Pixel");
				startPixelLabels[pos].setFont(MTBeanConstants.fnt10);
				spinStartPixels[pos] = new SpinButton(false, null, false, false, 4,
						TAB_HEIGHT / 5, 1,
						5,
						3, 6);
				spinStartPixels[pos].getInsidePanel().add(startPixelLabels[pos],
						new MTGridLayoutConstraint(1, 0, 3, 5));
				spinStartPixels[pos].putClientProperty(COORDINATE_KEY, 0);
				spinStartPixels[pos].addRangeControlledListener(rangeListener);
				spinStartPixels[pos].setBeanEnabled(enabled);
				inputPanels[pos].add(spinStartPixels[pos],
						new MTGridLayoutConstraint(52, 3, 4, 9));

				/* stop pixel label + spin */
				stopPixelLabels[pos] = new JLabel("Stop Pixel");
				stopPixelLabels[pos].setFont(MTBeanConstants.fnt10);
				spinStopPixels[pos] = new SpinButton(false, null, false, false, 4,
						TAB_HEIGHT / 5, 1,
						5,
						3, 5);
				spinStopPixels[pos].getInsidePanel().add(stopPixelLabels[pos],
						new MTGridLayoutConstraint(1, 1, 3, 5));
				spinStopPixels[pos].putClientProperty(COORDINATE_KEY, 1);
				spinStopPixels[pos].addRangeControlledListener(rangeListener);
				spinStopPixels[pos].setBeanEnabled(enabled);
				inputPanels[pos].add(spinStopPixels[pos],
						new MTGridLayoutConstraint(52, 12, 4, 10));

				if (enabled) {
					/* full screen */
					fullScreenButtons[pos] = new JButton("Full Screen");
					fullScreenButtons[pos].setFont(MTBeanConstants.fnt10);
					fullScreenButtons[pos].addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							VideoFormat format = null;
							// A format received from the service wins; otherwise the owner is
							// asked, and nothing is sent if both are null.
							if (feedFormat[activeFeed] != null)
								format = feedFormat[activeFeed];
							else
								format = ((FingerprintPanelContainer) owner)
										.getVideoFormat(activeFeed);
							if (format != null) {
								ZoneInfo data = new ZoneInfo(0, format.getPixels() - 1, 1,
										format.getLines());
								sendSetMessage("ZoneLipsync" + (activeFeed + 1), data);
							}
						}
					});
					inputPanels[pos].add(fullScreenButtons[pos], new MTGridLayoutConstraint(35 + 7,
							12, 4, 9));

					/* restore default window */
					defaultButtons[pos] = new JButton("Default Window");
					defaultButtons[pos].setFont(MTBeanConstants.fnt10);
					defaultButtons[pos].addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Unlike the ZoneLipsync keys, the feed is passed here as a 0-based
							// value rather than as a key suffix.
							sendSetMessage("dResetLipsyncWindow", activeFeed);
						}
					});
					inputPanels[pos].add(defaultButtons[pos], new MTGridLayoutConstraint(35 + 7, 3,
							4, 9));
				} else {
					JLabel note = new JLabel("PGM Output settings follow active input settings");
					inputPanels[pos].add(note, new MTGridLayoutConstraint(57, 0, 4, TAB_WIDTH));
				}
			}
		}

		public void renameFeed(int feed, String newName) {
			if (feed < 0 || feed >= inputCount || newName == null)
				throw new IllegalArgumentException("feed=" + feed + " newName=" + newName);
			// A hidden feed's title is stored in hiddenTitles, so the new name is used when
			// showFeed reinserts the tab.
			int index = tabIndex(feed);
			if (index < 0)
				hiddenTitles[feed] = newName;
			else
				feedsTabs.setTitleAt(index, newName);
		}

		public void enableFeed(int feed, boolean enable) {
			if (feed < 0 || feed >= inputCount)
				throw new IllegalArgumentException("feed=" + feed + " enable=" + enable);
			int index = tabIndex(feed);
			// Enabling or disabling a hidden feed is silently ignored.
			if (index < 0)
				return;
			feedsTabs.setEnabledAt(index, enable);
			/* advance to another feed */
			if (!enable && feed == activeFeed) {
				// Selection wraps around: disabling the last of 4 shown tabs selects the first.
				// The change listener then updates activeFeed.
				feedsTabs.setSelectedIndex((index + 1) % feedsTabs.getTabCount());
			}
		}

		public void showFeed(int feed, boolean show) {
			if (feed < 0 || feed >= inputCount)
				throw new IllegalArgumentException("feed=" + feed + " show=" + show);
			/*
			 * tabs are hidden by removing them and shown again by inserting them back
			 */
			int index = tabIndex(feed);
			// The index check makes a repeated hide a no-op; hiding the selected tab moves the
			// selection, and findActiveFeed then picks the feed of the newly selected tab.
			if (!show && index >= 0) {
				// remember the order
				hiddenTabs[feed] = feedsTabs.getComponentAt(index);
				hiddenTitles[feed] = feedsTabs.getTitleAt(index);

				// remove
				feedsTabs.removeTabAt(index);
				if (!show && feed == activeFeed) {
					findActiveFeed();
				}
			} else if (show && index < 0 && hiddenTabs[feed] != null) {
				// back after the shown tabs of the feeds before it
				index = 0;
				// The insert position counts the shown feeds with a lower index. For example, with
				// feeds 1 and 2 hidden and feed 0 shown, showing feed 3 inserts it at index 1.
				for (int pos = 0; pos < feed; pos++)
					if (tabIndex(pos) >= 0)
						index++;
				feedsTabs.insertTab(hiddenTitles[feed], null, hiddenTabs[feed], null, index);
			}
		}

		/* the tab index of a feed, or -1 while it is hidden; a feed's zone panel lies in its tab */
		private int tabIndex(int feed) {
			return feedsTabs.indexOfComponent(zonesPanels[feed].getParent());
		}

		private void findActiveFeed() {
			// The selected component is null once every tab has been removed, and activeFeed then
			// keeps its old value.
			JPanel tab = (JPanel) feedsTabs.getSelectedComponent();
			if (tab == null)
				return;
			Object value = tab.getClientProperty(TAB_INDEX_KEY);
			if (value != null) {
				// The stored 0-based feed index is used, because tab positions shift as tabs are
				// hidden and shown.
				activeFeed = ((Integer) value);
				refreshDisplayZone();
			}
		}
	}

	@Override
	public FeatureUI getPanel() {
		return UI;
	}

	public void showFeed(int feed, boolean show) {
		// The index is checked here as well as in the UI, so the error message names only the
		// feed.
		if (feed < 0 || feed >= inputCount) {
			throw new IllegalArgumentException("Invalid feed index: " + feed);
		}
		UI.showFeed(feed, show);
	}

	public void enableFeed(int feed, boolean enable) {
		if (feed < 0 || feed >= inputCount)
			throw new IllegalArgumentException("Invalid feed index: " + feed);
		UI.enableFeed(feed, enable);
	}
}
