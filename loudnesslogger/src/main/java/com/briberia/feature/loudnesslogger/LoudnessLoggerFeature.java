/*
 * Relays loudness data from a device card to one or more TCP logger servers. The nested DeviceEnd
 * takes the card's events: its metadata setters, addColumn and addStringMapping build a text
 * header block in headerBuffer between requestHeaders and stoppingColumns, and processSample
 * checks each binary sample and hands it to sendData. Each logger is a LoggerHelper kept in the
 * loggers map; it is sent its own header lines plus the shared block, must answer OK, and only
 * then gets a buffered stream for samples. startSession and stopSession run under sessionLock, add
 * or remove loggers, and ask the card to START or STOP logging depending on how many loggers
 * remain. headerBuffer, hasTimestamp, waitingHeaders and sendBinaryToLogger are shared state that
 * decides whether samples are forwarded.
 */
package com.briberia.feature.loudnesslogger;

import com.briberia.feature.api.ServiceFeature;
import com.briberia.feature.api.ServiceFeatureOpcodeHelper;
import com.briberia.feature.api.ServiceFeaturesCommunicationHandler;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.subscription.data.DeviceMetadata;
import com.briberia.loudness.common.DataField;
import com.briberia.loudness.common.Header;
import com.briberia.loudness.common.HeaderDefinition;
import com.briberia.loudness.common.LoudnessMode;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatWidthException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Base class for connecting to the Trinity Tablet Loudness Logging services.
 *
 */
public class LoudnessLoggerFeature extends ServiceFeature {

    /**
     * Prefix shared by the per-logger header names below; each one is written as a "name: value"
     * line by sendHeadersAndWait.
     */
    public static final String HEADER_PREFIX = "log-";
    public static final String H_TARGET_ID = "log-TargetId";
    public static final String H_CLIENT = "log-Client";
    public static final String H_CONTEXT = "log-Context";

    /**Header timestamp*/
    public static final String H_TIMESTAMP = "log-Timestamp";
    public static final String  H_PUBLISHER_ID = "log-PublisherId";
    public static final String H_CHANNEL_ID = "log-ChannelId";
    /**
     * Pattern for the log-Timestamp header, overridable by a system property; sendHeadersAndWait
     * always formats it in UTC, so with the default pattern the zone part prints as +0000.
     */
    public static final String TIMESTAMP_PATTERN = System.getProperty(
            "icontrol.loudness.logger.headerTimestampPattern", "yyyy-MM-dd HH:mm:ss.SSS Z");

    /**
     * Used to build every message sent to the card; the constructor hands it the DeviceEnd through
     * registerDevice.
     */
    LoudnessMessagesHandler<?> interpreter;

    // Log state of the device
    public enum DeviceState {
        START, STOP, INVALID
    }

    /**
     * Last log state passed to setCurrentLogState; stays INVALID until that first call, and
     * startSession asserts it has left INVALID.
     */
    protected DeviceState deviceLogState = DeviceState.INVALID;
    private static final Logger log = Logger.getLogger(LoudnessLoggerFeature.class);

    /**Headers built on device transmission*/
    protected StringBuilder headerBuffer;

    /**If we're currently waiting for headers, we shouldn't ask them again*/
    private boolean waitingHeaders;

    /**
     * Session start time computed by setTimestampOffset as now minus the device's offset; sent to
     * each logger as log-Timestamp.
     */
    protected Date timestamp;

    // String used to separate header key/value pairs
    private static final String HEADER_DELIMITER = ": ";

    // Milliseconds that we will wait for a server ACK after sending headers
    private static final int READ_TIMEOUT = Integer.getInteger("icontrol.densite.services.loggerFeature.headerAckTimeout", 10 * 1000);

    /**
     * Card protocol contract: each create method returns the raw bytes of one request concerning
     * the given DeviceEnd, which callers pass to sendMessageToCard.
     */
    public interface LoudnessMessagesHandler<T> extends ServiceFeatureOpcodeHelper<T> {
        public boolean decode(int opcode, byte[] msg);

        public void registerDevice(DeviceEnd device);
        public byte[] createSetControlMessage(DeviceEnd dev, DeviceState newState);
        public byte[] createGetControlMessage(DeviceEnd dev);
        public byte[] createGetHeaders(DeviceEnd dev);
        public byte[] createGetTimestampMessage(DeviceEnd dev);
    }

    /**
     * Written as the first line of the header block by stoppingColumns; chosen in the constructor
     * from the feature version.
     */
    private final String FILE_VERSION;
    /**
     * Every header line ends with CRLF and the block ends with an empty CRLF line, which
     * validateHeaders checks; a logger's reply is likewise read up to an empty line.
     */
    private static final String END_OF_LINE = "\r\n";

    protected String getName() {
        return "LoudnessLogger";
    }

    /**Sum of the loudness sample sizes*/
    private int sampleSize;

    /**DeviceEnd facade. Permits quick access to TT card plugin*/
    protected DeviceEnd device;

    /**
     * Active loggers keyed by LoggerHelper.getKey() (address|port|source), so one endpoint can
     * hold one session per source.
     */
    protected Map<String, LoggerHelper> loggers;

    /**
     * Most recent IOException from session or header work, returned by getLastException.
     */
    protected Exception lastError;
    private DeviceMetadata deviceInfo;
    private final ServiceInfoProvider serviceInfoProvider;

    /**
     * Set by setTimestampOffset and cleared by requestTimestamp and stoppingTransmission;
     * validateHeaders requires it, so samples are ignored until a fresh timestamp is in the block.
     */
    protected boolean hasTimestamp;
    /**
     * Gates sendData in processSample; set once a logger stream opens and cleared when the last
     * session stops or all streams close.
     */
    protected boolean sendBinaryToLogger;
    /**
     * Loggers whose sample write failed, held for handleBadLoggers; the list is created on first
     * use.
     */
    private List<LoggerHelper> badLoggers;

    /**
     * Set when the first logger starts a session: that logger has just connected, so
     * stoppingColumns only sends headers and opens streams instead of reconnecting everyone.
     */
    protected boolean reconnectionNeeded = false;

