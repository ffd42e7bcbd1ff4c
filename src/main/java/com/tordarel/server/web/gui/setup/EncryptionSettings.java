/*
 * Backs the encryption page of the server setup GUI: it reads the configured algorithm and
 * optional provider class from the user properties, lets the user pick a JCA provider and cipher
 * algorithm, and writes them back as ENCRYPTION category properties through SetupController.
 * Installed providers come from Security.getProviders(), filtered to Cipher services that survive
 * an encrypt/decrypt round trip, and are cached in providerServices. algorithmsByProvider holds
 * that cache plus any custom provider built from providerClass. refreshProviders must run before
 * getAlgorithms and findService reflect the current choice, so applySettings and the
 * provider-change handlers call it first. Saving goes through validateSettings, which round-trips
 * a test string through the chosen algorithm.
 */
package com.tordarel.server.web.gui.setup;

import com.tordarel.commons.Comparators;
import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.secure.config.SecureEncryptor;
import com.tordarel.server.ContainerInfoProvider;
import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.web.gui.GuiUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.Provider;
import java.security.Provider.Service;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Transient provider maps and the configuration are not restored on deserialization;
 * providerServices is rebuilt on demand by loadProviderServices.
 */
@SuppressFBWarnings(value = {"SE_TRANSIENT_FIELD_NOT_RESTORED"})
public class EncryptionSettings extends BaseController implements SetupPage {
	private static final long serialVersionUID = 1L;

	private static final String KEY_PROVIDER_CLASS_NOT_FOUND = "MSG_PROVIDER_CLASS_NOT_FOUND";
	// The container name from containerInfoProvider is appended to this prefix, so each container
	// gets its own message key for the classpath hint.
	private static final String KEY_ADD_PROVIDER_TO_CLASSPATH_PREFIX = "MSG_ADD_PROVIDER_TO_CLASSPATH_";
	private static final String KEY_PROVIDER_INITIALIZATION_FAILED = "MSG_PROVIDER_INITIALIZATION_FAILED";

	private static final String KEY_LABEL_ENTER_PROVIDER_CLASS = "MSG_LABEL_ENTER_PROVIDER_CLASS";
	private static final String KEY_LABEL_NO_PROVIDER = "MSG_LABEL_NO_PROVIDER";
	private static final String KEY_LABEL_CUSTOM_PROVIDER = "MSG_LABEL_CUSTOM_PROVIDER";
	private static final String KEY_LABEL_NO_ALGORITHMS = "MSG_LABEL_NO_ALGORITHMS";
	private static final String KEY_LABEL_SELECT_PROVIDER = "MSG_LABEL_SELECT_PROVIDER";

	private static final String KEY_SELECT_PROVIDER = "MSG_SELECT_PROVIDER";
	private static final String KEY_ENTER_PROVIDER_CLASS_NAME = "MSG_ENTER_PROVIDER_CLASS_NAME";
	private static final String KEY_SELECT_ALGORITHM = "MSG_SELECT_ALGORITHM";
	private static final String KEY_ENCRYPTION_VALIDATION_FAILED = "MSG_ENCRYPTION_VALIDATION_FAILED";
	private static final String KEY_ENCRYPTION_VALIDATION_OK = "MSG_ENCRYPTION_VALIDATION_OK";

	private static final String VIEW_PATH = "/WEB-INF/gui_includes/setup/pages/encryption_page.xml";
	
	// Value of the provider select item meaning "load the provider from providerClass" instead of
	// choosing among installed providers.
	private static final String CUSTOM_PROVIDER_VALUE = "(custom)";

	private String provider;
	private String algorithm;
	private boolean useEncryption;
	private String providerClass;
	
	// Cache of installed providers that offer at least one working Cipher service; null until the
	// first loadProviderServices call, then built once per instance.
	private transient Map<Provider, List<Provider.Service>> providerServices;
	// Current view used by the algorithm list and findService: the installed-provider cache plus,
	// when the custom provider loads and has working ciphers, that provider too.
	private transient Map<Provider, List<Provider.Service>> algorithmsByProvider = new HashMap<Provider, List<Provider.Service>>();

