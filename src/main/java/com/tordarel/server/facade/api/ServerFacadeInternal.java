package com.tordarel.server.facade.api;

import com.tordarel.server.api.datacatalog.generated.v1.model.CatalogContent;
import com.tordarel.server.api.inspector.generated.v1.model.JobContent;
import com.tordarel.server.api.inspector.generated.v1.model.PropagationResponse;
import com.tordarel.server.datamanager.DataSetSearchResult;
import com.tordarel.server.datamanager.OrderByBuilder;
import com.tordarel.server.datamanager.RowFilter;
import com.tordarel.server.datamanager.ReferenceDataManagerCache;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.DashboardException;
import com.tordarel.server.facade.api.exceptions.DataSetRecordModificationNotAllowedException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.facade.api.listing.DataServiceJobDetailOrder;
import com.tordarel.server.facade.api.listing.DataServiceJobFilter;
import com.tordarel.server.facade.api.listing.DataServiceJobOrder;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.listing.EventListenerOrder;
import com.tordarel.server.facade.api.listing.ScheduleFilter;
import com.tordarel.server.facade.api.listing.ScheduleOrder;
import com.tordarel.server.facade.api.listing.SecretManagerFilter;
import com.tordarel.server.facade.api.listing.SecretManagerOrder;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.facade.api.resp.WranglerDataset;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.library.DataConnectors;
import com.tordarel.server.library.EditableLibraryConfiguration;
import com.tordarel.server.library.Library;
import com.tordarel.server.library.LibraryUpload;
import com.tordarel.server.library.connection.OAuth2Connection;
import com.tordarel.server.monitor.MonitorWrapper;
import com.tordarel.server.monitor.TriggerWrapper;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.DataSet;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.persistent.Monitor;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.web.gui.tree.LibraryItem;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.wrangler.FunctionSignature;
import com.tordarel.server.wrangler.SourceItem;
import com.tordarel.server.wrangler.TargetItem;
import com.tordarel.server.wrangler.WranglerService;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.jetel.exception.OAuth2ConnectionInfo;
import org.jetel.graph.runtime.secrets.Secret;
import org.jetel.wrangler.job.model.WJob;
import org.jetel.wrangler.job.model.WranglerCheckConfig;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.job.model.target.WTarget;
import org.jetel.wrangler.job.persistence.step.StepDescriptor;

/**
 * Interface of methods for internal operations.
 * Can be accessed via local web services (Designer) when security check is lowered, but shouldn't be accessed from outside server code.
 * 
 * Methods in this interface take SpyUser as a first parameter, and can throw {@link CloverSecurityException}
 * if sufficient credentials are not provided.
 * Methods not included in this interface may or may not throw {@link CloverSecurityException},
 * depending on security parameters of the method at the time of creation of this interface.
 **/
public interface ServerFacadeInternal extends ServerFacade {

	/**
     * reset bundled sandbox with given sandboxCode
     * @param sandboxCode
     */
	Response<Void> resetBundledSandbox(String spyUser, String sandboxCode);
	
	/**
	 * Check whether the user can create a Library
	 * @param spyUser
	 * @return
	 */
	boolean isLibraryCreatePermissions(String spyUser);

	/**
	 * Check whether a given Library can be deleted
	 * @param library
	 * @return
	 */
	boolean isLibraryDeletePermissions(String spyUser, Library library);

	/**
	 * Check whether a given Library can be updated
	 * @param library
	 * @return
	 */
	boolean isLibraryUpdatePermissions(String spyUser, Library library);

	/**
	 * Read whether tutorial is hidden.
	 * @param spyUserId
	 * @return
	 */
    boolean isTutorialHidden(Long spyUserId);
    
	/**
	 * Set tutorial hidden or visible.
	 * @param spyUserId
	 * @param hidden
	 */
    void setDwhExampleHide(Long spyUserId, boolean hidden);

    /**
	 * Delete all licenses from the current Cluster. Doesn't delete the current Node license.
	 * Available only when license-synchronization enabled.
	 */
	Response<Object> deleteAllLicenses();

