// Stand-in for the platform's MTDensiteService_3981: the card-service base of the 3981 family, and the card manager's part.
// Its card replies are its own numbers: the input status (4098, its first byte the input format) and the metadata
// report (4100: the flags byte, bit 0 timecode insertion, 1 timecode duplicate, 2 metadata embed, 3 AFD insertion,
// 4 VLI insertion, 5 AFD pass; then the SD lines of the timecode, of the metadata and of the AFD).
package com.briberia.densite.card.MuxDemux3XX1.service;

import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.icontrol.service.IC_StringKeys;
import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTGenProxy;
import com.briberia.icontrol.service.MTGenericService_RI;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.ServiceAlarmHandler;
import com.briberia.icontrol.service.cardcontrol.DensiteByteParser;
import com.briberia.module.api.GenericParamClassOwner;
import com.briberia.module.api.GenericParamInterface;
import com.briberia.module.audiomixer.MixerParamClass;
import com.briberia.module.videometadata.VideoMetadataClass;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.MarshalledObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Comment;
import net.jini.lookup.entry.Name;
import net.jini.lookup.entry.ServiceInfo;
import net.jini.lookup.entry.UIDescriptor;

import org.apache.log4j.Logger;

/**
 * The card manager (the host) starts the service with the card's firmware version, registers it under
 * register(), gives it a card link and sends its initialization commands, hands it each message of the card
 * (cardMessage) and the clients' requests (setParameter); the changes go to parameters and to the clients'
 * proxies (addClient).
 */
public abstract class MTDensiteService_3981 implements MTGenericService_RI, GenericParamClassOwner {
	private static final Logger log = Logger.getLogger(MTDensiteService_3981.class);

	/** The keys of the sample rate converters of AES 1 to 8 (1 on, 0 off). */
	public static final String[] AUD_SAMPLE_RATE_CONV_AES = { "aSRConvAES0", "aSRConvAES1", "aSRConvAES2", "aSRConvAES3",
			"aSRConvAES4", "aSRConvAES5", "aSRConvAES6", "aSRConvAES7" };
	/** The rear types the card reports; those after the eighth are not valid ones. */
	protected static final String[] AMX3891_REARS = { "Rear 1", "Rear 2", "Rear 3", "Rear 4", "Rear 5", "Rear 6", "Rear 7",
			"Rear 8", "Unknown" };
	/** The sources of a RALM choice, as the panels and as the remote control panels show them. */
	protected static final String[] RALM_CH = { "Off", "AES 1", "AES 2", "AES 3", "AES 4", "AES 5", "AES 6", "AES 7", "AES 8" };
	protected static final String[] RALM_CH_RCP200 = { "OFF", "AES1", "AES2", "AES3", "AES4", "AES5", "AES6", "AES7", "AES8" };

	/** The card's reply carrying the input format (its first byte), and its request (numbers of this stand-in). */
	private static final int INPUT_STATUS = 4098;
	private static final byte[] INPUT_STATUS_REQUEST = { 16, 1 };
	/** The card's report of its metadata insertion settings (a number of this stand-in; the bytes are above). */
	private static final int METADATA_STATUS = 4100;
	private static final int COMMAND_TYPE = 10;

	/** What carries the service's commands to the card. */
	public interface CardLink {
		public void send(MTDensiteCommand command);
	}

	/** Which metadata streams the card embeds, as its metadata report sets it. */
	public class MetadataGenerator {
		private final BitSet embed = new BitSet();

		public boolean isMetadataEmbed(int index) {
			return embed.get(index);
		}
	}

	protected String firmwareVersion;
	protected int majorVersion;
	protected int middleVersion;
	protected int minorVersion;
	protected int serviceVersion;
	protected String deviceName;

	protected boolean lipsyncSupported;
	/** Whether the platform has the lipsync factory; see checkForLipsyncFactory. */
	protected boolean lipsyncSupported_Factory;
	protected boolean automaticPresetRecallSupported;
	protected boolean automaticPresetInputSelectionSupported;
	protected boolean fiberModuleInfoSupported;
	protected boolean afdSubstitutionSDHDSupported;
	protected boolean abusSupported;
	protected boolean loudnessMeterMetadataSupported;
	protected boolean deprecated;
	/** False for an unsupported firmware: the card's messages are no longer processed. */
	protected boolean canProcessUpdate = true;

	/** The clients' handlers: key -> public method (String type, Object value) of the service. */
	protected final Map serviceCommands = new HashMap();
	/** The current parameters, as the clients read them. */
	protected final Map parameters = new Hashtable();
	/** The input format the card reports (0 and 1 are SD); -1 before its first report. */
	protected int in1Format = -1;
	/** The converter states the card reported last (1 on, 0 off); -1 before its first report. */
	protected final int[] aesSRConvVal = { -1, -1, -1, -1, -1, -1, -1, -1 };

