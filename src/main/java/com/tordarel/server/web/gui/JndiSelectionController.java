/*
 * Exposes a JNDI configuration selector to a page; init turns off message storing and then
 * prepares the selector, so it must be called after setJndiBean.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.web.gui.jndi.JndiConfigurationSelector;

public class JndiSelectionController extends BaseController {

	private static final long serialVersionUID = 1L;

	private JndiConfigurationSelector jndiBean;
	
	public void init() {
		jndiBean.setStoreMessages(false);
		jndiBean.prepare();
	}


	public JndiConfigurationSelector getJndiBean() {
		return jndiBean;
	}

	public void setJndiBean(JndiConfigurationSelector jndiBean) {
		this.jndiBean = jndiBean;
	}
}
