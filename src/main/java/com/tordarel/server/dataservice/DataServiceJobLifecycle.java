/*
 * Connects create, update and delete events for data service jobs to validation, publishing and
 * cache upkeep. The LifecycleAwareBase callbacks cast their argument to DataServiceJob and hand it
 * to the public methods. Those methods first fill in a missing owner from the cache. They then ask
 * DataServiceJobValidator for checks, or ask DataServiceJobManager to publish, republish or
 * unpublish. Each post-event handler resets the data service jobs cache before doing anything
 * else.
 */
package com.tordarel.server.dataservice;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.healthmonitor.HealthMonitor;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.lifecycle.LifecycleAwareBase;
import com.tordarel.server.lifecycle.cluster.ReentrancyGuardLifecycleAware;
import com.tordarel.server.monitor.MonitorManager;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.worker.commons.facade.api.Response;

import javax.annotation.Resource;

public class DataServiceJobLifecycle extends LifecycleAwareBase {

    /**
     * Shared cache, used here to reset cached job and dashboard data and to look up owners by id.
     */
    private Cache cache;

    private DataServiceJobManager dataServiceJobManager;
	private DataServiceJobValidator dataServiceJobValidator;

    private HealthMonitor healthMonitor;

    private MonitorManager monitorManager;

    @Resource
    public void setCache(Cache cache) {
        this.cache = cache;
    }

    @Resource
	public void setDataServiceJobManager(DataServiceJobManager dataServiceJobManager) {
		this.dataServiceJobManager = dataServiceJobManager;
	}

    @Resource
	public void setDataServiceJobValidator(DataServiceJobValidator dataServiceJobValidator) {
		this.dataServiceJobValidator = dataServiceJobValidator;
	}

    @Resource
    public void setHealthMonitor(HealthMonitor healthMonitor) {
        this.healthMonitor = healthMonitor;
    }

    @Resource
    public void setMonitorManager(MonitorManager monitorManager) {
        this.monitorManager = monitorManager;
    }

    /**
	 * Checks whether this data service job is valid and not already
	 * published.
	 */
	public Response<DataServiceJob> validateNewJob(DataServiceJob dataServiceJob) {
        // The owner must be resolved first, because validateExistingJob reads the sandbox item and
        // the job configuration as job.getOwner().
        resolveOwner(dataServiceJob);
        return dataServiceJobValidator.validateExistingJob(dataServiceJob);
	}

	/**
	 * Basic validation of (a combination of) job attributes.
	 */
	public Response<DataServiceJob> checkJobAttributes(DataServiceJob dataServiceJob) {
		// check that it doesn't overlap with already published data service jobs
        // and validate job attributes
        Response<DataServiceJob> response = dataServiceJobValidator.validateForRemoval(dataServiceJob);
        // Attribute errors are appended after the overlap messages, so both kinds of problem come
        // back in one response.
        response.addMessages(dataServiceJobValidator.validateJob(dataServiceJob));
        return response;
	}

	/**
	 * Checks whether this updated data service job is valid and not already
	 * published.
	 */
	public Response<DataServiceJob> validateForUpdate(DataServiceJob dataServiceJob) {
        resolveOwner(dataServiceJob);
        return dataServiceJobValidator.validateExistingJob(dataServiceJob);
	}

	/**
	 * Publishes a new data service job.
	 */
	public Response<DataServiceJob> processCreatedJob(DataServiceJob dataServiceJob) {
        cache.resetDataServiceJobsCache(false);
        // The dashboards cache is reset only when the job carries monitors.
        if (!dataServiceJob.getMonitors().isEmpty()) {
            cache.resetDashboardsCache(false);
        }
        resolveOwner(dataServiceJob);

        Response<DataServiceJob> response = new Response<DataServiceJob>();
        // The response bean is the job held by the returned configuration, which may be a
        // different instance from the argument.
        RestJobConfiguration configuration = dataServiceJobManager.publishJob(dataServiceJob);
        response.setBean(configuration.getJob());
        // An error message on a configuration that is still valid is passed on as a warning. When
        // the configuration is invalid, that message is not added to this response.
        if (configuration.getErrorMessage() != null && configuration.isValidConfiguration()) { // warning
            response.addMessage(configuration.getErrorMessage());
        }
        return response;
	}

	/**
	 * Republishes an updated data service job.
	 */
	public Response<DataServiceJob> processUpdatedJob(DataServiceJob dataServiceJob) {
		cache.resetDataServiceJobsCache(false);
        resolveOwner(dataServiceJob);
        return dataServiceJobManager.republishJob(dataServiceJob);
	}

	/**
	 * Unpublishes a deleted data service job.
	 */
	public Response<DataServiceJob> processDeletedJob(DataServiceJob dataServiceJob) {
		cache.resetDataServiceJobsCache(false);
        resolveOwner(dataServiceJob);

        // Clears the job's health history, keyed by its id, before it is unpublished.
        healthMonitor.clearHistory(TriggerKey.createDataService(dataServiceJob.getId()));

        // Monitors are told about the removed trigger only when
        // ReentrancyGuardLifecycleAware.isNotInProgress() reports true.
        if (ReentrancyGuardLifecycleAware.isNotInProgress()) {
            monitorManager.onTriggerRemoved(dataServiceJob);
        }

        return dataServiceJobManager.unpublishJob(dataServiceJob);
    }

    /**
     * A null job is returned unchanged, and an owner that is already set is kept. Otherwise the
     * owner is looked up in the cache by ownerId and set on the same instance, which is then
     * returned.
     */
    protected DataServiceJob resolveOwner(DataServiceJob job) {
        if (job != null) {
            if (job.getOwner() == null) {
                job.setOwner(cache.getUserById(job.getOwnerId()));
            }
        }
        return job;
    }

    /**
     * Every callback casts its argument to DataServiceJob, so any other argument type throws
     * ClassCastException.
     */
    @Override
    public Response deleted(Object dataserviceJobId) {
        return processDeletedJob((DataServiceJob) dataserviceJobId);
    }

    @Override
    public Response updated(Object dataserviceJobId) {
        return processUpdatedJob((DataServiceJob) dataserviceJobId);
    }

    @Override
    public Response preUpdate(Object dataserviceJobId) {
        return validateForUpdate((DataServiceJob) dataserviceJobId);
    }

    @Override
    public Response created(Object dataserviceJobId) {
        return processCreatedJob((DataServiceJob) dataserviceJobId);
    }

    @Override
    public Response preCreate(Object dataserviceJobId) {
        return validateNewJob((DataServiceJob) dataserviceJobId);
    }

    @Override
    public Response validateAttributes(Object dataServiceJob) {
        return checkJobAttributes((DataServiceJob) dataServiceJob);
    }

}