    private static final int DATA_TIMEOUT = Integer.getInteger("icontrol.densite.services.loggerFeature.dataTimeout", 8000);

    /**
     * Serializes startSession and stopSession; Java monitors are reentrant, so the stopSession
     * calls made inside startSession do not block.
     */
    private Object sessionLock = new Object();

    /**
     * Supplies device metadata and sources on demand; register() is called when the card reports a
     * log state while the feature is still INVALID.
     */
    public static interface ServiceInfoProvider {
        public DeviceMetadata getDeviceMetadata();
        public Map<Integer, String> getSources();
        public void register();
    }

    /**
     * Creates the feature for the tablet
     *
     * @param version Tablet loudness logging feature version
     * @param messageHandler Interpreter for the messages between client and TT card
     */
    public <T> LoudnessLoggerFeature(int version, ServiceFeaturesCommunicationHandler comm, LoudnessMessagesHandler<T> messageHandler, String name, String serviceToken, ServiceInfoProvider infoProvider) {

        super(version, comm, name, serviceToken);

        if (infoProvider == null)
            throw new IllegalArgumentException("Service info provider cannot be null");

        serviceInfoProvider = infoProvider;

        interpreter = messageHandler;

        // Versions 1 and 2 differ only in the file version written to the header block ("2.1.0" or
        // "2.3.0"); any other version is rejected before the device is registered.
        switch (version) {
        case 1:
            device = new DeviceEnd();
            FILE_VERSION = "2.1.0";
            break;
        case 2:
            this.device = new DeviceEnd();
            this.FILE_VERSION = "2.3.0";
            break;
        default:
            throw new UnsupportedOperationException("Loudness Logger Feature version is not supported");
        }

        // The handler gets the same DeviceEnd that this feature later uses for its requests, so
        // device must be created first.
        interpreter.registerDevice(this.device);
        this.loggers = new HashMap<String, LoggerHelper>();
        // Publishes the initial loggers count, 0, to clients; the map must exist first because
        // loggersCountChanged reads its size.
        initValues();
    }

    private void initValues() {
        loggersCountChanged();
    }

    /**
     * No client parameter is handled here; every call returns false.
     */
    public boolean setParameter(Object paramID, String type, Object data) {
        return false;
    }

    /**
     * Only the card's current log state is queried at start-up; deviceLogState stays INVALID until
     * setCurrentLogState is called with the answer.
     */
    public List<byte[]> getInitializationCommands() {
        List<byte[]> list = new ArrayList<byte[]>();
        // Get current loudness log state
        list.add(interpreter.createGetControlMessage(device));
        return list;
    }


    /**Starts a generic logging session. Requires setting destination parents headers*/
    public boolean startSession(InetAddress ip, int port, String source, String targetId) {
        // Connects a new logger and registers it. With no existing loggers it first asks the card
        // for a fresh header block and sets reconnectionNeeded, so delivery of headers is left to
        // stoppingColumns; otherwise an already complete block is sent at once and must be ACKed.
        // Any IOException, including a failed connect or a NACK, returns false and is kept in
        // lastError.
        synchronized(sessionLock) {
            log.info("[startSession] Starting session. Logger = " + ip + ":" + port);

            // First we try to connect to the server
            boolean success = false;

            try {
                assert deviceLogState != DeviceState.INVALID : "Cannot start session without knowing the device's state";

                // First logger: unless a collection is already under way, requestHeaders replaces
                // headerBuffer with an empty one, so validateHeaders below is false and this
                // logger waits for stoppingColumns.
                if (getLoggersCount() == 0) {
                    reconnectionNeeded = true;

                    device.requestHeaders();
                }

                // The constructor opens the socket, so a refused or unreachable endpoint throws
                // IOException here and nothing is added.
                LoggerHelper newLogger = new LoggerHelper(ip, port, serviceToken, source, targetId);

                String loggerKey = newLogger.getKey();

                // Same address, port and source already registered: the old connection is closed
                // and dropped without asking the card to stop, then replaced by the new one.
                if (loggers.containsKey(loggerKey)) {
                    // Log configuration has changed
                    stopSession(newLogger.ip, newLogger.port, newLogger.source, false);
                }

                // If successful, add it to the collection
                addLogger(newLogger, loggerKey);

                // Now that we're connected, we try to send the headers,
                // in case we already have them collected
                if (validateHeaders()) {
                    assert headerBuffer.length() > 0 : "Don't have headers yet";
                    // A logger joining while the block is complete gets it immediately; this
                    // blocks for up to READ_TIMEOUT while sessionLock is held.
                    if (!newLogger.sendHeadersAndWait(headerBuffer.toString(), timestamp)) {
                        log.error("[startSession] Problem sending headers to " + newLogger);
                        // The logger leaves again, so that it is neither counted nor fed samples.
                        stopSession(newLogger.ip, newLogger.port, newLogger.source, false);
                        throw new IOException("Logger did not accept headers");
                    }

                    // Ask the device to start logging (unless it's already at the desired state)
                    if (deviceLogState != DeviceState.START)
                        device.requestStateChange(DeviceState.START);

                    // The sample stream opens only after the ACK, so no binary data precedes the
                    // header block on the socket.
                    newLogger.openStream();
                    sendBinaryToLogger = true;
                } else {
                    log.debug("[startSession] Still waiting for headers");
                }
                // Also true while still waiting for headers; the session then becomes active when
                // stoppingColumns delivers them.
                success = true;
            } catch (IOException exc) {
                log.error("[startSession] Problem connecting to " + ip + ":" + port, exc);

                // Problem connecting to logger
                lastError = exc;
            }

            return success;
        }
    }

    /**
     * Only connected helpers enter the map; each addition republishes the count to clients.
     */
    protected void addLogger(LoggerHelper newLogger, String loggerKey) {
        if (newLogger.isConnected()) {
            loggers.put(loggerKey, newLogger);
            loggersCountChanged();
        } else {
            log.warn("[addLogger] Tried to add a logger that's not connected: " + newLogger);
        }
    }

