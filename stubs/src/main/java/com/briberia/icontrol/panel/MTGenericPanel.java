// Stand-in for the platform's MTGenericPanel: the base of the client panels; it keeps the panel's beans
// and proxy processors, binds beans to parameter keys and registers them with the client's proxy.
package com.briberia.icontrol.panel;

import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTCheckBox;
import com.briberia.icontrol.beans.MTComboBox;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.beans.MTLabel;
import com.briberia.icontrol.beans.MTPanel;
import com.briberia.icontrol.beans.MTSlider;
import com.briberia.icontrol.beans.ProxyProcessor;
import com.briberia.icontrol.service.MTGenProxy;

import java.awt.Container;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * The constructors run initComponents(), before a subclass's own field initializers.
 * The host gives the panel its proxy with setProxy; a bean bound after that is registered at once.
 */
public abstract class MTGenericPanel extends JPanel implements MTGenericPanelInterface {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MTGenericPanel.class);
	private static final String INFO = "_INFO";

	private static final int CHECKBOX = 3;
	private static final int SLIDER = 5;
	private static final int COMBO = 7;
	private static final int LABEL = 10;

	private final List<Object> componentsList = new Vector<Object>();
	private MTGenProxy proxy;

	public MTGenericPanel() {
		super();
		initComponents();
	}

	public MTGenericPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		initComponents();
	}

	protected abstract void initComponents();

	public List<Object> getComponentsList() {
		return componentsList;
	}

	public MTGenProxy getProxy() {
		return proxy;
	}

	/**
	 * Keeps the client's proxy and registers with it every ProxyProcessor of the components list, each
	 * then showing the current info and value. (A panel whose beans a PanelFeature registers through
	 * its container needs no call here.)
	 */
	public void setProxy(MTGenProxy proxy) {
		this.proxy = proxy;
		if (proxy == null)
			return;
		for (Object component : new ArrayList<Object>(componentsList)) {
			if (component instanceof ProxyProcessor)
				register((ProxyProcessor) component);
		}
	}

	private void register(ProxyProcessor pp) {
		proxy.register(pp);
		pp.updateInfoValue();
		pp.updateValue();
	}

	public void bindItem(ProxyProcessor bean, String key) {
		if (bean instanceof MTPanel) {
			try {
				((MTPanel) bean).setParamID(key);
				((MTPanel) bean).setParamIDInfo(key + INFO);
			} catch (PropertyVetoException e) {
				log.error("[bindItem] " + key, e);
				return;
			}
		}
		componentsList.add(bean);
		if (proxy != null)
			register(bean);
	}

	public MTPanel insertItem(Container container, String key, String keyInfo, int row, int col, int height,
			int width, int beanType) {
		MTPanel bean;
		try {
			switch (beanType) {
			case CHECKBOX:
				bean = new MTCheckBox();
				break;
			case SLIDER:
				bean = new MTSlider();
				break;
			case COMBO:
				bean = new MTComboBox();
				break;
			case LABEL:
				bean = new MTLabel();
				break;
			default:
				throw new IllegalArgumentException("Unknown bean type " + beanType + " for " + key);
			}
			bean.setParamID(key);
			bean.setParamIDInfo(keyInfo);
		} catch (PropertyVetoException e) {
			log.error("[insertItem] " + key, e);
			return null;
		}
		container.add(bean, new MTGridLayoutConstraint(row, col, height, width));
		componentsList.add(bean);
		if (proxy != null)
			register(bean);
		return bean;
	}

	/** Adds a tab titled title to tabPane: a panel with a rows x cols MTGridLayout. */
	public static JPanel createTab(JTabbedPane tabPane, String title, int rows, int cols) {
		JPanel tab = new JPanel(new MTGridLayout(rows, cols));
		tabPane.addTab(title, tab);
		return tab;
	}

	/** A panel titled title, with a rows x cols MTGridLayout. */
	public static JPanel createGroupPane(String title, int rows, int cols) {
		JPanel group = new JPanel(new MTGridLayout(rows, cols));
		TitledBorder border = BorderFactory.createTitledBorder(title);
		border.setTitleFont(MTBeanConstants.fnt10);
		group.setBorder(border);
		return group;
	}

	/** A group pane (see above) added to parent at the cells (row, col, height, width). */
	public static JPanel createGroupPane(Container parent, String title, int rows, int cols, int row, int col,
			int height, int width) {
		JPanel group = createGroupPane(title, rows, cols);
		parent.add(group, new MTGridLayoutConstraint(row, col, height, width));
		return group;
	}
}
