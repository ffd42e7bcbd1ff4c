/*
 * Backs a JSF page that exports the server configuration as a file download and imports an
 * uploaded configuration in two steps, a dry run followed by an apply. An upload goes through
 * processUpload, which clears old state, parses the file with configurationReader and, if that
 * yields a configuration, dry-runs it right away. Both the dry run and applyServerConfig call
 * runImport, which sends uploadedConfig and the shared importOptions to serverFacade. runImport
 * stores the returned report and messages, and filterMessages rebuilds the view's message lists
 * from them. getImportResult, getSummary and actionTextLog then read this shared state, while
 * export writes the fetched configuration straight into the HTTP response.
 */
package com.tordarel.server.web.gui;

import static com.tordarel.server.worker.commons.facade.api.Message.createKeyMsg;

import com.tordarel.commons.io.GenericPrintWriter;
import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.Msg;
import com.tordarel.server.config.ServerConfigurationReader;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.IdentitySupport.IdentityTestSupport;
import com.tordarel.server.persistent.JobConfig;
import com.tordarel.server.persistent.Library;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord.EntityMessage;
import com.tordarel.server.utils.ConfigurationImportRecordLog;
import com.tordarel.server.utils.ServerConfigurationUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.file.UploadedFile;
import org.primefaces.util.SerializableSupplier;

/**
 * Backing bean for configuration import/export view.
 */
public class ServerConfigController extends BaseController {

	private static final long serialVersionUID = 1L;

	public static final String SERVER_CONFIG_CTRL_NAME = "serverConfigCtrl";

	private static final String ERROR_LOG_FILE_MSG_KEY = "MSG_SERVER_CONFIG_ERROR_LOG_FILE";

	private static final String UPLOADED_MSG_KEY = "MSG_SERVER_CONFIG_UPLOADED";
	private static final String DESERIALIZATION_ERROR_MSG_KEY = "MSG_SERVER_CONFIG_DESERIALIZATION_ERROR";
	/**
	 * Used in place of the generic deserialization key when the failure is caused by an
	 * UnmarshalException; that message is created without the exception.
	 */
	private static final String DESERIALIZATION_ERROR_VERSION_MSG_KEY = "MSG_SERVER_CONFIG_DESERIALIZATION_ERROR_WITH_VERSION_ADVICE";
	private static final String SERIALIZATION_ERROR_MSG_KEY = "MSG_SERVER_CONFIG_SERIALIZATION_ERROR";
	private static final String EXPORT_ERROR_MSG_KEY = "MSG_SERVER_CONFIG_EXPORT_ERROR";

	private static final String IMPORT_ERROR_MSG_KEY = "MSG_SERVER_CONFIG_IMPORT_ERROR";

	/**
	 * Injected through setServerConfigurationReader and used by readUploadedFile, so it must be
	 * set before any upload is processed.
	 */
	private ServerConfigurationReader configurationReader;

	/**
	 * Only returned by getAnchorFormat; actionTextLog labels items through getFormat, which takes
	 * its formatter from ServerConfigurationUtils instead.
	 */
	@Deprecated
	private EntityFormatMap format = new EntityFormatMap();

	// import
	private CloverServerConfiguration uploadedConfig;
	/**
	 * Set only when readConfiguration returns without throwing, and reset by clearUploaded.
	 */
	private String uploadedFilename;
	/**
	 * Bean of the last applyServerConfiguration response, or null before any import and after
	 * clearReport; getImportResult and getSummary branch on it.
	 */
	private ConfigurationImportRecord report;
	private ConfigurationImportRecordLog reportLog;

	/**
	 * The same instance serves the dry run and the apply, so an apply reuses the selections and
	 * override flag of the preceding dry run and changes only the dry-run flag.
	 */
	private ConfigurationImportOptions importOptions = new ConfigurationImportOptions();
	private ConfigurationExportOptions exportOptions = new ConfigurationExportOptions();

