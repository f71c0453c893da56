// Stand-in for the platform's RangeControlledListener: told when the user picks a value on a ranged bean.
package com.briberia.icontrol.beans.view;

public interface RangeControlledListener {
	public void valueSelected(RangeControlledObject source, int value);
}
