package com.tordarel.server.config;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.ContainerInfoProvider;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.PasswordEncryptAdapter;
import com.tordarel.server.persistent.jaxb.SecretManagerPasswordAdapter;
import com.tordarel.server.security.SecureParamEncryptorManager;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.persistent.jaxb.XmlDeserializationException;
import com.sun.xml.bind.api.AccessorException;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.helpers.DefaultValidationEventHandler;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.digester.substitution.VariableAttributes;
import org.apache.commons.digester.substitution.VariableExpander;
import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookupFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.util.JAXBContextProvider;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reader for server configuration in clover-server-config.xml (Spring bean).
 */
public class ServerConfigurationReader implements ServletContextAware {
	
	private static final Logger logger = LogManager.getLogger(ServerConfigurationReader.class);
	/**
	 * matches() must cover the whole message, so this accepts any validation message that contains
	 * a quoted name starting with 'launch_' followed by lower-case letters or underscores.
	 */
	private static final Pattern launchPattern = Pattern.compile(".*'launch_[a-z_]*'.*");
	public static final String readerBeanName = "serverConfigReader";
	
	private static final String errorMessageKey = "MSG_ERROR_IN_XML_CONFIGURATION";
	
	private ServletContext servletContext;
	
	/**
	 * Reads server configuration from XML. Fills read messages in passed {@code messages} parameter.
	 * 
	 * @param inputStream {@link InputStream} with config XML
	 * @param messages List of messages where warnings and errors about the config file will be stored
	 * @return fresh instance of {@link CloverServerConfiguration} from XML
	 * @throws JAXBException if binding XML to classes fails
	 * @throws SAXException if the XML file fails to validate with XSD
	 * @throws MalformedURLException if the XSD resource path is malformed
	 */
	public CloverServerConfiguration readConfiguration(InputStream inputStream, final List<Message> messages) throws JAXBException, SAXException, MalformedURLException { 
		// Uses the context injected through setServletContext. It has to be set before this call,
		// because the static overload loads the XSD and the Spring context from it.
		return readConfiguration(inputStream, messages, servletContext);
	}

	/**
	 * Reads server configuration from XML. Fills read messages in passed {@code messages} parameter.
	 * 
	 * @param inputStream {@link InputStream} with config XML
	 * @param messages List of messages where warnings and errors about the config file will be stored
	 * @param servletContext used to look up {@link SecureParamEncryptorManager} for decrypting encrypted settings
	 *        in the config file and used to resolve XSD file path
	 * @return fresh instance of {@link CloverServerConfiguration} from XML
	 * @throws JAXBException if binding XML to classes fails
	 * @throws SAXException if the XML file fails to validate with XSD
	 * @throws MalformedURLException if the XSD resource path is malformed
	 */
	public static CloverServerConfiguration readConfiguration(InputStream inputStream, final List<Message> messages, ServletContext servletContext) throws JAXBException, SAXException, MalformedURLException {
		// No resolution map is passed here.
		return readConfiguration(inputStream, messages, servletContext, null);
	}
	
