/*
 * Backs the JSF cluster-settings page of the setup wizard: its fields hold one editable copy of
 * the boot-time cluster properties, filled by init() and reload() through loadConfiguration().
 * Value-change events mark the CLUSTER category pending in the shared SetupController. save() runs
 * validateSettings() and, if it passes, writes the properties from buildClusterProperties()
 * through SetupController.updateCategory(), clearing the pending mark when that succeeds;
 * saveForce() writes without validating. Validation checks required fields, the database type,
 * HTTP reachability of the node URL, and whether a server socket can bind to the chosen address
 * and port. The @Resource setters must run before init() or validation.
 */
package com.tordarel.server.web.gui.setup;

import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.web.gui.GuiUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

public class ClusterSetupPage extends BaseController implements SetupPage {

	private static final long serialVersionUID = 1L;
	
    protected static final Logger logger = Logger.getLogger(ClusterSetupPage.class);
    
    /**
     * Message keys for Message.createKeyMsg; every message this page reports is built from one of
     * these keys.
     */
    private static final String MSG_CLUSTER_ENABLED_WITHOUT_LICENCE_KEY = "MSG_CLUSTER_ENABLED_WITHOUT_LICENCE";
    private static final String MSG_CLUSTER_CONFIG_VALID_KEY = "MSG_CLUSTER_CONFIG_VALID";
    private static final String MSG_ENTER_CLUSTER_NODE_ID_KEY = "MSG_ENTER_CLUSTER_NODE_ID";
    private static final String MSG_NODE_ID_USED_KEY = "MSG_NODE_ID_USED";
    private static final String MSG_ENTER_CLUSTER_NAME_KEY = "MSG_ENTER_CLUSTER_NAME";
    private static final String MSG_ENTER_NODE_URL_KEY = "MSG_ENTER_NODE_URL";
    private static final String MSG_ENTER_BIND_ADDRESS_KEY = "MSG_ENTER_BIND_ADDRESS";
    private static final String MSG_ENTER_IP_PORT_KEY = "MSG_ENTER_IP_PORT";
    private static final String MSG_UNKNOWN_BIND_ADDRESS_KEY = "MSG_UNKNOWN_BIND_ADDRESS";
    private static final String MSG_BIND_TEST_FAILED_KEY = "MSG_BIND_TEST_FAILED";
    private static final String MSG_HTTP_URL_COMM_ERROR_KEY = "MSG_HTTP_URL_COMM_ERROR_1";
    private static final String MSG_DERBY_USED_WITH_CLUSTER_KEY = "MSG_DERBY_USED_WITH_CLUSTER";
    
    /**
     * Page's view path 
     */
    private static final String CLUSTER_PAGE_VIEW_PATH = "/WEB-INF/gui_includes/setup/pages/cluster_page.xml";
    
    /**
     * Read for boot-time properties on init and reload, and for the live bind address and port
     * during validation; transient, so Java serialization skips it.
     */
    private transient ServerConfiguration   configuration;

    /**
     * The setup controller
     */
    private SetupController setupController;
    
    /**
     * License information
     */
    private transient ServerLicenseManager licenseBean;
    
    /**
     * Database configuration. It's needed to check if Derby is used as DB which is not
     * suitable with clustering.
     */
    private DatabaseConfigController dbConfigController;
    
    /**
     * Cluster enabled
     */
    private boolean clusterEnabled;
    
    /**
     * Available network interfaces.
     */
    private transient Map<NetworkInterface, List<InetAddress>> networkInterfaces;

    /**
     * Cluster node id.
     */
    private String nodeId;
    
    /**
     * Cluster name.
     */
    private String groupName;
    
    /**
     * Initial hosts (empty string allowed).
     */
    private String initialHosts;
    
    /**
     * Node url
     */
    private String nodeUrl;
    
    /**
     * Node bind address
     */
    private String bindHost;
    
    /**
     * Node bind IP port
     */
    private int bindPort = 7800;
    
    /**
     * Needs the configuration injected first, otherwise the call on a null configuration throws
     * NullPointerException.
     */
    public void init() {
    	loadBootConfiguration();
    }
    
    /**
     * Network interfaces are loaded once per instance by loadNetworkInterfaces(); each host string
     * becomes a SelectItem whose value is also its label.
     */
    public List<SelectItem> getHosts() {
    	List<SelectItem> result = new ArrayList<SelectItem>();
    	for (String host : NetworkUtils.computeHosts(GuiUtils.getRequest(), loadNetworkInterfaces())) {
    		result.add(new SelectItem(host));
    	}
    	return result;
    }
    