	protected ServiceAlarm2[] alarms;
	/** The alarm tree that initAlarms builds. */
	protected ServiceAlarmGroup rootAlarm;

	protected final MetadataGenerator mdGenerator = new MetadataGenerator();
	/** The insertion warning code last published. */
	protected int mdErrorWarning;
	protected VideoMetadataClass vidMDClass;
	protected MixerParamClass mixerParamClass;
	protected int dolbyAlignmentCount;
	protected String[] dolbyEOffsetStr;

	private CardLink cardLink;
	private final List<MTGenProxy> clients = new CopyOnWriteArrayList<MTGenProxy>();

	public MTDensiteService_3981() {
		deviceName = getDeviceName();
	}

	/*******************************************************************************/
	// the card service's hooks
	/*******************************************************************************/
	protected abstract String getSignatureHandlerFeedName();

	protected abstract void registerSpecificHandlers();

	public abstract String getDeviceName();

	protected abstract void initAlarms();

	protected abstract void initHardAlarms(String device);

	protected abstract boolean isOutChannelEnabled();

	protected abstract Entry[] getEntries();

	protected abstract MTDensiteCommand[] getInitializationCommands();

	protected abstract void fillSpecificMapInfos(Map infoMap);

	protected abstract void inputFormatChanged(Map exMap);

	protected abstract void initAesPresAlarms(ServiceAlarmGroup grpAudio);

	protected abstract byte getMembockID();

	protected abstract void checkConflictMessage(Map exMap);

	/*******************************************************************************/
	// the card manager's part
	/*******************************************************************************/
	/** Starts the service for a card with this firmware version ("major.middle.minor"). */
	public void start(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
		registerCommonHandlers();
		registerSpecificHandlers();
		fillSpecificMapInfos(parameters);
		initAlarms();
	}

	/** The entries the service is registered under. */
	public Entry[] register() {
		return getEntries();
	}

	public void setCardLink(CardLink cardLink) {
		this.cardLink = cardLink;
	}

	/** Sends the initialization commands over the card link. */
	public void initializeCard() {
		MTDensiteCommand[] cmds = getInitializationCommands();
		if (cmds == null)
			return;
		for (MTDensiteCommand cmd : cmds)
			send(cmd);
	}

	/**
	 * A message of the card, the opcode's two bytes first: messageReceived gets the opcode and the bytes
	 * after it, and the changes go to the clients. Nothing is processed for an unsupported firmware.
	 */
	public void cardMessage(byte[] packet) {
		if (!canProcessUpdate) {
			log.debug("[cardMessage] firmware not supported, dropped " + Arrays.toString(packet));
			return;
		}
		MTDensiteCommand message = new MTDensiteCommand();
		message.opcode = DensiteByteParser.twoBytesToInt(packet[0], packet[1]);
		message.message = Arrays.copyOfRange(packet, 2, packet.length);
		Map exMap = new LinkedHashMap();
		if (!messageReceived(message, exMap))
			log.debug("[cardMessage] not handled: " + message);
		publish(exMap);
	}

	/** A client's proxy, told of every change from now on. */
	public void addClient(MTGenProxy proxy) {
		clients.add(proxy);
	}

	public Object getParameter(Object key) {
		return parameters.get(key);
	}

	/** Runs the handler registered for key with (type, value) and answers the key's current parameter. */
	public Object setParameter(Object key, String type, Object value) {
		Method handler = (Method) serviceCommands.get(key);
		if (handler == null) {
			log.warn("[setParameter] no handler for " + key);
			return null;
		}
		try {
			handler.invoke(this, type, value);
		} catch (Exception e) {
			log.error("[setParameter] " + key, e);
		}
		return parameters.get(key);
	}

	private void publish(Map exMap) {
		if (exMap.isEmpty())
			return;
		parameters.putAll(exMap);
		List<Object> keys = new ArrayList<Object>(exMap.keySet());
		for (MTGenProxy client : clients)
			client.parametersChanged(keys);
	}

	private void send(MTDensiteCommand cmd) {
		if (cardLink == null) {
			log.warn("[send] no card link for " + cmd);
			return;
		}
		cardLink.send(cmd);
	}

	/*******************************************************************************/
	// what the card services use
	/*******************************************************************************/
	protected String getStartMessage() {
		return "Starting the " + deviceName + " service";
	}

