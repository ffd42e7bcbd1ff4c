/*
 * Exports the server's persisted configuration, stamped with the exporter, export time, JVM time
 * zone, version and cluster node. It also imports such a configuration by merging it through
 * PersistenceService. Import works on a serialized deep copy and records version and time-zone
 * warnings before the merge. Unless the import is a dry run, and only when the merge result is ok,
 * it resets the cache and passes each added, updated or removed item to the cluster lifecycle
 * delegate, one kind at a time. Every outcome is collected on one ConfigurationImportRecord, whose
 * errorInNotifications flag becomes an extra error message. Collaborators arrive through @Resource
 * setters.
 */
package com.tordarel.server.config;

import com.tordarel.commons.CloverVersion;
import com.tordarel.server.CloverVersionInfo;
import com.tordarel.server.cache.Cache;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.lifecycle.cluster.ClusterDelegatingLifecycleAware;
import com.tordarel.server.monitor.MonitorManager;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.Library;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.sandbox.SandboxManager;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.utils.Serialization;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Resource;

public class ServerConfigurationImportExport {
	
	/**
	 * Message keys, not texts. Each is passed to Message.createKeyMsg, and the parameters added
	 * with addParam must match what the key's text expects, so changing the addParam order for a
	 * key changes the rendered message.
	 */
	private static final String exportErrorKey = "MSG_SERVER_CONFIG_EXPORT_ERROR";
	private static final String importErrorKey = "MSG_SERVER_CONFIG_IMPORT_ERROR";
	private static final String importedKey = "MSG_SERVER_CONFIG_IMPORTED";
	private static final String dryRunCompleteKey = "MSG_SERVER_CONFIG_DRYRUN_COMPLETE";
	private static final String dryRunWithErrorKey = "MSG_SERVER_CONFIG_DRYRUN_WITH_ERROR";
	private static final String importWithErrorKey = "MSG_SERVER_CONFIG_IMPORT_WITH_ERROR";
	private static final String itemPostImportErrorKey = "MSG_SERVER_CONFIG_ITEM_POST_IMPORT_ERROR";
	private static final String createDirectoryKey = "MSG_SERVER_CONFIG_CREATE_DIRECTORY";
	private static final String noTimezoneKey = "MSG_SERVER_CONFIG_NO_TIMEZONE";
	private static final String unknownTimezoneKey = "MSG_SERVER_CONFIG_UNKNOWN_TIMEZONE";
	private static final String differentTimezonesKey = "MSG_SERVER_CONFIG_DIFFERENT_TIMEZONES";
	private static final String schedulesEarlierKey = "MSG_SERVER_CONFIG_SCHEDULES_WILL_EXECUTE_EARLIER";
	private static final String schedulesLaterKey = "MSG_SERVER_CONFIG_SCHEDULES_WILL_EXECUTE_LATER";
	private static final String noVersionKey = "MSG_SERVER_CONFIG_NO_VERSION";
	private static final String differentVersionsKey = "MSG_SERVER_CONFIG_DIFFERENT_VERSIONS";
	private static final String itemImportErrorKey = "MSG_SERVER_CONFIG_ITEM_IMPORT_ERROR";
    
    private ClusterDelegatingLifecycleAware delegatingLifecycleAware;
    private ClusterProxy clusterProxy;
    private Cache cache;
    private CloverVersionInfo cloverVersionInfo;
    private PersistenceService persistenceService;
    private ClusterInfoGatherer clusterInfoGatherer;

    private PropertyResolverHelper propertyResolverHelper;
    
    private MonitorManager monitorManager;
    
    private SandboxManager localSandboxManager;
    
