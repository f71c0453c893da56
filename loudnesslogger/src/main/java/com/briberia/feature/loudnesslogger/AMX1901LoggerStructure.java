/*
 * Gives the same column layout, label mappings, packet handling and meter-mode texts as
 * ADX1901LoggerStructure, by overriding the same XVP3901LoggerStructure hooks. processColumn adds
 * 24 per-channel columns and four fixed ones between startingColumns and stoppingColumns.
 * processHeaderDefinition registers 5 marker and 11 status mappings. processLoudLogPacket forwards
 * byte 3 and everything after it to the feature connector.
 */
package com.briberia.feature.loudnesslogger;

import com.briberia.loudness.common.DataField;
import com.briberia.loudness.common.HeaderDefinition;

import org.apache.log4j.Logger;

public class AMX1901LoggerStructure extends XVP3901LoggerStructure {

	private static final Logger log = Logger.getLogger(AMX1901LoggerStructure.class);

	public AMX1901LoggerStructure(String deviceToken) {		
		super(deviceToken);		
	}

	private static final String[] TXT_MeterMode = { "EBU G10", "A85 1770-2", "ARIB TR-B32", "CUSTOM" };	
	
	private static final String STATUS_DEFINITION = "StatusDefinition";
	private static final String MARKER_DEFINITION = "SegmentMarkerDefinition";	
	
	/**
	 * The second field doubles from 1 to 1024, so each of the eleven status labels has its own
	 * value. The array is per instance, while SEGMENT_MARKER is static.
	 */
	public final String[] HEADER_STATUS_DEFINITION = {
			// Header status
			"1,1,Measurement is paused","1,2,Video input loss","1,4,Video error", 
			"1,8,Loudness off(1)","1,16,Loudness off(2)","1,32,Loudness off(3)",
			"1,64,Loudness off(4)","1,128,Loudness off(5)","1,256,Loudness off(6)",
			"1,512,Loudness off(7)","1,1024,Loudness off(8)"				
	};

	public static final String HEADER_COLUMN_TIMESTAMP = "7,Timestamp,4,1";

	public static final String HEADER_COLUMN_MARKER = "3,Segment marker,2,1";
	public static final String HEADER_COLUMN_STATUS = "4,Status,2,1";
	public static final String HEADER_COLUMN_SEGNAME = "5,Segment name,1,1";


	public static final String[] SEGMENT_MARKER = {
			"1,1,User", "1,2,GPI", "1,4,RSRV", "1,8,Coding Mode", "1,16,ACMOD Change"
	};

	@Override
	protected void processColumn() {
		LoudnessLoggerFeature.DeviceEnd featConnector = getFeatureConnector();
		featConnector.startingColumns();

		// Channel indices run from 1 to 8 inclusive, and each index adds dialnorm, true-peak and
		// loudness columns in that order. For example, i = 8 gives "6,Loudness 8,2,8".
		for (int i = 1; i <= 8; ++i) {
			String columnDialnorm = "1,Dialnorm " + i + ",1," + i;
			String columnTruePeak = "9,True peak " + i + ",2," + i;
			String columnLoudness = "6,Loudness " + i + ",2," + i;

			featConnector.addColumn(new DataField(columnDialnorm));
			featConnector.addColumn(new DataField(columnTruePeak));
			featConnector.addColumn(new DataField(columnLoudness));
		}
		// The four fixed columns always follow all per-channel columns.
		featConnector.addColumn(new DataField(HEADER_COLUMN_TIMESTAMP));
		featConnector.addColumn(new DataField(HEADER_COLUMN_MARKER));
		featConnector.addColumn(new DataField(HEADER_COLUMN_STATUS));
		featConnector.addColumn(new DataField(HEADER_COLUMN_SEGNAME));

		featConnector.stoppingColumns();
	}


	@Override
	protected void processHeaderDefinition() {
		LoudnessLoggerFeature.DeviceEnd featConnector = getFeatureConnector();

		// Mappings are registered markers first, then status labels.
		for (String str : SEGMENT_MARKER) {
			featConnector.addStringMapping(new HeaderDefinition(MARKER_DEFINITION, str));
		}

		for (String str : HEADER_STATUS_DEFINITION) {
			featConnector.addStringMapping(new HeaderDefinition(STATUS_DEFINITION, str));
		}
	}

	@Override
	protected boolean processLoudLogPacket(byte[] message) {		
		// Byte 3 holds the sequence number; the payload starts at byte 4
		byte seqNum = (byte) (message[3] & 0xff);
		// If the message has fewer than four bytes, len goes negative and the array allocation
		// throws. A four-byte message yields an empty payload.
		int len = message.length - 4;

		byte[] rawData =  new byte[len];
		
		System.arraycopy(message, 4, rawData, 0, len);
		getFeatureConnector().processSample(seqNum, rawData);
		
		return true;
	}
	
	@Override
	protected String[] getTxtMeterMode() {		
		// Hands out the shared static array rather than a copy.
		return TXT_MeterMode;
	}
}
