/*
 * Exposes library administration over REST: listing, reading, deploying, enabling or disabling,
 * updating, deleting and running the initialization or health check jobs of libraries installed in
 * sandboxes. Every public operation except the two injection setters first checks the libraries
 * administration permission, then calls the server facade with the session token. A security
 * exception or an error response is turned into a REST exception that carries the operation's
 * message and a resource reference. Installed libraries are looked up by sandbox code and
 * converted to the generated Library model, with parameters, OAuth2 connections, dependencies and
 * links. Updates go the other way: the request model is matched by name against the installed
 * library's editable configuration before it is saved.
 */
package com.tordarel.server.api.rest.v1.library;

import com.tordarel.server.api.common.rest.BaseRestController;
import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.common.rest.exception.AccessException;
import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.common.rest.exception.ValidationException;
import com.tordarel.server.api.rest.generated.v1.model.Execution;
import com.tordarel.server.api.rest.generated.v1.model.Library;
import com.tordarel.server.api.rest.generated.v1.model.LibraryCollection;
import com.tordarel.server.api.rest.generated.v1.model.LibraryLinks;
import com.tordarel.server.api.rest.generated.v1.model.LibraryOAuth2Connection;
import com.tordarel.server.api.rest.generated.v1.model.LibraryParameter;
import com.tordarel.server.api.rest.generated.v1.model.LibrarySimpleParameter;
import com.tordarel.server.api.rest.generated.v1.model.Schedule;
import com.tordarel.server.api.rest.v1.execution.ExecutionResource;
import com.tordarel.server.api.rest.v1.schedules.ScheduleResource;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.library.EditableLibraryConfiguration;
import com.tordarel.server.library.LibraryUpload;
import com.tordarel.server.library.connection.Connections;
import com.tordarel.server.library.connection.EditableOAuth2Connection;
import com.tordarel.server.library.connection.EditableOAuth2Connection.EditableOAuth2Field;
import com.tordarel.server.library.connection.OAuth2Connection;
import com.tordarel.server.monitor.TriggerWrapper;
import com.tordarel.server.oauth2.OAuth2ClientConfig;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.utils.parameter.AbstractEditableParameter;
import com.tordarel.server.utils.parameter.EditableDependencyParameter;
import com.tordarel.server.utils.parameter.SimpleEnumerationParameter;
import com.tordarel.server.web.gui.tree.LibraryItem;
import com.tordarel.server.worker.commons.facade.api.Response;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Resource;

import org.jetel.graph.GraphParameter;
import org.jetel.graph.GraphParameter.SingleType;
import org.jetel.oauth2.OAuth2Utils.OAuth2Provider;

/**
 * Holds no per-request state beyond locals; the two injected resources are used only to build
 * execution and schedule models, and each operation creates its own resource reference that labels
 * errors and, in the model conversion, produces link URLs.
 */
public class LibraryResource extends BaseRestController  {
	
	/**
	 * Collection names inserted into the update error messages, so a client can tell which of the
	 * three collections failed the match.
	 */
	private static final String PARAMETERS = "parameters";
	private static final String OAUTH2_CONNECTIONS = "OAuth2 connections";
	private static final String DEPENDENCIES = "dependencies";
	
		
	/**
	 * Injected through the setter below; initializeLibrary needs it to turn the run record into an
	 * Execution model.
	 */
	private ExecutionResource executionService;
	/**
	 * Injected through the setter below; health check schedule creation and any conversion of a
	 * library that has a health check schedule depend on it.
	 */
	private ScheduleResource scheduleService;
	
	/**
	 * The permission check runs before the facade call, so a caller without the libraries
	 * administration permission gets an error even if no library exists.
	 */
	public LibraryCollection listLibraries() {
		String msg = "Could not list libraries";
		Libraries libraries = new Libraries();
		checkLibraryPermission(msg, libraries);
		try {
			 Response response = getServerFacade().getLibraries(getSessionToken());
			 // The response bean is cast to a list of server-side libraries without checking the
			 // response status, and each one is converted by toLibraryCollection.
			 return toLibraryCollection((List<com.tordarel.server.library.Library>) response.getBean());
		} catch (CloverSecurityException ex) {
			throw new ResourceException(msg, libraries, ex);
		}
	}

