package com.briberia.feature.videolinedelayer;

public class VideoLineDelayer implements Cloneable
{

	/**
	 * The window starts at 1, which matches INPUT_WINDOW_MIN_VAL. Clients receive it shifted down
	 * by one.
	 */
	private int hLine = 1;
	/**
	 * This is in pixels. The feature divides it by the sampling rate to show µs.
	 */
	private int outputOffset = 0;
	private int outputComp;
	/**
	 * This is transient, and equals, hashCode and clone all leave it out. Clone shares the same
	 * array, because Object.clone() is shallow.
	 */
	private transient byte[] densiteMsg;

	public int getInputWindow()
	{
		return hLine;
	}

	/**
	 * @param hLine
	 * @return true if hLine was changed
	 */
	public boolean setInputWindow( int hLine )
	{
		if( this.hLine == hLine )
			return false;
		this.hLine = hLine;
		return true;
	}

	public int getOutputOffset()
	{
		return outputOffset;
	}

	/**
	 * @param pixelOffset
	 * @return true if this pixel offset caused a change to a new value
	 */
	public boolean setOutputOffset( int pixelOffset )
	{
		if( this.outputOffset == pixelOffset )
			return false;
		this.outputOffset = pixelOffset;
		return true;
	}

	public int getOutputCompensation()
	{
		return outputComp;
	}

	/**
	 * Unlike the other setters, this does not report whether the value changed.
	 */
	public void setOutputCompensation( int outputComp )
	{
		this.outputComp = outputComp;
	}

	public byte[] getDensiteMsg()
	{
		return densiteMsg;
	}

	public void setDensiteMsg( byte[] densiteMsg )
	{
		this.densiteMsg = densiteMsg;
	}



	@Override
	public Object clone( ) throws CloneNotSupportedException
	{
		return super.clone();
	}


	/**
	 * Uses only hLine, outputComp and outputOffset, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode( )
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + hLine;
		result = prime * result + outputComp;
		result = prime * result + outputOffset;
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		if( getClass() != obj.getClass() )
			return false;
		VideoLineDelayer other = (VideoLineDelayer)obj;
		if( hLine != other.hLine )
			return false;
		if( outputComp != other.outputComp )
			return false;
		if( outputOffset != other.outputOffset )
			return false;
		return true;
	}
}
