/*
 * Turns loudness samples received from a card into per-program records for clients, and keeps the
 * card's loudness logging in step with the configured enable flag. processMessage dispatches by
 * opcode: the config message sets the enable flag, short-term window and meter unit; the control
 * message reports the card's logging state; the packet message carries samples. The enable flag
 * and the logging state share a check that may send a start or stop command back through the
 * service. Each sample in a packet runs through analyze, which reads markers and levels, updates
 * running maxima and a sliding window per program, then sends one record per program. Packets are
 * only analyzed after a config message has enabled monitoring.
 */
package com.briberia.feature.loudnesslogger;

import com.briberia.feature.api.ServiceFeaturesCommunicationHandler;
import com.briberia.feature.loudnesslogger.interfaces.LoudnessMonitoringConstants;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.cardcontrol.DensiteByteParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatWidthException;
import java.util.Map;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.log4j.Logger;

public class LoudnessMonitoring {

    private static final Logger log = Logger.getLogger(LoudnessMonitoring.class);
    /**
     * Number of programs; sizes every per-program array and bounds every per-program loop.
     */
    int maxPrograms;
    private int[] truePeakLinear;
    private int[] truePeakLinearMax;
    private double[] truePeakLogMax;
    private int[] momentaryLinear;
    private double[] momentaryLogMax;
    private int[] momentaryLinearMax;
    private int userMarker;
    private int gpiMarker;
    private int resetMarker;
    private int[] invalidAudioStatus;
    private int[] loudnessOnStatus;
    private ServiceFeaturesCommunicationHandler service;
    /**
     * Enable flag from the config message: INVALID until the first config arrives, then START or
     * STOP.
     */
    private int enableMonitoring;
    /**
     * Logging state last reported by the card in a control message; INVALID until the first one.
     */
    private int controlState;
    private byte[] programControls;
    int meterMode;
    int unit;
    private double[] shortTermMomentary;
    private int shortTermTimeWindow; // -1
    private Buffer[] shortTermBuffer;// calculated dynamically
    /**
     * Filler put into every short-term buffer slot on creation and on marker reset; also the
     * initial short-term value.
     */
    private static final int MOMENTARY_LOUDNESS_INVALID_VALUE = 6;
    /**
     * Raw true-peak reading that calculateTruePeakMaxValues skips, so it never enters the maximum.
     */
    private static final int TRUE_PEAK_INVALID_VALUE = 0x7FFF;
    /**
     * Buffer slots per unit of short-term window, and the rate handed to each MTParameter sent to
     * clients.
     */
    private static final int SAMPLE_RATE = 10;
    private static final int INVALID = -1;
    private static final int START = 1;
    private static final int STOP = 0;

    private int nrSamplesInMessage = 1;
    private int programSampleLength = 5;

    /**
     * Maps meter mode (the low three bits of config byte 0) to the unit sent in each record; modes
     * 6 and 7 have no entry and fall back to UNIT_LUFS.
     */
    private static final Map<Integer, Integer> DEFAULT_UNIT_MAP = new HashMap<Integer, Integer>() {
        {
            put(0, 1);
            put(1, 1);
            put(2, 0);
            put(3, 0);
            put(4, 0);
            put(5, 0);
        }
    };
    private Map<Integer, Integer> currentUnitMap= new HashMap<>();

    public LoudnessMonitoring(ServiceFeaturesCommunicationHandler service, int maxPrograms) {
        // Defaults to two samples per packet message.
        this(service, maxPrograms, 2);
    }

    public LoudnessMonitoring(ServiceFeaturesCommunicationHandler service, int maxPrograms, int nrSamplesInMessage) {
        this(service, maxPrograms, nrSamplesInMessage, DEFAULT_UNIT_MAP);
    }

    public LoudnessMonitoring(ServiceFeaturesCommunicationHandler service, int maxPrograms, int nrSamplesInMessage, Map<Integer, Integer> unitMap) {
        log.info("LoudnessMonitoring created");
        this.maxPrograms = maxPrograms;
        this.service = service;
        this.nrSamplesInMessage = nrSamplesInMessage;
        // The map is stored as given, not copied, so later changes by the caller affect unit
        // lookup.
        this.currentUnitMap = unitMap;
        init();
    }