	public Library getLibrary(String code) {
		String msg = "Could not read library";
		Libraries libraries = new Libraries(code);
		checkLibraryPermission(msg, libraries);
		// findLibrary throws a ConflictException when no library has this sandbox code, so a null
		// never reaches the conversion.
		return toLibraryDto(findLibrary(code, libraries));
	}
	
	public void deleteLibrary2(String code) {
		String msg = "Could not delete library";
		Libraries libraries = new Libraries(code);
		checkLibraryPermission(msg, libraries);
		try {
			com.tordarel.server.library.Library library = findLibrary(code, libraries);
			// The library is resolved first so the facade receives its sandbox rather than the raw
			// code; the true flag is passed on to the facade as given.
			Response response = getServerFacade().deleteLibrary(getSessionToken(), library.getSandbox(), true);
			if (response.isError()) {
				throw new MessageException(msg, libraries, response.getMessages());
			}
		} catch (CloverSecurityException ex) {
			throw new ResourceException(msg, libraries, ex);
		}
	}
	
	/**
	 * Deployment happens in two facade steps: the stream is uploaded and parsed into a
	 * LibraryUpload, then that upload is installed with an installation config built from the
	 * request arguments.
	 */
	public Library deployLibrary(InputStream in, String libraryId, String label, boolean overwrite,
			boolean enabled, boolean healthCheckEnabled) {
		String msg = "Could not deploy a new library.";
		LibraryUpload2 libraryUpload = new LibraryUpload2();
		checkLibraryPermission(msg, libraryUpload);
		try {
			Response response = getServerFacade().uploadLibrary(getSessionToken(), in);
			// A missing bean is treated like an error, because the install step below cannot
			// proceed without the parsed upload.
			if (response.isError() || response.getBean() == null) {
				throw new MessageException(msg, libraryUpload, response.getMessages());
			}
			LibraryUpload upload = (LibraryUpload) response.getBean();
			LibraryItem installConfig = createInstallationConfig(upload, libraryId, label, enabled, healthCheckEnabled);
			Response installResponse = getServerFacade().installLibrary(getSessionToken(), upload, installConfig, overwrite);
			if (installResponse.isError()) {
				throw new MessageException(msg, libraryUpload, installResponse.getMessages());
			}
			// An install response that is not an error but carries no bean is reported as a clash
			// with an existing library, which the message tells the client to resolve with the
			// overwrite flag.
			if (installResponse.getBean() == null) {
				throw new ValidationException("Such a library already exists. To replace it, set the 'overwrite' parameter to true.",libraryUpload);
			}
			return toLibraryDto(((LibraryUpload) installResponse.getBean()).getLibraryInfo());
		} catch (CloverSecurityException ex) {
			throw new ResourceException(msg, libraryUpload, ex);
		}
	}
	
	public Library setLibraryEnabled(String code, boolean enable) {
		// Builds a message such as "Could not disable library 'abc'." for code abc and enable
		// false, and picks the matching enable or disable reference for error reporting.
		String msg = "Could not " + (enable ? "enable" : "disable") + " library '" + code + "'.";
		ResourceReference ref = enable ? new LibraryEnable(code) : new LibraryDisable(code);
		checkLibraryPermission(msg, ref);
		try {
			com.tordarel.server.library.Library library = findLibrary(code, ref);
			// The facade works in terms of suspension, so the flag is inverted: enable true sends
			// suspend false.
			Response response = getServerFacade().setLibrarySuspend(getSessionToken(), library.getSandbox(), !enable);
			if (!response.isOk()) {
				throw new MessageException(msg, ref, response.getMessages());
			}
			// The library is read again after the change so the returned model shows the new
			// enabled state rather than the one fetched before it.
			return toLibraryDto(findLibrary(code, ref));
		} catch (CloverSecurityException ex) {
			throw new ResourceException(msg, ref, ex);
		}
	}
	