    /**
     * Removes by key only when the given helper has no live socket. stopSession passes a probe
     * built with the three-argument constructor, which never connects, so that removal always goes
     * ahead.
     */
    private void removeLogger(LoggerHelper possible) {
        if (!possible.isConnected()) {
            loggers.remove(possible.getKey());
            loggersCountChanged();
            if (log.isDebugEnabled())
                log.debug("[removeLogger] Removed not connected logger: " + possible);
        }else {
            log.warn("[removeLogger] Tried to remove a connected logger: " + possible);
        }
    }

    protected void loggersCountChanged() {
        // Sent on every add and remove so clients always see the current number of sessions.
        getCommunicationHandler().sendToClients(ParamIDs.LOGGERS_COUNT, new MTParameter(loggers.size()));
    }

    /**
     * Looks the session up with a probe helper that carries the same key. If it is the last
     * session, the card may be asked to STOP and sample forwarding ends. The entry is removed even
     * when closing fails, but then false is returned and lastError is set.
     */
    public boolean stopSession(InetAddress ip, int port, String source, boolean changeDeviceState) {
        synchronized(sessionLock) {
            log.info("[stopSession] Stopping session. Logger = " + ip + ':' + port);

            LoggerHelper possible = new LoggerHelper(ip, port, source);
            LoggerHelper logger = loggers.get(possible.getKey());

            if (logger == null)
                return false;

            try {
                // Close Stream
                logger.closeStream();

                // Abort connection
                logger.disconnect();

                // If the current session was the last one using
                // a particular source, we need to
                // notify the Tablet that its services can stop
                if (getLoggersCount() == 1) {
                    log.info("[stopSession] Stopping last logger session");
                    if (changeDeviceState)
                        device.requestStateChange(DeviceState.STOP);

                    sendBinaryToLogger = false;
                }
            } catch (IOException exc) {
                log.error("[stopSession] Problem stopping session", exc);
                lastError = exc;

                return false;
            } finally {
                // Wether this operation was successful or not, we remove the logger
                removeLogger(possible);
            }

            return true;
        }
    }

    public Exception getLastException() {
        return this.lastError;
    }

    /**
     * Prepares the service to receive new headers.
     * This will reset data collected so far
     */
    protected void startingHeaders() {
        // 256 is only an initial capacity. Replacing the buffer discards any earlier block, so
        // validateHeaders is false until stoppingColumns completes the new one.
        headerBuffer = new StringBuilder(256);
        waitingHeaders = true;
    }

    /**
     * Handles a header item that arrives while not collecting: with loggers present it starts a
     * new collection so the item is kept; with none it returns false and the caller drops the
     * item.
     */
    private boolean startingUnsolicitedHeaders() {
        log.info("[startingUnsolicitedHeaders] Unsolicited change of headers");

        if (getLoggersCount() > 0) {
            startingHeaders();
            return true;
        }
        log.info("[startingUnsolicitedHeaders] But since there are no loggers, ignoring them");
        return false;
    }

    /**
     * Will drop all current connections and immediately try to reopen them, sending headers and
     * setting up streams.
     */
    private void restartSessions() {
        // Each reconnect closes the stream and socket and opens a new socket; a failure is logged
        // but the logger stays in the map. Only loggers that ACK the headers get streams; if
        // headers are not yet valid the list stays empty and openStreams turns sample forwarding
        // off.
        log.info("[restartSessions] Restarting all sessions");

        List<LoggerHelper> ackedLoggers = new ArrayList<LoggerHelper>();

        // Reconnect to loggers and get new binary streams for outputting samples
        for (LoggerHelper logger : loggers.values()) {
            try {
                logger.reconnect();
            } catch (IOException exc) {
                // Problem connecting to logger
                log.error("[restartSessions] Problem reconnecting " + logger, exc);
            }
        }

        if (validateHeaders()) {
            // We can even send the headers right away
            assert headerBuffer.length() > 0 : "Don't have headers yet";
            ackedLoggers = broadcastHeaders();
        }

        // Request streams
        openStreams(ackedLoggers);
    }

    /**
     * Parameter names used both for card requests and for notifications to clients.
     */
    public static final class ParamIDs {
        public static final String LOUDLOG_HEADERS = "dLoudLogHeaders";
        public static final String SET_LOUDLOG_CONTROL = "dSetLoudLogControl";
        public static final String GET_TIMESTAMP = "dGetLoudLogTimestamp";
        public static final String SOURCE = "dLoudLogSource";
        public static final String LOGGERS_COUNT = "dLoudLogLoggersCount";
        public static final String LOGGING_ACTIVITY = "dLoudLogLoggingActivity";
        public static final String CHANNELS = "dLoudLogNewChannel";
    }

    /**
     * One TCP connection to a logger server for one source. Order of use: connect,
     * sendHeadersAndWait, openStream, then sendSample per sample; closeStream and disconnect end
     * it, and reconnect repeats the socket step.
     */
    protected static class LoggerHelper {
        // Known header-value pairs associated with each logger
        private Socket socket;
        /**
         * Buffered sample stream over the socket; null before openStream and after closeStream,
         * and sendSample refuses to write while it is null.
         */
        private OutputStream stream;
        private InetAddress ip;
        private String source;
        private String targetId = "";
        private String context = "";
        private String client = ""; // this is what will get sent to the logger
        /**
         * Consecutive write failures; reset to 0 by each successful write.
         */
        private int errors;
        private static final int MAX_ERRORS = 5;
        private int port;
        private String serviceId;

        /**
         * Does not connect; used alone as a lookup probe for the map key and as the first step of
         * the connecting constructor.
         */
        public LoggerHelper(InetAddress pAddress, int pPort, String pSourceId) {
            ip = pAddress;
            port = pPort;
            source = pSourceId;

            checkLoggerHeaders();
            errors = 0;
        }

        @Override
        public String toString() {
            return "(" + getKey() + ")";
        }

        public String getKey() {
            return generateKey(ip, port, source);
        }