	/**
	 * readUploadedFile replaces this list with a newly sorted one, while clearReport and
	 * filterMessages clear and refill it in place; after either step it holds one message per
	 * entry.
	 */
	private List<EntityMessage> importMessages = new ArrayList<>();
	private List<EntityMessage> postImportMessages = new ArrayList<>();
	/**
	 * Raw messages of the last facade response; filterMessages appends them to postImportMessages
	 * as a single extra entry.
	 */
	private List<Message> responseMessages = new ArrayList<>();

	/**
	 * Mode of the run that produced report, copied when that run starts, so later edits to
	 * importOptions do not change how getImportResult labels the existing report.
	 */
	private boolean dryRun;
	/**
	 * Lets getImportResult report UPLOAD_ERROR while uploadedConfig is null after a failed read.
	 */
	private boolean uploadFailed;

	private StreamedContent textLog;

	/**
	 * When true, dryRunServerConfig selects every import option before running.
	 */
	private boolean importAll;
	/**
	 * Copied into importOptions only by dryRunServerConfig; cancelConfiguration resets it to
	 * false.
	 */
	private boolean overrideConfiguration;

	/**
	 * Dry run starts enabled, so an import run before applyServerConfig is never a real import.
	 */
	public ServerConfigController() {
		// initialize all fields of import options to true - all import features enabled
		this.importOptions.setDryRun(true);
		this.importOptions.setImportEventListeners(true);
		this.importOptions.setImportJobConfigs(true);
		this.importOptions.setImportDataServices(true);
		this.importOptions.setImportDataSets(true);
		this.importOptions.setImportSecretManagers(true);
		this.importOptions.setImportOperationsDashboards(true);
		this.importOptions.setImportSandboxes(true);
		this.importOptions.setImportLibraryRepositories(true);
		this.importOptions.setImportLibraries(true);
		this.importOptions.setImportSchedules(true);
		this.importOptions.setImport(true);
		this.importOptions.setImportTempSpaces(true);
		this.importOptions.setImportUserGroups(true);
		this.importOptions.setImportUsers(true);

		// initialize all fields of export options to true - all export features enabled
		this.exportOptions.setExportEventListenersEnabled(true);
		this.exportOptions.setExportJobConfigsEnabled(true);
		this.exportOptions.setExportDataServicesEnabled(true);
		this.exportOptions.setExportDataSets(true);
		this.exportOptions.setExportSecretManagersEnabled(true);
		this.exportOptions.setExportOperationsDashboardsEnabled(true);

		this.exportOptions.setExportSandboxesEnabled(true);
		this.exportOptions.setExportLibrariesEnabled(true);
		this.exportOptions.setExportLibraryRepositoriesEnabled(true);
		this.exportOptions.setExportSchedulesEnabled(true);
		this.exportOptions.setExportTempSpacesEnabled(true);
		this.exportOptions.setExportUserGroupsEnabled(true);
		this.exportOptions.setExportUsersEnabled(true);
	}

	@Deprecated
	public Map<Object, String> getAnchorFormat() {
		return format;
	}

	/**
	 * Returning null keeps JSF on the current view; with no export item selected, only an error
	 * message is added and no request reaches the server.
	 */
	public String downloadServerConfig() {
		if (!exportOptions.isSomeExportSelected()) {
			messagesBean.addMessage(Response.MessageType.error, "message_server_config_select_some_items");
			return null;
		}

		downloadServerConfig(exportOptions);

		return null;
	}

