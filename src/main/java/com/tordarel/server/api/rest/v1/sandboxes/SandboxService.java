/*
 * Carries out the sandbox REST actions by calling the server facade with the session token:
 * listing, reading, creating, deleting, suspending, resuming, zip download and upload, and
 * configuration export and import. Library sandboxes are hidden: listSandboxes drops them,
 * findSandbox reports them as not found, and suspend and resume first check for them through
 * ensureNotLibrary. Failed facade responses become MessageException, AccessException or
 * ValidationException, missing sandboxes become ConflictException, and security failures become
 * ResourceException. toSandbox builds the REST model from a persistent sandbox on top of
 * SandboxResource. The two injected collaborators are used only by configuration import.
 */
package com.tordarel.server.api.rest.v1.sandboxes;

import com.tordarel.server.Msg;
import com.tordarel.server.api.common.rest.SandboxConverter;
import com.tordarel.server.api.common.rest.TempFileInputStream;
import com.tordarel.server.api.common.rest.exception.AccessException;
import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.common.rest.exception.ValidationException;
import com.tordarel.server.api.rest.generated.v1.model.ImportResult;
import com.tordarel.server.api.rest.generated.v1.model.Sandbox;
import com.tordarel.server.api.rest.generated.v1.model.SandboxCollection;
import com.tordarel.server.api.rest.generated.v1.model.SandboxType;
import com.tordarel.server.api.rest.generated.v1.model.SandboxUploadResult;
import com.tordarel.server.api.rest.v1.server.ConfigurationResource;
import com.tordarel.server.config.ServerConfigurationReader;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.utils.ServerConfigurationUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.xml.sax.SAXException;

public class SandboxService extends SandboxConverter {
		
	/**
	 * Set through setConfigurationService; converts the import record into the REST ImportResult.
	 */
	private ConfigurationResource configurationService;
	
	/**
	 * Set through setServerConfigurationReader; parses the uploaded configuration and collects the
	 * messages produced while reading.
	 */
	private ServerConfigurationReader serverConfigurationReader;

	/**
	 * Fails through findSandbox when the sandbox is missing or is a library.
	 */
	public Sandbox getSandbox2(String sandboxCode) {
		return toSandbox(findSandbox(sandboxCode));
	}
	
	public SandboxCollection listSandboxes() {
		try {
			List<com.tordarel.server.persistent.Sandbox> sandboxes = getServerFacade().getSandboxesList(getSessionToken());
			// A null list from the facade is reported as a conflict, while an empty list gives an
			// empty collection.
			if (sandboxes == null) {
				throw new ConflictException("Sandboxes were not found");
			}
			List<com.tordarel.server.persistent.Sandbox> sandboxListNotLibraries = new ArrayList<>();
			// Library sandboxes are left out, so totalItems counts only the remaining ones.
			for (com.tordarel.server.persistent.Sandbox sandbox : sandboxes) {
				if (!sandbox.isLibrary()) {
					sandboxListNotLibraries.add(sandbox);
				}
			}
			return toSandboxCollection(sandboxListNotLibraries);
		} catch (SandboxSecurityException e) {
			throw new ResourceException("Could not list sandboxes", e);
		}
	}

	/**
	 * Validates and completes the incoming model, then copies it into a new persistent Sandbox.
	 * The defaults are written back into the request object before the type check, so a request
	 * that is rejected has still been changed.
	 */
	private com.tordarel.server.persistent.Sandbox toSandboxEntity(Sandbox sandbox) {
		if (UnicodeBlanks.isBlank(sandbox.getCode())) {
			throw new MessageException("Invalid request: field 'code' has invalid value [null]");
		}
		if (UnicodeBlanks.isBlank(sandbox.getName())) {
			// With code "demo" and no name, the name becomes "demo".
			sandbox.setName(sandbox.getCode());
		}
		if (UnicodeBlanks.isBlank(sandbox.getRootPath())) {
			// With code "demo" and no root path, the path becomes "${sandboxes.home}/demo"; the
			// placeholder is stored as plain text here.
			sandbox.setRootPath("${sandboxes.home}/" + sandbox.getCode());
		}
		// A null type also fails this check, so only SHARED gets through.
		if (sandbox.getType() != SandboxType.SHARED){
			throw new MessageException("Only sandboxes with type 'shared' can be created through REST API");
		}
		com.tordarel.server.persistent.Sandbox sandboxReference = new com.tordarel.server.persistent.Sandbox();
		sandboxReference.setCode(sandbox.getCode());
		sandboxReference.setName(sandbox.getName());
		// The REST type is mapped to the persistent DistributionType by enum name, so valueOf
		// succeeds only while both enums use the name SHARED.
		sandboxReference.setDistributionType(com.tordarel.server.persistent.Sandbox.DistributionType.valueOf(sandbox.getType().toString()));
		sandboxReference.setRootPath(sandbox.getRootPath());
		sandboxReference.setSuspended(sandbox.getSuspended());
		return sandboxReference;
	}
	
