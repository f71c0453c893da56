// Stand-in for the platform's BeanValueChangeListener: told by a bean when its value has changed.
package com.briberia.icontrol.beans;

public interface BeanValueChangeListener {
	/** source's value has changed; type is the MTParameter type of the new value. */
	public void valueChanged(ValueGetSupported source, int type);
}
