// Stand-in for the platform's DashboardStatusItem: a dashboard item bound to a status parameter; it
// shows the image of the state that the level of the parameter's current MTStatus gives.
package com.briberia.densite.ui.widgets;

import com.briberia.icontrol.beans.ProxyProcessor;
import com.briberia.icontrol.service.MTGenProxy;
import com.briberia.icontrol.service.MTStatus;
import com.briberia.icontrol.service.MTStatusInfo;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;

public class DashboardStatusItem extends JLabel implements ProxyProcessor {
	private static final long serialVersionUID = 1L;

	public enum DashboardItemState {
		OK, WARNING, ERROR, NONE
	}

	/** The image shown in one state. */
	public static class DashboardItemStateMetaData {
		private final DashboardItemState state;
		private final Icon image;

		public DashboardItemStateMetaData(DashboardItemState state, Icon image) {
			this.state = state;
			this.image = image;
		}

		public DashboardItemState getState() {
			return state;
		}

		public Icon getImage() {
			return image;
		}
	}

	private final String paramID;
	private final String infoParamID;
	private final List<DashboardItemStateMetaData> metaData;
	private transient MTGenProxy proxy;
	private MTStatusInfo info;
	private DashboardItemState state;

	public DashboardStatusItem(String paramID, String infoParamID, List<DashboardItemStateMetaData> metaData) {
		this.paramID = paramID;
		this.infoParamID = infoParamID;
		this.metaData = metaData;
		setState(DashboardItemState.NONE);
	}

	public String getParamID() {
		return paramID;
	}

	public String getInfoParamID() {
		return infoParamID;
	}

	public List<DashboardItemStateMetaData> getMetaData() {
		return metaData;
	}

	public DashboardItemState getState() {
		return state;
	}

	public void setProxy(MTGenProxy proxy) {
		this.proxy = proxy;
	}

	/** The value is the index of the current state in the info's MTStatus list. */
	public void updateValue() {
		Object val = read(paramID);
		MTStatus[] status = info == null ? null : info.status;
		if (!(val instanceof Integer) || status == null || (Integer) val < 0 || (Integer) val >= status.length) {
			setState(DashboardItemState.NONE);
			return;
		}
		MTStatus st = status[(Integer) val];
		setToolTipText(st.label);
		setState(st.level == 1 ? DashboardItemState.OK : st.level == 2 ? DashboardItemState.WARNING
				: st.level >= 3 ? DashboardItemState.ERROR : DashboardItemState.NONE);
	}

	public void updateInfoValue() {
		Object val = read(infoParamID);
		if (val instanceof MTStatusInfo)
			info = (MTStatusInfo) val;
	}

	private void setState(DashboardItemState state) {
		this.state = state;
		for (DashboardItemStateMetaData md : metaData) {
			if (md.getState() == state)
				setIcon(md.getImage());
		}
	}

	private Object read(String key) {
		return proxy == null ? null : proxy.getValue(key);
	}
}
