// Stand-in for the platform's VideoMetadataClass: the video metadata insertion state of a card (timecode,
// metadata, AFD and VLI lines), set as the card's messages set it; each change is told to the owner.
package com.briberia.module.videometadata;

import com.briberia.module.api.GenericParamClassOwner;
import com.briberia.module.api.GenericParamInterface;

import java.util.HashMap;
import java.util.Map;

public class VideoMetadataClass implements GenericParamInterface {
	private GenericParamClassOwner owner;
	private int videoMetadataType;
	private boolean tcInsertion;
	private int lineInsert_SD;
	private boolean tcDuplicate;
	private final Map<Integer, Integer> metadataInsertionLines = new HashMap<Integer, Integer>();
	private boolean afdInsertion;
	private int afdInsertionLine;
	private boolean vliInsertion;
	private boolean afdPass;

	public void setGenericParamOwner(GenericParamClassOwner owner) {
		this.owner = owner;
	}

	public void setVideoMetadataType(int type) {
		videoMetadataType = type;
	}

	/** Nothing to set up in this stand-in: the state starts with every insertion off, on line 0. */
	public void initialize() {
	}

	public boolean isTcInsertion() {
		return tcInsertion;
	}

	public void setTcInsertion(boolean on) {
		tcInsertion = on;
		changed();
	}

	/** The timecode insertion line in SD. */
	public int getLineInsert_SD() {
		return lineInsert_SD;
	}

	public void setLineInsert_SD(int line) {
		lineInsert_SD = line;
		changed();
	}

	/** Timecode also inserted two lines below its line. */
	public boolean isTcDuplicate() {
		return tcDuplicate;
	}

	/** The insertion line of the metadata stream index (0 when never set). */
	public int getMetadataInsertionLine(int index) {
		Integer line = metadataInsertionLines.get(index);
		return line == null ? 0 : line.intValue();
	}

	public boolean isAfdInsertion() {
		return afdInsertion;
	}

	public int getAfdInsertionLine() {
		return afdInsertionLine;
	}

	public boolean isVLIInsertion() {
		return vliInsertion;
	}

	/** AFD passed through from the input. */
	public boolean isAfdPass() {
		return afdPass;
	}

	/** The card's report of the whole state (the line of metadata stream 0 only), set in one change. */
	public void setInsertionSettings(boolean tcInsertion, int lineInsert_SD, boolean tcDuplicate, int metadataLine,
			boolean afdInsertion, int afdInsertionLine, boolean vliInsertion, boolean afdPass) {
		this.tcInsertion = tcInsertion;
		this.lineInsert_SD = lineInsert_SD;
		this.tcDuplicate = tcDuplicate;
		metadataInsertionLines.put(0, metadataLine);
		this.afdInsertion = afdInsertion;
		this.afdInsertionLine = afdInsertionLine;
		this.vliInsertion = vliInsertion;
		this.afdPass = afdPass;
		changed();
	}

	/** Tells the owner that the state changed (this stand-in publishes no parameter of its own). */
	private void changed() {
		if (owner != null)
			owner.notifyParameters(new HashMap());
	}
}
