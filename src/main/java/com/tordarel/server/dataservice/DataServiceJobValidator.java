/*
 * Validates data service jobs and finds endpoint clashes with jobs already known to
 * DataServiceJobManager. validateJob checks basic attributes. validateExistingJob adds a check
 * that the job file exists, loads the job's configuration through DataServiceJobInfoLoader,
 * requires a URL path and request methods, and then calls checkOverlappingSettings.
 * checkPublishConflicts takes a RestJobConfiguration2 candidate, reports whether it is already
 * published, and uses EndpointPathMatcher to find a job that shares a request method and has a
 * matching path. Every outcome is reported as keyed Response or Message objects.
 */
package com.tordarel.server.dataservice;

import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.authority.JobConfigService;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.healthmonitor.HealthConfigurationValidator;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;

import java.util.Collection;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.jetel.graph.rest.jaxb.EndpointSettings;
import org.jetel.jobconfig.PropertyKey;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.web.util.UriTemplate;

/**
 * Data service job validator implementation.
 *
 */
public final class DataServiceJobValidator {

    /** Url separator. */
	public static final String PATH_SEPARATOR = "/";

	private static final String PLACEHOLDER = "{}";
	/**
	 * The non-greedy match replaces each variable on its own: "/a/{x}/{y}" becomes "/a/{}/{}"
	 * rather than "/a/{}".
	 */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{.*?\\}");

	private static final String SANDBOX_EMPTY_KEY = "MSG_DATA_SERVICE_JOB_SANDBOX_EMPTY";
	private static final String JOB_EMPTY_KEY = "MSG_DATA_SERVICE_JOB_DATA_SERVICE_JOB_EMPTY";
	private static final String JOB_NOT_FOUND_KEY= "MSG_DATA_SERVICE_JOB_DATA_SERVICE_JOB_DOES_NOT_EXIST";

	private static final String VALIDATION_FAILED_KEY = "MSG_DATA_SERVICE_VALIDATION_FAILED";

	private static final String ENDPOINT_SETTINGS_MISSING_KEY = "MSG_DATA_SERVICE_JOB_ENDPOINT_SETTINGS_MISSING";

	private static final String MISSING_URI_PATH_KEY = "MSG_DATA_SERVICE_MISSING_URI_PATH";
	private static final String MISSING_METHODS_KEY = "MSG_DATA_SERVICE_MISSING_METHODS";

	/**
	 * Four parameters are filled in by checkOverlappingSettings: the other job's file, the URL
	 * path, a 0 or 1 plural flag, and the list of common methods.
	 */
	public static final String ALREADY_PUBLISHED_KEY = "MSG_DATA_SERVICE_JOB_1_ALREADY_PUBLISHED_2_3_4";
	/**
	 * Two parameters are filled in by checkPublishConflicts: the sandbox code and the job file of
	 * the conflicting job.
	 */
	private static final String ENDPOINT_CONFLICT_KEY = "MSG_REST_JOB_ENDPOINT_CONFLICT_1_2";

    public static final String UNKNOWN_SSL_CONFIG_KEY = "MSG_DATA_SERVICE_UNKNOWN_SSL_CONFIG_1";

	private SandboxManager2 sandboxManager;
	private DataServiceJobInfoLoader dataServiceJobInfoLoader;
	private DataServiceJobManager dataServiceJobManager;
	private PersistenceService persistenceService;
    private JobConfigService graphConfigManager;

    private HealthConfigurationValidator healthConfigurationValidator;

	/**
	 * Matches URL paths of published endpoints against the URL path of a
	 * candidate. Either path may contain {placeholders}; a path with
	 * placeholders matches a concrete path it describes
	 * (/foo/{name} vs. /foo/bar), two paths with placeholders match if they
	 * are equal apart from the placeholder names.
	 */
	private static class EndpointPathMatcher {
		private final String urlPath;
		private final String normalizedUrlPath;
		private final UriTemplate uriTemplate;

