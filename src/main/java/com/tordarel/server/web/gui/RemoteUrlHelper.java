package com.tordarel.server.web.gui;

import com.tordarel.server.persistent.FileEventListener;
import com.tordarel.server.persistent.Location;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.jetel.component.fileoperation.URIUtils;
import org.jetel.util.property.PropertyRefResolver;
import org.jetel.util.protocols.azure.AzureUserInfo;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.PrimeFaces;

public class RemoteUrlHelper {
	
	public static final Pattern URL_PATTERN = Pattern.compile(
			"(ftp|sftp|s3|az-blob|smb|smb2)?"  // protocol
			+ "(://)?" // ://
			+ "(([^/:]+)(:[^/@]+)?@)?" // username [:password]
			+ "([^/:]+)?" // server
			+ "(:\\d+|:" + PropertyRefResolver.PROPERTY_REGEX_FOR_URL + ")?" //optional port (number or ${prop.something})
			+ "(/.*)?"); // optional path
	
	public static final String PASTE_URL_LOCATION = "pasteUrlLocation";
	private static final String INVALID_URL_MSG_KEY = "MSG_INVALID_URL";
	private static final String INVALID_PORT_MSG_KEY = "MSG_INVALID_PORT";
	private static final String S3_PORT_MSG_KEY = "MSG_S3_PORT";
	
	private static final Map<String, ProtocolDescriptor> PROTOCOLS_MAP;
	private static final List<SelectItem> PROTOCOLS_LIST;
	
	static {
		// LinkedHashMap insertion order fixes the order of PROTOCOLS_LIST. Lookups by Location
		// protocol succeed only for exact keys, e.g. a pasted "sftp" upper-cased to "SFTP".
		Map<String, ProtocolDescriptor> map = new LinkedHashMap<>();
		map.put("local",          new ProtocolDescriptor("Local file system", "local", ""));
		map.put("FTP",            new ProtocolDescriptor("FTP", "FTP", "ftp://host:21/path/"));
		map.put("SFTP",           new ProtocolDescriptor("SFTP (SSH/FTP)", "SFTP", "sftp://host:22/path/"));
		map.put("S3",             new ProtocolDescriptor("Amazon S3 (Simple storage service)", "S3", "s3://s3.amazonaws.com/bucketname/path/"));
		// Both Azure entries share one template and scheme, so a pasted "az-blob" URL is told
		// apart only by its user info in actionPasteUrl.
		map.put("AZ-BLOB-STORAGE-SHARED-KEY", new ProtocolDescriptor("Azure Blob Storage (Storage Shared Key)", "AZ-BLOB-STORAGE-SHARED-KEY", "az-blob://accountname.blob.core.windows.net/containername/path/"));
		map.put("AZ-BLOB-CLIENT-SECRET",      new ProtocolDescriptor("Azure Blob Storage (Client Secret)", "AZ-BLOB-CLIENT-SECRET", "az-blob://accountname.blob.core.windows.net/containername/path/"));
		map.put("SMB",            new ProtocolDescriptor("Microsoft SMB/CIFS protocol", "SMB", "smb://host/path/"));
		map.put("SMB2",           new ProtocolDescriptor("Microsoft SMBv2/v3 protocol", "SMB2", "smb2://host/path/"));
		PROTOCOLS_MAP = Collections.unmodifiableMap(map);
		
		List<SelectItem> list = new ArrayList<>();
		for (ProtocolDescriptor prt: PROTOCOLS_MAP.values()) {
			list.add(new SelectItem(prt.id, prt.label));
		}
		PROTOCOLS_LIST = Collections.unmodifiableList(list);
	}
	
	/**
	 * Receives callback parameters for the client page.
	 */
	private AjaxCallbacks callbacks;
	
	/**
	 * Visual form of the URL, with the password masked
	 */
	private String url;
	
	/**
	 * Fields for visual separation of the URL into host, port and account name for AZURE protocol.
	 */
	private String host;
	private String port;
	private String accountName;

	/**
	 * Password field for URL, not in the URL itself
	 */
	private String password;
	
	/**
	 * Property signalling whether the password field needs to be updated
	 * for an already existing password
	 */
	private boolean updatePassword;
	
	/**
	 * Original pasted URL in case of use of paste from clipboard
	 */
	private String pasteUrl;
	
