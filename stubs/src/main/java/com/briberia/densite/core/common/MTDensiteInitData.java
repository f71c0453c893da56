// Stand-in for the platform's MTDensiteInitData: what a card service is started with.
package com.briberia.densite.core.common;

import java.io.Serializable;

public class MTDensiteInitData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String cardName;
	/** The service token of the card's service. */
	public String token;
}