	/** Splits firmwareVersion into majorVersion, middleVersion and minorVersion (a missing part is 0). */
	protected void parseVersion() {
		int[] v = new int[3];
		String[] parts = firmwareVersion == null ? new String[0] : firmwareVersion.trim().split("\\.");
		for (int i = 0; i < v.length && i < parts.length; i++) {
			String digits = parts[i].replaceAll("\\D.*", "");
			v[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
		}
		majorVersion = v[0];
		middleVersion = v[1];
		minorVersion = v[2];
	}

	/** Sets lipsyncSupported_Factory: here, the system property icontrol.lipsync.factory tells whether the platform has it. */
	protected void checkForLipsyncFactory() {
		lipsyncSupported_Factory = Boolean.getBoolean("icontrol.lipsync.factory");
	}

	/** Puts the public method methodName(params) of this service in commands, as the handler of key. */
	protected void registerHandler(Map commands, String key, String methodName, Class[] params) throws NoSuchMethodException {
		commands.put(key, getClass().getMethod(methodName, params));
	}

	/** The ServiceInfo entry (the manufacturer is left empty). */
	protected ServiceInfo createServiceInfo(String name, String vendor, String version, String model, String serialNumber) {
		return new ServiceInfo(name, null, vendor, version, model, serialNumber);
	}

	/**
	 * The service's entries: its Name, a Comment, serviceInfo, and a UIDescriptor of its client panel: uiRole
	 * as role, panelName as attribute and the panel class as marshalled factory.
	 */
	protected Entry[] createEntries(String name, String comment, String uiRole, ServiceInfo serviceInfo, String panelName,
			Class<?> panelClass) {
		UIDescriptor ui = new UIDescriptor();
		ui.role = uiRole;
		ui.toolkit = "javax.swing";
		ui.attributes = Collections.singleton(panelName);
		try {
			ui.factory = new MarshalledObject(panelClass);
		} catch (IOException e) {
			log.error("[createEntries] " + panelClass, e);
		}
		return new Entry[] { new Name(name), new Comment(comment), serviceInfo, ui };
	}

	/** Adds the status requests that every service of the family sends: the input status. */
	protected void prepareCommonCommands(List lst) {
		lst.add(createCommand(INPUT_STATUS_REQUEST, COMMAND_TYPE));
	}

	/** A command of msg (the opcode's two bytes first). */
	protected MTDensiteCommand createCommand(byte[] msg, int commandType) {
		MTDensiteCommand cmd = new MTDensiteCommand();
		cmd.opcode = DensiteByteParser.twoBytesToInt(msg[0], msg[1]);
		cmd.message = msg;
		cmd.commandType = commandType;
		return cmd;
	}

	/** Writes msg (the opcode's two bytes first) to the card for the parameter key. */
	protected void setCommand(int opcode, byte[] msg, String key, boolean isGet) {
		MTDensiteCommand cmd = new MTDensiteCommand();
		cmd.opcode = opcode;
		cmd.message = msg;
		cmd.commandType = COMMAND_TYPE;
		send(cmd);
	}

	/**
	 * The family's own messages: the input status sets in1Format; a change runs inputFormatChanged and,
	 * as the SD lines depend on it, checkConflictMessage. The metadata report sets the metadata embed and
	 * the video metadata state, which tells notifyParameters. False for any other opcode.
	 */
	protected boolean messageReceived(MTDensiteCommand message, Map exMap) {
		switch (message.opcode) {
		case INPUT_STATUS:
			int format = message.message[0] & 0xff;
			if (format != in1Format) {
				in1Format = format;
				inputFormatChanged(exMap);
				checkConflictMessage(exMap);
			}
			return true;
		case METADATA_STATUS:
			byte[] m = message.message;
			mdGenerator.embed.set(0, (m[0] & 4) != 0);
			vidMDClass.setInsertionSettings((m[0] & 1) != 0, m[1] & 0xff, (m[0] & 2) != 0, m[2] & 0xff, (m[0] & 8) != 0,
					m[3] & 0xff, (m[0] & 16) != 0, (m[0] & 32) != 0);
			return true;
		default:
			return false;
		}
	}

	/** The handlers of the family's client parameters: the timecode insertion and SD line, the four RALM choices. */
	private void registerCommonHandlers() {
		Class[] params = { String.class, Object.class };
		try {
			registerHandler(serviceCommands, "vTCOp", "setTCOp", params);
			registerHandler(serviceCommands, "vTCLine", "setTCLine", params);
			for (int i = 0; i < IC_StringKeys.METER_ENABLED.length; i++)
				registerHandler(serviceCommands, IC_StringKeys.METER_ENABLED[i], "setMeterEnabled_" + i, params);
		} catch (NoSuchMethodException e) {
			log.error("[registerCommonHandlers]", e);
		}
	}

	/** A client's timecode insertion: choice 1 on, 0 off. */
	public void setTCOp(String type, Object val) {
		int v = setChoice("vTCOp", type, val);
		if (v != DensiteByteParser.NO_VALUE)
			vidMDClass.setTcInsertion(v == 1);
	}

	/** A client's timecode SD line: the label of the chosen line. */
	public void setTCLine(String type, Object val) {
		int v = setChoice("vTCLine", type, val);
		if (v != DensiteByteParser.NO_VALUE)
			vidMDClass.setLineInsert_SD(Integer.parseInt(choices("vTCLine")[v].label));
	}

	public void setMeterEnabled_0(String type, Object val) {
		setChoice(IC_StringKeys.METER_ENABLED[0], type, val);
	}

	public void setMeterEnabled_1(String type, Object val) {
		setChoice(IC_StringKeys.METER_ENABLED[1], type, val);
	}

	public void setMeterEnabled_2(String type, Object val) {
		setChoice(IC_StringKeys.METER_ENABLED[2], type, val);
	}

	public void setMeterEnabled_3(String type, Object val) {
		setChoice(IC_StringKeys.METER_ENABLED[3], type, val);
	}

	/** Keeps and publishes a client's choice of key and answers it; NO_VALUE, and nothing kept, outside the key's choices. */
	private int setChoice(String key, String type, Object val) {
		int v = DensiteByteParser.getNewIntVal(type, val, -1, 0, choices(key).length - 1);
		if (v != DensiteByteParser.NO_VALUE)
			publish(Collections.singletonMap(key, new MTParameter(v)));
		return v;
	}

	private MTChoice[] choices(String key) {
		return ((MTChoiceInfo) ((MTParameter) parameters.get(key + "_INFO")).getValue()).choices;
	}

	/** The audio delay depends on the converters: the delay parameters are not part of this stand-in. */
	protected void processAudioDelay(Map exMap, boolean force) {
	}

	/** The labels of the Dolby E offsets of count channels. */
	protected void initDolbyEOffsetStr(int count) {
		dolbyEOffsetStr = new String[count];
		for (int i = 0; i < count; i++)
			dolbyEOffsetStr[i] = "Dolby E Offset " + (i + 1);
	}

	/**
	 * Builds the alarm tree: sixteen alarms (0 to 7 the audio pairs, 8 to 15 the AES presences), the
	 * service's root group with the hard alarms (initHardAlarms) and the audio group, holding the audio pair
	 * alarms and what initAesPresAlarms adds.
	 */
	protected void initAlarms(String device) {
		Map<String, ServiceAlarm2> map = new LinkedHashMap<String, ServiceAlarm2>();
		alarms = new ServiceAlarm2[16];
		for (int i = 0; i < 8; i++) {
			alarms[i] = ServiceAlarmHandler.createStatusLogAlarm("ALM_AUDIO_" + i, "Audio Pair " + (i + 1), device, map);
			alarms[i + 8] = ServiceAlarmHandler.createStatusLogAlarm("ALM_AES_PRES_" + i, "AES " + (i + 1) + " Presence", device, map);
		}
		rootAlarm = new ServiceAlarmGroup("GRP_" + device, device);
		initHardAlarms(device);
		ServiceAlarmGroup grpAudio = new ServiceAlarmGroup("GRP_AUDIO", "Audio");
		rootAlarm.addAlarmGroup(grpAudio);
		for (int i = 0; i < 8; i++)
			grpAudio.addLeafAlarm(alarms[i]);
		initAesPresAlarms(grpAudio);
	}

	/** The classes the base ships to the clients: none in this stand-in. */
	protected Class<?>[] getSpecificCodebaseClasses() {
		return new Class<?>[0];
	}

	/*******************************************************************************/
	// GenericParamClassOwner: the parameter classes (mixer, video metadata)
	/*******************************************************************************/
	public Object setGenericParam(GenericParamInterface source, Object parameterKey, Object val, Map exMap) {
		exMap.put(parameterKey, val);
		return val;
	}

	public Object getGenericParam(GenericParamInterface source, Object parameterKey) {
		return parameters.get(parameterKey);
	}

	public void changeParameterI(Map exMap, String key, boolean isActive, String name) {
		MTParameter p = (MTParameter) parameters.get(key);
		if (p == null)
			return;
		if (p.getValue() instanceof MTChoiceInfo) {
			MTChoiceInfo info = (MTChoiceInfo) p.getValue();
			info.isActive = isActive;
			if (name != null)
				info.name = name;
		}
		exMap.put(key, p);
	}

	public void setCardCommand(GenericParamInterface source, int opcode, byte[] msg, String key, boolean isGet) {
		setCommand(opcode, msg, key, isGet);
	}

	public Map getParameters() {
		return parameters;
	}

	/** Sends the parameters in map to the clients, with the insertion warning checked again first. */
	public void notifyParameters(Map map) {
		Map exMap = new LinkedHashMap(map);
		checkConflictMessage(exMap);
		publish(exMap);
	}
}
