package com.briberia.feature.loudnesslogger;

import com.briberia.feature.loudnesslogger.LoudnessLoggerFeature.DeviceEnd;
import com.briberia.feature.loudnesslogger.LoudnessLoggerFeature.DeviceState;
import com.briberia.feature.loudnesslogger.LoudnessLoggerFeature.LoudnessMessagesHandler;
import com.briberia.icontrol.service.cardcontrol.DensiteByteParser;
import com.briberia.loudness.common.DataField;
import com.briberia.loudness.common.Header;
import com.briberia.loudness.common.HeaderDefinition;
import com.briberia.loudness.common.LoudnessMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatWidthException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Turns XVP3901 card messages into calls on the registered DeviceEnd. registerDevice must run
 * before decode, because every processing method uses featureConnector.
 */
public class XVP3901LoggerStructure implements LoudnessMessagesHandler<XVP3901LoggerStructure.NeededOpcodes> {
   
   /** interface between this class and the corresponding {@link DeviceEnd} for data exchange*/      
   private DeviceEnd featureConnector;
      
   /** a Map with the opcodes needed by the class */
   private Map<NeededOpcodes, Integer> opcodes;   
   
   /** internal list of opcodes used by the class */
   class Opcodes {
      /**
       * Each opcode has the group byte 0x01 in the high byte and the command in the low byte, so
       * 0x0001 << 8 | 0x30 = 0x0130. These values must stay equal to the ones in
       * fillNeededOpcodes.
       */
      private static final int GET_LOUDLOG_CONTROL = 0x0001 << 8 | 0x30;
      public static final int LOUDLOG_CONTROL = 0x0001 << 8 | 0x31;
      public static final int LOUDLOG_TIMESTAMP = 0x0001 << 8 | 0x41;
      public static final int LOUDLOG_PACKET = 0x0001 << 8 | 0x3F;
      public static final int LOUDLOG_OPEN_SESSION = 0x0001 << 8 | 0x3D;
      public static final int LOUDLOG_CLOSE_SESSION = 0x0001 << 8 | 0x3E;
      public static final int GET_LOUDNESS_CONFIG = 0x1708;
      public static final int LOUDNESS_CONFIG = 0x1709;
   }
   
   private static final Logger log = Logger.getLogger(XVP3901LoggerStructure.class);
   
   /** descriptor for this device */
   private String deviceDescriptor = "";
   
   /** data with the current device configuration in terms of Loudness header(target, mode, gating, short term window) */
   private byte[] loudLogConfigData = null;
   
   /**
    * Filled by processLoudnessConfig and read by processHeader2. Before any config arrives they
    * are 0, so target 0 and mode index 0 are sent.
    */
   int target, shortTerm, gating, mode;
   /** string with current meterMode */
   String sMode;
   
   /** initial value of the transmited timestamps */
   int timestamp = -1;
   
   /** used to indicate that we have just asked for the timestamp */
   boolean timestampRequested = false;
   
   public XVP3901LoggerStructure(String deviceDescriptor) {      
      this.deviceDescriptor = deviceDescriptor;
      fillNeededOpcodes();
   }
   