	/**
	 * Imports server configuration from file.
	 * @param spyUser user launching request
	 * @param targetLocation Sandbox:/Code/Path to the directory where files should be imported
	 * @param headers headers required for download
	 * @param importOptions
	 * @return
	 */
	Response<Void> importSandboxConfiguration(String spyUser, String workerNodeId,
			String targetLocation, Map<String, String> headers, ConfigurationImportOptions importOptions);
	
	/**
	 * 
	 * @param sandboxCode
	 * @return unchecked (event don't fail when user doesn't have right permissions) sandbox data
	 */
	Sandbox getCachedSandboxByCode(String sandboxCode);
	
    /**
     * Finds HealthConfiguration by ID.
     *  
     * @param spyUser
     * @param propertySetId primary key of HealthConfiguration
     * @return HealthConfiguration with given id or null if no such object exists
     */
    Response<HealthConfiguration> findHealthConfigurationById(String spyUser, Long propertySetId);

	int findEventListenerIndex(String spyUser, EventListenerFilter filter, EventListenerOrder order, long eventListenerId);

	/**
	 * Returns the position of the given listener in the list built from the same filter and order,
	 * so a paged view can jump to the page holding it. Pass the same filter and order the view
	 * uses, or the index will point at a different row.
	 */
	int findDataServiceJobIndex(String spyUser, DataServiceJobFilter filter, DataServiceJobDetailOrder order, long eventListenerId);

	/**
	 * Does the same as {@link #enableDataService(long, boolean)} but does the service check and returns
	 * enabled/disabled trigger instead
	 * @param dataServiceId data service job id
	 * @param enabled
	 * @return
	 */
	TriggerWrapper enableDataService(String spyUser, long dataServiceId, boolean enabled);

	/**
	 * Same contract as enableDataService, applied to a data app; it returns the wrapper of the
	 * trigger after the change.
	 */
	TriggerWrapper enableDataApp(String spyUser, long dataAppId, boolean enabled);

	/**
	 * Enables or disables the listener addressed by its wrapper id and returns the updated
	 * wrapper.
	 */
	TriggerWrapper enableListener(String spyUser, long eventListenerWrapperId, boolean enabled);

	/**
	 * Unlike the other enable methods, this one declares NoSuchElementException and
	 * CloverSecurityException. Callers should expect a failed lookup or a denied permission to
	 * surface as an exception rather than as a value.
	 */
	TriggerWrapper enableSchedule(String spyUser, long scheduleWrapperId, boolean enabled) throws NoSuchElementException, CloverSecurityException;

	/**
	 * Resets the health state of the data service trigger named by the key. A failure is thrown as
	 * CloverServerException, not returned.
	 */
	TriggerWrapper resetDataServiceHealthState(String spyUser, TriggerKey triggerKey) throws CloverServerException;

	TriggerWrapper resetScheduleHealthState(String spyUser, TriggerKey triggerKey) throws CloverServerException;

	TriggerWrapper resetListenerHealthState(String spyUser, TriggerKey triggerKey) throws CloverServerException;

	/**
	 * This is the general form of the three type-specific resets above. It accepts any TriggerKey
	 * and reports the outcome through a Response wrapping the trigger, not by throwing
	 * CloverServerException.
	 */
	Response<? extends Trigger> resetHealthState(String spyUser, TriggerKey triggerKey);

	/**
	 * Takes no user argument, so the signature itself carries no per-user permission check.
	 */
	Collection<String> getNodeIds();

	/**
	 * Returns {@link TriggerWrapper} for {@link AbstractEventListener} with given ID.
	 * 
	 * @param spyUser user launching request
	 * @param eventListenerWrapperId
	 * @return
	 */
	TriggerWrapper findEventListenerWrapper(String spyUser, long eventListenerWrapperId);

	/**
	 * Paged listing, where offset is the index of the first row and limit is the number of rows.
	 * findEventListenerIndex can turn an id into an offset for the same filter and order.
	 */
	List<TriggerWrapper> findEventListenerWrappers(String spyUser, EventListenerFilter filter, EventListenerOrder order,
			int offset, int limit) throws CloverServerException;

	/**
	 * The id is a boxed Long here, while the other wrapper lookups take a primitive long.
	 */
	TriggerWrapper findScheduleWrapper(String spyUser, Long triggerId);