    /**
     * Offers candidate node URLs built from the current request and the cached interfaces, in the
     * same way getHosts() offers bind hosts.
     */
    public List<SelectItem> getUrls() {
    	List<SelectItem> result = new ArrayList<SelectItem>();
    	for (String url : NetworkUtils.computeNodeUrls(GuiUtils.getRequest(), loadNetworkInterfaces())) {
    		result.add(new SelectItem(url));
    	}
    	return result;
    }
    
    /**
     * Builds list of {@link CommentedProperty} from data from this page
     * @return the cluster properties
     */
    private List<CommentedProperty> buildClusterProperties() {
    	// An enabled cluster writes seven properties; a disabled one writes only
    	// cluster.enabled=false. The bind address is stored in the form
    	// NetworkUtils.removeInterface returns, the same form validation compares and binds to.
    	List<CommentedProperty> result = new ArrayList<CommentedProperty>();
    	if (clusterEnabled) {
    		result.add(new CommentedProperty("cluster.enabled", "true"));
    		result.add(new CommentedProperty("cluster.node.id", nodeId));
    		result.add(new CommentedProperty("cluster.group.name", groupName));
    		result.add(new CommentedProperty("cluster.jgroups.tcpping.initial_hosts", initialHosts));
    		result.add(new CommentedProperty("cluster.http.url", nodeUrl));
    		result.add(new CommentedProperty("cluster.jgroups.bind_address", NetworkUtils.removeInterface(bindHost)));
    		result.add(new CommentedProperty("cluster.jgroups.start_port", Integer.toString(bindPort)));
    	} else {
    		result.add(new CommentedProperty("cluster.enabled", "false"));
    	}
		return result;
    }
    
    private void loadConfiguration(Map<String, String> properties) {

    	// Boolean.parseBoolean yields false for a missing key or any text other than "true"
    	// (ignoring case); missing string keys leave the matching fields null.
    	setClusterEnabled(Boolean.parseBoolean(properties.get("cluster.enabled")));
		setNodeId(properties.get("cluster.node.id"));
		setGroupName(properties.get("cluster.group.name"));
		setInitialHosts(properties.get("cluster.jgroups.tcpping.initial_hosts"));
		setNodeUrl(properties.get("cluster.http.url"));
		setBindHost(properties.get("cluster.jgroups.bind_address"));
		// A blank port keeps the current field value (7800 before anything is loaded); non-numeric
		// text makes Integer.parseInt throw NumberFormatException out of init or reload.
		String bindPort = properties.get("cluster.jgroups.start_port");
		if (!UnicodeBlanks.isBlank(bindPort)) {
			setBindPort(Integer.parseInt(bindPort));
		}
	}

    /**
     * A failed lookup is logged and an empty map is cached, so it is not retried on this instance.
     * Because the field is transient, a deserialized page starts from null and looks the
     * interfaces up again.
     */
    private Map<NetworkInterface, List<InetAddress>> loadNetworkInterfaces() {
    	if (networkInterfaces == null) {
    		try {
    			networkInterfaces = NetworkUtils.getNetworkInterfaces(false);
    		} catch (Exception e) {
    			logger.error("Could not obtain network interfaces", e);
    			networkInterfaces = Collections.emptyMap();
    		}
    	}
		return networkInterfaces;
	}
	
	// --- implementation of SetupPage ---
	/**
     * @see com.tordarel.server.web.gui.setup.SetupPage#getType()
     */
    @Override
    public ConfigurationCategoryType getType() {
        return ConfigurationCategoryType.CLUSTER;
    }

    /**
     * @see com.tordarel.server.web.gui.setup.SetupPage#getViewPath()
     */
    @Override
    public String getViewPath() {
    	return CLUSTER_PAGE_VIEW_PATH;
    }

	/**
     * @see com.tordarel.server.web.gui.setup.SetupPage#reloadSettings()
     */
    @Override
    public void reloadSettings() {
    	// The flag passed here has no effect in refreshSettings.
    	refreshSettings(false);
    }
    
	public void onValueChange(ValueChangeEvent event) {
    	// only if the value was changed for real
		if (GuiUtils.isActualChange(event)) {
    		setupController.markCategoryPending(getType());
    	}
    }

	public String reload() {
    	// A null outcome keeps JSF on the current view.
    	refreshSettings(true);
		return null;
	}

	/**
     * Reloads configuration and updates UI.
     */
    private void refreshSettings(boolean showMessages) {
    	
    	// Discards unsaved edits by reloading every field from the boot-time properties; the
    	// pending mark is then cleared because the form matches the stored state again.
    	loadBootConfiguration();

    	// reset is pending
    	setupController.clearCategoryPending(getType());
    }

