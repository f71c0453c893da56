// Stand-in for the platform's GenericParamClassOwner: the card service that owns parameter classes
// and carries their values to the clients and their writes to the card.
package com.briberia.module.api;

import java.util.Map;

public interface GenericParamClassOwner {
	public Object setGenericParam(GenericParamInterface source, Object parameterKey, Object val, Map exMap);

	public Object getGenericParam(GenericParamInterface source, Object parameterKey);

	/** Marks the info parameter key in exMap active or not (and renames it when name is not null). */
	public void changeParameterI(Map exMap, String key, boolean isActive, String name);

	/** Sends msg (opcode's two bytes first) to the card on behalf of source, for the parameter key. */
	public void setCardCommand(GenericParamInterface source, int opcode, byte[] msg, String key, boolean isGet);

	public Map getParameters();

	/** Sends the parameters in map to the clients. */
	public void notifyParameters(Map map);
}
