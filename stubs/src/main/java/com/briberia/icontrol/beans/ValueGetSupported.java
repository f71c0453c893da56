// Stand-in for the platform's ValueGetSupported: a bean whose value changes a BeanValueChangeListener can
// be told of.
package com.briberia.icontrol.beans;

public interface ValueGetSupported {
}