	public Sandbox createSandbox2(Sandbox sandbox, Boolean overwrite) {
		try {
			com.tordarel.server.persistent.Sandbox sandboxReference = toSandboxEntity(sandbox);
			// overwrite goes to the facade unchanged.
			Response response = getServerFacade().createSandbox(getSessionToken(), sandboxReference, overwrite);
			// A response that is ok but has no bean also counts as a failure, because the created
			// sandbox is read from the bean.
			if (!response.isOk() || response.getBean() == null) {
				throw new MessageException("Could not create sandbox", response.getMessages());
			}
			return toSandbox((com.tordarel.server.persistent.Sandbox) response.getBean());
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not create sandbox", e);
		}
	}
	
	public void deleteSandbox2(String sandboxCode, Boolean suspend) {
		try {
			// findSandbox runs first, so a missing or library sandbox becomes a conflict before
			// any delete is attempted.
			com.tordarel.server.persistent.Sandbox sandbox = findSandbox(sandboxCode);
			Response response = getServerFacade().deleteSandbox(getSessionToken(), sandbox, suspend);
			if (!response.isOk()) {
				throw new MessageException("Could not delete sandbox", response.getMessages());
			}
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not delete sandbox", e);
		}
	}
	
	public Sandbox resumeSandbox(String sandboxCode) {
		try {
			// ensureNotLibrary rejects libraries but ignores lookup errors. A missing sandbox
			// therefore reaches the facade call, and the SandboxNotFoundException it raises
			// becomes a conflict below.
			ensureNotLibrary(sandboxCode);
			SuspendCommand command = SuspendCommand.createCommandSandbox(sandboxCode, false);
			Response<?> response = getServerFacade().resume(getSessionToken(), command);
			if (!response.isOk() || response.getBean() == null) {
				// Only the first message's key is inspected. With no messages the key is null, and
				// the failure is reported as an AccessException.
				String msgKey = response.getMessages().size() > 0 ? response.getMessages().get(0).getMessageKey() : null;
				// Resuming a sandbox that is not suspended is reported as a validation error, not
				// as an access failure.
				if ("MSG_SANDBOX_IS_NOT_SUSPENDED".equals(msgKey)) {
					throw new ValidationException("Sandbox " + StringUtils.apostrophe(sandboxCode) + " is not suspended, cannot resume");
				} else {
					Throwable cause = Msg.getFirstException(response);
					throw new AccessException("Could not resume sandbox", cause);
				}
			}
			return toSandbox((com.tordarel.server.persistent.Sandbox) response.getBean());
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Could not resume sandbox", new SandboxResource(sandboxCode), e);
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not resume sandbox", e);
		}
	}
	
	public Sandbox suspendSandbox(String sandboxCode, boolean suspendScheduling) {
		try {
			ensureNotLibrary(sandboxCode);
			// suspendScheduling is passed into the command as given, whereas resume always passes
			// false in that position.
			SuspendCommand command = SuspendCommand.createCommandSandbox(sandboxCode, suspendScheduling);
			Response<?> response = getServerFacade().suspend(getSessionToken(), command);
			if (!response.isOk() || response.getBean() == null) {
				// A warning as the first message becomes a ValidationException with the warning's
				// text. Any other first message, or no message at all, becomes an AccessException
				// whose cause is the response's first exception.
				Message message = response.getMessages().size() > 0 ? response.getMessages().get(0) : null;
				if (message != null && message.getType() == Response.MessageType.warn) {
					throw new ValidationException(message.getMessageText());
				} else {
					Throwable cause = Msg.getFirstException(response);
					throw new AccessException("Could not suspend sandbox", cause);
				}
			}
			return toSandbox((com.tordarel.server.persistent.Sandbox) response.getBean());
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Could not suspend sandbox", new SandboxResource(sandboxCode), e);
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not suspend sandbox", e);
		}
	}
	