	/**
	 * Has no offset or limit, so it returns every schedule matching the filter.
	 */
	List<TriggerWrapper> findScheduleWrappers(String spyUser, ScheduleFilter filter, ScheduleOrder order)
			throws CloverServerException;

	TriggerWrapper findDataServiceJobWrapper(String spyUser, long dsId);

	/**
	 * Paged like findEventListenerWrappers. Use findDataServiceJobIndex with the same filter to
	 * locate a job within the pages.
	 */
	List<TriggerWrapper> findDataServiceJobWrappers(String spyUser, DataServiceJobFilter filter, DataServiceJobOrder order, int offset, int limit);

	/**
	 * Creates a new dashboard monitor.
	 * 
	 * @param spyUser user launching request
	 * @param monitor
	 * @return
	 * @throws DashboardException
	 */
	MonitorWrapper createMonitor(String spyUser, Monitor monitor) throws DashboardException;

	/**
	 * Deletes the dashboard monitor.
	 * 
	 * @param user user launching request
	 * @param dashboardId
	 * @param monitorId
	 * @return
	 * @throws CloverServerException
	 */
	MonitorWrapper deleteMonitor(String user, long dashboardId, long monitorId) throws CloverServerException;

	/**
	 * Updates the dashboard monitor.
	 * 
	 * @param spyUser user launching request
	 * @param monitor
	 * @throws DashboardException
	 */
	MonitorWrapper updateMonitor(String spyUser, Monitor monitor) throws DashboardException;

	/**
	 * Returns a fully-initialized data monitor with the given ID.
	 * 
	 * @param user user launching request
	 * @param dashboardId
	 * @param monitorId
	 * @return
	 * @throws CloverServerException
	 */
	MonitorWrapper findMonitor(String user, long dashboardId, long monitorId) throws CloverServerException;

	/**
	 * Returns monitors the spyUser can access on the given dashboard.
	 * 
	 * @param spyUser user launching request
	 * @param dashboardId The ID of dashboard whose monitors will be returned
	 * @return
	 * @throws CloverServerException
	 */
	List<MonitorWrapper> findMonitors(String spyUser, long dashboardId) throws CloverServerException;

	/**
	 * Creates a new dashboard.
	 * 
	 * @param spyUser user launching request
	 * @param dashboard
	 * @return
	 * @throws DashboardException
	 */
	Dashboard createDashboard(String spyUser, Dashboard dashboard) throws DashboardException;

	/**
	 * Updates the dashboard.
	 * 
	 * @param spyUser user launching request
	 * @param dashboard which dashboard to edit
	 * @return
	 * @throws DashboardException
	 */
	Dashboard updateDashboard(String spyUser, Dashboard dashboard) throws DashboardException;

	/**
	 * Deletes the dashboard.
	 * 
	 * @param spyUser user launching request
	 * @param id
	 * @return new server-side prepared object is sent
	 * @throws DashboardException
	 */
	Dashboard deleteDashboard(String spyUser, long id) throws DashboardException;

	/**
	 * Returns a fully-initialized dashboard with the given id.
	 * 
	 * @param spyUser user launching request
	 * @param dashboardId
	 * @return
	 * @throws CloverServerException
	 */
	Dashboard findDashboard(String spyUser, long dashboardId) throws CloverServerException;

	/**
	 * Returns a list of all dashboards visible to spyUser in the given workspace
	 * 
	 * @param spyUser user launching request
	 * @return
	 * @throws CloverServerException
	 */
	List<Dashboard> findDashboards(String spyUser) throws CloverServerException;

	/**
	 * Copies the dashboard with the given id.
	 * 
	 * @param sessionId user launching request
	 * @param dashboardId
	 * @return
	 * @throws CloverServerException
	 */
	Dashboard copyDashboard(String sessionId, long dashboardId) throws CloverServerException;

	/**
	 * Saves given schedule's alert and notification settings.
	 * Can be used even if the spyUser's permissions on the object allow only execution.
	 * All other changes are overwritten.
	 * @param spyUser user launching request
	 * @param schedule 
	 * @return the given schedule
	 */
	Response<Schedule> updateAlertAndNotification(String spyUser, Schedule schedule);
	