   private void fillNeededOpcodes() {
      // shouldHandle routes a message only if its opcode is a value in this map. The values here
      // must also match the case labels in decode.
      opcodes = new HashMap<NeededOpcodes, Integer>();
      opcodes.put(NeededOpcodes.GET_LOUDLOG_CONTROL, Opcodes.GET_LOUDLOG_CONTROL);
      opcodes.put(NeededOpcodes.LOUDLOG_CONTROL, Opcodes.LOUDLOG_CONTROL);
      opcodes.put(NeededOpcodes.LOUDLOG_TIMESTAMP, Opcodes.LOUDLOG_TIMESTAMP);
      opcodes.put(NeededOpcodes.LOUDLOG_PACKET, Opcodes.LOUDLOG_PACKET);
      opcodes.put(NeededOpcodes.LOUDLOG_OPEN_SESSION, Opcodes.LOUDLOG_OPEN_SESSION);
      opcodes.put(NeededOpcodes.LOUDLOG_CLOSE_SESSION, Opcodes.LOUDLOG_CLOSE_SESSION);
      opcodes.put(NeededOpcodes.GET_LOUDNESS_CONFIG, Opcodes.GET_LOUDNESS_CONFIG);
      opcodes.put(NeededOpcodes.LOUDNESS_CONFIG, Opcodes.LOUDNESS_CONFIG);
   }
   
   
   /** enumeration to request the hash map with the needed opcodes */
   enum NeededOpcodes {
      GET_LOUDLOG_CONTROL,
      LOUDLOG_CONTROL,
      LOUDLOG_TIMESTAMP,
      LOUDLOG_PACKET,
      LOUDLOG_OPEN_SESSION,
      LOUDLOG_CLOSE_SESSION,
      GET_LOUDNESS_CONFIG,
      LOUDNESS_CONFIG
   }//NeededOpcodes
      
   
   /** text values to be transmited to the logger, defining MeterMode field */
   private static final String[] TXT_MeterMode = {"EBU G8", "EBU G10", "A85 1770-1", "A85 1770-2", "ARIB TR-B32", "CUSTOM"};
   /** text values to be transmited to the logger, defining RelativeGating field */
   private static final String[] TXT_RelativeGating = {"-8", "-10", "0"};
   
      
   /** definitions for the 'header' command */
   class HeaderConstants {
      /** entry interval */
      public static final int ENTRY_INTERVAL = 100;
      public static final int TIMESTAMP_TYPE = 3;
      public static final int COLUMN_ID = 0;
      
      private static final String STATUS_DEFINITION = "StatusDefinition";
      /** strings to be transmited to the logger, defining SegmentMarkerDefinition fields */
      private static final String MARKER_DEFINITION = "SegmentMarkerDefinition";
      // definitions for SegmentMarkerDefinition
      public static final String SEGMENT_MARKER_1 = "1,1,User";
      public static final String SEGMENT_MARKER_2 = "1,2,GPI";
      public static final String SEGMENT_MARKER_3 = "1,4,RSRV";
      public static final String SEGMENT_MARKER_4 = "1,8,Dialnorm Change";
      public static final String SEGMENT_MARKER_5 = "1,16,ACMOD Change";
      // definitions for StatusDefinition
      /** string to be transmited to the logger, defining a StatusDefinition field */
      public static final String STATUS_DEFINITION_1 = "1,1,Measurement is paused";      
      public static final String STATUS_DEFINITION_2 = "1,2,Video input loss";
      public static final String STATUS_DEFINITION_3 = "1,4,Video error";
      public static final String STATUS_DEFINITION_4 = "1,8,Invalid audio(1)";
      public static final String STATUS_DEFINITION_5 = "1,16,Invalid audio(2)";
      public static final String STATUS_DEFINITION_6 = "1,32,Invalid audio(3)";
      public static final String STATUS_DEFINITION_7 = "1,64,Invalid audio(4)";
      public static final String STATUS_DEFINITION_8 = "1,128,Loudness off(1)";
      public static final String STATUS_DEFINITION_9 = "1,256,Loudness off(2)";
      public static final String STATUS_DEFINITION_10 = "1,512,Loudness off(3)";
      public static final String STATUS_DEFINITION_11 = "1,1024,Loudness off(4)";
      // column definitions
      public static final String COLUMN_1 = "1,Dialnorm 1,1,1";
      public static final String COLUMN_2 = "9,True peak 1,2,1";
      public static final String COLUMN_3 = "6,Loudness 1,2,1";
      public static final String COLUMN_4 = "1,Dialnorm 2,1,2";
      public static final String COLUMN_5 = "9,True peak 2,2,2";
      public static final String COLUMN_6 = "6,Loudness 2,2,2";
      public static final String COLUMN_7 = "1,Dialnorm 3,1,3";
      public static final String COLUMN_8 = "9,True peak 3,2,3";
      public static final String COLUMN_9 = "6,Loudness 3,2,3";
      public static final String COLUMN_10 = "1,Dialnorm 4,1,4";
      public static final String COLUMN_11 = "9,True peak 4,2,4";
      public static final String COLUMN_12 = "6,Loudness 4,2,4";
      public static final String COLUMN_13 = "7,Timestamp,4,1";
      public static final String COLUMN_14 = "3,Segment marker,2,1";
      public static final String COLUMN_15 = "4,Status,2,1";
      public static final String COLUMN_16 = "5,Segment name,1,1";
   }//HeaderConstants
   
   
   // INTERFACE DEFINITION (from outside-in)   
   public boolean shouldHandle(int opcode) {
      // Request opcodes such as 0x0130 and 0x1708 are values in the map too, so this returns true
      // for them. decode has no case for them and returns false.
      return opcodes.containsValue(opcode);
   }
   
