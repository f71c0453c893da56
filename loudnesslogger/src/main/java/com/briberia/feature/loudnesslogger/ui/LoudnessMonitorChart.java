/*
 * Draws two scrolling loudness traces, each limited to the range -44 to -14, with a level scale on
 * the right and a time scale along the bottom. setValue clamps each reading and appends it to a
 * fixed-size circular buffer, one per trace, then asks for a repaint. paint measures the panel,
 * creates both buffers on the first paint it gets, and then calls drawGraph, drawScaleY and
 * drawScaleX in that order. Each buffer slot becomes one pixel column, so every new reading shifts
 * the traces one pixel to the left. reset refills both buffers using the width measured at the
 * last paint.
 */
package com.briberia.feature.loudnesslogger.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.log4j.Logger;

public class LoudnessMonitorChart extends JPanel {

private static final long serialVersionUID = 1L;

	private final static Logger log = Logger.getLogger( LoudnessMonitorChart.class );
	
	// Colours are per chart: each one can be set on its own.
	private Color colorBackground = Color.DARK_GRAY.brighter();
	private Color colorSeries_1 = Color.YELLOW;
	private Color colorSeries_2 = Color.GREEN;
	private Color colorScale = Color.GRAY.brighter();
	private Color colorMarker = Color.RED;
	/**
	 * Scale labels run from top to bottom as the magnitudes of maxValue1 down to minValue1, in
	 * steps of 5.
	 */
	private static String[] labels = { "14", "19", "24", "29", "34" , "39", "44" };
	private static String label_Series1 = "S";
	private static String label_Series2 = "M";
	
    private boolean showScaleX = true;
    private boolean showScaleY = true;
    
    Font scaleFont = new Font( "Default" , Font.PLAIN, 9);
    

    private int minValue1 = -44;
    private int maxValue1 = -14;
    private int minValue2 = -44;
    private int maxValue2 = -14;
    private int heightScaleX = 16;
    
    /**
     * Pixel distance between time markers along the bottom scale.
     */
    private int stepScaleX = 50;
    
    private int widthScaleY = 20;
    private int gapGraticule = 0;
    private int gapText = 2;
    private double graticuleRatio = 0.2; // ratio graticule to scale width

    private int nrSegments = 6;

    /**
     * The fields from here on are rewritten on every paint and only carry values between the
     * drawing methods.
     */
    int seriesLength;
    int width;
    int height;
    
    Buffer buffer_series1;
    Buffer buffer_series2;
    
    double scale1;
    double scale2;

    int data1_x1;
    double data1_y1;
    int data1_x2;
    double data1_y2;
    
    double data2_y1;
    double data2_y2;

    
	public LoudnessMonitorChart( ) {

		super();
		
		setBackground( colorBackground );
		
	}
	
	public void setShowScaleY( boolean show ) {
		showScaleY = show;
		// A zero width lets the traces use the whole panel width.
		if ( !showScaleY ) widthScaleY = 0;
	}
	
	public void setShowScaleX( boolean show ) {
		showScaleX = show;
		// The bottom scale strip shrinks to a 5-pixel margin rather than disappearing.
		if ( !showScaleX ) heightScaleX = 5;
	}
	
	public void setColors( Color _color1, Color _color2, Color _colorMarker ) {
		colorSeries_1 = _color1;
		colorSeries_2 = _color2;
		colorMarker = _colorMarker;
		repaint();
	}

	private Buffer createCircularBuffer( final int size, double resetValue ) {
		// The buffer is prefilled to capacity, so from the start each add evicts the oldest entry
		// and the size stays equal to the graph width.
		final Buffer buffer = BufferUtils.synchronizedBuffer( new CircularFifoBuffer( size ) );
		for ( int i = 0; i < size; i++ ) {
			buffer.add( resetValue );
		}
		return buffer;
	}
	
	@Override
	public void paint( Graphics g ) {
	
		super.paint( g );
		
		width  = getWidth();
		height = getHeight();

		// A zero size would give a zero or negative series length and an empty buffer, so drawing
		// is skipped.
		if ( width == 0 || height == 0 ) return;
		
		Graphics2D g2D = (Graphics2D) g;
		
        g2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING , RenderingHints.VALUE_ANTIALIAS_ON );

		double x1 = 0;
		double y1 = 5;
				
		double x2 = x1 + width - widthScaleY;
		double y2 = height - heightScaleX;
		
		double x3 = x2+1;
		double x4 = x3 + widthScaleY;
		
		// One sample per pixel column of the graph area.
		seriesLength = width - widthScaleY;
		
		// The buffer size is fixed when the buffer is first created. A later resize only takes
		// effect through reset.
		if ( buffer_series1 == null ) buffer_series1 = createCircularBuffer( seriesLength, minValue1 );
		if ( buffer_series2 == null ) buffer_series2 = createCircularBuffer( seriesLength, minValue2 );
		