        /**
         * InetAddress.toString prints "hostname/literal" (hostname may be empty), so the key reads
         * "host/literal|port|source"; two helpers match only if all three parts print the same.
         */
        private static String generateKey(InetAddress pIp, int pPort, String pSourceId) {
            return pIp + "|" + pPort + "|" + pSourceId;
        }

        /**
         * The stream is closed before the socket so buffered samples are flushed first; if connect
         * then throws, socket stays null and isConnected returns false.
         */
        public void reconnect() throws IOException {
            log.debug("[reconnect] Reconnecting " + this);
            // New sockets are created for each stop / start session cycle
            closeStream();
            disconnect();
            connect();
        }

        /**
         * checkLoggerHeaders runs in the three-argument constructor first, so the default targetId
         * set there is then overwritten with pTargetId.
         */
        public LoggerHelper(InetAddress pAddress, int pPort, String pServiceId, String sourceId, String pTargetId) throws IOException {
            this(pAddress, pPort, sourceId);
            serviceId = pServiceId;
            source = sourceId;
            targetId = pTargetId;

            // Connecting in the constructor makes a failed connection surface as the IOException
            // of the new expression.
            connect();
        }

        public void connect() throws IOException {
            if (ip == null)
                throw new IllegalArgumentException("Logger address cannot be null");

            log.debug("[connect] Connecting to " + ip + ":" + port);
            // Blocks until connected or throws IOException; no connect timeout is set here.
            socket = new Socket(ip, port);

            if (socket.isConnected()) {
                log.info("[connect] Connected successfully to " + this);
            } else {
                log.error("[connect] Error connecting to " + this);
            }
        }

        public void openStream() throws IOException {
            // Writes go through a 512-byte buffer, so samples reach the socket when it fills or
            // when closeStream flushes.
            log.debug("[openStream] Opening stream for logger " + this);

            // We'll optimize packet delivery by buffering writes
            stream = new BufferedOutputStream(socket.getOutputStream(), 512);
        }

        public InetAddress getIp() {
            return ip;
        }

        public int getPort() {
            return port;
        }

        public String getSource() {
            return this.source;
        }

        /**
         * Closing the socket also closes its streams; socket becomes null so isConnected returns
         * false afterwards.
         */
        public void disconnect() throws IOException {
            log.debug("[disconnectFromLogger] Disconnecting from " + this);

            if (socket != null) {
                socket.close();
                socket = null;
            }
        }

        /**
         * Pending samples are flushed before closing; close and nulling still happen when flush
         * throws, and that exception still propagates.
         */
        public void closeStream() throws IOException {
            log.debug("[closeStream] Closing stream for logger " + this);
            if (stream != null) {
                try {
                    stream.flush();
                } finally {
                    stream.close();
                    stream = null;
                }
            }
        }

        /**
         * Writes the six logger-specific lines and then the shared device block, then blocks for
         * the reply. Returns true only if the first reply line splits at its first colon into two
         * parts and the second part trims to OK; a second part of ERROR logs the next line as the
         * reason and returns false. A timeout, an early close or an empty reply also return false.
         */
        public boolean sendHeadersAndWait(String deviceHeaders, Date timestamp) throws IOException {
            // An IOException, so that callers handle it as any other failure of this logger.
            if (socket == null || !socket.isConnected())
                throw new IOException("Cannot send headers. There is no connection");

            // A fresh formatter per call, since SimpleDateFormat instances are not thread-safe and
            // carry their own time zone.
            DateFormat formatter = new SimpleDateFormat(TIMESTAMP_PATTERN);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateHeader = formatter.format(timestamp);

            // Uses the platform default charset. The writer is only flushed, never closed, because
            // closing it would close the socket's output stream and with it the socket.
            BufferedWriter printer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            StringBuilder loggerSpecific = new StringBuilder();

            loggerSpecific.append(H_TARGET_ID).append(HEADER_DELIMITER).append(targetId).append(END_OF_LINE);
            loggerSpecific.append(H_CLIENT).append(HEADER_DELIMITER).append(client).append(END_OF_LINE);
            loggerSpecific.append(H_CONTEXT).append(HEADER_DELIMITER).append(context).append(END_OF_LINE);
            loggerSpecific.append(H_TIMESTAMP).append(HEADER_DELIMITER).append(dateHeader).append(END_OF_LINE);
            loggerSpecific.append(H_CHANNEL_ID).append(HEADER_DELIMITER).append(source).append(END_OF_LINE);
            loggerSpecific.append(H_PUBLISHER_ID).append(HEADER_DELIMITER).append(serviceId).append(END_OF_LINE);

            // The device block, built by stoppingColumns, supplies the closing empty line that
            // ends the whole message.
            String allHeaders = loggerSpecific.toString() + deviceHeaders;

            printer.write(allHeaders);
            log.debug("[sendHeadersAndWait] Sending headers to " + this + ": <" + allHeaders + ">");
            printer.flush();
            try {
                // null means the peer closed the connection before sending an empty line.
                List<String> response = readUntilEnd();
                if (response == null) {
                    log.info("[sendHeadersAndWait] Logger " + this + " dropped connection before acknowledging headers");
                    return false;
                }
                // Response is ready
                if (response.size() > 0) {
                    String firstLine = response.get(0).trim();
                    String[] split = firstLine.split(":", 2);

                    if (split.length == 2) {
                        if (split[1].trim().equals("OK")) {
                            log.info("[sendHeadersAndWait] Logger " + this + " ACK'd  headers");
                            return true;
                        } else if (split[1].trim().equals("ERROR")) {
                            String reason = "";
                            if (response.size() > 1) {
                                reason = response.get(1);
                            }
                            log.error("[sendHeadersAndWait] Logger " + this + " NACK'ed headers; error: " + reason);
                            return false;
                        } else
                            log.error("[sendHeadersAndWait] Unexpected response for Headers. Should be OK or ERROR, was " + split[1]);
                    }

                    log.error("[sendHeadersAndWait] Logger " + this + " returned unknown response: " + firstLine);
                    return false;
                } else {
                    log.warn("[sendHeadersAndWait] Logger didn't return anything");
                    return false;
                }
            } catch (SocketTimeoutException exc) {
                log.error("[sendHeadersAndWait] Logger did not ACK headers");
                return false;
            }
        }