    private void init() {
        truePeakLinear = new int[maxPrograms];
        // Integer.MIN_VALUE seeds the running maxima so the first real sample always replaces
        // them.
        Arrays.fill(truePeakLinear, Integer.MIN_VALUE);

        truePeakLinearMax = new int[maxPrograms];
        Arrays.fill(truePeakLinearMax, Integer.MIN_VALUE);

        truePeakLogMax = new double[maxPrograms];
        Arrays.fill(truePeakLogMax, Double.NEGATIVE_INFINITY);

        momentaryLinear = new int[maxPrograms];
        Arrays.fill(momentaryLinear, Integer.MIN_VALUE);

        momentaryLinearMax = new int[maxPrograms];
        Arrays.fill(momentaryLinearMax, Integer.MIN_VALUE);

        momentaryLogMax = new double[maxPrograms];
        Arrays.fill(momentaryLogMax, Double.NEGATIVE_INFINITY);

        invalidAudioStatus = new int[maxPrograms];
        Arrays.fill(invalidAudioStatus, Integer.MIN_VALUE);

        loudnessOnStatus = new int[maxPrograms];
        Arrays.fill(loudnessOnStatus, Integer.MIN_VALUE);

        // Buffers stay null until the first config message sets a window; monitoring can't be
        // enabled without that message, so packets never see a null buffer.
        shortTermBuffer = new Buffer[maxPrograms];

        shortTermMomentary = new double[maxPrograms];
        Arrays.fill(shortTermMomentary, MOMENTARY_LOUDNESS_INVALID_VALUE);

        enableMonitoring = INVALID;
        controlState = INVALID;
        shortTermTimeWindow = INVALID;

        programControls = new byte[maxPrograms];
    }

    public void cleanUp() {
        // After this, any path that reaches the service throws, and processMessage logs it and
        // returns false.
        service = null;
    }

    public boolean processMessage(int opcode, byte[] message) {
        try {
            switch (opcode) {
                case 305: {
                    return processLoudLogControl(message);
                }
                case 5897: {
                    return processLoudnessConfig(message);
                }
                case 319: {
                    return processLoudLogPacket(message);
                }
                default: {
                    return false;
                }

            }
        } catch (Exception exc) {
            // Any exception from a handler, including short messages that index out of bounds,
            // ends here and yields false; state changed before the failure is kept.
            log.error("[processMessage] Problem processing message. Opcode = 0x" + Integer.toHexString(opcode) + "; Message=" + Arrays.toString(message), exc);
        }

        return false;
    }

    private boolean processLoudLogControl(byte[] message) {
        if (message.length != 2) {
            // A wrong length throws, so processMessage returns false and controlState stays
            // unchanged.
            throw new IllegalFormatWidthException(message.length);
        }
        int channel = message[0] & 0xFF;
        int newState = message[1] & 0xFF;

        // The state check runs only on a change, so repeated identical reports send nothing.
        if (newState != controlState) {
            int oldState = controlState;
            controlState = newState;
            checkLoudnessLogState(oldState, controlState);
        }

        log.info("[processLoudLogControl] Received log control=" + controlState);
        return true;
    }