	/**
	 * Saves given listener's alert and notification settings.
	 * Can be used even if the spyUser's permissions on the object allow only execution.
	 * All other changes are overwritten.
	 * @param spyUser user launching request
	 * @param listener 
	 * @return the given listener
	 */
	Response<AbstractEventListener> updateAlertAndNotification(String spyUser, AbstractEventListener listener);

	/**
	 * Saves given data service's alert and notification settings.
	 * Can be used even if the spyUser's permissions on the object allow only execution.
	 * All other changes are overwritten.
	 * @param spyUser user launching request
	 * @param dataServiceJob 
	 * @return the given data service job
	 */
	Response<DataServiceJob> updateAlertAndNotification(String spyUser, DataServiceJob dataServiceJob);

	/**
	 * Loads contents of given job object.
	 * @param spyUser user launching request
	 * @param id job id
	 * @return
	 */
	Response<JobContent> getJobContent(String spyUser, String userId, String id);

	/**
	 * Overload keyed by a numeric job content id instead of a user id and a string job id.
	 */
	Response<JobContent> getJobContent(String spyUser, long jobContentId);

	/**
	 * Loads contents name and metadata of given job object.
	 * @param spyUser user launching request
	 * @param sandboxCode sandbox of the job
	 * @param jobPath job path
	 * @return
	 */
	Response<PropagationResponse> getPropagationMetadata(String spyUser, String sandboxCode, String jobPath);

	/**
	 * Paged variant; the two overloads below drop paging, and then also the filter and the order.
	 */
	Response<List<SecretManager>> findSecretManagers(String spyUser, SecretManagerFilter filter,
			SecretManagerOrder order, int offset, int limit);

	Response<List<SecretManager>> findSecretManagers(String spyUser, SecretManagerFilter filter,
			SecretManagerOrder order);

	Response<List<SecretManager>> findSecretManagers(String spyUser);

	Response<SecretManager> findSecretManager(String spyUser, Long profileId);

	Response<Integer> findSecretManagersCount(String spyUser);

	/**
	 * Locates the row by a search string rather than by id, within the list defined by the given
	 * filter and order.
	 */
	int findSecretManagerIndex(String user, SecretManagerFilter filter, SecretManagerOrder order, String search);

	Response<SecretManager> createSecretManager(String spyUser, SecretManager secretManager);

	Response<SecretManager> updateSecretManager(String spyUser, SecretManager secretManager);

	/**
	 * Deletion takes the whole SecretManager object, not just its id.
	 */
	Response<Object> deleteSecretManager(String spyUser, SecretManager secretManager);

	Response<Void> clearCachedSecrets(String spyUser);

	Response<Boolean> validateSecretManager(String spyUser, SecretManager secretManager);

	/**
	 * Returns the secrets currently cached for one sandbox. clearCachedSecrets empties that cache.
	 */
	Response<List<Secret>> getCachedSecrets(String spyUser, String sandboxCode);

    /**
     * As the name states, this logs in without the change-password check that a normal login would
     * apply.
     */
    Response<String> loginWithoutCheckChangePassword(String username, String password, String clientInfo);

	Response<Void> sendTemplateEmail(String spyUser, User user, String mailTemplate);

	/**
	 * The two flags narrow which OAuth2 connections of the graph are listed. Sandbox lookup and
	 * access failures are thrown, not returned in the Response.
	 */
	Response<List<OAuth2ConnectionInfo>> getGraphOAuth2ConnectionsList(String spyUser, String sandboxCode,
			String jobPath, String connectionId, boolean reload, boolean withConfig) throws SandboxSecurityException, SandboxNotFoundException;

    /**
     * The graph variant declares no checked exceptions, while the library variant below declares
     * sandbox security and not-found exceptions.
     */
    Response<String> getGraphOAuth2ConnectionAuthUrl(String spyUser, String sandboxCode, String jobPath, String connectionId);
    Response<String> getLibraryOAuth2ConnectionAuthUrl(String spyUser, String userId, OAuth2Connection connection) throws SandboxSecurityException, SandboxNotFoundException;