	public Schedule createHealthCheckSchedule(String code) {
		final LibraryHealthCheck libraryHealthCheck = new LibraryHealthCheck(code);
		final String msg = "Could not create health check schedule for library '" + code + "'.";
		checkLibraryPermission(msg, libraryHealthCheck);
		com.tordarel.server.library.Library library = findLibrary(code, libraryHealthCheck);
		// The facade returns the updated library, whose new schedule id is then used to fetch the
		// full Schedule model from the schedule resource.
		com.tordarel.server.library.Library updatedLibrary = executeChecked(facade -> facade.addHealthCheckSchedule(getSessionToken(), library), msg, libraryHealthCheck);
		return scheduleService.getSchedule(updatedLibrary.getHealthCheckScheduleId());
	}
	
	public void runHealthCheckSchedule(String code, boolean useSchedulePermissions) {
		final LibraryRun libraryInitialize = new LibraryRun(code);
		final String msg = "Could not run the health check schedule.";
		checkLibraryPermission(msg, libraryInitialize);
		// The permission flag is passed straight to the facade together with the sandbox code;
		// nothing is returned to the client on success.
		executeChecked(facade -> facade.fireHealthCheckSchedule(getSessionToken(), code, useSchedulePermissions), msg, libraryInitialize);
	}
	
	public Execution initializeLibrary(String code) {
		final LibraryInitialize libraryInitialize = new LibraryInitialize(code);
		final String msg = "Could not initialize library.";
		checkLibraryPermission(msg, libraryInitialize);
		// The facade starts the initialization job and returns its run record, which the execution
		// resource converts into the response model.
		RunRecord run = executeChecked(facade -> facade.initializeLibrary(getSessionToken(), code), msg, libraryInitialize);
		return executionService.toExecution(run);
	}
	
	/**
	 * Order matters: permission check, lookup, copying label and custom description onto the
	 * sandbox, building the editable configuration, saving it, then updating the library; a
	 * mismatch in the request fails while building the configuration, before either facade call.
	 */
	public Library updateLibrary2(String code, Library library) {
		String msg = "Could not update library";
		Libraries libraries = new Libraries(code);
		checkLibraryPermission(msg, libraries);
		
		com.tordarel.server.library.Library installedLibrary = findLibrary(code, libraries);
		Sandbox sandbox = installedLibrary.getSandbox();
		sandbox.setName(library.getLabel());
		sandbox.setDescription(library.getCustomDescription());
		
		EditableLibraryConfiguration editableConfiguration = createEditableConfiguration(library, installedLibrary);
		try {
			Response response = getServerFacade().saveLibraryConfiguration(getSessionToken(), sandbox, editableConfiguration);
			if (response.isError()) {
				throw new MessageException("Could not update library configuration", libraries, response.getMessages());
			}
			// The configuration save and the library update are separate calls with their own
			// messages, so a failure in the second still leaves the saved configuration in place.
			Response updateResponse = getServerFacade().updateLibrary(getSessionToken(), sandbox);
			if (updateResponse.isError()) {
				throw new MessageException(msg, libraries, updateResponse.getMessages());
			}
		} catch (CloverSecurityException ex) {
			throw new ResourceException(msg, libraries, ex);
		}
			
		// Reads the library again so the response reflects what the server stored after both
		// calls.
		return toLibraryDto(findLibrary(code, libraries));
	}

