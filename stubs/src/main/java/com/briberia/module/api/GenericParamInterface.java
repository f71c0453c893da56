// Stand-in for the platform's GenericParamInterface: a class of parameters that a card service owns.
package com.briberia.module.api;

public interface GenericParamInterface {
}
