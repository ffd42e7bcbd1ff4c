/*
 * Imports and exports server configuration over REST. importConfiguration turns the request flags
 * into import options and parses the uploaded XML with the injected reader. It applies the result
 * through the server facade, then merges the reader's messages and the facade's response into one
 * import record. toImportResult reduces that record to OK, WARN or ERROR plus message texts.
 * exportConfiguration asks the facade for the parts chosen by the include list and returns them as
 * an XML stream. Both paths treat a null, empty or ALL-containing include list as selecting
 * everything.
 */
package com.tordarel.server.api.rest.v1.server;

import com.tordarel.server.Msg;
import com.tordarel.server.api.common.rest.BaseRestController;
import com.tordarel.server.api.common.rest.exception.AccessException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.rest.generated.v1.model.ImportExportInclude;
import com.tordarel.server.api.rest.generated.v1.model.ImportResult;
import com.tordarel.server.config.ServerConfigurationReader;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.utils.ServerConfigurationUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.xml.sax.SAXException;

public class ConfigurationResource extends BaseRestController {

	/**
	 * Set through the setter below; importConfiguration dereferences it, so it must be injected
	 * before any import runs.
	 */
	private ServerConfigurationReader configurationReader;
	
	public ImportResult importConfiguration(Resource content, Boolean dryRun, Boolean newOnly, Boolean overrideConfiguration, List<ImportExportInclude> includes) {
		final ConfigurationImportOptions importOptions = buildImportOptions(dryRun, newOnly, overrideConfiguration, includes);
	
		// try-with-resources closes the upload stream whether parsing and applying succeed or
		// throw.
		try (InputStream contentInputStream = content.getInputStream()) {
			// Collects messages the reader reports while parsing; they enter the record ahead of
			// the facade's own messages.
			List<Message> readMessages = new ArrayList<>();
			CloverServerConfiguration configuration = configurationReader.readConfiguration(contentInputStream, readMessages);
			
			Response importResponse = getServerFacade().applyServerConfiguration(getSessionToken(), configuration, importOptions);
			ConfigurationImportRecord importRecord = null;
			// The facade may return no record bean. An empty one is then created and stored back
			// into the response, so both refer to the same record.
			if (importResponse.getBean() != null) {
				importRecord = (ConfigurationImportRecord) importResponse.getBean();
			} else {
				importRecord = new ConfigurationImportRecord();
				importResponse.setBean(importRecord);
			}
			
			for (Message message : readMessages) {
				importRecord.addImportMessage(message);
			}
			importRecord.addImportMessages(importResponse, null);
			
			return toImportResult(importRecord);
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not import configuration", e);
		} catch (JAXBException | SAXException | IOException e) {
			// Parse and I/O failures become MessageException, while security failures above become
			// ResourceException.
			throw new MessageException("Could not import configuration", e);
		}
	}

	@javax.annotation.Resource
	public void setServerConfigurationReader(ServerConfigurationReader configurationReader) {
		this.configurationReader = configurationReader;
	}

	/**
	 * Starts from the record's two response types, then lets each message only worsen the result.
	 */
	public ImportResult toImportResult(ConfigurationImportRecord bean) {
		ImportResult result = new ImportResult();
		
		// Both the import and the post-import phase must be ok to start at OK; any other pair
		// starts at ERROR.
		if (bean.getImportResult() == Response.ResponseType.ok
			&& bean.getPostImportResult() == Response.ResponseType.ok) {
			result.setResult(ImportResult.ResultEnum.OK);
		} else {
			result.setResult(ImportResult.ResultEnum.ERROR);
		}
		

		// Import messages come first and post-import messages follow, and the text list keeps that
		// order.
		List<ConfigurationImportRecord.EntityMessage> messagesResult = new ArrayList<>(bean.getImportMessages());
		messagesResult.addAll(bean.getPostImportMessages());
		
		List<String> resultMessages = new ArrayList<>();
		// Example: starting at OK, a warn then an error give WARN and then ERROR; an error then a
		// warn stays ERROR, because a warn only changes OK.
		for (ConfigurationImportRecord.EntityMessage message : messagesResult) {
			for (Message m : message.getMessages()) {
				resultMessages.add(Msg.getMsg(m));
				// a warning lowers a successful result, an error always wins
				if (m.getType() == Response.MessageType.warn) {
					if (result.getResult() == ImportResult.ResultEnum.OK) {
						result.setResult(ImportResult.ResultEnum.WARN);
					}
				}
				if (m.getType() == Response.MessageType.error) {
					if (result.getResult() != ImportResult.ResultEnum.ERROR) {
						result.setResult(ImportResult.ResultEnum.ERROR);
					}
				}
			}
		}
		
		result.setMessages(resultMessages);
		
		return result;
	}

