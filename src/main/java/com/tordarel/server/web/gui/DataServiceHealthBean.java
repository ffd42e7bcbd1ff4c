/*
 * Fetches data service health figures from the server facade for the current session and caches
 * them in the bean. The faulty job count is fetched once and kept. The health info is kept for one
 * job and fetched again when a different job is asked for or after clearDataServiceHealthInfo.
 */
package com.tordarel.server.web.gui;

import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.healthmonitor.HealthMonitorInfo;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.primefaces.component.tabview.TabView;

/**
 * Provides health information about data service jobs.
 */
public class DataServiceHealthBean {

	private static final Logger LOG = Logger.getLogger(DataServiceHealthBean.class);

	private ServerFacade serverFacade;

	private LoginController loginController;

	private MessagesBean messagesBean;

	/**
	 * -1 marks the count as not loaded; it stays -1 after a failed call, so the next call retries.
	 */
	private int faultyJobCount = -1;

	private HealthMonitorInfo healthInfo;

	public int getCountOfFaultyDataServiceJobs() {
		if (faultyJobCount < 0) {
			try {
				Response<Integer> serverResponse = serverFacade.getCountOfFaultyDataServiceJobs(loginController.getSessionToken());

				if (!serverResponse.isOk() || (serverResponse.getBean() == null)) {
					// Error messages are only logged, so the page sees -1 rather than an error.
					for (Message message : (List<Message>) (List) serverResponse.getErrorMessages()) {
						LOG.error(Msg.getMsg(message));
					}
				} else {
					faultyJobCount = serverResponse.getBean();
				}
			} catch (Exception e) {
				LOG.error(e);
			}
		}
		return faultyJobCount;
	}
	
	public HealthMonitorInfo getDataServiceHealthInfo(DataServiceJob dataServiceJob) {
		// Reuses the cached info only while its trigger key's job id equals the requested job's
		// id; a null bean from the server leaves it null and forces a fetch on the next call.
		if (healthInfo == null || (!ObjectUtils.equals(healthInfo.getTriggerKey().getJobId(), dataServiceJob.getLongId()))) {
			try {
				Response<HealthMonitorInfo> response = serverFacade.getDataServiceHealthInfo(loginController.getSessionToken(), dataServiceJob);
				messagesBean.addMessages(response);
				healthInfo = response.getBean();
			} catch (Exception e) {
				messagesBean.addMessage(e);
				LOG.error(e);
			}
		}
		return healthInfo;
	}
	
	/**
	 * Forces the next getDataServiceHealthInfo call to fetch again, even for the same job.
	 */
	public void clearDataServiceHealthInfo() {
		healthInfo = null;
	}
	
	@Resource(name="serverFacade")
	public void setServerFacade(ServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}
	
	@Resource
	public void setMessagesBean(MessagesBean messagesBean) {
		this.messagesBean = messagesBean;
	}
	
	private TabView detailTabView;

	public TabView getDetailTabView() {
		return detailTabView;
	}

	public void setDetailTabView(TabView detailTabView) {
		this.detailTabView = detailTabView;
	}
	
}
