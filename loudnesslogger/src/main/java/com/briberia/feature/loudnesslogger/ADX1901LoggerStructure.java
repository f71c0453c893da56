/*
 * Describes the data layout of one loudness logger device by overriding hooks of
 * XVP3901LoggerStructure, and each hook works through the connector returned by
 * getFeatureConnector. processColumn registers the column set between startingColumns and
 * stoppingColumns. processHeaderDefinition registers the marker and status label mappings.
 * processLoudLogPacket strips a four-byte prefix from a packet and passes the sequence byte and
 * the payload on.
 */
package com.briberia.feature.loudnesslogger;

import com.briberia.loudness.common.DataField;
import com.briberia.loudness.common.HeaderDefinition;

import org.apache.log4j.Logger;

public class ADX1901LoggerStructure extends XVP3901LoggerStructure {

	private static final Logger log = Logger.getLogger(ADX1901LoggerStructure.class);

	public ADX1901LoggerStructure(String deviceToken) {		
		super(deviceToken);		
	}

	private static final String[] TXT_MeterMode = { "EBU G10", "A85 1770-2", "ARIB TR-B32", "CUSTOM" };	
	
	private static final String STATUS_DEFINITION = "StatusDefinition";
	private static final String MARKER_DEFINITION = "SegmentMarkerDefinition";	
	
	/**
	 * Status labels: the second field doubles from 1 to 1024 across the eleven entries, so no two
	 * labels share a value. Unlike SEGMENT_MARKER, this array belongs to each instance.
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

		// Eight passes of three columns, then four fixed columns, give 28 columns in this order.
		// For i = 3 the first string is "1,Dialnorm 3,1,3".
		for (int i = 1; i <= 8; ++i) {
			String columnDialnorm = "1,Dialnorm " + i + ",1," + i;
			String columnTruePeak = "9,True peak " + i + ",2," + i;
			String columnLoudness = "6,Loudness " + i + ",2," + i;

			featConnector.addColumn(new DataField(columnDialnorm));
			featConnector.addColumn(new DataField(columnTruePeak));
			featConnector.addColumn(new DataField(columnLoudness));
		}
		featConnector.addColumn(new DataField(HEADER_COLUMN_TIMESTAMP));
		featConnector.addColumn(new DataField(HEADER_COLUMN_MARKER));
		featConnector.addColumn(new DataField(HEADER_COLUMN_STATUS));
		featConnector.addColumn(new DataField(HEADER_COLUMN_SEGNAME));

		featConnector.stoppingColumns();
	}


	@Override
	protected void processHeaderDefinition() {
		LoudnessLoggerFeature.DeviceEnd featConnector = getFeatureConnector();

		// Marker mappings are added before status mappings: 5, then 11, for 16 in all.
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
		// A message shorter than four bytes makes len negative, and the allocation below throws
		// NegativeArraySizeException. Exactly four bytes gives an empty payload.
		int len = message.length - 4;

		byte[] rawData =  new byte[len];
		
		System.arraycopy(message, 4, rawData, 0, len);
		getFeatureConnector().processSample(seqNum, rawData);

		// The packet is always reported as handled once the sample has been passed on.
		return true;
	}
	
	@Override
	protected String[] getTxtMeterMode() {
		// Returns the shared static array itself, not a copy.
		return TXT_MeterMode;
	}
}
