package com.briberia.feature.videolinedelayer;

import com.briberia.densite.commons.Units;
import com.briberia.feature.alarm.util.FeatureAlarmsHandler;
import com.briberia.feature.api.Alarmable;
import com.briberia.feature.api.ServiceFeature;
import com.briberia.feature.api.ServiceFeatureOpcodeHelper;
import com.briberia.feature.api.ServiceFeaturesCommunicationHandler;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTSliderInfo;
import com.briberia.icontrol.service.MTStatus;
import com.briberia.icontrol.service.MTStatusInfo;
import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.icontrol.service.ServiceAlarmCommand;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.ServiceAlarmHandler;

import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a Service Feature for controlling the Video Line Delayer feature.
 * This feature defines the set of parameters that are exposed to the client
 * and how to handle commands or messages from the clients(s) and how to send
 * notifications or messages to the client(s).
 * 
 * It uses the com.briberia.feature.alarm.util.FeatureAlarmsHandler to handle the
 * aggregation of the individual parameters alarms to an overall status to be
 * set on the control panel.
 */
public class VideoLineDelayerFeature extends ServiceFeature implements
	Alarmable
{
    public static final int INPUT_WINDOW_MIN_VAL =1;
	private static final int MAX_VERSION = 1;
	private double lowerBoundOutputOffsetUsec;
	private double upperBoundOutputOffsetUsec;
	private int pixelBuffer;
	private int sliderPixelOffset;
	private VideoFormat videoFormat;
	private Map<Integer, VideoFormat> formatNbrToVideoFormatMap;
	
	private MessageParser parser;
	private VideoLineDelayer videoLineDelayer;
	private FeatureAlarmsHandler alarmsHandler;
	
	public enum Params
	{
		VLD_INPUT_WINDOW,
		VLD_OUTPUT_OFFSET,
		VLD_OUTPUT_TIMING_TO_REF_MSG,
		VLD_INPUT_WINDOW_RANGE_MSG,
		VLD_INPUT_WINDOW_STATUS,
		;
		
		public String info()
		{
			return name() + "_INFO";
		}
	}
	
	/**
	 * This is the definition of the alarms for the service feature.
	 */
	public enum Alarms
	{
		INPUT_WINDOW_ALARM("Input Timing outside range"),
		INPUT_WINDOW_TEXT_ALARM("Input Timing to reference");
		
		private final String alarmName;
		Alarms( String alarmName )
		{
			this.alarmName = alarmName;
		}
		
		public String getAlarmName( )
		{
			return alarmName;
		}
	}
	
	private final String outputTimingToRefPattern =
		"{0, number, #.##} {1} {2, number, #.##} "
		+ Units.MICROSEC.getLabel();
	
	private final String inputWindowRangePattern =
		"{0, number, #.#} {1} to {2, number, #.#} {3}";
	
	/**
	 * Gives the plural at or below -1 and above 1, and the singular in between. For example, -9.5
	 * gives "lines" and 0.5 gives " line ".
	 */
	private final ChoiceFormat lineFormat = new ChoiceFormat(
		"-1#lines|-1.0<line| 0#line | 1#line |1.0<lines");
	private boolean initialized = false;
	private final String ALARM_GROUP = "VideoLineDelayerAlarmGroup";
	private final String ALARM_GROUP_TITLE = "Video Line Delayer";
	
	public VideoLineDelayerFeature( int version,
		ServiceFeaturesCommunicationHandler comm, MessageParser parser,
		String name, String serviceToken )
	{
		// The superclass is constructed before the version is checked. Only versions from 1 to
		// MAX_VERSION are accepted.
		super( version, comm, name, serviceToken );
		if( version < 1 || version > MAX_VERSION )
			throw new IllegalArgumentException( "Requested version: " + version
				+ " Valid versions: 1-" + MAX_VERSION );
		getFormatNbrToVideoFormatMap();

		setVideoFormat( VideoFormat.SD525 );
		setVideoLineDelayer( new VideoLineDelayer() );
		setParser( parser );
		// The buffer must be set before initialize(), which uses it for the slider offset and the
		// bounds.
		setPixelBuffer( 20 );
	}
	
	/**
	 * Initialize the internal state of the feature.
	 */
	public void initialize( )
	{
		 // The offset is half of a line plus a 20-pixel buffer on each side, truncated by integer
		 // division. For example, SD525 gives (1716 + 2*20)/2 = 878. It must be recomputed
		 // whenever the format changes.
		 setSliderPixelOffset( (getVideoFormat().getPixelsPerLine() + 2 * pixelBuffer)/2 );
		 prepareInitialClientData();
		 initialized = true;
	}
	
	private Map<Integer, VideoFormat> getFormatNbrToVideoFormatMap( )
	{
		// The format numbers do not follow the enum order, because 60 Hz variants come before 50
		// Hz ones. Ordinal() cannot replace this map.
		if( formatNbrToVideoFormatMap == null )
		{
			formatNbrToVideoFormatMap = new HashMap<>();
			formatNbrToVideoFormatMap.put( 0, VideoFormat.SD525 );
			formatNbrToVideoFormatMap.put( 1, VideoFormat.SD625 );
			formatNbrToVideoFormatMap.put( 2, VideoFormat.HD1080I_60 );
			formatNbrToVideoFormatMap.put( 3, VideoFormat.HD1080I_50 );
			formatNbrToVideoFormatMap.put( 4, VideoFormat.HD720P_60 );
			formatNbrToVideoFormatMap.put( 5, VideoFormat.HD720P_50 );
			formatNbrToVideoFormatMap.put( 6, VideoFormat.HD1080P_30 );
			formatNbrToVideoFormatMap.put( 7, VideoFormat.HD1080P_24 );
			formatNbrToVideoFormatMap.put( 8, VideoFormat.HD1080PSF_24 );
			formatNbrToVideoFormatMap.put( 9, VideoFormat.HD1080P_25 );
			formatNbrToVideoFormatMap.put( 10, VideoFormat.HD1080P_60_A );
			formatNbrToVideoFormatMap.put( 11, VideoFormat.HD1080P_50_A );
			formatNbrToVideoFormatMap.put( 12, VideoFormat.HD1080P_60_B_DL );
			formatNbrToVideoFormatMap.put( 13, VideoFormat.HD1080P_50_B_DL );
			formatNbrToVideoFormatMap.put( 14, VideoFormat.HD1080P_60_B_DS );
			formatNbrToVideoFormatMap.put( 15, VideoFormat.HD1080P_50_B_DS );
		}
		return formatNbrToVideoFormatMap;
	}

	private int getSliderPixelOffset( )
	{
		return sliderPixelOffset;
	}

	private void setSliderPixelOffset( int val )
	{
		sliderPixelOffset = val;
	}

	private MessageParser getParser( )
	{
		return parser;
	}
	
	private void setParser( MessageParser parser )
	{
		this.parser = parser;
	}
	
	private FeatureAlarmsHandler getAlarmsHandler( )
	{
		// This is created lazily, so initAlarms and the dispatch calls share one handler bound to
		// the card name.
		if( alarmsHandler == null )
			alarmsHandler = new FeatureAlarmsHandler( getCardName() );
		return alarmsHandler;
	}

	private int getPixelBuffer( )
	{
		return pixelBuffer;
	}
	
	private void setPixelBuffer( int pixelBuffer )
	{
		this.pixelBuffer = pixelBuffer;
	}
	
	/**
	 * Sets the given parameter to the given value. This sends the new
	 * parameter and its associated value to the card.
	 */
	@Override
	public boolean setParameter( Object paramID, String type, Object val )
	{
		assert initialized : 
			"The feature is not initialized, invoke initialize()";
		// Only a String naming a Params constant is sent to the card. Any other ID returns false
		// without sending.
		if( !( paramID instanceof String ) )
			return false;
		Params param;
		try
		{
			param = Params.valueOf( (String)paramID );
		}
		catch( IllegalArgumentException e )
		{
			return false;
		}
		
		if( param == null )
			return false;
		
		// The parser's bytes go to the card unchanged.
		byte[] msg = getParser().getOutboundMessage( param.name(), val );
		getCommunicationHandler().sendMessageToCard( param.name(), false, msg );
		return true;
	}

	/**
	 * Sets the given input video settings.
	 * This updates the settings of input window settings and
	 * the input reference offset to the given values and updates the
	 * clients about the new values.
	 * @param inputWindow the inputWindow to apply
	 * @param pxlOutputOffset the output offset in pixel.
	 */
	public void processInputVideoSettings( int inputWindow, int pxlOutputOffset)
	{
		assert initialized : 
			"The feature is not initialized, invoke initialize()";
		// Both values are stored before the two messages are computed, because those messages read
		// them back from the delayer.
		VideoLineDelayer videoLineDelayer = getVideoLineDelayer();
		videoLineDelayer.setInputWindow( inputWindow );
		int val = inputWindow-INPUT_WINDOW_MIN_VAL; //the range starts at 1
		getCommunicationHandler().sendToClients( 
			Params.VLD_INPUT_WINDOW.name(), new MTParameter( val ) );
		videoLineDelayer.setOutputOffset( pxlOutputOffset );
		val = convertPixelOffsetToUsec(pxlOutputOffset);
		getCommunicationHandler().sendToClients( 
			Params.VLD_OUTPUT_OFFSET.name(), new MTParameter( val ) );
		getCommunicationHandler().sendToClients( 
			Params.VLD_INPUT_WINDOW_RANGE_MSG.name(), 
			new MTParameter( computeInputWindowRangeMsg() ) );
		getCommunicationHandler().sendToClients( 
			Params.VLD_OUTPUT_TIMING_TO_REF_MSG.name(), 
			new MTParameter( computeTotalDelayMsg() ) );
	}
	
	/**
	 * Updates the status of the range check if the input timing is within the range.
	 * @param val 0 when within range, 1 when outside range, anything else is unknown.
	 */
	public void processInputTimingRangeAlarm( int val )
	{
		assert initialized : 
			"The feature is not initialized, invoke initialize()";
		getCommunicationHandler().sendToClients(
			Params.VLD_INPUT_WINDOW_STATUS.name(), new MTParameter( val ) );
		FeatureAlarmsHandler.AlarmStatus status;
		switch ( val )
		{
			case 0:
				status = FeatureAlarmsHandler.AlarmStatus.OK;
				break;
			case 1:
				status = FeatureAlarmsHandler.AlarmStatus.ERROR;
				break;	
			default:
				status = FeatureAlarmsHandler.AlarmStatus.UNKNOWN;
				break;
		}
		getAlarmsHandler().dispatchAlarm( Alarms.INPUT_WINDOW_ALARM.name(), status );
		// Both alarms receive the same status, and the text alarm also carries the current total
		// delay.
		getAlarmsHandler().dispatchAlarm( Alarms.INPUT_WINDOW_TEXT_ALARM.name(), status,
			computeTotalDelayMsg() );
	}

	@Override
	protected String getName( )
	{
		return "VideoLineDelayer";
	}

	public VideoLineDelayer getVideoLineDelayer( )
	{
		return videoLineDelayer;
	}

	public void setVideoLineDelayer( VideoLineDelayer videoLineDelayer )
	{
		this.videoLineDelayer = videoLineDelayer;
	}

	/**
	 * Prepares the initial data and sends it to the clients. Used mainly to 
	 * layout the control panel fields.
	 */
	private void prepareInitialClientData( )
	{
		// This must run first, because the horizontal slider info below reads the bounds it sets.
		computeOutputOffsetBounds();
		MTSliderInfo slInfo = new MTSliderInfo( "Vertical", 1d, 10.0, 1.0, 2, 0.0,
			Units.LINES.getLabel() );
		MTParameter param = new MTParameter( slInfo, 21,
			true, 2 );
		getCommunicationHandler().sendToClients(
			Params.VLD_INPUT_WINDOW.info(), param );
		int  inputWindowSliderVal = getVideoLineDelayer().getInputWindow()-INPUT_WINDOW_MIN_VAL;//The range starts at 1
		getCommunicationHandler().sendToClients(
			Params.VLD_INPUT_WINDOW.name(), new MTParameter(inputWindowSliderVal));
		
		slInfo = new MTSliderInfo( "Horizontal", getLowerBound(), getUpperBound(),
			getPixelStep(), getFastStep(), 0.0,	Units.MICROSEC.getLabel() );
		param = new MTParameter( slInfo, 21,
			true, 2 );
		getCommunicationHandler().sendToClients(
			Params.VLD_OUTPUT_OFFSET.info(), param );
		getCommunicationHandler().sendToClients(
			Params.VLD_OUTPUT_OFFSET.name(), new MTParameter(
				convertPixelOffsetToUsec(getVideoLineDelayer().getOutputOffset()) ) );
		getCommunicationHandler().sendToClients( 
			Params.VLD_OUTPUT_TIMING_TO_REF_MSG.name(), 
			new MTParameter( computeTotalDelayMsg() ) );
		MTStatus[] inputStatus = {
			new MTStatus(
				"input timing within range",
				null,
				"Valid",
				1 ),
			new MTStatus(
				"input timing outside range",
				null,
				"Invalid",
				3 ),
			new MTStatus(
				"No input signal", null, null, -1 )
		};
		MTStatusInfo stInfo = new MTStatusInfo( "Vertical:", inputStatus );
		param = new MTParameter(
			stInfo,
			23, true,
			1 );
		getCommunicationHandler().sendToClients(
			Params.VLD_INPUT_WINDOW_STATUS.info(), param );
	}

	private VideoFormat getVideoFormat( )
	{
		return videoFormat;
	}

	/**
	 * Sets the video format to the given video format and
	 * reinitializes the feature if it was already initialized.
	 * @param format
	 */
	public void setVideoFormat( VideoFormat format )
	{
		this.videoFormat = format;
		// When already initialized, this recomputes the slider offset and bounds and resends the
		// panel layout. The constructor call happens before initialization, so it only stores the
		// format.
		if( initialized )
			initialize();
	}

	/**
	 * Sets the video format to the given video format 
	 * identified by the video format number. 
	 * @param videoFormat
	 */
	public void setVideoFormat( int videoFormat )
	{
		// Only format numbers 0 to 15 are mapped. Any other number gives null, which the assert
		// catches only when assertions are enabled.
		VideoFormat format = getFormatNbrToVideoFormatMap().get( videoFormat );
		assert format!= null: 
			"Error in the video format mapping, no mapping found for "+videoFormat;
		
		setVideoFormat( format );
	}

	double getLowerBound( )
	{
		return lowerBoundOutputOffsetUsec;
	}
	
	private void setLowerBound( double val )
	{
		lowerBoundOutputOffsetUsec = val;
	}
	
	double getUpperBound( )
	{
		return upperBoundOutputOffsetUsec;
	}
	
	private void setUpperBound( double val )
	{
		upperBoundOutputOffsetUsec = val;
	}
	
	private int getFastStep( )
	{
		// This is 10% of the slider span, truncated. For SD525, 65.04 * 0.1 gives 6.
		return (int) ( ( getUpperBound() - getLowerBound() ) * 0.1 );
	}
	
	private double getPixelStep( )
	{
		// This is the duration of one sample in µs. For example, 1/27 ≈ 0.037 at SD525.
		return 1.0 / getVideoFormat().getSamplingRate();
	}

	/**
	 * This only shifts by sliderPixelOffset and does no scaling by the sampling rate. With SD525,
	 * a slider value of 0 gives -878.
	 */
	public int convertUsecOffsetToPixel( int usecOffset )
	{
		return usecOffset - getSliderPixelOffset();
	}
	
	private int convertPixelOffsetToUsec( int pixelOffset )
	{
		return pixelOffset + getSliderPixelOffset();
	}

	public String computeTotalDelayMsg( )
	{
		double inputWindow = getVideoLineDelayer().getInputWindow();
		Object[] args = {
			inputWindow,
			lineFormat.format( inputWindow ),
			getVideoLineDelayer().getOutputOffset()/getVideoFormat().getSamplingRate()};
		StringBuilder msg = new StringBuilder( "Total Delay: " );
		msg.append( MessageFormat.format( outputTimingToRefPattern, args ) );
		return msg.toString();
	}
	
	public String computeInputWindowRangeMsg( )
	{
		int inputWindow = getVideoLineDelayer().getInputWindow();
		// The range is the ten lines ending half a line before the window. For example, a window
		// of 1 gives "-9.5 lines to 0.5 line".
		double upperBound = inputWindow - 0.5;
		double lowerBound = upperBound - 10;
		return MessageFormat.format(
			inputWindowRangePattern,
			lowerBound, lineFormat.format( lowerBound ),
			upperBound, lineFormat.format( upperBound ) );
	}

	public void computeOutputOffsetBounds( )
	{
		VideoFormat video = getVideoFormat();
		// Gives the half-range in microseconds, because pixels divided by MHz gives µs. For
		// example, SD525 gives (1716 + 40)/27/2 ≈ 32.52, so the slider spans about ±32.52.
		double offsetValueUsec = ( video.getPixelsPerLine()
			+ 2 * getPixelBuffer() ) / video.getSamplingRate() / 2.0;
		setLowerBound( -offsetValueUsec );
		setUpperBound( offsetValueUsec );
	}

	@Override
	public void initAlarms(
		ServiceAlarmGroup serviceGroup,
		ServiceAlarmHandler handler,
		Map<String, ServiceAlarm2> alarms,
		List<ServiceAlarmCommand> alarmCommandList )
	{
		FeatureAlarmsHandler alarmsHandler = getAlarmsHandler();
		alarmsHandler.init( serviceGroup, ALARM_GROUP, ALARM_GROUP_TITLE,
			handler, alarms, alarmCommandList );
		alarmsHandler.createLeafAlarm(
			Alarms.INPUT_WINDOW_ALARM.name(),
			Alarms.INPUT_WINDOW_ALARM.getAlarmName(), 
			FeatureAlarmsHandler.AlarmType.OVERALLSTATUS, true );
		alarmsHandler.createLeafAlarm(
			Alarms.INPUT_WINDOW_TEXT_ALARM.name(),
			Alarms.INPUT_WINDOW_TEXT_ALARM.getAlarmName(), 
			FeatureAlarmsHandler.AlarmType.STATUS_TEXT, true );
	}

    /**
     *  Local Opcode Helper interface
     */
    public interface VideoLineDelayerHandler<T> extends ServiceFeatureOpcodeHelper<T>
    {
    }
}
