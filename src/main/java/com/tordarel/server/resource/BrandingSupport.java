package com.tordarel.server.resource;

/**
 * Static helpers for product names that can be overridden by a branding messages file. Every
 * getter falls back to a built-in default, so callers always receive a non-null name.
 */
public class BrandingSupport {
	
	/**
	 * Name of the PrimeFaces theme used for branding.
	 */
	public static final String PRIMEFACES_THEME_PREFIX = "primefaces-clover";
	
	/**
	 * Name of the branding directory.
	 */
	public static final String BRANDING_DIR = "clover-branding";
	
	/**
	 * Name of the branding directory for DataApp.
	 */
	public static final String DATAAPP_BRANDING_DIR = "dataapp-branding";
	
	/** File with theme customization. */
	public static final String THEME_CSS_FILE = "theme.css";
	
	/** Directory with the client UI template customizations. */
	public static final String FACELETS_PATH = "META-INF/" + BRANDING_DIR + "/facelets";
	
	/**
	 * Properties file with branding related messages.
	 */
	public static final String BRANDING_MESSAGES_FILE = "META-INF/" + BRANDING_DIR + "/messages.properties";
	
	/**
	 * Properties file with additional configuration properties.
	 */
	public static final String BRANDING_CONFIG_FILE = "META-INF/" + BRANDING_DIR + "/config.properties";
	
	/**
	 * Keys looked up in the combined message bundle; a branding messages.properties overrides them
	 * by defining the same key.
	 */
	private static final String SHORT_NAME_KEY = "MSG_PRODUCT_NAME_SHORT";
	private static final String SERVER_NAME_KEY = "MSG_PRODUCT_NAME_SERVER";
	private static final String RUNTIME_NAME_KEY = "MSG_PRODUCT_NAME_RUNTIME";
	private static final String CLUSTER_NODE_NAME_KEY = "MSG_PRODUCT_NAME_CLUSTER_NODE";
	
	/**
	 * Returns the short product name.
	 * @return the short product name
	 */
	public static String getShortProductName() {
		return lookupMessage(SHORT_NAME_KEY, "CloverDX");
	}
	
	/**
	 * Returns the server product name.
	 * @return the server product name
	 */
	public static String getServerProductName() {
		return lookupMessage(SERVER_NAME_KEY, "CloverDX Server");
	}
	
	/**
	 * Returns the runtime product name.
	 * @return the runtime product name
	 */
	public static String getRuntimeProductName() {
		return lookupMessage(RUNTIME_NAME_KEY, "CloverDX Runtime");
	}

	/**
	 * Returns the cluster node product name.
	 * @return the cluster node product name
	 */
	public static String getClusterNodeProductName() {
		return lookupMessage(CLUSTER_NODE_NAME_KEY, "CloverDX Cluster Node");
	}
	
	/**
	 * Any failure in the bundle, including a missing key, is swallowed so that branding can never
	 * break name lookup; the default is returned instead.
	 */
	private static String lookupMessage(String key, String defaultValue) {
		String msg = null;
		try {
			msg = MessageBundle.getInstance().getString(key);
		} catch (Exception e) {
			// ignore
		}
		
		// A null result also covers the case where neither bundle defines the key.
		return msg != null ? msg : defaultValue;
	}
}
