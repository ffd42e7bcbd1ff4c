/*
 * Imports a server configuration XML file sent as a multipart upload and reports the outcome.
 * handleUpload reads the form fields dryRun, newOnly, override, include and verbose. It parses the
 * xmlFile item with the ServerConfigurationReader fetched in the constructor, builds
 * ConfigurationImportOptions from the fields and passes both to
 * serverFacade.applyServerConfiguration. With verbose FULL, writeRecord writes the import record
 * as XML, translating its messages through MessageResolverAdapter in the request locale; otherwise
 * a one-line success or failure message is returned. Any exception is logged and answered with
 * 500.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.config.ServerConfigurationReader;
import com.tordarel.server.facade.api.TextMessageResolver;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.util.JAXBContextProvider;
import org.springframework.web.context.WebApplicationContext;

public class ImportServerConfigOperation extends AbstractOperation {
	
	private static final Logger logger = Logger.getLogger(ImportServerConfigOperation.class);
	
	public static final String dryRunParam = "dryRun";
	public static final String xmlFileParam = "xmlFile";
	public static final String includeParam = "include";
	public static final String newOnlyParam = "newOnly";
	public static final String overrideParam = "override";
	public static final String verboseParam = "verbose";
	
	private static final String importSuccessKey = "operation.import_server_configuration.response.import_successful";
	private static final String importFailedKey = "operation.import_server_configuration.response.import_failed";
	private static final String importErrorKey = "operation.import_server_configuration.error";
	
	//groups of objects
	private static final String allValue = "all";
	private static final String usersValue = "users";
	private static final String userGroupsValue = "userGroups";	
	private static final String sandboxesValue = "sandboxes";
	private static final String jobConfigsValue = "jobConfigs";
	private static final String schedulesValue = "schedules";
	private static final String eventListenersValue = "eventListeners";
	private static final String dataServicesValue = "dataServices";
	private static final String tempSpacesValue = "tempSpaces";
	private static final String secretManagersValue = "secretManagers";
	private static final String operationsDashboardsValue = "operationsDashboards";
	
	private ServerConfigurationReader configReader;
	
	public ImportServerConfigOperation(WebApplicationContext appContext) {
		super(appContext);
		
		// dryRun is required and defaults to true, so an import is a dry run unless the form sends
		// dryRun=false.
		this.paramDefinitions = new OperationParameter[] {
				new OperationParameter(dryRunParam, true, Boolean.TRUE.toString(), "operation.import_server_config.param.dry_run.desc"),
				new OperationParameter(newOnlyParam, false, Boolean.FALSE.toString(), "operation.import_server_config.param.new_only.desc"),
				new OperationParameter(overrideParam, false, Boolean.FALSE.toString(), "operation.import_server_config.param.override.desc"),
				new OperationParameter(includeParam, false, null, "operation.import_server_config.param.include.desc"),
				new OperationParameter(verboseParam, false, DEFAULT_VERBOSE, "operation.resume.param.verbose.desc"),						
				new OperationParameter(xmlFileParam, true, null, "operation.import_server_config.param.xmlFile.desc") };
		this.configReader = (ServerConfigurationReader)appContext.getBean("serverConfigReader");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> uploadedFiles, String sessionId) throws Exception { }

	@SuppressWarnings("unchecked")
	@Override
	public void handleUpload(List<FileItem> uploadedFileItems, HttpServletRequest request, HttpServletResponse response, String sessionId) throws Exception {
		try {
			// get verbose
			Verbose verbose = Verbose.valueOf(getFormFieldValue(uploadedFileItems, verboseParam, DEFAULT_VERBOSE));
			
			// The defaults match the parameter definitions: a dry run, with neither newOnly nor
			// override.
			Boolean dryRun = getBooleanFormField(uploadedFileItems, dryRunParam, true);
			Boolean newOnly = getBooleanFormField(uploadedFileItems, newOnlyParam, false);
			Boolean override = getBooleanFormField(uploadedFileItems, overrideParam, false);
			
			//get config file
			FileItem configFile = getFileItem(uploadedFileItems, xmlFileParam);
			
			//read server configuration XML file from submitted stream
			InputStream configStream = null;
			List<com.tordarel.server.worker.commons.facade.api.Message> warnings = null;
			CloverServerConfiguration serverConfig;
			try {
				warnings = new ArrayList<>();
				configStream = configFile.getInputStream();
				serverConfig = configReader.readConfiguration(configStream, warnings);
			} finally {
				// The finally block closes the stream and deletes the uploaded item even when
				// parsing throws, so the item's storage is released on every path.
				IOUtils.closeQuietly(configStream);
				configFile.delete();
			}
			
			//set import config
			ConfigurationImportOptions importConfig = new ConfigurationImportOptions();
			importConfig.setDryRun(dryRun);
			importConfig.setNewOnly(newOnly);
			importConfig.setOverrideConfiguration(override);
			
			//handle submitted list of elements to import
			List<String> includeValues = getFormFieldValues(uploadedFileItems, includeParam);
			// Example: include=users plus include=sandboxes sets only those two flags, while
			// include=all or no include field selects every group. Unrecognised values are
			// ignored.
			if (includeValues.isEmpty() || includeValues.contains(allValue)) {
				importConfig.setImportAll(true);
				importConfig.selectAll();
			} else {
				importConfig.setImportEventListeners(includeValues.contains(eventListenersValue));
				importConfig.setImportJobConfigs(includeValues.contains(jobConfigsValue));
				importConfig.setImportDataServices(includeValues.contains(dataServicesValue));
				importConfig.setImportOperationsDashboards(includeValues.contains(operationsDashboardsValue));
				importConfig.setImportSandboxes(includeValues.contains(sandboxesValue));
				importConfig.setImportSchedules(includeValues.contains(schedulesValue));
				importConfig.setImportTempSpaces(includeValues.contains(tempSpacesValue));
				importConfig.setImportSecretManagers(includeValues.contains(secretManagersValue));
				importConfig.setImportUserGroups(includeValues.contains(userGroupsValue));
				importConfig.setImportUsers(includeValues.contains(usersValue));
			}
			
			//perform import
		    Response<ConfigurationImportRecord> importResponse = serverFacade.applyServerConfiguration(sessionId, serverConfig, importConfig);
		    
		    //add the response messages to the import record
		    if (importResponse.getBean() == null) {
		    	// An empty record is supplied when the facade returns none, so the messages below
		    	// have a place to go and getBean() is non-null in the response step.
		    	importResponse.setBean(new ConfigurationImportRecord());
		    }
		    // The facade response's messages are attached to the record, so the FULL XML output
		    // carries them too.
		    importResponse.getBean().addImportMessages(importResponse, null);
		    
		    //create response
			if (verbose == Verbose.FULL) {
				// Encoding and content type are set before writeRecord obtains the output stream.
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/xml");
				writeRecord(importResponse.getBean(), request.getLocale(), response);				
			} else {
				if (importResponse.getBean().getImportResult() == Response.ResponseType.ok) {	
					SimpleHttpServlet.createResponse(response, messageSource.getMessage(importSuccessKey, null, request.getLocale()));
				} else {
					SimpleHttpServlet.createResponse(response, messageSource.getMessage(importFailedKey, null, request.getLocale()));
				}				
			}
		} catch (Exception e) {
			logger.error("servlet", e);
			// Verbosity is read again because the value from the try block is out of scope here.
			Verbose verbose = Verbose.valueOf(getFormFieldValue(uploadedFileItems, verboseParam, DEFAULT_VERBOSE));
			SimpleHttpServlet.createErrorResponse(500, request, response, 
					formatError(messageSource.getMessage(importErrorKey, new Object[0], request.getLocale()), e, verbose));
		}
	}
	
	private void writeRecord(ConfigurationImportRecord record, Locale locale, HttpServletResponse response) throws Exception {
		// The context is requested from JAXBContextProvider for the record class alone.
		JAXBContext jaxbCtx = JAXBContextProvider.getInstance().getContext(new Class[]{ConfigurationImportRecord.class});
		Marshaller jaxbMarshaller = jaxbCtx.createMarshaller();
		jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		// The adapter renders record messages as text in the given locale, resolving their codes
		// through this operation's messageSource.
		jaxbMarshaller.setAdapter(new ConfigurationImportRecord.MessageAdapter(new MessageResolverAdapter(), locale)); 		
		OutputStream outStream = response.getOutputStream();
		jaxbMarshaller.marshal(record, outStream);
		// Flushing first lets a write failure surface as an exception, since closeQuietly would
		// swallow it.
		outStream.flush();	
		IOUtils.closeQuietly(outStream);
	}
	
	@Override
	public String getName() {
		return importConfigName;
	}

	@Override
	public String getDescriptionKey() {
		return "operation.import_server_config.desc";
	}
	
	public static final String importConfigName = "import_server_config";
	
	/**
	 * Bridges TextMessageResolver to the enclosing operation's messageSource; as an inner class it
	 * reads that field from the outer instance.
	 */
	private class MessageResolverAdapter implements TextMessageResolver {

		@Override
		public String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
			return messageSource.getMessage(code, args, defaultMessage, locale);
		}

		@Override
		public String getMessage(String code, Object[] args, Locale locale) {
			return messageSource.getMessage(code, args, locale);
		}
		
	}

}