	private LibraryItem createInstallationConfig(LibraryUpload upload, String libraryId, String label, boolean enabled,
			boolean healthCheckEnabled) {
		// Starts from the library info parsed from the upload and overrides only id, label and the
		// two flags supplied by the client.
		LibraryItem installConfig = new LibraryItem(upload.getLibraryInfo());
		installConfig.setLibraryId(libraryId);
		installConfig.setLabel(label);
		installConfig.setEnabled(enabled);
		installConfig.setHealthCheckEnabled(healthCheckEnabled);
		return installConfig;
	}

	/**
	 * Central lookup by sandbox code: a non-ok response or a null bean both become a
	 * ConflictException carrying the caller's reference, while a security exception becomes a
	 * ResourceException.
	 */
	private com.tordarel.server.library.Library findLibrary(String code, ResourceReference ref) throws ResourceException, ConflictException {
		try {
			Response response = getServerFacade().getLibraryBySandboxCode(getSessionToken(), code);
			if (!response.isOk() || response.getBean() == null) {
				throw new ConflictException("Library was not found", ref);
			}
			return (com.tordarel.server.library.Library) response.getBean();
		} catch (CloverSecurityException ex) {
			throw new ResourceException("Could not read library", ref, ex);
		}
	}
	
	/**
	 * Converts a server-side library into the REST model; the two flags are computed once and
	 * reused for both the optional fields and the links.
	 */
	private Library toLibraryDto(com.tordarel.server.library.Library libraryInfo) {
		boolean hasInitialization = libraryInfo.hasInitializationJob();
		boolean hasHealthCheckSchedule = libraryInfo.hasHealthCheckSchedule();
		Libraries libraries = new Libraries(libraryInfo.getSandboxCode());
		Library library = libraries.createLibrary();
		library.setName(libraryInfo.getName());
		library.setCode(libraryInfo.getSandboxCode());
		library.setLibraryId(libraryInfo.getLibraryId());
		library.setRootPath(libraryInfo.getSandbox().getRootPath());
		library.setVersion(libraryInfo.getVersion());
		library.setEnabled(libraryInfo.isEnabled());
		// The initialization job path is set only when the library has an initialization job;
		// otherwise the field stays unset.
		if (hasInitialization) {
			library.setInitializationJobFile(libraryInfo.getInitializationJobPath());
		}
		library.setHealthCheckJobFile(libraryInfo.getHealthCheck().getPath());
		library.setLabel(libraryInfo.getLabel());
		library.setDescription(libraryInfo.getDescription());
		library.setCustomDescription(libraryInfo.getCustomDescription());
		// For a scheduled health check, both the cached schedule and its trigger wrapper must
		// exist; if either is missing the conversion fails with an AccessException instead of
		// returning a partial reference.
		if (hasHealthCheckSchedule) {
			Long healthCheckScheduleId = libraryInfo.getHealthCheckScheduleId();
			com.tordarel.server.persistent.Schedule persistentSchedule = getServerFacade().getCachedScheduleById(getSessionToken(), healthCheckScheduleId);
			TriggerWrapper trigger = getServerFacade().findScheduleWrapper(getSessionToken(), healthCheckScheduleId);
			if (trigger == null || persistentSchedule == null) {
				throw new AccessException("Library health check schedule was not found.");
			}
			library.setHealthCheckSchedule(scheduleService.toHealthCheckReference(persistentSchedule, trigger));
		}
		// Each collection is converted only when present; the helpers also return null for an
		// empty result, so an absent or empty collection is left out of the model.
		if (libraryInfo.getParameters() != null) {
			library.setParameters(toLibraryParameters(libraryInfo.getParameters()));
		}
		if (libraryInfo.getConnections() != null) {
			library.setConnections(toOAuth2Connections(libraryInfo.getConnections()));
		}
		if (libraryInfo.getDependencies() != null) {
			library.setDependencies(toSimpleParameters(libraryInfo.getDependencies()));
		}
		library.atLinks(buildLibraryLinks(libraries, libraryInfo, hasInitialization, hasHealthCheckSchedule));
		return library;
	}
	
