/*
 * Manages per-sandbox and per-job configuration properties and resolves their effective values.
 * Create, update and delete each run validateJobConfig first and touch persistence only if the
 * response holds no errors. After a change they reset the graph config cache, and they republish
 * the sandbox's data service jobs when the base path key changed. Property lookups all funnel into
 * the ExecutionContext overload of getPropertyValue, which gathers sandbox config props from the
 * cache plus graph job properties. resolveProperty then takes the first value found, falls back to
 * server configuration when it is blank, expands placeholders and parses the result by its
 * PropertyKey.
 */
package com.tordarel.server.authority;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.dataservice.DataServiceJobManager;
import com.tordarel.server.dataservice.DataServiceJobValidator;
import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.execution.TransformationGraphLoader;
import com.tordarel.server.facade.api.listing.JobConfigFilter;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.persistent.JobConfig;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.utils.PropertyResolver;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.jetel.graph.TransformationGraph;
import org.jetel.graph.rest.jaxb.EndpointSettings;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.jobconfig.PropertyKey;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;

public class JobConfigService {
	
	/**
	 * Prefix for server-wide defaults: key data_service_base_path falls back to the configuration
	 * property executor.data_service_base_path.
	 */
	public static final String EXECUTOR_PROPERTY_PREFIX = "executor.";
	
	/**
	 * Message keys passed to Message.createKeyMsg, not literal message texts.
	 */
	static final String SANDBOX_REQUIRED_MSG = "MSG_SPECIFY_SANDBOX";
	static final String PROPERTY_KEY_REQUIRED_MSG = "MSG_SPECIFY_PROPERTY_KEY";
	static final String PROPERTY_VALUE_REQUIRED_MSG = "MSG_SPECIFY_PROPERTY_VALUE";
	static final String CONFIG_CREATED_MSG = "MSG_EVENT_GRAPH_CONFIG_PROPERTY_CREATED";
	static final String CONFIG_UPDATED_MSG = "MSG_EVENT_GRAPH_CONFIG_PROPERTY_UPDATED";
	static final String INVALID_VALUE_MSG = "MSG_PROPERTY_VALUE_IS_INVALID";
	static final String INVALID_KEY_MSG = "MSG_PROPERTY_KEY_IS_INVALID";
	static final String DUPLICATE_KEY_MSG = "MSG_PROPERTY_KEY_WITH_THE_SAME_PRIORITY_ALREADY_EXISTS";
	static final String RESERVED_KEY_MSG = "MSG_PROPERTY_KEY_IS_RESERVED_CANNOT_BE_ADDITIONAL";
	static final String SANDBOX_LEVEL_PROPERTY_MSG = "MSG_SANDBOX_LEVEL_PROPERTY";
	
	private PersistenceService persistenceService;
	private Cache cache;
	private ServerConfiguration configuration;
	private PropertyResolverHelper propertyResolverHelper;
	private ExecutionHelper executionHelper;
	private TransformationGraphLoader transformationGraphManager;
	private SandboxManager2 sandboxManager;
	private DataServiceJobManager dataServiceJobManager;
	private DataServiceJobValidator dataServiceJobValidator;

	@Resource(name="persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Resource
	public void setPropertyResolverHelper(PropertyResolverHelper propertyResolverHelper) {
		this.propertyResolverHelper = propertyResolverHelper;
	}
	
	@Resource
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}
	