	public String save() {
    	// Messages are shown in both branches, so warnings such as a missing licence or a node id
    	// already in use also appear after a successful save. On failure the request attribute
    	// invalidPage is set to TRUE for the view to read.
    	List<Message> messages = new ArrayList<>();
    	if (validateSettings(messages)) {
    		messagesBean.addMessages(messages);
    		saveSettings();
    	} else {
    		messagesBean.addMessages(messages);
			FacesContext.getCurrentInstance().getExternalContext().getRequestMap().put("invalidPage", Boolean.TRUE);
    	}
		return null;
	}

	public String saveForce() {
		// Writes whatever the fields hold, with no validation.
		saveSettings();
		return null;
	}

	/**
     * Saves the settings from this page.
     */
	private void saveSettings() {
    	// stores new cluster configuration
    	if (setupController.updateCategory(getType(), buildClusterProperties())) {
    		// reset is pending
    		setupController.clearCategoryPending(getType());
    	}
    }
    
    private void loadBootConfiguration() {
    	loadConfiguration(configuration.getBootTimeProperties());
    }

	/**
     * Validates new settings and shows result.
     * @return <code>null</code>
     */
    public String validateClusterConfig() {
    	// When the check passes, only the info message is shown and any collected warnings are
    	// dropped; errors and warnings are shown only when it fails.
    	List<Message> messages = new ArrayList<>();
    	if (validateSettings(messages)) {
    		messagesBean.addMessage(Message.createKeyMsg(MessageType.info, MSG_CLUSTER_CONFIG_VALID_KEY));
    	} else {
    		messagesBean.addMessages(messages);
    	}
    	return null;
    }
    
