/*
 * Exports a server configuration as indented XML and turns the result of a configuration import
 * into readable reports. Export marshals the configuration with JAXB into a StAX writer wrapped
 * first by IndentingXMLStreamWriter and then by AutoCDataXmlStreamWriter, and sends it to an HTTP
 * download, to a caller's stream or to an in-memory copy. Import reports come from
 * ConfigurationRecordFormatter, which walks each category of a ConfigurationImportRecord in a
 * fixed order, skips updates not marked affected, and renders each item through an overloaded
 * format method for its type. It produces either one CRLF-separated text with - and + lines or
 * LogRow pairs of new and previous text. A map-shaped Formatter gives one-line labels for single
 * items, and two factory methods build export and import options for one sandbox.
 */
package com.tordarel.server.utils;

import com.tordarel.server.Msg;
import com.tordarel.server.library.DataConnector;
import com.tordarel.server.library.DataSource;
import com.tordarel.server.library.DataTarget;
import com.tordarel.server.library.connection.AbstractConnection;
import com.tordarel.server.library.connection.Connections;
import com.tordarel.server.library.connection.OAuth2Connection;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractJobEventListener;
import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.DataSetXml;
import com.tordarel.server.persistent.FileEventListener;
import com.tordarel.server.persistent.GroovyEventListener;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.IdentitySupport;
import com.tordarel.server.persistent.JmsEventListener;
import com.tordarel.server.persistent.JobConfig;
import com.tordarel.server.persistent.KafkaEventListener;
import com.tordarel.server.persistent.Library;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.persistent.Monitor;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.persistent.SecretManagerPermission;
import com.tordarel.server.persistent.SecretManagerProperty;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskArchivator;
import com.tordarel.server.persistent.TaskEventListener;
import com.tordarel.server.persistent.TaskExecute;
import com.tordarel.server.persistent.TaskExecuteGroovyCode;
import com.tordarel.server.persistent.TaskExecuteShellCommand;
import com.tordarel.server.persistent.TaskKillJob;
import com.tordarel.server.persistent.TaskSendEmail;
import com.tordarel.server.persistent.TaskSendJmsMessage;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord.ConfigurationUpdate;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord.DashboardUpdate;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord.UpdateType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetel.util.JAXBContextProvider;

/**
 * Utility methods for server configuration import / export.
 */
public class ServerConfigurationUtils {

	/**
	 * Formatter holds no state, so this one shared instance is what getFormatter hands to every
	 * caller.
	 */
	private static Formatter formatter = new Formatter();
	/**
	 * Set once in the static block below and reused by every export to create a StAX writer over
	 * the target stream.
	 */
	private static XMLOutputFactory xmlOutputFactory;
	