   /**
    * We provide the set of opcodes needed by this class; 
    * they will be received and processed in the decode() method
    */
   public Map<NeededOpcodes, Integer> getOpcodes() {
      return opcodes;
   }
   
   public int getOpcode(NeededOpcodes needed) {
      // A missing entry throws IllegalStateException instead of returning null.
      Integer opcode = opcodes.get(needed);
      if (opcode != null)
         return opcode;
      else
         throw new IllegalStateException("Requested opcode not found");
   }
   
   /**
    * The given message is dispatched to the processing method
    * corresponding to its opcode.
    * 
    * @return the result of the processing method; false for unknown opcodes
    *         or invalid message formats
    */
   public boolean decode(int opcode, byte[] message) {
      // Only length errors are caught here. Any other runtime exception goes to the caller, such
      // as an IndexOutOfBoundsException from a message that is too short.
      try {
         switch (opcode) {
         
            case Opcodes.LOUDLOG_CONTROL:
               return processLoudLogControl(message);
                                      
            case Opcodes.LOUDLOG_TIMESTAMP:
               return processTimestamp(message);                  
               
            case Opcodes.LOUDLOG_OPEN_SESSION:
               return processLoudlogOpenSession(message);
               
            case Opcodes.LOUDLOG_CLOSE_SESSION:
               return processLoudlogCloseSession(message);         
               
            case Opcodes.LOUDLOG_PACKET:
               return processLoudLogPacket(message);         
               
               
            case Opcodes.LOUDNESS_CONFIG:
               return processLoudnessConfig(message);            
               
            default:
               log.warn("[decode] Unknown opcode: 0x" + Integer.toHexString(opcode));
         }//switch
      }//try
      catch (IllegalFormatWidthException exc) {
         log.error("[decode] Invalid message format. Opcode = 0x" + Integer.toHexString(opcode) + "; Message=" + Arrays.toString(message), exc);
      }
         
      return false;
   }//decode
   
   public void registerDevice(DeviceEnd device) {
      log.info("CALLED [registerDevice]");
      featureConnector = device;
   }//registerDevice
   
   public byte[] createSetControlMessage(DeviceEnd requester, DeviceState newState) {
      assert requester == this.featureConnector;
      // Layout is the opcode 0x0132 as two bytes, a zero byte, then the state. INVALID maps to -1,
      // which is sent as 0xFF.
      return new byte[] {0x01, 0x32, 0x00, (byte) stateToInt(newState)};  // OPCODE 0x0132
   }
   
   /**
    * Generates the message 01 30.
    * 
    * @param requester  Component that requests the current state.
    * @return           The array of bytes with the message to be sent to the card.
    */
   public byte[] createGetControlMessage(DeviceEnd requester) {      
      log.debug("[createGetControlMessage]");
      assert requester == this.featureConnector;
      // The card answers this request with 0x0131 (see getReceptionOpcode), which goes to
      // processLoudLogControl.
      return new byte[] {0x01, 0x30, 0x00};  // OPCODE 0x0130
   }
   
   /** 
    * Queries the Loudness settings to the device if they have not been received yet.
    * 
    * @return the message to be sent, or null if the settings are already known
    */
   public byte[] createGetHeaders(DeviceEnd requester) {
      log.debug("[createGetHeaders]");
      assert requester == this.featureConnector;
      byte[] cmd = null;
         
      // isHeaderChanged sets loudLogConfigData on the first config reply, so after that this
      // always returns null.
      if (loudLogConfigData == null) // query the Loudness settings to the device:
         cmd = new byte[] {0x17, 8};   // OPCODE 0x1708: Get Current measurement Loudness Parameters
      
      return cmd;
   }//createGetHeaders
   