        /**
         * Returns reply lines up to, but not including, the first empty line; an immediate empty
         * line gives an empty list. Returns null if the stream ends first, and a read longer than
         * READ_TIMEOUT throws SocketTimeoutException to the caller.
         */
        private List<String> readUntilEnd() throws IOException {
            assert socket != null;

            // The timeout stays set on the socket after this call, so any later read on it times
            // out too.
            socket.setSoTimeout(READ_TIMEOUT);

            assert socket.getInputStream() != null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            List<String> result = new ArrayList<String>();

            // Wait until first line arrives
            String line = reader.readLine();
            if (line == null)
                return null;

            while (line.length() > 0) {
                result.add(line);
                line = reader.readLine();
                if (line == null)
                    return null;
            }
            return result;
        }

        public void setContext(String pContext) {
            this.context = pContext;
        }

        /**
         * Fills defaults for empty values: targetId gets a fixed default and client the local
         * host's address, falling back to the loopback address when the local host cannot be
         * resolved. It runs in every constructor, probes included.
         */
        private void checkLoggerHeaders() {
            if (targetId.length() == 0)
                targetId = "defaultTargetID";

            if (context.length() == 0)
                context = "";

            if (client.length() == 0) {
                try {
                    client = InetAddress.getLocalHost().getHostAddress();
                } catch (UnknownHostException exc) {
                    log.error("[checkLoggerHeaders] Error getting local ip", exc);
                    client = "127.0.0.1";
                }
            }
        }

        /**
         * Write errors are swallowed until more than MAX_ERRORS happen in a row: consecutive
         * failures one to five are ignored, the sixth is rethrown and sendData marks the logger
         * bad. Calling before openStream throws IllegalStateException, which sendData also treats
         * as a bad logger.
         */
        public void sendSample(byte[] msg) throws IOException {
            if (stream == null)
                throw new IllegalStateException("Stream not yet open for " + this);

            try {
                stream.write(msg);
                errors = 0;
            } catch (IOException exc) {
                errors++;
                if (errors > MAX_ERRORS) {
                    throw exc;
                }
            }
        }

        /**
         * Socket.isConnected stays true after a socket is closed, so it is the null check that
         * marks a disconnected helper.
         */
        public boolean isConnected() {
            if (socket == null)
                return false;
            return socket.isConnected();
        }
    }

    // Returns interpreter
    public LoudnessMessagesHandler<?> getMessageHandler() {
        return interpreter;
    }

    /**
     * Sends the complete block to each logger in turn, each waiting up to READ_TIMEOUT, and
     * returns only those that ACKed. Loggers that NACK or fail stay in the map without a stream.
     */
    private List<LoggerHelper> broadcastHeaders() {
        log.debug("[broadcastHeaders] Broadcasting headers");

        List<LoggerHelper> ackedHeaderLoggers = new ArrayList<LoudnessLoggerFeature.LoggerHelper>();
        for (LoggerHelper logger : loggers.values()) {
            try {
                if (!logger.sendHeadersAndWait(headerBuffer.toString(), timestamp)) {
                    log.error("[broadcastHeaders] Problem sending headers to " + logger);
                    continue;
                }
                ackedHeaderLoggers.add(logger);
            } catch (IOException exc) {
                lastError = exc;

                log.error("[broadcastHeaders] Problem sending headers to " + logger, exc);
            }
        }
        return ackedHeaderLoggers;
    }

    /**
     * Bean style object: Represents the device and is meant to provide an easy way
     * to access common actions and current state.
     */
    public class DeviceEnd {

        /**
         * Loudness column titles by column index, in insertion order; the whole map is sent to
         * clients on each new loudness column.
         */
        private Map<Integer, String> channels = new LinkedHashMap<Integer, String>();
        /**
         * True after this side asked for STOP; lets setCurrentLogState tell a requested STOP from
         * one the card sent on its own.
         */
        private boolean requestedStop;

        // Tracks binary messages from the Tablet during
        // the last logging session (see processSample() for more information)
        private byte lastSequenceNumber;
        /**
         * Cleared by startingColumns so the first sample after a new block seeds the sequence
         * instead of being reported as a break.
         */
        private boolean firstSampleReceived;

        /**
         * As with every metadata setter here, the value is appended only while a block is being
         * collected, or after an unsolicited collection starts because loggers exist; otherwise it
         * is dropped.
         */
        public void setEntryInterval(int freq) {
            if ((!waitingHeaders) && (!startingUnsolicitedHeaders()))
                return;

            headerBuffer.append("EntryInterval").append(HEADER_DELIMITER).append(freq).append(END_OF_LINE);
            log.debug("[setEntryInterval] New interval = " + freq);
        }

        public void setLoudnessMode(LoudnessMode mode) {
            if ((!waitingHeaders) && (!startingUnsolicitedHeaders()))
                return;

            // UNKNOWN is still written to the block; only a warning is logged.
            if (mode == LoudnessMode.UNKNOWN) {
                log.warn("[setLoudnessMode] Unknown loudness mode received");
            }

            headerBuffer.append("ConfigLoudnessMode").append(HEADER_DELIMITER).append(mode).append(END_OF_LINE);
            log.debug("[setLoudnessMode] New loudness mode = " + mode);
        }

        /**
         * The int form forwards its decimal string to the String overload.
         */
        public void setRelativeGating(int gating) {
            setRelativeGating(String.valueOf(gating));
        }

        public void setRelativeGating(String gating) {
            if ((!waitingHeaders) && (!startingUnsolicitedHeaders()))
                return;

            headerBuffer.append("ConfigRelativeGating").append(HEADER_DELIMITER).append(gating).append(END_OF_LINE);
            log.debug("[setRelativeGating] New gating = " + gating);
        }

        public void setShortTermWindow(int shortTerm) {
            if ((!waitingHeaders) && (!startingUnsolicitedHeaders()))
                return;

            headerBuffer.append("ConfigShortTermTimeWindow").append(HEADER_DELIMITER).append(shortTerm).append(END_OF_LINE);
            log.debug("[setShortTermWindow] New short term = " + shortTerm);
        }