	static {
		// XMLOutputFactory.newInstance reports a missing or broken StAX provider as an Error.
		// Rethrowing it as a RuntimeException makes loading this class fail, so no method here can
		// run without a factory.
		try {
			xmlOutputFactory = XMLOutputFactory.newInstance();
		} catch (FactoryConfigurationError e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Writes server configuration into response, including necessary headers.
	 * 
	 * @param serverConfiguration
	 * @param response
	 * @throws JAXBException
	 * @throws IOException
	 * @throws XMLStreamException 
	 */
	public static void writeServerConfiguration(CloverServerConfiguration serverConfiguration, HttpServletResponse response) throws JAXBException, IOException, XMLStreamException {
		response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        response.setDateHeader("Expires", 0);
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Content-Disposition", "attachment; filename="+getConfigFilename(serverConfiguration));
        
		// The stream is closed here because writeServerConfigurationToStream only flushes it.
		// closeQuietly swallows an IOException from close, so a client that has already
		// disconnected does not make this method throw.
		ServletOutputStream servletOutputStream = response.getOutputStream();
		writeServerConfigurationToStream(serverConfiguration, servletOutputStream);
        IOUtils.closeQuietly(servletOutputStream);
	}
	
	/**
	 * Writes a server configuration to stream.
	 * 
	 * @param serverConfiguration
	 * @param os
	 * @throws JAXBException
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	public static void writeServerConfigurationToStream(CloverServerConfiguration serverConfiguration, OutputStream os) throws JAXBException, IOException, XMLStreamException {
        // A new Marshaller is built from the shared JAXB context on every call, so no marshaller
        // state carries over between calls.
        Marshaller marshaller = JAXBContextProvider.getInstance().getContext(CloverServerConfiguration.class).createMarshaller();
        // The marshaller gets UTF-8 and formatted-output hints. The line breaks and indentation in
        // the written XML come from the IndentingXMLStreamWriter wrapper created below.
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        // The writers are layered: the factory's raw writer over os, then
        // IndentingXMLStreamWriter, then AutoCDataXmlStreamWriter on the outside. Every event from
        // the marshaller passes through the outer wrapper first.
        XMLStreamWriter xmlStreamWriter = new IndentingXMLStreamWriter(xmlOutputFactory.createXMLStreamWriter(os));
        AutoCDataXmlStreamWriter autoCDataXmlStreamWriter = new AutoCDataXmlStreamWriter(xmlStreamWriter);
        marshaller.marshal(serverConfiguration, autoCDataXmlStreamWriter);
        // Closing the outermost writer ends the XML output. os itself is only flushed, so the
        // caller still owns it and must close it, as writeServerConfiguration and
        // getServerConfigurationAsStream both do.
        autoCDataXmlStreamWriter.close();
        os.flush();
	}
	
	/**
	 * Marshalls a server configuration
	 * 
	 * @param serverConfiguration
	 * @throws JAXBException
	 * @throws IOException
	 * @throws XMLStreamException 
	 */
	public static InputStream getServerConfigurationAsStream(CloverServerConfiguration serverConfiguration) throws JAXBException, IOException, XMLStreamException {
		// The whole document is built in memory, so memory use grows with the size of the
		// configuration. The returned stream reads a byte-array copy taken after writing has
		// finished.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeServerConfigurationToStream(serverConfiguration, baos);
		// Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray below still
		// returns every byte written.
		IOUtils.closeQuietly(baos);
        
        return new ByteArrayInputStream(baos.toByteArray());
	}
	
	/**
	 * Verifies that a server configuration is serializable into an XML.
	 * @param serverConfiguration
	 * @return <code>true</code> if the configuration has been successfully marshalled
	 * @throws JAXBException
	 */
	public static boolean isConfigSerializable(CloverServerConfiguration serverConfiguration) throws JAXBException {
		// The target OutputStream discards each byte it is given, so this performs the full
		// serialisation work but keeps nothing.
		Marshaller marshaller = JAXBContextProvider.getInstance().getContext(com.tordarel.server.persistent.jaxb.CloverServerConfiguration.class).createMarshaller();
        marshaller.marshal(serverConfiguration, new OutputStream() {
			@Override
			public void write(int b) throws IOException {
			}
		});
        // This line is reached only when marshal completed. A failure comes out as the declared
        // JAXBException, never as false, so callers must handle the exception to learn that a
        // configuration cannot be serialised.
        return true;
	}
	
	/**
	 * Canonical filename of the XML stream.
	 * @param serverConfiguration
	 */
    public static String getConfigFilename(CloverServerConfiguration serverConfiguration) {
        // The name is built as clover_configuration, an underscore, year-month-day, an underscore,
        // hour-minute-second, the zone offset from pattern letter Z (such as +0100 or -0500, in
        // the JVM's default time zone) and ".xml".
        String configFilenamePrefix = "clover_configuration";
        String configFilenameTimePostfix;
        // A new SimpleDateFormat is created on each call because SimpleDateFormat keeps mutable
        // state while it formats and must not be shared between concurrent calls.
        SimpleDateFormat sdf = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ssZ");
        // The configuration's own timestamp is preferred, so the same export always gets the same
        // name. A null configuration or a null timestamp falls back to the current time.
        if (serverConfiguration != null && serverConfiguration.getTimestamp() != null) {
            configFilenameTimePostfix = sdf.format(serverConfiguration.getTimestamp());
        } else {
            configFilenameTimePostfix = sdf.format(new Date());
        }
        return configFilenamePrefix + configFilenameTimePostfix + ".xml";
    }
	
	/**
	 * Generates human readable report about server configuration import based
	 * on <code>ConfigurationImportRecord</code>.
	 * 
	 * @param configurationImportRecord
	 */
	public static String formatConfigurationImportRecord(ConfigurationImportRecord configurationImportRecord) {
		// Each call builds a new ConfigurationRecordFormatter, so that formatter's date formatter
		// is never used by two calls at once.
		return new ConfigurationRecordFormatter().format(configurationImportRecord);
	}
	
	/**
	 * Generates human readable report about server configuration import based
	 * on <code>ConfigurationImportRecord</code>.
	 * 
	 * @param configurationImportRecord
	 */
	public static ConfigurationImportRecordLog getConfigurationImportRecordLog(ConfigurationImportRecord configurationImportRecord) {
		// Reads the same record as formatConfigurationImportRecord, but keeps each affected item
		// as a separate LogRow of new and previous text instead of one flat string.
		return new ConfigurationRecordFormatter().getConfigurationImportRecordLog(configurationImportRecord);
	}
	
	/**
	 * Returns a formatter producing a short human readable description
	 * of a configuration item, e.g. {@link User}.
	 */
	public static Map<Object, String> getFormatter() {
		// Only get gives a result on this map. Its entrySet is empty, so size is 0, iteration
		// yields nothing and containsKey is false, yet get still formats any supported item. put
		// throws UnsupportedOperationException, inherited from AbstractMap.
		return formatter;
	}
	
	
	/**
	 * The labels are shared by Formatter's one-line descriptions and by the text report's item
	 * prefixes. Each ITEM_PREFIX is a space, the label, a colon and a space, so
	 * MONITOR_ITEM_PREFIX is " Monitor: ".
	 */
	private static final String MONITOR_LABEL = "Monitor";
	private static final String MONITOR_ITEM_PREFIX = " "+MONITOR_LABEL+": ";
	private static final String SCHEDULE_LABEL = "Schedule";
	private static final String SCHEDULE_ITEM_PREFIX = " "+SCHEDULE_LABEL+": ";
	private static final String EVENT_LISTENER_LABEL = "Event Listener";
	private static final String EVENT_LISTENER_ITEM_PREFIX = " "+EVENT_LISTENER_LABEL+": ";
	private static final String SANDBOX_LABEL = "Sandbox";
	private static final String SANDBOX_ITEM_PREFIX = " "+SANDBOX_LABEL+": ";
	private static final String TEMP_SPACE_LABEL = "Temp space";
	private static final String TEMP_SPACE_ITEM_PREFIX = " "+TEMP_SPACE_LABEL+": ";
	private static final String DATA_SERVICE_LABEL = "Data Service";
	private static final String DATA_SERVICE_ITEM_PREFIX = " "+DATA_SERVICE_LABEL+": ";
	private static final String DATA_SET_LABEL = "Data Set";
	private static final String DATA_SET_ITEM_PREFIX = " "+DATA_SET_LABEL+": ";
	private static final String JOB_CONFIG_LABEL = "JobConfig";
	private static final String JOB_CONFIG_ITEM_PREFIX = " "+JOB_CONFIG_LABEL+": ";
	private static final String SECRET_MANAGER_LABEL = "Secret Manager";
	private static final String SECRET_MANAGER_ITEM_PREFIX = " "+SECRET_MANAGER_LABEL+": ";
	private static final String LIBRARY_REPOSITORY_LABEL = "Library Repository";
	private static final String LIBRARY_REPOSITORY_ITEM_PREFIX = " "+LIBRARY_REPOSITORY_LABEL+": ";
	private static final String LIBRARY_LABEL = "Library";
	private static final String LIBRARY_ITEM_PREFIX = " "+LIBRARY_REPOSITORY_LABEL+": ";
	/**
	 * These are message keys, not texts. format resolves them through Msg.getMsg when an import
	 * record reports suppressed changes.
	 */
	private static final String IMPORT_LOG_SOME_ITEMS_HIDDEN_KEY = "MSG_IMPORT_LOG_SOME_ITEMS_HIDDEN";
	private static final String IMPORT_LOG_CONFIGURATION_EQUAL_KEY = "MSG_IMPORT_LOG_CONFIGURATION_IS_EQUAL";
	
	/**
	 * Read-only map-like formatter that describes a configuration item
	 * (user, group, sandbox, ...) in a short human readable form.
	 */
	private static class Formatter extends AbstractMap<Object, String> {
		/**
		 * With no entries, every inherited view of the map is empty; all behaviour lives in the
		 * overridden get.
		 */
		@Override
		public Set<Entry<Object, String>> entrySet() {
			return Collections.emptySet();
		}

		@Override
		public String get(Object person) {
			// The branches are tested in order and the first instanceof match wins, so a class
			// that passed two checks would get the earlier text. Any other object, null included,
			// matches no branch and gives an empty string.
			StringBuilder sb = new StringBuilder();
			if (person instanceof User) {
				User user = (User)person;
				// For example, a user with id 7 and username ops1 gives "User [id=7,
				// username=ops1]".
				sb.append("User [id=").append(user.getId());
				sb.append(", username=").append(user.getUsername());
				sb.append("]");
			} else if (person instanceof UserGroup) {
				UserGroup group = (UserGroup)person;
				sb.append("UserGroup [id=").append(group.getId());
				sb.append(", code=").append(group.getCode());
				sb.append("]");
			} else if (person instanceof Sandbox) {
				Sandbox sandbox = (Sandbox)person;
				sb.append(SANDBOX_LABEL).append(" [id=").append(sandbox.getId());
				sb.append(", code=").append(sandbox.getCode());
				sb.append("]");
			} else if (person instanceof LibraryRepository) {
				LibraryRepository libRepo = (LibraryRepository)person;
				sb.append(LIBRARY_REPOSITORY_LABEL).append(" [id=").append(libRepo.getId());
				sb.append(", remoteURL=").append(libRepo.getRemoteUrl());
				sb.append("]");
			} else if (person instanceof Library) {
				Library library = (Library)person;
				sb.append(LIBRARY_LABEL).append(" [name=").append(library.getName());
				sb.append(", version=").append(library.getVersion());
				sb.append(", libraryId=").append(library.getLibraryId());
				sb.append("]");
			} else if (person instanceof JobConfig) {
				JobConfig jobConfig = (JobConfig)person;
				sb.append(JOB_CONFIG_LABEL).append(" [id=").append(jobConfig.getId());
				sb.append("]");
			} else if (person instanceof Schedule) {
				Schedule schedule = (Schedule)person;
				sb.append(SCHEDULE_LABEL).append(" [id=").append(schedule.getId());
				sb.append(", description=").append(schedule.getDescription());
				sb.append("]");
			} else if (person instanceof AbstractEventListener) {
				AbstractEventListener eventListener = (AbstractEventListener)person;
				sb.append(EVENT_LISTENER_LABEL).append(" [id=").append(eventListener.getId());
				sb.append(", name=").append(eventListener.getName());
				sb.append("]");
			} else if (person instanceof DataServiceJob) {
				DataServiceJob dataServiceJob = (DataServiceJob)person;
				// A data service job is identified by id and sandbox code, and its job file is
				// reported under the key "name".
				sb.append("Data Service Job").append(" [id=").append(dataServiceJob.getId());
				sb.append(", sandbox=").append(dataServiceJob.getSandboxCode());
				sb.append(", name=").append(dataServiceJob.getJobFile());
				sb.append("]");
			} else if (person instanceof DataSetXml) {
				DataSetXml dataSetXml = (DataSetXml)person;
				// A data set is identified only by its code; no id is written.
				sb.append(DATA_SET_LABEL).append(" [");
				sb.append("code=").append(dataSetXml.getCode());
				sb.append("]");
			} else if (person instanceof ServerTempSpace) {
				ServerTempSpace tempSpace = (ServerTempSpace)person;
				// A temp space is identified by id and file-system path.
				sb.append(TEMP_SPACE_LABEL).append(" [id=").append(tempSpace.getId());
				sb.append(", path=").append(tempSpace.getPath());
				sb.append("]");
			} else if (person instanceof SecretManager) {
				SecretManager secretManager = (SecretManager)person;
				// The provider is appended as returned, next to the id and name.
				sb.append(SECRET_MANAGER_LABEL).append(" [id=").append(secretManager.getId());
				sb.append(", name=").append(secretManager.getName());
				sb.append(", provider=").append(secretManager.getProvider());
				sb.append("]");
			} else if (person instanceof Monitor) {
				Monitor monitor = (Monitor)person;
				sb.append(MONITOR_LABEL).append(" [id=").append(monitor.getId());
				sb.append(", name=").append(monitor.getName());
				sb.append("]");
			}
			
			return sb.toString();
		}
	}

	public static ConfigurationExportOptions getSandboxConfigurationExportOptions(String sandbox) {
		// Builds export options for one sandbox's configuration. Job configs, schedules, event
		// listeners, data services and sandboxes are switched on, the export and
		// add-export-options flags are switched off, and the sandbox code is passed on. Categories
		// not set here keep the defaults of ConfigurationExportOptions.
		ConfigurationExportOptions exportOptions = new ConfigurationExportOptions();
		exportOptions.setExport(false);
		exportOptions.setExportJobConfigsEnabled(true);
		exportOptions.setExportSchedulesEnabled(true);
		exportOptions.setExportEventListenersEnabled(true);
		exportOptions.setExportDataServicesEnabled(true);
		exportOptions.setAddExportOptions(false);
		exportOptions.setExportSandboxesEnabled(true);
		exportOptions.setSandboxCode(sandbox);
		return exportOptions;
	}
	
	public static ConfigurationImportOptions getSandboxConfigurationImportOptions(String sandboxCode) {
		// The short form runs a real import (dryRun false) of new items only (newOnly true).
		return getSandboxConfigurationImportOptions(sandboxCode, false, true);
	}
	
	public static ConfigurationImportOptions getSandboxConfigurationImportOptions(String sandboxCode, boolean dryRun, boolean newOnly) {
		ConfigurationImportOptions importOptions = new ConfigurationImportOptions();
		// newOnly is passed on as given, and overriding the existing configuration is always
		// switched off here.
		importOptions.setNewOnly(newOnly);
		importOptions.setOverrideConfiguration(false);
		// selectAll runs first and the temp space, user and user group exclusions come after it,
		// so the exclusions take effect on top of the full selection rather than being replaced by
		// it.
		importOptions.selectAll();
		importOptions.setImportTempSpaces(false);
		// do not import users
		importOptions.setImportUsers(false);
		
		// do not import user groups
		importOptions.setImportUserGroups(false);
		// The sandbox code and dry-run flag are set last; the selection above does not depend on
		// them.
		importOptions.setSandboxCode(sandboxCode);
		importOptions.setDryRun(dryRun);
		return importOptions;
	}
	
	/**
	 * Internal class encapsulating logic of generating text output from a log where the 
	 * entire configuration import is summarized.
	 */
	private static class ConfigurationRecordFormatter {

		/**
		 * Each item entry starts on a new CRLF line with + for the new state or - for the old
		 * state, so an updated item shows as a - line followed directly by a + line.
		 */
		private static final String ADDED_PREFIX = "\r\n+";
		private static final String ADDED_LINE_PREFIX = ADDED_PREFIX;
		private static final String REMOVED_PREFIX = "\r\n-";
		private static final String REMOVED_LINE_PREFIX = REMOVED_PREFIX;

		/**
		 * Used only by formatDate for schedule start and end times, with pattern yyyy-MM-dd
		 * HH:mm:ss in the default time zone. Each ConfigurationRecordFormatter has its own
		 * instance.
		 */
		private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		public String format(ConfigurationImportRecord configurationImport) {
			
			// Categories are written in a fixed order, users first and monitors last, each under
			// an upper-case heading after a blank line. A heading is written only when at least
			// one update in its category is affected, so a category with no affected updates
			// leaves nothing in the text.
			StringBuilder sb = new StringBuilder();
			
			// users
			if (hasAffectedUpdates(configurationImport.getUsers())) {
				sb.append("\r\nUSERS\r\n");
				for (ConfigurationUpdate<User> userUpdate : configurationImport.getUsers()) {
					// An update not marked affected is left out entirely, which keeps the report
					// to actual changes.
					if (!userUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					// Users have two branches: ADDED prints only the new item, and any other type
					// prints the old item on a - line and then the new item on a + line. An
					// updated user with id 5 therefore gives one line starting "- User: id: 5" and
					// the next starting "+ User: id: 5".
					if (userUpdate.getType() == UpdateType.ADDED) {
						sb.append(ADDED_PREFIX).append(" User: ");
						format(userUpdate.getNewItem(), sb);
					} else {
						sb.append(REMOVED_PREFIX).append(" User: ");
						format(userUpdate.getOldItem(), sb);
						sb.append(ADDED_PREFIX).append(" User: ");
						format(userUpdate.getNewItem(), sb);
					}
					// This CRLF after each item, together with the CRLF that opens the next
					// prefix, leaves an empty line between items.
					sb.append("\r\n");
				}
			}
			
			// user groups
			if (hasAffectedUpdates(configurationImport.getUserGroups())) {
				sb.append("\r\nUSER GROUPS\r\n");
				for (ConfigurationUpdate<UserGroup> userGroupUpdate : configurationImport.getUserGroups()) {
					if (!userGroupUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}					
					// User groups follow the same two-branch rule as users: only the new item for
					// ADDED, and old then new for any other type.
					if (userGroupUpdate.getType() == UpdateType.ADDED) {
						sb.append(ADDED_PREFIX).append(" UserGroup: ");
						format(userGroupUpdate.getNewItem(), sb);
					} else {
						sb.append(REMOVED_PREFIX).append(" UserGroup: ");
						format(userGroupUpdate.getOldItem(), sb);
						sb.append(ADDED_PREFIX).append(" UserGroup: ");
						format(userGroupUpdate.getNewItem(), sb);
					}
					sb.append("\r\n");
				}
			}

			// sandboxes
			if (hasAffectedUpdates(configurationImport.getSandboxes())) {
				sb.append("\r\nSANDBOXES\r\n");
				for (ConfigurationUpdate<Sandbox> sandboxUpdate : configurationImport.getSandboxes()) {
					if (!sandboxUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					// Sandboxes, and every category after them, have three branches: ADDED shows
					// only the new item, REMOVED only the old one, and any other type shows both,
					// old first.
					if (sandboxUpdate.getType() == UpdateType.ADDED) {
						sb.append(ADDED_PREFIX).append(" Sandbox: ");
						format(sandboxUpdate.getNewItem(), sb);
					} else if (sandboxUpdate.getType() == UpdateType.REMOVED) {
						sb.append(REMOVED_PREFIX).append(" Sandbox: ");
						format(sandboxUpdate.getOldItem(), sb);
					} else {
						sb.append(REMOVED_PREFIX).append(" Sandbox: ");
						format(sandboxUpdate.getOldItem(), sb);
						sb.append(ADDED_PREFIX).append(" Sandbox: ");
						format(sandboxUpdate.getNewItem(), sb);
					}
					sb.append("\r\n");
				}
			}
			
			// library repositories
			if (hasAffectedUpdates(configurationImport.getLibraryRepositories())) {
				sb.append("\r\nLIBRARY REPOSITORIES\r\n");
				for (ConfigurationUpdate<LibraryRepository> libraryRepoUpdate : configurationImport.getLibraryRepositories()) {
					if (!libraryRepoUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					// Repository entries go through format(LibraryRepository, StringBuilder) with
					// the same three-branch rule.
					if (libraryRepoUpdate.getType() == UpdateType.ADDED) {
						sb.append(ADDED_PREFIX).append(" Library Repository: ");
						format(libraryRepoUpdate.getNewItem(), sb);
					} else if (libraryRepoUpdate.getType() == UpdateType.REMOVED) {
						sb.append(REMOVED_PREFIX).append(" Library Repository: ");
						format(libraryRepoUpdate.getOldItem(), sb);
					} else {
						sb.append(REMOVED_PREFIX).append(" Library Repository: ");
						format(libraryRepoUpdate.getOldItem(), sb);
						sb.append(ADDED_PREFIX).append(" Library Repository: ");
						format(libraryRepoUpdate.getNewItem(), sb);
					}
					sb.append("\r\n");
				}
			}

			// libraries
			if (hasAffectedUpdates(configurationImport.getLibraries())) {
				sb.append("\r\nLIBRARIES\r\n");
				for (ConfigurationUpdate<Library> libUpdate : configurationImport.getLibraries()) {
					if (!libUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					// Library entries are written through format(Library, StringBuilder), which
					// adds nested permission, data connector and OAuth2 connection blocks on lines
					// of their own.
					if (libUpdate.getType() == UpdateType.ADDED) {
						sb.append(ADDED_PREFIX).append(" Library Repository: ");
						format(libUpdate.getNewItem(), sb);
					} else if (libUpdate.getType() == UpdateType.REMOVED) {
						sb.append(REMOVED_PREFIX).append(" Library Repository: ");
						format(libUpdate.getOldItem(), sb);
					} else {
						sb.append(REMOVED_PREFIX).append(" Library Repository: ");
						format(libUpdate.getOldItem(), sb);
						sb.append(ADDED_PREFIX).append(" Library Repository: ");
						format(libUpdate.getNewItem(), sb);
					}
					sb.append("\r\n");
				}
			}
			
			// job configs
			if (hasAffectedUpdates(configurationImport.getJobConfigs())) {
				sb.append("\r\nJOB CONFIGURATIONS\r\n");
				for (ConfigurationUpdate<JobConfig> jobConfigUpdate : configurationImport.getJobConfigs()) {
					if (!jobConfigUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					// Job configs carry no id in their text; they are shown by sandbox, job file
					// and property key.
					if (jobConfigUpdate.getType() == UpdateType.ADDED) {
						sb.append(ADDED_PREFIX).append(" JobConfig: ");
						format(jobConfigUpdate.getNewItem(), sb);
					} else if (jobConfigUpdate.getType() == UpdateType.REMOVED) {
						sb.append(REMOVED_PREFIX).append(" JobConfig: ");
						format(jobConfigUpdate.getOldItem(), sb);
					} else {
						sb.append(REMOVED_PREFIX).append(" JobConfig: ");
						format(jobConfigUpdate.getOldItem(), sb);
						sb.append(ADDED_PREFIX).append(" JobConfig: ");
						format(jobConfigUpdate.getNewItem(), sb);
					}
					sb.append("\r\n");
				}
			}
			
			// event listeners
			if (hasAffectedUpdates(configurationImport.getEventListeners())) {
				sb.append("\r\nEVENT LISTENERS\r\n");
				for (ConfigurationUpdate<AbstractEventListener> eventListenerUpdate : configurationImport.getEventListeners()) {
					if (!eventListenerUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}					
					// Event listeners go through format(AbstractEventListener, StringBuilder),
					// which picks the block for the listener's subtype from its event source type.
					// It throws IllegalArgumentException when the listener's class does not fit
					// that type, which aborts the whole report.
					if (eventListenerUpdate.getType() == UpdateType.ADDED) {
						sb.append(ADDED_PREFIX).append(" Event Listener: ");
						format(eventListenerUpdate.getNewItem(), sb);
					} else if (eventListenerUpdate.getType() == UpdateType.REMOVED) {
						sb.append(REMOVED_PREFIX).append(" Event Listener: ");
						format(eventListenerUpdate.getOldItem(), sb);
					} else {
						sb.append(REMOVED_PREFIX).append(" Event Listener: ");
						format(eventListenerUpdate.getOldItem(), sb);
						sb.append(ADDED_PREFIX).append(" Event Listener: ");
						format(eventListenerUpdate.getNewItem(), sb);
					}
					sb.append("\r\n");
				}
			}
			
			// schedules
			if (hasAffectedUpdates(configurationImport.getSchedules())) {
				sb.append("\r\nSCHEDULES\r\n");
				for (ConfigurationUpdate<Schedule> scheduleUpdate : configurationImport.getSchedules()) {
					if (!scheduleUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					// Schedule text includes start and end times formatted by formatDate, then the
					// schedule's task and health configuration when present.
					if (scheduleUpdate.getType() == UpdateType.ADDED) {
						sb.append(ADDED_PREFIX).append(" Schedule: ");
						format(scheduleUpdate.getNewItem(), sb);
					} else if (scheduleUpdate.getType() == UpdateType.REMOVED) {
						sb.append(REMOVED_PREFIX).append(" Schedule: ");
						format(scheduleUpdate.getOldItem(), sb);
					} else {
						sb.append(REMOVED_PREFIX).append(" Schedule: ");
						format(scheduleUpdate.getOldItem(), sb);
						sb.append(ADDED_PREFIX).append(" Schedule: ");
						format(scheduleUpdate.getNewItem(), sb);
					}
					sb.append("\r\n");
				}
			}
			
			// data services
			if (hasAffectedUpdates(configurationImport.getDataServices())) {
				sb.append("\r\nDATA SERVICES\r\n");
				for (ConfigurationUpdate<DataServiceJob> dataServiceUpdate : configurationImport.getDataServices()) {
					if (!dataServiceUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					// Data service text ends with the health configuration block when one is set.
					if (dataServiceUpdate.getType() == UpdateType.ADDED) {
						sb.append(ADDED_PREFIX).append(" Data Service: ");
						format(dataServiceUpdate.getNewItem(), sb);
					} else if (dataServiceUpdate.getType() == UpdateType.REMOVED) {
						sb.append(REMOVED_PREFIX).append(" Data Service: ");
						format(dataServiceUpdate.getOldItem(), sb);
					} else {
						sb.append(REMOVED_PREFIX).append(" Data Service: ");
						format(dataServiceUpdate.getOldItem(), sb);
						sb.append(ADDED_PREFIX).append(" Data Service: ");
						format(dataServiceUpdate.getNewItem(), sb);
					}
					sb.append("\r\n");
				}
			}

			// data sets
			if (hasAffectedUpdates(configurationImport.getDataSets())) {
				sb.append("\r\nDATA SETS\r\n");
				for (ConfigurationUpdate<DataSetXml> dataSetUpdate : configurationImport.getDataSets()) {
					if (!dataSetUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					// A data set's text is produced by the data set itself through formatForLog.
					if (dataSetUpdate.getType() == UpdateType.ADDED) {
						sb.append(ADDED_PREFIX).append(" Data Set: ");
						format(dataSetUpdate.getNewItem(), sb);
					} else if (dataSetUpdate.getType() == UpdateType.REMOVED) {
						sb.append(REMOVED_PREFIX).append(" Data Set: ");
						format(dataSetUpdate.getOldItem(), sb);
					} else {
						sb.append(REMOVED_PREFIX).append(" Data Set: ");
						format(dataSetUpdate.getOldItem(), sb);
						sb.append(ADDED_PREFIX).append(" Data Set: ");
						format(dataSetUpdate.getNewItem(), sb);
					}
					sb.append("\r\n");
				}
			}
			
			// temp spaces
			if (hasAffectedUpdates(configurationImport.getTempSpaces())) {
				sb.append("\r\nTEMP SPACES\r\n");
				for (ConfigurationUpdate<ServerTempSpace> tempSpaceUpdate : configurationImport.getTempSpaces()) {
					if (!tempSpaceUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					// Temp spaces are shown by id, node, path and disabled flag.
					if (tempSpaceUpdate.getType() == UpdateType.ADDED) {
						sb.append(ADDED_PREFIX).append(" Temp space: ");
						format(tempSpaceUpdate.getNewItem(), sb);
					} else if (tempSpaceUpdate.getType() == UpdateType.REMOVED) {
						sb.append(REMOVED_PREFIX).append(" Temp space: ");
						format(tempSpaceUpdate.getOldItem(), sb);
					} else {
						sb.append(REMOVED_PREFIX).append(" Temp space: ");
						format(tempSpaceUpdate.getOldItem(), sb);
						sb.append(ADDED_PREFIX).append(" Temp space: ");
						format(tempSpaceUpdate.getNewItem(), sb);
					}
					sb.append("\r\n");
				}
			}
			
			// secret managers
			if (hasAffectedUpdates(configurationImport.getSecretManagers())) {
				sb.append("\r\nSECRET MANAGERS\r\n");
				for (ConfigurationUpdate<SecretManager> secretManagerUpdate : configurationImport.getSecretManagers()) {
					if (!secretManagerUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					// Secret manager text lists group codes and property keys, with each property
					// value masked.
					if (secretManagerUpdate.getType() == UpdateType.ADDED) {
						sb.append(ADDED_PREFIX).append(" Secret Manager: ");
						format(secretManagerUpdate.getNewItem(), sb);
					} else if (secretManagerUpdate.getType() == UpdateType.REMOVED) {
						sb.append(REMOVED_PREFIX).append(" Secret Manager: ");
						format(secretManagerUpdate.getOldItem(), sb);
					} else {
						sb.append(REMOVED_PREFIX).append(" Secret Manager: ");
						format(secretManagerUpdate.getOldItem(), sb);
						sb.append(ADDED_PREFIX).append(" Secret Manager: ");
						format(secretManagerUpdate.getNewItem(), sb);
					}
					sb.append("\r\n");
				}
			}
			
			// dashboards
			if (!isEmpty(configurationImport.getOperationsDashboards())) {
				// Dashboards are not listed in the text report; only their monitors are. The
				// dashboard list is checked with isEmpty, so a null list is accepted here, unlike
				// the lists above.
				boolean hasAffectedDashboards = false;
				for (DashboardUpdate dashboardUpdate : configurationImport.getOperationsDashboards()) {
					if (hasAffectedUpdates(dashboardUpdate.getMonitors())) {
						// the MONITORS header is written only once
						if (!hasAffectedDashboards) {
							// hasAffectedDashboards records that the MONITORS heading has been
							// written, so monitors from several dashboards share one heading. A
							// dashboard with no affected monitor adds nothing.
							sb.append("\r\nMONITORS\r\n");
							hasAffectedDashboards = true;
						}
						for (ConfigurationUpdate<Monitor> monitorUpdate : dashboardUpdate.getMonitors()) {
							if (!monitorUpdate.isAffected()) {
								// do not pretend any change in the configuration
								continue;
							}
							if (monitorUpdate.getType() == UpdateType.ADDED) {
								// With MONITOR_ITEM_PREFIX, an added monitor gives a line like "+
								// Monitor: Monitor id: 4, name: ..." because format(Monitor)
								// starts with its own "Monitor id:" label.
								sb.append(ADDED_PREFIX).append(MONITOR_ITEM_PREFIX);
								format(monitorUpdate.getNewItem(), sb);
							} else if (monitorUpdate.getType() == UpdateType.REMOVED) {
								sb.append(REMOVED_PREFIX).append(MONITOR_ITEM_PREFIX);
								format(monitorUpdate.getOldItem(), sb);
							} else {
								sb.append(REMOVED_PREFIX).append(MONITOR_ITEM_PREFIX);
								format(monitorUpdate.getOldItem(), sb);
								sb.append(ADDED_PREFIX).append(MONITOR_ITEM_PREFIX);
								format(monitorUpdate.getNewItem(), sb);
							}
							sb.append("\r\n");
						}
					}
				}
			}
			
			// When the import suppressed changes, a closing note follows a blank line. If actual
			// changes were listed as well, it says some items are hidden; otherwise it says the
			// configuration is equal. Nothing is added when no change was suppressed.
			if (configurationImport.getHasSupressedChanges()) {
				sb.append("\r\n");
				if (configurationImport.getHasActualChanges()) {
					sb.append(Msg.getMsg(IMPORT_LOG_SOME_ITEMS_HIDDEN_KEY));
				} else {
					sb.append(Msg.getMsg(IMPORT_LOG_CONFIGURATION_EQUAL_KEY));
				}
			}
			
			return sb.toString();
		}
		
		private static <T extends IdentitySupport.IdentityTestSupport> boolean hasAffectedUpdates(List<ConfigurationUpdate<T>> configurationUpdates) {
			// Returns true as soon as one update is affected; an empty list gives false, and a
			// null list fails with NullPointerException from stream().
			return configurationUpdates.stream().anyMatch(ConfigurationUpdate::isAffected);
		}
		
		public ConfigurationImportRecordLog getConfigurationImportRecordLog(ConfigurationImportRecord configurationImport) {
			// Builds structured rows instead of text. Each affected update becomes a LogRow of its
			// new item text and previous item text, added to its category's list in the same
			// category order that format uses.
			ConfigurationImportRecordLog configurationImportRecordLog = new ConfigurationImportRecordLog();
			
			// users
			if (!(isEmpty(configurationImport.getUsers()))) {
				for (ConfigurationUpdate<User> userUpdate : configurationImport.getUsers()) {
					if (!userUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					// For users the new item is formatted with no null check, so user updates that
					// reach this point need a new item. The previous text is filled only for
					// UPDATED and is null for every other type.
					String template = getString(userUpdate.getNewItem());
					String previous = (userUpdate.getType() == UpdateType.UPDATED)  ? getString(userUpdate.getOldItem()) : null;
					configurationImportRecordLog.getUsers().add(new LogRow(template, previous));
				}
			}
			
			// user groups
			if (!(isEmpty(configurationImport.getUserGroups()))) {
				for (ConfigurationUpdate<UserGroup> userGroupUpdate : configurationImport.getUserGroups()) {
					if (!userGroupUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					// User groups follow the same rule as users: the new item text always, the
					// previous text only for UPDATED.
					String template = getString(userGroupUpdate.getNewItem());
					String previous = (userGroupUpdate.getType() == UpdateType.UPDATED)  ? getString(userGroupUpdate.getOldItem()) : null;
					configurationImportRecordLog.getUsersGroups().add(new LogRow(template, previous));
				}
			}
			
			// sandboxes
			if (!(isEmpty(configurationImport.getSandboxes()))) {
				for (ConfigurationUpdate<Sandbox> sandboxUpdate : configurationImport.getSandboxes()) {
					if (!sandboxUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					
					// From sandboxes onward both sides are null-checked. An added item gives
					// template text with a null previous, a removed item gives the reverse, and an
					// update gives both.
					String template = sandboxUpdate.getNewItem() != null ? getString(sandboxUpdate.getNewItem()) : null;
					String previous = sandboxUpdate.getOldItem() != null ? getString(sandboxUpdate.getOldItem()) : null;
					configurationImportRecordLog.getSandboxes().add(new LogRow(template, previous));
				}
			}
			
			// library repositories
			if (!(isEmpty(configurationImport.getLibraryRepositories()))) {
				for (ConfigurationUpdate<LibraryRepository> libraryRepoUpdate : configurationImport.getLibraryRepositories()) {
					if (!libraryRepoUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					
					// Library repositories use the same null-checked pairing as sandboxes.
					String template = libraryRepoUpdate.getNewItem() != null ? getString(libraryRepoUpdate.getNewItem()) : null;
					String previous = libraryRepoUpdate.getOldItem() != null ? getString(libraryRepoUpdate.getOldItem()) : null;
					configurationImportRecordLog.getLibraryRepositories().add(new LogRow(template, previous));
				}
			}
			
			// libraries
			if (!(isEmpty(configurationImport.getLibraries()))) {
				for (ConfigurationUpdate<Library> libUpdate : configurationImport.getLibraries()) {
					if (!libUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					
					String template = libUpdate.getNewItem() != null ? getString(libUpdate.getNewItem()) : null;
					String previous = libUpdate.getOldItem() != null ? getString(libUpdate.getOldItem()) : null;
					configurationImportRecordLog.getLibraries().add(new LogRow(template, previous));
				}
			}
			
			// job configs
			if (!(isEmpty(configurationImport.getJobConfigs()))) {
				for (ConfigurationUpdate<JobConfig> jobConfigUpdate : configurationImport.getJobConfigs()) {
					if (!jobConfigUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					
					// Job config rows go to getJobsConfigs using the same null-checked pairing.
					String template = jobConfigUpdate.getNewItem() != null ? getString(jobConfigUpdate.getNewItem()) : null;
					String previous = jobConfigUpdate.getOldItem() != null ? getString(jobConfigUpdate.getOldItem()) : null;
					configurationImportRecordLog.getJobsConfigs().add(new LogRow(template, previous));
				}
			}
			
			// event listeners
			if (!(isEmpty(configurationImport.getEventListeners()))) {
				for (ConfigurationUpdate<AbstractEventListener> eventListenerUpdate : configurationImport.getEventListeners()) {
					if (!eventListenerUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					
					String template = eventListenerUpdate.getNewItem() != null ? getString(eventListenerUpdate.getNewItem()) : null;
					String previous = eventListenerUpdate.getOldItem() != null ? getString(eventListenerUpdate.getOldItem()) : null;
					configurationImportRecordLog.getEventsListeners().add(new LogRow(template, previous));
				}
			}
			
			// schedules
			if (!(isEmpty(configurationImport.getSchedules()))) {
				for (ConfigurationUpdate<Schedule> scheduleUpdate : configurationImport.getSchedules()) {
					if (!scheduleUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					
					String template = scheduleUpdate.getNewItem() != null ? getString(scheduleUpdate.getNewItem()) : null;
					String previous = scheduleUpdate.getOldItem() != null ? getString(scheduleUpdate.getOldItem()) : null;
					configurationImportRecordLog.getSchedulers().add(new LogRow(template, previous));
				}
			}
			
			// data services
			if (!(isEmpty(configurationImport.getDataServices()))) {
				for (ConfigurationUpdate<DataServiceJob> dataServiceUpdate : configurationImport.getDataServices()) {
					if (!dataServiceUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					
					String template = dataServiceUpdate.getNewItem() != null ? getString(dataServiceUpdate.getNewItem()) : null;
					String previous = dataServiceUpdate.getOldItem() != null ? getString(dataServiceUpdate.getOldItem()) : null;
					configurationImportRecordLog.getDataServices().add(new LogRow(template, previous));
				}
			}
			
			// data sets
			if (!(isEmpty(configurationImport.getDataSets()))) {
				for (ConfigurationUpdate<DataSetXml> dataSetUpdate : configurationImport.getDataSets()) {
					if (!dataSetUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					
					String template = dataSetUpdate.getNewItem() != null ? getString(dataSetUpdate.getNewItem()) : null;
					String previous = dataSetUpdate.getOldItem() != null ? getString(dataSetUpdate.getOldItem()) : null;
					configurationImportRecordLog.getDataSets().add(new LogRow(template, previous));
				}
			}
			
			// temp spaces
			if (!(isEmpty(configurationImport.getTempSpaces()))) {
				for (ConfigurationUpdate<ServerTempSpace> tempSpaceUpdate : configurationImport.getTempSpaces()) {
					if (!tempSpaceUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					
					String template = tempSpaceUpdate.getNewItem() != null ? getString(tempSpaceUpdate.getNewItem()) : null;
					String previous = tempSpaceUpdate.getOldItem() != null ? getString(tempSpaceUpdate.getOldItem()) : null;
					configurationImportRecordLog.getTempSpaces().add(new LogRow(template, previous));
				}
			}
			
			// secret managers
			if (!(isEmpty(configurationImport.getSecretManagers()))) {
				for (ConfigurationUpdate<SecretManager> secretManagerUpdate : configurationImport.getSecretManagers()) {
					if (!secretManagerUpdate.isAffected()) {
						// do not pretend any change in the configuration
						continue;
					}
					
					String template = secretManagerUpdate.getNewItem() != null ? getString(secretManagerUpdate.getNewItem()) : null;
					String previous = secretManagerUpdate.getOldItem() != null ? getString(secretManagerUpdate.getOldItem()) : null;
					configurationImportRecordLog.getSecretManagers().add(new LogRow(template, previous));
				}
			}
			
			// dashboards
			if (!(isEmpty(configurationImport.getOperationsDashboards()))) {
				// Dashboard rows and their monitor rows share one list, getDashboards. For each
				// dashboard, its own row comes first when the dashboard itself is affected,
				// followed by its affected monitors.
				for (DashboardUpdate dashboardUpdate : configurationImport.getOperationsDashboards()) {
					if (dashboardUpdate.isAffected()) {
						String template = dashboardUpdate.getNewItem() != null ? getString(dashboardUpdate.getNewItem()) : null;
						String previous = dashboardUpdate.getOldItem() != null ? getString(dashboardUpdate.getOldItem()) : null;
						configurationImportRecordLog.getDashboards().add(new LogRow(template, previous));
					}
					
					// Monitors are visited even when their dashboard is not affected, so a monitor
					// change inside an unchanged dashboard still produces a row.
					for (ConfigurationUpdate<Monitor> monitorUpdate : dashboardUpdate.getMonitors()) {
						if (!monitorUpdate.isAffected()) {
							// do not pretend any change in the configuration
							continue;
						}
						
						String template = monitorUpdate.getNewItem() != null ? getString(monitorUpdate.getNewItem()) : null;
						String previous = monitorUpdate.getOldItem() != null ? getString(monitorUpdate.getOldItem()) : null;
						configurationImportRecordLog.getDashboards().add(new LogRow(template, previous));
					}
				}
			}
			
			return configurationImportRecordLog;
		}
		
		private boolean isEmpty(Collection<?> collection) {
			// null counts as empty, which lets callers skip a category without a separate null
			// check.
			return collection == null ? true : collection.isEmpty();
		}
		
		/**
		 * Each getString wraps the matching format overload in a new StringBuilder. Java picks the
		 * overload from the argument's declared type, so a ServerTempSpace argument always runs
		 * format(ServerTempSpace, StringBuilder).
		 */
		public String getString(ServerTempSpace tempSpace) {
			StringBuilder sb = new StringBuilder();
			format(tempSpace, sb);
			return sb.toString();
		}

		public void format(HealthConfiguration healthConfiguration, StringBuilder sb) {
			// Fields are written in a fixed order. nvl turns a null into empty text, so an unset
			// value shows as "consecutive failure count: ," and never as "null".
			sb.append("id: ").append(healthConfiguration.getId());
			sb.append(", consecutive failure count: ").append(nvl(healthConfiguration.getConsecutiveFailureCount()));
			sb.append(", failure detection strategy: ").append(nvl(healthConfiguration.getFailureDetectionStrategy() ));
			sb.append(", failure ratio interval: ").append(nvl(healthConfiguration.getFailureRatioInterval() ));
			sb.append(", failure ratio interval unit: ").append(nvl(healthConfiguration.getFailureRatioIntervalUnit()));
			sb.append(", failure ratio interval percent: ").append(nvl(healthConfiguration.getFailureRatioPercent()));
			sb.append(", failure status codes: ").append(nvl(healthConfiguration.getFailureStatusCodes()));
			sb.append(", task enabled: ").append(nvl(healthConfiguration.getTaskEnabled()));
			// Only an email task adds anything more, the template's to value; other task types and
			// a null template add nothing.
			if (healthConfiguration.getTask() instanceof TaskSendEmail) {
				TaskSendEmail task = (TaskSendEmail) healthConfiguration.getTask();
				if (task.getEmailTemplate() != null) {
					sb.append(nvl(task.getEmailTemplate().getTo()));
				}
			}
		}

		public void format(ServerTempSpace tempSpace, StringBuilder sb) {
			// The id and disabled flag are appended as returned; node id and path go through nvl.
			sb.append("id: ").append(tempSpace.getId());
			sb.append(", nodeId: ").append(nvl(tempSpace.getNodeId()));
			sb.append(", path: ").append(nvl(tempSpace.getPath()));
			sb.append(", disabled: ").append(tempSpace.isDisabled());
		}

		public String getString(Dashboard dashboard) {
			StringBuilder sb = new StringBuilder();
			format(dashboard, sb);
			return sb.toString();
		}

		public void format(Dashboard dashboard, StringBuilder sb) {
			// The monitor count is the size of the dashboard's monitor list, so getMonitors must
			// not return null here.
			sb.append("Dashboard id: ").append(dashboard.getId());
			sb.append(", name: ").append(dashboard.getName());
			sb.append(", numMonitors: ").append(dashboard.getMonitors().size());
			sb.append(", isDefault: ").append(dashboard.getIsDefault());
		}

		public String getString(Monitor monitor) {
			StringBuilder sb = new StringBuilder();
			format(monitor, sb);
			return sb.toString();
		}

		public void format(Monitor monitor, StringBuilder sb) {
			// A monitor is summarised by counts only: its data service, listener and schedule
			// lists are reduced to their sizes, and each list must be non-null.
			sb.append("Monitor id: ").append(monitor.getId());
			sb.append(", name: ").append(monitor.getName());
			sb.append(", numDataServices: ").append(monitor.getDataServices().size());
			sb.append(", numEventListeners: ").append(monitor.getListeners().size());
			sb.append(", numSchedules: ").append(monitor.getSchedules().size());
		}
		
		public String getString(User user) {
			StringBuilder sb = new StringBuilder();
			format(user, sb);
			return sb.toString();
		}
		
		public void format(User user, StringBuilder builder) {
			// The password and its digest go through mask, which shows five asterisks when a value
			// is set and nothing when it is null or empty. Group codes are appended in their
			// collection's toString form.
			builder.append("id: ").append(user.getId());
			builder.append(", username: ").append(nvl(user.getUsername()));
			builder.append(", name: ").append(nvl(user.getFirstName() ));
			builder.append(", surname: ").append(nvl(user.getLastName() ));
			builder.append(", e-mail: ").append(nvl(user.getEmail()));
			builder.append(", domain: ").append(nvl(user.getDomain()));
			builder.append(", password: ").append(mask(user.getPassword() ));
			builder.append(", passwordA1Digest: ").append(mask(user.getPasswordA1Digest() ));
			builder.append(", groups: ").append(user.getStandardGroupCodes() );
		}
		
		public String getString(UserGroup group) {
			StringBuilder sb = new StringBuilder();
			format(group, sb);
			return sb.toString();
		}
		
		public void format(UserGroup group, StringBuilder stringBuilder) {
			// The group's users start a new indented line after the description and are followed
			// by its assigned permissions, both in their collection toString form.
			stringBuilder.append("id: ").append(group.getId());
			stringBuilder.append(", name: ").append(nvl(group.getName() ));
			stringBuilder.append(", code: ").append(nvl(group.getCode() ));
			stringBuilder.append(", description: ").append(nvl(group.getDescription() ));
			stringBuilder.append("\r\n    ").append(" users: ").append(group.getStandardUsernames() );
			stringBuilder.append(", permissions: ").append(group.getPermissionsAssigned() );
		}

		public String getString(Sandbox sandbox) {
			StringBuilder sb = new StringBuilder();
			format(sandbox, sb);
			return sb.toString();
		}

		public void format(Sandbox sandbox, StringBuilder sb) {
			// The common fields come first. nvl keeps a null code, name, suspended flag or owner
			// from printing as "null".
			sb.append("id: ").append(sandbox.getId());
			sb.append(", code: ").append(nvl(sandbox.getCode() ));
			sb.append(", name: ").append(nvl(sandbox.getName()));
			sb.append(", suspended: ").append(nvl(sandbox.getSuspended() ));
			sb.append(", ownerUsername: ").append(nvl(sandbox.getOwnerUsername() ));
			
			// The distribution type decides the location part. A null type skips that part
			// entirely, but the permissions block at the end is still written.
			if (sandbox.getDistributionType() != null) {
				sb.append(", distributionType: ").append(sandbox.getDistributionType());
				switch (sandbox.getDistributionType()) {
					case local:
						// A local sandbox prints only its first location. An empty location list
						// leaves the "location:" label with nothing after it.
						sb.append("\r\n  location: "); // print location
						List<SandboxLocation> locations = sandbox.getLocations();
						if (!locations.isEmpty()) {
							format(locations.get(0), sb);
						}
						break;
					case partitioned:
						// A partitioned sandbox prints each location on its own indented line, in
						// list order.
						sb.append("\r\n locations:"); // print all locations
						for (SandboxLocation sandboxLocation : sandbox.getLocations()) {
							sb.append("\r\n    ");
							format(sandboxLocation, sb);
						}
						break;
					case shared:
					case library:
					case workspace:
						// Shared, library and workspace sandboxes show a single root path instead
						// of locations, and any other type writes nothing here.
						sb.append(", path: ").append(nvl(sandbox.getRootPath()));
						break;
					default:
						break;
				}
			}
			// Permissions follow whichever distribution branch ran.
			format(sandbox.getPermissions(), sb);
		}


		public void format(List<SandboxPermission> permissions, StringBuilder sb) {
			// A null or empty permission list writes nothing, not even the heading.
			if (permissions != null && !permissions.isEmpty()) {
				sb.append("\r\n  permissions:");
				// The list is sorted as a copy, so the caller's list is left untouched.
				List<SandboxPermission> permissionsList = new ArrayList<>(permissions);
				// Sorting by getPermission makes the output order independent of the source order.
				// Collections.sort is stable, so permissions with the same operation keep their
				// original relative order, and a null operation makes the comparator throw
				// NullPointerException.
				Collections.sort(permissionsList, Comparator.comparing(SandboxPermission::getPermission));
				for (SandboxPermission permission : permissionsList) {
					sb.append("\r\n    ");
					sb.append("description: ").append(nvl(permission.getDescription() ));
					sb.append(", userGroupCode: ").append(nvl(permission.getUserGroupCode() ));
					sb.append(", operation: ").append(permission.getPermission() );
				}
			}
		}
		
		public void format(SandboxLocation sandboxLocation, StringBuilder stringBuilder) {
			// A location prints its code, node id and root path, with empty text for any null.
			stringBuilder.append("code: ").append(nvl(sandboxLocation.getCode() ));
			stringBuilder.append(", nodeId: ").append(nvl(sandboxLocation.getNodeId() ));
			stringBuilder.append(", path: ").append(nvl(sandboxLocation.getRootPath() ));
		}
		
		public String getString(LibraryRepository libRepo) {
			StringBuilder sb = new StringBuilder();
			format(libRepo, sb);
			return sb.toString();
		}

		public void format(LibraryRepository libRepo, StringBuilder sb) {
			sb.append("id: ").append(libRepo.getId());
			// Six repository fields in a fixed order; the remote URL is appended as returned and
			// the rest through nvl.
			sb.append(", remoteURL: ").append(libRepo.getRemoteUrl());
			sb.append(", observerPath: ").append(nvl(libRepo.getObservedFilePath() ));
			sb.append(", username: ").append(nvl(libRepo.getUsername() ));
			sb.append(", tenantID: ").append(nvl(libRepo.getTenantId() ));
			sb.append(", name: ").append(nvl(libRepo.getName() ));
		}

		public String getString(Library library) {
			StringBuilder sb = new StringBuilder();
			format(library, sb);
			return sb.toString();
		}

		public void format(Library library, StringBuilder sb) {
			// Name, owner and suspended flag are appended as returned; library id, label, version
			// and custom description go through nvl.
			sb.append("name: ").append(library.getName());
			sb.append(", libraryId: ").append(nvl(library.getLibraryId() ));
			sb.append(", label: ").append(nvl(library.getLabel() ));
			sb.append(", version: ").append(nvl(library.getVersion() ));
			sb.append(", customDescription: ").append(nvl(library.getCustomDescription()));
			sb.append(", ownerUsername: ").append(library.getOwnerUsername());
			sb.append(", suspended: ").append(library.isSuspended());
			// Library permissions reuse the sandbox permission block, so they come out sorted by
			// operation under the same "permissions:" heading.
			format(library.getPermissions(), sb);
			// Sources and targets each get their own heading only when their list has at least one
			// entry. A null connector holder skips both headings.
			if (library.getDataConnectors() != null) {
				List<DataSource> dataSources = library.getDataConnectors().getSources();
				if (dataSources != null && dataSources.size() > 0) {
					sb.append("\r\ndataSources:").append("\r\n");
					for (DataSource ds : dataSources) {
						formatDataConnector(ds, sb);
					}
				}

				// Targets are listed after sources, one line each, through the same
				// formatDataConnector.
				List<DataTarget> dataTargets = library.getDataConnectors().getTargets();
				if (dataTargets != null && dataTargets.size() > 0) {
					sb.append("\r\ndataTargets:").append("\r\n");
					for (DataTarget dt : dataTargets) {
						formatDataConnector(dt, sb);
					}
				}
			}

			// OAuth2 connections are listed one per line by file path, under a heading written
			// only when at least one exists.
			final Connections connections = library.getConnections();
			if (connections != null && connections.getOAuth2Connections() != null) {

				final List<OAuth2Connection> oAuth2Connections = connections.getOAuth2Connections();
				if (oAuth2Connections != null && oAuth2Connections.size() > 0) {
					sb.append("\r\noAuth2Connections:").append("\r\n");
					for (OAuth2Connection conn : oAuth2Connections) {
						formatConnection(conn, sb);
					}
				}
			}
		}

		private static void formatDataConnector(final DataConnector dc, final StringBuilder sb) {
			// Each connector gets one line: its path, then its read and execute group codes in
			// their collection toString form, ending with CRLF.
			sb.append("path: ").append(dc.getPath());
			sb.append(", readPermissions: ").append(dc.getReadGroupCodes());
			sb.append(", executePermissions: ").append(dc.getExecuteGroupCodes());
			sb.append("\r\n");
		}

		private static void formatConnection(final AbstractConnection conn, final StringBuilder sb) {
			// Only the connection's file path is written, followed by CRLF.
			sb.append("connection file: ").append(conn.getPath());
			sb.append("\r\n");
		}

		public String getString(JobConfig jobConfig) {
			StringBuilder sb = new StringBuilder();
			format(jobConfig, sb);
			return sb.toString();
		}

		public void format(JobConfig jobConfig, StringBuilder sb) {
			// Text fields go through nvl; the additional flag is appended as returned.
			sb.append("sandbox: ").append(nvl(jobConfig.getSandboxCode() ));
			sb.append(", jobFile: ").append(nvl(jobConfig.getJobFile() ));
			sb.append(", propertyKey: ").append(nvl(jobConfig.getPropertyKey() ));
			sb.append(", value: ").append(nvl(jobConfig.getValue() ));
			sb.append(", additional: ").append(jobConfig.isAdditional() );
		}

		public String getString(AbstractEventListener eventListener) {
			StringBuilder sb = new StringBuilder();
			format(eventListener, sb);
			return sb.toString();
		}
		
		public void format(AbstractEventListener eventListener, StringBuilder sb) {
			// The listener body is chosen by event source type, and the object's class must fit
			// that type. A listener whose type is file must be a FileEventListener, or
			// IllegalArgumentException is thrown. graph and jobflow share the job listener block.
			// A type not handled here writes no body, not even the common fields, yet the task and
			// health blocks below still appear. A null source type makes the switch throw
			// NullPointerException.
			switch (eventListener.getEventSourceType()) {
				case file:
					if (!(eventListener instanceof FileEventListener)) {
						throw new IllegalArgumentException("Illegal class "+eventListener.getClass()+" for listener "+eventListener);
					}
					format((FileEventListener)eventListener, sb);
					break;
				case graph:
				case jobflow:
					if (!(eventListener instanceof AbstractJobEventListener)) {
						throw new IllegalArgumentException("Illegal class "+eventListener.getClass()+" for listener "+eventListener);
					}
					format((AbstractJobEventListener)eventListener, sb);
					break;
				case groovy:
					if (!(eventListener instanceof GroovyEventListener)) {
						throw new IllegalArgumentException("Illegal class "+eventListener.getClass()+" for listener "+eventListener);
					}
					format((GroovyEventListener)eventListener, sb);
					break;
				case jms:
					if (!(eventListener instanceof JmsEventListener)) {
						throw new IllegalArgumentException("Illegal class "+eventListener.getClass()+" for listener "+eventListener);
					}
					format((JmsEventListener)eventListener, sb);
					break;
				case kafka:
					if (!(eventListener instanceof KafkaEventListener)) {
						throw new IllegalArgumentException("Illegal class "+eventListener.getClass()+" for listener "+eventListener);
					}
					format((KafkaEventListener)eventListener, sb);
					break;
				case task:
					if (!(eventListener instanceof TaskEventListener)) {
						throw new IllegalArgumentException("Illegal class "+eventListener.getClass()+" for listener "+eventListener);
					}
					format((TaskEventListener)eventListener, sb);
					break;
				default:
					break;
			}

			// The task and the health configuration each follow on a new line, whichever branch
			// ran above.
			if (eventListener.getTask() != null) {
				sb.append("\r\n Event task: ");
				format(eventListener.getTask(), sb);
			}

			if (eventListener.getHealthConfiguration() != null) {
				sb.append("\r\n Health Configuration: ");
				format(eventListener.getHealthConfiguration(), sb);
			}
		}
		
		public void baseFormat(AbstractEventListener eventListener, StringBuilder sb) {
			// Each listener body starts with the source type as a bracketed tag, then repeats it
			// as eventSource, giving "[<type>] id: <id>, eventSource: <type>, name: ...".
			sb.append("[").append(eventListener.getEventSourceType() ).append("] ");
			sb.append("id: ").append(eventListener.getId());
			sb.append(", eventSource: ").append(eventListener.getEventSourceType() );
			sb.append(", name: ").append(eventListener.getName() );
			sb.append(", ownerUsername: ").append(nvl(eventListener.getOwnerUsername() ));
			sb.append(", enabled: ").append(eventListener.isEnabled() );
			sb.append(", alert level: ").append(eventListener.getAlertLevel() );
		}
		
		public void format(FileEventListener listener, StringBuilder sb) {
			baseFormat(listener, sb);
			// A file listener adds node ids, the observed path and the filename pattern, then its
			// match, check and grouping settings as returned.
			sb.append(", nodeIds: ").append(nvl(listener.getNodeIds() ));
			sb.append(", observerPath: ").append(nvl(listener.getObservedFilePath() ));
			sb.append(", filenamePattern: ").append(nvl(listener.getObservedFileNamePattern() ));
			sb.append(", matchType: ").append(listener.getMatchType() );
			sb.append(", checkType: ").append(listener.getCheckType() );
			sb.append(", checkInterval: ").append(listener.getCheckInterval() );
			sb.append(", changeCheck: ").append(listener.getChangeCheckEnabled() );
			sb.append(", ignoreEmptyFiles: ").append(listener.getIgnoreEmptyFiles() );
			sb.append(", groupingEvents: ").append(listener.getGroupingEvents() );
		}
		
		public void format(AbstractJobEventListener listener, StringBuilder sb) {
			baseFormat(listener, sb);
			// Graph and jobflow listeners add sandbox, job file, job event type and timeout.
			sb.append(", sandbox: ").append(nvl(listener.getSandboxCode() ));
			sb.append(", jobFile: ").append(nvl(listener.getJobFile() ));
			sb.append(", event: ").append(listener.getJobEventType() );
			sb.append(", timeout: ").append(listener.getTimeout() );
		}

		public void format(GroovyEventListener listener, StringBuilder sb) {
			baseFormat(listener, sb);
			sb.append(", nodeIds: ").append(nvl(listener.getNodeIds() ));
			// The Groovy source is included in full, so long scripts make long report entries.
			sb.append(", groovyCode: ").append(nvl(listener.getGroovyCode() ));
		}
		
		public void format(JmsEventListener listener, StringBuilder sb) {
			baseFormat(listener, sb);
			sb.append(", nodeIds: ").append(nvl(listener.getNodeIds() ));
			// JMS settings, with the destination on a new indented line; the password is masked
			// and every other value goes through nvl.
			sb.append(", jndiConnectionFactory: ").append(nvl(listener.getConnectionFactoryJndi() ));
			sb.append(", initialContextFactoryClass: ").append(nvl(listener.getInitialCtxFactoryClass() ));
			sb.append("\r\n    ").append(" jndiDestination: ").append(nvl(listener.getDestinationJndi() ));
			sb.append(", mesageSelector: ").append(nvl(listener.getMessageSelector() ));
			sb.append(", username: ").append(nvl(listener.getUsername() ));
			sb.append(", password: ").append(mask(listener.getPassword() ));
			sb.append(", durableSubscriber: ").append(nvl(listener.isDurableSubscriber() ));
			sb.append(", durableSubscriberName: ").append(nvl(listener.getDurableSubscriberName() ));
			sb.append(", url: ").append(nvl(listener.getUrl()));
		}
		
		public void format(KafkaEventListener listener, StringBuilder sb) {
			baseFormat(listener, sb);
			sb.append(", nodeIds: ").append(nvl(listener.getNodeIds() ));
			sb.append(", sandbox: ").append(nvl(listener.getSandboxCode() ));
			sb.append(", connectionFile: ").append(nvl(listener.getConnectionFile() ));
			// connectionId and parametersFile are written only when non-empty, because
			// StringUtils.isEmpty is true for both null and "".
			if (!StringUtils.isEmpty(listener.getConnectionId())) {
				sb.append(", connectionId: ").append(nvl(listener.getConnectionId() ));
			}
			if (!StringUtils.isEmpty(listener.getParametersFile())) {
				sb.append(", parametersFile: ").append(nvl(listener.getParametersFile() ));
			}
			// Topic settings begin a new indented line.
			sb.append("\r\n    ").append(", topicNames: ").append(nvl(listener.getTopicNames() ));
			sb.append(", topicRegexp: ").append(nvl(listener.getTopicRegexp() ));
			sb.append(", groupName: ").append(nvl(listener.getGroupName() ));
		}
		
		
		public void format(TaskEventListener listener, StringBuilder sb) {
			baseFormat(listener, sb);
			// A listener with no event trigger gets an empty description.
			sb.append(", eventSourceDescription: ").append(nvl(listener.getEventTrigger() != null ? listener.getEventTrigger().getDescription() : ""));
		}

		public String getString(Schedule schedule) {
			StringBuilder sb = new StringBuilder();
			format(schedule, sb);
			return sb.toString();
		}
		
		public void format(Schedule schedule, StringBuilder sb) {
			// Start and end times go through formatDate, so a missing time shows as empty. The
			// interval, cron and misfire settings follow on a new indented line, appended as
			// returned.
			sb.append("id: ").append(schedule.getId());
			sb.append(", ownerUsername: ").append(nvl(schedule.getOwnerUsername() ));
			sb.append(", description: ").append(nvl(schedule.getDescription() ));
			sb.append(", enabled: ").append(schedule.isEnabled() );
			sb.append(", onetime: ").append(schedule.isOnetime() );
			sb.append(", startTime: ").append(formatDate(schedule.getStartTime()) );
			sb.append(", endTime: ").append(formatDate(schedule.getEndTime()));
			sb.append(", ");
			sb.append("\r\n    ");
			sb.append(", intervalPeriodicity: ").append(schedule.isIntervalPeriodicity() );
			sb.append(", interval: ").append(schedule.getInterval() );
			sb.append(", cronExpression: ").append(schedule.getCronExpression() );
			sb.append(", fireMisfired: ").append(schedule.isFireMisfired() );
			sb.append(", alert level: ").append(schedule.getAlertLevel() );
			
			// The task and health configuration blocks use the same layout as for event listeners.
			if (schedule.getTask() != null) {
				sb.append("\r\n Schedule task: ");
				format(schedule.getTask(), sb);
			}
			
			if (schedule.getHealthConfiguration() != null) {
				sb.append("\r\n Health Configuration: ");
				format(schedule.getHealthConfiguration(), sb);
			}
		}

		public String getString(SecretManager secretManager) {
			StringBuilder sb = new StringBuilder();
			format(secretManager, sb);
			return sb.toString();
		}
		
		public void format(SecretManager secretManager, StringBuilder sb) {
			// Provider and authentication type are appended as returned; name and owner go through
			// nvl.
			sb.append("id: ").append(secretManager.getId());
			sb.append(", name: ").append(nvl(secretManager.getName() ));
			sb.append(", ownerUsername: ").append(nvl(secretManager.getOwnerUsername() ));
			sb.append(", provider: ").append(secretManager.getProvider() );
			sb.append(", authentication type: ").append(secretManager.getAuthenticationType() );
			// Group codes are sorted with String.compareTo and joined with ", ", so codes ops and
			// admin print as "admin, ops". Every permission needs a user group with a non-null
			// code, or the comparator throws NullPointerException. The index check writes the
			// separator after every code but the last.
			if (secretManager.getPermissions() != null) {
				sb.append("\r\n Groups: ");
				List<SecretManagerPermission> permissions = new ArrayList<>(secretManager.getPermissions());
				List<SecretManagerPermission> sorted = permissions.stream().sorted((p1, p2) -> p1.getUserGroup().getCode().compareTo(p2.getUserGroup().getCode())).collect(Collectors.toList());
				for (int i = 0; i < sorted.size(); i++) {
					sb.append(nvl(sorted.get(i).getUserGroup().getCode()));
					if (i != sorted.size() - 1) {
						sb.append(", ");
					}
				}
			}
			// Properties are sorted by key with String.compareTo and printed one per line, so keys
			// must be non-null for the sort.
			if (secretManager.getProperties() != null) {
				sb.append("\r\n Properties: ");
				List<SecretManagerProperty> properties = new ArrayList<>(secretManager.getProperties());
				List<SecretManagerProperty> sorted = properties.stream().sorted((p1, p2) -> p1.getKey().compareTo(p2.getKey())).collect(Collectors.toList());
				for (SecretManagerProperty secretManagerProperty : sorted) {
					sb.append("\r\n");
					formatSecretManagerProperty(secretManagerProperty, sb);
				}
			}
		}
		
		private void formatSecretManagerProperty(SecretManagerProperty secretManagerProperty, StringBuilder sb) {
			// Keys are shown and values always masked: a set value shows five asterisks and an
			// unset one shows nothing.
			sb.append("key: ").append(nvl(secretManagerProperty.getKey() ));
			sb.append(", value: ").append(mask(secretManagerProperty.getValue() ));
		}

		public String getString(DataServiceJob dataServiceJob) {
			StringBuilder sb = new StringBuilder();
			format(dataServiceJob, sb);
			return sb.toString();
		}
		
		public void format(DataServiceJob dataServiceJob, StringBuilder sb) {
			// Text fields go through nvl; the flags and alert level are appended as returned.
			sb.append("id: ").append(dataServiceJob.getId());
			sb.append(", sandbox: ").append(nvl(dataServiceJob.getSandboxCode() ));
			sb.append(", jobFile: ").append(nvl(dataServiceJob.getJobFile() ));
			sb.append(", ownerUsername: ").append(nvl(dataServiceJob.getOwnerUsername() ));
			sb.append(", enabled: ").append(dataServiceJob.isEnabled() );
			sb.append(", dataAppEnabled: ").append(dataServiceJob.isDataAppEnabled() );
			sb.append(", publicAccess: ").append(dataServiceJob.isPublicAccess() );
			sb.append(", alert level: ").append(dataServiceJob.getAlertLevel() );
			sb.append(", saveRunRecord: ").append(dataServiceJob.isSaveRunRecord() );
			sb.append(", sslConfigName: ").append(nvl(dataServiceJob.getSslConfigName() ));
			
			// The health configuration goes on a line of its own when present.
			if (dataServiceJob.getHealthConfiguration() != null) {
				sb.append("\r\n Health Configuration: ");
				format(dataServiceJob.getHealthConfiguration(), sb);
			}
		}

		public String getString(DataSetXml dataSetXml) {
			StringBuilder sb = new StringBuilder();
			format(dataSetXml, sb);
			return sb.toString();
		}
		
		public void format(DataSetXml dataSet, StringBuilder sb) {
			// The data set writes its own log text into the shared builder.
			dataSet.formatForLog(sb);
		}
		
		public void format(Task task, StringBuilder sb) {
			// Dispatches on task type and casts to the matching class; a task whose object does
			// not match its type fails the cast with ClassCastException. execute_graph,
			// execute_jobflow and health_check share the TaskExecute block, and any other type
			// writes nothing.
			switch (task.getTaskType()) {
				case archivator:
					format((TaskArchivator)task, sb);
					break;
				case email:
					format((TaskSendEmail)task, sb);
					break;
				case groovy:
					format((TaskExecuteGroovyCode)task, sb);
					break;
				case kill_job:
					format((TaskKillJob)task, sb);
					break;
				case shell_command:
					format((TaskExecuteShellCommand)task, sb);
					break;
				case execute_graph:
				case execute_jobflow:
				case health_check:
					format((TaskExecute)task, sb);
					break;
				case jms_message:
					format((TaskSendJmsMessage)task, sb);
					break;
				default:
					// unsupported type -> do nothing
					break;
			}
		}

		public void format(TaskSendJmsMessage task, StringBuilder sb) {
			// A JMS task shows its connection settings with the password masked, then the message
			// template's name and text on a new line when a template is set.
			baseFormat(task, sb);
			sb.append(", jndiConnectionFactory: ").append(nvl(task.getConnectionFactoryJndi() ));
			sb.append(", initialContextFactoryClass: ").append(nvl(task.getInitialCtxFactoryClass() ));
			sb.append(", jndiDestination: ").append(nvl(task.getDestinationJndi() ));
			sb.append(", username: ").append(nvl(task.getUsername() ));
			sb.append(", password: ").append(mask(task.getPassword() ));
			sb.append(", url: ").append(nvl(task.getUrl())); 

			if (task.getJmsMessageTemplate() != null) {
				sb.append("\r\n  jmsMsgTemplateName: ");
				sb.append(" name: ").append(nvl(task.getJmsMessageTemplate().getName() ));
				sb.append(", textContent: ").append(nvl(task.getJmsMessageTemplate().getTextContent() ));
			}
		}

		public void format(TaskExecute task, StringBuilder sb) {
			// An execute task shows the sandbox, job file, properties and save-run-record setting,
			// each through nvl.
			baseFormat(task, sb);
			sb.append(", sandbox: ").append(nvl(task.getSandboxCode() ));
			sb.append(", jobFile: ").append(nvl(task.getJobFile() ));
			sb.append(", properties: ").append(nvl(task.getProperties() ));
			sb.append(", saveRunRecord: ").append(nvl(task.getSaveRunRecord() ));
		}
		
		public void format(TaskExecuteShellCommand task, StringBuilder sb) {
			// A shell command task shows the working directory and command line through nvl, with
			// the timeout as returned.
			baseFormat(task, sb);
			sb.append(", workingDirectory: ").append(nvl(task.getWorkingDirectory() ));
			sb.append(", commandLine: ").append(nvl(task.getCommandLine() ));
			sb.append(", timeout: ").append(task.getTimeout() );
		}

		public void format(TaskKillJob task, StringBuilder sb) {
			// A kill-job task names the target sandbox and job file and whether the event source
			// is killed as well.
			baseFormat(task, sb);
			sb.append(", sandbox: ").append(nvl(task.getSandboxCode() ));
			sb.append(", jobFile: ").append(nvl(task.getJobFile() ));
			sb.append(", killEventSource: ").append(task.isKillEventSource() );
		}

		public void format(TaskExecuteGroovyCode task, StringBuilder sb) {
			// A Groovy task shows both its inline source and its file path and encoding, whichever
			// of them are set.
			baseFormat(task, sb);
			sb.append(", description: ").append(nvl(task.getCodeDescription() ));
			sb.append(", sourceCode: ").append(nvl(task.getSourceCode() ));
			sb.append(", sandbox: ").append(nvl(task.getSandbox() ));
			sb.append(", filePath: ").append(nvl(task.getFilePath() ));
			sb.append(", fileEncoding: ").append(nvl(task.getFileEncoding() ));
		}

		public void format(TaskSendEmail task, StringBuilder sb) {
			// An email task prints its template in full, with the text and HTML bodies each on
			// their own indented line.
			baseFormat(task, sb);
			sb.append(", addJobLog: ").append(task.isAddGraphLog());

			if (task.getEmailTemplate() != null) {
				sb.append("\r\n  emailTemplate: ");
				sb.append(" name: ").append(nvl(task.getEmailTemplate().getName() ));
				sb.append(", sender: ").append(nvl(task.getEmailTemplate().getSender()));
				sb.append(", to: ").append(nvl(task.getEmailTemplate().getTo() ));
				sb.append(", cc: ").append(nvl(task.getEmailTemplate().getCc() ));
				sb.append(", bcc: ").append(nvl(task.getEmailTemplate().getBcc() ));
				sb.append(", subject ").append(nvl(task.getEmailTemplate().getSubject() ));
				sb.append("\r\n    textContent: ").append(nvl(task.getEmailTemplate().getTextContent()));
				sb.append("\r\n    htmlContent: ").append(nvl(task.getEmailTemplate().getHtmlContent()));
			}
		}

		public void format(TaskArchivator task, StringBuilder sb) {
			// An archivator task shows its archive settings, with the task-log and temp-file
			// options starting a new indented line.
			baseFormat(task, sb);
			sb.append(", archiveType: ").append(nvl(task.getArchiveType() ));
			sb.append(", outputPath: ").append(nvl(task.getOutputPath() ));
			sb.append(", archiveOlderThan: ").append(nvl(task.getArchiveOlderThen() ));
			sb.append(", includeRunRecords: ").append(nvl(task.isIncludeRunRecords() ));
			sb.append(", includedRunRecordStatus: ").append(nvl(task.getRunRecordStatus() ));
			sb.append("\r\n    includeTaskLogs: ").append(nvl(task.isIncludeTaskLogs() ));
			sb.append(", taskTypeToArchive: ").append(nvl(task.getTaskTypeToArchive() ));
			sb.append(", includeTempFiles: ").append(nvl(task.isIncludeTempFiles() ));
			sb.append(", tempFilesRunRecordStatus: ").append(nvl(task.getTempFilesRunRecordStatus() ));
			sb.append(", properties: ").append(nvl(task.getProperties() ));
		}
		
		public void baseFormat(Task task, StringBuilder sb) {
			// The common header shared by every task block has the form "[<task type>] id: <id>,
			// nodeId: <node ids>".
			sb.append("[").append(task.getTaskType() ).append("] ");
			sb.append("id: ").append(task.getId());
			sb.append(", nodeId: ").append(nvl(task.getNodeIds() ));
		}

		private String nvl(Object value) {
			// null becomes "" so these reports never show the word null for values passed through
			// here; any other value uses its toString.
			return value == null ? "" : value.toString();
		}

		private String mask(Object value) {
			// Anything whose text is empty, null included, gives ""; every other value becomes
			// exactly five asterisks, whatever its length.
			return nvl(value).isEmpty() ? "" : "*****";
		}
		
		private String formatDate(Date date) {
			// A null date gives "" instead of a formatted time.
			return date != null ? dateFormat.format(date) : "";
		}
	}
}