   public byte[] createGetTimestampMessage(DeviceEnd requester) {
      log.debug("[createGetTimestampMessage]");
      // The flag is set before the request goes out. The next timestamp reply then registers the
      // offset and pushes the headers once.
      timestampRequested = true;
      return new byte[] {0x01, 64, 0};   // OPCODE 0x0140: request Timestamp information
   }//createGetTimestampMessage
   
   
   // PROCESSING METHODS (bottom-up)
   
   /**
    * On reception of a new Set of loudness samples 
    * from the device (OPCODE 0x013F), both halves of the
    * payload are passed on as consecutive samples.
    * 
    * @param message  Message of the log packet received
    * @return true
    */
   protected boolean processLoudLogPacket(byte[] message) {
      // Byte 3 is the sequence number. The payload starts at byte 4 and is split into two equal
      // halves. For a 20-byte message, len = 8: bytes 4–11 and 12–19. An odd payload length leaves
      // its last byte unused.
      byte seqNum = (byte) (message[3] & 0x00FF);
      int len = (message.length - 4) / 2;
      byte[] cleaned = new byte[len];
      
      System.arraycopy(message, 4, cleaned, 0, len);
      featureConnector.processSample(seqNum, cleaned);
      
      // This reuses the array passed to the first processSample call and overwrites its contents.
      System.arraycopy(message, 4 + len, cleaned, 0, len);
      
      // A byte increment, so 127 wraps to -128.
      seqNum++;
      featureConnector.processSample(seqNum, cleaned);
      
      return true;
   }//processLoudLogPacket
   
   
   /**
    * Process incoming LOUDLOG_CONTROL message from card.
    * 
    * Sets the current {@link DeviceState} according to 
    * the received value.
    * 
    * @param message  Message of the log control received
    * @return true
    */
   private boolean processLoudLogControl(byte[] message) {
      log.debug("[processLoudLogControl] Received log control=" + intToState(message[1]));
      // The message must be exactly two bytes. Byte 1 gives the state: 1 is START, 0 is STOP,
      // anything else is INVALID.
      if (message.length != 2)
         throw new IllegalFormatWidthException(message.length);
      
      // the new Device state has been updated
      featureConnector.setCurrentLogState(intToState(message[1]));
            
      return true;
   }//processLoudLogControl
   
   /**
    * Get TimeStamp related parameters (mode and value).
    * If the timestamp was requested, the offset is registered and the headers are processed.
    * 
    * @param message Message of the timestamp received
    * 
    * @return true
    *    
    * @throws IllegalFormatWidthException invalid message received
    */     
   private boolean processTimestamp(byte[] message) {
      // Six bytes: byte 1 is the mode and bytes 2–5 hold the value as an int.
      if (message.length != 6)
         throw new IllegalFormatWidthException(message.length);
   
      // Mode 3 counts in 10 ms units, so a value of 150 becomes a timestamp of 1500. Other modes
      // store the value unchanged.
      byte mode = message[1];      
      int value = DensiteByteParser.byteArrayToInt(message, 2) & 0xFFFFFFFF;
      
      // The logged value is multiplied by 10 whatever the mode.
      log.debug("[processTimestamp] Received Timestamp. Mode = " + Header.TimestampMode.fromInt(mode) + " Value=" + (value * 10));
      
      // update the timestamp according to the type
      if (mode == 3)  // 3 => 10ms resolution
         timestamp = value * 10;
      else
         timestamp = value;
      
      // registering the offset is only allowed once, when the headers are sent
      if (timestampRequested) {
         // reset the flag; we got the timestamp already
         timestampRequested = false;
         // The offset is handed over before the headers are pushed, in the same order as in
         // processLoudlogOpenSession.
         featureConnector.setTimestampOffset(timestamp);
         
         processHeaders();
      }
       
      return true;
   }//processTimestamp
   
   private boolean processLoudlogOpenSession(byte[] message) {
      log.debug("[processLoudlogOpenSession] Received start new log session from device");
      
      // Open-session carries no payload; a single byte makes it an invalid format.
      if (message.length != 0)
         throw new IllegalFormatWidthException(message.length);
      
      // Uses the last timestamp received, which is still -1 if none has arrived.
      featureConnector.setTimestampOffset(timestamp);
      processHeaders();
      
      // The headers are pushed before transmission starts.
      featureConnector.startingTransmission();
      
      return true;
   }//processLoudlogOpenSession
   
