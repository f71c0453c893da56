// Stand-in for the platform's DataField: one column of a loudness log sample, parsed from its
// "type,title,size,index" text.
package com.briberia.loudness.common;

public class DataField {
	/** Column type of the loudness columns. */
	public static final int TYPE_LOUDNESS = 6;

	private final String definition;
	private final int type;
	private final String title;
	private final int size;
	private final int index;

	public DataField(String definition) {
		String[] parts = definition.split(",");
		if (parts.length != 4)
			throw new IllegalArgumentException("Column definition is not type,title,size,index: " + definition);
		this.definition = definition;
		type = Integer.parseInt(parts[0].trim());
		title = parts[1].trim();
		size = Integer.parseInt(parts[2].trim());
		index = Integer.parseInt(parts[3].trim());
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	/** Bytes taken by the column in each sample. */
	public int getSize() {
		return size;
	}

	public int getIndex() {
		return index;
	}

	public boolean isLoudness() {
		return type == TYPE_LOUDNESS;
	}

	/** The header line that announces the column to the logger. */
	public String toLogString() {
		return new HeaderDefinition("ColumnDefinition", definition).toLogString();
	}

	public String toString() {
		return definition;
	}
}