	public RemoteUrlHelper(AjaxCallbacks callbacks) {
		this.callbacks = callbacks;
	}
		
	public Map<String, ProtocolDescriptor> getProtocolsMap() {
		return PROTOCOLS_MAP;
	}

	public List<SelectItem> getProtocolsList() {
		return PROTOCOLS_LIST;
	}
	
	public boolean isTemplateUrl(String url) {
		for (ProtocolDescriptor proto : getProtocolsMap().values()) {
			if (proto.templateUrl != null && proto.templateUrl.equals(url)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns part of template URL consisting only from protocol part ([protocol]://)
	 * 
	 * @param protocol
	 * @return protocol prefix of the template URL
	 */
	public String createProtocol(ProtocolDescriptor protocol) {
		return protocol.templateUrl.substring(0, protocol.templateUrl.indexOf("://") + 3);
	}

	public String getURLPart(int regexGroup, String url) {
		// Returns "" when the string does not match or the group took no part, never null; group 0
		// is the whole string.
		String result = null;
		Matcher matcher = URL_PATTERN.matcher(url);
		if (matcher.matches()) {
			result = matcher.group(regexGroup);
		}
		return result == null ? "" : result;
	}

	public void onProtocolChanged(ActionEvent event, Location location) {
		ProtocolDescriptor proctocol = getProtocolsMap().get(location.getProtocol());

		if (proctocol == null) {
			return;
		}
		
		boolean local = proctocol.id.equals("local");
		location.setRemote(!local);
		
		if (!local) {
			// Only a blank or untouched template URL is replaced, so a URL the user typed survives
			// a protocol switch. Fields are refilled first so updateURL rebuilds from the new
			// template's host, port and path.
			if (UnicodeBlanks.isBlank(location.getRemoteUrl()) || isTemplateUrl(location.getRemoteUrl())) {
				// replace blank or template URL with protocol template
				location.setRemoteUrl(proctocol.templateUrl);

				// fill other fields from URL in case we have additional info
				fillAllURLFieldsFromURL(location);
			}
			updateURL(location);
		}
	}

	/**
	 * Handles changes in the username/account name and password fields
	 * and updates the URL and the visual URL respectively
	 * 
	 * @param event - resulting from username/account name/password field change
	 * @param location - descriptor of the selected location
	 */
	public void onCredentialsChanged(ActionEvent event, Location location) {
		ProtocolDescriptor protocol = getProtocolsMap().get(location.getProtocol());
		// for Azure client secret, the clientId is used as the username
		if (isAzureClientSecret(protocol)) {
			location.setUsername(location.getClientId());
		}
		// if Azure account name used, write field username with accountName from UI
		if (isAzureSharedKey(protocol)) {
			location.setUsername(accountName);
		}

		// updateAuthType reads the username, so the Azure copies above must come first.
		updateAuthType(location);
		updateURLVisual(location, password);
	}

	/**
	 * Change authType according to the username field
	 * 
	 * @param location
	 */
	public void updateAuthType(Location location) {
		// Any non-blank username gives USERNAME_PASSWORD, whether or not a password is set.
		if (UnicodeBlanks.isBlank(location.getUsernameForURL())) {
			location.setAuthType(FileEventListener.AuthType.NONE);
		} else {
			location.setAuthType(FileEventListener.AuthType.USERNAME_PASSWORD);
		}
	}
	
	/**
	 * Fill all URL fields in the form from only the URL that is typed in the URL field.
	 * 
	 * @param location
	 */
	public void fillAllURLFieldsFromURL(Location location) {
		String url = location.getRemoteUrl();
		
		fillVisualURLFieldsFromURL(location);

		// take the observed path from the URL
		location.setObservedFilePath(getURLPart(8, url));
	}
	
	/**
	 * Builds the remote URL from the separate host, port and path fields.
	 * 
	 * @param location
	 */
	public void updateURL(Location location) {
		ProtocolDescriptor protocol = getProtocolsMap().get(location.getProtocol());

		if (protocol == null) {
			return;
		}
		
		boolean local = protocol.id.equals("local");
		location.setRemote(!local);
		
		if (!local) {
			location.setRemoteUrl(createProtocol(protocol) +
					getAccountNameByProtocol(protocol, location.getUsername()) + 
					host +
					joinPortAndPath(port, location.getObservedFilePath()));
			updateURLVisual(location, password);
		}
	}
	
	/**
	 * Updates the visual form of the URL (the one displayed in the form when the URL field is inactive).
	 * 
	 * @param location
	 * @param passwordBoxValue
	 */
	public void updateURLVisual(Location location, String passwordBoxValue) {
		ProtocolDescriptor protocol = getProtocolsMap().get(location.getProtocol());

		if (protocol == null) {
			return;
		}
		
		String protocolPrefix = createProtocol(protocol);
		String usernameBoxValue = location.getUsernameForURL();
		
		url = protocolPrefix;
		if (isAzureStorage(protocol)) {
			// for Azure, the user name is shown only together with a password
			if (!UnicodeBlanks.isBlank(usernameBoxValue) && !UnicodeBlanks.isBlank(passwordBoxValue)) {
				url += usernameBoxValue;
			}
		} else {
			// add user name without a password
			if (!UnicodeBlanks.isBlank(usernameBoxValue)) {
				url += usernameBoxValue;
			}
		}

		// add password - if present
		if (!UnicodeBlanks.isBlank(passwordBoxValue)) {
			url += ":******";
		}
		
		// add "@" if username or password is present
		if ((!UnicodeBlanks.isBlank(usernameBoxValue)) || (!UnicodeBlanks.isBlank(passwordBoxValue))) {
			url += "@";
		}

		String accountName = getAccountNameByProtocol(protocol, location.getUsername());
		String pathAndPort = joinPortAndPath(port, location.getObservedFilePath());
				
		String realUrl = accountName + host + pathAndPort;
		location.setRemoteUrl(protocolPrefix + realUrl);
		url += realUrl;
	}
	
	/**
	 * Creates path part from port and path
	 * @param port
	 * @param path
	 * @return joined port and path
	 */
	private String joinPortAndPath(String port, String path) {
		String filePathAndPort = "";
		if (!UnicodeBlanks.isBlank(port)) {
			// The port is kept without its colon and the path may lack a slash; both are prefixed
			// here. ("21", "in") gives ":21/in", (":21", "/in") the same, two blanks give "".
			if (!port.startsWith(":")) {
				port = ":".concat(port);
			}
			filePathAndPort = filePathAndPort.concat(port);
		}
		if (!UnicodeBlanks.isBlank(path)) {
			if (!path.startsWith("/")) {
				path = "/".concat(path);
			}
			filePathAndPort = filePathAndPort.concat(path);
		}
		return filePathAndPort;
	}
	
	/**
	 * Checks the visual URL
	 * @return boolean the URL is valid
	 */
	public boolean isValidUrl() {
		if (UnicodeBlanks.isBlank(url)) {
			return false;
		} else {
			return validateUrl(url, true);
		}
	}

	/**
	 * Validate URL
	 * @param url that we want to validate
	 * @param strictUrl if false, the protocol and "://" are required; if true, they may be missing
	 * @return true if url is valid or false otherwise
	 */
	public boolean validateUrl(String url, boolean strictUrl) {
		// A host is required in both modes; an empty group 0 also covers a string that does not
		// match.
		if (getURLPart(0, url).isEmpty() || getURLPart(6, url).isEmpty()) {
			return false;
		}
		if (!strictUrl) {
			return !(getURLPart(1, url).isEmpty() || getURLPart(2, url).isEmpty());
		} else {
			return true;
		}
	}
	
	public void fillVisualURLFieldsFromURL(Location location) {
		ProtocolDescriptor protocol = getProtocolsMap().get(location.getProtocol());
		String url = location.getRemoteUrl();
		
		host = getHostname(url, protocol, location.getUsername());
		port = getURLPart(7, url);
		accountName = getAccountNameFromUrl(url, protocol);
		// Stored without the colon; joinPortAndPath adds it back.
		if (!UnicodeBlanks.isBlank(port) && port.startsWith(":")) {
			port = port.substring(1);
       }
	}
	
	public String getHostname(String url, ProtocolDescriptor protocol, String username) {
		String host = getURLPart(6, url);
		// in case of Azure, return only the hostname (without account name)
		if (!UnicodeBlanks.isBlank(host) && isAzureStorage(protocol)) {
			// Drops the first label: "acc.blob.core.windows.net" gives "blob.core.windows.net". A
			// host without a dot is kept whole, since indexOf gives -1.
			host = host.substring(host.indexOf(".") + 1);
		}
		return host;
	}
	
	public String getAccountNameFromUrl(String url, ProtocolDescriptor protocol) {
		// for non-Azure protocols the account name field does not exist
		if (!isAzureStorage(protocol)) {
			return "";
		}

		String accountName = getURLPart(6, url);
		
		// account name is the first part of the host
		if (!UnicodeBlanks.isBlank(accountName)) {
			// Expects a dot in the host: "acc.blob.core.windows.net" gives "acc".
			accountName = accountName.substring(0, accountName.indexOf("."));
		}
		
		return accountName;
	}

	public String getAccountNameByProtocol(ProtocolDescriptor protocol, String username) {
		// Reads the accountName field, not the username argument: "acc" gives "acc.", empty gives
		// "".
		return isAzureStorage(protocol) && !StringUtils.isEmpty(accountName) ? accountName + "." : "";
	}
	
	public boolean isAzureSharedKey(ProtocolDescriptor protocol) {
		// A null protocol gives false, so unresolved map lookups can be passed straight in.
		return protocol != null && protocol.id.equals("AZ-BLOB-STORAGE-SHARED-KEY");
	}
	
	public boolean isAzureClientSecret(ProtocolDescriptor protocol) {
		return protocol != null && protocol.id.equals("AZ-BLOB-CLIENT-SECRET");
	}
	
	public boolean isAzureStorage(ProtocolDescriptor protocol) {
		return isAzureSharedKey(protocol) || isAzureClientSecret(protocol);
	}
	
	/**
	 * Splits the given pasted url into usable parts: protocol, username, password, host.
	 * The location is modified.
	 * 
	 * @param location
	 */
	public String actionPasteUrl(Location location, MessagesBean messagesBean, String port) {
		try {
			// Cleared first so an earlier password does not survive a paste without one. A null
			// pasteUrl fails at trim and ends in the catch block as an error message.
			password = null;
			// Trimmed before the credentials part is cut out; with no credentials group 3 is ""
			// and replace leaves the URL unchanged.
			pasteUrl = pasteUrl.trim();
			
			// store the pasted URL without its credentials part
			location.setRemoteUrl(getPasteUrl().replace(getURLPart(3,pasteUrl),""));
			// Protocol and "://" are optional when the location is already remote and required
			// otherwise.
			if (validateUrl(pasteUrl, location.getRemote())) {
				if (!validatePasteUrl(messagesBean)) {
					messagesBean.setMessageLocation(PASTE_URL_LOCATION);
					return null;
				}

				location.setRemote(true);

				// Upper-casing turns the scheme into a map key; "AZ-BLOB" covers two keys, so the
				// user info decides. A blank protocol keeps the current one.
				String protocol = getURLPart(1, location.getRemoteUrl()).toUpperCase();

				if ("AZ-BLOB".equals(protocol)) {
					URI uri = new URI(pasteUrl);
					AzureUserInfo userInfo = new AzureUserInfo(uri);
					if (userInfo.isStorageSharedKey()) {
						location.setUsername(userInfo.getAccountName());
						// Secrets are URL-decoded before they reach the password field.
						setPassword(URIUtils.urlDecode(userInfo.getAccountKey()));
						location.setProtocol("AZ-BLOB-STORAGE-SHARED-KEY");
					} else if (userInfo.isClientSecret()) {
						location.setTenantId(userInfo.getTenantId());
						location.setClientId(userInfo.getClientId());
						setPassword(URIUtils.urlDecode(userInfo.getClientSecret()));
						location.setProtocol("AZ-BLOB-CLIENT-SECRET");
					} else { // default AZURE protocol
						location.setProtocol("AZ-BLOB-CLIENT-SECRET");
					}
				} else {
					// FTP, SFTP, etc. protocols
					if (!protocol.isEmpty()) {
						location.setProtocol(protocol);
					}
					location.setUsername(URIUtils.urlDecode(getURLPart(4, getPasteUrl())));
					
					// password part of the pasted URL
					String pastedPort = getURLPart(5, pasteUrl);
					if (!UnicodeBlanks.isBlank(pastedPort) && pastedPort.startsWith(":")) {
						pastedPort = pastedPort.substring(1);
					}
					setPassword(URIUtils.urlDecode(pastedPort));
				}
				//do the rest of parameters assignation
				fillAllURLFieldsFromURL(location);
				
				onCredentialsChanged(null, location);
				setPasteUrl(null);
				
				callbacks.addCallbackParam("urlValid", true);
				// The port argument is handed to PrimeFaces as the component to update. On an
				// existing form, updatePassword marks the password field as an update of the
				// stored password.
				if (callbacks.isNewFormOpen()) {
					PrimeFaces.current().ajax().update(port);
				} else {
					setUpdatePassword(true);
				}
			} else {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, INVALID_URL_MSG_KEY), PASTE_URL_LOCATION);
				return null;
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
			return null;
		}
		return null;
	}
	
	/**
	 * Validate pasted url on UI. Validate host and port. 
	 * 
	 * @return true if url is valid and false otherwise
	 */
	private boolean validatePasteUrl(MessagesBean messagesBean) {
		// Checks run as pattern, port, host and report only the first failure; messages carry no
		// location here, the caller sets it.
		if (!URL_PATTERN.matcher(getPasteUrl()).matches()) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, INVALID_URL_MSG_KEY));
			return false;
		}

		Message portValidationMessage = validatePastedPort();
		if (portValidationMessage != null) {
			messagesBean.addMessage(portValidationMessage);
			return false;
		}
		
		Message hostValidationMessage = validateHost();
		if (hostValidationMessage != null) {
			messagesBean.addMessage(hostValidationMessage);
			return false;
		}
		
		return true;
	}