   private boolean processLoudlogCloseSession(byte[] message) {
      log.debug("[processLoudlogCloseSession] Received close the current session from device");

      if (message.length != 0)
         throw new IllegalFormatWidthException(message.length);
      
      featureConnector.stoppingTransmission();
      
      return true;
   }//processLoudlogCloseSession
   
   /**
    * Decodes target, short term window, gating and mode when the configuration changed.
    * 
    * @param message Message of the loudness configuration
    * @return true
    */
   private boolean processLoudnessConfig(byte[] message) {      
      // The fields are decoded only when the first two bytes differ from the stored ones.
      // Otherwise the previous target, gating, mode and window stay.
      if (isHeaderChanged(message)) {
      
         // Bits 7–3 of byte 0 give the target's magnitude, which is then negated. For 0xB9 (1011
         // 1001), bits 10111 = 23, so target = -23 and mode = 1. The mask also removes the sign
         // extension from >>> on a byte.
         target = -1 * ((message[0] >>> 3) & 0x1F);
         // The low nibble of byte 1 gives shortTerm (0–15), and bits 5–4 give gating (0–3). For
         // 0x2A, shortTerm = 10 and gating = 2. Gating 3 is clamped to 2 so it stays inside
         // TXT_RelativeGating.
         shortTerm = message[1] & 0xF;
         gating = (message[1] >>> 4) & 3;
         
         if (gating > 2) {
            gating = 2;                // currently, the max gating index is 2
         }
              
         // The low three bits give 0–7. Values 6 and 7 are clamped to 5, the last entry of
         // TXT_MeterMode.
         mode = message[0] & 0x07;
         if (mode > 5)
            mode = 5;
         
         log.info("[processLoudnessConfig] target=" + target + " shortTerm=" + shortTerm + " gating=" + gating + " mode=" + mode);
      }
      
      return true;
   }//processLoudnessConfig

   /**
    * Pushes the values from the last processLoudnessConfig. The mode text is turned into a
    * LoudnessMode by LoudnessMode.parse.
    */
   protected void processHeader2() {
      featureConnector.setTarget(target);
      featureConnector.setShortTermWindow(shortTerm);
      featureConnector.setRelativeGating(getRelativeGating(gating));
      featureConnector.setLoudnessMode(LoudnessMode.parse(getMeterMode(mode)));
   }
   
   
   /**
    * An index past the table falls back to "0".
    */
   protected String getRelativeGating(int gatingIndex) {
      if (gatingIndex < TXT_RelativeGating.length)
         return TXT_RelativeGating[gatingIndex];
      else
         return "0";         // default gating value
   }
   
   /**
    * MeterMode on the card settings:
    *          <ul>
    *          <li> 0 = EBU G8
    *          <li> 1 = EBU G10
    *          <li> 2 = A85 1770-1
    *          <li> 3 = A85 1770-2
    *          <li> 4 = ARIB TR-B32
    *          <li> 5 = CUSTOM
    *          </ul>   
    * @param modeIndex  index in the meter mode texts
    * @return Measurement mode, or "UNKNOWN"
    */
   private String getMeterMode(int modeIndex) {
      if (modeIndex < getTxtMeterMode().length)
         return getTxtMeterMode()[modeIndex];
      else
         return "UNKNOWN";
   }//getMeterMode

   /** overridable list of meter mode texts */
   protected String[] getTxtMeterMode() {
      return TXT_MeterMode;
   }

   /**
    * Stores the first two bytes of the message if they differ from the current configuration.
    * 
    * @return true if the configuration changed
    */
   private boolean isHeaderChanged(byte[] message) {
      boolean headerChanged = false;
      // Only the first two bytes are compared. A shorter message makes arraycopy throw
      // IndexOutOfBoundsException, which decode does not catch.
      byte[] newData = new byte[2];
   
      System.arraycopy(message, 0, newData, 0, 2);
   
      // On the first call loudLogConfigData is null, so the data always counts as changed.
      if (!Arrays.equals(loudLogConfigData, newData)) {
         loudLogConfigData = newData;
         
         headerChanged = true;
      }
      
      log.debug("[isHeaderChanged] " + headerChanged);
      
      return headerChanged;
   }//isHeaderChanged
   