	/**
	 * Enable and disable links are always present; the initialize link needs an initialization
	 * job, and a library with a health check job gets either a run link when a schedule exists or
	 * a schedule link when it does not.
	 */
	private static LibraryLinks buildLibraryLinks(Libraries libraries, com.tordarel.server.library.Library library,
			boolean hasInitialization, boolean hasHealthCheckSchedule) {
		LibraryLinks links = new LibraryLinks();
		links.setEnable(new LibraryEnable(libraries).getUrl());
		links.setDisable(new LibraryDisable(libraries).getUrl());
		if (hasInitialization) {
			links.setInitialize(new LibraryInitialize(libraries).getUrl());
		}
		if (library.hasHealthCheckJob()) {
			if (hasHealthCheckSchedule) {
				links.setRunHealthCheck(new LibraryRun(libraries).getUrl());
			} else {
				links.setScheduleHealthCheck(new LibraryHealthCheck(libraries).getUrl());
			}
		}
		return links;
	}
	
	/**
	 * Converts every library through toLibraryDto, so one library with a missing health check
	 * schedule makes the whole listing fail; the total count equals the number of members.
	 */
	private LibraryCollection toLibraryCollection(List<com.tordarel.server.library.Library> libraries) {
		LibraryCollection collection = new Libraries().createLibraryCollection();
		List<Library> models = new ArrayList<>();
		for (com.tordarel.server.library.Library library: libraries) {
			models.add(toLibraryDto(library));
		}
		collection.setMembers(models);
		collection.setAtTotalItems(models.size());
		return collection;
	}
	
	private List<LibraryParameter> toLibraryParameters(List<GraphParameter> parameters) {
		List<LibraryParameter> libraryParameters = new ArrayList<>();
		for (GraphParameter graphParameter: parameters) {
			LibraryParameter libraryParameter = new LibraryParameter();
			libraryParameter.setName(graphParameter.getName());
			libraryParameter.setLabel(graphParameter.getLabel());
			libraryParameter.setValue(graphParameter.getValue());
			// A parameter without a single type is reported as type "string"; a "simpleEnum" type
			// additionally exposes whether custom values are allowed and the predefined option
			// values.
			SingleType singleType = graphParameter.getSingleType();
			if (singleType != null) {
				libraryParameter.setType(singleType.getName());
				if (singleType.getName().equals("simpleEnum")) {
					SimpleEnumerationParameter simpleEnumerationParameter = SimpleEnumerationParameter.create(graphParameter);
					libraryParameter.setCustomValuesAllowed(simpleEnumerationParameter.getAllowCustomValues());
					libraryParameter.setEnumerationValues(simpleEnumerationParameter.getPredefinedOptionsValues());
				}
			} else {
				libraryParameter.setType("string");
			}
			libraryParameter.setRequired(graphParameter.isRequired());
			libraryParameter.setSecure(graphParameter.isSecure());
			libraryParameter.setDescription(graphParameter.getDescription());
			libraryParameter.setHint(graphParameter.getDefaultHint());
			libraryParameters.add(libraryParameter);
		}
		// Returns null instead of an empty list; applyParameters accepts a null request list when
		// the installed library has no parameters, so a model read and sent back unchanged still
		// passes the checks.
		return libraryParameters.isEmpty() ? null : libraryParameters;
	}
	