	/**
	 * Fetches the configuration with the caller's session token and writes it to the servlet
	 * response only when the response is ok and the configuration passes isConfigSerializable. A
	 * failed response shows the facade's own messages, a JAXB failure while writing shows the
	 * serialization key, and any other exception shows the export key.
	 */
	public void downloadServerConfig(ConfigurationExportOptions options) {
		try {
			Response serverConfig = serverFacade.getServerConfiguration(loginController.getSessionToken(), options);
			if (serverConfig.isOk()) {
				try {
					if (ServerConfigurationUtils.isConfigSerializable((CloverServerConfiguration) serverConfig.getBean())) {
						FacesContext facesContext = FacesContext.getCurrentInstance();
						HttpServletResponse response = (HttpServletResponse) facesContext.getExternalContext().getResponse();
						ServerConfigurationUtils.writeServerConfiguration((CloverServerConfiguration) serverConfig.getBean(), response);
						// Tells JSF the response is already written, so it does not render the
						// page into the same output after the file.
						facesContext.responseComplete();
					}
				} catch (JAXBException e) {
					messagesBean.addMessage(createKeyMsg(Response.MessageType.error, SERIALIZATION_ERROR_MSG_KEY, e));
				}
			} else {
				messagesBean.addMessages(serverConfig.getMessages());
			}
		} catch (Exception e) {
			messagesBean.addMessage(createKeyMsg(Response.MessageType.error, EXPORT_ERROR_MSG_KEY, e));
		}
	}

	/**
	 * Called directly by processUpload after a successful parse, so each upload is followed by a
	 * dry run with the current options.
	 */
	public String dryRunServerConfig() {
		if (isImportAll()) {
			importOptions.selectAll();
		}
		importOptions.setDryRun(true);
		importOptions.setOverrideConfiguration(overrideConfiguration);
		runImport();

		return null;
	}

	/**
	 * Leaves every other option as the preceding dry run set it, including the override flag.
	 */
	public String applyServerConfig() {
		importOptions.setDryRun(false);
		runImport();

		return null;
	}

	/**
	 * Restricts the import to data services alone; importAll is cleared first so that the next dry
	 * run does not select everything again.
	 */
	public String actionGoFromDataServices() {
		importAll = false;

		importOptions.deselectAll();
		importOptions.setImportDataServices(true);

		return MenuController.Section.configuration_serverConfigImport.getViewIdWithRedirect();
	}

	public String actionExportSelectAll() {
		exportOptions.selectAll();

		return null;
	}

	public String actionExportDeselectAll() {
		exportOptions.deselectAll();

		return null;
	}

	/**
	 * Keeps the view unchanged; the uploaded file itself is handled by processUpload.
	 */
	public String actionUpload() {
		return null;
	}

	/**
	 * Writes one line per message of importMessages, then the formatted report if there is one,
	 * into an in-memory UTF-8 buffer with CRLF line endings and exposes it through getTextLog. A
	 * line holds the message type, the node id when clustered, the item label from getFormat, the
	 * text, the localized key and the exception message, each part only when present. Failures add
	 * the log-file error message instead.
	 */
	public void actionTextLog(ActionEvent event) {
		try {
			// Nulled first, so a failure leaves no log from an earlier call for download.
			textLog = null;
			String logFilename = "cloverdx_" + createDateFormat().format(new Date()) + "_import.log";
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter logOutput = new GenericPrintWriter(baos, Charset.forName("UTF-8"), false, "\r\n");
			for (EntityMessage entityMessage : importMessages) {
				for (Message msg : entityMessage.getMessages()) {
					StringBuilder messageBuffer = new StringBuilder();

					messageBuffer.append(msg.getType()).append(": ");

					if (serverFacade.isCluster() && msg.getNodeId() != null) {
						// in clustered mode, add node identification
						messageBuffer.append(msg.getNodeId()).append(": ");
					}

					if (entityMessage.getItem() != null) {
						messageBuffer.append(getFormat().get(entityMessage.getItem())).append(" ");
					}

					if (msg.getMessageText() != null) {
						messageBuffer.append(msg.getMessageText()).append(" ");
					}

					if (msg.getMessageKey() != null) {
						messageBuffer.append(Msg.getMsg(msg));
					}

					if (msg.getExceptionMessage() != null) {
						messageBuffer.append(msg.getExceptionMessage());
					}

					logOutput.println(messageBuffer.toString());
				}
			}
			if (report != null) {
				logOutput.println(ServerConfigurationUtils.formatConfigurationImportRecord(report));
			}

			logOutput.flush();
			logOutput.close();

			// The intersection cast makes the lambda serializable, so the content can be stored
			// with the bean, and each call of the supplier opens a new stream over the same bytes,
			// so the log can be read more than once.
			textLog = DefaultStreamedContent
					.builder().stream((SerializableSupplier & Serializable) () -> new ByteArrayInputStream(baos.toByteArray()))
					.contentType("text/plain").name(logFilename).build();
		} catch (Exception e) {
			messagesBean.addMessage(createKeyMsg(Response.MessageType.error, ERROR_LOG_FILE_MSG_KEY, e));
		}
	}