   /**
    * Sets entry interval, source descriptor and timestamp type for the headers
    */
   protected void processHeader1() {
      featureConnector.setEntryInterval(HeaderConstants.ENTRY_INTERVAL);
      featureConnector.setSourceDescriptor(deviceDescriptor);
      
      // Type 3 is the same 10 ms mode that processTimestamp scales by 10.
      featureConnector.setTimestampType(Header.TimestampMode.fromInt(HeaderConstants.TIMESTAMP_TYPE));
   }
   
   /**
    * In each mapping the middle field is a distinct power of two (1, 2, 4 … 1024), so entries can
    * be combined as bit flags.
    */
   protected void processHeaderDefinition() {
      // SEGMENT MARKER DEFINITION
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.MARKER_DEFINITION, HeaderConstants.SEGMENT_MARKER_1));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.MARKER_DEFINITION, HeaderConstants.SEGMENT_MARKER_2));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.MARKER_DEFINITION, HeaderConstants.SEGMENT_MARKER_3));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.MARKER_DEFINITION, HeaderConstants.SEGMENT_MARKER_4));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.MARKER_DEFINITION, HeaderConstants.SEGMENT_MARKER_5));
      // Status
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.STATUS_DEFINITION, HeaderConstants.STATUS_DEFINITION_1));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.STATUS_DEFINITION, HeaderConstants.STATUS_DEFINITION_2));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.STATUS_DEFINITION, HeaderConstants.STATUS_DEFINITION_3));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.STATUS_DEFINITION, HeaderConstants.STATUS_DEFINITION_4));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.STATUS_DEFINITION, HeaderConstants.STATUS_DEFINITION_5));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.STATUS_DEFINITION, HeaderConstants.STATUS_DEFINITION_6));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.STATUS_DEFINITION, HeaderConstants.STATUS_DEFINITION_7));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.STATUS_DEFINITION, HeaderConstants.STATUS_DEFINITION_8));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.STATUS_DEFINITION, HeaderConstants.STATUS_DEFINITION_9));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.STATUS_DEFINITION, HeaderConstants.STATUS_DEFINITION_10));
      featureConnector.addStringMapping(new HeaderDefinition(HeaderConstants.STATUS_DEFINITION, HeaderConstants.STATUS_DEFINITION_11));
   }//processHeaderDefinition
   
   /**
    * Columns must be added between startingColumns and stoppingColumns, in the order given here.
    */
   protected void processColumn() {
      // COLUMN DEFINITION:
      featureConnector.startingColumns();
      
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_1));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_2));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_3));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_4));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_5));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_6));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_7));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_8));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_9));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_10));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_11));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_12));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_13));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_14));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_15));
      featureConnector.addColumn(new DataField(HeaderConstants.COLUMN_16));
      
      featureConnector.stoppingColumns();
   }//processColumn
   
   /** Passes all the header parts to the feature connector */
   protected void processHeaders() {
      // Sent in a fixed order: general settings, loudness settings, string mappings, then columns.
      processHeader1();
      processHeader2();
      processHeaderDefinition();
      processColumn();
   }
   
   
   
   /** 
    * Determines the DeviceState value according to the parameter. 
    * 
    * @param  numeric integer value corresponding to any of the possible DeviceState values
    * @return DeviceState value defined by the parameter
    */
   protected static DeviceState intToState(int numeric) {        
      switch (numeric) {
         case 1: return DeviceState.START;     
         case 0: return DeviceState.STOP;         
         default: return DeviceState.INVALID;         
      }        
   }//intToState
   

   /** 
    * Returns the numeric value corresponding to the given DeviceState value
    * 
    * @param state  A valid state, defined in the {@link DeviceState} enum
    * @return  Integer value defined by the parameter state 
    */
   protected static int stateToInt(DeviceState state) {
      switch (state) {
         case START : return 1;
         case STOP  : return 0;
         default    : return -1;
      }
   }//stateToInt
   
   /**
    * Only GET_LOUDLOG_CONTROL has a known reply opcode; every other opcode gives -1.
    */
   public int getReceptionOpcode(int opc) {
      switch (opc) {
         case Opcodes.GET_LOUDLOG_CONTROL : return Opcodes.LOUDLOG_CONTROL;
         default : return -1;
      }
   }
   
   public DeviceEnd getFeatureConnector() {
      return featureConnector;
   }

   

}