    /**
     * Builds an export bean from persistenceService for the given options, then overwrites the
     * metadata fields. Any exception, including a null user or a failing persistence call, is
     * turned into a single error message on the response, and the bean stays unset.
     */
    public Response<CloverServerConfiguration> getServerConfiguration(User user, ConfigurationExportOptions exportOptions) {
    	Response<CloverServerConfiguration> response = new Response<>();
		try {
			CloverServerConfiguration config = persistenceService.getServerConfiguration(exportOptions);
			config.setTimestamp(new Date());
			config.setExporter(user.getUsername());
			// The JVM default zone ID is stored so that checkTimeZone on the importing server can
			// compare it with its own offset.
			config.setTimeZone(TimeZone.getDefault().getID());
			// The version is only written when known; an export without it makes
			// checkCloverVersion emit the noVersion warning on import.
			if (cloverVersionInfo.getVersion() != null) {
				config.setCloverVersion(cloverVersionInfo.getVersion());
			}
			// The node ID is only meaningful in a cluster, so a standalone server leaves it unset
			// in the export.
			if (clusterInfoGatherer.isClusterEnabled()) {
				config.setNodeId(clusterInfoGatherer.getNodeId());
			}
			response.setBean(config);
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, exportErrorKey, e));
		}
		return response;
    }
    
    /**
     * Runs the import in a fixed order: deep copy, version check, time-zone check, merge, failure
     * reporting, then either post-import notifications (real run) or a summary (dry run). Warnings
     * from the two checks land on the record before the merge, so the merge receives and returns
     * them.
     */
    public Response<ConfigurationImportRecord> applyServerConfiguration(CloverServerConfiguration importedConfig, ConfigurationImportOptions importOptions) {
    	Response<ConfigurationImportRecord> response = new Response<>();
    	try {
    		// work on a deep copy of the passed configuration
    		importedConfig = (CloverServerConfiguration) Serialization.toObject(Serialization.toByteArray(importedConfig));
    		ConfigurationImportRecord record = new ConfigurationImportRecord();
    		checkCloverVersion(importedConfig, record);
    		checkTimeZone(importedConfig, record);
    		// The merge returns the record to use from here on; the reference is replaced rather
    		// than assuming the same instance is filled in.
    		record = persistenceService.mergeServerConfiguration(importedConfig, importOptions, record);
    		// A merge failure is reported against the entity that failed, and its stack trace goes
    		// to standard error because the message alone carries only the key and exception.
    		if (record.getFailure() != null) {
    			record.addImportMessage(Message.createKeyMsg(Response.MessageType.error, itemImportErrorKey, record.getFailure()), record.getFailureEntity());
    			// log failure stack trace
    			record.getFailure().printStackTrace();
    		}
    		response.setBean(record);
    		// In a dry run nothing below is notified and the cache is kept, so a dry run reports
    		// counts without side effects outside the merge itself.
    		if (!importOptions.isDryRun()) {
    			if (record.getImportResult() == Response.ResponseType.ok) {
    				// The cache is reset before any lifecycle notification, so listeners reacting
    				// to created/updated/deleted calls read the merged state rather than cached
    				// entries.
    				cache.reset();
    				// Sandboxes are notified before temp spaces, listeners, schedules, data
    				// services, dashboards, secret managers and libraries. Each method except the
    				// data-service one catches exceptions per item, so one failing item does not
    				// stop the rest of its kind.
    				notifySandboxes(record);
        			notifyTempSpaces(record);
        			notifyEventListeners(record);
        			notifySchedules(record);
        			// This step receives the response, not the record, and reads the record back
        			// from its bean. It has no per-item catch, so an exception from it reaches the
        			// outer catch: the remaining steps and the success message are skipped, and
        			// importErrorKey is added instead.
        			notifyDataServiceUpdates(response);
        			notifyOperationsDashboards(record);
    				notifySecretManagers(record);
    				notifyLibraryUpdates(record);
    				// Reports added, actually updated and removed counts in that order, matching
    				// the three parameters of importedKey.
    				response.addMessage(Message.createKeyMsg(Response.MessageType.info, importedKey)
    	    				.addParam(record.getAddedItemsCount())
    	    				.addParam(record.getActuallyUpdatedItemsCount())
    	    				.addParam(record.getRemovedItemsCount()));
    			} else {
    				response.addMessage(Message.createKeyMsg(Response.MessageType.error, importErrorKey));
    			}
    			// The flag is raised by the notify methods whenever a lifecycle call returns an
    			// error type or throws. The import is still reported as done, with this extra
    			// error alongside.
    			if (record.isErrorInNotifications()) {
    				response.addMessage(Message.createKeyMsg(Response.MessageType.error, importWithErrorKey));
    			}
    		} else {
    			// Same three counts as a real import, but under the dry-run key.
    			response.addMessage(Message.createKeyMsg(Response.MessageType.info, dryRunCompleteKey)
    					.addParam(record.getAddedItemsCount())
    					.addParam(record.getActuallyUpdatedItemsCount())
    					.addParam(record.getRemovedItemsCount()));
    			// A dry run whose merge was not ok adds only an info message, not an error,
    			// because nothing was applied.
    			if (response.getBean().getImportResult() != Response.ResponseType.ok) {
    				response.addMessage(Message.createKeyMsg(Response.MessageType.info, dryRunWithErrorKey));
    			}
    		}
    	} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, importErrorKey, e));
		}
    	return response;
    }

	/**
	 * Matches each library change to its sandbox and notifies that sandbox rather than the library
	 * entity. Added and updated entries use the new item and removed ones use the old item. When
	 * no cached sandbox matches, no lifecycle call is made and only the empty local response is
	 * attached to the entry.
	 */
	private void notifyLibraryUpdates(ConfigurationImportRecord record) {
		for (ConfigurationImportRecord.ConfigurationUpdate updateEntry: record.getLibraries()) {
    		try {
    			Response<?> localActionResponse = new Response<>();
    			
    			Library library = null;
    			
    			if (updateEntry.isAdded() || updateEntry.isUpdated()) {
    				library = (Library) updateEntry.getNewItem();
    			} else if (updateEntry.isRemoved()) {
    				library = (Library) updateEntry.getOldItem();
    			}
    			
    			Sandbox librarySandbox = null;
    			if (library != null) {
    				// The sandbox code is derived from the library's name, version and ID by the
    				// server-side Library helper, which shares its simple name with the persistent
    				// Library class and is therefore fully qualified.
    				String sandboxCode = com.tordarel.server.library.Library.getSandboxCode(library.getName(), library.getVersion(), library.getLibraryId());
    				// Lookup uses the sandbox manager's cache; a sandbox that is not cached is
    				// treated as absent and skipped.
    				librarySandbox = localSandboxManager.getCachedSandboxByCode(sandboxCode);
    			}
    			
    			if (librarySandbox != null) {
    				if (updateEntry.isAdded()) {
    	    			localActionResponse.addMessages(delegatingLifecycleAware.created(librarySandbox));
    				} else if (updateEntry.isUpdated()) {
    	        		localActionResponse.addMessages(delegatingLifecycleAware.updated(librarySandbox));
    				} else if (updateEntry.isRemoved()) {
    					localActionResponse.addMessages(delegatingLifecycleAware.deleted(librarySandbox));
    				}
    			}
    			
    			// Messages are accumulated into one local response per entry so that a single type
    			// check decides whether the notification failed.
    			if (localActionResponse.getType() == Response.ResponseType.error) {
    				record.setErrorInNotifications(true);
    			}
    			record.addPostImportMessages(localActionResponse, updateEntry);
    		
    		} catch (Exception e) {
    			record.setErrorInNotifications(true);
    			record.addPostImportMessage(Message.createKeyMsg(Response.MessageType.error, itemPostImportErrorKey, e), updateEntry);
    		}
		}
	}
    
    /**
     * Notifies each data-service job together with its health configuration. Added and updated
     * jobs are validated first, then the job, then the health configuration is validated and
     * notified, with messages attached to the job or the health configuration respectively.
     * Entries that are neither added nor updated are treated as removals and use the old item.
     */
    private void notifyDataServiceUpdates(Response<ConfigurationImportRecord> response) {
    	ConfigurationImportRecord record = response.getBean();
    	for (ConfigurationImportRecord.ConfigurationUpdate updateEntry: record.getDataServices()) {
    		Response<?> jobActionResponse = null;
    		Response<?> healthConfigurationActionResponse = null;
    		if (updateEntry.isAdded() || updateEntry.isUpdated()) {
    			// Validation results are recorded but do not block the created/updated call below,
    			// and unlike the other notify methods this one never sets errorInNotifications.
    			record.addPostImportMessages(delegatingLifecycleAware.validate(updateEntry.getNewItem()), (Serializable) updateEntry.getNewItem());
    			if (updateEntry.isAdded()) {
    				jobActionResponse = delegatingLifecycleAware.created(updateEntry.getNewItem());
    				// The new item is cast to DataServiceJob to reach its health configuration; a
    				// non-job item would throw ClassCastException, which is not caught in this
    				// method.
    				healthConfigurationActionResponse = delegatingLifecycleAware.created(((DataServiceJob) updateEntry.getNewItem()).getHealthConfiguration());
    			} else if (updateEntry.isUpdated()) {
    				jobActionResponse = delegatingLifecycleAware.updated(updateEntry.getNewItem());
    				healthConfigurationActionResponse = delegatingLifecycleAware.updated(((DataServiceJob) updateEntry.getNewItem()).getHealthConfiguration());
    				// An updated job is also passed, as a Trigger, to
    				// monitorManager.onTriggerRemoved after the updated call.
    				monitorManager.onTriggerRemoved((Trigger) updateEntry.getNewItem());
    			}
    			record.addPostImportMessages(jobActionResponse, (Serializable) updateEntry.getNewItem());
    			record.addPostImportMessages(delegatingLifecycleAware.validate(((DataServiceJob) updateEntry.getNewItem()).getHealthConfiguration()), ((DataServiceJob) updateEntry.getNewItem()).getHealthConfiguration());
    			record.addPostImportMessages(healthConfigurationActionResponse, ((DataServiceJob) updateEntry.getNewItem()).getHealthConfiguration());
    		} else {
    			jobActionResponse = delegatingLifecycleAware.deleted(updateEntry.getOldItem());
    			healthConfigurationActionResponse = delegatingLifecycleAware.deleted(((DataServiceJob) updateEntry.getOldItem()).getHealthConfiguration());
    			
    			record.addPostImportMessages(jobActionResponse, (Serializable) updateEntry.getOldItem());
    			record.addPostImportMessages(healthConfigurationActionResponse, ((DataServiceJob) updateEntry.getOldItem()).getHealthConfiguration());
    		}
		}
	}

	/**
	 * Notifies schedule changes one entry at a time. An entry that is none of added, updated or
	 * removed leaves the response null, so nothing is recorded for it.
	 */
	private void notifySchedules(ConfigurationImportRecord record) {
		for (ConfigurationImportRecord.ConfigurationUpdate updateEntry: record.getSchedules()) {
    		try {
    			Response<?> localActionResponse = null;
    			if (updateEntry.isAdded()) {
    				localActionResponse = delegatingLifecycleAware.created(updateEntry.getNewItem());
    			} else if (updateEntry.isUpdated()) {
    				localActionResponse = delegatingLifecycleAware.updated(updateEntry.getNewItem());
    				// As with data services, an updated schedule is also handed to
    				// monitorManager.onTriggerRemoved after the lifecycle update.
    				monitorManager.onTriggerRemoved((Trigger) updateEntry.getNewItem());
    			} else if (updateEntry.isRemoved()) {
    				localActionResponse = delegatingLifecycleAware.deleted(updateEntry.getOldItem());
    			}
    			if (localActionResponse != null) {
    				if (localActionResponse.getType() == Response.ResponseType.error) {
    					record.setErrorInNotifications(true);
    				}
    				record.addPostImportMessages(localActionResponse, (Serializable) updateEntry.getNewItem());
    			}
    		} catch (Exception e) {
    			record.setErrorInNotifications(true);
    			record.addPostImportMessage(Message.createKeyMsg(Response.MessageType.error, itemPostImportErrorKey, e), (Serializable) updateEntry.getNewItem());
    		}
		}
	}

    /**
     * Same created/updated/deleted dispatch as for schedules, including the onTriggerRemoved call
     * for updated entries, applied to event listeners.
     */
    private void notifyEventListeners(ConfigurationImportRecord record) {
    	for (ConfigurationImportRecord.ConfigurationUpdate updateEntry: record.getEventListeners()) {
    		try {
    			Response<?> localActionResponse = null;
    			if (updateEntry.isAdded()) {
    				localActionResponse = delegatingLifecycleAware.created(updateEntry.getNewItem());
    			} else if (updateEntry.isUpdated()) {
    				localActionResponse = delegatingLifecycleAware.updated(updateEntry.getNewItem());
    				monitorManager.onTriggerRemoved((Trigger) updateEntry.getNewItem());
    			} else if (updateEntry.isRemoved()) {
    				localActionResponse = delegatingLifecycleAware.deleted(updateEntry.getOldItem());
    			}
    			if (localActionResponse != null) {
    				if (localActionResponse.getType() == Response.ResponseType.error) {
    					record.setErrorInNotifications(true);
    				}
    				record.addPostImportMessages(localActionResponse, (Serializable) updateEntry.getNewItem());
    			}
    		} catch (Exception e) {
    			record.setErrorInNotifications(true);
    			record.addPostImportMessage(Message.createKeyMsg(Response.MessageType.error, itemPostImportErrorKey, e), (Serializable) updateEntry.getNewItem());
    		}
		}
    }
    
    /**
     * Same dispatch for temp spaces, without any monitor call.
     */
    private void notifyTempSpaces(ConfigurationImportRecord record) {
    	for (ConfigurationImportRecord.ConfigurationUpdate updateEntry: record.getTempSpaces()) {
    		try {
    			Response<?> localActionResponse = null;
    			if (updateEntry.isAdded()) {
    				localActionResponse = delegatingLifecycleAware.created(updateEntry.getNewItem());
    			} else if (updateEntry.isUpdated()) {
    				localActionResponse = delegatingLifecycleAware.updated(updateEntry.getNewItem());
    			} else if (updateEntry.isRemoved()) {
    				localActionResponse = delegatingLifecycleAware.deleted(updateEntry.getOldItem());
    			}
    			if (localActionResponse != null) {
    				if (localActionResponse.getType() == Response.ResponseType.error) {
    					record.setErrorInNotifications(true);
    				}
    				record.addPostImportMessages(localActionResponse, (Serializable) updateEntry.getNewItem());
    			}
    		} catch (Exception e) {
    			record.setErrorInNotifications(true);
    			record.addPostImportMessage(Message.createKeyMsg(Response.MessageType.error, itemPostImportErrorKey, e), (Serializable) updateEntry.getNewItem());
    		}
		}
    }
    
	/**
	 * Each dashboard entry is notified first, then every monitor change nested in it. The two
	 * parts have separate try blocks, so a failing dashboard notification still lets its monitors
	 * be processed, and each monitor fails on its own.
	 */
	private void notifyOperationsDashboards(ConfigurationImportRecord record) {
		for (ConfigurationImportRecord.DashboardUpdate updateEntry: record.getOperationsDashboards()) {
			Response<?> localActionResponse = null;
			try {
    			if (updateEntry.isAdded()) {
    				localActionResponse = delegatingLifecycleAware.created(updateEntry.getNewItem());
    			} else if (updateEntry.isUpdated()) {
    				localActionResponse = delegatingLifecycleAware.updated(updateEntry.getNewItem());
    			} else if (updateEntry.isRemoved()) {
    				localActionResponse = delegatingLifecycleAware.deleted(updateEntry.getOldItem());
    			}
    			if (localActionResponse != null) {
    				if (localActionResponse.getType() == Response.ResponseType.error) {
    					record.setErrorInNotifications(true);
    				}
    				// Dashboard entries expose a new item that is already Serializable, so no cast
    				// is needed here, unlike the monitor sub-entries below.
    				record.addPostImportMessages(localActionResponse, updateEntry.getNewItem());
    			}
			} catch (Exception e) {
    			record.setErrorInNotifications(true);
    			record.addPostImportMessage(Message.createKeyMsg(Response.MessageType.error, itemPostImportErrorKey, e), updateEntry.getNewItem());
			}
			for (ConfigurationImportRecord.ConfigurationUpdate subEntry: updateEntry.getMonitors()) {
				try {
					Response<?> monitorActionResponse = null;
					if (subEntry.isAdded()) {
	    				monitorActionResponse = delegatingLifecycleAware.created(subEntry.getNewItem());
	    			} else if (subEntry.isUpdated()) {
	    				monitorActionResponse = delegatingLifecycleAware.updated(subEntry.getNewItem());
	    			} else if (subEntry.isRemoved()) {
	    				monitorActionResponse = delegatingLifecycleAware.deleted(subEntry.getOldItem());
	    			}
	    			if (monitorActionResponse != null) {
	    				if (monitorActionResponse.getType() == Response.ResponseType.error) {
	    					record.setErrorInNotifications(true);
	    				}
	    				record.addPostImportMessages(monitorActionResponse, (Serializable) subEntry.getNewItem());
	    			}
				} catch (Exception e) {
	    			record.setErrorInNotifications(true);
	    			record.addPostImportMessage(Message.createKeyMsg(Response.MessageType.error, itemPostImportErrorKey, e), (Serializable) subEntry.getNewItem());
				}
			}
		}
	}

	/**
	 * For each sandbox change, messages from root creation and the lifecycle call are merged into
	 * one response per entry, so a failed root creation also marks notifications as failed. Roots
	 * are created before the created call.
	 */
	private void notifySandboxes(ConfigurationImportRecord record) {
    	for (ConfigurationImportRecord.ConfigurationUpdate updateEntry: record.getSandboxes()) {
    		// The sandbox is read before the try block so the catch can attach its error message
    		// to it.
    		Sandbox sandbox = (Sandbox) updateEntry.getNewItem();
    		try {
    			Response<?> localActionResponse = new Response<>();
    			if (updateEntry.isAdded()) {
    				localActionResponse.addMessages(createSandboxRoots(sandbox));
    				localActionResponse.addMessages(delegatingLifecycleAware.created(sandbox));
    			} else if (updateEntry.isUpdated()) {
    				localActionResponse.addMessages(delegatingLifecycleAware.updated(sandbox));
    			} else if (updateEntry.isRemoved()) {
    				localActionResponse.addMessages(delegatingLifecycleAware.deleted(updateEntry.getOldItem()));
    			}
				if (localActionResponse.getType() == Response.ResponseType.error) {
					record.setErrorInNotifications(true);
				}
    			record.addPostImportMessages(localActionResponse, sandbox);
    		} catch (Exception e) {
    			record.setErrorInNotifications(true);
    			record.addPostImportMessage(Message.createKeyMsg(Response.MessageType.error, itemPostImportErrorKey, e), sandbox);
    		}
		}
	}
    
	/**
	 * Makes sure the storage roots of a newly added sandbox exist and reports each outcome as a
	 * message instead of throwing. Shared and workspace sandboxes have one root path. Local and
	 * partitioned sandboxes have one root per location and are only handled when clustering is
	 * enabled. Any other distribution type produces an error message that carries the sandbox
	 * code. A null distribution type makes the switch throw NullPointerException, which
	 * notifySandboxes catches.
	 */
	private Response<?> createSandboxRoots(Sandbox sandbox) {
		Response<?> response = new Response<>();
		switch (sandbox.getDistributionType()) {
		case shared:
		case workspace:
			Path destination = null;
			try {
				// Placeholders in the stored root path are resolved first; the resolved path is
				// what gets created and reported.
				String rootPath = propertyResolverHelper.resolvePlaceholders(sandbox.getRootPath());
				destination = Paths.get(rootPath);
				// Directories are created only when the path is not already a directory, but the
				// info message is added either way, so an existing root also reports success. If a
				// regular file sits at the path, createDirectories throws and an error message is
				// added instead.
				if (!Files.isDirectory(destination)) {
					Files.createDirectories(destination);
				}
				response.addMessage(Message.createKeyMsg(Response.MessageType.info, createDirectoryKey).addParam(rootPath));
			} catch (Exception e) {
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, itemPostImportErrorKey, e));
			}
			break;
		case local:
		case partitioned:
			// With clustering off, local and partitioned sandboxes get no root creation and an
			// empty response.
			if (clusterInfoGatherer.isClusterEnabled()) {
				for (SandboxLocation location : sandbox.getLocations()) {
					try {
						Response<?> locationResponse = null;
						// A location owned by this node is created through the local sandbox
						// manager; a location on another node is sent to that node through the
						// cluster proxy. Each location has its own try, so one failing node does
						// not skip the others.
						if (clusterInfoGatherer.getNodeId().equals(location.getNodeId())) {
							locationResponse = localSandboxManager.createLocationRoot(location);
						} else {
							locationResponse = clusterProxy.createLocationRoot(location.getNodeId(), location);
						}
						response.addMessages(locationResponse);
					} catch (Exception e) {
						response.addMessage(Message.createKeyMsg(Response.MessageType.error, itemPostImportErrorKey, e));
					}
				}
			}
			break;
		default:
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, itemPostImportErrorKey).addParam(sandbox.getCode()));
			break;
		}
		return response;
	}

	/**
	 * Same created/updated/deleted dispatch as for temp spaces, applied to secret managers.
	 */
	private void notifySecretManagers(ConfigurationImportRecord record) {
    	for (ConfigurationImportRecord.ConfigurationUpdate updateEntry: record.getSecretManagers()) {
    		try {
    			Response<?> localActionResponse = null;
    			if (updateEntry.isAdded()) {
    				localActionResponse = delegatingLifecycleAware.created(updateEntry.getNewItem());
    			} else if (updateEntry.isUpdated()) {
    				localActionResponse = delegatingLifecycleAware.updated(updateEntry.getNewItem());
    			} else if (updateEntry.isRemoved()) {
    				localActionResponse = delegatingLifecycleAware.deleted(updateEntry.getOldItem());
    			}
    			if (localActionResponse != null) {
    				if (localActionResponse.getType() == Response.ResponseType.error) {
    					record.setErrorInNotifications(true);
    				}
    				record.addPostImportMessages(localActionResponse, (Serializable) updateEntry.getNewItem());
    			}
    		} catch (Exception e) {
    			record.setErrorInNotifications(true);
    			record.addPostImportMessage(Message.createKeyMsg(Response.MessageType.error, itemPostImportErrorKey, e), (Serializable) updateEntry.getNewItem());
    		}
		}
    }
    
    /**
     * Only adds warnings; it never blocks the import. The offsets of both zones are compared at
     * the current instant, so daylight-saving rules are applied, and the result can vary with the
     * date of the import.
     */
    private void checkTimeZone(CloverServerConfiguration importedConfig, ConfigurationImportRecord record) {
    	if (importedConfig.getTimeZone() == null) {
    		record.addImportMessage(Message.createKeyMsg(Response.MessageType.warn, noTimezoneKey));
    	} else {
    		TimeZone importedTimeZone = TimeZone.getTimeZone(importedConfig.getTimeZone());
    		if (importedTimeZone == null) {
    			record.addImportMessage(Message.createKeyMsg(Response.MessageType.warn, unknownTimezoneKey).addParam(importedConfig.getTimeZone()));
    		} else {
    			long now = System.currentTimeMillis();
    			// Difference is the local offset minus the imported offset, in milliseconds.
    			// Example: local UTC+1 (3,600,000) and imported UTC+2 (7,200,000) give -3,600,000,
    			// which selects the "earlier" warning with a duration of 3,600,000 ms.
    			int difference = TimeZone.getDefault().getOffset(now) - importedTimeZone.getOffset(now);
    			if (difference != 0) {
    				record.addImportMessage(Message.createKeyMsg(Response.MessageType.warn, differentTimezonesKey)
    						.addParam(importedTimeZone.getID())
    						.addParam(TimeZone.getDefault().getID()));
    				// A negative difference is negated so that the duration passed to
    				// DateUtils.getDurationString is always positive.
    				if (difference < 0) {
    					record.addImportMessage(Message.createKeyMsg(Response.MessageType.warn, schedulesEarlierKey)
    							.addParam(DateUtils.getDurationString(-difference)));
    				} else {
    					record.addImportMessage(Message.createKeyMsg(Response.MessageType.warn, schedulesLaterKey)
    							.addParam(DateUtils.getDurationString(difference)));
    				}
    			}
    		}
    	}
    }
    
    /**
     * Warns when the import has no version, or when its version is not minor-compatible with the
     * local one. If the local version string does not parse, the comparison is skipped and no
     * warning is added.
     */
    private void checkCloverVersion(CloverServerConfiguration importedConfig, ConfigurationImportRecord record) {
    	if (importedConfig.getCloverVersion() == null) {
    		record.addImportMessage(Message.createKeyMsg(Response.MessageType.warn, noVersionKey));
    	} else {
    		CloverVersion localVersion = CloverVersion.fromString(cloverVersionInfo.getVersion());
    		if (localVersion != null) {
    			CloverVersion importedVersion = CloverVersion.fromString(importedConfig.getCloverVersion());
    			// The comparison runs from the local version against the imported one; the warning
    			// lists the imported version first, then the local version.
    			if (!localVersion.isMinorCompatible(importedVersion)) {
    				record.addImportMessage(Message.createKeyMsg(Response.MessageType.warn, differentVersionsKey)
    						.addParam(importedConfig.getCloverVersion())
    						.addParam(cloverVersionInfo.getVersion()));
    			}
    		}
    	}
    }
    
    @Resource
    public void setCache(Cache cache) {
        this.cache = cache;
    }
    
    @Resource(name = "clusterDelegatingLifecycleAware")
    public void setDelegatingLifecycleAware(ClusterDelegatingLifecycleAware delegatingLifecycleAware) {
        this.delegatingLifecycleAware = delegatingLifecycleAware;
    }
    
    @Resource(name="cloverVersionInfo")
    public void setVersionInfo(CloverVersionInfo cloverVersionInfo) {
        this.cloverVersionInfo = cloverVersionInfo;
    }
    
    @Resource(name = "persistenceService")
    public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
    
    @Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
    
    @Resource(name = "propertyResolverHelper")
	public void setPropertyResolverHelper(PropertyResolverHelper propertyResolverHelper) {
		this.propertyResolverHelper = propertyResolverHelper;
	}
    
    @Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}
    
    @Resource
    public void setMonitorManager(MonitorManager monitorManager) {
    	this.monitorManager = monitorManager;
    }
    
    @Resource
    public void setLocalSandboxManager(SandboxManager localSandboxManager) {
    	this.localSandboxManager = localSandboxManager;
    }
}
