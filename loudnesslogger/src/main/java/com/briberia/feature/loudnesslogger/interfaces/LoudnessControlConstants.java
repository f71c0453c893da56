/*
 * Holds the string keys that name loudness-control parameters, grouped into arrays: global
 * configuration, segment markers, program settings, program input channels and program buttons. It
 * also holds single keys for program control, monitoring, program select, apply and segment name
 * and reset, plus numeric codes for parameter object types. Positions in the arrays carry meaning
 * only through whatever code indexes them.
 */
package com.briberia.feature.loudnesslogger.interfaces;

public interface LoudnessControlConstants {
	public static final String[] GLOBAL_CONFIG_PARAM_KEY = {
            "GlobalConfigMeterMode",
            "GlobalConfigTarget",
            "GlobalConfigShortTermTimeWindow",
            "GlobalConfigRelativeGating",
            "GlobalConfigUnit"};
    public static final String[] GLOBAL_CONFIG_SEGMENT_MARKER_KEY = {
            "GlobalConfigSegmentMarker0",
            "GlobalConfigSegmentMarker1",
            "GlobalConfigSegmentMarker2",
            "GlobalConfigSegmentMarker3"};
    public static final String GLOBAL_CONFIG_PROGRAM_CONTROL_KEY =
            "GlobalConfigProgramControl";
    public static final String GLOBAL_CONFIG_ENABLE_MONITORING_KEY =
            "GlobalConfigEnableLoudnessMonitoring";
	public static final String[] PROGRAM_SETTING_KEY = { 
            "PGMOperationMode",
            "PGMManualCodingMode"};
	/**
	 * Six input channel keys, in the order left, right, center, LFE, Ls, Rs.
	 */
	public static final String[] PROGRAM_INPUT_CHANNEL_KEY = {
            "PGMLeftInputChannel",
            "PGMRightInputChannel",
            "PGMCenterInputChannel",
            "PGMLFEInputChannel",
            "PGMLsInputChannel",
            "PGMRsInputChannel"
	};
    public static final String[] GLOBAL_CONFIG_PROGRAM_BUTTON_KEY = {
        "GlobalConfigResetButton",
        "GlobalConfigRunningButton"
	};
    public static final String GLOBAL_PROGRAM_SELECT_BUTTON_KEY =
        "GlobalConfigProgramSelectButton";

    /**
     * A compile-time constant, so code that tests it sees a fixed true value.
     */
    public static final boolean GLOBAL_CONFIG_ENABLE_APPLY_BUTTON = true;
    public static final String GLOBAL_CONFIG_APPLY_BUTTON_KEY =
            "GlobalConfigApplyButton";

	// parameter object types
    public final int GLOBAL_CONFIG_OBJ_TYPE_UINT16 = 1;
    /**
     * Interface fields are implicitly public static final, so these type codes are constants like
     * the others even without static.
     */
    public final int GLOBAL_CONFIG_OBJ_TYPE_UINT8 = 2;
    public final int GLOBAL_CONFIG_OBJ_TYPE_IP_ADDRESS = 3;
    public final int GLOBAL_CONFIG_OBJ_TYPE_BUTTON = 4;
    public final int GLOBAL_CONFIG_OBJ_TYPE_TOGGLE = 5;
    public final int GLOBAL_CONFIG_OBJ_TYPE_OPTION = 6;
    public final int GLOBAL_CONFIG_OBJ_TYPE_STRING = 7;
    
    public static final String SEGMENT_NAME_KEY =
                "dSegmentName";
    public static final String SEGMENT_RESET_KEY =
            "dSegmentReset";
}
