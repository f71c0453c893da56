/*
 * Connects a loudness logging card to a parameter map that drives a control panel. initInfo fills
 * the map with a widget description (key plus "_INFO") and a default value (key) for each setting.
 * initFeature binds each parameter id to a reflective "set" method, and getInitializationCommands
 * queues read requests for the card. processMessage decodes card replies by message type: it
 * caches the raw global, program and engine messages, updates the value fields and republishes
 * changed values and widget states to the map. setParam sends a panel change to a setter, which
 * copies a cached message, patches its bits and sends it through the owner; local state changes
 * only when the card reports back.
 */
package com.briberia.feature.loudnesslogger;

import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.feature.loudnesslogger.interfaces.LoudnessControlConstants;
import com.briberia.feature.loudnesslogger.interfaces.LoudnessControlFeatureClassOwner;
import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTParamInfo;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTStatus;
import com.briberia.icontrol.service.MTStatusInfo;
import com.briberia.icontrol.service.cardcontrol.DensiteByteParser;
import com.briberia.module.api.GenericParamClass;

import java.awt.Color;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Decoded card state lives in instance fields, shared by the synchronized handlers and setters, so
 * that every outgoing command can be built from the last bytes the card sent.
 */
public class LoudnessControlFeature extends GenericParamClass implements LoudnessControlConstants
{
	private static final Logger log = Logger.getLogger(LoudnessControlFeature.class);
	private static final String INFO = "_INFO";
	/**
	 * Order sets the channel index used everywhere: 0 Left, 1 Right, 2 Center, 3 LFE, 4 Ls, 5 Rs,
	 * matching the six input channel bytes of a program message and the flags of
	 * getActiveInputChannels.
	 */
	private final String[] CHANNEL_LABELS = {"Left", "Right", "Center", "LFE", "Ls", "Rs"};
	/**
	 * Number of selectable input channels (choices CH1 to CH32) and the width of the per-program
	 * channel arrays, of which only the first six slots are filled.
	 */
	private final int CHANNEL_VALUES = 32;
	private final String[] MANUAL_CODING_MODES =  {"1/0",  "2/0",  "3/0", "3/0L", "2/1", "2/1L", "3/1", "3/1L", "2/2", "2/2L", "3/2", "3/2L"};
	private final String[] DEFAULT_OPERATION_MODE = {"Manual", "Path 1", "Path 2"};
	/**
	 * Replaced by setOperatioModeChoices; initProgramSettingParams reads it for the choice list
	 * and setPGMOperationMode for the upper bound, so it should be replaced before initInfo runs.
	 */
	private String[] OPERATION_MODE = DEFAULT_OPERATION_MODE;		
	private static final String VALIDATION_ENABLED_OPTION = "com.briberia.icontrol.densite.services.LoudnessControlFeature.card-validation-enabled";
	private static final String VALIDATION_CORRECTION_OPTION = "com.briberia.icontrol.densite.services.LoudnessControlFeature.card-validation-auto-correct";
	/**
	 * Static, so shared by every instance; the constructor ORs them with system properties, which
	 * can only turn a flag on.
	 */
	private static boolean VALIDATION_ENABLED = true;
	private static boolean VALIDATION_CORRECTION = true;
	/**
	 * Column indices into each row of path; PROBE's value 0 is also the STATE value that selects
	 * the probe column.
	 */
	private final int PROBE = 0;
	private final int GEN = 1;
	private final int STATE = 2;
	/**
	 * Operation mode 0 (the first choice) means the program uses its manual coding mode instead of
	 * a path.
	 */
	private final int MANUAL_MODE = 0;
	//meter mode/target and time window presets for each meter mode
	private final byte[][] GLOBAL_CONFIG = {{(byte)0xb8, 0x03}, {(byte)0xb9, (byte)0x13}, {(byte)0xc2, 0x2a}, {(byte)0xc3, 0x1a}, {(byte)0xc4, (byte)0x13}};
	/**
	 * Values of engineState; bit 1 of the engine control payload set means paused.
	 */
	private final int ENGINE_PAUSED = 0;
	private final int ENGINE_RUNNING = 1;
	private LoudnessControlFeatureClassOwner owner;
	/**
	 * Parameter id to setter method, filled by registerHandlers and read by setParam under a lock
	 * on the map itself.
	 */
	private Map<String, Method> handlers;
	private int programs;
	/**
	 * Last global configuration message from the card, with a two-byte header in front, so payload
	 * byte k sits at index k + 2; the setters copy and patch it.
	 */
	private byte[] globalConfig;
	/**
	 * One cached program settings message per program, same header layout: index 2 program number,
	 * 3 mode bits, 4 program select, 5 to 10 input channels.
	 */
	private byte[][] loudnessProgram;
	/**
	 * Cached engine control message with header; setters read it, so a card message must arrive
	 * first.
	 */
	private byte[] loudnessControl;
	
	/**
	 * -1 means "not yet received", so the first decoded value always differs and is published.
	 */
	private int meterMode = -1;
	private int target = -1;
	private int shortTermTimeWindow = -1;
	private int relativeGating = -1;
	private int unit = -1;
	private int enableMonitoring = -1;
	private   int segmentMarker = -1;
	private int programControl = -1;
	private int[] operationMode = null;
	private int[] manualCodingMode = null;
	private   int[] programSelect = null;
	private   int[][] inputChannels = null;
	/**
	 * Bit 7 of each input channel byte; processCodingMode colours the channel red when set.
	 */
	private   boolean[][] inputChErrors;
	/**
	 * One 0/1 entry per segment marker key; starts at zero, unlike programControls which starts at
	 * -1.
	 */
	private byte[] segmentMarkers;
	private byte[] programControls;
	private int engineState;
    /**
     * One row per path (Path 1, Path 2); columns hold the probe config, generator config and which
     * of the two is in use, all -1 until reported.
     */
    private int[][] path = {{-1, -1, -1}, {-1, -1, -1}};
    /**
     * Dialnorm per program from handleDialnorm; 127 is shown as "N/A" on the program select
     * keypad.
     */
    private int[] programDialnorm;
    /**
     * Coding mode reported by the card, used instead of manualCodingMode when a program follows a
     * path.
     */
    private int[] programCodingMode; 
    /**
     * Sets whether each program's operation mode widget is enabled.
     */
    private boolean audioOption = true;
    /**
     * Map last seen by handleProgramSettings, kept so setAudioOptionEnabled can update widgets
     * outside a card message.
     */
    private Map<String, MTParameter> gMap;

	/**
	 * Replaces the operation mode labels; call before initInfo for the choice lists to use them.
	 */
	public void setOperatioModeChoices(String[] strOpMode)
	{
		OPERATION_MODE = strOpMode;
	}

	/**
	 * When left empty, initFeature registers the default handler set; otherwise only these ids.
	 */
	private List<String> paramIdList = Collections.emptyList();
	
	/**
	 * Allocates the per-program arrays and fills them with -1. No handlers or map entries exist
	 * yet; initFeature and initInfo do that.
	 */
	public LoudnessControlFeature(LoudnessControlFeatureClassOwner owner, int programs)
	{	
		if (log.isDebugEnabled()) {
			log.debug("Instantiating a 'LoudnessFeature' (" + Integer.toHexString(hashCode()) + ")");
		}
		
		this.owner = owner;
		this.programs = programs;
		this.handlers = new HashMap<String, Method>();
		
		// Boolean.getBoolean reads a system property equal to "true".
		VALIDATION_ENABLED = VALIDATION_ENABLED || 
							 Boolean.getBoolean(VALIDATION_ENABLED_OPTION);
		VALIDATION_CORRECTION = VALIDATION_CORRECTION || 
								Boolean.getBoolean(VALIDATION_CORRECTION_OPTION);
		
		log.info("Loaded option '" + VALIDATION_ENABLED_OPTION + "' = '" + VALIDATION_ENABLED + "'");
		log.info("Loaded option '" + VALIDATION_CORRECTION_OPTION + "' = '" + VALIDATION_CORRECTION + "'");
		
		// One slot per marker key; the markers share the low nibble of payload byte 2.
		this.segmentMarkers = new byte[GLOBAL_CONFIG_SEGMENT_MARKER_KEY.length];
		this.programControls = new byte[programs];
		this.operationMode = new int[programs];
		this.manualCodingMode = new int[programs];
		this.programSelect = new int[programs];
		this.inputChannels = new int[programs][CHANNEL_VALUES];
		this.inputChErrors = new boolean[programs][CHANNEL_VALUES];
		this.programDialnorm = new int[programs];
		this.programCodingMode = new int[programs];
		
		// The -1 fill makes the first card message for each program differ from the stored state;
		// inputChErrors stays false.
		for (int i = 0; i < programs; i++) {
			programControls[i] = -1;
			operationMode[i] = -1;
			manualCodingMode[i] = -1;
			programSelect[i] = -1;
			for (int x = 0; x < CHANNEL_VALUES; x++)
				inputChannels[i][x] = -1;
			programDialnorm[i] = -1;
			programCodingMode[i] = -1;
		}
	}
	
	/**
	 * Must be called before initFeature, because registerHandlers checks the list at that moment.
	 */
	public void setParamIDHandlerList(List<String> paramIdList)
	{
		this.paramIdList = paramIdList;
	}
	
	/**
	 * Call after setParamIDHandlerList and before setParam, which finds nothing until handlers are
	 * registered.
	 */
	public void initFeature()
	{
		registerHandlers();
	}
	
	/**
	 * Fills the map with every widget description and its default value; call before card messages
	 * arrive, since handlers later read and change these "_INFO" entries.
	 */
	public void initInfo(Map exMap)
	{
		initGlobalConfigParams(exMap);
		initGlobalConfigSegmentMarkerParams(exMap);
		initProgramSettingParams(exMap);					
		initProgramInputChannelParams(exMap);
		initProgramControlParams(exMap);
		initEngineControlParams(exMap);
		initLoggingStatusParams(exMap);
	}
	
	/**
	 * Resets every error flag, so all input channels go back to the normal colour on the next
	 * processCodingMode.
	 */
	private void clearProgramChannelErrors()
	{
		for (int pgm = 0; pgm < programs; pgm++) {
			for (int ch = 0; ch < CHANNEL_VALUES; ch++) {
				inputChErrors[pgm][ch] = false;
			}
		}
	}
	