		/**
		 * The candidate's normalized path and UriTemplate are built once, so matchesPath only
		 * needs a template for the known path in the case where that one is a template.
		 */
		public EndpointPathMatcher(RestJobConfiguration2 candidate) {
			this.urlPath = candidate.getUrlPath();
			this.normalizedUrlPath = normalizeTemplate(this.urlPath);
			this.uriTemplate = new UriTemplate(this.urlPath);
		}

		/**
		 * Replaces {name} template variables with {}
		 */
		private String normalizeTemplate(String template) {
			return PLACEHOLDER_PATTERN.matcher(template).replaceAll(PLACEHOLDER);
		}

		/**
		 * A path counts as a template when it contains "{". Example: known "/foo/{name}" against
		 * candidate "/foo/bar" matches through the known path's template. "/foo/{a}" against
		 * "/foo/{b}" matches because both normalize to "/foo/{}". Two plain paths must be exactly
		 * equal. A null known path never matches.
		 */
		public boolean matchesPath(String knownPath) {
			boolean matches = false;

			if (knownPath == null) {
				return false;
			}

			if (knownPath.contains("{")) {
				if (urlPath.contains("{")) {
					matches = normalizeTemplate(knownPath).equals(normalizedUrlPath);
				} else {
					UriTemplate knownPathTemplate = new UriTemplate(knownPath);
					matches = knownPathTemplate.matches(urlPath);
				}
			} else {
				if (urlPath.contains("{")) {
					matches = uriTemplate.matches(knownPath);
				} else {
					matches = urlPath.equals(knownPath);
				}
			}

			return matches;
		}
	}

	/**
	 * Checks for overlapping endpoints with published REST Job graphs
	 */
	public DataServicePublishInfo checkPublishConflicts(RestJobConfiguration2 candidate) {

		DataServicePublishInfo dataServicePublishInfo = new DataServicePublishInfo();

		// Fetched once and walked twice: first to find the candidate's own publication, then to
		// look for conflicts.
		Collection<RestJobConfiguration> dataServiceJobs = dataServiceJobManager.getAllRestJobs();

		// is it already deployed?
		for (RestJobConfiguration restJob : dataServiceJobs) {
			// skip configurations without endpoint settings
			if ( restJob.getSettings() == null ) {
				continue;
			}
			// Same sandbox code and job file means the candidate is already published. The loop
			// does not stop, but the flag only ever goes to true.
			if ( Objects.equals(candidate.getSandboxCode(), restJob.getJob().getSandboxCode())
					&& Objects.equals(candidate.getJobFile(), restJob.getJob().getJobFile()) ) {
				// candidate is already deployed - we need to republish instead of new publish
				dataServicePublishInfo.setPublished(true);
			}
		}

		//check endpoint configuration against other jobs
		String basePath = (String) graphConfigManager.getPropertyValue(PropertyKey.data_service_base_path, candidate.getSandboxCode(), null, false).getValue();
		if (!StringUtils.isEmpty(basePath)) {
			// The prefixed path is set on the object returned by cloneConfiguration(), and the
			// local reference then points to that object instead of the argument.
			candidate = candidate.cloneConfiguration();
			if (StringUtils.isEmpty(candidate.getUrlPath())) {
				candidate.setUrlPath("/" + basePath);
			} else {
				candidate.setUrlPath("/" + basePath + candidate.getUrlPath());
			}
		}
		EndpointPathMatcher matcher = new EndpointPathMatcher(candidate);

		for (RestJobConfiguration restJob : dataServiceJobs) {
			DataServiceJob dataServiceJob = restJob.getJob();
			EndpointSettings endpointSettings = restJob.getSettings();

			// skipping over published REST Jobs that do not have settings set
			if ( endpointSettings == null ) {
				continue;
			}

			// filter out the candidate's own job (same sandbox and job file)
			if ( !Objects.equals(candidate.getSandboxCode(), dataServiceJob.getSandboxCode())
					|| !Objects.equals(candidate.getJobFile(), dataServiceJob.getJobFile()) ) {

				// continue only if request method set overlaps
				if (CollectionUtils.intersection(candidate.getMethods(), endpointSettings.getRequestMethodNames()).isEmpty()) {
					continue;
				}

				// Only the first conflicting job is reported. Its sandbox and file go into a
				// warning-level message, and the loop stops.
				if (matcher.matchesPath(endpointSettings.getUrlPath())) {
					dataServicePublishInfo.setFailed(true);
					dataServicePublishInfo.setMessage(
							Message.createKeyMsg(MessageType.warn, ENDPOINT_CONFLICT_KEY)
									.addParam(dataServiceJob.getSandboxCode())
									.addParam(dataServiceJob.getJobFile()));

					break;
				}
			}
		}

		return dataServicePublishInfo;
	}