	/**
	 * Uploads Library data sent as upload file
	 * @param spyUser
	 * @param fileUploadStream data comes from HTTP client as stream
	 * @return {@link Response.CODE#OK} if succesfull
	 */
    Response<LibraryUpload> uploadLibrary(String spyUser, InputStream fileUploadStream) throws CloverSecurityException;

    /**
     * Uploads Library data from Designer. 
     * Parameter <code>libraryContentStream</code> is not a library file but contains its content instead.
     *  
     * @param spyUser
     * @param libraryContentStream
     * 
     * @return {@link Response.CODE#OK} if succesfull
     */
    Response<LibraryUpload> uploadLibraryFromDesigner(String spyUser, InputStream libraryContentStream) throws CloverSecurityException;
    
    /**
     * Installs or downloads and installs a product library.
     * 
     * @param spyUser
     * @param workspaceLibrary containing either uploaded files or installation action.
     * @param installOptions options for installation.
     * @param overwrite
     *  
     * @return {@link Response.CODE#OK} if successful.
     */
    Response<LibraryUpload> installLibrary(String spyUser, LibraryUpload workspaceLibrary, LibraryItem installOptions, boolean overwrite) throws CloverSecurityException;

    /**
     * 
     * @param spyUser 
     * @return List of all sandboxes on server responsible for managing libraries
     *   
     */
    List<Sandbox> getSandboxes(String spyUser);
    
    /**
     * 
     * @param spyUser
     * @return List of all accessible sandboxes that break rules of sandbox for libraries
     * (have wrong prefix, doesn't contain build.date, have wrong structure, ...)   
     */
    List<Sandbox> getLibrarySandboxes(String spyUser);

    /**
     * Lists all (supported for now - only cloverlib) files in public library repository.
     * @param spyUser
     * @param sandboxCode
     * @param extensions (optional)
     */
    Response<SandboxItem[]> getPublicLibraryFiles(String spyUser, String sandboxCode, String... extensions);

    /**
     * Checks a repository definition without saving it; the create and update calls below are the
     * ones that persist it.
     */
    Response<Object> validateLibraryRepositoryUrl(String spyUser, LibraryRepository url);

    Response<LibraryRepository> createLibraryRepository(String spyUser, LibraryRepository url);

    Response<LibraryRepository> updateLibraryRepository(String spyUser, LibraryRepository repository);

    /**
     * Deletes the repository by id alone, with no version check in the signature.
     */
    Response<Object> deleteLibraryRepository(String spyUser, long id);

    Response<List<LibraryRepository>> getLibraryRepositories(String spyUser);

	/**
	 * Note the argument order: the sandbox comes before the configuration here, but after the
	 * connectors in saveLibraryDataConnectors.
	 */
	Response<Void> saveLibraryConfiguration(String spyUser, Sandbox sandbox,
			EditableLibraryConfiguration configuration) throws CloverSecurityException;

	Response<Void> saveLibraryDataConnectors(String spyUser, DataConnectors dataConnectors,
			Sandbox sandbox) throws CloverSecurityException;

    /**
     * Lists workspace sandboxes, as opposed to the library sandboxes returned by getSandboxes and
     * getLibrarySandboxes.
     */
    List<Sandbox> getWorkspaceSandboxes(String spyUser);

	Sandbox getWorkspaceSandbox(String spyUser, String sandboxCode);

	Response<Sandbox> createWorkspace(String spyUser, Sandbox sandbox);

	/**
	 * Takes the whole sandbox object rather than its code.
	 */
	Response<Object> deleteWorkspace(String spyUser, Sandbox sandbox);

	/**
	 * Previews a stored source looked up by id. The overload below previews a WSource object that
	 * is passed in directly. In both, limit caps the preview size.
	 */
	WranglerDataset getWranglerSourcePreview(String user, String sandboxCode, String sourceId, int limit);

	WranglerDataset getWranglerSourcePreview(String user, String sandboxCode, WSource source, int limit);

	SourceItem createWranglerSource(String user, String sandboxCode, WSource source);

	SourceItem getWranglerSource(String user, String sandboxCode, String sourceId);

	/**
	 * Results are grouped by sandbox. The userId argument chooses whose sources are collected,
	 * while user is the caller.
	 */
	Map<Sandbox, List<SourceItem>> listWranglerSources(String user, String workspaceId);