	/**
	 * Registers five global settings in GLOBAL_CONFIG_PARAM_KEY order: meter mode, target,
	 * short-term window, relative gating, unit; the handlers assume this index order.
	 */
	private void initGlobalConfigParams(Map map)
	{
		MTChoiceInfo chInf = null;
		MTParameter param = null;
		
		//initialize meter mode
		chInf = new MTChoiceInfo();
		chInf.name = "Meter Mode";
		chInf.choices = new MTChoice[6];
		chInf.choices[0] = new MTChoice("EBU R128-2010 (ITU BS.1770)");
		chInf.choices[1] = new MTChoice("EBU R128-2014 (ITU BS.1770-3)");
		chInf.choices[2] = new MTChoice("ATSC A85:2011 (ITU BS.1770-1)");
		chInf.choices[3] = new MTChoice("ATSC A85:2013 (ITU BS.1770-3)");
		chInf.choices[4] = new MTChoice("ARIB TR-B32 (ITU BS.1770-3)");
		chInf.choices[5] = new MTChoice("Custom");
		// Each setting gets a description entry under key + "_INFO" and a value entry under the
		// bare key, starting at choice 0.
		param = new MTParameter(chInf, 22, true, 2);
		// Index 0 of the meter mode list must match the card's meterMode value, as
		// handleGlobalConfig publishes it unchanged.
		map.put(GLOBAL_CONFIG_PARAM_KEY[0] + INFO, param);
		map.put(GLOBAL_CONFIG_PARAM_KEY[0], new MTParameter(0));
		
		//Initialize Target
		chInf = new MTChoiceInfo();
		chInf.name = "Target";
		chInf.choices = new MTChoice[31];
		for (int i = 0; i < 31; i++) {
			chInf.choices[i] = new MTChoice("-" + (i+1));
		}
		param = new MTParameter(chInf, 22, true, 2);
		map.put(GLOBAL_CONFIG_PARAM_KEY[1] + INFO, param);
		map.put(GLOBAL_CONFIG_PARAM_KEY[1], new MTParameter(0));
		
		//Initialize Short-Term Time Window
		chInf = new MTChoiceInfo();
		chInf.name = "Short-Term Time Window";
		chInf.choices = new MTChoice[15];
		for (int i = 0; i < 15; i++) {
			chInf.choices[i] = new MTChoice((i+1) + " sec");
		}
		param = new MTParameter(chInf, 22, true, 2);
		map.put(GLOBAL_CONFIG_PARAM_KEY[2] + INFO, param);
		map.put(GLOBAL_CONFIG_PARAM_KEY[2], new MTParameter(0));
		
		//Initialize Relative Gating
		chInf = new MTChoiceInfo();
		chInf.name = "Relative Gating";
		chInf.choices = new MTChoice[3];
		chInf.choices[0] = new MTChoice(" -8 dB");
		chInf.choices[1] = new MTChoice("-10 dB");
		chInf.choices[2] = new MTChoice("N/A");
		param = new MTParameter(chInf, 22, true, 2);
		map.put(GLOBAL_CONFIG_PARAM_KEY[3] + INFO, param);
		map.put(GLOBAL_CONFIG_PARAM_KEY[3], new MTParameter(0));
		
		//Initialize Unit
		chInf = new MTChoiceInfo();
		chInf.name = "Unit";
		chInf.choices = new MTChoice[2];
		chInf.choices[0] = new MTChoice("LUFS");
		chInf.choices[1] = new MTChoice("LKFS");
		param = new MTParameter(chInf, 22, true, 2);
		map.put(GLOBAL_CONFIG_PARAM_KEY[4] + INFO, param);
		map.put(GLOBAL_CONFIG_PARAM_KEY[4], new MTParameter(0));
	}

	/**
	 * Adds a two-state logging indicator and a connected-logger text field, each with a starting
	 * value of 0.
	 */
	public void initLoggingStatusParams(Map map)
	{
		MTParameter param = null;
		MTStatusInfo stInfo = new MTStatusInfo();
		stInfo.name = "Logging Activity";
		stInfo.status = new MTStatus[2];
		stInfo.status[0] = new MTStatus("OFF", null, 0);
		stInfo.status[1] = new MTStatus("ON", null, 1);
		param = new MTParameter(stInfo, 23, true, 1);
		map.put("dLoudLogLoggingActivity" + INFO, param);
		map.put("dLoudLogLoggingActivity", new MTParameter(0));
		
		MTParamInfo stringInfo = new MTParamInfo("Loggers Connected");
		param = new MTParameter(stringInfo, 24, true, 1);
		map.put("dLoudLogLoggersCount" + INFO, param);
		map.put("dLoudLogLoggersCount", new MTParameter(0));
	}
	
	/**
	 * One OFF/ON switch for each of the first four marker keys, in the bit order
	 * handleGlobalConfig and manageSegmentMarker use (bit 0 is User Event).
	 */
	private void initGlobalConfigSegmentMarkerParams(Map map)
	{
		MTChoiceInfo chInf = null;
		MTParameter param = null;

		//Initialize Segment Marker
		chInf = new MTChoiceInfo();
		chInf.name = "User Event";
		chInf.choices = new MTChoice[2];
		chInf.choices[0] = new MTChoice("OFF");
		chInf.choices[1] = new MTChoice("ON");
		param = new MTParameter(chInf, 22, true, 2);
		map.put(GLOBAL_CONFIG_SEGMENT_MARKER_KEY[0] + INFO, param);
		map.put(GLOBAL_CONFIG_SEGMENT_MARKER_KEY[0], new MTParameter(0));
		
		chInf = new MTChoiceInfo();
		chInf.name = "GPI";
		chInf.choices = new MTChoice[2];
		chInf.choices[0] = new MTChoice("OFF");
		chInf.choices[1] = new MTChoice("ON");
		param = new MTParameter(chInf, 22, true, 2);
		map.put(GLOBAL_CONFIG_SEGMENT_MARKER_KEY[1] + INFO, param);
		map.put(GLOBAL_CONFIG_SEGMENT_MARKER_KEY[1], new MTParameter(0));
		
		chInf = new MTChoiceInfo();
		chInf.name = "Dialnorm Change";
		chInf.choices = new MTChoice[2];
		chInf.choices[0] = new MTChoice("OFF");
		chInf.choices[1] = new MTChoice("ON");
		param = new MTParameter(chInf, 22, true, 2);
		map.put(GLOBAL_CONFIG_SEGMENT_MARKER_KEY[2] + INFO, param);
		map.put(GLOBAL_CONFIG_SEGMENT_MARKER_KEY[2], new MTParameter(0));
		
		chInf = new MTChoiceInfo();
		chInf.name = "Coding Mode Change";
		chInf.choices = new MTChoice[2];
		chInf.choices[0] = new MTChoice("OFF");
		chInf.choices[1] = new MTChoice("ON");
		param = new MTParameter(chInf, 22, true, 2);
		map.put(GLOBAL_CONFIG_SEGMENT_MARKER_KEY[3] + INFO, param);
		map.put(GLOBAL_CONFIG_SEGMENT_MARKER_KEY[3], new MTParameter(0));
	}
		
	/**
	 * For each program, adds the operation mode and manual coding mode choices under key + program
	 * number.
	 */
	private void initProgramSettingParams(Map map)
	{
		MTChoiceInfo chInf = null;
		MTParameter param = null;
					
		//initialize program key params
		for (int p = 0; p < programs; p++) {
			//initialize operation mode
			chInf = new MTChoiceInfo();
			chInf.name = "Operation Mode";
			chInf.choices = new MTChoice[OPERATION_MODE.length];
			for (int i = 0; i < OPERATION_MODE.length; i++) {
				chInf.choices[i] = new MTChoice(OPERATION_MODE[i]);
			}
			
			param = new MTParameter(chInf, 22, true, 2);
			map.put(PROGRAM_SETTING_KEY[0] + p + INFO, param);
			map.put(PROGRAM_SETTING_KEY[0] + p, new MTParameter(0));
			
			//initialize manual coding mode
			chInf = new MTChoiceInfo();
			chInf.name = "Manual Coding Mode";
			chInf.choices = new MTChoice[MANUAL_CODING_MODES.length];
			for (int i = 0; i < MANUAL_CODING_MODES.length; i++) {
				chInf.choices[i] = new MTChoice(MANUAL_CODING_MODES[i]);
			}
			param = new MTParameter(chInf, 22, true, 2);
			map.put(PROGRAM_SETTING_KEY[1] + p + INFO, param);
			map.put(PROGRAM_SETTING_KEY[1] + p, new MTParameter(0));
			
			//initialize program select buttons
			MTParamInfo pInf = new MTParamInfo();
			pInf.name = "Program Select";
			param = new MTParameter(pInf, 12, true, 2);
			// The program select keypad gets only a description; its value entry is written later
			// by activateProgramSelect or disableProgramSelect.
			map.put(GLOBAL_PROGRAM_SELECT_BUTTON_KEY + p + INFO, param);	
		} 	
	}
	
	/**
	 * For each program and channel, adds a CH1 to CH32 choice list; the choice index equals the
	 * channel number the card uses (0 to 31).
	 */
	private void initProgramInputChannelParams(Map map)
	{
		MTChoiceInfo chInf = null;
		MTParameter param = null;
		//initialize channels keys
		for (int p = 0; p < programs; p++) {
			for (int v = 0; v < CHANNEL_LABELS.length; v++) {
				chInf = new MTChoiceInfo();
				chInf.name = CHANNEL_LABELS[v];
				chInf.choices = new MTChoice[CHANNEL_VALUES];
				for (int ch = 0; ch < CHANNEL_VALUES; ch++) {
					chInf.choices[ch] = new MTChoice("CH" + (ch+1));
				}
				param = new MTParameter(chInf, 22, true, 2);
				map.put(PROGRAM_INPUT_CHANNEL_KEY[v] + p + INFO, param);	
				map.put(PROGRAM_INPUT_CHANNEL_KEY[v] + p, new MTParameter(0));
			}
		}
	}
	
	
	/**
	 * Alternative layout that puts read-only text fields under the same input channel keys;
	 * initInfo does not call it.
	 */
	public void initInputChannelsStatusParams(Map map)
	{
		MTParamInfo stringInfo = null;
		MTParameter param = null;
		
		for (int p = 0; p < programs; p++) {
			for (int v = 0; v < CHANNEL_LABELS.length; v++) {
				stringInfo = new MTParamInfo(CHANNEL_LABELS[v]);
				param = new MTParameter(stringInfo, 24, true, 1);
				map.put(PROGRAM_INPUT_CHANNEL_KEY[v] + p + INFO, param);			
			}
		}
	}
	