	/**
	 * Validates host part of the pasted URL.
	 * 
	 * @return Message with error, or null if valid.
	 */
	Message validateHost() {
		String pastedHost = getURLPart(6, getPasteUrl());
		// true accepts local names without a top-level domain, such as "localhost"; IP addresses
		// pass through InetAddressValidator. A property reference as host is rejected.
		DomainValidator domainValidator = DomainValidator.getInstance(true);
		if (domainValidator.isValid(pastedHost) || InetAddressValidator.getInstance().isValid(pastedHost)) {
			return null;
		}
		
		return Message.createKeyMsg(Response.MessageType.error, INVALID_URL_MSG_KEY);
	}
	
	/**
	 * Validates port part of the pasted URL.
	 * 
	 * @return Message with error, or null if valid.
	 */
	Message validatePastedPort() {
		String pastedPort = getURLPart(7, getPasteUrl());
		if (pastedPort.startsWith(":")) {
			pastedPort = pastedPort.substring(1);
		}
		
		// The range is checked first; an s3 URL is then rejected for any port, property references
		// included.
		Message portValue = validatePortValue(pastedPort);
		if (portValue != null) {
			return portValue;
		}
		
		if (getURLPart(1, getPasteUrl()).toLowerCase().equals("s3") && !UnicodeBlanks.isBlank(pastedPort)) {
			return Message.createKeyMsg(Response.MessageType.error, S3_PORT_MSG_KEY);
		}
		
		return null;
	}