        public void setSourceDescriptor(String descriptor) {
            if ((!waitingHeaders) && (!startingUnsolicitedHeaders()))
                return;

            headerBuffer.append("SourceDescriptor").append(HEADER_DELIMITER).append(descriptor).append(END_OF_LINE);
            log.debug("[setSourceDescriptor] New descriptor = " + descriptor);

            // Clients can use descriptor to quickly identify current Source for the logging session
            getCommunicationHandler().sendToClients(ParamIDs.SOURCE, new MTParameter(descriptor));
        }

        public void setTarget(int target) {
            if ((!waitingHeaders) && (!startingUnsolicitedHeaders()))
                return;

            headerBuffer.append("ConfigTarget").append(HEADER_DELIMITER).append(target).append(END_OF_LINE);
            log.debug("[setTarget] New target = " + target);
        }

        public void setTimestampType(Header.TimestampMode mode) {
            if ((!waitingHeaders) && (!startingUnsolicitedHeaders()))
                return;

            if (mode == Header.TimestampMode.UNKNOWN) {
                log.warn("[setTimestampType] Unknown timestamp mode received");
            }

            // The numeric value from toInt is written, not the enum name.
            headerBuffer.append("Timestamp").append(HEADER_DELIMITER).append(mode.toInt()).append(END_OF_LINE);
            log.debug("[setTimestampType] New timestamp mode = " + mode);
        }

        /**
         * Called when the tablet is starting to transmit the column headers.
         * Will start collecting all Loudness-related information
         */
        public void startingColumns() {
            // Out of order: with no loggers the call is ignored; with loggers,
            // startingUnsolicitedHeaders resets the buffer and then IllegalStateException is
            // thrown.
            if (!waitingHeaders) {
                if (!startingUnsolicitedHeaders())
                    return;

                throw new IllegalStateException("Cannot receive columns without metadata first");
            }
            log.debug("[startingColumns] Transmission of columns is starting");
            // Column sizes are summed from zero for the new block; processSample then requires
            // each sample to be exactly this many bytes.
            sampleSize = 0;
            firstSampleReceived = false;
        }

        /**
         * Called when the tablet has finished transmitting the headers
         */
        public void stoppingColumns() {
            // Completes the block by prepending the file version line and appending the empty
            // terminating line. It is valid only if a timestamp has also arrived; then collection
            // ends and, with loggers present, the card is asked to START and the headers are
            // delivered. An invalid block leaves waitingHeaders set.
            if (!waitingHeaders) {
                log.warn("[addColumn] Received unexpected message. Is another service using this same device?");
                return;
            }

            // Finish headers; the file version header goes first
            String versionHeader = "MirandaLogFile" + HEADER_DELIMITER + FILE_VERSION + END_OF_LINE;
            headerBuffer.insert(0, versionHeader);
            // This extra CRLF after the last line's own CRLF forms the empty line that
            // validateHeaders looks for.
            headerBuffer.append(END_OF_LINE);

            boolean validHeader = validateHeaders();

            if (validHeader) {
                log.debug("[stoppingColumns] Header validation passed");
            } else {
                log.warn("[stoppingColumns] Missing or invalid headers");
            }

            assert headerBuffer.length() > 0 : "No data in header buffer";

            if (validHeader) {
                // Headers are ready
                waitingHeaders = false;

                log.info("[stoppingColumns] Headers finished. Sample size = " + sampleSize);

                // Start (or ensure) the loudness logging
                log.debug("[stoppingColumns] Ready to receive binary packets");
                if (getLoggersCount() > 0) {
                    if (deviceLogState != DeviceState.START)
                        requestStateChange(DeviceState.START);

                    // false means these loggers already had sessions on an older block, so all are
                    // reconnected and sent the new one; true means the first logger has just
                    // connected and needs only the block.
                    if (!reconnectionNeeded) {
                        // Headers have changed: For now, the easiest is to restart the
                        // connections.
                        restartSessions();
                    } else {
                        reconnectionNeeded = false;

                        // Since we're anyways reconnecting to the logger,
                        // we don't need to restart the sessions.
                        // We just need to send the headers.
                        List<LoggerHelper> acked = broadcastHeaders();
                        openStreams(acked);
                    }
                } else {
                    log.debug("[stoppingColumns] No active connections. Waiting...");
                }

                log.debug("[stoppingColumns] Ready to receive binary packets");
            } else {
                log.warn("[stoppingColumns] Missing or invalid headers");
            }
        }

        /**
         * Called when the logger is starting to receive binary data from logger
         */
        public void startingTransmission() {
            // Only checks that header collection has ended; streams are opened elsewhere.
            if (waitingHeaders)
                throw new IllegalStateException("Cannot start transmission before metadata is completed");

            log.info("[startingTransmission] Binary data transmission from the device is starting...");
        }

        /**
         * Called when the logger has finished receiving data
         */
        public void stoppingTransmission() {
            // Clearing hasTimestamp makes validateHeaders false, so processSample ignores samples
            // until a new offset arrives in a fresh block.
            log.info("[stoppingTransmission] End of transmission");

            // Close all streams to all loggers
            closeStreams();

            // Reset time offset flag
            hasTimestamp = false;
        }

        /**
         * Called by the logger to process a single hardware mapping definition
         *
         * @param dataField
         */
        public void addColumn(DataField dataField) {
            // Outside a collection the column is dropped with a warning rather than starting an
            // unsolicited block.
            if (!waitingHeaders) {
                log.warn("[addColumn] Received unexpected message. Is another service using this same device?");
                return;
            }

            headerBuffer.append(dataField.toLogString()).append(END_OF_LINE);

            // For example, columns of 4, 4 and 2 bytes give a sampleSize of 10, the length
            // processSample demands.
            sampleSize += dataField.getSize();

            if (dataField.isLoudness()) {
                if (channels == null) {
                    channels = new LinkedHashMap<Integer, String>();
                }
                // A repeated index replaces the earlier title but keeps its original position in
                // the LinkedHashMap.
                channels.put(dataField.getIndex(), dataField.getTitle());

                // Update our clients, they can query device for the channel at any point
                getCommunicationHandler().sendToClients(ParamIDs.CHANNELS, new MTParameter(channels, -1));
            }
            log.debug("[addColumn] New column: " + dataField);
        }

