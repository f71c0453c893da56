package com.briberia.feature.loudnesslogger.interfaces;

import com.briberia.module.api.GenericParamClassOwner;

/**
 * To be implemented by classes that define the parameters classes used by this feature.
 */
public interface LoudnessControlFeatureClassOwner  extends GenericParamClassOwner {


}