	/**
	 * Ensures that the data service job fulfills all requirements.
	 */
	public Response<DataServiceJob> validateJob(DataServiceJob job) {
		// A missing sandbox and a blank job file are checked with else-if, so at most one of those
		// two errors is added. The two SSL checks, by name and by id, run independently of them
		// and of each other, so each can add its own warning.
		Response<DataServiceJob> response = new Response<DataServiceJob>();
		if (job.getSandbox() == null) {
			response.addMessage(Message.createKeyMsg(MessageType.error, SANDBOX_EMPTY_KEY));
		} else if (UnicodeBlanks.isBlank(job.getJobFile())) {
			response.addMessage(Message.createKeyMsg(MessageType.error, JOB_EMPTY_KEY));
		}

        if (!UnicodeBlanks.isBlank(job.getSslConfigName()) && persistenceService.findSslConfiguration(job.getSslConfigName()) == null) {
            response.addMessage(Message.createKeyMsg(MessageType.warn, UNKNOWN_SSL_CONFIG_KEY).addParam(job.getSslConfigName()));
        }

        if (job.getSslConfigId() != null && persistenceService.findSslConfiguration(job.getSslConfigId().longValue()) == null) {
            response.addMessage(Message.createKeyMsg(MessageType.warn, UNKNOWN_SSL_CONFIG_KEY).addParam(job.getSslConfigId()));
        }

		return response;
	}
	/**
	 * Validates job's endpoint settings.
	 */
	public Response<DataServiceJob> validateExistingJob(DataServiceJob job) {

		Response<DataServiceJob> response = validateJob(job);
		// Returns before the bean is set and before the health configuration is validated when the
		// basic checks fail.
		if (!response.isOk()) {
			return response;
		}
		response.setBean(job);

		try {
			// we check that the graph exists. If so, we should be able to read
			// endpoints and output format
			SandboxItem graphSandboxItem = sandboxManager.getSandboxItem(job.getOwner(), job.getSandbox(), job.getJobFile());
			if (graphSandboxItem == null || !graphSandboxItem.exists()) {
				response.addMessage(Message.createKeyMsg(MessageType.error, JOB_NOT_FOUND_KEY).addParam(job.getJobFile()));
			} else {
				Response<RestJobConfiguration> loadResponse = dataServiceJobInfoLoader.loadConfiguration(job);
				if (loadResponse.getBean() != null) {
					response.addMessages(validateEndpointSettings(job, loadResponse.getBean().getSettings()));
				} else {
					response.addMessages(loadResponse.getMessages());
				}
			}
        } catch (SandboxSecurityException ssex) {
            response.addMessage(Message.createTextMsg(MessageType.error, ssex.getMessage()));
		} catch (Exception ex) {
			response.addMessage(Message.createKeyMsg(MessageType.error, VALIDATION_FAILED_KEY, ex));
		}

		// record the first error on the job
		if (!response.isOk()) {
			Message message = response.getErrorMessages().get(0);
			dataServiceJobManager.setJobErrorMessage(job, message);
		}

		//validate health configuration
		response.addMessages(healthConfigurationValidator.validate(job.getHealthConfiguration()));

		return response;
	}