        /**
         * Called by the logger to process a single string mapping definition
         *
         * @param def
         */
        public void addStringMapping(HeaderDefinition def) {
            // Null is rejected before the waiting check, so it throws even outside a collection.
            if (def == null)
                throw new IllegalArgumentException("Definition cannot be null");

            if (!waitingHeaders) {
                log.warn("[addColumn] Received unexpected message. Is another service using this same device?");
                return;
            }

            headerBuffer.append(def.toLogString()).append(END_OF_LINE);

            log.debug("[addStringMapping] Added definition: " + def);
        }

        public void setCurrentLogState(DeviceState newState) {
            log.debug("[setCurrentLogState] Changed Log state. Old state = " + deviceLogState +
                    ", New state = " + newState + " requestedStop=" + requestedStop);

            // The first reported state moves the feature out of INVALID and triggers service
            // registration; later reports skip this unless INVALID is reported again.
            if (deviceLogState == DeviceState.INVALID) {
                log.info("[setCurrentLogState] Feature ready to register with Jini");
                serviceInfoProvider.register();
            }

            // A STOP this side did not request, arriving while logging with sessions open, is
            // answered with a START request; deviceLogState still records STOP until the card
            // reports START.
            if (newState == DeviceState.STOP && !requestedStop &&
                    deviceLogState == DeviceState.START && getLoggersCount() > 0) {
                // Revert STOP command if we're still listening
                log.warn("[setCurrentLogState] Received unwanted STOP state, reverting to START");
                requestStateChange(DeviceState.START);
            }

            deviceLogState = newState;
        }

        public void setRequestedStop(boolean newValue) {
            this.requestedStop = newValue;
        }

        /**
         * Processes and broadcasts a sample to all loggers.
         *
         * @param sampleMessage
         */
        public void processSample(byte sequenceNumber, byte[] sampleMessage) {
            // Only process sample if all headers are available
            if (validateHeaders()) {
                // Size is checked first: a sample whose length differs from sampleSize throws
                // IllegalFormatWidthException with the received length, and nothing is sent.
                if (sampleMessage.length != sampleSize) {
                    /**
                     * Each sample will contain the data associated with each hardware
                     * mapping's samples, taken at the same instant. The size of this
                     * output will therefore be equal to the sum of all fields's size.
                     */
                    throw new IllegalFormatWidthException(sampleMessage.length);
                }

                /*
                 * Sequence counter increments with each sample.
                 */
                byte expected = (byte) ((lastSequenceNumber + 1) & 0xFF);
                // expected wraps through the byte range: after 127 it is (byte) 128 = -128, and
                // after -1 it is 0, matching a counter that rolls over every 256 samples. The
                // first sample after startingColumns only seeds the counter.
                if (!firstSampleReceived) {
                    log.info("[processSample] First expected binary sample received. Seq # = " + sequenceNumber);
                    lastSequenceNumber = sequenceNumber;
                    firstSampleReceived = true;
                } else if (sequenceNumber != expected) {
                    // A break is only logged; the sample is still forwarded and the counter
                    // resyncs to the received value.
                    log.warn("[processSample] Sequence broken. Last seq # = " + lastSequenceNumber + ". Current seq # =" + sequenceNumber);
                }

                // Only sequence number 100 is traced; since the counter wraps every 256 samples,
                // that is one line per 256 samples.
                if (sequenceNumber == 100) {
                    log.trace("[processSample] Received sample (log heartbeat). Sending to logger? " + sendBinaryToLogger);
                }
                lastSequenceNumber = sequenceNumber;

                if (sendBinaryToLogger) {
                    sendData(sampleMessage);
                }
            } else if (sequenceNumber == 100) {
                // Actually waiting for headers. Warns only heartbeats
                log.debug("[processSample] Binary sample received but not ready for it yet");
            }
        }

        /**
         * A request while already collecting is ignored, so the block under way is not reset.
         * Otherwise it asks for the timestamp first, which clears hasTimestamp, then resets the
         * buffer and queues the header request.
         */
        public void requestHeaders() {
            if (waitingHeaders) {
                log.debug("[requestHeaders] Already waiting for headers. Cancelling request");
                return;
            }

            // Get timestamp from the device. Needed for starting sessions
            device.requestTimestamp();

            log.debug("[requestHeaders] Requesting headers");

            startingHeaders();

            //Queue up the message
            getCommunicationHandler().sendMessageToCard(ParamIDs.LOUDLOG_HEADERS, true, interpreter.createGetHeaders(this));
        }

        /**
         * requestedStop follows the request, so a later STOP report is recognised as wanted and
         * asking for START clears it.
         */
        public void requestStateChange(DeviceState newState) {
            log.debug("[requestStateChange] Asking device to go to loudlog state=" + newState);
            getCommunicationHandler().sendMessageToCard(ParamIDs.SET_LOUDLOG_CONTROL, false, interpreter.createSetControlMessage(this, newState));

            this.requestedStop = (newState == DeviceState.STOP);
        }

        /**
         * Clearing hasTimestamp invalidates the current block until setTimestampOffset runs again.
         */
        public void requestTimestamp() {
            log.debug("[requestTimestamp] Asking device its session timestamp");
            hasTimestamp = false;
            // Queue up the message
            getCommunicationHandler().sendMessageToCard(ParamIDs.GET_TIMESTAMP, true, interpreter.createGetTimestampMessage(this));
        }