	/**
	 * One ON/OFF switch per program for program control, plus the monitoring switch, which starts
	 * disabled.
	 */
	private void initProgramControlParams(Map map)
	{
		MTChoiceInfo chInf = null;
		MTParameter param = null;
		
		for (int p = 0; p < programs; p++) {
			chInf = new MTChoiceInfo();
			chInf.name = "PGM " + (p+1);
			chInf.choices = new MTChoice[2];
			chInf.choices[0] = new MTChoice("OFF");
			chInf.choices[1] = new MTChoice("ON");
			param = new MTParameter(chInf, 22, true, 2);
			map.put(GLOBAL_CONFIG_PROGRAM_CONTROL_KEY + p + INFO, param);
			map.put(GLOBAL_CONFIG_PROGRAM_CONTROL_KEY + p, new MTParameter(0));
		}
		
		chInf = new MTChoiceInfo();
		chInf.name = "Enable Loudness Monitoring";
		chInf.choices = new MTChoice[2];
		chInf.choices[0] = new MTChoice("OFF");
		chInf.choices[1] = new MTChoice("ON");
		// Starts inactive; nothing shown here turns it back on.
		chInf.isActive = false;
		param = new MTParameter(chInf, 22, true, 2);
		map.put(GLOBAL_CONFIG_ENABLE_MONITORING_KEY + INFO, param);	
		map.put(GLOBAL_CONFIG_ENABLE_MONITORING_KEY, new MTParameter(0));
	}
	
	/**
	 * Adds the Reset and Paused/Running buttons; their values drive setGlobalConfigResetButton and
	 * setGlobalConfigRunningButton.
	 */
	public void initEngineControlParams(Map map)
	{
		MTChoiceInfo chInf = null;
		MTParameter param = null;
		
		//init buttons
		chInf = new MTChoiceInfo();
		chInf.name = "Reset";
		chInf.choices = new MTChoice[1];
		chInf.choices[0] = new MTChoice("Reset");
		param = new MTParameter(chInf, 22, true, 2);
		map.put(GLOBAL_CONFIG_PROGRAM_BUTTON_KEY[0] + INFO, param);	
		map.put(GLOBAL_CONFIG_PROGRAM_BUTTON_KEY[0], new MTParameter(0));
		
		chInf = new MTChoiceInfo();
		chInf.name = "Paused Button";
		chInf.choices = new MTChoice[2];
		chInf.choices[0] = new MTChoice("Paused");
		chInf.choices[1] = new MTChoice("Running");
		param = new MTParameter(chInf, 22, true, 2);
		map.put(GLOBAL_CONFIG_PROGRAM_BUTTON_KEY[1] + INFO, param);	
		map.put(GLOBAL_CONFIG_PROGRAM_BUTTON_KEY[1], new MTParameter(0));
	}
		
	/**
	 * Registers handlers attached to their IDs
	 */
	private void registerHandlers() 
	{
		// An empty list means the default table below; a list given through setParamIDHandlerList
		// replaces it entirely.
		if (paramIdList.isEmpty()) {
			this.registerDefaultHandlers();
		} else {
			this.registerDefinedHandlers();
		}
	}

	/**
	 * Global keys map one to one to methods, while program keys are registered once per program
	 * with the program number appended.
	 */
	private void registerDefaultHandlers()
	{
		try {
			registerMethodHandler(GLOBAL_CONFIG_PARAM_KEY);
			registerMethodHandler(GLOBAL_CONFIG_SEGMENT_MARKER_KEY);
			registerMethodHandler(GLOBAL_CONFIG_PROGRAM_BUTTON_KEY);
			registerMethodHandler(GLOBAL_CONFIG_ENABLE_MONITORING_KEY);
			registerProgramMethodHandler(PROGRAM_SETTING_KEY);
			registerProgramMethodHandler(PROGRAM_INPUT_CHANNEL_KEY);
			registerProgramMethodHandler(GLOBAL_CONFIG_PROGRAM_CONTROL_KEY);
			registerProgramMethodHandler(GLOBAL_PROGRAM_SELECT_BUTTON_KEY);
			// A single key goes through the same one-to-one registration.
			registerMethodHandler(SEGMENT_NAME_KEY);
		} catch (Exception e) {
			log.error("Error: ", e);
		}
	}
	
	/**
	 * Defined ids are registered literally; no per-program suffix is added, so a list must name
	 * each program id itself.
	 */
	private void registerDefinedHandlers()
	{
		try {
			for (String paramId : paramIdList) {
				registerMethodHandler(paramId);
			}
		} catch (Exception e) {
			log.error("Error: ", e);
		}
	}
	
	/**
	 * The handler method is "set" + key and must take (String, String, Object), the argument types
	 * setParam passes.
	 */
	private void registerMethodHandler(String key)
	{
		Class<?>[] params = {String.class, String.class, Object.class};
		try {
			registerHandler2(handlers, key, "set" + key, params);
		} catch (NoSuchMethodException e) {
			log.error("Error: ", e);
		}
	}

	/**
	 * A missing method is logged and skipped, so the other keys still register.
	 */
	private void registerMethodHandler(String[] keys)
	{
		Class<?>[] params = {String.class, String.class, Object.class};
		String key = null;
		for (int i = 0; i < keys.length; i++) {
			try {
				key = keys[i];
				registerHandler2(handlers, key, "set" + key, params);
			} catch (NoSuchMethodException e) {
				log.error("Error: ", e);
			}
		}
	}
	
	/**
	 * All programs share one method; for program 2 the id is key + "2". The setter later recovers
	 * the program with getParamIndex.
	 */
	private void registerProgramMethodHandler(String key)
	{
		Class<?>[] params = {String.class, String.class, Object.class};
		for (int p = 0; p < programs; p++) {
			try {
				registerHandler2(handlers, key + p, "set" + key, params);
			} catch (NoSuchMethodException e) {
				log.error("Error: ", e);
			}
		}
	}
	
	/**
	 * Registers every key of the set for every program, program by program.
	 */
	private void registerProgramMethodHandler(String[] keySet)
	{
		Class<?>[] params = {String.class, String.class, Object.class};
		String key = null;
		for (int p = 0; p < programs; p++) {
			for (int i = 0; i < keySet.length; i++) {
				try {
					key = keySet[i];
					registerHandler2(handlers, key + p, "set" + key, params);
				} catch (NoSuchMethodException e) {
					log.error("Error: ", e);
				}
			}
		}
	}
	
	/**
	 * After this, any handler or setter that reaches owner fails with a NullPointerException, so
	 * call it last.
	 */
	public void cleanUp()
	{
		this.owner = null;
	}
	
	/**
	 * Sends a card message to its decoder by type; an unknown type returns false and changes
	 * nothing.
	 */
	public boolean processMessage(int msgType, byte[] data, Map map)
	{
		boolean processed = false;
		switch (msgType) {
		case 1:					//1709
			processed = handleGlobalConfig(data, map);
			break;
		case 2:					//170C
			processed = handleProgramSettings(data, map);
			break;
		case 3:					//0146
			processed = handleEngineControl(data, map);
			break;
		case 4:					//12F1
			processed = handlePathGenStatus(data, map);
			break;
		case 5:					//12F6
			processed = handlePathProbe(data, map);
			break;
		case 6:					//12E9
			processed = handlePathGen(data, map);
			break;
		case 7:					//170F
			processed = handleDialnorm(data, map);
			break;
		case 323:				//0143
			processed = handleSegmentName(data, map);
			break;
		default:
		}
			
		return processed;
	}

	/**
	 * With correction on, an out-of-range value is clamped and logged, for example 0 with min 1
	 * becomes 1. Without correction it is logged and returned unchanged; with validation off it is
	 * returned as is.
	 */
	private int validateCardValue(String property, int value, 
								  int min, int max) 
	{
		String message = null;
		int fixed = value;
		if (VALIDATION_ENABLED) {
			if (value < min || value > max) {
				message = "Validation error: "+
						  " value = " + value +
						  ", min = " + min +
						  ", max = " + max +
						  ", property = '" + property + "'";
				if (VALIDATION_CORRECTION) {
					if (value < min) {
						fixed = min;
					}
					if (value > max) {
						fixed = max;
					}
					log.error(message + " [correction applied = " + fixed + "]");
				} else {
					log.error(message + " [no correction applied]");
				}
			}
		}
		return fixed;
	}
	
