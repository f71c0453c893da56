/*
 * Holds a rectangular zone of a frame as start and stop pixel columns and start and stop lines,
 * where the width and height are stop minus start. It can be built from explicit bounds or from an
 * AWT Rectangle, edited field by field through setters, cloned, and serialized.
 */
package com.briberia.feature.fingerprint.common;

import java.awt.Rectangle;
import java.io.Serializable;

public class ZoneInfo implements Cloneable, Serializable
{
	private static final long serialVersionUID = -8776211475565787672L;
	private int startPixel;
	private int stopPixel;
	private int startLine;
	private int stopLine;

	@Override
	public String toString()
	{
		return "Start Pixel: " + startPixel + ", Stop Pixel: " + stopPixel
				+ ", Start Line: " + startLine +", Stop Line: " + stopLine;
	}

	public ZoneInfo(int startPixel, int stopPixel, int startLine, int stopLine)
	{
		this.startPixel = startPixel;
		this.stopPixel = stopPixel;
		this.startLine = startLine;
		this.stopLine = stopLine;
	}

	public ZoneInfo(Rectangle rect)
	{
		startPixel = rect.x;
		stopPixel = rect.x + rect.width;
		startLine = rect.y;
		stopLine = rect.y + rect.height;
	}

	public int getStopPixel()
	{
		return stopPixel;
	}

	public int getStartLine()
	{
		return startLine;
	}

	public int getStopLine()
	{
		return stopLine;
	}

	public int getStartPixel()
	{
		return startPixel;
	}

	/**
	 * Setters do not check order, so a stop below its start makes this negative.
	 */
	public int getWidth()
	{
		return (stopPixel - startPixel);
	}

	public int getHeight()
	{
		return (stopLine - startLine);
	}

	public void setStartPixel(int startPixel)
	{
		this.startPixel = startPixel;
	}

	public void setStopPixel(int stopPixel)
	{
		this.stopPixel = stopPixel;
	}

	public void setStartLine(int startLine)
	{
		this.startLine = startLine;
	}

	public void setStopLine(int stopLine)
	{
		this.stopLine = stopLine;
	}

	@Override
	public Object clone()
	{
		try
		{
			ZoneInfo tmp = (ZoneInfo)(super.clone());
			tmp.startLine = startLine;
			tmp.startPixel = startPixel;
			tmp.stopLine = stopLine;
			tmp.stopPixel = stopPixel;
			return tmp;
		}
		catch(CloneNotSupportedException exc)
		{
			// On failure the error is logged and the caller receives null.
			FingerprintFeature.log.error("[clone]", exc);
		}
		return null;
	}
}