    private boolean processLoudnessConfig(byte[] message) {
        boolean windowChanged = false;
        // Bit 6 of byte 1; the byte is sign-extended before the shift, but masking with 1 still
        // isolates that bit.
        int _enable = message[1] >>> 6 & 0x01;
        if (_enable != enableMonitoring) {
            int oldVal = enableMonitoring;
            enableMonitoring = _enable;
            // enableMonitoring is already updated here, so the check's guard sees the new value.
            checkEnableMonitoring(oldVal, enableMonitoring);
        }

        int _shortTerm = message[1] & 0x0F;
        if (_shortTerm == 0) {
            // A zero window is treated as one, so buffers always hold at least SAMPLE_RATE slots;
            // window 3, for example, gives 30 slots.
            _shortTerm = 1;
        }
        if (_shortTerm != shortTermTimeWindow) {
            shortTermTimeWindow = _shortTerm;
            windowChanged = true;
        }
        if (windowChanged) {
            // Replacing the buffers drops all history; the new ones start filled with the invalid
            // value.
            createAllShortTermBuffers(maxPrograms, shortTermTimeWindow * SAMPLE_RATE, MOMENTARY_LOUDNESS_INVALID_VALUE);
        }


        // High nibble of byte 2 holds one bit per program, bit i for program i; programs past the
        // fourth always get 0.
        int programControl = message[2] >> 4 & 0x0F;
        for (int i = 0; i < maxPrograms; i++) {
            programControls[i] = (byte) ((programControl >> i) & 0x01);
        }

        meterMode = message[0] & 0x07;
        Integer mapUnit = currentUnitMap.get(meterMode);
        unit = mapUnit == null ? LoudnessMonitoringConstants.UNIT_LUFS : mapUnit;
        if (log.isDebugEnabled()) {
            log.debug("[processLoudnessConfig] enableMonitoring=" + enableMonitoring);
        }
        return true;
    }

    private void checkLoudnessLogState(int oldState, int newState) {
        // Nothing is sent until both the enable flag and the logging state are known.
        if (enableMonitoring == INVALID || controlState == INVALID) return;
        if (enableMonitoring == START) {
            // While monitoring is enabled, a report that the card stopped logging, coming from
            // started or unknown, makes it start again.
            if (newState == STOP) {
                if (oldState == START || oldState == INVALID) {
                    log.info("[checkLoudnessLogState] send to device SET START");
                    service.sendMessageToCard("dSetLoudLogControl", false, createSetControlMessage(START));
                }
            }

        }
    }

    /**
     * Sends STOP when monitoring is disabled while the card logs, and START when monitoring is
     * enabled while it is stopped; the previous flag must differ in the way shown, so a first
     * config that disables monitoring sends nothing.
     */
    private void checkEnableMonitoring(int oldState, int newState) {
        if (enableMonitoring == INVALID || controlState == INVALID) return;

        if (newState == STOP) {
            if (controlState == START) {
                if (oldState == START) {
                    log.info("[checkEnableMonitoring] send to device SET STOP");
                    service.sendMessageToCard("dSetLoudLogControl", false, createSetControlMessage(STOP));
                }
            }
        } else if (newState == START) {
            if (controlState == STOP) {
                if (oldState == STOP || oldState == INVALID) {
                    log.info("[checkEnableMonitoring] send to device SET START");
                    service.sendMessageToCard("dSetLoudLogControl", false, createSetControlMessage(START));
                }
            }
        }
    }

    private byte[] createSetControlMessage(int newState) {
        // Only the last byte varies, carrying START or STOP.
        return new byte[]{1, 0x32, 0, (byte) newState};
    }


    private boolean processLoudLogPacket(byte[] message) {

        // Returning false here drops the packet without analysis until a config message has set
        // the enable bit.
        if (enableMonitoring != START) {
            return false;
        }

        log.info("[processLoudLogPacket] Received binary packet");
        // The first 4 bytes are a header; the rest is split evenly into samples, e.g. 4 + 2 × 30
        // bytes gives two 30-byte samples, and any remainder bytes are ignored.
        int len = (message.length - 4) / nrSamplesInMessage;
        // One array is reused for each sample; analyze copies out everything it needs before the
        // next copy overwrites it.
        byte[] cleaned = new byte[len];

        for (int i = 0; i < nrSamplesInMessage; i++) {
            System.arraycopy(message, 4 + (len * i), cleaned, 0, len);
            analyze(cleaned);
        }
        return true;
    }


