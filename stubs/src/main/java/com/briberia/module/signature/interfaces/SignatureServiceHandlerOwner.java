// Stand-in for the platform's SignatureServiceHandlerOwner: the card feature that feeds a signature handler and takes its alarms.
package com.briberia.module.signature.interfaces;

import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.module.api.GenericParamClassOwner;

public interface SignatureServiceHandlerOwner extends GenericParamClassOwner {
	public void dispatchServiceAlarm(ServiceAlarm2 alarm, int nativeValue, long timecode);

	public void dispatchServiceAlarm(ServiceAlarm2 alarm, String text, long timecode);
}