	public TempFileInputStream downloadSandboxContent(String sandboxCode) {
		try {
			com.tordarel.server.persistent.Sandbox sandbox = findSandbox(sandboxCode);

			// The zip is first written to a temporary file with prefix "sandbox-" plus the code
			// and suffix ".download", so its size is known before the file is streamed.
			Path path = Files.createTempFile("sandbox-" + sandboxCode, ".download");
			// try-with-resources closes the output stream before Files.size is read, so the
			// reported size covers every written byte.
			try (OutputStream out = Files.newOutputStream(path)) {
				// The cast makes the null argument select the String overload of
				// getStorageContentZip.
				getServerFacade().getStorageContentZip(getSessionToken(), sandbox, (String) null, out);
			}
			// For code "demo" the download is offered as "demo.zip".
			return new TempFileInputStream(path, Files.size(path), sandboxCode + ".zip");
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Sandbox was not found", new SandboxResource(sandboxCode), e);
		} catch (IOException e) {
			throw new AccessException("Could not download sandbox content", new SandboxResource(sandboxCode), e);
		} catch (CloverSecurityException | ResourceException e) {
			throw new ResourceException("Could not download sandbox content", e);
		}
	}
	
	public SandboxUploadResult uploadSandboxContent(String sandboxCode, Boolean backup, Boolean replace, InputStream content) {
		try {
			// The sandbox is resolved first, so missing and library sandboxes never reach the
			// upload.
			com.tordarel.server.persistent.Sandbox sandbox = findSandbox(sandboxCode);
			Response<?> response = getServerFacade().uploadZipIntoSandbox(getSessionToken(), sandbox, content, backup, replace);

			if (!response.isOk()) {
				// The first error message is turned into text and wrapped in an IOException, which
				// becomes the cause of the MessageException.
				String message = Msg.getMsg(response.getErrorMessages().get(0));
				throw new MessageException("Could not upload sandbox content", new IOException(message));
			}
			
			// On success the response messages become the upload result.
			return toUploadResult(response.getMessages());
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Sandbox was not found", new SandboxResource(sandboxCode), e);
		} catch (CloverSecurityException | ResourceException e) {
			throw new ResourceException("Could not upload sandbox content", e);
		}
	}
	
	public InputStreamResource exportSandboxConfiguration(String sandboxCode) {
		// findSandbox() checks that the sandbox exists, the result is not required
		findSandbox(sandboxCode);
		// The lookup stays outside the try, so its ConflictException or ResourceException reaches
		// the caller unwrapped.
		try {
			Response response = getServerFacade().getServerConfiguration(getSessionToken(),
					ServerConfigurationUtils.getSandboxConfigurationExportOptions(sandboxCode));
			
			CloverServerConfiguration config = (CloverServerConfiguration) response.getBean();
			// A missing configuration bean is an access failure, with the response's first
			// exception as its cause.
			if (config == null) {
				throw new AccessException("Could not export sandbox configuration", Msg.getFirstException(response));
			}
			// The configuration is serialized into a stream that backs the returned resource.
			return new InputStreamResource(ServerConfigurationUtils.getServerConfigurationAsStream(config));
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not export sandbox configuration", e);
		} catch (JAXBException | IOException | XMLStreamException e) {
			throw new AccessException("Could not export sandbox configuration", e);
		}
	}
	