	private transient ServerConfiguration configuration;
	private ContainerInfoProvider containerInfoProvider;
	private SetupController setupController;
	
	public void init() {
		loadSettings();
	}
	
	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.ENCRYPTION;
	}
	
	@Override
	public String getViewPath() {
		return VIEW_PATH;
	}

	@Override
	public void reloadSettings() {
		reload();
	}
	
	// When encryption is off the list is empty; otherwise the algorithm is always added, and the
	// provider class only for a custom provider with a non-blank class name.
	private List<CommentedProperty> buildSettingsProperties() {
		final List<CommentedProperty> properties = new ArrayList<CommentedProperty>();
		if (useEncryption) {
			if (CUSTOM_PROVIDER_VALUE.equals(provider) && !UnicodeBlanks.isBlank(providerClass)) {
				properties.add(new CommentedProperty("security.config_properties.encryptor.providerClassName", providerClass));
			}
			properties.add(new CommentedProperty("security.config_properties.encryptor.algorithm", algorithm));
		}
		return properties;
	}
	
	private void applySettings(Map<String, String> userProperties, Map<String, String> properties) {
		final String newAlgorithm = userProperties.get("security.config_properties.encryptor.algorithm");
		setAlgorithm(newAlgorithm);

		final String newProviderClass = userProperties.get("security.config_properties.encryptor.providerClassName");
		setProviderClass(newProviderClass);
		
		// A non-blank provider class means a custom provider; provider must be set before
		// refreshProviders, because refreshProviders only loads the class when provider is the
		// custom value.
		if (!UnicodeBlanks.isBlank(newProviderClass)) {
			setProvider(CUSTOM_PROVIDER_VALUE);
			refreshProviders();
		} else {
			// Refresh first so algorithmsByProvider is populated before searching it; if no
			// provider offers the algorithm, provider keeps its previous value.
			refreshProviders();
			if (!UnicodeBlanks.isBlank(newAlgorithm)) {
				// select the first provider offering the configured algorithm
				for (Entry<Provider, List<Service>> entryAlg : algorithmsByProvider.entrySet()) {
					boolean found = false;
					for (Service service : entryAlg.getValue()) {
						if (newAlgorithm.equals(service.getAlgorithm())) {
							found = true;
							break;
						}
					}
					if (found) {
						setProvider(entryAlg.getKey().getName());
						break;
					}
				}
			}
		}

		// Either property being set turns encryption on; for example, a provider class with no
		// algorithm still enables it, and validation then asks for an algorithm.
		setUseEncryption(!UnicodeBlanks.isBlank(newAlgorithm) || !UnicodeBlanks.isBlank(newProviderClass));
	}
	
	// Rebuilds algorithmsByProvider from the installed-provider cache, then tries to instantiate
	// the custom provider. Failures are reported through messagesBean instead of thrown. A class
	// with no working Cipher services leaves the map equal to the installed set.
	private void refreshProviders() {
		algorithmsByProvider.clear();
		algorithmsByProvider.putAll(loadProviderServices());
		
		if (CUSTOM_PROVIDER_VALUE.equals(provider) && !UnicodeBlanks.isBlank(providerClass)) {
			try {
				Class<?> cls = Class.forName(providerClass);
				// Requires an accessible no-argument constructor; a class that is not a Provider
				// fails the cast and lands in the Throwable branch.
				Provider newProvider = (Provider) cls.newInstance();
				final List<Service> services = getCipherServices(newProvider);
				if (!services.isEmpty()) {
					algorithmsByProvider.put(newProvider, services);
				}
			} catch (ClassNotFoundException e) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, KEY_PROVIDER_CLASS_NOT_FOUND, e));
				// Besides the error, shows the container-specific hint on adding the provider to
				// the classpath.
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, KEY_ADD_PROVIDER_TO_CLASSPATH_PREFIX + containerInfoProvider.getContainer()));
			} catch (Throwable e) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, KEY_PROVIDER_INITIALIZATION_FAILED, e));
			}
		}
	}

	// Builds the cache only on the first call, so providers installed later are not seen by this
	// instance. Providers without working Cipher services are left out.
	private Map<Provider, List<Provider.Service>> loadProviderServices() {
		if (providerServices == null) {
			providerServices = new HashMap<Provider, List<Provider.Service>>();
			final Provider[] systemProviders  = Security.getProviders();
			for (Provider systemProvider : systemProviders) {
				final List<Service> services = getCipherServices(systemProvider);
				if (!services.isEmpty()) {
					providerServices.put(systemProvider, services);
				}
			}
		}
		return providerServices;
	}

	// Ignores events that GuiUtils does not treat as an actual change; otherwise marks the
	// category as having unsaved edits.
	public void onValueChange(ValueChangeEvent event) {
		if (!GuiUtils.isActualChange(event)) {
			return;
		}
		setupController.markCategoryPending(getType());
	}

	private void loadSettings() {
		applySettings(configuration.getUserProperties(), configuration.getProperties());
	}

	// The first two items are always "no provider" (null value) and the custom entry, followed by
	// installed provider names in the cache's HashMap iteration order.
	public List<SelectItem> getProviders() {
		final List<SelectItem> list = new ArrayList<SelectItem>();
		list.add(new SelectItem(null, formatMessage(KEY_LABEL_NO_PROVIDER)));
		list.add(new SelectItem(CUSTOM_PROVIDER_VALUE, formatMessage(KEY_LABEL_CUSTOM_PROVIDER)));
		final Map<Provider, List<Service>> providerServices = loadProviderServices();
		for (Provider systemProvider : providerServices.keySet()) {
			list.add(new SelectItem(systemProvider.getName()));
		}
		return list;
	}

	// After switching to the custom provider with no class entered yet, shows the classpath hint
	// so the user knows the class must be loadable.
	public void onProviderChanged() {
		refreshProviders();
		if (CUSTOM_PROVIDER_VALUE.equals(provider) && UnicodeBlanks.isBlank(providerClass)) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, KEY_ADD_PROVIDER_TO_CLASSPATH_PREFIX + containerInfoProvider.getContainer()));
		}
		setupController.markCategoryPending(getType());
	}

	public void onProviderClassChanged() {
		refreshProviders();
		setupController.markCategoryPending(getType());
	}

	// For a custom provider, the custom entries are found by removing every installed-provider key
	// from a copy of algorithmsByProvider. A null-valued placeholder item explains an empty list:
	// enter a class, no algorithms, or select a provider. Otherwise it lists the algorithms of the
	// provider whose name matches the selection.
	public List<SelectItem> getAlgorithms() {
		final List<SelectItem> list = new ArrayList<SelectItem>();
		if (CUSTOM_PROVIDER_VALUE.equals(provider)) {
			final Map<Provider, List<Service>> customProviderServices = new HashMap<Provider, List<Service>>(algorithmsByProvider);
			for (Provider systemProvider : loadProviderServices().keySet()) {
				customProviderServices.remove(systemProvider);
			}
			if (customProviderServices.isEmpty()) {
				if (UnicodeBlanks.isBlank(providerClass)) {
					list.add(new SelectItem(null, formatMessage(KEY_LABEL_ENTER_PROVIDER_CLASS)));
				} else {
					list.add(new SelectItem(null, formatMessage(KEY_LABEL_NO_ALGORITHMS)));
				}
			} else {
				for (Entry<Provider, List<Service>> entry : customProviderServices.entrySet()) {
					for (Service service : entry.getValue()) {
						list.add(new SelectItem(service.getAlgorithm()));
					}
				}
			}
		} else {
			if (UnicodeBlanks.isBlank(provider)) {
				list.add(new SelectItem(null, formatMessage(KEY_LABEL_SELECT_PROVIDER)));
			} else {
				// Empty only when no installed provider has a working Cipher service and no custom
				// provider was added.
				if (algorithmsByProvider.isEmpty()) {
					list.add(new SelectItem(null, formatMessage(KEY_LABEL_NO_ALGORITHMS)));
				} else {
					for (Entry<Provider, List<Service>> entry : algorithmsByProvider.entrySet()) {
						if (entry.getKey().getName().equals(provider)) {
							for (Service service : entry.getValue()) {
								list.add(new SelectItem(service.getAlgorithm()));
							}
							break;
						}
					}
				}
			}
		}
		return list;
	}
	
	// Keeps only services of type "Cipher" that pass isWorkingService, sorted by algorithm name
	// with a null-safe comparison.
	private List<Service> getCipherServices(Provider provider) {
		final List<Service> serviceList = new ArrayList<Service>();
		final Iterator<Service> it = provider.getServices().iterator();
		while (it.hasNext()) {
			final Service service = it.next();
			if ("Cipher".equals(service.getType()) && isWorkingService(service)) {
				serviceList.add(service);	
			}
		}
		Collections.sort(serviceList, new Comparator<Service>() {
			@Override
			public int compare(Service o1, Service o2) {
				return Comparators.nullSafeCompare(o1.getAlgorithm(), o2.getAlgorithm());
			}
		});
		return serviceList;
	}
	
	// Checks a service by really encrypting and decrypting a sample string with SecureEncryptor;
	// any Throwable goes to ExceptionUtils.handleThreadDeath and the service is reported as not
	// working.
	private boolean isWorkingService(Service service) {
		try {
			final SecureEncryptor encryptor = new SecureEncryptor(service.getAlgorithm(), service.getProvider());
			final String textInput = "testingPlainText";
			final String encrypted = encryptor.encrypt(textInput);
			return textInput.equals(encryptor.decrypt(encrypted));
		} catch (Throwable e) {
			ExceptionUtils.handleThreadDeath(e);
		}
		return false;
	}
	
	// Looks the algorithm up across all providers in algorithmsByProvider and prefixes the
	// ciphertext with "conf#"; it throws if no provider offers the algorithm.
	private String encrypt(String plainText) throws Exception {
		final Service service = findService(algorithm);
		if (service != null) {
			final Properties props = new Properties();
			props.setProperty("security.config_properties.encryptor.algorithm", service.getAlgorithm());
			final SecureEncryptor encryptor = new SecureEncryptor(service.getAlgorithm(), service.getProvider());
			return "conf#" + encryptor.encrypt(plainText);
		} else {
			throw new Exception("No such algorithm: " + algorithm);
		}
	}
	
	private String decrypt(String cipherText) throws Exception {
		final Service service = findService(algorithm);
		if (service != null) {
			final SecureEncryptor encryptor = new SecureEncryptor(service.getAlgorithm(), service.getProvider());
			// Strips the "conf#" marker added by encrypt, so encrypt's output can be passed here
			// directly.
			if (cipherText.startsWith("conf#")) {
				cipherText = cipherText.substring("conf#".length());
			}
			return encryptor.decrypt(cipherText);
		} else {
			throw new Exception("No such algorithm: " + algorithm);
		}
	}
	
	// Returns the first service whose algorithm name matches, in map iteration order; returns null
	// when none matches, including for a null algorithm.
	private Provider.Service findService(String algorithm) {
		for (List<Service> services : algorithmsByProvider.values()) {
			for (Service service : services) {
				if (service.getAlgorithm().equals(algorithm)) {
					return service;
				}
			}
		}
		return null;
	}
	
	/**
	 * Reloads all settings from user props / properties.
	 * @return null
	 */
	public String reload() {
		// Discards edits by re-reading the configuration, then clears the pending flag so the page
		// no longer shows unsaved changes.
		loadSettings();
		setupController.clearCategoryPending(getType());
		return null;
	}

	/**
	 * Saves only if there are no errors (similar to validate)
	 * @return null
	 */
	public String save() {
		final List<Message> messages = new ArrayList<Message>();
		final boolean valid = validateSettings(false, messages);
		if (valid) {
			saveSettings(false);
		} else {
			// Marks the request with KEY_INVALID_PAGE so the view can tell that this page failed
			// validation.
			FacesContext.getCurrentInstance().getExternalContext().getRequestMap().put(SetupPage.KEY_INVALID_PAGE, Boolean.TRUE);
			messagesBean.addMessages(messages);
		}
		return null;
	}

	// Same as save, but on success also sends an "encrypt" property set to "true" with the
	// category.
	public String saveAndEncrypt() {
		final List<Message> messages = new ArrayList<Message>();
		final boolean valid = validateSettings(false, messages);
		if (valid) {
			saveSettings(true);
		} else {
			FacesContext.getCurrentInstance().getExternalContext().getRequestMap().put(SetupPage.KEY_INVALID_PAGE, Boolean.TRUE);
			messagesBean.addMessages(messages);
		}
		return null;
	}

	/**
	 * Saves the settings without any validation
	 * @return null
	 */
	public String saveForce() {
		saveSettings(false);
		return null;
	}
	
	private void saveSettings(boolean encrypt) {
		final List<CommentedProperty> properties = buildSettingsProperties();
		if (encrypt) {
			properties.add(new CommentedProperty("encrypt", "true"));
		}
		// The pending flag is cleared only when updateCategory reports success.
		if (setupController.updateCategory(getType(), properties)) {
			setupController.clearCategoryPending(getType());
		}
	}

	/**
	 * Validates the settings but does not save.
	 * @return null
	 */
	public String validate() {
		final List<Message> messages = new ArrayList<Message>();
		validateSettings(true, messages);
		messagesBean.addMessages(messages);
		return null;
	}
	
	// With encryption off the settings are valid and no messages are added. All field errors are
	// collected before any cipher test, and the round trip runs only if the fields passed.
	// testEncryption only decides whether a success message is added.
	private boolean validateSettings(boolean testEncryption, List<Message> messages) {
		boolean valid = true;
		if (!useEncryption) {
			return valid;
		}
		if (UnicodeBlanks.isBlank(provider)) {
			messages.add(Message.createKeyMsg(Response.MessageType.error, KEY_SELECT_PROVIDER));
			valid = false;
		} else if (CUSTOM_PROVIDER_VALUE.equals(provider) && UnicodeBlanks.isBlank(providerClass)) {
			messages.add(Message.createKeyMsg(Response.MessageType.error, KEY_ENTER_PROVIDER_CLASS_NAME));
			valid = false;
		}
		if (UnicodeBlanks.isBlank(algorithm)) {
			messages.add(Message.createKeyMsg(Response.MessageType.error, KEY_SELECT_ALGORITHM));
			valid = false;
		}
		if (valid) {
			try {
				// Round trip: "test" becomes "conf#" plus ciphertext, decrypt strips the marker,
				// and the result must equal "test" again.
				final String encrypted = encrypt("test");
				final String decrypted = decrypt(encrypted);
				if (!"test".equals(decrypted)) {
					messages.add(Message.createKeyMsg(Response.MessageType.error, KEY_ENCRYPTION_VALIDATION_FAILED));
					valid = false;
				} else if (testEncryption) {
					messages.add(Message.createKeyMsg(Response.MessageType.info, KEY_ENCRYPTION_VALIDATION_OK));
				}
			} catch (Exception e) {
				messages.add(Message.createKeyMsg(Response.MessageType.error, KEY_ENCRYPTION_VALIDATION_FAILED, e));
				valid = false;
			}
		}
		return valid;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public boolean isUseEncryption() {
		return useEncryption;
	}

	public void setUseEncryption(boolean useEncryption) {
		this.useEncryption = useEncryption;
	}

	public String getProviderClass() {
		return providerClass;
	}

	public void setProviderClass(String providerClass) {
		this.providerClass = providerClass;
	}


	// Injected collaborators; init must run after they are set, because loadSettings reads the
	// configuration.
	@Resource
	public void setContainerInfoProvider(ContainerInfoProvider containerInfoProvider) {
		this.containerInfoProvider = containerInfoProvider;
	}

	@Resource
	public void setCloverConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setSetupController(SetupController setupController) {
		this.setupController = setupController;
	}
}