	/**
	 * Validates endpoint settings in context of a particular data service job.
	 */
	private Response<DataServiceJob> validateEndpointSettings(DataServiceJob dataServiceJob, EndpointSettings endpointSettings) {
		Response<DataServiceJob> response = new Response<DataServiceJob>();
		if (endpointSettings == null) {
			response.addMessage(Message.createKeyMsg(MessageType.error, ENDPOINT_SETTINGS_MISSING_KEY));
			return response;
		}

		String uriPath = endpointSettings.getUrlPath();
		// A blank path and an empty method set are both reported when both occur. The overlap
		// check runs only when neither error was added.
		if (UnicodeBlanks.isBlank(uriPath)) {
			response.addMessage(Message.createKeyMsg(MessageType.error, MISSING_URI_PATH_KEY));
		}
		if (endpointSettings.getRequestMethods().isEmpty()) {
			response.addMessage(Message.createKeyMsg(MessageType.error, MISSING_METHODS_KEY));
		}

		// Overlaps with other services.
		if (response.isOk()) {
			response.addMessages(checkOverlappingSettings(dataServiceJob, endpointSettings));
		}

		return response;
	}

	/**
	 * Loads the job's endpoint settings and checks that they don't overlap
	 * with other published jobs.
	 */
	public Response<DataServiceJob> validateForRemoval(DataServiceJob job) {
		Response<DataServiceJob> response = new Response<DataServiceJob>();
		Response<RestJobConfiguration> loadResponse = dataServiceJobInfoLoader.loadConfiguration(job);
		if (loadResponse.getType() == ResponseType.ok) {
			response.addMessages(checkOverlappingSettings(job, loadResponse.getBean().getSettings()));
		} else {
			response.addMessages(loadResponse);
		}
		return response;
	}

	/**
	 * Iterates over already existing (and PUBLISHED) jobs to check
	 * whether we are able to deploy or update the given job.
	 */
	public Response<Boolean> checkOverlappingSettings(DataServiceJob job, EndpointSettings endpointSettings) {
		// Skips the job itself, and skips every job with a different SSL config id, so identical
		// endpoints under different SSL configurations do not count as overlapping. Two null ids
		// count as equal. The first overlap produces an error and sets the bean to FALSE. Without
		// an overlap the bean is TRUE.
		Response<Boolean> response = new Response<Boolean>();
		for (RestJobConfiguration restJob : dataServiceJobManager.getAllRestJobs()) {
			if (job.equals(restJob.getJob()) || !ObjectUtils.equals(job.getSslConfigId(), restJob.getJob().getSslConfigId())) {
				continue;
			}
			if (restJob.hasOverlappingSettings(endpointSettings)) {
				Collection<String> commonMethods = CollectionUtils.intersection(
						endpointSettings.getRequestMethodNames(),
						restJob.getSettings().getRequestMethodNames());
				response.addMessage(Message.createKeyMsg(MessageType.error, ALREADY_PUBLISHED_KEY)
						.addParam(restJob.getJob().getJobFile())
						.addParam(endpointSettings.getUrlPath())
						.addParam(commonMethods.size() > 1 ? 1 : 0)
						.addParam(commonMethods.toString()));
				response.setBean(Boolean.FALSE);
				break;
			}
		}
		if (!response.isOk()) {
			return response;
		}
		response.setBean(Boolean.TRUE);
		return response;
	}

	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

	@Resource
	public void setDataServiceJobInfoLoader(DataServiceJobInfoLoader dataServiceJobInfoLoader) {
		this.dataServiceJobInfoLoader = dataServiceJobInfoLoader;
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

    public void setDataServiceJobManager(DataServiceJobManager dataServiceJobManager) {
        this.dataServiceJobManager = dataServiceJobManager;
    }

    @Resource
    public void setHealthConfigurationValidator(HealthConfigurationValidator healthConfigurationValidator) {
        this.healthConfigurationValidator = healthConfigurationValidator;
    }

    @Resource
    public void setGraphConfigManager(JobConfigService graphConfigManager) {
        this.graphConfigManager = graphConfigManager;
    }
}