	@Resource
	public void setTransformationGraphManager(TransformationGraphLoader transformationGraphManager) {
		this.transformationGraphManager = transformationGraphManager;
	}
	
	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}
	
	@Resource
	public void setDataServiceJobManager(DataServiceJobManager dataServiceJobManager) {
		this.dataServiceJobManager = dataServiceJobManager;
	}
	
	@Resource
	public void setDataServiceJobValidator(DataServiceJobValidator dataServiceJobValidator) {
		this.dataServiceJobValidator = dataServiceJobValidator;
	}

	/**
	 * A validation error leaves the response not ok and nothing is saved. On success the bean is
	 * the object returned by persistence, while the info message and the republish check use the
	 * submitted config.
	 */
	public Response<JobConfig> createJobConfig(JobConfig config) {

		Response<JobConfig> response = new Response<JobConfig>();
		validateJobConfig(config, response, ChangeType.CREATE);
		
		if (response.isOk()) {
			JobConfig savedConfig = persistenceService.createJobConfig(config);
			// Reset after the save; getPropertyValue reads sandbox config props through this
			// cache.
			cache.resetGraphConfigsCache(true);
			onJobConfigChanged(config);
			
			response.setBean(savedConfig);
			Message msg = Message.createKeyMsg(Response.MessageType.info, CONFIG_CREATED_MSG);
			msg.addParam(config.getPropertyKey());
			response.addMessage(msg);
		}
		
		return response;

	}
	
	/**
	 * Reads the job config properties declared inside a job file by loading its graph; the
	 * returned JobConfig objects carry only key and value, not sandbox or job file.
	 */
	public Response<List<JobConfig>> getFileJobConfigProperties(Sandbox sandbox, String jobFile) {
		GraphRuntimeContext context = executionHelper.createGraphRuntimeContext(sandbox, jobFile);
		TransformationGraph graph = null;
		try {
			graph = transformationGraphManager.loadGraph(sandbox, jobFile, context);
			Map<String, String> props = graph.getJobConfigProperties();
			List<JobConfig> configs = new ArrayList<JobConfig>(); 
			for (Map.Entry<String, String> entry: props.entrySet()) {
				JobConfig config = new JobConfig();
				config.setPropertyKey(entry.getKey());
				config.setValue(entry.getValue());
				configs.add(config);
			}
			
			Response<List<JobConfig>> response = new Response<List<JobConfig>>();
			response.setBean(configs);
			return response;
		} finally {
			// Also runs when loadGraph throws, in which case graph is still null.
			transformationGraphManager.freeGraph(graph);
		}
	}

	public Response<List<JobConfig>> findJobConfigList(JobConfigFilter filter) {
		
		List<JobConfig> list = persistenceService.findJobConfigPropsList(filter);
		Response<List<JobConfig>> response = new Response<List<JobConfig>>();
		response.setBean(list);
		return response;
		
	}

	/**
	 * For DELETE, validation runs only the base path check, so removing data_service_base_path is
	 * checked for endpoint overlaps as if the base path were gone.
	 */
	public Response<Object> deleteJobConfig(JobConfig config) {
		
		Response<Object> response = new Response<Object>();
		validateJobConfig(config, response, ChangeType.DELETE);

		if (response.isOk()) {
			persistenceService.deleteJobConfig(config);
			cache.resetGraphConfigsCache(true);
			onJobConfigChanged(config);
		}

		return response;
		
	}

	public Response<JobConfig> updateJobConfig(JobConfig config) {

		Response<JobConfig> response = new Response<JobConfig>();
		validateJobConfig(config, response, ChangeType.UPDATE);
		
		if (response.isOk()) {
			JobConfig savedConfig = persistenceService.updateJobConfig(config);
			cache.resetGraphConfigsCache(true);
			onJobConfigChanged(config);
			
			response.setBean(savedConfig);
			Message msg = Message.createKeyMsg(Response.MessageType.info, CONFIG_UPDATED_MSG);
			msg.addParam(config.getPropertyKey());
			response.addMessage(msg);
		}
		
		return response;
	}
	
	/**
	 * Only data_service_base_path affects published endpoints, so only a change to that key
	 * republishes the sandbox's data service jobs.
	 */
	private void onJobConfigChanged(JobConfig config) {
		if (PropertyKey.data_service_base_path.name().equals(config.getPropertyKey())) {
			dataServiceJobManager.republishSandboxJobs(config.getSandboxCode());
		}
	}

	/**
	 * Adds error messages to the response instead of throwing, so callers test response.isOk();
	 * several checks can fail at once, and each adds its own message.
	 */
	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	private void validateJobConfig(JobConfig config, Response<? extends Object> response, ChangeType changeType) {
		
		if (changeType == ChangeType.CREATE || changeType == ChangeType.UPDATE) {
			if (config.getSandbox() == null) {
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, SANDBOX_REQUIRED_MSG));
			}
			if (config.getPropertyKey() == null) {
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, PROPERTY_KEY_REQUIRED_MSG));
			}
			if (config.getValue() == null) {
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, PROPERTY_VALUE_REQUIRED_MSG));
			}
			
			// Key and value validity are checked only for non-additional entries with both fields
			// set; an invalid key reports only INVALID_KEY_MSG and never also the value message.
			if (!config.isAdditional() && config.getPropertyKey() != null && config.getValue() != null) {
				if (!config.isValidKey()) {
					Message message = Message.createKeyMsg(Response.MessageType.error, INVALID_KEY_MSG);
					message.addParams(config.getPropertyKey(), config.getValue(), (Serializable) Arrays.asList(PropertyKey.values()));
					response.addMessage(message);
				} else if (!config.isValidValue()) {
					Message message = Message.createKeyMsg(Response.MessageType.error, INVALID_VALUE_MSG);
					message.addParams(config.getPropertyKey(), config.getValue());
					response.addMessage(message);
				}
			}
		
			
			// Additional properties are free-form, but their key must not equal any PropertyKey
			// name.
			if (config.isAdditional() && isReservedKey(config.getPropertyKey())) {
				Message message = Message.createKeyMsg(Response.MessageType.error, RESERVED_KEY_MSG);
				message.addParams(config.getPropertyKey(), config.getValue(), (Serializable) Arrays.asList(PropertyKey.values()));
				response.addMessage(message);
			}
		}
		
		if (changeType == ChangeType.CREATE) {
			//check if config with the same key exists for the same sandbox and job
			JobConfigFilter filter = new JobConfigFilter();
			filter.setSandbox(config.getSandbox());
			// A null job file means a sandbox-level entry, so the search must match entries
			// without a job file rather than ignore the job file.
			if (config.getJobFile() == null) {
				filter.setJobFileIsEmpty(true);
			} else {
				filter.setJobFile(config.getJobFile());
			}
			
			List<JobConfig> configs = persistenceService.findJobConfigPropsList(filter);
			for (JobConfig existing: configs) {
				// Only the first duplicate is reported; the filter has already narrowed the list
				// to this sandbox and job file.
				if (existing.getPropertyKey().equals(config.getPropertyKey())) {
					Message message = Message.createKeyMsg(Response.MessageType.error, DUPLICATE_KEY_MSG);
					message.addParams(config.getPropertyKey(), config.getValue());
					response.addMessage(message);
					break;
				}
			}
		}
		
		// Runs for every change type, including DELETE, after the other checks.
		propagateBasePath(config, response, changeType);
	}

	/**
	 * Checks whether moving the sandbox's REST endpoints to the new base path would overlap other
	 * endpoints. It only validates: the new paths are set on newSettings, not on the job's own
	 * settings object.
	 */
	private void propagateBasePath(JobConfig config, Response<? extends Object> response, ChangeType changeType) {
		if (PropertyKey.data_service_base_path.name().equals(config.getPropertyKey())) {
			// The base path applies to the whole sandbox, so an entry bound to a job file is
			// rejected and no endpoint check runs.
			if (config.getJobFile() != null) {
				// this is sandbox level property
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, SANDBOX_LEVEL_PROPERTY_MSG))
					.addParam(PropertyKey.data_service_base_path.name());
				return;
			}
			
			String sandboxCode = config.getSandboxCode();
			// Deleting the key means endpoints lose their base path.
			String newBasePath =  changeType == ChangeType.DELETE ? null : config.getValue();
			List<RestJobConfiguration> restConfigurations = dataServiceJobManager.getAllRestJobs().stream().filter((jobConfiguration) -> {
				return sandboxCode.equals(jobConfiguration.getJob().getSandboxCode());
			}).collect(Collectors.toList());
			
			for (RestJobConfiguration restConfiguration: restConfigurations) {
				EndpointSettings settings = restConfiguration.getSettings();
				String basePath = settings.getBasePath();
				// Endpoints already under the target base path need no check.
				if (Objects.equals(basePath, newBasePath)) {
					continue;
				}
						
				String urlPath = settings.getUrlPath();
				String newUrlPath = urlPath;
				if (!StringUtils.isEmpty(basePath)) {
					// Strips the old base path and its leading slash: basePath api with urlPath
					// /api/orders gives substring(4), which is /orders.
					newUrlPath = urlPath.substring(basePath.length() + 1);
				}
				if (!StringUtils.isEmpty(newBasePath)) {
					if (!StringUtils.isEmpty(newUrlPath)) {
						// Prefixes the new base path: v2 with /orders gives /v2/orders, and an
						// empty remainder gives just /v2.
						newUrlPath = "/" + newBasePath + newUrlPath;
					} else {
						newUrlPath = "/" + newBasePath;
					}
				} 
			
				EndpointSettings newSettings = restConfiguration.getSettings().createCopy();
				newSettings.setBasePath(newBasePath);
				newSettings.setUrlPath(newUrlPath);

				// Overlap errors from every endpoint are collected into the same response, so one
				// base path change can report several conflicts.
				Response<? extends Object> endpointResponse = dataServiceJobValidator.checkOverlappingSettings(restConfiguration.getJob(), newSettings);
				if (endpointResponse.isError()) {
					response.addMessages(endpointResponse.getErrorMessages());
				}
			}
		}		
	}

	private Map<String, String> getGraphConfigProps(String sandboxCode, String jobFile) {
		return cache.getGraphConfigPropsForGraph(sandboxCode, jobFile);
	}

	public Map<String, String> getJobAdditionalPropsForGraph(String sandboxCode, String jobFile) {
		return cache.getGraphAdditionalPropsForGraph(sandboxCode, jobFile); 
	}
	
	/**
	 * Convenience method for calling {@link #getPropertyValue(PropertyKey, String, String, boolean) } with parameter loadGraphIfMissing set to false
	 */
	public Object getPropertyValue(PropertyKey propertyKey, String sandboxCode, String jobFile) {
		return getPropertyValue(propertyKey, sandboxCode, jobFile, false);
	}
	
	/**
	 * If the cached sandbox lookup yields null, forSandbox throws NullPointerException.
	 */
	public PropertyValue getPropertyValue(PropertyKey propertyKey, String sandboxCode, String jobFile, boolean loadGraphIfMissing) {
		return getPropertyValue(propertyKey, ExecutionContexts.forSandbox(sandboxManager.getCachedSandboxByCode(sandboxCode), jobFile), loadGraphIfMissing);
	}

	public PropertyValue getPropertyValue(PropertyKey propertyKey, IRuntimeEnvironment environment) {
		return getPropertyValue(propertyKey, environment, false);
	}
	
	public PropertyValue getPropertyValue(PropertyKey propertyKey, IRuntimeEnvironment environment, boolean loadGraphIfMissing) {
		return getPropertyValue(propertyKey, ExecutionContexts.forEnvironment(environment), loadGraphIfMissing);
	}
		
	public PropertyValue getPropertyValue(PropertyKey propertyKey, ExecutionContext executionContext) {
		return getPropertyValue(propertyKey, executionContext, false);
	}

	
	/**
	 * @param loadGraphIfMissing when true and the context has no graph, the job file is loaded in order to read its graph job properties
	 */
	public PropertyValue getPropertyValue(PropertyKey propertyKey, ExecutionContext executionContext, boolean loadGraphIfMissing) {
		
		// The context must supply a sandbox, because its code keys the cached config props.
		Sandbox sandbox = executionContext.getSandbox();
		String jobFile = executionContext.getJobFile();
		
		Map<String, String> sandboxConfigProps = getGraphConfigProps(sandbox.getCode(), jobFile);
		Map<String, String> graphProperties = new HashMap<>();
		// A graph already held by the context is used in preference to loading the job file again.
		if (executionContext.getGraph() != null) {
			graphProperties = executionContext.getGraph().getJobConfigProperties();
		} else if(loadGraphIfMissing && jobFile != null){
			// load the graph to resolve properties present in it
			GraphRuntimeContext context = executionHelper.createGraphRuntimeContext(sandbox, jobFile);
			context.setSkipNonExistingPrmFiles(true); // missing parameter files are skipped
			TransformationGraph graph = null;
			try {
				graph = transformationGraphManager.loadGraph(sandbox, jobFile, context);
				graphProperties = graph.getJobConfigProperties();
			} finally {
				// Frees the loaded graph after its properties map has been taken.
				transformationGraphManager.freeGraph(graph);
			}
		}
		
		// No job properties are passed here, so resolution starts at the sandbox config props.
		return resolveProperty(null, sandboxConfigProps, graphProperties, propertyKey);
	}
	
	/**
	 * Precedence is job properties, then sandbox config props, then graph properties, each
	 * consulted only while nothing has been found yet. For example, with empty sandbox props and
	 * graph property data_service_base_path set to orders, the result is orders with
	 * fromJobProperties true. If the graph held only spaces, executor.data_service_base_path from
	 * server configuration is used instead, with fromJobProperties false.
	 */
	private PropertyValue resolveProperty(Properties jobProperties, Map<String, String> sandboxConfigProps, Map<String, String> graphProperties, PropertyKey propertyKey) {
		String propertyValue = null;
		boolean fromJobProperties = true;
		if (jobProperties != null) {
			propertyValue = jobProperties.getProperty(propertyKey.name());
		}
		if (propertyValue == null && sandboxConfigProps != null) {
			propertyValue = sandboxConfigProps.get(propertyKey.name());
		}
		if (propertyValue == null && graphProperties != null) {
			propertyValue = graphProperties.get(propertyKey.name());
		}
		// A non-null but blank value found above does not stop the fallback; the server
		// configuration value replaces it.
		if (UnicodeBlanks.isBlank(propertyValue)) {
			fromJobProperties = false;
			propertyValue = configuration.getProperty(EXECUTOR_PROPERTY_PREFIX + propertyKey.name());
		}

		// A value missing from every source yields a null value rather than an exception, and
		// parseValue is not called.
		if (propertyValue == null) {
			return new PropertyValue(null, false);
		}
			
		// Placeholder expansion runs only when a $ is present.
		if (propertyValue.indexOf('$') >= 0) {
			propertyValue = resolvePlaceholders(propertyValue, jobProperties, sandboxConfigProps);
		} 

		return  new PropertyValue(propertyKey.parseValue(propertyValue), fromJobProperties);
	}
	
	/**
	 * Builds the placeholder lookup map with later sources overriding earlier ones: sandbox config
	 * props, then additional server properties, then job properties. Graph properties are not
	 * included, so placeholders can refer only to these three sources.
	 */
	private String resolvePlaceholders(String value, Properties jobProperties, Map<String, String> sandboxConfigProps) {
		Map<String, String> allProperties = new HashMap<>();
		if (sandboxConfigProps != null) {
			allProperties.putAll(sandboxConfigProps);
		}
		allProperties.putAll(propertyResolverHelper.getAdditionalCloverServerProperties());
		if (jobProperties != null) {
			for (String key: jobProperties.stringPropertyNames()) {
				allProperties.put(key, jobProperties.getProperty(key));
			}
		}
		
		return new PropertyResolver(allProperties).resolve(value);
	}

	/**
	 * Linear scan over the PropertyKey names; a null key never matches.
	 */
	private boolean isReservedKey(String key) {
		for (PropertyKey propertyKey: PropertyKey.values()) {
			if (propertyKey.name().equals(key)) {
				return true;
			}
		}
		return false;
	}
	
	private enum ChangeType {
		CREATE, UPDATE, DELETE;
	}
	
	/**
	 * Result of resolveProperty; the value is already parsed by its PropertyKey, or is null when
	 * no source had it.
	 */
	public static class PropertyValue {
		private Object value;
		/**
		 * True whenever the value came from job, sandbox config or graph properties, not only from
		 * job properties.
		 */
		private boolean fromJobProperties; 
		
		public PropertyValue(Object value, boolean fromJobProperties) {
			this.value = value;
			this.fromJobProperties = fromJobProperties;
		}
		
		public Object getValue() {
			return value;
		}
		
		/**
		 * Returns <code>true</code> if this value comes from job properties
		 * and <code>false</code> if it comes from the server configuration or is missing
		 */
		public boolean isFromJobProperties() {
			return fromJobProperties;
		}
	}
}