	SourceItem updateWranglerSource(String user, String sandboxCode, WSource source);

	/**
	 * Returns the removed source definition, not a status.
	 */
	WSource deleteWranglerSource(String user, String sandboxCode, String sourceId);

	TargetItem createWranglerTarget(String user, String sandboxCode, WTarget target);

	TargetItem getWranglerTarget(String user, String sandboxCode, String targetId);

	Map<Sandbox, List<TargetItem>> listWranglerTargets(String user, String workspaceId);

	TargetItem updateWranglerTarget(String user, String sandboxCode, WTarget target);

	WTarget deleteWranglerTarget(String user, String sandboxCode, String targetId);

	WranglerDataset getWranglerJobPreview(String user, String sandboxCode, String jobId, int stepNumber, int limit,
			int stageNumber);

	WranglerCheckConfig getWranglerCheckConfig(String user, String sandboxCode, String jobId);

	List<FunctionSignature> getWranglerCTLFunctions(String user);

	WJob createWranglerJob(String user, String sandboxCode, WJob job);

	WJob getWranglerJob(String user, String sandboxCode, String jobId);

	/**
	 * Grouped by sandbox, like listWranglerSources and listWranglerTargets.
	 */
	Map<Sandbox, List<WJob>> listWranglerJobs(String user, String workspaceId);

	WJob updateWranglerJob(String user, String sandboxCode, WJob job);

	WJob deleteWranglerJob(String user, String sandboxCode, String jobId);

	/**
	 * This may import both a {@link WJob Wrangler job} and {@link WSource sources} and
	 * {@link WTarget targets}, that are associated with it.
	 * 
	 * @param user
	 * @param sandboxCode
	 * @param zippedJobStream a ZIP with a job or job + sources/targets serialized in it
	 * @param force whether get the sandbox code, the sources and possible targets should be
	 * generated as unique
	 * @return possibly metadata of the newly imported
	 * {@link WJob job} and its sources and targets
	 */
	Response<WJob> importWranglerJob(String user, String sandboxCode, InputStream zippedJobStream, boolean force);

	/**
	 * Creates a ZIP with a Wrangler job and possibly its sources and/or targets
	 * provided in JSON format with highly simplified form (e.g. no details for sources
	 * or sources are listed as targets and vice versa).
	 * Import it back with the same code via {@link #importWranglerJob}.
	 * 
	 * @param user
	 * @param sandboxCode
	 * @param job job with references to sources and targets. If the two are not specified,
	 * the ZIP contains only info about the job.
	 * @param outputStream the ZIP will be sent into this stream. It is not closed
	 * @param includeUsedSourcesAndTargets indicates whether to provide sources and targets used by the job
	 * or it should provide job definition + links to sources and targets.
	 */
	void exportWranglerJob(String user, String sandboxCode, WJob job, OutputStream outputStream,
			boolean includeUsedSourcesAndTargets);
	
	public List<StepDescriptor> listWranglerStepDescriptors(String user);

	/**
	 * Returns a list of WJobs with corresponding last executed graph record if the user
	 * with ID {@code userId} has execute permissions for any of the files in the
	 * sandbox.
	 * 
	 * @param user
	 * @param userId
	 * @return
	 */
	Map<Sandbox, Map<WJob, RunRecord>> listWranglerJobsLastRuns(String user, String workspaceId);

	/**
	 * Returns a nested lookup result type instead of a plain RunRecord, so a caller can tell the
	 * outcome of the lookup apart from the run itself.
	 */
	WranglerService.JobLookupResult getWranglerJobLastRun(String user, String sandboxCode, String jobId);

	/**
	 * @param user
	 * @return
	 */
	CatalogContent getDataCatalogContent(String user);

	/**
	 * Returns the archived subgraph of one run as a stream, addressed only by its run record id.
	 */
	InputStream getArchivedWranglerSubgraph(String user, long runRecordId);