	/**
	 * Validates given number in port field. Can be <code>null</code> or {@link UnicodeBlanks#isBlank(String)} string.
	 * Property with {@link PropertyRefResolver} syntax is allowed. If number it must be between 1 and 65535.
	 * 	
	 * @param portNumberValue
	 * @return Message with error, or null if valid.
	 */
	Message validatePortValue(String portNumberValue) {
		if (UnicodeBlanks.isBlank(portNumberValue)) {
			return null;
		}

		if (NumberUtils.isDigits(portNumberValue)) {
			// A digit string beyond int range makes parseInt throw NumberFormatException; in
			// actionPasteUrl that ends in the catch block as an error message.
			int portNumber = Integer.parseInt(portNumberValue);
			if (portNumber <= 0 || portNumber > 65535) {
				return Message.createKeyMsg(Response.MessageType.error, INVALID_PORT_MSG_KEY);
			}
		} else if (!PropertyRefResolver.isPropertyReference(portNumberValue)) {
			return Message.createKeyMsg(Response.MessageType.error, INVALID_PORT_MSG_KEY);
		}

		return null;
	}

	public String getUrl() {
        return url;
    }

	public void setUrl(String url) {
        this.url = url;
    }

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isUpdatePassword() {
		return updatePassword;
	}

	public void setUpdatePassword(boolean updatePassword) {
		this.updatePassword = updatePassword;
	}
	
	public String getPasteUrl() {
		return pasteUrl;
	}

	public void setPasteUrl(String pasteUrl) {
		this.pasteUrl = pasteUrl;
	}
	
}