	/**
	 * Reads server configuration from XML. Fills read messages in passed {@code messages} parameter.
	 * 
	 * @param inputStream {@link InputStream} with config XML
	 * @param messages List of messages where warnings and errors about the config file will be stored
	 * @param servletContext used to look up {@link SecureParamEncryptorManager} for decrypting encrypted settings
	 *        in the config file and used to resolve XSD file path
	 * @param resolutionContext values substituted for ${...} variables in the config XML
	 * @return fresh instance of {@link CloverServerConfiguration} from XML
	 * @throws JAXBException if binding XML to classes fails
	 * @throws SAXException if the XML file fails to validate with XSD
	 * @throws MalformedURLException if the XSD resource path is malformed
	 */
	public static CloverServerConfiguration readConfiguration(InputStream inputStream, final List<Message> messages, ServletContext servletContext, Map<String, String> resolutionContext) throws JAXBException, SAXException, MalformedURLException {
		JAXBContext context = JAXBContextProvider.getInstance().getContext(CloverServerConfiguration.class);
		SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema = schemaFactory.newSchema(servletContext.getResource("/schemas/clover-server-config.xsd"));
		
		Unmarshaller unmarshaller = context.createUnmarshaller();
		unmarshaller.setSchema(schema);
		// Returning true lets unmarshalling continue. Returning false stops it, and unmarshal()
		// throws. The error message is added to the list before returning false, so the caller can
		// still report it.
		unmarshaller.setEventHandler(new ValidationEventHandler() {
			private ValidationEventHandler defaultEventHandler = new DefaultValidationEventHandler();
			
			@Override
			public boolean handleEvent(ValidationEvent event) {
				// "aunchServices" matches both "launchServices" and "LaunchServices".
				if (event.getMessage().contains("aunchServices") || launchPattern.matcher(event.getMessage()).matches()) {
					// Deprecated launch services elements are only logged as a warning and considered as passed validation.
					logger.warn("Import contains unexpected element", event.getLinkedException());
					return true;
				}
				
				// Checked before severity, so a Clover deserialization error stops unmarshalling
				// whatever severity it is reported with.
				if (event.getLinkedException() != null && ExceptionUtils.isCausedBy(event.getLinkedException(), XmlDeserializationException.class)) {
					// Error was reported by Clover with readable message
					messages.add(createErrorMessage(event));
					return false;
				}
				if (event.getSeverity() == ValidationEvent.ERROR || event.getSeverity() == ValidationEvent.FATAL_ERROR) {
					// The master-password check comes first so that failure gets its own message
					// before the more general CloverServerException check below.
					if (event.getLinkedException() instanceof AccessorException) {
						// Server config cannot be decrypted - reported by AccessorException with our CloverServerException as cause
						if (ExceptionUtils.isCausedBy(event.getLinkedException(), CloverServerException.class, true, ".*Master password.*")) {
							messages.add(createErrorMessage(event));
							return false;
						}
						
						// Error was reported by Clover with readable message
						if (ExceptionUtils.isCausedBy(ExceptionUtils.getCause(event.getLinkedException()), CloverServerException.class)) {
							messages.add(createErrorMessage(event));
							return false;
						}
						
						// Other accessor errors are tolerated
						return true;
					} else {
						messages.add(createErrorMessage(event));
						return false;
					}
				}

				// Only events below ERROR reach this point, so the default handler decides how
				// warnings are treated.
				return defaultEventHandler.handleEvent(event);
			}
			
			// Parameters are line, column, then text when a locator exists, and only the text
			// otherwise. The message for errorMessageKey must allow for both.
			private Message createErrorMessage(ValidationEvent event) {
				Message message = Message.createKeyMsg(Response.MessageType.error, errorMessageKey, event.getLinkedException());
				if (event.getLocator() != null) { // Line/col numbers may be not present when XSD configuration errors occur
					message.addParam(event.getLocator().getLineNumber());
					message.addParam(event.getLocator().getColumnNumber());
				}
				message.addParam(event.getMessage());
				return message;
			}
		});

        // Spring throws IllegalStateException if no root web application context is registered.
        // Both beans are looked up again on every call.
        WebApplicationContext webApplicationContext = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        SecureParamEncryptorManager encryptorManager = webApplicationContext.getBean("secureParamEncryptor", SecureParamEncryptorManager.class);
		// setAdapter(adapter) registers each adapter under its own class, so the two adapters
		// coexist and the second does not replace the first.
		unmarshaller.setAdapter(new PasswordEncryptAdapter(encryptorManager));
		unmarshaller.setAdapter(new SecretManagerPasswordAdapter(encryptorManager));

		Source saxSource = createSaxSource(inputStream, resolutionContext, webApplicationContext.getBean("containerInfo", ContainerInfoProvider.class).getContainer());
		CloverServerConfiguration configuration = (CloverServerConfiguration) unmarshaller.unmarshal(saxSource);

		// remove null permissions
		configuration.getUserGroupsList().stream().forEach(g -> g.getPermissionsAssigned().remove(null));

		return configuration;
	}
	
	private static Source createSaxSource(InputStream inputStream, Map<String, String> resolutionContext, ContainerInfoProvider.ContainerType container) throws SAXException {
		// Filter chain: parser, then envFilter for ${env:...}, then the outer filter for ${...}
		// from resolutionContext. Environment variables are expanded first. A ${env:X} that is
		// left unresolved is then looked up in the map under the name "env:X".
		final SubstitutingXmlFilter envFilter = new SubstitutingXmlFilter(XMLReaderFactory.createXMLReader());
		final XMLReader secureXMLFilter = new SubstitutingXmlFilter(envFilter, resolutionContext);
		
		// Secure parsing
		secureXMLFilter.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		secureXMLFilter.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		secureXMLFilter.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); // All entities and external DTDs must be disallowed for secure deserialization of not trusted input
		secureXMLFilter.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		secureXMLFilter.setFeature("http://xml.org/sax/features/external-general-entities", false);
		secureXMLFilter.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		InputSource input = new InputSource(inputStream);
		// The outer filter is the reader, so the unmarshaller only sees events after both
		// substitutions.
		return new SAXSource(secureXMLFilter, input);
	}
	
	/**
	 * Expands variables in attribute values and character data before passing SAX events on.
	 */
	private static class SubstitutingXmlFilter extends XMLFilterImpl {
		private final StringSubstitutor substitutor;
		/**
		 * One attributes instance is reused and re-initialised for every element. Downstream
		 * handlers must not keep it after startElement returns.
		 */
		private final VariableAttributes substitutingAttributes = new VariableAttributes();
		private final VariableExpander variableExpander = new VariableExpander() {
			public String expand(String value) {
				return substitutor.replace(value);
			}
		};

		public SubstitutingXmlFilter(XMLReader parent) {
			super(parent);
			
			// environment-only variables
			this.substitutor = new StringSubstitutor(StringLookupFactory.INSTANCE.environmentVariableStringLookup(), "${env:", "}", '$');
		}
		
		public SubstitutingXmlFilter(XMLReader parent, Map<String, String> resolutionContext) {
			super(parent);
			
			// Same escape rule: "$${port}" stays as the text "${port}".
			this.substitutor = new StringSubstitutor(StringLookupFactory.INSTANCE.mapStringLookup(resolutionContext), "${", "}", '$');
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			substitutingAttributes.init(attributes, variableExpander);
			super.startElement(uri, localName, qName, substitutingAttributes);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Each chunk is substituted on its own, and a SAX parser may split one text node over
			// several calls. The replaced text can be longer or shorter than the input, so a new
			// array is passed on.
			String input = substitutor.replace(ch, start, length);
			super.characters(input.toCharArray(), 0, input.length());
		}
	}
	
	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
