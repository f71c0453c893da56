// Stand-in for the platform's MixerParamClass: the audio mixer parameters that a card service owns.
package com.briberia.module.audiomixer;

import com.briberia.module.api.GenericParamClassOwner;
import com.briberia.module.api.GenericParamInterface;

public class MixerParamClass implements GenericParamInterface {
	private GenericParamClassOwner owner;
	private int channelCount;

	public void setGenericParamOwner(GenericParamClassOwner owner) {
		this.owner = owner;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	/** Nothing to set up in this stand-in: the mixer's own parameters are not part of it. */
	public void initialize() {
	}
}