		drawGraph( g2D, x1, y1, x2, y2, buffer_series1, buffer_series2 );
		drawScaleY( g2D, x3, y1, x4, y2 );
		drawScaleX( g2D, x1, y2, x2 , height, seriesLength );
		
	}


	private void drawGraph( Graphics2D g2D, double x1, double y1, double x2, double y2 , Buffer series1 , Buffer series2 ) {

		// Gives pixels per level unit. For example, a height of 100 gives y2 = 84, so (84 - 5) /
		// 30 ≈ 2.63 px per unit.
		scale1 = ( y2 - y1 ) / Math.abs( maxValue1 - minValue1 ) ;
		scale2 = ( y2 - y1 ) / Math.abs( maxValue2 - minValue2 ) ;
		
		Double[] data1 = (Double[]) series1.toArray( new Double[series1.size()] );
		Double[] data2 = (Double[]) series2.toArray( new Double[series2.size()] );
		
		// The loop joins each sample to the next one and stops one short of the end. It reads
		// data2 at the same index, which relies on both buffers having the same size.
		for ( int i=0; i<data1.length-1; i++ ) {
			
			data1_x1 = (int)x1 + i;
			// Measured up from the baseline y2. With 2.63 px per unit, -29 is 15 units above -44,
			// so it lands at about 84 - 39.5 = 44.5.
			data1_y1 = y2 - Math.abs( data1[ i ] - minValue1 ) * scale1;
			
			data1_x2 = data1_x1 + 1;
			data1_y2 = y2 - Math.abs( data1[ i + 1 ] - minValue1 ) * scale1;
			
			data2_y1 = y2 - Math.abs( data2[ i ] - minValue2 ) * scale2;
			data2_y2 = y2 - Math.abs( data2[ i + 1 ] - minValue2 ) * scale2;
			
			g2D.setColor(colorSeries_1);
			g2D.drawLine( data1_x1, (int)data1_y1, data1_x2, (int)data1_y2 );
	
			g2D.setColor(colorSeries_2);
			g2D.drawLine( data1_x1, (int)data2_y1, data1_x2, (int)data2_y2 );
	
		}

		g2D.setColor(colorBackground);
		// The outline is drawn in the background colour.
		Rectangle2D rectangleOFF = new Rectangle2D.Double( x1, y1, x2 - x1, y2 - y1 );
		g2D.draw(rectangleOFF);
		
		g2D.setFont( scaleFont );
		g2D.setColor( colorSeries_1 );
		g2D.drawString( label_Series1 , (int)x1 + 2, (int)( y1 + 5d ) );

		g2D.setColor( colorSeries_2 );
		g2D.drawString( label_Series2 , (int)x1 + 2, (int)( y1 + 15d ) );

	}


	private void drawScaleY(Graphics2D g2D, double x1, double y1, double x2, double y2 ) {
		
		if ( !showScaleY ) return;
	
		g2D.setFont( scaleFont );
		g2D.setColor( colorScale );

		// Seven lines span six segments. The loop count is also capped by the label count, so
		// labels[i] cannot go out of bounds.
		double segmentH = ( y2 - y1 ) / nrSegments;
		
		double xL = x1 + gapGraticule; // start drawing from this point on the x axis (left)
		double xR = x1 + ( x2 - x1 ) * graticuleRatio; // finish drawing here (right)
		double xString = xR + gapText;
		
		double y = y1; // start drawing from here vertically
		
		//draw vertical line:
		g2D.drawLine(  (int)x1 , (int)y1 , (int)x1 , (int)y2 );
		
		int nrLines = nrSegments + 1; // could be less...
		if ( labels.length < nrLines ) nrLines = labels.length; 
		
		for ( int i=0; i< nrLines; i++ ) {
			g2D.drawLine( (int)xL , (int)y , (int)xR , (int)y );
			g2D.drawString( labels[ i ] , (int)xString , (int)(y + 4) );
			y += segmentH;
		}

	}


	private void drawScaleX(Graphics2D g2D, double x1, double y1, double x2, double y2, int seriesLength ) {

		if ( !showScaleX ) return;
		
		g2D.setFont( scaleFont );
		g2D.setColor( colorScale );

		//draw horizontal line:
		g2D.drawLine( (int)x1, (int)y1 , (int)x2 , (int)y1  );
		
		// For a 300-pixel series this gives 300 / 50 + 1 = 7 markers. They are drawn from the
		// right edge leftward and labelled 0s, 5s, … 30s.
		int nrMarkers = seriesLength / stepScaleX + 1;
		
		int x = (int)x2; // start drawing from the right end, moving left
		
		int yT = (int)y1;
		int yB = (int)(yT + ( y2 - y1 ) * graticuleRatio );
		int yString = yB + 10;

		for ( int i = 0 ; i < nrMarkers; i++ ) {
			g2D.drawLine( x, yT, x, yB );
			g2D.drawString( String.valueOf( i * 5 ) + 's', x, yString );
			x -= stepScaleX;
		}
		
	}
	
	private void refresh() {
		repaint();
	}
	
	/*
	 * set current snapshot value
	 */
	public void setValue( double val1 , double val2 ) {
		
		if ( val1 > maxValue1 ) {
			val1 = maxValue1;
		}
		else if ( val1 < minValue1 ) { 
			val1 = minValue1; 
		}
		
		// Before the first paint no buffers exist, so the clamped value is dropped.
		if ( buffer_series1 != null ) {
			buffer_series1.add( val1 );
		}
		
		if ( val2 > maxValue2 ) {
			val2 = maxValue2;
		}
		else if ( val2 < minValue2 ) { 
			val2 = minValue2; 
		}
		
		if ( buffer_series2 != null ) {
			buffer_series2.add( val2 );
		}

		refresh();
		
	}
	
    /**
     * Uses the seriesLength measured at the last paint. Before any paint it is 0, there is
     * nothing to reset yet, and the first paint creates the buffers.
     */
    public void reset() {
    	if ( seriesLength > 0 ) {
    		buffer_series1 = createCircularBuffer( seriesLength, minValue1 );
    		buffer_series2 = createCircularBuffer( seriesLength, minValue2 );
    	}
    	refresh();
    }
 

}