	private List<LibraryOAuth2Connection> toOAuth2Connections(Connections connections) {
		List<LibraryOAuth2Connection> libraryConnections = new ArrayList<>();
		// Client settings come from the connection's properties through OAuth2ClientConfig, while
		// name, type and scopes are read directly from the same properties.
		for (OAuth2Connection connection: connections.getOAuth2Connections()) {
			LibraryOAuth2Connection lc = new LibraryOAuth2Connection();
			Properties props = connection.getProperties();
			OAuth2ClientConfig clientConfig = OAuth2ClientConfig.fromProperties(props);
			lc.setConnectionFilePath(connection.getPath());
			lc.setName(props.getProperty("name"));
			lc.setType(props.getProperty("type"));
			lc.setProvider(clientConfig.getProvider().getLabel());
			lc.setClientId(clientConfig.getClientId());
			// The tenant id is exposed only for the Azure provider; for other providers the field
			// stays unset.
			if (clientConfig.getProvider().equals((OAuth2Provider.AZURE))) {
				lc.setTenantId(clientConfig.getTenantId());
			} 
			lc.setClientSecret(clientConfig.getClientSecret());
			// Missing scopes are reported as an empty string rather than left unset.
			lc.setScopes(props.getProperty("scopes", ""));
			lc.setRedirectUrl(clientConfig.getRedirectUrl());
			lc.setAuthorizationServerUrl(clientConfig.getAuthorizationServerUrl());
			lc.setTokenServerUrl(clientConfig.getTokenServerUrl());
			lc.setAlwaysPromptConsent(clientConfig.isPromptConsent());
			lc.setUsePKCE(clientConfig.isUsePKCE());
			libraryConnections.add(lc);
		}
		return libraryConnections.isEmpty() ? null : libraryConnections;
	}

	/**
	 * Dependencies keep only name, label and value; like the other converters, an empty result
	 * becomes null.
	 */
	private List<LibrarySimpleParameter> toSimpleParameters(List<GraphParameter> parameters) {
		List<LibrarySimpleParameter> libraryParameters = new ArrayList<>();
		for (GraphParameter graphParameter: parameters) {
			LibrarySimpleParameter parameter = new LibrarySimpleParameter();
			parameter.setName(graphParameter.getName());
			parameter.setLabel(graphParameter.getLabel());
			parameter.setValue(graphParameter.getValue());
			libraryParameters.add(parameter);
		}
		return libraryParameters.isEmpty() ? null : libraryParameters;
	}
	
	/**
	 * Builds an editable configuration from the installed library and applies the three request
	 * collections in turn; any mismatch throws a MessageException before the configuration is
	 * returned.
	 */
	private EditableLibraryConfiguration createEditableConfiguration(Library model, com.tordarel.server.library.Library library) {
		EditableLibraryConfiguration editable = new EditableLibraryConfiguration(library, List.of());
		applyParameters(model.getParameters(), editable.getParameters());
		applyOAuth2Connections(model.getConnections(), editable.getOAuth2Connections());
		applyDependencies(model.getDependencies(), editable.getDependencies());
		return editable;
	}
	
	@SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH")
	private void applyOAuth2Connections(List<LibraryOAuth2Connection> modelConnections, List<EditableOAuth2Connection> editableConnections) {
		// A request without connections is accepted only when the installed library has none;
		// every other case goes through the size and name checks.
		if (modelConnections == null && editableConnections.isEmpty()) {
			return;
		}
		checkCollectionSizes(modelConnections, editableConnections, OAUTH2_CONNECTIONS);
		
		Map<String, EditableOAuth2Connection> editablesByName = new HashMap<>();
		Map<String, LibraryOAuth2Connection> modelsByName = new HashMap<>();
		// Installed connections are keyed by their file path, which is the only field that
		// identifies a connection in the request.
		for (EditableOAuth2Connection con: editableConnections) {
			editablesByName.put(con.getPath(), con);
		}
		for (LibraryOAuth2Connection con: modelConnections) {
			// A request connection without a file path cannot be matched, so it is rejected before
			// the name comparison.
			if (con.getConnectionFilePath() == null) {
				throw new MessageException("Could not update library, required field connectionFilePath is missing in the connection");
			}
			modelsByName.put(con.getConnectionFilePath(), con);
		}
		// Because the list sizes already match, equal key sets also mean no duplicate paths in the
		// request: for installed paths a and b, a request with a and a yields the key set {a} and
		// fails here.
		checkSameNames(editablesByName.keySet(), modelsByName.keySet(), OAUTH2_CONNECTIONS);
		for (LibraryOAuth2Connection modelConnection: modelConnections) {
			EditableOAuth2Connection connection = editablesByName.get(modelConnection.getConnectionFilePath());
			applyOAuth2Connection(modelConnection, connection);
		}
	}

