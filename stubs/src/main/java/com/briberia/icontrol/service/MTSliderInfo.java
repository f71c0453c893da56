// Stand-in for the platform's MTSliderInfo: the range of a slider parameter. The slider's value is the
// step index from min: shown value = min + value x step.
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTSliderInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public double min;
	public double max;
	public double step;
	/** Steps taken by one page move. */
	public int fastStep;
	public double defaultValue;
	public String unit;

	public MTSliderInfo(String name, double min, double max, double step, int fastStep, double defaultValue, String unit) {
		this.name = name;
		this.min = min;
		this.max = max;
		this.step = step;
		this.fastStep = fastStep;
		this.defaultValue = defaultValue;
		this.unit = unit;
	}
}
