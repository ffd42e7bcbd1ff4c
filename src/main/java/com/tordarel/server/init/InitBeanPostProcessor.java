package com.tordarel.server.init;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.commons.system.CpuLoadAverageCollector;
import com.tordarel.server.config.HibernateConfig;
import com.tordarel.server.dao.PersistenceServiceImpl;
import com.tordarel.server.dao.TaskLogDao;
import com.tordarel.server.dataservice.DataServiceJobManager;
import com.tordarel.server.events.listener.TaskEventProcessor;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.archivator.SendEmailProcessor;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.installer.BasicGroupsInstaller;
import com.tordarel.server.sandbox.SandboxManager;
import com.tordarel.server.security.LdapAuthenticator;
import com.tordarel.server.utils.GroovyHelper;
import com.tordarel.server.worker.ServerAuthorityProxyApiImpl;
import com.tordarel.server.worker.settings.WorkerConfiguration;
import com.tordarel.server.worker.commons.wsjdbc.WebServiceJdbcHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * Spring post-processor that, while running, logs every bean name before initialization. For beans
 * whose exact class is in subsystemNames, it reports a sub-step to InitializationLogger. init must
 * fill the map before beans arrive, and stop turns off all logging. The first recognized bean
 * switches the logger to APP_CONTEXT2, with one sub-step per map entry.
 */
public class InitBeanPostProcessor implements BeanPostProcessor {
	
	private static final Logger log = Logger.getLogger(InitBeanPostProcessor.class); 
	
	public static final String BEAN_CREATION_LISTENER_NAME = "beanCreationListener";

	/**
	 * Makes sure the phase switch happens only once per instance.
	 */
	private boolean phaseSwitched;

	/**
	 * Volatile, so a stop call from another thread is seen by later callbacks.
	 */
	private volatile boolean running = true;

	private final Map<Class<?>, String> subsystemNames = new HashMap<Class<?>, String>(); 

	/**
	 * Adds 18 entries, and that count becomes the number of sub-steps in APP_CONTEXT2. With a
	 * total weight of 57, that phase spans about 26.3 percent, or about 1.46 per entry.
	 */
	public void init() {
		subsystemNames.put(HibernateConfig.class, "Hibernate");
		subsystemNames.put(Cache.class, "Caching support");
		subsystemNames.put(SandboxManager.class, "Sandboxes");
		subsystemNames.put(ExecutionHelper.class, "Execution tools");
		subsystemNames.put(SchedulerFactoryBean.class, "Quartz");
		subsystemNames.put(DataServiceJobManager.class, "Data Services");
		subsystemNames.put(TaskEventProcessor.class, "Listeners");
		subsystemNames.put(CpuLoadAverageCollector.class, "System Info tools");
		subsystemNames.put(GroovyHelper.class, "Groovy support");
		subsystemNames.put(SendEmailProcessor.class, "Task processors");
		subsystemNames.put(LdapAuthenticator.class, "LDAP tools");
		subsystemNames.put(ServerLicenseManager.class, "License tools");
		subsystemNames.put(WorkerConfiguration.class, "Worker support");
		subsystemNames.put(WebServiceJdbcHelper.class, "Web Services");
		subsystemNames.put(BasicGroupsInstaller.class, "Installers");
		subsystemNames.put(ServerAuthorityProxyApiImpl.class, "Remote invocation support");
		subsystemNames.put(TaskLogDao.class, "Database tools");
		subsystemNames.put(PersistenceServiceImpl.class, "Database service");
	}

	public void stop() {
		this.running = false;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		if (running) {
			log.info(String.format("Initializing bean %s", beanName));
			// The lookup uses the exact runtime class, so subclasses and proxies of these types
			// find no name.
			String subsystem = subsystemNames.get(bean.getClass());
			if (subsystem != null) {
				logBeanInitialization(subsystem);
			}
		}
		// The bean is returned unchanged; this processor only reports progress.
		return bean;
	}

	private void logBeanInitialization(String subsystem) {
		InitializationLogger logger = InitializationLogger.getInstance();
		if (!phaseSwitched) {
			// If several beans share a mapped class, there are more than 18 sub-steps, and the
			// extra ones report the phase end.
			logger.switchPhase(InitPhase.APP_CONTEXT2, subsystemNames.size());
			phaseSwitched = true;
		}
		// The sub-step index starts at -1, so the first recognized bean reports the phase start
		// itself.
		logger.addSubStepWithPhasePrefix(subsystem);
	}

}
