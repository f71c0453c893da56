// Stand-in for the platform's MTPanel: the base of the client beans, a panel bound to one parameter of a
// service (paramID) and to its info (paramIDInfo) through the client's proxy.
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTGenProxy;
import com.briberia.icontrol.service.MTParamInfo;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTSliderInfo;
import com.briberia.icontrol.service.MTStatusInfo;

import java.beans.PropertyVetoException;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

/**
 * The constructor runs initComponents() before a subclass's own field initializers: a field that
 * initComponents sets must have no initializer in the subclass.
 * A subclass that sets label (the title) and/or field in initComponents gets them laid out side by
 * side on a one-row MTGridLayout (see setCellsForComponents) and the title from the info parameter.
 */
public class MTPanel extends JPanel implements ProxyProcessor {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MTPanel.class);

	protected MTGenProxy proxy;
	protected String paramID;
	protected String paramIDInfo;
	/** The title read from the info parameter. */
	protected String name;

	/** The title shown beside the field, or null. */
	protected JLabel label;
	/** The component showing the value, or null. */
	protected JComponent field;

	private int labelCells = 1;
	private int fieldCells = 1;
	private boolean labelLast;
	private int labelFieldGap;
	private boolean framed = true;
	private boolean useInset = true;

	public MTPanel() {
		setFont(MTBeanConstants.fnt10);
		initComponents();
		layoutBean();
		updateBorder();
	}

	/** Builds the bean's components (runs in the constructor). */
	protected void initComponents() {
	}

	public String getParamID() {
		return paramID;
	}

	public void setParamID(String paramID) throws PropertyVetoException {
		fireVetoableChange("paramID", this.paramID, paramID);
		this.paramID = paramID;
	}

	public String getParamIDInfo() {
		return paramIDInfo;
	}

	public void setParamIDInfo(String paramIDInfo) throws PropertyVetoException {
		fireVetoableChange("paramIDInfo", this.paramIDInfo, paramIDInfo);
		this.paramIDInfo = paramIDInfo;
	}

	public MTGenProxy getProxy() {
		return proxy;
	}

	public void setProxy(MTGenProxy proxy) {
		this.proxy = proxy;
	}

	/** Sends value to the service as a SET of paramID. */
	public void setParameter(Object value) {
		if (proxy == null) {
			log.warn("[setParameter] no proxy for " + paramID);
			return;
		}
		try {
			proxy.setParameter(paramID, "SET", value);
		} catch (RemoteException e) {
			log.error("[setParameter] " + paramID, e);
		}
	}

	/** The MTParameter stored under key by the service, or null. */
	protected MTParameter readParameter(String key) {
		if (proxy == null || key == null)
			return null;
		try {
			Object p = proxy.getParameter(key);
			return p instanceof MTParameter ? (MTParameter) p : null;
		} catch (RemoteException e) {
			log.error("[readParameter] " + key, e);
			return null;
		}
	}

	public void updateValue() {
		MTParameter p = readParameter(paramID);
		if (p != null)
			showValue(p.getValue());
	}

	public void updateInfoValue() {
		MTParameter p = readParameter(paramIDInfo);
		if (p != null) {
			Object info = p.getValue();
			String title = infoName(info);
			if (title != null)
				name = title;
			showInfo(info);
		}
	}

	/** Shows a new value of paramID. */
	protected void showValue(Object value) {
	}

	/** Shows a new info of paramID; name already holds its title. */
	protected void showInfo(Object info) {
		if (label != null)
			label.setText(name);
	}

	private static String infoName(Object info) {
		if (info instanceof MTStatusInfo)
			return ((MTStatusInfo) info).name;
		if (info instanceof MTSliderInfo)
			return ((MTSliderInfo) info).name;
		if (info instanceof MTParamInfo)
			return ((MTParamInfo) info).name;
		if (info instanceof String)
			return (String) info;
		return null;
	}

	/** Cells of the row taken by the title and by the field; 0 title cells hide the title. */
	public void setCellsForComponents(int labelCells, int fieldCells) {
		this.labelCells = labelCells;
		this.fieldCells = fieldCells;
		layoutBean();
	}

	/** Puts the title after the field instead of before it. */
	public void showLabelLast(boolean last) {
		labelLast = last;
		layoutBean();
	}

	/** Pixels between the title and the field. */
	public void setLabelFieldGap(int gap) {
		labelFieldGap = gap;
		layoutBean();
	}

	public void setFramed(boolean framed) {
		this.framed = framed;
		updateBorder();
	}

	public void setUseInset(boolean useInset) {
		this.useInset = useInset;
		updateBorder();
	}

	private void updateBorder() {
		Border frame = framed ? BorderFactory.createEtchedBorder() : null;
		Border inset = useInset ? BorderFactory.createEmptyBorder(2, 2, 2, 2) : null;
		if (frame != null && inset != null)
			setBorder(BorderFactory.createCompoundBorder(frame, inset));
		else
			setBorder(frame != null ? frame : inset);
	}

	/** Lays label and field out on one row of labelCells + fieldCells cells. */
	protected void layoutBean() {
		if (label == null && field == null)
			return;
		removeAll();
		boolean showLabel = label != null && labelCells > 0;
		int lc = showLabel ? labelCells : 0;
		int fc = field != null ? Math.max(fieldCells, 0) : 0;
		if (lc + fc == 0) {
			fc = 1;
		}
		setLayout(new MTGridLayout(1, lc + fc));
		if (showLabel) {
			label.setBorder(labelLast ? BorderFactory.createEmptyBorder(0, labelFieldGap, 0, 0)
					: BorderFactory.createEmptyBorder(0, 0, 0, labelFieldGap));
			add(label, new MTGridLayoutConstraint(0, labelLast ? fc : 0, 1, lc));
		}
		if (field != null && fc > 0)
			add(field, new MTGridLayoutConstraint(0, labelLast ? 0 : lc, 1, fc));
		revalidate();
	}
}