        /**
         * The offset counts milliseconds back from now: an offset of 1500 at 12:00:01.500 UTC
         * gives a session start of 12:00:00.000 and appends a Date line and the line "Time:
         * 12:00:00.000", both in UTC. Negative offsets are rejected before the waiting check.
         */
        public void setTimestampOffset(int timestampOffset) {
            if (timestampOffset < 0)
                throw new IllegalArgumentException("Offset cannot be negative: Session cannot start in the future");

            if ((!waitingHeaders) && (!startingUnsolicitedHeaders()))
                return;

            Calendar now = Calendar.getInstance();
            long sessionStartInMillis = now.getTimeInMillis() - timestampOffset;

            timestamp = new Date(sessionStartInMillis);

            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateHeader = dateFormatter.format(timestamp);
            headerBuffer.append("Date").append(HEADER_DELIMITER).append(dateHeader).append(END_OF_LINE);

            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss.SSS");
            timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timeHeader = timeFormatter.format(timestamp);

            headerBuffer.append("Time").append(HEADER_DELIMITER).append(timeHeader).append(END_OF_LINE);
            hasTimestamp = true;
            log.debug("[setTimestampOffset] Session offset = " + timestampOffset);
        }
    }

    /**
     * startSession and stopSession read this to detect the first and the last session.
     */
    public int getLoggersCount() {
        return loggers.size();
    }

    /**
     * True only when a timestamp has arrived and the buffer is longer than four characters and
     * ends with CRLF CRLF, which happens once stoppingColumns adds the terminator. The 4 in
     * substring equals validEnd's length.
     */
    protected boolean validateHeaders() {
        final String validEnd = END_OF_LINE + END_OF_LINE;

        return (headerBuffer != null) && hasTimestamp &&
                (headerBuffer.length() > validEnd.length()) &&
                validEnd.equals(headerBuffer.substring(headerBuffer.length() - 4));
    }

    public DeviceMetadata getDeviceInfo() {
        // Fetched once and cached; a null result is fetched again on the next call.
        if (deviceInfo == null) {
            deviceInfo = serviceInfoProvider.getDeviceMetadata();
        }

        return deviceInfo;
    }

    /**
     * Failing loggers are only collected during the loop; repair runs afterwards because
     * handleBadLoggers may call stopSession, which removes map entries, and changing the map while
     * iterating its values would throw ConcurrentModificationException.
     */
    private void sendData(byte[] msg) {
        boolean foundBadLoggers = false;

        for (LoggerHelper logger : loggers.values()) {
            try {
                logger.sendSample(msg);
            } catch (Exception exc) {
                // Bad logger
                log.error("[sendData] Problem sending binary samples to " + logger, exc);
                addBadLogger(logger);
                foundBadLoggers = true;
            }
        }

        // We now try to restart sessions for bad loggers
        if (foundBadLoggers)
            handleBadLoggers();
    }

    private void addBadLogger(LoggerHelper logger) {
        log.info("[addBadLogger] Adding bad logger " + logger);
        if (badLoggers == null) {
            badLoggers = new ArrayList<LoudnessLoggerFeature.LoggerHelper>();
        }
        badLoggers.add(logger);
    }

    /**
     * A logger that reconnects and is ACKed leaves the bad list. On failure its session is
     * stopped, asking the card to STOP if it was the last one, and it leaves both the map and the
     * bad list.
     */
    private void handleBadLoggers() {
        for (Iterator<LoggerHelper> iter = badLoggers.iterator(); iter.hasNext(); ) {
            LoggerHelper badLogger = iter.next();
            try {
                log.info("[handleBadLoggers] Trying to reconnect to problematic logger");
                // The logger gets a new socket, the header block, and then a new stream before
                // samples resume.
                badLogger.reconnect();
                if (!badLogger.sendHeadersAndWait(headerBuffer.toString(), timestamp))
                    throw new IOException("Logger did not accept headers");
                badLogger.openStream();

                // Reconnected
                iter.remove();
            } catch (IOException exc) {
                // Can't reconnect to this logger
                log.error("[handleBadLoggers] Cannot reconnect to logger " + badLogger, exc);

                // Stop session for that logger as it is probably no longer available
                stopSession(badLogger.getIp(), badLogger.getPort(), badLogger.getSource(), true);

                removeLogger(badLogger);
                iter.remove();
            }
        }
    }

    /**
     * Opens streams only for loggers still in the map that ACKed; forwarding turns on if at least
     * one stream opened and off otherwise, including for an empty list.
     */
    private void openStreams(List<LoggerHelper> ackedLoggers) {
        log.info("[openStreams] Creating binary streams for open Sockets.");
        assert ackedLoggers != null;

        boolean success = false;
        for (LoggerHelper logger : loggers.values()) {
            // LoggerHelper does not override equals, so membership is by identity; the list holds
            // the same objects as the map.
            if (ackedLoggers.contains(logger)) {
                try {
                    logger.openStream();
                    success = true;
                } catch (IOException exc) {
                    // Problem creating binary stream
                    log.error("[openStreams] Problem creating binary stream for logger " + logger, exc);
                }
            }
        }

        sendBinaryToLogger = success;
    }

    /**
     * Flushes and closes every stream but keeps sockets and map entries, so the sessions stay
     * registered.
     */
    private void closeStreams() {
        log.debug("[closeStreams] Closing all streams");
        for (LoggerHelper logger : loggers.values()) {
            try {
                logger.closeStream();
            } catch (IOException exc) {
                // Problem closing streams
                log.error("[closeStreams] Problem closing stream for logger" + logger, exc);
            }
        }
        this.sendBinaryToLogger = false;
    }

    /**
     * Sessions are stopped, asking the card to STOP for the last one, before the superclass clean
     * runs.
     */
    @Override
    public void clean() {
        log.info("[clean] Cleaning logger feature");

        stopSessions();
        super.clean();
    }

    private void stopSessions() {
        log.info("[stopSessions] Stopping all sessions");
        // Iterate over a copy: stopSession removes entries from the map
        for (LoggerHelper logger : new ArrayList<LoggerHelper>(loggers.values())) {
            stopSession(logger.getIp(), logger.getPort(), logger.getSource(), true);
        }
    }

    /**
     * Delegated to the provider on every call; unlike getDeviceInfo, nothing is cached.
     */
    public Map<Integer, String> getSources() {
        return serviceInfoProvider.getSources();
    }

}
