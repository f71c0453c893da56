/*
 * Draws a single vertical loudness bar for a value limited to -44 to -14, with a labelled scale to
 * its right. setValue clamps the value and repaints only when it changes. paint gives the bar the
 * left third of the width and the scale the rest. In SINGLE_ZONE mode the bar is one colour, lit
 * from the bottom up to the value. In TRI_ZONE mode, dimmed low, middle and high bands are painted
 * first, and the lit part is then drawn over them in zone colours. Grid lines and the scale are
 * drawn last.
 */
package com.briberia.feature.loudnesslogger.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class LoudnessMonitorMeter extends JPanel {

private static final long serialVersionUID = 1L;

	private final static Logger log = Logger.getLogger( LoudnessMonitorMeter.class );
	
	/**
	 * Chooses between the one-colour bar and the three-band bar.
	 */
	public enum LoudnessMeterDisplayMode {
	    SINGLE_ZONE,
	    TRI_ZONE
	  }  	

	// Colours are per meter: each one can be set on its own.
	private Color colorBackground = Color.DARK_GRAY.brighter();
	private Color colorHigh_ON = Color.RED;
	/**
	 * Each "OFF" colour is the "ON" colour darkened twice and marks the unlit part of a band. The
	 * setters recompute it, so the two stay paired.
	 */
	private Color colorHigh_OFF = colorHigh_ON.darker().darker();
	private Color colorMiddle_ON = Color.GREEN;
	private Color colorMiddle_OFF = colorMiddle_ON.darker().darker();
	private Color colorLow_ON = Color.YELLOW;
	private Color colorLow_OFF = colorLow_ON.darker().darker();
	private Color colorMono_ON = Color.GREEN;
	private Color colorMono_OFF = Color.GREEN.darker().darker();
	private Color colorScale = Color.GRAY.brighter();
	private static String[] labels = { "14", "19", "24", "29", "34" , "39", "44" };
    
    Font scaleFont = new Font( "Default" , Font.PLAIN, 9);
    

    private int nrSegments = 6;
    
    private int minValue = -44;
    private int maxValue = -14;
    private int hTop = 5;
    private int hBottom = 16;
    private int hTitle = 0;
    
    private int gapGraticule = 2;
    private int gapText = 2;
    private double graticuleRatio = 0.3; // ratio graticule to scale width

    /**
     * Starts at the bottom of the range, so the bar begins empty.
     */
    private double value = minValue;

    private LoudnessMeterDisplayMode displayMode = LoudnessMeterDisplayMode.SINGLE_ZONE;
    
	public LoudnessMonitorMeter( ) {

		super();
		
		setBackground( colorBackground );
		
	}
	
	public LoudnessMonitorMeter( LoudnessMeterDisplayMode displayMode ) {

		super();
		
		setBackground( colorBackground );
		setDisplayMode( displayMode );

	}
	
	public void setDisplayMode( LoudnessMeterDisplayMode mode ) {
		displayMode = mode;
		repaint();
	}
	
	public void setMonocolor( Color colorON ) {
		colorMono_ON = colorON;
		colorMono_OFF = colorMono_ON.darker().darker();
		repaint();
	}
	
	public void setColors( Color colorLow, Color colorMiddle, Color colorHigh ) {
		colorHigh_ON = colorHigh;
		colorHigh_OFF = colorHigh_ON.darker().darker();
		
		colorMiddle_ON = colorMiddle;
		colorMiddle_OFF = colorMiddle_ON.darker().darker();
		
		colorLow_ON = colorLow;
		colorLow_OFF = colorLow_ON.darker().darker();;
		
		repaint();
	}
	
	@Override
	public void paint( Graphics g ) {
	
		super.paint( g );
		
		int _w = getWidth();
		int _h = getHeight();
		
		if ( _w == 0 || _h == 0 ) return;
		
		Graphics2D g2d = (Graphics2D) g;

		double y1 = hTop;
		// The bottom 16 pixels are left free, and the bar spans from y1 = 5 to y2.
		double y2 = _h - hBottom - hTitle;;
		double y3 = _h - hTitle;
		double y4 = _h;
		
		double x1 = 0;
		// Integer division, so the bar width is rounded down to whole pixels.
		double x2 = _w / 3;
		double x3 = _w;
		
		if ( displayMode == LoudnessMeterDisplayMode.SINGLE_ZONE ) {
			drawSegments( g2d, x1, y1, x2, y2, value );
		}
		else {
			drawInactiveSegments( g2d, x1, y1, x2, y2 );
			drawActiveSegments( g2d, x1, y1, x2, y2, value );
		}
		
		drawBorders( g2d, x1, y1, x2, y2, Color.BLACK );
		drawScale( g2d, x2, y1, x3, y2, colorScale );
		
	}

	private void drawInactiveSegments( Graphics2D g2d, double x1, double y1, double x2, double y2 ) {
		// Six equal segments are taken from the top down: the high band gets two, the middle band
		// one and the low band three. With the range -44 to -14 each segment spans 5 units, so the
		// band edges fall at -24 and -29.
		double segmentH = ( y2 - y1 ) / nrSegments;
		double x,y,w,h;
		
		g2d.setColor( colorHigh_OFF );
		x = x1; y = y1; w = x2 - x1; h = segmentH * 2d; // segments 0..1
		Rectangle2D rectangleRed = new Rectangle2D.Double( x, y, w, h );
		g2d.fill( rectangleRed );
		
		g2d.setColor( colorMiddle_OFF );
		y += h; h = segmentH; //! continue from prev y
		Rectangle2D rectangleGreen = new Rectangle2D.Double( x, y, w, h ); 
		g2d.fill( rectangleGreen );
		
		g2d.setColor( colorLow_OFF );
		y += h; h = segmentH * 3d; //! continue from prev y; segments 3..5
		Rectangle2D rectangleYellow = new Rectangle2D.Double( x, y, w, h ); 		
		g2d.fill( rectangleYellow );

	}


	private void drawActiveSegments( Graphics2D g2d, double x1, double y1, double x2, double y2, double value ) {
		double segmentH = ( y2 - y1 ) / nrSegments;
		double scale = ( y2 - y1 ) / Math.abs( maxValue - minValue );
		// Lit height above the baseline. For example, with 30 units across 6 segments, -19 is 25
		// units above -44, which gives 5 segment heights.
		double yValue = Math.abs( value - minValue ) * scale;

		Rectangle2D rectangleYellow;
		double x,y,w,h;
		
		if ( value <= minValue ) {
			return;
		}
		
		else if ( value <= -29d ) {
			
			// The whole lit part lies in the low band and is filled from the baseline up to the
			// value.
			g2d.setColor( colorLow_ON );
			x = x1; y = y2 - yValue; w = x2 - x1; h = yValue;
			
			log.info( "value=" + value + " yValue=" + yValue + " x=" + x + " y=" + y + " w=" + w + " h=" + h );
			
			rectangleYellow = new Rectangle2D.Double( x, y, w, h ); 
			g2d.fill( rectangleYellow );
		}
		
		else if ( value <= -24d ) {

			//segments 3...5
			g2d.setColor( colorLow_ON );
			// The low band is fully lit, and the middle band is filled only from its bottom up to
			// the value.
			x = x1; y = y1 + segmentH * 3; w = x2 - x1; h = segmentH * 3d;
			rectangleYellow = new Rectangle2D.Double( x, y, w, h ); 		
			g2d.fill( rectangleYellow );

			x = x1; w = x2 - x1; y = y2 - yValue; h = yValue - segmentH * 3d;
			g2d.setColor( colorMiddle_ON );
			Rectangle2D rectangleGreen = new Rectangle2D.Double( x, y, w, h ); 
			g2d.fill( rectangleGreen );
			
		}
			
		else if ( value <= -14d ) {

			//segments 3..5
			g2d.setColor( colorLow_ON );
			// The low and middle bands are fully lit here. Only the high band is partial.
			x = x1; y = y1 + segmentH * 3; w = x2 - x1; h = segmentH * 3d;
			rectangleYellow = new Rectangle2D.Double( x, y, w, h ); 		
			g2d.fill( rectangleYellow );

			// segment 2
			y = y1 + segmentH * 2; h = segmentH;
			g2d.setColor( colorMiddle_ON );
			Rectangle2D rectangleGreen = new Rectangle2D.Double( x, y, w, h ); 
			g2d.fill( rectangleGreen );
			
			// segments 0..1
			g2d.setColor( colorHigh_ON );
			// The height is measured above the four lower segments. For -19, yValue is 5 segments,
			// so h is 1 segment starting at y1 + segmentH.
			x = x1; w = x2 - x1; y = y2 - yValue; h = yValue - segmentH * 4d;
			Rectangle2D rectangleRed = new Rectangle2D.Double( x, y, w, h );
			g2d.fill( rectangleRed );
		
		}

	}

	private void drawSegments( Graphics2D g2d, double x1, double y1, double x2, double y2, double value ) {
		// The unlit rectangle fills from the top down to the value, and the lit one fills from
		// there to the baseline, so together they always cover the whole bar.
		double scale = ( y2 - y1 ) / Math.abs( maxValue - minValue );
		double yHeight = Math.abs( value - minValue ) * scale;
		
		g2d.setColor( colorMono_OFF );
		Rectangle2D rectangleOFF = new Rectangle2D.Double( x1, y1, x2 - x1, y2 - y1 - yHeight );
		g2d.fill(rectangleOFF);
			
		g2d.setColor(colorMono_ON);
		Rectangle2D rectangleON = new Rectangle2D.Double( x1, y2 - yHeight, x2 - x1, yHeight );
		g2d.fill(rectangleON);

	}

	private void drawBorders( Graphics2D g2d, double x1, double y1, double x2, double y2, Color color ) {
		double segmentH = ( y2 - y1 ) / nrSegments;
		
		g2d.setColor( color );
		
		g2d.drawLine(  (int)x1 , (int)y1 , (int)x1 , (int)y2 );
		g2d.drawLine(  (int)x2 , (int)y1 , (int)x2 , (int)y2 );
		
		double y = y1;
		// The loop draws nrSegments + 1 horizontal lines, including both the top and bottom edges.
		for ( int i=0; i<=nrSegments; i++ ) {
			g2d.drawLine( (int)x1 , (int)y , (int)x2 , (int)y );
			y += segmentH;
		}

	}

	private void drawScale(Graphics2D g2d, double x1, double y1, double x2, double y2, Color color ) {
	
		g2d.setFont( scaleFont );
		g2d.setColor( color );

		double segmentH = ( y2 - y1 ) / nrSegments;
		
		double xL = x1 + gapGraticule; // start drawing from this point on the x axis (left)
		double xR = x1 + ( x2 - x1 ) * graticuleRatio; // finish drawing here (right)
		double xString = xR + gapText;
		
		double y = y1; // start drawing from here vertically
		
		int nrLines = nrSegments + 1; // could be less...
		if ( labels.length < nrLines ) nrLines = labels.length; 
		
		for ( int i=0; i< nrLines; i++ ) {
			g2d.drawLine( (int)xL , (int)y , (int)xR , (int)y );
			// Every segment gets a tick, but only indices 0, 3 and 6 get a text label ("14", "29"
			// and "44").
			if ( i % 3 == 0 ) g2d.drawString( labels[ i ] , (int)xString , (int)(y + 4) );
			y += segmentH;
		}

	}

	private void refresh() {
		repaint();
	}
	
	/*
	 * set current snapshot value
	 */
	public void setValue( double val ) {
		
		if ( val > maxValue ) {
			val = maxValue;
		}
		else if ( val < minValue ) { 
			val = minValue; 
		}
		
		// An unchanged clamped value skips the repaint.
		if ( value == val ) return;
		value = val;
		
		refresh();	
		
	}
	
    public void reset() {
    	// Sets the value back to the bottom of the range, so the bar is drawn empty.
    	value = minValue;
    	refresh();
    }
 

}