	/**
	 * Copies each request field into the matching field's working value; fields not copied here
	 * keep their current working values.
	 */
	private void applyOAuth2Connection(LibraryOAuth2Connection modelConnection, EditableOAuth2Connection connection) {
		setWorkingField(modelConnection.getClientId(), connection.getClientIdField());
		
		// The tenant rule applies only when the provider is known: Azure connections take the
		// tenant id, others reject a non-null one, and with no provider the tenant id is ignored.
		connection.getProvider().ifPresent((provider) -> {
			if (provider.equals(OAuth2Provider.AZURE)) {
				setWorkingField(modelConnection.getTenantId(), connection.getTenantIdField());
			} else {
				if (modelConnection.getTenantId() != null) {
					throw new MessageException("Could not update library, cannot set tentantId to connection " + connection.getPath() + " because it is not " + OAuth2Provider.AZURE.getLabel() + " provider.");
				}
			}
		});
		setWorkingField(modelConnection.getClientSecret(), connection.getClientSecretField());
		setWorkingField(modelConnection.getScopes(), connection.getScopesField());
		setWorkingField(modelConnection.getRedirectUrl(), connection.getRedirectUrlField());
		setWorkingField(modelConnection.getAuthorizationServerUrl(), connection.getAuthorizationEndpointField());
		setWorkingField(modelConnection.getTokenServerUrl(), connection.getTokenEndpointField());
		// The two boolean options are stored as strings, and a null in the request leaves the
		// current working value untouched.
		if (modelConnection.getUsePKCE() != null) {
			setWorkingField(modelConnection.getUsePKCE().toString(), connection.getUsePKCEField());
		}
		if (modelConnection.getAlwaysPromptConsent() != null) {
			setWorkingField(modelConnection.getAlwaysPromptConsent().toString(), connection.getPromptConsentField());
		}
	}
	
	private void setWorkingField(String value, EditableOAuth2Field field) {
		field.setWorkingValue(value);
	}
	
	@SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH")
	private void applyDependencies(List<LibrarySimpleParameter> modelDependencies, List<EditableDependencyParameter> editableDependencies) {
		// A request without dependencies is accepted only when the installed library has none.
		if (modelDependencies == null && editableDependencies.isEmpty()) {
			return;
		}
		checkCollectionSizes(modelDependencies, editableDependencies, DEPENDENCIES);
		
		Map<String, EditableDependencyParameter> editablesByName = new HashMap<>();
		Map<String, LibrarySimpleParameter> modelsByName = new HashMap<>();
		// Dependencies are matched by name; once sizes and name sets agree, each request
		// dependency has exactly one editable counterpart.
		for (EditableDependencyParameter dep: editableDependencies) {
			editablesByName.put(dep.getName(), dep);
		}
		for (LibrarySimpleParameter dep: modelDependencies) {
			if (dep.getName() == null) {
				throw new MessageException("Could not update library, required field name is missing in the dependency");
			}
			modelsByName.put(dep.getName(), dep);
		}
		checkSameNames(editablesByName.keySet(), modelsByName.keySet(), DEPENDENCIES);
		for (LibrarySimpleParameter dep: modelDependencies) {
			EditableDependencyParameter editable = editablesByName.get(dep.getName());
			// The value is set as a string and not validated here, unlike parameters.
			editable.setWorkingValueAsString(dep.getValue());
		}		
	}	
	
