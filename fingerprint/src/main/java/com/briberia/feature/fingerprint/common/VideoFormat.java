/*
 * Describes one video feed's raster and scan (pixels per line, lines, interlaced or progressive,
 * field or frame rate) and maps it to or from a format id from 0 to 7, or -1 when the combination
 * is not recognised. The constructors that take dimensions compute the id through setID, while the
 * id constructor fills in the dimensions from a fixed table. Both directions use the same rates,
 * so an id-built object passed back through setID yields the same id.
 */
package com.briberia.feature.fingerprint.common;

public class VideoFormat
{
	private boolean interlaced;
	private double frequency;
	private int lines;
	private int pixels;
	private int id;   /* Format id, or -1 if not defined */
	/**
	 * Feed number, returned by getChannel and printed in toString.
	 */
	private int feed;

	public int getChannel()
	{
		return feed;
	}

	public int getLines()
	{
		return lines;
	}

	public VideoFormat(int feed, int pixels, int lines, boolean interlaced,
			double frequency)
	{
		this.feed = feed;
		this.lines = lines;
		this.pixels = pixels;
		this.interlaced = interlaced;
		this.frequency = frequency;
		setID();
	}

	/**
	 * Matches with exact double equality, so only the values 59.94, 60.00 and 50.00 are
	 * recognised; for example 1920x1080 progressive at 50.00 gives id 7, while 1920x1080 at 25.0
	 * stays -1.
	 */
	private void setID()
	{
		/* Derive the video format id from the resolution, scan and frequency */

		id = -1; //default to unknown
		if(pixels == 720)
		{
			if(lines == 480 && interlaced
					&& (frequency == 59.94 || frequency == 60.00))
			{
				id = 0;
			}
			else if(lines == 576 && interlaced && frequency == 50.00)
			{
				id = 1;
			}
		}
		else if(pixels == 1920) //1080
		{
			if(interlaced)
			{
				if(lines == 1080)
				{
					if(frequency == 59.94 || frequency == 60.00)
					{
						id = 2;
					}
					else if(frequency == 50.00)
					{
						id = 3;
					}
				}
			}
			else
			{
				// Progressive 1080 lines gets ids 6 and 7, after the 720-line progressive ids 4
				// and 5.
				if(lines == 1080)
				{
					if(frequency == 59.94 || frequency == 60.00)
					{
						id = 6;
					}
					else if(frequency == 50.00)
					{
						id = 7;
					}
				}
			}
		}
		else if(pixels == 1280)
		{
			if(lines == 720 && !interlaced)
			{
				if(frequency == 59.94 || frequency == 60.00)
				{
					id = 4;
				}
				else if(frequency == 50.00)
				{
					id = 5;
				}
			}
		}
	}

	/**
	 * The 59.94/60.00 ids are rebuilt as 59.94. An id outside 0 to 7 is stored as given, but
	 * pixels, lines and frequency stay 0 and interlaced stays false.
	 */
	public VideoFormat(int feed, int id)
	{
		this.feed = feed;
		this.id = id;
		switch(id)
		{
		case 0: // 720,480I
			pixels = 720;
			lines = 480;
			interlaced = true;
			frequency = 59.94;
			break;
		case 1: // 720,576I
			pixels = 720;
			lines = 576;
			interlaced = true;
			frequency = 50.00;
			break;
		case 2: // 1920,1080I
			pixels = 1920;
			lines = 1080;
			interlaced = true;
			frequency = 59.94;
			break;
		case 3: //1920,1080I
			pixels = 1920;
			lines = 1080;
			interlaced = true;
			frequency = 50.00;
			break;
		case 4: // 1280,720P
			pixels = 1280;
			lines = 720;
			interlaced = false;
			frequency = 59.94;
			break;
		case 5: // 1280,720P
			pixels = 1280;
			lines = 720;
			interlaced = false;
			frequency = 50.00;
			break;
		case 6: // 1920,1080P
			pixels = 1920;
			lines = 1080;
			interlaced = false;
			frequency = 59.94;
			break;
		case 7: // 1920,1080P
			pixels = 1920;
			lines = 1080;
			interlaced = false;
			frequency = 50.00;
			break;
		}
	}

	/**
	 * Interlaced stays false and frequency stays 0.0, so setID matches no branch and the id is
	 * always -1.
	 */
	public VideoFormat(int feed, int pixels, int lines)
	{

		this.feed = feed;
		this.lines = lines;
		this.pixels = pixels;
		setID();

	}

	public int getPixels()
	{
		return pixels;
	}

	public boolean isInterlaced()
	{
		return interlaced;
	}

	public double getFrequency()
	{
		return frequency;
	}

	public int getID()
	{
		return id;
	}

	@Override
	public String toString()
	{
		String tmp = interlaced ? "i" : "p";
		return ("Feed " + feed + ": " + pixels + "X" + lines + tmp + " @ "
				+ frequency + "Hz" + " " + "(ID: " + id + ")");
	}
}