    /**
     * Validates current setting.
     * @return <code>true</code> if the settings are valid
     */
	private boolean validateSettings(List<Message> messages) {
		// Checks keep running after a failure, so the user sees every error at once instead of one
		// per attempt.
		boolean result = true;
		
		// A disabled cluster needs no further settings and always validates.
		if (!clusterEnabled) {
			return result;
		}
		
		// A missing clustering licence only warns and does not make the settings invalid.
		if (!licenseBean.isClustering()) {
			messages.add(Message.createKeyMsg(MessageType.warn, MSG_CLUSTER_ENABLED_WITHOUT_LICENCE_KEY));
		}

		// node id
		if (UnicodeBlanks.isBlank(nodeId)) {
			messages.add(Message.createKeyMsg(MessageType.error, MSG_ENTER_CLUSTER_NODE_ID_KEY));
			result = false;
		} else if (dbConfigController.getNodeIds(false).contains(nodeId)) {
			messages.add(Message.createKeyMsg(MessageType.warn, MSG_NODE_ID_USED_KEY).addParam(nodeId));
		}
		
		// group name
		if (UnicodeBlanks.isBlank(groupName)) {
			messages.add(Message.createKeyMsg(MessageType.error, MSG_ENTER_CLUSTER_NAME_KEY));
			result = false;
		}

		// node url
		if (UnicodeBlanks.isBlank(nodeUrl)) {
			messages.add(Message.createKeyMsg(MessageType.error, MSG_ENTER_NODE_URL_KEY));
			result = false;
		} else {
			// try to connect
			try {
				// Any exception while connecting to the URL makes the settings invalid; the error
				// message carries the URL as a parameter.
				NetworkUtils.validataConnection(nodeUrl);
			} catch (Exception e) {
				result = false;
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, MSG_HTTP_URL_COMM_ERROR_KEY, e).addParam(nodeUrl));
			}
		}

		// jgroups addresses
		if (UnicodeBlanks.isBlank(bindHost)) {
			messages.add(Message.createKeyMsg(MessageType.error, MSG_ENTER_BIND_ADDRESS_KEY));
			result = false;
		}
		// Only non-positive ports are rejected here. A port above 65535 makes the
		// InetSocketAddress in testBind throw IllegalArgumentException, which the generic catch
		// reports as a failed bind test.
		if (bindPort <= 0) {
			messages.add(Message.createKeyMsg(MessageType.error, MSG_ENTER_IP_PORT_KEY));
			result = false;
		}
		
		// A null database type counts the same as Derby.
		if (dbConfigController.getDatabase() == null || dbConfigController.getDatabase() == DbConfigController.DBType.DERBY) {
			messages.add(Message.createKeyMsg(MessageType.error, MSG_DERBY_USED_WITH_CLUSTER_KEY));
			result = false;
		}
		
		// The bind test runs only after every earlier check passed, so a blank bind host never
		// reaches InetAddress.getByName.
		if (result) {
			try {
				boolean testIpPorts = true;
				// While this node already runs in a cluster, its own socket occupies the live
				// address and port, so binding to the same pair would fail. The comparison is
				// plain text: live "hostA:7800" against new "hostA:7800" skips the test, but a
				// host name versus the IP of the same machine does not match, so the test still
				// runs.
				if (serverFacade.isCluster()) { // server is running with cluster
					// if the ip:port is already being used by this node, don't try to test
					// as it would fail as the ports are occupied
					String bindAddrPort = configuration.getProperty("cluster.jgroups.bind_address") + ":" + configuration.getProperty("cluster.jgroups.start_port");
					String newAddrPort = NetworkUtils.removeInterface(bindHost) + ":" + bindPort;
					testIpPorts = !bindAddrPort.equals(newAddrPort);
				}
				if (testIpPorts) {
					// try to bind socket on the address:port assuming all parsing and conversions were correct
					testBind(InetAddress.getByName(NetworkUtils.removeInterface(bindHost)), bindPort);
				}
			} catch (UnknownHostException e) {
				// Caught before the generic Exception because UnknownHostException is more
				// specific; other failures, such as a port already in use, fall to the second
				// catch.
				result = false;
				messages.add(Message.createKeyMsg(MessageType.error, MSG_UNKNOWN_BIND_ADDRESS_KEY, e));
			} catch (Exception e) {
				result = false;
				messages.add(Message.createKeyMsg(MessageType.error, MSG_BIND_TEST_FAILED_KEY, e));
			}
		}
		
		return result;
	}
	
	/**
	 * Binds an unbound ServerSocket and always closes it in finally, ignoring close errors; a bind
	 * failure propagates as IOException. The port is released at once, so this proves only that it
	 * was free at that moment.
	 */
	private void testBind(InetAddress address, int requestedPort) throws IOException {
		ServerSocket sock = null;
		try {
			sock = new ServerSocket();
			sock.bind(new InetSocketAddress(address, requestedPort));
		} finally {
			if (sock != null) {
				try {
					sock.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * Handles url selection from list of possible values.
	 */
	public void onUrlSelected() {
		// Fills the bind host from the URL's host only while the bind host is still blank; a
		// malformed URL leaves it blank.
		if (!UnicodeBlanks.isBlank(nodeUrl) && UnicodeBlanks.isBlank(bindHost)) {
			// copy host
			try {
				setBindHost(new URL(nodeUrl).getHost());
			} catch (MalformedURLException e) {
				// skip
			}
		}
	}
	
	/**
	 * Handles address selection from list of possible values.
	 */
	public void onAddressSelected() {
		// Builds a node URL from the bind host, passed through NetworkUtils.removeInterface, and
		// the current request, but only while the URL is still blank, so a URL the user entered is
		// never overwritten.
		if (!UnicodeBlanks.isBlank(bindHost) && UnicodeBlanks.isBlank(nodeUrl)) {
			// copy host
			String host = NetworkUtils.removeInterface(bindHost);
			setNodeUrl(NetworkUtils.computeNodeUrl(host, GuiUtils.getRequest()));
		}
	}
	
	/**
	 * Node id
	 */
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Group name
	 */
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	/**
	 * Initial hosts
	 */
	public String getInitialHosts() {
		return initialHosts;
	}
	public void setInitialHosts(String initialHosts) {
		this.initialHosts = initialHosts;
	}
	
	/**
	 * Node url
	 */
	public String getNodeUrl() {
		return nodeUrl;
	}
	public void setNodeUrl(String nodeUrl) {
		this.nodeUrl = nodeUrl;
	}
	
	/**
	 * Bind host
	 */
	public String getBindHost() {
		return bindHost;
	}
	public void setBindHost(String bindHost) {
		this.bindHost = bindHost;
	}
	
	/**
	 * Bind port
	 */
	public int getBindPort() {
		return bindPort;
	}
	public void setBindPort(int bindPort) {
		this.bindPort = bindPort;
	}
	
	/**
	 * Cluster enabled
	 */
	public boolean isClusterEnabled() {
		return clusterEnabled;
	}
	public void setClusterEnabled(boolean clusterEnabled) {
		this.clusterEnabled = clusterEnabled;
	}

	@Resource
	public void setDbConfigController(DatabaseConfigController dbConfigController) {
		this.dbConfigController = dbConfigController;
	}

	@Resource
	public void setSetupController(SetupController setupController) {
		this.setupController = setupController;
	}

	@Resource
	public void setCloverConfiguration(ServerConfiguration confication) {
		this.configuration = confication;
	}
	
	@Resource
	public void setLicenseBean(ServerLicenseManager licenseBean) {
		this.licenseBean = licenseBean;
	}

}