	/**
	 * Created per call because SimpleDateFormat keeps mutable state; Locale.US fixes the digits
	 * used in the log file name.
	 */
	private DateFormat createDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
	}

	/**
	 * Clears the previous report and messages first so the results of two runs never mix. Any
	 * exception adds the import error message; the cleared state then stays empty unless the
	 * failure came after report was assigned.
	 */
	private void runImport() {
		clearReport();
		try {
			// Captured before the facade call, so getImportResult can tell a dry-run report from a
			// real one.
			dryRun = importOptions.isDryRun();

			// try to apply config
			Response response = serverFacade.applyServerConfiguration(loginController.getSessionToken(), uploadedConfig,
					importOptions);

			report = (ConfigurationImportRecord) response.getBean();
			if (report != null) {
				reportLog = ServerConfigurationUtils.getConfigurationImportRecordLog(report);
			}
			responseMessages.addAll(response.getMessages());
			// Rebuilds importMessages and postImportMessages from the new report together with the
			// response messages added just before.
			filterMessages();

			// Only a real import notifies the operation handler. For each entity kind that has
			// records, it passes the new items of ADDED records and of UPDATED records as two
			// separate lists; records of any other type are not passed.
			if (report != null && !importOptions.isDryRun()) {
				if (!report.getSchedules().isEmpty())
					getOperationHandler().onSchedulesChanged(selectUpdatedItems(report.getSchedules(), ConfigurationImportRecord.UpdateType.ADDED),
							selectUpdatedItems(report.getSchedules(), ConfigurationImportRecord.UpdateType.UPDATED));
				if (!report.getEventListeners().isEmpty())
					getOperationHandler().onEventListenersChanged(selectUpdatedItems(report.getEventListeners(), ConfigurationImportRecord.UpdateType.ADDED),
							selectUpdatedItems(report.getEventListeners(), ConfigurationImportRecord.UpdateType.UPDATED));
				if (!report.getDataServices().isEmpty())
					getOperationHandler().onDataServiceJobsChanged(selectUpdatedItems(report.getDataServices(), ConfigurationImportRecord.UpdateType.ADDED),
							selectUpdatedItems(report.getDataServices(), ConfigurationImportRecord.UpdateType.UPDATED));
				if (!report.getSecretManagers().isEmpty())
					getOperationHandler().onSecretManagersChanged(selectUpdatedItems(report.getSecretManagers(), ConfigurationImportRecord.UpdateType.ADDED),
							selectUpdatedItems(report.getSecretManagers(), ConfigurationImportRecord.UpdateType.UPDATED));
				if (!report.getSandboxes().isEmpty())
					getOperationHandler().onSandboxesChanged(selectUpdatedItems(report.getSandboxes(), ConfigurationImportRecord.UpdateType.ADDED),
							selectUpdatedItems(report.getSandboxes(), ConfigurationImportRecord.UpdateType.UPDATED));
				if (!report.getLibraryRepositories().isEmpty())
					getOperationHandler().onLibraryRepositoriesChanged(selectUpdatedItems(report.getLibraryRepositories(), ConfigurationImportRecord.UpdateType.ADDED),
							selectUpdatedItems(report.getLibraryRepositories(), ConfigurationImportRecord.UpdateType.UPDATED));
				if (!report.getLibraries().isEmpty())
					getOperationHandler().onLibrariesChanged(selectUpdatedItems(report.getLibraries(), ConfigurationImportRecord.UpdateType.ADDED),
							selectUpdatedItems(report.getLibraries(), ConfigurationImportRecord.UpdateType.UPDATED));
				if (!report.getUsers().isEmpty())
					getOperationHandler().onUsersChanged(selectUpdatedItems(report.getUsers(), ConfigurationImportRecord.UpdateType.ADDED),
							selectUpdatedItems(report.getUsers(), ConfigurationImportRecord.UpdateType.UPDATED));
				if (!report.getUserGroups().isEmpty())
					getOperationHandler().onGroupsChanged(selectUpdatedItems(report.getUserGroups(), ConfigurationImportRecord.UpdateType.ADDED),
							selectUpdatedItems(report.getUserGroups(), ConfigurationImportRecord.UpdateType.UPDATED));
			}
		} catch (Exception e) {
			messagesBean.addMessage(createKeyMsg(Response.MessageType.error, IMPORT_ERROR_MSG_KEY, e));
		}
	}

	/**
	 * Keeps the new item of each record whose type matches, in list order; for records ADDED a,
	 * UPDATED b, ADDED c and type ADDED the result is [a, c], and an empty list gives an empty
	 * result.
	 */
	private <T extends IdentityTestSupport> List<T> selectUpdatedItems (List<? extends ConfigurationImportRecord.ConfigurationUpdate<T>> list, ConfigurationImportRecord.UpdateType type) {
		List<T> selected = new ArrayList<>();
		for (ConfigurationImportRecord.ConfigurationUpdate<T> i : list) {
			if (type == i.getType()) selected.add(i.getNewItem());
		}
		return selected;
	}

	/**
	 * Unlike clearConfiguration, this also resets the override flag, returning the page to its
	 * initial import state.
	 */
	public void cancelConfiguration() {
		resetOverrideConfiguration();
		clearConfiguration();
	}

	public String clearConfiguration() {
		clearUploaded();
		clearReport();

		return null;
	}

	/**
	 * Clears the three message lists in place, so the view keeps the same list objects.
	 */
	public String clearReport() {
		report = null;
		reportLog = null;

		importMessages.clear();
		postImportMessages.clear();
		responseMessages.clear();

		return null;
	}

	/**
	 * Clearing uploadFailed together with uploadedConfig makes getImportResult fall back to
	 * scanning importMessages.
	 */
	public String clearUploaded() {
		uploadFailed = false;
		uploadedConfig = null;
		uploadedFilename = null;

		return null;
	}

	/**
	 * Import messages from the report are split and sorted by sortMessages, while post-import
	 * messages keep the report's order and the response messages go last as one entry. Returns
	 * null so it can also serve as a JSF action.
	 */
	public String filterMessages() {
		importMessages.clear();
		postImportMessages.clear();

		if (report != null) {
			importMessages.addAll(sortMessages(report.getImportMessages()));
			postImportMessages.addAll(report.getPostImportMessages());
		}
		if (!responseMessages.isEmpty()) {
			postImportMessages.add(new EntityMessage(responseMessages));
		}

		return null;
	}

	private void resetOverrideConfiguration() {
		overrideConfiguration = false;
	}

	/**
	 * Splits entity messages into one entry per message and sorts the entries by message type,
	 * types with higher ordinal first.
	 */
	private List<EntityMessage> sortMessages(List<EntityMessage> messages) {
		List<EntityMessage> sortedMessages = new ArrayList<>();
		for (EntityMessage em : messages) {
			for (Message m : em.getMessages()) {
				sortedMessages.add(new EntityMessage(m, em));
			}
		}
		// Collections.sort is stable, so entries of the same type keep their original order.
		Collections.sort(sortedMessages, new MessageOrderComparator());
		return sortedMessages;
	}

	/**
	 * When the file parses, the dry run's clearReport empties importMessages, so the upload
	 * messages are replaced by the report's; they stay visible only when no configuration was
	 * read.
	 */
	public void processUpload(FileUploadEvent event) {
		clearConfiguration();
		readUploadedFile(event.getFile());
		if (uploadedConfig != null) {
			dryRunServerConfig();
		}
	}

	public CloverServerConfiguration getUploadedConfig() {
		return uploadedConfig;
	}

	public List<EntityMessage> getImportMessages() {
		return importMessages;
	}

	public List<EntityMessage> getPostImportMessages() {
		return postImportMessages;
	}

	/**
	 * The reader reports its own messages into a local list. Any Throwable marks the upload as
	 * failed. The finally block adds the reader's messages even after a failure and re-sorts the
	 * whole list, so an error raised by the reader still outranks the info message shown on
	 * success.
	 */
	private void readUploadedFile(UploadedFile uploadedFile) {
		List<Message> messages = new ArrayList<>();
		try (InputStream is = new BufferedInputStream(uploadedFile.getInputStream())) {
			uploadedConfig = configurationReader.readConfiguration(is, messages);
			uploadedFilename = uploadedFile.getFileName();

			importMessages.add(new EntityMessage(createKeyMsg(Response.MessageType.info, UPLOADED_MSG_KEY)));
		} catch (Throwable e) {
			uploadFailed = true;
			if (ExceptionUtils.isCausedBy(e, UnmarshalException.class)) {
				importMessages.add(new EntityMessage(createKeyMsg(Response.MessageType.error, DESERIALIZATION_ERROR_VERSION_MSG_KEY)));
			} else {
				importMessages.add(new EntityMessage(createKeyMsg(Response.MessageType.error, DESERIALIZATION_ERROR_MSG_KEY, e)));
			}
		} finally {
			for (Message m : messages) {
				importMessages.add(new EntityMessage(m));
			}

			importMessages = sortMessages(importMessages);
		}
	}

	public ConfigurationImportOptions getImportOptions() {
		return importOptions;
	}

	public ConfigurationImportRecord getReport() {
		return report;
	}

	public ConfigurationImportRecordLog getReportLog() {
		return reportLog;
	}

	/**
	 * Produces HTML text for the view; non-breaking spaces keep each count next to its word. For
	 * example 5 affected with 2 added, 3 updated and 0 removed gives "5&nbsp;items affected
	 * (2&nbsp;new, 3&nbsp;updated)". When the report is null or nothing is affected, the result is
	 * an empty string.
	 */
	public String getSummary() {
		StringBuilder summary = new StringBuilder();
		if (report == null)
			return summary.toString();

		int all = report.getAllAffectedItemsCount();
		int added = report.getAddedItemsCount();
		int removed = report.getRemovedItemsCount();
		// Uses the count of items that were actually updated, which getSummary shows as its
		// updated figure.
		int updated = report.getActuallyUpdatedItemsCount();

		if (all > 0) {
			summary.append(all).append("&nbsp;").append((all == 1) ? "item" : "items").append(" affected (");
			boolean needComma = false;

			if (added > 0) {
				summary.append(added).append("&nbsp;new");
				needComma = true;
			}

			if (updated > 0) {
				// Commas go only between parts that are present; added 0, updated 3 and removed 1
				// give "(3&nbsp;updated, 1&nbsp;removed)".
				if (needComma) summary.append(", ");
				summary.append(updated).append("&nbsp;updated");
				needComma = true;
			}

			if (removed > 0) {
				if (needComma) summary.append(", ");
				summary.append(removed).append("&nbsp;removed");
			}

			summary.append(")");
		}
		return summary.toString();
	}

	public String getUploadedFilename() {
		return uploadedFilename;
	}

	/**
	 * Checks in a fixed order: an import error wins over a post-import error, and either wins over
	 * warnings. Warnings are looked for only in the report's import messages, and a dry run
	 * without warnings whose report counts no items gives DRY_RUN_EMPTY. Without a report, a
	 * parsed upload gives UPLOAD_OK. Without a configuration, a failed read or any error message
	 * in importMessages gives UPLOAD_ERROR, and otherwise null means nothing has been uploaded
	 * yet.
	 */
	public ImportResult getImportResult() {
		if (uploadedConfig != null) {
			if (report != null) {
				if (report.getImportResult() == Response.ResponseType.error) {
					return (dryRun ? ImportResult.DRY_RUN_ERROR : ImportResult.IMPORT_ERROR);
				} else if (report.getPostImportResult() == Response.ResponseType.error) {
					return ImportResult.POST_IMPORT_ERROR;
				} else {
					boolean warn = false;
					for (EntityMessage msgs : report.getImportMessages()) {
						for (Message msg : msgs.getMessages()) {
							if (msg.getType() == Response.MessageType.warn) {
								warn = true;
								// Leaves only the inner loop; the outer loop keeps scanning, but
								// warn cannot turn false again.
								break;
							}
						}
					}
					if (warn) {
						return (dryRun ? ImportResult.DRY_RUN_WARNING : ImportResult.IMPORT_WARNING);
					} else {
						if (dryRun) {
							return (report.getAllItemsCount() > 0 ? ImportResult.DRY_RUN_OK : ImportResult.DRY_RUN_EMPTY);
						} else {
							return ImportResult.IMPORT_OK;
						}
					}
				}
			} else {
				return ImportResult.UPLOAD_OK;
			}
		} else if (uploadFailed) {
			return ImportResult.UPLOAD_ERROR;
		} else {
			for (EntityMessage msgs : importMessages) {
				for (Message msg : msgs.getMessages()) {
					if (msg.getType() == Response.MessageType.error) {
						return ImportResult.UPLOAD_ERROR;
					}
				}
			}
			return null;
		}
	}

	/**
	 * The predicates group the results for the view: UPLOAD_OK matches none of isError, isWarn or
	 * isOk, and DRY_RUN_WARNING counts as a successful dry run but not as ok.
	 */
	public static enum ImportResult {
		DRY_RUN_ERROR, DRY_RUN_WARNING, DRY_RUN_OK, DRY_RUN_EMPTY, IMPORT_ERROR, IMPORT_WARNING, IMPORT_OK, POST_IMPORT_ERROR, UPLOAD_ERROR, UPLOAD_OK;

		public boolean isError() {
			return (this == DRY_RUN_ERROR || this == IMPORT_ERROR || this == POST_IMPORT_ERROR || this == UPLOAD_ERROR);
		}

		public boolean isWarn() {
			return (this == DRY_RUN_WARNING || this == IMPORT_WARNING);
		}

		public boolean isOk() {
			return (this == DRY_RUN_EMPTY || this == DRY_RUN_OK || this == IMPORT_OK);
		}

		public boolean isDryRunSuccessful() {
			return (this == DRY_RUN_EMPTY || this == DRY_RUN_OK || this == DRY_RUN_WARNING);
		}

		public boolean isUploadError() {
			return (this == UPLOAD_ERROR);
		}
	}

	public StreamedContent getTextLog() {
		return textLog;
	}

	/**
	 * Supplies the item labels that actionTextLog writes in front of each message.
	 */
	public Map<Object, String> getFormat() {
		return ServerConfigurationUtils.getFormatter();
	}

	public ConfigurationExportOptions getExportOptions() {
		return this.exportOptions;
	}

	/**
	 * The login controller supplies the session token passed to every facade call in this bean.
	 */
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	@Resource
	public void setServerConfigurationReader(ServerConfigurationReader configurationReader) {
		this.configurationReader = configurationReader;
	}

	public boolean isImportAll() {
		return importAll;
	}

	public void setImportAll(boolean importAll) {
		this.importAll = importAll;
	}

	public boolean isOverrideConfiguration() {
		return overrideConfiguration;
	}

	public void setOverrideConfiguration(boolean overrideConfiguration) {
		this.overrideConfiguration = overrideConfiguration;
	}

	/**
	 * Returns the same value as isOverrideConfiguration.
	 */
	public boolean isOverrideConfigurationSet() {
		return overrideConfiguration;
	}

	/**
	 * A map with no entries whose get builds a label from an entity-type prefix and the id, or
	 * from name followed directly by version for a library. The two if-chains are independent, so
	 * a key matching a class in each chain gets both parts joined, and an unmatched key gives an
	 * empty string. Because entrySet is empty, AbstractMap reports size 0 and containsKey false
	 * even though get returns text.
	 */
	@Deprecated
	private static class EntityFormatMap extends AbstractMap<Object, String> {
		@Override
		public Set<Entry<Object, String>> entrySet() {
			return Collections.emptySet();
		}

		@Override
		public String get(Object key) {
			StringBuilder sb = new StringBuilder();

			if (key instanceof User) {
				User user = (User) key;
				sb.append("user_");
				sb.append(user.getId());
			} else if (key instanceof UserGroup) {
				UserGroup userGroup = (UserGroup) key;
				sb.append("user_group_");
				sb.append(userGroup.getId());
			} else if (key instanceof Sandbox) {
				Sandbox sandbox = (Sandbox) key;
				sb.append("sandbox_");
				sb.append(sandbox.getId());
			} else if (key instanceof LibraryRepository) {
				LibraryRepository repository = (LibraryRepository) key;
				sb.append("library_repository_");
				sb.append(repository.getId());
			} else if (key instanceof Library) {
				Library library = (Library) key;
				sb.append("library_");
				sb.append(library.getName());
				sb.append(library.getVersion());
			}

			if (key instanceof JobConfig) {
				JobConfig jobConfig = (JobConfig) key;
				sb.append("job_config_");
				sb.append(jobConfig.getId());
			} else if (key instanceof Schedule) {
				Schedule schedule = (Schedule) key;
				sb.append("schedule_");
				sb.append(schedule.getId());
			} else if (key instanceof AbstractEventListener) {
				AbstractEventListener eventListener = (AbstractEventListener) key;
				sb.append("event_listener_");
				sb.append(eventListener.getId());
			} else if (key instanceof DataServiceJob) {
				DataServiceJob dataServiceJob = (DataServiceJob) key;
				sb.append("data_service_job_");
				sb.append(dataServiceJob.getId());
			} else if (key instanceof SecretManager) {
				SecretManager secretManager = (SecretManager) key;
				sb.append("secret_manager_");
				sb.append(secretManager.getId());
			} else if (key instanceof ServerTempSpace) {
				ServerTempSpace tempSpace = (ServerTempSpace) key;
				sb.append("temp_space_");
				sb.append(tempSpace.getId());
			}

			return sb.toString();
		}
	}

	/**
	 * Orders entries by the type of their first message, higher ordinal first; for ordinals 0 and
	 * 2, the entry with 2 sorts first. Entries without a typed first message sort before all
	 * others.
	 */
	private static class MessageOrderComparator implements Comparator<EntityMessage> {
		@Override
		public int compare(EntityMessage em1, EntityMessage em2) {
			Message m1 = firstMessage(em1);
			Message m2 = firstMessage(em2);

			if (m1 == null) {
				if (m2 == null) {
					return 0;
				}
				return -1;// messages without type go first
			} else if (m2 == null) {
				return 1;
			}

			if (m1.getType().ordinal() > m2.getType().ordinal()) {
				return -1;
			} else if (m1.getType().ordinal() < m2.getType().ordinal()) {
				return 1;
			} else {
				return 0;
			}
		}

		/**
		 * Returns null when the entry, its message list or its first message's type is missing, or
		 * when the list is empty, which is the case compare sorts first.
		 */
		private Message firstMessage(EntityMessage em) {
			Message res = null;
			if (em != null && em.getMessages() != null && !em.getMessages().isEmpty() && em.getMessages().get(0).getType() != null) {
				res = em.getMessages().get(0);
			}
			return res;
		}
	}

}