	public InputStreamResource exportConfiguration(List<ImportExportInclude> includes) {
		ConfigurationExportOptions exportOptions = buildExportOptions(includes);

		try {
			Response exportResponse = getServerFacade().getServerConfiguration(getSessionToken(), exportOptions);
			// A missing bean is treated as failure, and the response's first exception is passed
			// on as the cause.
			if (exportResponse.getBean() == null) {
				throw new AccessException("Could not export configuration", Msg.getFirstException(exportResponse));
			}
			InputStream stream = ServerConfigurationUtils.getServerConfigurationAsStream((CloverServerConfiguration) exportResponse.getBean());
			// An InputStreamResource can be read only once.
			return new InputStreamResource(stream);
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not export configuration", e);
		} catch (JAXBException | IOException | XMLStreamException e) {
			// Serialisation and I/O failures become AccessException, while security failures
			// become ResourceException.
			throw new AccessException("Could not export configuration", e);
		}
	}
	
	private ConfigurationExportOptions buildExportOptions(List<ImportExportInclude> includes) {
		ConfigurationExportOptions exportOptions = new ConfigurationExportOptions();
		// Example: [ALL, USERS] selects everything, because ALL wins; [USERS, SCHEDULES] enables
		// only those two export kinds and sets every other flag to false.
		if (includes == null || includes.size() == 0 || includes.contains(ImportExportInclude.ALL)) {
			exportOptions.selectAll();
		} else {
			exportOptions.setExportDataServicesEnabled(includes.contains(ImportExportInclude.DATASERVICES));
			exportOptions.setExportDataSetsEnabled(includes.contains(ImportExportInclude.DATASETS));
			exportOptions.setExportEventListenersEnabled(includes.contains(ImportExportInclude.EVENTLISTENERS));
			exportOptions.setExportJobConfigsEnabled(includes.contains(ImportExportInclude.JOBCONFIGS));
			exportOptions.setExportSecretManagersEnabled(includes.contains(ImportExportInclude.SECRETMANAGERS));
			exportOptions.setExportOperationsDashboards(includes.contains(ImportExportInclude.OPERATIONSDASHBOARDS));
			exportOptions.setExportSandboxesEnabled(includes.contains(ImportExportInclude.SANDBOXES));
			exportOptions.setExportLibraryRepositoriesEnabled(includes.contains(ImportExportInclude.LIBRARYREPOSITORIES));
			exportOptions.setExportLibrariesEnabled(includes.contains(ImportExportInclude.LIBRARIES));
			exportOptions.setExportSchedulesEnabled(includes.contains(ImportExportInclude.SCHEDULES));
			exportOptions.setExportTempSpacesEnabled(includes.contains(ImportExportInclude.TEMPSPACES));
			exportOptions.setExportUsersEnabled(includes.contains(ImportExportInclude.USERS));
			exportOptions.setExportUserGroupsEnabled(includes.contains(ImportExportInclude.USERGROUPS));
		}
		return exportOptions;
	}

	private ConfigurationImportOptions buildImportOptions(Boolean dryRun, Boolean newOnly, Boolean overrideConfiguration, List<ImportExportInclude> includes) {
		ConfigurationImportOptions importOptions = new ConfigurationImportOptions();
		// dryRun defaults to true when the flag is omitted; newOnly and overrideConfiguration
		// default to false.
		importOptions.setDryRun(dryRun == null ? true : dryRun);
		importOptions.setNewOnly(newOnly == null ? false : newOnly);
		importOptions.setOverrideConfiguration(overrideConfiguration == null ? false : overrideConfiguration);

		if (includes == null || includes.size() == 0 || includes.contains(ImportExportInclude.ALL)) {
			// Unlike export, the select-everything case here also sets the importAll flag.
			importOptions.selectAll();
			importOptions.setImportAll(true);
		} else {
			importOptions.setImportDataServices(includes.contains(ImportExportInclude.DATASERVICES));
			importOptions.setImportDataSets(includes.contains(ImportExportInclude.DATASETS));
			importOptions.setImportEventListeners(includes.contains(ImportExportInclude.EVENTLISTENERS));
			importOptions.setImportJobConfigs(includes.contains(ImportExportInclude.JOBCONFIGS));
			importOptions.setImportSecretManagers(includes.contains(ImportExportInclude.SECRETMANAGERS));
			importOptions.setImportOperationsDashboards(includes.contains(ImportExportInclude.OPERATIONSDASHBOARDS));
			importOptions.setImportSandboxes(includes.contains(ImportExportInclude.SANDBOXES));
			importOptions.setImportLibraryRepositories(includes.contains(ImportExportInclude.LIBRARYREPOSITORIES));
			importOptions.setImportLibraries(includes.contains(ImportExportInclude.LIBRARIES));
			importOptions.setImportSchedules(includes.contains(ImportExportInclude.SCHEDULES));
			importOptions.setImportTempSpaces(includes.contains(ImportExportInclude.TEMPSPACES));
			importOptions.setImportUsers(includes.contains(ImportExportInclude.USERS));
			importOptions.setImportUserGroups(includes.contains(ImportExportInclude.USERGROUPS));
		}
		return importOptions;
	}
}