	/**
	 * This method manages the global configuration
	 * 
	 * @param data byte message (from card)
	 * @return true if a value is produced, false otherwise
	 */
	private synchronized  boolean handleGlobalConfig(byte[] data, Map map)
	{
		// Returns true whenever a non-empty payload is decoded, even if no value changed.
		boolean b = false; 
		if (log.isDebugEnabled()) {
			log.debug("Received 1709");
		}
		
		// A null or empty payload is ignored and returns false.
		if (data != null && data.length > 0) {
			// The buffer is sized by the first message; later messages must not be longer, or the
			// arraycopy below throws.
			if (this.globalConfig == null) {
				this.globalConfig = new byte[data.length + 2];
				this.globalConfig[0] = 0x17;
				this.globalConfig[1] = 0x0a;
			}
			// Caches the payload behind the header so setters can resend it with only their bits
			// changed.
			System.arraycopy(data, 0, this.globalConfig, 2, data.length);
			
			// 1709 - Loudness Logger Global Configuration
			int newMeterMode = data[0] & 0x07;
			newMeterMode = validateCardValue("0x1709:meterMode", newMeterMode, 0, 5);
			if (newMeterMode != this.meterMode) {
				this.meterMode = newMeterMode;
				// The meter mode decides which other widgets are enabled and which unit the target
				// labels show, so this runs before the value is published.
				processMeterMode(this.meterMode, map);
				map.put(GLOBAL_CONFIG_PARAM_KEY[0], new MTParameter(this.meterMode));
			}
			int newTarget = (data[0] >>> 3) & 0x1f;
			newTarget = validateCardValue("0x1709:target", newTarget, 1, 31);
			if (newTarget != this.target ) {
				this.target = newTarget;
				// The card target runs 1 to 31, while the choice list runs 0 to 30, so the
				// published index is one less.
				map.put(GLOBAL_CONFIG_PARAM_KEY[1], new MTParameter(this.target - 1));
			}
			// The low nibble of payload byte 1 holds 1 to 15 seconds; the published choice index
			// is one less, for example 3 gives choice 2 ("3 sec").
			int newShortTermTimeWindow = data[1] & 0x0f;
			newShortTermTimeWindow = validateCardValue("0x1709:shortTermTimeWindow", 
					newShortTermTimeWindow, 1, 15);
			if (newShortTermTimeWindow != this.shortTermTimeWindow) {
				this.shortTermTimeWindow = newShortTermTimeWindow;
				map.put(GLOBAL_CONFIG_PARAM_KEY[2], new MTParameter(this.shortTermTimeWindow - 1));
			}
			// Bits 4 and 5 of payload byte 1 hold the gating index 0 to 2.
			int newRelativeGating = (data[1] >> 4) & 0x03;
			newRelativeGating = validateCardValue("0x1709:relativeGating", newRelativeGating, 0, 2);
			if (newRelativeGating != this.relativeGating) {
				this.relativeGating = newRelativeGating;
				map.put(GLOBAL_CONFIG_PARAM_KEY[3], new MTParameter(this.relativeGating));
			}
			//bit 6 of the second byte enables loudness monitoring
			int newEnable = (data[1] >>> 6) & 1;
			// The value is a single bit, so it is always 0 or 1.
			newEnable = validateCardValue("0x1709:relativeGating", newEnable, 0, 1);
			if (newEnable != this.enableMonitoring) {
				this.enableMonitoring = newEnable;
				map.put(GLOBAL_CONFIG_ENABLE_MONITORING_KEY, new MTParameter(this.enableMonitoring));
			}
			
			// Each bit of the low nibble switches one marker; for example 5 turns on markers 0 and
			// 2.
			int newSegmentMarker = data[2] & 0x0f;
			newSegmentMarker = validateCardValue("0x1709:segmentMarker", newSegmentMarker, 0, 15);
			// Only markers whose bit changed are republished; a bit still 0 on the first message
			// keeps the map's initial 0.
			if (newSegmentMarker != this.segmentMarker) {
				this.segmentMarker = newSegmentMarker;
				byte temp;
				for (int i = 0; i < GLOBAL_CONFIG_SEGMENT_MARKER_KEY.length; i++) {
					temp = (byte)((segmentMarker >> i) & 0x01);
					if (temp != this.segmentMarkers[i]) {
						this.segmentMarkers[i] = temp;
						map.put(GLOBAL_CONFIG_SEGMENT_MARKER_KEY[i], 
							    new MTParameter(segmentMarkers[i]));
					}
				}
			}
			
			
			// The high nibble holds one bit per program; for payload byte 2 of 0x35 the value is
			// 3, so programs 0 and 1 are ON.
			int newProgramControl = (data[2] >> 4) & 0x0f;
			newProgramControl = validateCardValue("0x1709:control", newProgramControl, 0, 15);
			if (newProgramControl != this.programControl) {
				this.programControl = newProgramControl;
				byte temp;
				for (int i = 0; i < this.programs; i++) {
					// Programs past the fourth always read 0, as the nibble has only four bits.
					temp = (byte)((programControl >> i) & 0x01);
					if (temp != this.programControls[i]) {
						this.programControls[i] = temp;
						map.put(GLOBAL_CONFIG_PROGRAM_CONTROL_KEY + i, 
								new MTParameter(programControls[i]));
					}
				}
			}

			if (log.isDebugEnabled()) {
				log.debug(" + Meter mode           = " + this.meterMode);
				log.debug(" + Target               = " + this.target);
				log.debug(" + Short Term Window    = " + this.shortTermTimeWindow);
				log.debug(" + Relative Gating      = " + this.relativeGating);
				log.debug(" + Unit                 = " + this.unit);
				log.debug(" + Segment Marker       = " + this.segmentMarker);
				log.debug(" + Control              = " + this.programControl);
				log.debug(" + Enable monitoring    = " + this.enableMonitoring);
			}
			
			b = true;
		}
		
		return b;
	}
	/**
	 * Disables the program select button in the loudness panel
	 * @param program Program
	 * @param map Parameter map
	 */
	private void disableProgramSelect(int program, Map<String, MTParameter> map) 
	{
		// Hides the keypad and blanks the dialnorm and coding mode labels; it is used when a
		// program runs in manual mode.
		Map<String, Object> xmap = new HashMap<String, Object>();
		xmap.put("keypad", false);
		xmap.put("dialnorm", "N/A");
		xmap.put("coding-mode", "N/A");
		map.put(GLOBAL_PROGRAM_SELECT_BUTTON_KEY + program, new MTParameter(xmap));
	}

	/**
	 * Builds the keypad state for a program on a path: config picks how many of the nine keys are
	 * enabled, counted from key 1.
	 */
	private void activateProgramSelect(int program, int config,
			Map<String, MTParameter> map) {
		int start = 1;
		int end = 0;
		
		Map<String, Object> xmap = new HashMap<String, Object>();
		xmap.put("source", "activateProgramSelect");
		xmap.put("keypad", true);
		
		// For example config 4 enables keys 1 to 4 and disables 5 to 9; an unlisted config,
		// including the -1 default, leaves end at 0, so all nine keys are disabled.
		switch (config) {
		case 0: 
		case 2:
		case 12:
		case 19:
			end = 2;
			break;
		case 1:
		case 3:
		case 13:
		case 14:
		case 20:
			end = 3;
			break;
		case 4:
		case 6:
		case 15:
		case 21:
			end = 4;
			break;
		case 5:
		case 7:
		case 16:
			end = 5;
			break;
		case 8:
		case 17:
			end = 6;
			break;
		case 9:
			end = 7;
			break;
		case 10:
			end = 8;
			break;
		case 11:
		case 18:
		case 22: 
		case 23:
			end = 1;
			break;
		default:
		}
		
		// Key flags run 1 to 9, while programSelect is 0-based; setGlobalConfigProgramSelectButton
		// maps key 1 to value 0.
		for (int k = start; k <= end; k++) {
			xmap.put("key" + k, true);
		}
		for (int k = end + 1; k <= 9; k++) {
			xmap.put("key" + k, false);
		}
		xmap.put("selected-key", programSelect[program]);
		
		// 127 is shown as "N/A"; otherwise dialnorm 24 becomes "-24 dBFS" with the card's coding
		// mode label.
		if (programDialnorm[program] == 127) {
			xmap.put("dialnorm", "N/A");
			xmap.put("coding-mode", "N/A");
		} else {
			xmap.put("dialnorm", "-" + programDialnorm[program] + " dBFS");
			xmap.put("coding-mode", translateCodingMode(programCodingMode[program]));	
		}
		
		map.put(GLOBAL_PROGRAM_SELECT_BUTTON_KEY + program, new MTParameter(xmap));
	}
	
	
	/**
	 * Translates a coding mode value into its label
	 * 
	 * @param codingMode
	 * @return the coding mode label, "--" if unknown
	 */
	private String translateCodingMode(int codingMode)
	{
		// Same order as MANUAL_CODING_MODES, so both the card coding mode and the manual choice
		// index use this numbering.
		String v = "--";
		switch (codingMode) {
		case 0:
			v = "1/0";
			break;
		case 1:
			v = "2/0";
			break;
		case 2:
			v = "3/0";
			break;
		case 3:
			v = "3/0L";
			break;
		case 4: 
			v = "2/1";
			break;
		case 5:
			v = "2/1L";
			break;
		case 6:
			v = "3/1";
			break;
		case 7:
			v = "3/1L";
			break;
		case 8:
			v = "2/2";
			break;
		case 9:
			v = "2/2L";
			break;
		case 10:
			v = "3/2";
			break;
		case 11:
			v = "3/2L";
			break;
		default:
		}
		return v;
	}
	
	/**
	 * Decodes one program's settings, caches them, then refreshes widget states and values for
	 * that program only.
	 */
	private synchronized boolean handleProgramSettings(byte[] data, Map map) 
	{
		boolean b = false;
		if (log.isDebugEnabled())
   	    	log.debug("Received _0x170C");
		
		if (data != null && data.length > 0) {
			// Every program buffer is allocated at the first message's length plus header, so all
			// programs must use the same message size.
			if (loudnessProgram == null) {
				this.loudnessProgram = new byte[programs][data.length + 2];
				for (int i = 0; i < programs; i++) {
					this.loudnessProgram[i][0] = 0x17;
					this.loudnessProgram[i][1] = 0x0d;
				}
			}
			// The first payload byte selects the program; with correction on, a value out of range
			// is clamped to a valid program instead of overflowing the array.
			int program = data[0];
			program = validateCardValue("0x170C:program", program, 0, (this.programs - 1));
			// Copies the raw payload so later setters resend the card's own values for this
			// program.
			System.arraycopy(data, 0, this.loudnessProgram[program], 2, data.length);
			
			// Clears bit 7 (the error flag) of the six cached input channel bytes at indices 5 to
			// 10 for every program, so a resent message never carries error flags back.
			for(int i = 0; i < this.programs; i++)
			{
				for(int x = 5; x < 11; x++)
				{
					this.loudnessProgram[i][x] &= 0x7f;
				}
			}
		
			// Payload byte 1: bits 0 and 1 hold the operation mode, bits 2 to 5 the manual coding
			// mode.
			this.operationMode[program] = data[1] & 3;
			this.manualCodingMode[program] = (data[1] >>> 2) & 0xf; 
			// Enables or disables this program's operation mode widget according to audioOption,
			// and keeps the map for setAudioOptionEnabled.
			owner.changeParameterI(map, PROGRAM_SETTING_KEY[0] + program + INFO, isAudioOptionEnabled(), null);
			gMap = map;
			
			// Only the operation mode is stored after validation, because it is later used to
			// index path and must stay in 0 to 2.
			this.operationMode[program] = validateCardValue("0x170C:operationMode[" + program + "]", this.operationMode[program], 0, 2);
			validateCardValue("0x170C:manualCodingMode[" + program + "]", this.manualCodingMode[program], 0, MANUAL_CODING_MODES.length - 1);
			// Low nibble of payload byte 2 is the program select value 0 to 7.
			this.programSelect[program] = data[2] & 0x0f;
			validateCardValue("0x170C:programSelect[" + program + "]", this.programSelect[program], 0, 7);
			// Payload bytes 3 to 8 are the six input channels: low seven bits are the channel 0 to
			// 31, and bit 7 flags a channel error.
			for (byte i = 0; i < CHANNEL_LABELS.length; i++) {
				this.inputChannels[program][i] = data[i + 3] & 0x7f;
				this.inputChErrors[program][i] = (data[i + 3] & 0x80) > 0;	
				validateCardValue("0x170C:inputChannels[" + program + "][" + i + "]", this.inputChannels[program][i], 0, 31);
			}
			
			// Widget enable states are updated before the values are written; error flags are
			// already set, so processCodingMode colours them correctly.
			processOperationMode(this.operationMode[program], program, map);
			
			manageProgramSelectAndInputChannels(program, map);
			
			//set new values
			map.put(PROGRAM_SETTING_KEY[0] + program, new MTParameter(this.operationMode[program]));
			// The manual coding mode choice index equals the raw 4-bit value.
			map.put(PROGRAM_SETTING_KEY[1] + program, new MTParameter(this.manualCodingMode[program]));
			for (int i = 0; i < PROGRAM_INPUT_CHANNEL_KEY.length; i++) {
				map.put(PROGRAM_INPUT_CHANNEL_KEY[i] + program, 
						new MTParameter(this.inputChannels[program][i]));
			}
			
			if (log.isDebugEnabled()) {
				log.debug(" + Program number       = " + program);
				log.debug(" + Operation mode       = " + this.operationMode[program]);
				log.debug(" + Manual coding mode   = " + this.manualCodingMode[program]);
				log.debug(" + Program select       = " + this.programSelect[program]);
				
				StringBuilder buf = new StringBuilder();
				buf.append(CHANNEL_LABELS[0] + ": ch " + (inputChannels[program][0] + 1));
				for (int i = 1; i < CHANNEL_LABELS.length; i++) {
					buf.append(", " + CHANNEL_LABELS[i] + ": ch " + (inputChannels[program][i] + 1));
					buf.append(this.inputChErrors[program][i] ? "!" : "");
				}
				log.debug(" + Input Channels       = " + buf.toString());
			}
			
			b = true;
		}
		return b;
	}
	