    private void analyze(byte[] data) {
        // Markers are read first so resetMarker is current before the max calculations and the
        // buffer reset happen before this sample is added.
        getSegmentMarkers(data);
        getTruePeakLoudness(data);
        getMomentaryLoudness(data);

        calculateMomentaryMaxValues();
        calculateTruePeakMaxValues();
        calculateAllShortTermValues();

        for (int i = 0; i < maxPrograms; i++) {
            packData(i);
        }


    }

    private void getSegmentMarkers(byte[] data) {
        // Each program's block takes programSampleLength bytes, and the marker word sits 4 bytes
        // past the last block, e.g. offset 24 for four programs.
        int offset = programSampleLength * maxPrograms + 4;
        int segmentMarker = DensiteByteParser.twoBytesToInt(data[offset + 1], data[offset]);
        int temp = segmentMarker & 1;
        if (userMarker != temp) {
            userMarker = temp;
        }
        temp = segmentMarker & 2;
        if (gpiMarker != temp) {
            gpiMarker = temp;
        }

        // Bit 0 is the user marker and bit 1 the GPI marker (value 2); either one sets
        // resetMarker.
        userMarker = segmentMarker & 1;
        gpiMarker = segmentMarker & 2;
        resetMarker = userMarker | gpiMarker;

        if (resetMarker > 0) {
            // A marker refills all buffers with the invalid value, so the short-term value
            // restarts from a flat window.
            resetAllShortTermBuffers(MOMENTARY_LOUDNESS_INVALID_VALUE);
        }
    }


    /**
     * Reads the status word two bytes after the marker word: bits 3–6 flag invalid audio and bits
     * 7–10 loudness on, for programs 0 to 3, so it needs maxPrograms of at least 4.
     */
    private void getStatuses(byte[] data) {
        int offset = programSampleLength * maxPrograms + 6;
        int status = DensiteByteParser.twoBytesToInt(data[offset + 1], data[offset]);

        invalidAudioStatus[0] = status & 0x08;
        invalidAudioStatus[1] = status & 0x10;
        invalidAudioStatus[2] = status & 0x20;
        invalidAudioStatus[3] = status & 0x40;

        loudnessOnStatus[0] = status & 0x80;
        loudnessOnStatus[1] = status & 0x100;
        loudnessOnStatus[2] = status & 0x200;
        loudnessOnStatus[3] = status & 0x400;
    }

    private void getTruePeakLoudness(byte[] data) {
        for (int i = 0; i < maxPrograms; i++) {
            int offset = programSampleLength * i;
            // True peak comes from bytes 1 and 2 of the program's block, the later byte passed
            // first.
            truePeakLinear[i] = DensiteByteParser.get2BytesVal(data[2 + offset], data[1 + offset]);
        }
    }

    private void getMomentaryLoudness(byte[] data) {
        for (int i = 0; i < maxPrograms; i++) {
            int offset = programSampleLength * i;
            // Momentary loudness comes from bytes 3 and 4 of the program's block.
            momentaryLinear[i] = DensiteByteParser.twoBytesToInt(data[4 + offset], data[3 + offset]);
        }
    }

    private void calculateMomentaryMaxValues() {
        for (int i = 0; i < maxPrograms; i++) {
            momentaryLinearMax[i] = getMax(momentaryLinearMax[i], momentaryLinear[i]);
            // The log maximum is recomputed from the linear maximum, so it is reset together with
            // it when a marker arrives.
            momentaryLogMax[i] = calculateMomentaryLog(momentaryLinearMax[i]);
        }
    }

    private void calculateTruePeakMaxValues() {
        for (int i = 0; i < maxPrograms; i++) {
            // An invalid peak leaves the maximum untouched, even when a marker has requested a
            // reset, so the previous maximum survives.
            if (truePeakLinear[i] != TRUE_PEAK_INVALID_VALUE) {
                truePeakLinearMax[i] = getMax(truePeakLinearMax[i], truePeakLinear[i]);
                truePeakLogMax[i] = calculateTruePeak(truePeakLinearMax[i]);
            }
        }
    }

    private double calculateMomentaryLog(int linearValue) {
        // Converts a linear level against full scale 65536: 65536 gives 0, 32768 about -6.02; 0
        // gives negative infinity.
        return 20 * Math.log10(linearValue / 65536.0);
    }