	@SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH")
	private void applyParameters(List<LibraryParameter> modelParameters, List<AbstractEditableParameter<?>> editableParameters) {
		// Returns early only when the request has no parameters and the installed library has
		// none; a null list with installed parameters is rejected by checkCollectionSizes.
		if (modelParameters == null && editableParameters.isEmpty()) {			
			return;
		}
		
		checkCollectionSizes(modelParameters, editableParameters, PARAMETERS);
		
		Map<String, AbstractEditableParameter<?>> editableParamsByName = new HashMap<>();
		Map<String, LibraryParameter> modelParamsByName = new HashMap<>();
		for (AbstractEditableParameter<?> param: editableParameters) {
			editableParamsByName.put(param.getName(), param);
		}
		for (LibraryParameter param: modelParameters) {
			if (param.getName() == null) {
				throw new MessageException("Could not update library, required field name is missing in the parameter");
			}
			modelParamsByName.put(param.getName(), param);
		}
		checkSameNames(editableParamsByName.keySet(), modelParamsByName.keySet(), PARAMETERS);
		for (LibraryParameter modelParam: modelParameters) {
			AbstractEditableParameter<?> editableParam = editableParamsByName.get(modelParam.getName());
			applyParameter(modelParam, editableParam);
		}
	}

	/**
	 * Compares the full name sets, so both a missing and an extra name in the request fail with
	 * the same message.
	 */
	private void checkSameNames(Set<String> editables, Set<String> modelParams, String name) {
		if (!editables.equals(modelParams)) {
			throw new MessageException("Could not update library, the " + name + " in the request must be the same as the ones in the installed library.");
		}
	}


	private void applyParameter(LibraryParameter modelParameter, AbstractEditableParameter<?> editableParam) {
		
		// The plain value is set first so the editable parameter can validate it; any validation
		// messages stop the update.
		editableParam.setWorkingValueAsString(modelParameter.getValue());
		
		List messages = editableParam.getMessages();
		if (!messages.isEmpty()) {
			throw new MessageException("Could not update library, the parameter " + modelParameter.getName() + " validation failed", messages);
		}
		
		// secure values are stored encrypted
		if (editableParam.isValueEncryptable()) {
			Response response = getServerFacade().encryptText(getSessionToken(), editableParam.getWorkingValueAsString());
			if (!response.isOk()) {
				throw new MessageException("Could not update library, the parameter " + modelParameter.getName() +" encyption failed", response.getErrorMessages());
			}
			editableParam.setWorkingValueAsString((String) response.getBean());
		}
	}

	@SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH")
	private void checkCollectionSizes(List<?> modelParameters, List<?> editableParameters, String name) {
		if (modelParameters == null && !editableParameters.isEmpty()) {
			throw new MessageException("Could not update library, the installed library has some " + name + " but they are not set in the request");
		}
		// Example: installed library with no dependencies and a request with one gives this error,
		// while an empty request list passes on to the size check and matches 0 against 0.
		if (editableParameters.isEmpty() && modelParameters != null && !modelParameters.isEmpty()) {
			throw new MessageException("Could not update library, the installed library does not have any " + name + " but they are set in the request");
		}
		if (modelParameters.size() != editableParameters.size()) {
			throw new MessageException("Could not update library, the number of " + name + " in the request differs from the number of " + name + " in the installed library");
		}
	}

	/**
	 * Shared guard for every public operation; a security exception from the permission check
	 * becomes a ResourceException with the caller's message and reference.
	 */
	private void checkLibraryPermission(String message, ResourceReference ref) {
		try {
			getServerFacade().checkOperationPermission(getSessionToken(), Operation.libraries_administration);
		} catch (CloverSecurityException ex) {
			throw new ResourceException(message, ref, ex);
		}
	}

	/**
	 * Container injection through a setter; the field must be set before initializeLibrary is
	 * called.
	 */
	@Resource
	public void setExecutionService(ExecutionResource executionService) {
		this.executionService = executionService;
	}

	/**
	 * Container injection through a setter; required by createHealthCheckSchedule and by
	 * converting any library that has a health check schedule.
	 */
	@Resource
	public void setScheduleService(ScheduleResource scheduleService) {
		this.scheduleService = scheduleService;
	}

}