	public ImportResult importSandboxConfiguration(String sandboxCode, Resource resource, Boolean overwrite, Boolean includeCustomConfig) {
		// findSandbox() checks that the sandbox exists, the result is not required
		findSandbox(sandboxCode);

		// try-with-resources closes the uploaded stream whether the import succeeds or fails.
		try (InputStream configStream = resource.getInputStream()) {

			List<Message> importMessages = new ArrayList<Message>();
			// Messages produced while reading go into importMessages and are added to the import
			// record only after the facade call.
			CloverServerConfiguration config = serverConfigurationReader.readConfiguration(configStream, importMessages);
			Response response = getServerFacade().applyServerConfiguration(getSessionToken(), config,
					ServerConfigurationUtils.getSandboxConfigurationImportOptions(sandboxCode, overwrite, includeCustomConfig));

			// When the facade returns no record, an empty one is created so the read messages
			// still have a place in the result. The read messages are added before the response's
			// own messages.
			if (response.getBean() == null) {
				response.setBean(new ConfigurationImportRecord());
			}

			// add messages gathered during configuration read
			for (Message message : importMessages) {
				((ConfigurationImportRecord) response.getBean()).addImportMessage(message);
			}
			// add all messages to the import record
			((ConfigurationImportRecord) response.getBean()).addImportMessages(response, null);

			return configurationService.toImportResult((ConfigurationImportRecord) response.getBean());
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not import sandbox configuration", e);
		} catch (JAXBException | SAXException | IOException e) {
			// Parse and stream errors from reading the configuration become a MessageException.
			throw new MessageException("Could not import sandbox configuration", e);
		}
	}
	
	/**
	 * Library sandboxes are reported exactly like missing ones, so this lookup never returns one.
	 * Each error carries the sandbox's location.
	 */
	public com.tordarel.server.persistent.Sandbox findSandbox(String sandboxCode) {
		SandboxResource reference = new SandboxResource(sandboxCode);
		try {
			com.tordarel.server.persistent.Sandbox sandbox = getServerFacade().getSandbox(getSessionToken(), sandboxCode);
			if (sandbox.isLibrary()){
				throw new ConflictException("Sandbox was not found", reference);
			}
			return sandbox;
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Sandbox was not found", reference, e);
		} catch (SandboxSecurityException e) {
			// A SandboxSecurityException becomes a ResourceException that carries the sandbox
			// location.
			throw new ResourceException("Could not read sandbox", reference, e);
		}
	}
	
	/**
	 * Only a library sandbox that is found stops the caller. Every other exception from the lookup
	 * is swallowed, so the caller goes on to its own facade call.
	 */
	private void ensureNotLibrary(String sandboxCode) throws ConflictException {
		SandboxResource reference = new SandboxResource(sandboxCode);
		try {
			com.tordarel.server.persistent.Sandbox sandbox = getServerFacade().getSandbox(getSessionToken(), sandboxCode);
			if (sandbox.isLibrary()){
				throw new ConflictException("Sandbox was not found", reference);
			}
		} catch (ConflictException e) {
			throw e;
		} catch (Exception e) {
			//consumes exception
		}
	}
	/**
	 * The persistent DistributionType is mapped back to SandboxType through its string form, the
	 * reverse of the mapping in toSandboxEntity.
	 */
	public Sandbox toSandbox(com.tordarel.server.persistent.Sandbox sandboxEntity) {
		Sandbox sandbox = new SandboxResource(sandboxEntity.getCode()).createSandbox();
		sandbox.setName(sandboxEntity.getName());
		sandbox.setCode(sandboxEntity.getCode());
		sandbox.setSuspended(sandboxEntity.getSuspended());
		sandbox.setType(SandboxType.fromValue(sandboxEntity.getDistributionType().toString()));
		sandbox.setRootPath(sandboxEntity.getRootPath());
		return sandbox;
	}
	
	public SandboxCollection toSandboxCollection(List<com.tordarel.server.persistent.Sandbox> sandboxEntityList) {
		// totalItems equals the number of converted sandboxes; listSandboxes passes a list from
		// which libraries are already removed.
		SandboxCollection collection = new SandboxResource().createSandboxCollection();
		ArrayList<Sandbox> sandboxes = new ArrayList<>();
		for (com.tordarel.server.persistent.Sandbox sandboxEntity : sandboxEntityList) {
			sandboxes.add(toSandbox(sandboxEntity));
		}
		collection.setMembers(sandboxes);
		collection.setAtTotalItems(sandboxes.size());
		return collection;
	}
	
	/**
	 * Resource injection sets the ConfigurationResource that importSandboxConfiguration uses to
	 * build its result.
	 */
	@javax.annotation.Resource
	public void setConfigurationService(ConfigurationResource configurationService) {
		this.configurationService = configurationService;
	}
	
	/**
	 * Resource injection sets the reader that importSandboxConfiguration uses to parse the
	 * uploaded configuration.
	 */
	@javax.annotation.Resource
	public void setServerConfigurationReader(
			ServerConfigurationReader serverConfigurationReader) {
		this.serverConfigurationReader = serverConfigurationReader;
	}
}