	/**
	 * @return the audioOption
	 */
	private boolean isAudioOptionEnabled()
	{
		// Passed as the active flag of each program's operation mode widget.
		return this.audioOption;
	}

	/**
	 * @param enabled the audioOption to set
	 */
	public void setAudioOptionEnabled(boolean enabled)
	{
		// Applies the flag at once when a program message has already provided a map; otherwise it
		// takes effect on the next program message.
		this.audioOption = enabled;
		
		// gMap is null until handleProgramSettings runs, so early calls only store the flag.
		if (this.gMap != null) {
			for(int i = 0; i < this.programs; i++)
			{
				log.debug("Disabling 'Meter Mode' widget ('" + PROGRAM_SETTING_KEY[0] + i + "', program " + i + ")");
				owner.changeParameterI(gMap, PROGRAM_SETTING_KEY[0] + i + INFO, isAudioOptionEnabled(), null);
			}
		}
	}
	/**
	 * Disable program select panel and in case sets new operation mode and coding mode
	 * @param program
	 * @param map
	 */
	private void manageProgramSelectAndInputChannels(int program, Map<String, MTParameter> map)
	{
		// A program whose settings have not arrived yet (-1) is skipped.
		if (operationMode[program] < 0) return;
		// Manual mode: the keypad is hidden and the active channels follow the manual coding mode.
		if (operationMode[program] == MANUAL_MODE) {
			disableProgramSelect(program, map);
			//processes coding mode as manual coding mode
			processCodingMode(manualCodingMode[program], program, map);
		} else {
			/* *
			 * the path 'STATE' selects whether the probe or the 
			 * generator configuration is used
			 */
			if (path[operationMode[program] - 1][STATE] == PROBE) {
				// Path mode: operation mode 1 uses row 0 (Path 1), 2 uses row 1, and the keypad
				// follows that path's probe config.
				activateProgramSelect(program,  
						path[operationMode[program] - 1][PROBE], map);
				//processes coding mode as FAN coding mode
				processCodingMode(programCodingMode[program], program, map);
			} else {
				 // Any STATE other than PROBE uses the generator config, including the -1 default
				 // before a status message arrives.
				 activateProgramSelect(program, 
						 path[operationMode[program] - 1][GEN], map);
				//processes coding mode as FAN coding mode
				processCodingMode(programCodingMode[program], program, map);
			}
		}
	}
	
	/**
	 * Manages the engine control (reset / paused state)
	 * @param data
	 * @param map
	 */
	private synchronized  boolean handleEngineControl(byte[] data,  Map map)
	{
		// Returns true for any non-empty payload; only the paused bit is decoded.
		boolean b = false;		
		if (log.isDebugEnabled())
   	    	log.debug("Received _0x0146");
		
		if (data != null && data.length > 0) {
			// Cached with its header so the Reset and Running buttons can resend the current
			// bytes.
			if (this.loudnessControl == null) {
				this.loudnessControl = new byte[data.length + 2];
				this.loudnessControl[0] = 0x01;
				this.loudnessControl[1] = 0x47;
			}
			// Payload byte 0 ends up at index 2, the byte the button setters patch.
			System.arraycopy(data, 0, this.loudnessControl, 2, data.length);
						
			//bit 0 of Byte[2] indicates Reset
			//bit 1 of Byte[2] indicates Paused
	        engineState = ((data[0] & 0x02) == 0) ? ENGINE_RUNNING : ENGINE_PAUSED;
	        //paused or running depending of the result
	        map.put(GLOBAL_CONFIG_PROGRAM_BUTTON_KEY[1], new MTParameter(engineState));
			
	        // The Paused/Running value follows the card state: 0 when paused, 1 when running.
	        b = true;
		}
		
		return b;
	}
	
	/**
	 * Manages the paths activity.
	 * @param data
	 * @param map
	 * @return
	 */
	private synchronized  boolean handlePathGenStatus(byte[] data, Map map)
	{
        // Needs at least nine payload bytes, because path 2's state is read from byte 8.
        boolean b = false;		
		if (log.isDebugEnabled())
   	    	log.debug("Received _0x12F1");
		
		// Bit 7 of byte 1 is Path 1's state and bit 7 of byte 8 is Path 2's; 0 selects the probe
		// config and 1 the generator.
		if (data != null && data.length > 0) {
	    	//GP1
	    	path[0][STATE] = (data[1] >>>  7) & 0x01;
	    	//GP2
	    	path[1][STATE] = (data[8] >>>  7) & 0x01;
	    	
	    	if (log.isDebugEnabled()) {
 				log.debug(" + Gen Path 1   = " + (path[0][STATE] == PROBE ? "PROBE" : "GEN"));
 				log.debug(" + Gen Path 2   = " + (path[1][STATE] == PROBE ? "PROBE" : "GEN"));
			}
	    	
	    	/* *
	    	 * manage visual effect enabling disabling panel
	    	 */
	    	for (int i = 0; i < programs; i++) {
	    		// A path change can affect any program, so every program is refreshed.
	    		manageProgramSelectAndInputChannels(i, map);
	    	}
	    	
        	b = true;	
		}
    	
    	return b;	
	}
	
	
	/**
	 * Manages the probes for the program select and input channels
	 * @param data
	 * @param map
	 * @return
	 */
	private synchronized  boolean handlePathProbe(byte[] data, Map map)
	{
        // Stores the probe config for one path, then refreshes all programs.
        boolean b = false;		
		if (log.isDebugEnabled()) {
   	    	log.debug("Received _0x12F6");
		}
		
		// Bit 7 of byte 0 picks the path and the low seven bits are the config; for example 0x84
		// sets path 2's probe to 4.
		if (data != null && data.length > 0) {
			//path index
			int p = (data[0] >>> 7) & 0x01;
			//probe configuration received from card
			path[p][PROBE] = data[0] & 0x7f;
			
	    	if (log.isDebugEnabled()) {
 				log.debug(" + Probe " + (p+1) + " = " + path[p][PROBE]);
			}
	    	
	    	/* *
	    	 * manage visual effect enabling disabling panel
	    	 */
	    	for (int i = 0; i < programs; i++) {
	    		// Programs in manual mode or still at -1 are unaffected by the refresh.
	    		manageProgramSelectAndInputChannels(i, map);
	    	}
	    	
        	b = true;
		}
    	
    	return b;	
	}
	
	
	/**
	 * Manages the generators for the program select and input channels
	 * @param data
	 * @param map
	 * @return
	 */
	private synchronized  boolean handlePathGen(byte[] data, Map map)
	{
        // Same layout as handlePathProbe, but the value goes into the generator column.
        boolean b = false;		
		if (log.isDebugEnabled()) {
   	    	log.debug("Received _0x12E9");
		}
		
		// For example 0x05 sets path 1's generator config to 5.
		if (data != null && data.length > 0) {
			//path index
			int p = (data[0] >>> 7) & 0x01;
			//generator configuration received from card
			path[p][GEN] = data[0] & 0x7f;
			
	    	if (log.isDebugEnabled()) {
 				log.debug(" + Gen " + (p+1) + "   = " + path[p][GEN]);
			}
	    	
	    	/* *
	    	 * manage visual effect enabling disabling panel
	    	 */
	    	for (int i = 0; i < programs; i++) {
	    		// The generator config only matters for programs whose path state selects the
	    		// generator.
	    		manageProgramSelectAndInputChannels(i, map);
	    	}
	    	
        	b = true;
		}
    	
    	return b;	
	}

	/**
	 * Gets the program dialnorms and coding modes
	 * @param data
	 * @param map
	 * @return true or false if the function was successful or not
	 */
	private synchronized  boolean handleDialnorm(byte[] data, Map map)
	{
        // Reads every program's dialnorm and coding mode from one message and refreshes each
        // program's keypad labels.
        boolean b = false;		
		if (log.isDebugEnabled()) {
   	    	log.debug("Received _0x170F");
		}
		
		// The layout assumes byte i is program i's dialnorm and byte i + 4 its coding mode, so the
		// payload must have at least programs + 4 bytes.
		if (data != null && data.length > 0) {
			for (int i = 0; i < programs; i++) {
				//dialnorm in dBFS (dB under the Full Scale level - maximum limit for digital 
				//audio systems where 0 dBFS corresponds to the highest possible digital level) 
				programDialnorm[i] = data[i] & 0x7f;
				//current coding mode
				programCodingMode[i] = data[i + 4];
			
		    	if (log.isDebugEnabled()) {
	 				log.debug(" + Program " + (i+1) + " dialnorm      : " + programDialnorm[i]);
	 				log.debug(" + Program " + (i+1) + " coding mode   : " + programCodingMode[i]);
				}
		    	
		    	/* *
		    	 * manage the labels on program select widget
		    	 */
	    		manageProgramSelectAndInputChannels(i, map);
			}
	    	
        	b = true;	
		}
    	
    	return b;	
	}

