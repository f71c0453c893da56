package com.briberia.feature.videolinedelayer;

public enum VideoFormat
{
	/**
	 * The arguments are pixels per line, number of lines, and sampling rate in MHz.
	 */
	SD525(1716, 525, 27.0),
	SD625(1728, 625, 27.0),
	HD720P_50(1980, 750, 74.25),
	HD720P_60(1650, 750, 74.17582417582419),
	HD1080I_50(2640, 1125, 74.25),
	HD1080I_60(2200, 1125, 74.17582417582419),
	HD1080P_24(2750, 1125, 74.17582417582419),
	HD1080PSF_24(2750, 1125, 74.17582417582419),
	HD1080P_25(2640, 1125, 74.25),
	HD1080P_30(2200, 1125, 74.17582417582419),
	HD1080P_50_A(2640, 1125, 148.5),
	HD1080P_60_A(2200, 1125, 148.35164835164838),
	HD1080P_50_B_DL(2640, 1125, 148.5),
	HD1080P_60_B_DL(2200, 1125, 148.35164835164838),
	HD1080P_50_B_DS(2640, 1125, 74.25),
	HD1080P_60_B_DS(2200, 1125, 74.17582417582419);
	
	private int pixelsPerLine;
	private int nbrHLines;
	/**
	 * This is in MHz, meaning samples per µs, so pixels divided by samplingRate gives µs. For
	 * example, SD525 gives 1716/27 ≈ 63.56 µs per line.
	 */
	private double samplingRate;
	
	VideoFormat( int pixelsPerLine,
			int nbrHorizontalLines,
			double samplingRate )
	{
		this.pixelsPerLine = pixelsPerLine;
		this.samplingRate = samplingRate;
		nbrHLines = nbrHorizontalLines;
	}
	
    /**
     * Returns the nbr pixels per line
     *
     * @return nbr pixels per line
     */
    public int getPixelsPerLine()
    {
        return pixelsPerLine;
    }
    
    /**
     * @return the number of horizontal lines
     */
    public int getHLineCount()
    {
        return nbrHLines;
    }
    
    /**
     * Returns the sampling rate in MHz
     *
     * @return the sampling rate in MHz
     */
    public double getSamplingRate()
    {
        return samplingRate;
    }
}