	/**
	 * @param spyUser
	 * @param dataSetCode
	 * @param filter
	 * @param order
	 * @param offset
	 * @param limit
	 * @return results of data set records search
	 */
	DataSetSearchResult searchDataSetRecords(String spyUser, String dataSetCode, RowFilter filter, OrderByBuilder order,
			Long offset, Integer limit);
   	/**
   	 * Persist a data set record value update
   	 * @param user
   	 * @param dataSet
   	 * @param recordId
   	 * @param fieldName 
   	 * @param newValue
   	 * @throws DataSetRecordModificationNotAllowedException 
   	 */
   	void updateDataSetRecordValue(String user, DataSet dataSet, long recordId, String fieldName, Serializable newValue) throws DataSetRecordModificationNotAllowedException;
   	
   	/**
   	 * Approves all edited records in a data set
   	 * @param user
   	 * @param dataSet
   	 * @throws DataSetRecordModificationNotAllowedException 
   	 */
   	void approveAllEditedRecordsInDataSet(String user, DataSet dataSet) throws DataSetRecordModificationNotAllowedException;

   	/**
   	 * Acts only on the listed record ids. approveAllEditedRecordsInDataSet covers every edited
   	 * record.
   	 */
   	void approveRecordsInDataSet(String user, DataSet dataSet, List<Long> recordIds) throws DataSetRecordModificationNotAllowedException;
   	
   	/**
   	 * Declares DataSetRecordModificationNotAllowedException, while the undelete counterpart below
   	 * declares none.
   	 */
   	void deleteRecordsInDataSet(String user, DataSet dataSet, List<Long> recordIds) throws DataSetRecordModificationNotAllowedException;

   	/**
   	 * Declares no checked exception, unlike delete, approve and edit.
   	 */
   	void undeleteRecordsInDataSet(String user, DataSet dataSet, List<Long> recordIds);

   	/**
   	 * Updates specified records to edited state.
   	 * 
   	 * @param user
   	 * @param dataSet
   	 * @param recordIds
   	 * @throws DataSetRecordModificationNotAllowedException
   	 */
   	void editRecordsInDataSet(String user, DataSet dataSet, List<Long> recordIds) throws DataSetRecordModificationNotAllowedException;

   	/**
   	 * Besides the security exception, it declares UnsupportedOperationException for updates that
   	 * cannot be applied to the given sandbox.
   	 */
   	Response<Sandbox> updateLibrary(String user, Sandbox sandbox) throws CloverSecurityException, UnsupportedOperationException;

	/**
	 * Suspends or resumes the given sandbox. A Library is automatically resumed when needed.
	 * 
	 * @param sandbox
	 * @param suspend
	 * @return
	 * @throws CloverSecurityException
	 */
   	Response<Sandbox> setLibrarySuspend(String user, Sandbox sandbox, boolean suspend) throws CloverSecurityException;

	/**
	 * Declared to throw any Exception, so callers must handle failures of every kind.
	 */
	Response<RunRecord> initializeLibrary(String spyUser, String sandboxCode) throws Exception;

	/**
	 * Returns the library with its health check schedule added.
	 */
	Response<Library> addHealthCheckSchedule(String spyUser, Library library) throws CloverSecurityException;

	/**
	 * The libraryDevelopment flag is passed through to select how the health check is fired.
	 */
	Response<Schedule> fireHealthCheckSchedule(String spyUser, String sandboxCode, boolean libraryDevelopment) throws CloverSecurityException;

	/**
	 * Has no user argument, like getCachedSandboxByCode. It still declares
	 * CloverSecurityException.
	 */
	Schedule getCachedScheduleById(String sandboxCode, Long scheduleId) throws CloverSecurityException;

	/**
	 * Reports a denied permission by throwing, unlike the isLibrary permission checks, which
	 * return a boolean.
	 */
	void checkOperationPermission(String spyUser, Operation operation) throws CloverSecurityException;

    /**
     * The lookup methods take a session id in place of the spyUser parameter that most methods
     * here take.
     */
    List<String> findLookupNames(String sessionId);

    ReferenceDataManagerCache.LookupTable getLookupContent(String sessionId, String lookupName);

    /**
     * Clears the lookup cache, so later reads of lookup content load it again.
     */
    void resetLookupCache(String sessionId);

	/**
	 * Takes no arguments and returns nothing, so a failed check can only surface as a runtime
	 * exception.
	 */
	void checkDataManagerLicenseSeats();


}