	/**
	 * This utility enables the related parameters depending on the meterMode value 
	 * @param meterMode
	 * @param map
	 */
	private void processMeterMode(int meterMode, Map<String, MTParameter> map)
	{
		// Only meter mode 5 (Custom) enables the target, short-term window, gating and unit
		// widgets; each preset mode disables them.
		boolean isActive = (meterMode == 5);
		// The target widget is rebuilt, not just toggled, because its labels also carry the unit.
		updateTargetUnit(meterMode, map, isActive);
		// Starts at index 2 so it skips meter mode (always editable) and target (handled above).
		for (int i = 2; i < GLOBAL_CONFIG_PARAM_KEY.length; i++) {
			owner.changeParameterI(map, GLOBAL_CONFIG_PARAM_KEY[i] + INFO, isActive, null);		
		}
	}
	
	/**
	 * Updates the target and unit
	 * @param meterMode
	 * @param map
	 * @param isActive
	 */
	private void updateTargetUnit(int meterMode, Map<String, MTParameter> map,
			boolean isActive) 
	{
		// Replaces the target description in the map with fresh labels and the active flag.
		MTChoiceInfo chInf = null;
		MTParameter param = null;
		
		String unit = "LUFS";
		// Modes 2 to 5 label the target in LKFS and modes 0 and 1 in LUFS; for example mode 3
		// gives "-23 LKFS" for choice 22.
		if (meterMode >= 2 && meterMode <= 5) {
			unit = "LKFS";
		}
		
		//Initialize Target
		chInf = new MTChoiceInfo();
		chInf.name = "Target";
		chInf.choices = new MTChoice[31];
		chInf.isActive = isActive;
		for (int i = 0; i < 31; i++) {
			chInf.choices[i] = new MTChoice("-" + (i+1) + " " + unit);
		}
		// The same active flag goes to the choice info and to the parameter.
		param = new MTParameter(chInf, 22, isActive, 2);
		map.put(GLOBAL_CONFIG_PARAM_KEY[1] + INFO, param);
	}
	
	/**
	 * This utility enables the related parameters depending on the operationMode value 
	 * @param operationMode
	 * @param program
	 * @param map
	 */
	private void processOperationMode(int operationMode, int program, Map map)
	{
		// The manual coding mode widget is editable only in manual mode.
		boolean isActive = true;
        //the manual coding mode is enabled only in Manual Mode
        if (operationMode != MANUAL_MODE) {
        	//disable the manual coding mode
        	isActive = false;
        }
        owner.changeParameterI(map, PROGRAM_SETTING_KEY[1] + program + INFO, isActive, null);
	}
	
	/**
	 * This utility enables the related parameters depending on the coding mode value 
	 * @param codingMode
	 * @param program
	 * @param map
	 */
	private void processCodingMode(int codingMode, int program, Map map)
	{
		//select just the channels involved
        boolean[] isActive = getActiveInputChannels(codingMode);
        // Each input channel widget is enabled when the coding mode uses it and coloured red when
        // the card flagged an error on it.
        MTParamInfo info = null;
        Color color = null;
        
		// Loops over all input channel keys and uses their index as the channel index into
		// isActive and inputChErrors.
		for (int i = 0; i < PROGRAM_INPUT_CHANNEL_KEY.length; i++) {
			
			// The colour comes from the flags of the last program settings message.
			color = (inputChErrors[program][i] ? Color.RED : Color.BLACK);
			owner.changeParameterI(map, PROGRAM_INPUT_CHANNEL_KEY[i]  + program + INFO, isActive[i], null);
			//now the labels
			
			final MTParameter p = (MTParameter) map.get(PROGRAM_INPUT_CHANNEL_KEY[i] + program + INFO);
			// The description fetched from the map is changed in place, so the colour appears
			// wherever that object is shown.
			if (p != null && color != null) {
				info = ((MTParamInfo) p.getValue());
				info.color = new int[]{color.getRed(), color.getGreen(), color.getBlue()};
			}
		}
	}
	
	/**
	 * Returns the input channels used by the given coding mode
	 * @param codingMode
	 * @return one flag per input channel
	 */
	public boolean[] getActiveInputChannels(int codingMode)		
	{
		// Indexed like CHANNEL_LABELS; for example 3/2 (10) enables Left, Right, Center, Ls and
		// Rs, and the "L" variants add LFE at index 3. An unknown mode, including -1, leaves every
		// channel off.
		boolean[] isActive = new boolean[PROGRAM_INPUT_CHANNEL_KEY.length];
		switch (codingMode) {
		case 0: //1/0
			isActive[2] = true;
			break;
		case 1: //2/0
			isActive[1] = true;
			isActive[0] = true;
			break;
		case 2: //3/0
			isActive[2] = true;
			isActive[1] = true;
			isActive[0] = true;
			break;
		case 3: //3/0L
			isActive[3] = true;
			isActive[2] = true;
			isActive[1] = true;
			isActive[0] = true;
			break;
		case 4: //2/1
			isActive[4] = true;
			isActive[1] = true;
			isActive[0] = true;
			break;
		case 5: //2/1L
			isActive[4] = true;
			isActive[3] = true;
			isActive[1] = true;
			isActive[0] = true;
			break;
		case 6: //3/1
			isActive[4] = true;
			isActive[2] = true;
			isActive[1] = true;
			isActive[0] = true;
			break;
		case 7: //3/1L
			isActive[4] = true;
			isActive[3] = true;
			isActive[2] = true;
			isActive[1] = true;
			isActive[0] = true;
			break;
		case 8: //2/2
			isActive[5] = true;
			isActive[4] = true;
			isActive[1] = true;
			isActive[0] = true;
			break;
		case 9: //2/2L
			isActive[5] = true;
			isActive[4] = true;
			isActive[3] = true;
			isActive[1] = true;
			isActive[0] = true;
			break;
		case 10: //3/2
			isActive[5] = true;
			isActive[4] = true;
			isActive[2] = true;
			isActive[1] = true;
			isActive[0] = true;
			break;
		case 11: //3/2L
			isActive[5] = true;
			isActive[4] = true;
			isActive[3] = true;
			isActive[2] = true;
			isActive[1] = true;
			isActive[0] = true;
			break;
		default:
		}
		return isActive;
	}
	
	/**
	 * Queues one read request per state block: global config, every program's settings by index,
	 * engine control, path status, probe and generator for both paths, then dialnorm.
	 */
	public void getInitializationCommands(List<MTDensiteCommand> lst)
	{
		if (log.isDebugEnabled()) {
			log.debug("Sending initialization commands...");
		}
		
		//Read Global Configuration
		lst.add(createCommand(5896));
		//Read Program Settings
		for(int i = 0; i < programs; i++) {
			lst.add(createCommand(5899, i));
		}	
		//Read Engine Control
		lst.add(createCommand(325));
		//Path Gen Status
		lst.add(createCommand(4848));
		//Path Probes
		lst.add(createCommand(4853, 0));
		lst.add(createCommand(4853, 1));
		//Path Gens
		lst.add(createCommand(4840, 0));
		lst.add(createCommand(4840, 1));
		//Dialnorm and coding mode
		lst.add(createCommand(5902));
	}

	/**
	 * Gives the reply opcode for each read request sent by getInitializationCommands, always the
	 * request opcode plus one; unknown opcodes give -1.
	 */
	public int getReceptionOpcode(int opcode)
	{
		int ret = -1;
		switch (opcode) {
		case 325:
			ret = 326;
			break;
		case 4840:
			ret = 4841;
			break;
		case 4848:
			ret = 4849;
			break;
		case 4853:
			ret = 4854;
			break;
		case 5896:
			ret = 5897;
			break;
		case 5899:
			ret = 5900;
			break;
		case 5902:
			ret = 5903;
			break;
		default:
		}
		
		return ret;
	}
		
    /**
     * Sends a null array to the varargs version, which builds a two-byte message.
     */
    protected static MTDensiteCommand createCommand(int cmd)
    {
   	    return createCommand(cmd, null);
    }
    
    /**
     * The message is the opcode as two big-endian bytes followed by one byte per argument; for
     * example cmd 0x0102 with argument 3 gives 0x01, 0x02, 0x03.
     */
    protected static MTDensiteCommand createCommand(int cmd, int... args)
    {
   	    MTDensiteCommand command = new MTDensiteCommand();
   	    // Arguments are cut to their low byte, so a program index above 255 wraps.
   	    byte[] b = new byte[2 + (args != null ? args.length : 0)];
   	    b[0] = (byte)((cmd >> 8) & 0xff);
   	    b[1] = (byte)(cmd & 0xff);
   	    if (args != null) {
   	    	for (int i = 0; i < args.length; i++) {
   	    		b[i+2] = (byte)(args[i] & 0xff);
   	    	}
   	    }
	    command.message = b;
   	    command.opcode = cmd;
   	    command.commandType = 10;
   	    if (log.isDebugEnabled()) {
   	    	log.debug("Sending " + command);
   	    }
   	    return command;
    }
	
	/**
	 * Calls the setter registered for paramID with (paramID, type, val); it returns true only when
	 * a handler exists and the call completes without an exception.
	 */
	public boolean setParam(Object paramID, String type, Object val)
	{
		boolean b = false;
		if (log.isDebugEnabled()) {
			log.debug("Invoking method for: paramID = '" + paramID + "', type = '" + type + "', val = '" + val + "'");
		}
		// Locks the handler map, so two setter calls never run at the same time through this path.
		synchronized (handlers) {
			Method handler = handlers.get(paramID);
			if (handler != null) {
				try {
					// A non-String paramID or a setter exception is caught and logged, and false
					// is returned.
					handler.invoke(this, paramID, type, val);
					b = true;
				} catch (Exception e) {
					log.error("Error: ", e);
				}
			}
		}
		
		return b;
	}
	
	//-------------> SET Methods
	/**
	 * utility to get the common part from paramID
	 * @param paramID
	 * @return the paramID without the added number
	 */
	private String getParamID(String paramID) 
	{
		// Strips one trailing digit from the trimmed id; for example "Key3" gives "Key".
		String param = null;
		if (paramID != null) {
			param = paramID.trim();
		}
		if (param.length() > 0) {
			// Only one digit is removed, so program and marker indices must be single digits.
			param = param.replaceAll("[0-9]$", "");
		}
		return param;
	}
	
