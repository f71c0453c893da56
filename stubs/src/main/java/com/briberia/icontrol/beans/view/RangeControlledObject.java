// Stand-in for the platform's RangeControlledObject: a bean whose value lies in a range.
package com.briberia.icontrol.beans.view;

public interface RangeControlledObject {
}
