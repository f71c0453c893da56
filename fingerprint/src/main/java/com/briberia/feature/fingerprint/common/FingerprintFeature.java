/*
 * Connects a card's lipsync configuration and its fingerprint signature stream to clients and to a
 * SignatureServiceHandler. Card data arrives through configChanged, formatChanged, inputChanged
 * and processSignature, which update lastKnownState and the per-feed arrays, notify clients
 * through owner.sendToClients, and pass descriptors to sigHandler. Client requests arrive through
 * setParameter and getParameter. Setters change a clone of lastKnownState, have the
 * version-selected worker encode a full set-config message, and send it to the card;
 * lastKnownState itself changes only when configChanged parses a configuration. Channel lists for
 * feeds not yet configured wait in activeChannelsQueue, and with simOutput the last feed mirrors
 * the active input.
 */
package com.briberia.feature.fingerprint.common;

import com.briberia.densite.core.common.MTDensiteInitData;
import com.briberia.feature.api.ServiceFeature;
import com.briberia.feature.api.ServiceFeaturesContainer;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.icontrol.service.SignatureCommand;
import com.briberia.icontrol.service.cardcontrol.DensiteByteParser;
import com.briberia.icontrol.service.cardcontrol.ServiceConstants;
import com.briberia.module.api.GenericParamInterface;
import com.briberia.module.signature.SignatureServiceHandler;
import com.briberia.module.signature.interfaces.SignatureServiceHandlerOwner;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class FingerprintFeature extends ServiceFeature implements SignatureServiceHandlerOwner
{
	/**
	 * Settings read once by the FingerprintFeature constructor. The counts start at -1 as "unset".
	 * The constructor rejects a feedsCount below 1. A publishableFeedsCount of -1, or customFeeds
	 * left false, makes the constructor write feedsCount into publishableFeedsCount.
	 */
	public static class Configuration
	{
		private String cardNameConfig;
		private String cardToken;
		private boolean customFeeds = false;
		private int versionConfig;
		private boolean simOutput;
		private int feedsCount = -1;
		private int publishableFeedsCount = -1;
		private int channelsPerFeed = -1;

		/**
		 * Used only by the deprecated FingerprintFeature constructors. customFeeds stays false, so
		 * default feed names are generated. initData is dereferenced, so it must not be null.
		 */
		private Configuration(int version, int feedsCount, int channelCount, MTDensiteInitData initData, boolean simOutput)
		{
			versionConfig = version;
			this.feedsCount = feedsCount;
			cardNameConfig = initData.cardName;
			cardToken = initData.token;
			this.simOutput = simOutput;
			channelsPerFeed = channelCount;
		}

		public Configuration()
		{

		}

		public void setCardName(String cardNameConfig)
		{
			this.cardNameConfig = cardNameConfig;
		}

		public void setCustomFeeds(boolean customFeedNames)
		{
			this.customFeeds = customFeedNames;
		}

		public void setVersion(int versionConfig)
		{
			this.versionConfig = versionConfig;
		}

		public void setSimOutput(boolean simOutput)
		{
			this.simOutput = simOutput;
		}

		public void setFeedsCount(int feedsCount)
		{
			this.feedsCount = feedsCount;
		}

		public void setChannelsPerFeed(int channelsPerFeed)
		{
			this.channelsPerFeed = channelsPerFeed;
		}

		public void setCardToken(String cardToken)
		{
			this.cardToken = cardToken;
		}

		public void setPublishableFeedsCount(int publishableFeedsCount)
		{
			this.publishableFeedsCount = publishableFeedsCount;
		}
	}

	/**
	 * Snapshot of the state the card reports: the enable bit, one zone per feed, audio channel
	 * flags and a video flag. Each audio row has channelsPerFeed - 1 entries because caller
	 * channel lists reserve slot 0 for video; for example, channelsPerFeed 17 gives 16 audio
	 * flags, matching the two 8-bit masks in card messages.
	 */
	private static class Data implements Cloneable
	{
		private ZoneInfo[] zones;
		private boolean[][] activeAudioChannels;
		private boolean[] activeVideoChannels;
		private boolean enabled;

		public Data(boolean enabled, int feedsCount, int channelsPerFeed)
		{
			this.enabled = enabled;
			this.zones = new ZoneInfo[feedsCount];
			this.activeAudioChannels = new boolean[feedsCount][channelsPerFeed - 1];
			this.activeVideoChannels = new boolean[feedsCount];
		}

		/**
		 * Deep-copies every array so setters can edit the copy without touching lastKnownState.
		 * Reading activeAudioChannels[0] needs at least one feed, which the constructor
		 * guarantees. Data implements Cloneable, so the catch branch and its null return are not
		 * expected to run.
		 */
		@Override
		protected synchronized Object clone()
		{
			try
			{
				Data clon = (Data) super.clone();

				clon.zones = new ZoneInfo[this.zones.length];
				clon.activeAudioChannels = new boolean[this.activeAudioChannels.length][this.activeAudioChannels[0].length];

				for (int pos = 0; pos < zones.length; pos++)
				{
					if (this.zones[pos] != null) clon.zones[pos] = (ZoneInfo)this.zones[pos].clone();
					if (this.activeAudioChannels[pos] != null) System.arraycopy(this.activeAudioChannels[pos], 0, clon.activeAudioChannels[pos], 0, this.activeAudioChannels[pos].length);
				}

				clon.activeVideoChannels = new boolean[this.activeVideoChannels.length];
				System.arraycopy(this.activeVideoChannels, 0, clon.activeVideoChannels, 0, this.activeVideoChannels.length);
				return clon;
			}
			catch (CloneNotSupportedException exc)
			{
				log.error("[clone]", exc);
			}

			return null;
		}
	}

	/**
	 * Reports a flag read once, at class load, from the system property
	 * icontrol.fingerprint.uri.previousTo440; when it is set, generated feed names get the card
	 * name as a prefix.
	 */
	public static boolean isPre440FingerprintURIs()
	{
		return isPre440FingerprintURIs;
	}

	/**
	 * Keys into the opcodes map. The constructor passes their count to the superclass,
	 * verifyOpcodes requires each key to map to a 2-byte opcode, and the message builders copy
	 * those two bytes into msg[0] and msg[1].
	 */
	public enum NeededOpcodes
	{
		GET_LIPSYNC_CONFIG,
		SET_LIPSYNC_CONFIG,
		SET_LIPSYNC_WINDOW_DEFAULT
	}

	protected final static Logger log = Logger.getLogger(FingerprintFeature.class);
	/**
	 * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case.
	 */
	private static boolean isPre440FingerprintURIs = Boolean.getBoolean("icontrol.fingerprint.uri.previousTo440");

	/**
	 * Per-feed pending channel list (slot 0 video, then audio), stored while that feed is not yet
	 * configured; configChanged applies it and clears it.
	 */
	private final boolean[][] activeChannelsQueue;
	private SignatureServiceHandler sigHandler;
	private final Data lastKnownState;
	/**
	 * Last 8-bit sequence number per feed; -1, set by resetSignatureHandler, means the next packet
	 * starts a new sequence without a loss check.
	 */
	private final int[] sigSequenceNumber;
	/**
	 * Time in milliseconds given to the next signature packet of each feed; 0 means not started,
	 * and processSignature then seeds it from the clock.
	 */
	private final long[] timestamps;
	/**
	 * Duration in milliseconds of the last video block, derived from its byte length and the
	 * feed's format frequency.
	 */
	private final int[] lenMsecVideo;
	private final boolean[] feedConfigured;
	private final VideoFormat[] format;
	private FunctionalityImplementator worker;
	private int activeInput;
	/**
	 * True when the last channel list for the simulated output feed had an audio channel on;
	 * processSignature checks it before forwarding signatures to that feed.
	 */
	private boolean outputActive;
	private final byte[][] lastThumbnail;
	/**
	 * Sequence numbers come from one unsigned byte, so they wrap from 255 to 0.
	 */
	private static final int SEQ_NUM_MAX = 256;
	private static final int MAX_VERSION = 1;
	/**
	 * Matches IDs built as dLipsync<feed>Aud<channel>RemoteE, with group 2 the 1-based feed and
	 * group 4 the 1-based channel; for example, "dLipsync2Aud5RemoteE" becomes feed 1 and channel
	 * 4 in setParameter. The tokens contain no regex metacharacters, so they match literally.
	 */
	private static final Pattern channelsPattern = Pattern.compile("(" + ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[0] + ")(\\d+)(" + ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[1] + ")(\\d+)(" + ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[2] + ")");
	private final Configuration config;

	/**
	 * Version-specific message codec; the constructor picks the implementation from the version,
	 * and every config message that is parsed or built goes through it.
	 */
	public interface FunctionalityImplementator
	{
		void processAudioChannelsInfo(int input, byte[] message);

		void processZones(int input, byte[] message);

		byte[] createSetConfigMessage(int input, Data newState);

		byte[] createResetWindowMessage(int input);

		byte[] createGetConfigMessage(int input);
	}

	/**
	 * Version 1 layout. An incoming config message has flags in byte 0 (bit 7 enabled, bit 4
	 * input, bit 0 video), audio channels 9-16 in byte 1, channels 1-8 in byte 2, and four 2-byte
	 * zone values in bytes 3-10. Outgoing messages add a 2-byte opcode prefix.
	 */
	private class SingleModeFunctionality implements FunctionalityImplementator
	{
		/**
		 * Walks the 16 audio bits and notifies clients only about channels whose value differs
		 * from lastKnownState, updating each one as it goes. For example, message[2] = 0x05 on
		 * input 0 turns on indices 0 and 2 and publishes "dLipsync1Aud1RemoteE" and
		 * "dLipsync1Aud3RemoteE". This needs rows at least 16 wide, that is channelsPerFeed of 17
		 * or more.
		 */
		public void processAudioChannelsInfo(int input, byte[] message)
		{
			boolean tmpVal;

			for (int pos = 0; pos < 8; pos++)
			{
				tmpVal = ((message[2] >> pos) & 1) == 1;

				if (lastKnownState.activeAudioChannels[input][pos] != tmpVal)
				{
					lastKnownState.activeAudioChannels[input][pos] = tmpVal;
					String paramID = ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[0] + (input + 1) + ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[1] + (pos + 1) + ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[2];
					owner.sendToClients(paramID, new MTParameter(tmpVal));
				}

				tmpVal = ((message[1] >> pos) & 1) == 1;

				if (lastKnownState.activeAudioChannels[input][pos + 8] != tmpVal)
				{
					lastKnownState.activeAudioChannels[input][pos + 8] = tmpVal;
					String paramID = ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[0] + (input + 1) + ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[1] + (pos + 9) + ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[2];
					owner.sendToClients(paramID, new MTParameter(tmpVal));
				}
			}
		}

		/**
		 * Always replaces and publishes the zone for this input. With simOutput, the active
		 * input's zone is also published under ZONE + feedsCount, the 1-based ID of the last,
		 * simulated output, feed.
		 */
		public void processZones(int input, byte[] message)
		{
			lastKnownState.zones[input] = new ZoneInfo(DensiteByteParser.twoBytesToInt(message[3], message[4]),
					DensiteByteParser.twoBytesToInt(message[5], message[6]), DensiteByteParser.twoBytesToInt(message[7], message[8]),
					DensiteByteParser.twoBytesToInt(message[9], message[10]));
			owner.sendToClients(ParamIDs.ZONE + (input + 1), new MTParameter(lastKnownState.zones[input], 1, true, 1));

			if (config.simOutput && input == activeInput) owner.sendToClients(ParamIDs.ZONE + config.feedsCount, new MTParameter(lastKnownState.zones[input], 1, true, 1));
		}

		/**
		 * Encodes the whole configuration of one input from newState, so any single change resends
		 * every field. Byte 2 holds enabled (bit 7), input (bit 4) and video (bit 0); bytes 3 and
		 * 4 hold the audio masks; bytes 5-12 hold start pixel, stop pixel, start line and stop
		 * line. newState.zones[input] is dereferenced, so a zone must already be known for that
		 * input.
		 */
		public byte[] createSetConfigMessage(int input, Data newState)
		{
			byte[] msg = new byte[13];
			byte[] opcode = opcodes.get(NeededOpcodes.SET_LIPSYNC_CONFIG);

			msg[0] = opcode[0];
			msg[1] = opcode[1];
			msg[2] = (byte) ((newState.enabled ? 1 : 0) << 7);
			// The input goes into bit 4, the same bit configChanged reads back as inputSelector.
			msg[2] = DensiteByteParser.insertBitInByte(msg[2], input, 4);
			msg[2] = DensiteByteParser.insertBitInByte(msg[2], newState.activeVideoChannels[input] ? 1 : 0, 0);

			boolean somethingOn = false;

			// Index pos sets bit pos of byte 4, and index pos + 8 sets bit pos of byte 3,
			// mirroring processAudioChannelsInfo; somethingOn records whether any audio channel is
			// on.
			for (int pos = 0; pos < 8; pos++)
			{
				int bitValue = -1;

				if (newState.activeAudioChannels[input][pos])
				{
					bitValue = 1;
					somethingOn = true;
				}
				else
				{
					bitValue = 0;
				}

				msg[4] = DensiteByteParser.insertBitInByte(msg[4], bitValue, pos);

				if (newState.activeAudioChannels[input][pos + 8])
				{
					bitValue = 1;
					somethingOn = true;
				}
				else
				{
					bitValue = 0;
				}

				msg[3] = DensiteByteParser.insertBitInByte(msg[3], bitValue, pos);
			}

			// an audio channel on turns the video bit on; with no audio on, the video state stays
			msg[2] = DensiteByteParser.insertBitInByte(msg[2], (somethingOn || newState.activeVideoChannels[input]) ? 1 : 0, 0);
			byte[] tmp = DensiteByteParser.set2BytesVal(newState.zones[input].getStartPixel());
			msg[5] = tmp[0];
			msg[6] = tmp[1];
			tmp = DensiteByteParser.set2BytesVal(newState.zones[input].getStopPixel());
			msg[7] = tmp[0];
			msg[8] = tmp[1];
			tmp = DensiteByteParser.set2BytesVal(newState.zones[input].getStartLine());
			msg[9] = tmp[0];
			msg[10] = tmp[1];
			tmp = DensiteByteParser.set2BytesVal(newState.zones[input].getStopLine());
			msg[11] = tmp[0];
			msg[12] = tmp[1];

			return msg;
		}

		/**
		 * Three bytes: the opcode, then only the low bit of the input, so input 1 gives 0x01 and
		 * input 2 would give 0x00. createGetConfigMessage below uses the same layout.
		 */
		public byte[] createResetWindowMessage(int input)
		{
			byte[] msg = new byte[3];
			byte[] opcode = opcodes.get(NeededOpcodes.SET_LIPSYNC_WINDOW_DEFAULT);
			msg[0] = opcode[0];
			msg[1] = opcode[1];
			msg[2] = (byte) (input & 1);
			return msg;
		}

		public byte[] createGetConfigMessage(int input)
		{
			byte[] msg = new byte[3];
			byte[] opcode = opcodes.get(NeededOpcodes.GET_LIPSYNC_CONFIG);
			msg[0] = opcode[0];
			msg[1] = opcode[1];
			msg[2] = (byte) (input & 1);
			return msg;
		}
	}

	/**
	 * Publishes a name under FEED_NAME plus the 1-based feed, for example "dLipsyncFeedName1" for
	 * feed 0, but only when customFeeds is set. An unset channelsPerFeed throws even when nothing
	 * would be published.
	 */
	private void setFeedInfo(int feed, String newName)
	{
		if (config.channelsPerFeed < 0)
		{
			throw new IllegalStateException();
		}

		if (config.customFeeds)
		{
			owner.sendToClients(ParamIDs.FEED_NAME + (feed + 1), new MTParameter(newName));
		}
	}

	/**
	 * Wraps the positional arguments in a Configuration and delegates to the main constructor.
	 */
	@Deprecated
	public FingerprintFeature(int version, int feedsCount, int channelCount, MTDensiteInitData initData, ServiceFeaturesContainer owner, Map<String, MTParameter> exchangeMap, boolean simOutput)
	{
		this(owner, new Configuration(version, feedsCount, channelCount, initData, simOutput));
	}

	/**
	 * Same as the constructor above, with simOutput false.
	 */
	@Deprecated
	public FingerprintFeature(int version, int inputCount, int channelCount, MTDensiteInitData initData, ServiceFeaturesContainer owner, Map<String, MTParameter> exchangeMap)
	{
		this(version, inputCount, channelCount, initData, owner, exchangeMap, false);
	}

	/**
	 * The superclass sets version, which must be 1..MAX_VERSION, so the switch below always takes
	 * case 1 and worker is always set. All per-feed arrays get feedsCount entries. Data allocates
	 * channelsPerFeed - 1 flags per feed, so channelsPerFeed must be at least 1 here. The default
	 * branch writes publishableFeedsCount back into the passed Configuration.
	 */
	public FingerprintFeature(ServiceFeaturesContainer owner, Configuration config)
	{
		super(config.versionConfig, owner, config.cardNameConfig, config.cardToken, NeededOpcodes.values().length);
		this.config = config;

		if (version < 1 || version > MAX_VERSION) throw new IllegalArgumentException("Requested version: " + version + " Valid versions: 1-" + MAX_VERSION);

		if (config.feedsCount < 1) throw new IllegalArgumentException("At least 1 input is necessary");

		activeChannelsQueue = new boolean[config.feedsCount][];
		sigSequenceNumber = new int[config.feedsCount];
		lenMsecVideo = new int[config.feedsCount];
		timestamps = new long[config.feedsCount];
		format = new VideoFormat[config.feedsCount];
		feedConfigured = new boolean[config.feedsCount];
		lastThumbnail = new byte[config.feedsCount][];
		lastKnownState = new Data(false, config.feedsCount, config.channelsPerFeed);

		if (config.publishableFeedsCount != -1 && config.customFeeds)
			sigHandler = new SignatureServiceHandler(this, config.cardToken, config.cardNameConfig, config.publishableFeedsCount);
		else
		{
			config.publishableFeedsCount = config.feedsCount;
			sigHandler = new SignatureServiceHandler(this, config.cardToken, config.cardNameConfig, config.publishableFeedsCount);
			String[] feedsNames = new String[config.publishableFeedsCount];

			for (int pos = 0; pos < config.publishableFeedsCount; pos++)
			{
				// Only the last position becomes the output name when simOutput is set; for
				// example, 3 feeds give Input1, Input2, Output, or CARD_Input1, CARD_Input2,
				// CARD_Output with the pre-440 flag.
				if (pos >= config.publishableFeedsCount - 1 && config.simOutput)
				{
					if (isPre440FingerprintURIs)
					{
						feedsNames[pos] = config.cardNameConfig + "_Output";
					}
					else
					{
						feedsNames[pos] = "Output";
					}
				}
				else
				{
					if (isPre440FingerprintURIs)
					{
						feedsNames[pos] = config.cardNameConfig + "_Input" + (pos + 1);
					}
					else
					{
						feedsNames[pos] = "Input" + (pos + 1);
					}
				}
			}

			// Must run after sigHandler is created, because setAnalyzerFeedInfo throws while it is
			// null.
			setAnalyzerFeedInfo(feedsNames);
		}

		switch (version)
		{
			case 1:
				worker = new SingleModeFunctionality();
				break;

			default:
				break;
		}
	}

	/**
	 * Parses an 11-byte configuration. The enable bit goes first, because a change there resets
	 * every feed's signature state. Then the video flag, audio mask and zone of the selected input
	 * are stored, the feed is marked configured, and any queued channel list is sent.
	 * inputSelector is a single bit, so only feeds 0 and 1 are configured here. The method returns
	 * true for every message it accepts.
	 */
	public boolean configChanged(byte[] message)
	{
		if (message.length != 11) throw new IllegalArgumentException("Unknown message format");

		boolean tmpEnabled = ((message[0] >> 7) & 1) == 1;
		activated(tmpEnabled);

		final int inputSelector = (message[0] >> 4) & 1;
		lastKnownState.activeVideoChannels[inputSelector] = (message[0] & 1) == 1;
		worker.processAudioChannelsInfo(inputSelector, message);
		worker.processZones(inputSelector, message);
		feedConfigured[inputSelector] = true;

		// The queued list is encoded against the state just parsed, then cleared so it is sent
		// only once.
		if (activeChannelsQueue[inputSelector] != null)
		{
			setAllChannelsState(inputSelector, activeChannelsQueue[inputSelector]);
			activeChannelsQueue[inputSelector] = null;
		}

		log.debug("[configChanged] New lipsync configuration received for feed " + inputSelector + ": " + Arrays.toString(message));
		return true;
	}

	public void formatChanged(int feed, int newFormat)
	{
		formatChanged(feed, feed, newFormat);
	}

	/**
	 * Ignores negative feeds or formats, with a log line. Otherwise it stores the format, which
	 * processSignature needs for its frequency, and publishes it under the panel feed's 1-based
	 * ID. With simOutput and the active input, it repeats for the last feed. Feeds at or above
	 * publishableFeedsCount stop before the handler; the others get a sequence reset and the new
	 * format on each channel's descriptor.
	 */
	public void formatChanged(int serviceFeed, int panelFeed, int newFormat)
	{
		if (serviceFeed < 0 || panelFeed < 0)
		{
			log.info("[formatChanged] Negative feed: " + serviceFeed + ", " + panelFeed);
			return;
		}

		if (newFormat < 0)
		{
			log.warn("[formatChanged] Unknown format " + newFormat + " for input " + (serviceFeed + 1));
			return;
		}

		format[serviceFeed] = new VideoFormat(serviceFeed, newFormat);
		owner.sendToClients(ParamIDs.VIDEO_FORMAT_INPUT + (panelFeed + 1), ServiceConstants.IntegerParams[newFormat]);

		if (config.simOutput)
		{
			if (serviceFeed == activeInput)
			{
				// The two-argument form uses the last feed as both the service and the panel
				// index.
				formatChanged(config.feedsCount - 1, newFormat);
			}
		}

		if (serviceFeed >= config.publishableFeedsCount) return;

		resetSignatureHandler(serviceFeed, "Format Change");

		if (sigHandler != null)
		{
			for (int channel = 0; channel < config.channelsPerFeed; channel++)
			{
				sigHandler.setDescriptorFormat(serviceFeed, channel, newFormat);
			}
		}
	}

	/**
	 * The active input changes even when its format is unknown. With simOutput and a known format,
	 * the output feed takes the new input's format and zone.
	 */
	public void inputChanged(int newInput)
	{
		activeInput = newInput;

		if (format[newInput] == null)
		{
			log.warn("[inputChanged] Input changed but we don't know the format of the new input");
		}
		else
		{
			if (config.simOutput)
			{
				formatChanged(config.feedsCount - 1, format[newInput].getID());
				owner.sendToClients(ParamIDs.ZONE + config.feedsCount, new MTParameter(lastKnownState.zones[newInput], 1, true, 1));
			}
		}
	}

	/**
	 * Packet layout: byte 2 bit 0 is the input, byte 3 is the sequence number, and from byte 4
	 * come blocks of a channel byte, a 2-byte length and that many data bytes. A negative channel
	 * byte is video (slot 0); a value n is slot n + 1.
	 */
	public void processSignature(byte[] message)
	{
		boolean packetError = false;
		int input = message[2] & 1;
		int seqNum = (message[3] & 0xff);

		if (sigSequenceNumber[input] == -1)
		{
			sigSequenceNumber[input] = seqNum;
		}
		else
		{
			// Gap example: the last number is 254 and 1 arrives, so (256 + 1 - 254) % 256 = 3,
			// less the current packet gives 2 lost, and the timestamp moves forward by two video
			// lengths.
			if (((sigSequenceNumber[input] + 1) % SEQ_NUM_MAX) != seqNum)
			{
				log
					.warn("\n\n****************** Signature Packet Lost in feed " + input + " at sequence " + seqNum + " Supposed " + (sigSequenceNumber[input] + 1) % SEQ_NUM_MAX);
				sigHandler.packetLost(input);
				int numberOfLostPackets = (SEQ_NUM_MAX + seqNum - sigSequenceNumber[input]) % SEQ_NUM_MAX;
				numberOfLostPackets--; //-1 because the current one will be processed
				timestamps[input] = timestamps[input] + (lenMsecVideo[input] * numberOfLostPackets);
			}

			sigSequenceNumber[input] = seqNum;
		}

		// The first packet after a reset is based on the clock; later packets advance from this
		// base by lenMsecVideo instead of reading the clock again.
		if (timestamps[input] == 0) timestamps[input] = System.currentTimeMillis() - 667;

		int tmpChannels[] = new int[config.channelsPerFeed];
		Arrays.fill(tmpChannels, -1);
		byte[][] tmpData = new byte[config.channelsPerFeed][];
		long[] tmpTimestamps = new long[config.channelsPerFeed];
		int ch;
		int len;
		byte[] data;
		int count = 0;
		int msgIndex = 4;

		while (msgIndex < message.length && !packetError)
		{
			ch = message[msgIndex++];

			if (ch >= 0)
			{
				ch += 1;
			}
			else
			{
				ch = 0;
			}

			// A slot beyond channelsPerFeed - 1, or fewer than two bytes left for the length,
			// drops the whole packet.
			if (ch >= config.channelsPerFeed || msgIndex + 2 > message.length)
			{
				packetError = true;
				break;
			}

			len = DensiteByteParser.twoBytesToInt(message[msgIndex++], message[msgIndex++]);

			data = new byte[len];

			if (safeArrayCopy(message, msgIndex, data, len))
			{
				msgIndex += len;

				if (ch == 0)
				{
					// Video block length in milliseconds, for example 60 bytes at frequency 30
					// give 2000. format[input] is dereferenced, so a formatChanged for that input
					// must come first.
					lenMsecVideo[input] = (int) (len * 1000.0 / format[input].getFrequency());
				}
			}
			else
			{
				packetError = true;
			}

			if (!packetError)
			{
				tmpChannels[ch] = ch;
				tmpData[ch] = data;
				tmpTimestamps[ch] = timestamps[input];
				count++;
			}
		}

		// A malformed packet is reported as lost, and the timestamp still advances one video
		// length so that following packets keep their spacing.
		if (packetError)
		{
			sigHandler.packetLost(input);
			timestamps[input] += lenMsecVideo[input];
			return;
		}

		final int channelsInUse[] = new int[count];
		final byte[][] channelsData = new byte[count][];
		final long[] channelsTimestamps = new long[count];

		count = 0;

		// Copies filled slots into arrays of size count in ascending channel order. It scans fixed
		// slots 0-16, so channelsPerFeed must be at least 17.
		for (int i = 0; i < 17; i++)
		{
			if (tmpChannels[i] != -1)
			{
				channelsInUse[count] = tmpChannels[i];
				channelsData[count] = tmpData[i];
				channelsTimestamps[count] = tmpTimestamps[i];
				count++;
			}
		}

		if (log.isDebugEnabled())
		{
			log.debug("Signature Received. Input " + input + " : " + timestamps[input] + " seq #: " + seqNum);
			log.debug("=================NEW==============");
			log.debug("channels: " + Arrays.toString(channelsInUse));
			log.debug("data: " + Arrays.deepToString(channelsData));
			log.debug("timestamps: " + Arrays.toString(channelsTimestamps) + "sigSeqNumber: " + sigSequenceNumber[input]);
			log.debug("=================NEW END==============");
		}

		// Every channel timestamp equals timestamps[input], because they were copied before the
		// advance below.
		sigHandler.setDescriptorData(input, channelsInUse, channelsData, timestamps[input], channelsTimestamps, sigSequenceNumber[input]);

		// The same descriptors are repeated under the last feed only when this packet comes from
		// the active input, the output feed has a queued channel list, and outputActive is set.
		if (config.simOutput)
		{
			if (input == activeInput)
			{
				if (activeChannelsQueue[config.feedsCount - 1] != null && outputActive)
				{
					if (log.isDebugEnabled()) log.debug("[processSignature] Send signature from input " + activeInput + " as output signature");
					sigHandler.setDescriptorData(config.feedsCount - 1, channelsInUse, channelsData, timestamps[input], channelsTimestamps, sigSequenceNumber[input]);
				}
			}
		}

		timestamps[input] += lenMsecVideo[input];
	}

	/**
	 * Checks the full feed range, although the message itself encodes only the input's low bit.
	 */
	private void resetWindow(int input)
	{
		if (input < 0 || input >= config.feedsCount)
		{
			throw new IllegalArgumentException("Invalid input index. Valid range is [0 - " + (config.feedsCount - 1) + "]");
		}

		owner.sendMessageToCard(ParamIDs.DEFAULT_WINDOW, false, worker.createResetWindowMessage(input));
	}

	/**
	 * Each name goes through setFeedInfo, which publishes it only when customFeeds is set.
	 */
	public void setFeedNames(String[] newNames)
	{
		if (newNames == null)
		{
			throw new IllegalArgumentException("No names provided");
		}

		for (int pos = 0; pos < newNames.length; pos++)
		{
			setFeedInfo(pos, newNames[pos]);
		}
	}

	/**
	 * Requires exactly publishableFeedsCount labels and a live sigHandler, then passes each label
	 * with channelsPerFeed to the handler; after clean() it always throws.
	 */
	public void setAnalyzerFeedInfo(String[] newLabels)
	{
		if (newLabels.length != config.publishableFeedsCount)
		{
			throw new IllegalArgumentException("Invalid number of labels; there are " + config.feedsCount + " feeds but " + newLabels.length + " labels");
		}

		if (sigHandler == null)
		{
			throw new IllegalStateException("Feeds can't be renamed before the module has been initialized");
		}

		for (int feed = 0; feed < config.publishableFeedsCount; feed++)
		{
			sigHandler.setFeedInfo(feed, newLabels[feed], config.channelsPerFeed);
		}
	}

	/**
	 * Releases the handler. Afterwards the reset methods do nothing and setAnalyzerFeedInfo
	 * throws.
	 */
	public void clean()
	{
		if (sigHandler != null)
		{
			sigHandler.cleanUp();
			sigHandler = null;
		}
	}

	/**
	 * Acts only when the enable bit changes: it stores the bit, publishes MODE as IntegerParams[0]
	 * or [1], and resets every feed. A repeated enable bit from configChanged therefore does
	 * nothing.
	 */
	public void activated(boolean enable)
	{
		if (enable != lastKnownState.enabled)
		{
			lastKnownState.enabled = enable;
			int tmp = 0;

			if (enable) tmp = 1;

			owner.sendToClients(ParamIDs.MODE, ServiceConstants.IntegerParams[tmp]);
			resetSignatureHandlers("Configuration from card changed Enable bit");
		}
	}

	public void resetSignatureHandlers(String reason)
	{
		if (sigHandler == null) return;

		for (int count = 0; count < config.feedsCount; count++)
		{
			resetSignatureHandler(count, reason);
		}
	}

	public void resetSignatureHandler(int feed)
	{
		resetSignatureHandler(feed, "No reason provided");
	}

	/**
	 * A started feed (nonzero timestamp) notifies subscribers of channels 0-15 and goes back to 0,
	 * so its next packet seeds a fresh clock. The sequence is always set to -1, so the next number
	 * is accepted without a loss check. Negative feeds are ignored.
	 */
	public void resetSignatureHandler(int feed, String reason)
	{
		if (sigHandler != null)
		{
			if (feed < 0) return;

			if (timestamps[feed] != 0)
			{
				for (int i = 0; i < 16; i++)
				{
					sigHandler.notifySubscriberReset(feed, i);
				}

				timestamps[feed] = 0;
			}

			sigSequenceNumber[feed] = -1;
			log.info("[resetSignatureHandler] Resetting input:" + feed + " - Reason: " + reason);
		}
	}

	/**
	 * Slot 0 of the list is video and the rest are audio. A feed's list is applied at once if the
	 * feed is configured; otherwise it replaces any queued list. For the simulated output feed, an
	 * audio channel that is on also merges the list into the active input with ORArrays, and the
	 * output feed then goes through the same apply-or-queue step.
	 */
	public void setActiveChannels(int feed, boolean[] listOfActiveChannels)
	{
		if (config.simOutput)
		{
			if (feed == config.feedsCount - 1)
			{
				outputActive = false;

				for (int pos = 1; pos < listOfActiveChannels.length; pos++) // Video channel is pos 0 and we don't care about it
				{
					if (listOfActiveChannels[pos]) //If any channel is on we send the simulated output reset info to the card
					{
						outputActive = true;
						break;
					}
				}

				if (outputActive)
				{
					boolean[] ORedArray = null;

					if (activeInput >= 0)
					{
						if (feedConfigured[activeInput])
						{
							boolean[] currentCombined = new boolean[config.channelsPerFeed];
							// Rebuilds the card state in list layout: video in slot 0, audio
							// shifted up by one.
							System.arraycopy(lastKnownState.activeAudioChannels[activeInput], 0, currentCombined, 1, config.channelsPerFeed - 1);
							currentCombined[0] = lastKnownState.activeVideoChannels[activeInput];
							ORedArray = ORArrays(listOfActiveChannels, currentCombined);
							setAllChannelsState(activeInput, ORedArray);
						}
						else
						{
							ORedArray = ORArrays(listOfActiveChannels, activeChannelsQueue[activeInput]);
							activeChannelsQueue[activeInput] = ORedArray;
						}

						log.info("[setActiveChannels] indirectly change feed " + (activeInput + 1) + " because of output feed to : " + Arrays.toString(ORedArray));
					}
				}
			}
		}

		log.info("[setActiveChannels] for feed " + feed + ": " + Arrays.toString(listOfActiveChannels));

		if (feedConfigured[feed])
		{
			setAllChannelsState(feed, listOfActiveChannels);
		}
		else
		{
			activeChannelsQueue[feed] = listOfActiveChannels;
		}
	}

	/**
	 * Sends a full config with the new zone under ZONE plus the 1-based input; lastKnownState
	 * keeps the old zone until configChanged parses one.
	 */
	private void setZone(int input, ZoneInfo newZone)
	{
		Data newState = (Data) lastKnownState.clone();
		newState.zones[input] = newZone;
		byte[] msg = worker.createSetConfigMessage(input, newState);
		owner.sendMessageToCard(ParamIDs.ZONE + (input + 1), false, msg);
	}

	/**
	 * value 1 enables and any other value disables. The message is built for input 0, so feed 0's
	 * channels and zone are resent with the new bit.
	 */
	private void activate(int value)
	{
		Data newState = (Data) lastKnownState.clone();
		newState.enabled = (value == 1);
		log.debug("[activate] set module activation to " + newState.enabled);
		byte[] msg = worker.createSetConfigMessage(0, newState);

		if (msg != null) owner.sendMessageToCard(ParamIDs.MODE, false, msg);
	}

	/**
	 * channel is a 0-based audio index with no video slot; "dLipsync1Aud3RemoteE" sets index 2,
	 * which is bit 2 of byte 4. The card message is tagged with the feed's channel-1 ID whatever
	 * channel changed.
	 */
	private void setAudioChannelState(int feed, int channel, boolean val)
	{
		Data newState = (Data) lastKnownState.clone();
		newState.activeAudioChannels[feed][channel] = val;
		byte[] msg = worker.createSetConfigMessage(feed, newState);
		if (msg != null)
		{
			String paramID = ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[0] + (feed + 1) + ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[1] + "1" + ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[2];
			owner.sendMessageToCard(paramID, false, msg);
		}
	}

	/**
	 * Slot 0 goes to video and slots 1..n go to audio 0..n-1, so the list may hold at most
	 * channelsPerFeed entries.
	 */
	private void setAllChannelsState(int feed, boolean[] listOfActiveChannels)
	{
		Data newState = (Data) lastKnownState.clone();
		System.arraycopy(listOfActiveChannels, 1, newState.activeAudioChannels[feed], 0, listOfActiveChannels.length - 1);
		newState.activeVideoChannels[feed] = listOfActiveChannels[0];
		byte[] msg = worker.createSetConfigMessage(feed, newState);
		if (msg != null)
		{
			String paramID = ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[0] + (feed + 1) + ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[1] + "1" + ParamIDs.AUDIO_REMOTE_ENABLE_TOKENS[2];
			owner.sendMessageToCard(paramID, false, msg);
		}
	}

	/**
	 * One get-config request per feed, in feed order. Because only the input's low bit is encoded,
	 * feeds 0 and 2 would yield identical requests.
	 */
	public List<byte[]> getInitializationCommands()
	{
		List<byte[]> ret = new LinkedList<>();

		for (int pos = 0; pos < config.feedsCount; pos++)
		{
			ret.add(worker.createGetConfigMessage(pos));
		}

		return ret;
	}

	/**
	 * False as soon as any needed opcode is missing or is not exactly 2 bytes long.
	 */
	protected boolean verifyOpcodes()
	{
		for (FingerprintFeature.NeededOpcodes msg : FingerprintFeature.NeededOpcodes.values())
		{
			byte[] opcode = opcodes.get(msg);

			if (opcode == null || opcode.length != 2) return false;
		}

		return true;
	}

	/**
	 * Out-of-range feeds are ignored; the array reference is stored as given.
	 */
	public void setThumbnail(int feed, byte[] image)
	{
		if (feed >= 0 && feed < config.feedsCount) lastThumbnail[feed] = image;
	}

	@Override
	protected String getName()
	{
		return "Fingerprint";
	}

	/**
	 * Generic parameter, card command and parameter-map hooks have no behavior here: the getters
	 * return null and the others do nothing.
	 */
	@Override
	public Object setGenericParam(GenericParamInterface source, Object parameterKey, Object val, Map exMap)
	{
		return null;
	}

	@Override
	public Object getGenericParam(GenericParamInterface source, Object parameterKey)
	{
		return null;
	}

	@Override
	public void changeParameterI(Map exMap, String key, boolean isActive, String name)
	{

	}

	@Override
	public void setCardCommand(GenericParamInterface source, int opcode, byte[] msg, String key, boolean isGet)
	{

	}

	@Override
	public Map getParameters()
	{
		return null;
	}

	@Override
	public void notifyParameters(Map map)
	{

	}

	/**
	 * A SignatureCommand goes to sigHandler. "GET_THUMBNAIL" plus a 1-based feed returns that
	 * feed's last thumbnail, or null if none is stored; with simOutput the output feed is
	 * redirected, so "GET_THUMBNAIL3" with 3 feeds returns the active input's image. Any other key
	 * returns null.
	 */
	@Override
	public Object getParameter(Object paramID)
	{
		if (paramID instanceof SignatureCommand)
		{
			return sigHandler.processSignatureCommand((SignatureCommand) paramID);
		}
		else if (paramID instanceof String)
		{
			String stringParamID = (String) paramID;

			if (stringParamID.matches(ParamIDs.GET_THUMBNAIL + NUMBERS_REGEXP))
			{
				String residual = stringParamID.substring(ParamIDs.GET_THUMBNAIL.length());

				if (residual.length() > 0)
				{
					int input = Integer.parseInt(residual) - 1;

					if (config.simOutput)
					{
						if (input == config.feedsCount - 1) input = activeInput;
					}

					return lastThumbnail[input];
				}

				throw new IllegalArgumentException("Key " + stringParamID + " should have the 1-based input indicator appended");
			}
		}

		return null;
	}

	/**
	 * Alarms are ignored by both dispatchers.
	 */
	@Override
	public void dispatchServiceAlarm(ServiceAlarm2 alarm, int nativeValue, long timecode)
	{

	}

	@Override
	public void dispatchServiceAlarm(ServiceAlarm2 alarm, String text, long timecode)
	{

	}

	/**
	 * Keys are checked in order: DEFAULT_WINDOW with an Integer, MODE with an Integer, ZONE plus a
	 * number with a ZoneInfo, then the channel pattern with a Boolean. Handled keys return true; a
	 * value of the wrong type is logged and returns false, as does an unknown key.
	 */
	@Override
	public boolean setParameter(Object paramID, String type, Object val)
	{
		try
		{
			if (paramID instanceof String)
			{
				String stringParamID = (String) paramID;

				if (ParamIDs.DEFAULT_WINDOW.equals(stringParamID))
				{
					resetWindow((Integer) val);
					return true;
				}
				else if (ParamIDs.MODE.equals(stringParamID))
				{
					activate((Integer) val);
					return true;
				}
				else if (stringParamID.matches(ParamIDs.ZONE + NUMBERS_REGEXP))
				{
					String residual = stringParamID.substring(ParamIDs.ZONE.length());

					if (residual.length() > 0)
					{
						int input = Integer.parseInt(residual) - 1;
						setZone(input, (ZoneInfo) val);
						return true;
					}
					else
					{
						throw new IllegalArgumentException("Key " + stringParamID + " should have the 1-based input indicator appended");
					}
				}

				// find() accepts a channel ID anywhere inside the key.
				Matcher chanMatch = channelsPattern.matcher(stringParamID);

				if (chanMatch.find())
				{
					int feed = Integer.parseInt(chanMatch.group(2)) - 1;
					int channel = Integer.parseInt(chanMatch.group(4)) - 1;

					setAudioChannelState(feed, channel, (Boolean) val);
					return true;
				}
			}
		}
		catch (ClassCastException exc)
		{
			log.error("[setParameter] the value coming with " + paramID + " was of an invalid type: " + val.getClass().getName());
		}

		return false;
	}

	/**
	 * Client parameter keys; ZONE, VIDEO_FORMAT_INPUT, GET_THUMBNAIL and FEED_NAME get a 1-based
	 * feed number appended, and the audio tokens surround a feed and a channel number.
	 */
	public static final class ParamIDs
	{
		private ParamIDs()
		{

		}

		public final static String MODE = "dLipsyncMode";
		public final static String ZONE = "ZoneLipsync";
		public final static String DEFAULT_WINDOW = "dResetLipsyncWindow";
		public final static String[] AUDIO_REMOTE_ENABLE_TOKENS = new String[]{"dLipsync", "Aud", "RemoteE"};
		public final static String VIDEO_FORMAT_INPUT = "vFormatIn";
		public final static String GET_THUMBNAIL = "GET_THUMBNAIL";
		public final static String FEED_NAME = "dLipsyncFeedName";
	}
}