	/**
	 * utility to get the number from paramID
	 * @param paramID
	 * @return number as int
	 */
	private int getParamIndex(String paramID) 
	{
		// Parses what follows the prefix that getParamID returns; "Key3" gives 3 and "Key10" gives
		// 0, since only the final digit is split off.
		String p1 = null;
		String p2 = null;
		int idx = -1; 
		p1 = getParamID(paramID);
		if (p1 != null && paramID != null) {
			p2 = paramID.trim();
		}
		// An id with no trailing digit gives -1.
		if (p2 != null && p1.length() < p2.length()) {
			String s = p2.substring(p1.length());
			idx = toInt(s);
		}
		
		return idx;
	}
	
	/**
	 * Any parse failure yields -1.
	 */
	private int toInt(String value)
	{
		int v = -1;
		try {
			v = Integer.parseInt(value);
		} catch(Exception e) {
		}
		return v;
	}
	
	/**
	 * Patches bits 0 and 1 of the cached program byte at index 3 and sends the whole program
	 * message; the cached copy is unchanged until the card replies with new program settings.
	 */
	public synchronized void setPGMOperationMode(String paramID, String type, Object val) 
	{
		int program = getParamIndex(paramID);
		// DensiteByteParser computes the new value from the request type and the current value
		// within the bounds; Integer.MAX_VALUE from it means nothing is sent.
		int v = DensiteByteParser.getNewIntVal(type, val, operationMode[program], 0, (OPERATION_MODE.length - 1));
		if (v == Integer.MAX_VALUE) return;
		// Requires handleProgramSettings to have filled the cache; otherwise loudnessProgram is
		// null.
		byte[] data = copyLoudnessProgram(program);
		// Keeps the manual coding mode bits (2 to 5) of the same byte.
		data[3] &= ~0x03;
		data[3] |= (v & 0x03);
		
		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(5901, data));
		}
		owner.setCardCommand(this, 5901, data, paramID, false);
	}

	/**
	 * Same as setPGMOperationMode, but for the manual coding mode field.
	 */
	public void setPGMManualCodingMode(String paramID, String type, Object val) 
	{
		int program = getParamIndex(paramID);
		int v = DensiteByteParser.getNewIntVal(type, val, manualCodingMode[program], 0, (MANUAL_CODING_MODES.length - 1));
		if (v == Integer.MAX_VALUE) return;
		byte[] data = copyLoudnessProgram(program);
		// Writes into bits 2 to 5 of that byte; for example 10 becomes (10 & 0xf) << 2 = 0x28.
		data[3] &= ~0x3c;
		data[3] |= (v & 0xf) << 2;
		
		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(5901, data));
		}
		owner.setCardCommand(this, 5901, data, paramID, false);
	}

	/**
	 * Sets the input channel at the given offset of a program
	 * @param paramID
	 * @param type
	 * @param val
	 * @param offset
	 */
	private void setPGMInputChannel(String paramID, String type, Object val, 
								    int offset) 
	{
  	    /**
 		 * input channel bytes start at index 5 of the program settings message
 		 */
		int program = getParamIndex(paramID);
		if (log.isDebugEnabled()) {
			log.debug("Program " + program + ", from: " + inputChannels[program][offset] + " to: " + val);
		}
		// A channel choice index equals the card's channel number 0 to 31.
		int v = DensiteByteParser.getNewIntVal(type, val, inputChannels[program][offset], 
											   0, 31);
		if (v == Integer.MAX_VALUE) return;
		byte[] data = copyLoudnessProgram(program);
		// Channel bytes start at index 5 of the cached message, so Ls (offset 4) writes index 9;
		// the whole byte is replaced, with bit 7 clear.
		data[offset + 5] = (byte)v;
		
		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(5901, data));
		}
		owner.setCardCommand(this, 5901, data, paramID, false);
	}

	
	/**
	 * Set the input channel of Left.
	 * @param paramID
	 * @param type
	 * @param val
	 */
	public void setPGMLeftInputChannel(String paramID, String type, Object val) 
	{
		// Left is channel slot 0; each of the following wrappers only fixes the slot for its
		// channel.
		int offset = 0;
		setPGMInputChannel(paramID, type, val, offset);
	}

	/**
	 * Set the input channel of Right.
	 * @param paramID
	 * @param type
	 * @param val
	 */
	public void setPGMRightInputChannel(String paramID, String type, Object val) 
	{
		int offset = 1;
		setPGMInputChannel(paramID, type, val, offset);
	}

	/**
	 * Set the input channel of Center.
	 * @param paramID
	 * @param type
	 * @param val
	 */
	public void setPGMCenterInputChannel(String paramID, String type, Object val) 
	{
		int offset = 2;
		setPGMInputChannel(paramID, type, val, offset);
	}

	/**
	 * Set the input channel of LFE.
	 * @param paramID
	 * @param type
	 * @param val
	 */
	public void setPGMLFEInputChannel(String paramID, String type, Object val) 
	{
		int offset = 3;
		setPGMInputChannel(paramID, type, val, offset);
	}

	/**
	 * Set the input channel of Ls.
	 * @param paramID
	 * @param type
	 * @param val
	 */
	public void setPGMLsInputChannel(String paramID, String type, Object val) 
	{
		int offset = 4;
		setPGMInputChannel(paramID, type, val, offset);
	}

	/**
	 * Set the input channel of Rs.
	 * @param paramID
	 * @param type
	 * @param val
	 */
	public void setPGMRsInputChannel(String paramID, String type, Object val) 
	{
		int offset = 5;
		setPGMInputChannel(paramID, type, val, offset);
	}
	
	/**
	 * Works on a copy, so the cache keeps the card's last report until the card sends a new one.
	 */
	private byte[] copyGlobalConfig()
	{
		byte[] data = new byte[this.globalConfig.length];
		System.arraycopy(this.globalConfig, 0, data, 0, this.globalConfig.length);
		return data;
	}
	
	/**
	 * For preset modes 0 to 4, overwrites payload bytes 0 and 1 (indices 2 and 3) with that mode's
	 * preset row; mode 5 keeps the current bytes.
	 */
	private byte[] copyGlobalConfig(int meterMode)
	{
		byte[] data = copyGlobalConfig();
		if (meterMode >= 0) {
			if (meterMode < GLOBAL_CONFIG.length) {
				//the first two bytes depend on the meter mode 
				System.arraycopy(GLOBAL_CONFIG[meterMode], 0, data, 2, GLOBAL_CONFIG[meterMode].length);
				// Monitoring is reapplied after the preset: if it is off, bits 6 and 7 are
				// cleared; otherwise bit 6 is set, which includes the -1 state before any report.
				if (enableMonitoring == 0) {
					data[3] &= ~0xc0;
				} else {
					data[3] |= 0x40;
				}
			}
		}
		return data;
	}
	
	/**
	 * Copies one program's cached message; program must be a valid index for a message already
	 * received.
	 */
	private byte[] copyLoudnessProgram(int program)
	{
		byte[] data = new byte[this.loudnessProgram[program].length];
		System.arraycopy(this.loudnessProgram[program], 0, data, 0, this.loudnessProgram[program].length);
		return data;
	}
	
	/**
	 * Requires an engine control message first, as loudnessControl is null until then.
	 */
	private byte[] copyEngineControl()
	{
		byte[] data = new byte[this.loudnessControl.length];
		System.arraycopy(this.loudnessControl, 0, data, 0, this.loudnessControl.length);
		return data;
	}
	
	/**
	 * Meter mode change: loads the preset bytes for the new mode, then writes the mode into the
	 * low three bits of payload byte 0.
	 */
	public synchronized void setGlobalConfigMeterMode(String paramID, String type, Object val) 
	{
		int v = DensiteByteParser.getNewIntVal(type, val, meterMode, 0, 5);
		if (v == Integer.MAX_VALUE) return;
		// The preset is chosen by the new value, so a switch to a preset mode also resets target
		// and window in the same command.
		byte[] data = copyGlobalConfig(v);
		// Clears bits 0 to 2 and keeps the target bits (3 to 7).
		data[2] &= ~0x07;
		data[2] |= v & 0x07;
		
		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(5898, data));
		}
		owner.setCardCommand(this, 5898, data, paramID, false);
	}
	
	/**
	 * Sends meter mode 0 with its preset, whatever the current value.
	 */
	public synchronized void setGlobalConfigMeterMode(String paramID) 
	{
		int v = 0;
		byte[] data = copyGlobalConfig(v);
		data[2] &= ~0x07;
		data[2] |= v & 0x07;
		
		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(5898, data));
		}
		owner.setCardCommand(this, 5898, data, paramID, false);
	}


	/**
	 * Target change: the current value is passed as a 0-based index, the choice is turned back
	 * into 1 to 31, and the result is written into bits 3 to 7 of payload byte 0.
	 */
	public synchronized void setGlobalConfigTarget(String paramID, String type, Object val) 
	{
		int v = DensiteByteParser.getNewIntVal(type, val, (target - 1), 0, 30);
		if (v == Integer.MAX_VALUE) return;
		byte[] data = copyGlobalConfig();
		//the choices go from 0 to 30 while the card expects 1 to 31
		v += 1;
		// For example choice 22 becomes 23, and 23 << 3 = 0xb8 is written under the mask 0xf8.
		data[2] &= ~0xf8;
		data[2] |= (v & 0x1f) << 3;
		
		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(5898, data));
		}
		owner.setCardCommand(this, 5898, data, paramID, false);
	}
	
	/**
	 * The value is cast to Integer and shifted to 1 to 15 before parsing; a value of another type
	 * throws, and setParam logs it.
	 */
	public synchronized void setGlobalConfigShortTermTimeWindow(String paramID, String type, Object val) 
	{
		//increment because the choices start at 0
		int window = (((Integer)val).intValue() + 1);
		// For example choice 2 becomes window 3 ("3 sec").
		int v = DensiteByteParser.getNewIntVal(type, window, shortTermTimeWindow, 1, 15);
		if (v == Integer.MAX_VALUE) return;
		byte[] data = copyGlobalConfig();
		// Only the low nibble of payload byte 1 changes; gating, monitoring and unit bits stay.
		data[3] &= ~0x0f;
		data[3] |= v & 0x0f;
		
		
		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(5898, data));
		}
		owner.setCardCommand(this, 5898, data, paramID, false);
	}

	/**
	 * Relative gating goes into bits 4 and 5 of payload byte 1.
	 */
	public synchronized void setGlobalConfigRelativeGating(String paramID, String type, Object val) 
	{
		int v = DensiteByteParser.getNewIntVal(type, val, relativeGating, 0, 2);
		if (v == Integer.MAX_VALUE) return;
		byte[] data = copyGlobalConfig();
		// For example index 2 gives 0x20 under the mask 0x30.
		data[3] &= ~0x30;
		data[3] |= (v & 0x03) << 4;
		
		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(5898, data));
		}
		owner.setCardCommand(this, 5898, data, paramID, false);
	}

	/**
	 * unit stays at -1 in the code shown, as handleGlobalConfig never decodes it; the current
	 * value passed to the parser is therefore -1.
	 */
	public synchronized void setGlobalConfigUnit(String paramID, String type, Object val) 
	{
		int v = DensiteByteParser.getNewIntVal(type, val, unit, 0, 1);
		if (v == Integer.MAX_VALUE) return;
		byte[] data = copyGlobalConfig();
		// Unit is bit 7 of payload byte 1, above the monitoring bit; bits 4-5 are the gating.
		data[3] &= ~0x80;
		data[3] |= (v & 0x01) << 7;

		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(5898, data));
		}
		owner.setCardCommand(this, 5898, data, paramID, false);
	}
	
	/**
	 * Monitoring goes into bit 6 of payload byte 1, the same bit handleGlobalConfig reads.
	 */
	public synchronized void setGlobalConfigEnableLoudnessMonitoring(String paramID, String type, Object val) 
	{
		int v = DensiteByteParser.getNewIntVal(type, val, enableMonitoring, 0, 1);
		if (v == Integer.MAX_VALUE) return;
		byte[] data = copyGlobalConfig();
		// Clears only bit 6 before setting it.
		data[3] &= ~0x40;
		data[3] |= (v & 0x01) << 6;
		
		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(5898, data));
		}
		owner.setCardCommand(this, 5898, data, paramID, false);
	}
	
	/**
	 * Joins the bytes as hex with comma separators; because Integer.toHexString receives each byte
	 * sign-extended, (byte)0xb8 prints as "ffffffb8".
	 */
	private String printData(byte[] data) {
		StringBuilder buf = new StringBuilder();
		buf.append(Integer.toHexString(data[0]));
		for(int i = 1; i < data.length; i++){
			buf.append(", " +  Integer.toHexString(data[i]));
		}
		return buf.toString();
	}
	
	/**
	 * Sets or clears marker bit idx in the low nibble of payload byte 2 (index 4) and sends the
	 * whole global message.
	 */
	private void manageSegmentMarker(String paramID, String type, Object val, int idx) 
	{
		int v = DensiteByteParser.getNewIntVal(type, val,  segmentMarkers[idx], 0, 1);
		if (v == Integer.MAX_VALUE) return;
		byte[] data = copyGlobalConfig();
		// For example idx 2 with v 1 sets 0x04; with v 0 it clears that bit and leaves the others
		// unchanged.
		if (v == 0) {
			//clear the segment marker bit
			data[4] &= ~(0x01 << idx);
		} else {
			//set the segment marker bit
			data[4] |= 0x01 << idx;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(5898, data));
		}
		owner.setCardCommand(this, 5898, data, paramID, false);		
	}

	/**
	 * The marker index comes from the id's trailing digit, not from the method name, so the four
	 * wrappers all do the same thing.
	 */
	public synchronized void setGlobalConfigSegmentMarker0(String paramID, String type, Object val) 
	{
		int idx = getParamIndex(paramID);
		manageSegmentMarker(paramID, type, val, idx);
	}

	public synchronized void setGlobalConfigSegmentMarker1(String paramID, String type, Object val) 
	{
		int idx = getParamIndex(paramID);
		manageSegmentMarker(paramID, type, val, idx);
	}

	public synchronized void setGlobalConfigSegmentMarker2(String paramID, String type, Object val) 
	{
		int idx = getParamIndex(paramID);
		manageSegmentMarker(paramID, type, val, idx);
	}
	
	public synchronized void setGlobalConfigSegmentMarker3(String paramID, String type, Object val) 
	{
 		int idx = getParamIndex(paramID);
		manageSegmentMarker(paramID, type, val, idx);
	}
	
	/**
	 * Program control bit for program idx sits in the high nibble of payload byte 2, so program 2
	 * uses bit 6 (0x40).
	 */
	private void manageProgramControl(String paramID, String type, Object val, int idx) 
	{
		int v = DensiteByteParser.getNewIntVal(type, val,  programControls[idx], 0, 1);
		if (v == Integer.MAX_VALUE) return;
		byte[] data = copyGlobalConfig();
		// Only this program's bit changes; the markers and other programs keep their cached bits.
		if (v == 0) {
			//clear the program control bit (upper nibble)
			data[4] &= ~(0x01 << (idx+4));
		} else {
			//set the program control bit (upper nibble)
			data[4] |= 0x01 << (idx+4);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(5898, data));
		}
		owner.setCardCommand(this, 5898, data, paramID, false);
	}
	
	/**
	 * The program number comes from the trailing digit of the per-program id.
	 */
	public synchronized void setGlobalConfigProgramControl(String paramID, String type, Object val) 
	{
 		int idx = getParamIndex(paramID);
		manageProgramControl(paramID, type, val, idx);
	}
	
	/**
	 * Sets bit 0 of engine payload byte 0 on the cached copy and sends it, whatever the value
	 * passed in.
	 */
	public synchronized void setGlobalConfigResetButton(String paramID, String type, Object val) 
	{
		//always reset as the name of the button suggest
		byte[] data = copyEngineControl();
		// Index 2 is payload byte 0 behind the two-byte header.
		data[2] |= 0x01;
		
		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(327, data));
		}
		owner.setCardCommand(this, 327, data, paramID, false);
	}

	
	/**
	 * A toggle: the new pause bit is the opposite of the last state the card reported.
	 */
	public synchronized void setGlobalConfigRunningButton(String paramID, String type, Object val) 
	{
		/**
		 * the paused/running button is a toggle button
		 * the new state depends on the current engine state
		 */
		byte[] data = copyEngineControl();
		// Running sets bit 1 to request a pause; paused clears it.
		if (engineState == ENGINE_RUNNING) {
			data[2] |= 0x02;
		} else {
			data[2] &= ~(0x02);
		}
		if (log.isDebugEnabled()) {
			log.debug("Sending " + MTDensiteCommand.toString(327, data));
		}
		owner.setCardCommand(this, 327, data, paramID, false);
	}
	
	/**
	 * Sends the program select chosen on the keypad of a program
	 * @param paramID
	 * @param type
	 * @param val
	 */
	public synchronized void setGlobalConfigProgramSelectButton(String paramID, String type, Object val) 
	{
		// pid is used only in the log line below.
		String pid = getParamID(paramID);
		// Program comes from the id's trailing digit.
		int program = getParamIndex(paramID);
		int v = -1;
		
		log.debug("ParamID = '" + pid + "', program: " + program + ", val = '" + val + "', type = " + type);
		try 
		{
			/**
			 * The provided value is a key index going 
			 * from 1 to 8 while the program select value internally goes 
			 * from 0 to 7	
			 */
			v = Integer.parseInt((String)val);
			v -= 1;
		} 
		catch(Exception e) 
		{
			//non-numeric values are ignored
		}
		
		// Values outside 0 to 7, a non-numeric string or a non-String val leave v out of range
		// (the catch keeps -1), so nothing is sent.
		if (v >= 0 && v <= 7) 
		{
			byte[] data = copyLoudnessProgram(program);
			// The whole program select byte is replaced, so its upper nibble is cleared.
			data[4] = (byte)(v & 0x0f);
			
			if (log.isDebugEnabled()) 
			{
				log.debug("Sending " + MTDensiteCommand.toString(5901, data));
			}
			owner.setCardCommand(this, 5901, data, paramID, false);
		}
	}
	
	/**
	 * Skips payload byte 0 and decodes the rest as UTF-8 into the segment name parameter.
	 */
	private synchronized  boolean handleSegmentName(byte[] data, Map<String, MTParameter> map)
	{
		boolean b = false;
		if(data != null)
		{
			// A one-byte payload gives len 0 and an empty name; an empty array gives -1, the
			// allocation throws, and the catch logs it and returns false.
			int len = data.length - 1;
			String segName = "";
			try
			{
				if(len == 0)
				{
					log.info("0x0143 SEGMENT NAME NOT SET");
				}
				else
				{
					byte[] name = new byte[len];
					System.arraycopy(data, 1, name, 0, len);
					segName = new String(name, "UTF-8");
					log.info("0x0143 SEGMENT NAME : " + segName);
				}
				
				// The empty string is stored as well, so a name that was cleared also clears the
				// panel.
				map.put(SEGMENT_NAME_KEY, new MTParameter(segName));
				b = true;
			}
			catch (Exception e)
			{
				log.error("Unable to decode segment name", e);
			}
		}
		return b;
	}
	
	
	/**
	 * Builds a three-byte engine control message with the reset bit set, independent of the cached
	 * loudnessControl, and sends it under SEGMENT_RESET_KEY.
	 */
	private void setSegmentReset(byte sourceIdx)
	{
		byte[] data = new byte[3];
		data[0] = 0x01;
		data[1] = 0x47;
		data[2] = 0x01;
		
		
		// Sent as opcode 327, the same one the Reset button uses.
		owner.setCardCommand(this, 
				 327, 
				 data, 
				 SEGMENT_RESET_KEY, false);
	}
	
	
	/**
	 * Sends a segment reset, then the trimmed UTF-8 name behind a three-byte header whose source
	 * index is 0.
	 */
	public synchronized void setdSegmentName(String paramID, String type, Object val)
	{
		try
		{
			String segmentName = (String)val;
			// A null or non-String val throws here and is only logged.
			byte[] sn = segmentName.trim().getBytes("UTF-8");
			byte sourceIdx = 0;
		    // Cut to at most 55 bytes; the limit counts bytes, so a multi-byte character at the
		    // boundary can be split.
		    int strLen = sn.length > 55 ? 55 : sn.length; 
		    // Three header bytes: 0x01, 0x44 and the source index, followed by the name bytes.
		    byte[] data = new byte[3 + strLen];
		    data[0] = 0x01;
		    data[1] = 0x44;
		    data[2] = sourceIdx;
		    System.arraycopy(sn, 0, data, 3, strLen);
		    
		    //a segment reset is sent before setting the segment name
		    setSegmentReset((byte)0);
		    //ask to set segment name
		    owner.setCardCommand(this, 
				 				  324, 
				 				  data, 
				 				  paramID, false);
		}
		catch(Exception e) 
		{
			// Nothing is sent when this happens: the failure occurs before the reset or the name.
			log.error("Error converting string", e);
		}
	}
}