    private double calculateTruePeak(int linearValue) {
        // Only scales the raw value, e.g. -15 becomes -1.5; no logarithm is taken.
        return linearValue / 10.0;
    }

    private int getMax(int oldValue, int newValue) {
        // Any set marker makes the current sample the new maximum, discarding the old one.
        if (resetMarker != 0) {
            return newValue;
        }

        return Math.max(oldValue, newValue);
    }

    private Buffer createShortTermBuffer(int size, int resetValue) {
        // The circular buffer evicts its oldest entry on each add once full; the synchronized
        // wrapper guards individual calls only.
        Buffer buffer = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(size));
        // Prefilling makes the buffer full from the start, so the mean is always taken over the
        // whole window.
        for (int i = 0; i < size; i++) {
            buffer.add(resetValue);
        }
        return buffer;
    }

    private void createAllShortTermBuffers(int nrBuffers, int bufferSize, int resetValue) {
        for (int i = 0; i < nrBuffers; i++) {
            shortTermBuffer[i] = createShortTermBuffer(bufferSize, resetValue);
        }
    }

    private void resetShortTermBuffer(Buffer buffer, int resetValue) {
        if (buffer == null) return;
        int size = buffer.size();
        // Adding as many values as the buffer holds overwrites every old entry without changing
        // its size.
        for (int i = 0; i < size; i++) {
            buffer.add(resetValue);
        }
    }

    private void resetAllShortTermBuffers(int resetValue) {
        for (int i = 0; i < maxPrograms; i++) {
            resetShortTermBuffer(shortTermBuffer[i], resetValue);
        }
    }

    /**
     * Pushes the new sample, evicting the oldest, then returns the RMS of the window in the same
     * scale as calculateMomentaryLog; ten slots all holding 6 give 20·log10(6/65536) ≈ -80.77.
     */
    private double calculateShortTermMomentary(int momentaryLinearValue, Buffer buffer) {
        buffer.add(momentaryLinearValue);
        Integer[] dataArray = (Integer[]) buffer.toArray(new Integer[buffer.size()]);
        double squareSum = 0;

        for (int data : dataArray) {
            // Squares are summed as doubles so large readings can't overflow int.
            squareSum += (double) data * data;
        }

        double mean = Math.sqrt(squareSum / buffer.size());
        return 20 * Math.log10(mean / 65536.0);
    }

    private void calculateAllShortTermValues() {
        for (int i = 0; i < maxPrograms; i++) {
            shortTermMomentary[i] = calculateShortTermMomentary(momentaryLinear[i], shortTermBuffer[i]);
        }
    }

    private void packData(int programIndex) {
        // Guards direct calls; analyze only passes indices from 0 to maxPrograms - 1.
        if (programIndex < 0 || programIndex >= maxPrograms) {
            return;
        }
        Float[] record = new Float[6];
        // The current momentary value is converted here, while the other levels were computed
        // during analyze.
        record[LoudnessMonitoringConstants.IDX_MOMENTARY] = (float) calculateMomentaryLog(momentaryLinear[programIndex]);
        record[LoudnessMonitoringConstants.IDX_MOMENTARY_MAX] = (float) momentaryLogMax[programIndex];
        record[LoudnessMonitoringConstants.IDX_MOMENTARY_SHORT_TERM] = (float) shortTermMomentary[programIndex];
        record[LoudnessMonitoringConstants.IDX_TRUE_PEAK_MAX] = (float) truePeakLogMax[programIndex];
        record[LoudnessMonitoringConstants.IDX_TIMESTAMP] = (float) 0;
        //unit
        record[LoudnessMonitoringConstants.IDX_UNIT] = (float) unit;
        // Each program is sent under a key built from the constant and its one-based number, so
        // program 0 uses 1.
        service.sendToClients(LoudnessMonitoringConstants.LOUDNESS_MONITORING_PGM + (programIndex + 1), new MTParameter(record, SAMPLE_RATE));


    }
}
