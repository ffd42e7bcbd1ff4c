package com.tordarel.server.license;

import com.tordarel.license.CloverProduct;
import com.tordarel.license.LicenseManager;
import com.tordarel.license.LicenseParser;
import com.tordarel.license.LicenseSource;
import com.tordarel.license.api.LicenseType;
import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.license.source.DirectoryLicenseSource;
import com.tordarel.license.source.SingleLicenseSource;
import com.tordarel.server.Msg;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.ConfigurationService;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.datamanager.DataSetManager;
import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.facade.api.exceptions.CloverLicenseException;
import com.tordarel.server.facade.api.exceptions.NumberOfDataManagerUsersExceededException;
import com.tordarel.server.facade.api.exceptions.NumberOfWranglerUsersExceededException;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.persistent.CloverLicense;
import com.tordarel.server.security.LicenseMaxUserCounts;
import com.tordarel.server.security.LicenseModules;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.wrangler.WranglerService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.util.MiscUtils;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;

public class ServerLicenseManager {
	private static final Logger LOG = Logger.getLogger(ServerLicenseManager.class);

    private static final String RUNTIME_PACKAGE = "com.tordarel.runtime";
	private static final String SERVER_PACKAGE = "com.tordarel.server";
	private static final int PRODUCT_MAJOR_VERSION = 6;
	private static final int PRODUCT_MINOR_VERSION = 5;
	
	private static final String PROCESSOR_COUNT_ARG = "-XX:ActiveProcessorCount";

	
	private long startTime = System.currentTimeMillis();
	private boolean autoLoadAbandoned = false;
	

    public final static String LICENSE_PREFIX = "li";	
	/* Property file variables */
	public final static String PROPERTY_LICENSE_FILE = "license.file";
	public static final String PROPERTY_LICENSE_DIR = "license.dir";
	private static final String PROPERTY_LICENSE_CLEAR = "license.clear";
	
    private static final String CLOVER_PROPERTY_PREFIX = "clover.";
    
    private static final long AUTO_LOAD_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);


	/**
	 * License expiring threshold. If less than this amount of days remains
	 * before license expiration, a warning is shown.
	 */
    private static final int EXPIRING_SOON_DAYS = 31;
    
	private final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
	private final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

	private ServerConfiguration configuration;
	private ClusterInfoGatherer clusterInfoGatherer;
	private PersistenceService persistenceService;
	private ClusterProxy clusterProxy;
	private ConfigurationService configurationManager;
	private ServerEventCreator serverEventCreator;
	private WranglerService wranglerManager;
	private DataSetManager dataSetManager;

	private boolean initialized = false;
	private boolean loaded = false;

	
	/**
	 * 
	 * @return CloverProduct representing CloverDX Runtime
	 */
	public static CloverProduct getProductRuntime() {
		return new CloverProduct("CloverDX Runtime", RUNTIME_PACKAGE, PRODUCT_MAJOR_VERSION, PRODUCT_MINOR_VERSION);
	}
	
	/**
	 * Methods for creating CloverProduct instances
	 * 
	 * @return CloverProduct representing CloverDX Server
	 */
	public static CloverProduct getProductServer() {
		return new CloverProduct("CloverDX Server", SERVER_PACKAGE, PRODUCT_MAJOR_VERSION, PRODUCT_MINOR_VERSION);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isExpired() {
		ensureLicenseLoaded();

		// With no current product the license is treated as expired, and isNonProduction likewise
		// returns true.
		final CloverProduct currentProduct = getCurrentProduct();
		if (currentProduct != null)
			return LicenseManager.getInstance().isExpired(currentProduct);
		else
			return true;
	}
	
	public boolean isNonProduction() {
		ensureLicenseLoaded();

		final CloverProduct currentProduct = getCurrentProduct();
		if (currentProduct != null)
			return LicenseManager.getInstance().isNonProduction(currentProduct);
		else
			return true;
	}

	public boolean isLicenseLoaded() {
		ensureLicenseLoaded();
		
		return LicenseManager.getInstance().isLicenseLoaded();
	}

	/**
	 * 
	 * @return Returns true if product version of <strong>any activated license</strong> is compatible with current CloverDX version
	 */
	public boolean isVersionCompatible() {
		ensureLicenseLoaded();

		// check if current product is compatible with any license
		final LicenseDescriptor ld = LicenseManager.getInstance().getValidCloverProductLicense(getCurrentProduct(), true);
		if (ld != null) return true;
		
		return false;
	}

	/**
	 * 
	 * @param licenseId
	 * @return Returns true if product version of <strong>a specific license</strong> is compatible with current CloverDX version
	 */
	public boolean isVersionCompatible(long licenseId) {
		ensureLicenseLoaded();

		LicenseDescriptor licenseDescriptor = getLicenseDescriptor(licenseId);
		if (licenseDescriptor != null) {
			return licenseDescriptor.isVersionCompatible(getCurrentProduct());
		}
		return false;
	}

	public boolean isCommercial() {
		ensureLicenseLoaded();

		final CloverProduct currentProduct = getCurrentProduct();
		if (currentProduct != null)
			return LicenseManager.getInstance().isCommercial(currentProduct);
		else
			return false;
	}

	public boolean isEvaluation() {
		ensureLicenseLoaded();

		final CloverProduct currentProduct = getCurrentProduct();
		if (currentProduct != null)
			return LicenseManager.getInstance().isEvaluation(currentProduct);
		else
			return false;
	}

	/**
	 * 
	 * @param licenseId
	 * @return Name of the first product of the license that is compatible with the current product, or empty string if there is none
	 */
	public String getLicenseType(long licenseId) {
		ensureLicenseLoaded();
		CloverProduct currentProduct = getCurrentProduct();
		
    	LicenseDescriptor licenseDescriptor = getLicenseDescriptor(licenseId);
    	if (licenseDescriptor != null) {
    		// The first product in license order that is compatible with the current product
    		// decides the name. With none, "" is returned.
    		for (CloverProduct cloverProduct: licenseDescriptor.getProducts()) {
    			if (currentProduct.isCompatible(cloverProduct)) {
    				return cloverProduct.getProductName();
    			}
    		}
    	} 
    	
    	return "";
	}

	public List<LicenseDescriptor> getAllLicenses() {
		ensureLicenseLoaded();
		
		return LicenseManager.getInstance().getUniqueLicenseDescriptors();
	}
	
	public List<LicenseDescriptor> getAllStoredLicenses() {
		ensureLicenseLoaded();

		return LicenseManager.getInstance().getAllStoredLicenseDescritors();
	}
	
	public String getRegistrationCode() {
		ensureLicenseLoaded();

		final LicenseDescriptor license = getLicenseDescriptor();
		if (license != null)
			return license.getLicenseNo();
		else
			return null;
	}

	public String getRegistrationCodes() {
		StringBuffer rc = new StringBuffer();
		ensureLicenseLoaded();

		for (LicenseDescriptor license : LicenseManager.getInstance().getUniqueLicenseDescriptors()) {
			rc.append(license.getLicenseNo());
			rc.append("\n");
		}
		return rc.toString();
	}

	public List<String> getRegistrationCodesList() {
		List<String> rc = new ArrayList<>();
		ensureLicenseLoaded();

		for (LicenseDescriptor license : LicenseManager.getInstance().getUniqueLicenseDescriptors()) {
			rc.add(license.getLicenseNo());
		}
		return rc;
	}

	public LicenseDescriptor getLicenseDescriptor(long licenseId) {
		LicenseManager manager = LicenseManager.getInstance();
		return manager.getLicenseDescriptor(licenseId);
	}

	/**
	 * Active, valid licenses are preferred. Only when none exists does this fall back to one that
	 * is merely compatible, so the result may be expired or not yet active.
	 */
	public LicenseDescriptor getLicenseDescriptor() {
		LicenseDescriptor ret = findLicenseDescriptor(false);
		if (ret == null) {
			//if no valid or active but just compatible license is found
			ret = findLicenseDescriptor(true);
		}
		return ret;
	}
	
    private LicenseDescriptor findLicenseDescriptor(boolean allowOldLicense) {
            LicenseDescriptor ret = LicenseManager.getInstance().getValidCloverProductLicense(getCurrentProduct(), allowOldLicense);
        return ret;
    }

    /**
     * The runtime.embedded.enabled property selects which product every license lookup in this
     * class is made against.
     */
    private CloverProduct getCurrentProduct() {
    	return isRuntimeEmbedded() ? getProductRuntime() : getProductServer();
    }

	private boolean isRuntimeEmbedded() {
		return configuration.getBooleanProperty("runtime.embedded.enabled");
	}

    private List<String> getLicensedPlatforms() {
		String[] platforms = LicenseManager.getInstance().getLicensedValue(getCurrentProduct(), "com.tordarel.server.platform");
		List<String> pls = new ArrayList<String>();
		if (platforms == null)
			return pls;
		
		for (String p : platforms) {
			// Blank entries are dropped and duplicates after trimming are kept only once, so the
			// empty-list check in checkPlatform can disable the check.
			if (p != null && p.trim().length() > 0) {
			    p = p.trim();
			    
			    if (!pls.contains(p))
					pls.add(p);
			}
		}
		
		return pls;
	}

	public String getPlatform() {
		ensureLicenseLoaded();

		final String[] platforms = LicenseManager.getInstance().getLicensedValue(getCurrentProduct(), "com.tordarel.server.platform");
		if (platforms != null && platforms.length > 0) {
			return platforms[0];
		}
		return null;
	}

	public void checkCpus() {
        ensureLicenseLoaded();

		// The -XX:ActiveProcessorCount JVM option changes what getAvailableProcessors reports, so
		// the CPU count cannot be checked while it is set. Startup is refused instead.
		if (hasProcessorCountArg()) {
			throw new CloverLicenseException(Msg.getMsg("MSG_KEY_LICENSE_ACTIVE_PROCESSOR_COUNT_ARG_DETECTED"));
		}
		
		int availableCpus = osBean.getAvailableProcessors();
		int maxCpus = getMaxCpus();
		// For example, 16 available CPUs against a licensed maximum of 8 throws. With no license
		// the maximum is 0, so any machine fails.
		if (availableCpus > maxCpus) {
			throw new CloverLicenseException(Msg.getMsg("MSG_KEY_LICENSE_TOO_MANY_CPUS", availableCpus, maxCpus));
		}
	}
	
	public boolean isCPULimitReached(){
        ensureLicenseLoaded();
		
		// With the processor-count option set, this reports false. Rejecting that setup is left to
		// checkCpus.
		if (hasProcessorCountArg()) {
			return false;
		}

		return osBean.getAvailableProcessors() > getMaxCpus();
	}

	private boolean hasProcessorCountArg(){
	    return runtimeBean.getInputArguments().stream().anyMatch(arg -> arg.startsWith(PROCESSOR_COUNT_ARG));
	}

	public void checkLicenseModule(LicenseModules module) {
        ensureLicenseLoaded();

        if (!LicenseManager.getInstance().isFeatureLicensed(
				getCurrentProduct(), SERVER_PACKAGE + "." + module.name())) {
			throw new CloverLicenseException(Msg.getMsg("MSG_KEY_LICENSE_UNLICENCED_MODULE", module.getTitle()));
		}
	}

	public int getMaxCpus() {
		ensureLicenseLoaded();

		// A negative count means no license was found and is reported as 0.
		final int maxCpus = LicenseManager.getInstance().getLicensedValueCount(getCurrentProduct(), "com.tordarel.server.maxCpuCores");
		// if no license was found return 0 
		return maxCpus < 0 ? 0 : maxCpus;
	}

	public int getAvailableCpus() {
		return osBean.getAvailableProcessors();
	}
	
	
	public void checkPlatform() {
        ensureLicenseLoaded();

        List<String> pls = getLicensedPlatforms();

        // if no platforms found - check disabled
        if (pls == null || pls.size() == 0) {
            return;
        }
	    
	  	String platform = osBean.getName();	
	      // The match is a case-insensitive substring of the OS name. For example, a licensed
	      // "linux" matches "Linux". The first match accepts the platform.
	      for (String pl : pls) {
	          pl = pl.trim().toLowerCase();
	          
	          platform = platform.toLowerCase();
	          if (platform.contains(pl)) {
	              return ;
	          }
	      }
	      
		
		throw new CloverLicenseException(Msg.getMsg("MSG_KEY_LICENSE_UNLICENCED_PLATFORM", getPlatform(), platform));
	}

	/**
	 * Generic method to retrieve license boolean value by module name.
	 * 
	 * @param module
	 * @return true if the feature value of the given license is "true", false otherwise
	 */
    public boolean getFeatureStatus(String module, long licenseId) {
        String featureText = getLicensedFeatures(licenseId).get(SERVER_PACKAGE + "." + module);
        boolean licenseStatus;
        try
		{
        	// Boolean.parseBoolean returns false for null or any text other than "true" in any
        	// case, so a missing feature reads as disabled.
        	licenseStatus = Boolean.parseBoolean(featureText);
			if (licenseStatus == false) {
				return false;
			}
		} catch (Exception e)
		{
			return false;
		}
        return true;
    }	
    
    /**
	 * Generic method to retrieve license int value by module name.
	 * 
	 * @param moduleText
	 * @return the feature value of the given license, or 0 if it is not a number
	 */
	public int getFeatureValue(String moduleText, long licenseId) {
        String featureText = getLicensedFeatures(licenseId).get(SERVER_PACKAGE + "." + moduleText);
		// A missing feature gives null, which Integer.parseInt rejects with NumberFormatException,
		// so missing and non-numeric values both give 0.
		try {
            return Integer.parseInt(featureText);
		} catch (NumberFormatException e) {
			return 0;
		}
	}    
	
    /**
	 * Generic method to retrieve license string value by module name.
	 * 
	 * @param module
	 * @return the feature value of the given license, or empty string if it is not set
	 */
    public String getFeatureText(String module, long licenseId) {
        String featureText = getLicensedFeatures(licenseId).get(SERVER_PACKAGE + "." + module);
        // A missing feature is reported as "", never null.
        if (featureText == null) {
        	return "";
        }
        return featureText;
    }    

	/**
	 * Generic method to retrieve license feature status by the module
	 * 
	 * @param module
	 * @return true if a module is licensed, false otherwise
	 */
	private boolean isModuleLicensed(final LicenseModules module) {
		if (module == null) {
			return false;
		}
		ensureLicenseLoaded();
		return LicenseManager.getInstance().isFeatureLicensed(getCurrentProduct(), SERVER_PACKAGE + "." + module.name());
	}

	/**
	 * Generic method to retrieve license feature status by the sub-module (eg. com.tordarel.server.edi.edifact)
	 * 
	 * @param module
	 * @return true if a module is licensed, false otherwise
	 */
	private boolean isSubModuleLicensed(final LicenseModules module, final LicenseModules subModule) {
		// Only the parent module is checked for null. The key nests the submodule under it, for
		// example "com.tordarel.server.edi.edifact".
		if (module == null) {
			return false;
		}
		ensureLicenseLoaded();
		return LicenseManager.getInstance().isFeatureLicensed(getCurrentProduct(), SERVER_PACKAGE + "." + module.name() + "." + subModule.name());
	}

	/**
	 * Check if we are running in runtime-mode
	 * @return boolean (true if runtime mode)
	 */
    public boolean isRuntimeMode() {
		return isModuleLicensed(LicenseModules.runtimeMode);
    }
    
	/**
	 * Checks if scheduler is available
	 * 
	 * @return boolean (true if scheduler is available)
	 */
	public boolean isScheduling() {
		return isModuleLicensed(LicenseModules.scheduling);
	}

	/**
	 * Checks if JobFlow event listeners are available
	 * 
	 * @return true if JobFlow event listeners are available, false otherwise
	 */
	public boolean isJobflowEventsListener() {
		return isModuleLicensed(LicenseModules.jobflowEventsListener);
	}
	
	/**
	 * Checks if Graph event listeners are available
	 * 
	 * @return true if Graph event listeners are available, false otherwise
	 */
	public boolean isGraphEventsListener() {
		return isModuleLicensed(LicenseModules.graphEventsListener);
	}
	
	/**
	 * Checks if file event listeners are available
	 * 
	 * @return true if File event listeners are available, false otherwise
	 */
	public boolean isFileEventsListener() {
		return isModuleLicensed(LicenseModules.fileEventsListener);
	}
	
	/**
	 * Checks if JMS event listener is available
	 * 
	 * @return true if JMS event listener is available, false otherwise
	 */
	public boolean isJmsEventsListener() {
		return isModuleLicensed(LicenseModules.jmsEventsListener);
	}
	
	/**
	 * Checks if Apache Kafka event listener is available
	 * 
	 * @return true if Kafka event listener is available, false otherwise
	 */
	public boolean isKafkaEventsListener() {
	    return isModuleLicensed(LicenseModules.kafkaEventsListener);
	}
	
	/**
	 * Checks if Apache Groovy event listener is available
	 * 
	 * @return true if Groovy event listener is available, false otherwise
	 */
	public boolean isGroovyEventsListener() {
	    return isModuleLicensed(LicenseModules.groovyEventsListener);
	}

	/**
     * Checks if task event listener is available
     * 
     * @return true if task event listener is available, false otherwise
     */
    public boolean isTaskEventsListener() {
        return isModuleLicensed(LicenseModules.taskEventsListener);
    }
	
	/**
	 * Checks if clustering is available
	 * 
	 * @return true if clustering is available, false otherwise
	 */
	public boolean isClustering() {
		return isModuleLicensed(LicenseModules.clustering);
	}
	
    /**
     * Checks if partitioning for clustering is available.
     * 
     * @return true if partitioning is available, false otherwise
     */
    public boolean isPartitioning() {
		return isModuleLicensed(LicenseModules.partitioning);
    }
    
    /**
     * Checks if sandboxes for multi-user environments are available.
     * 
     * @return true if sandboxes are available, false otherwise
     */
    public boolean isSandboxes() {
		return isModuleLicensed(LicenseModules.sandboxes);
    }
    
	/**
	 * Returns maximum cluster nodes
	 * 
	 * @return maximum cluster nodes
	 */
	public int getMaxClusterNodes() {
		ensureLicenseLoaded();
		final int maxNodes = LicenseManager.getInstance().getLicensedValueCount(getCurrentProduct(), "com.tordarel.server.maxClusterNodes");
		
    	// if no license was found return 0 
		return maxNodes < 0 ? 0 : maxNodes;
	}

	/**
	 * Checks if simple HTTP API is available
	 * 
	 * @return true if simple HTTP API is available, false otherwise
	 */
	public boolean isSimpleHttpApi() {
		return isModuleLicensed(LicenseModules.simpleHttpApi);
	}

	/**
	 * Checks if JMX API is available
	 * 
	 * @return true if JMX API is available, false otherwise
	 */
	public boolean isJmxApi() {
		return isModuleLicensed(LicenseModules.jmxApi);
	}

	/**
	 * Checks if subgraph module is available
	 * 
	 * @return true if subgraph module is available, false otherwise
	 */
	public boolean isSubgraph() {
		return isModuleLicensed(LicenseModules.subgraph);
	}

	/**
	 * Checks if data service module is available
	 * 
	 * @return true if data service module is available, false otherwise
	 */
	public boolean isDataService() {
		return isModuleLicensed(LicenseModules.dataService);
	}

	/**
	 * Checks if EDI module is available - EDIFACT/HL7
	 * 
	 * @return true if EDI module is available, false otherwise
	 */
	public boolean isEDI() {
		return isModuleLicensed(LicenseModules.edi);
	}

	/**
	 * Checks if EDIFACT module is available
	 * 
	 * @return true if EDIFACT module is available, false otherwise
	 */
	public boolean isEDIFACT() {
		return isSubModuleLicensed(LicenseModules.edi, LicenseModules.edifact);
	}

	/**
	 * Checks if HL7 module is available
	 * 
	 * @return true if HL7 module is available, false otherwise
	 */
	public boolean isHL7() {
		return isSubModuleLicensed(LicenseModules.edi, LicenseModules.hl7);
	}

	public int getMaxWranglerUsers() {
		return getMaxUserCount(LicenseMaxUserCounts.maxWranglerUsers);
	}
	
	public int getMaxDataManagerUsers() {
		return getMaxUserCount(LicenseMaxUserCounts.maxDataManagerUsers);
	}

	/**
	 * Returns maximum number of users for specified feature
	 * @return maximum number of users for specified feature
	 */
	private int getMaxUserCount(final LicenseMaxUserCounts moduleName) {
		ensureLicenseLoaded();
		final int maxUsers = LicenseManager.getInstance().getLicensedValueCount(getCurrentProduct(), SERVER_PACKAGE + "." + moduleName.name());
		
		// if no license was found return 0 
		return maxUsers < 0 ? 0 : maxUsers;
	}

	
	public void checkWranglerUsers() {
		checkWranglerUsers(false);
	}

	public void checkWranglerUsers(boolean addingOneWorkspace) {
        ensureLicenseLoaded();

		final int actual = wranglerManager.getWorkspaceCount();
		final int allowed = getMaxWranglerUsers();
		
		// When a workspace is about to be added, reaching the limit already fails. For example,
		// with 5 allowed and 5 existing, adding throws, while a plain check passes until there are
		// 6.
		if ((actual > allowed) || (addingOneWorkspace && (actual >= allowed))) {
			throw new NumberOfWranglerUsersExceededException(Msg.getMsg("MSG_KEY_LICENSE_TOO_MANY_WRANGLER_USERS", actual, allowed));
		}
	}

	public void checkDataManagerUsers() {
        ensureLicenseLoaded();

		// The data set manager's record limit is compared against the licensed user count.
		final int actual = dataSetManager.getRecordLimit();
		final int allowed = getMaxDataManagerUsers();
		
		if (actual > allowed) {
			throw new NumberOfDataManagerUsersExceededException(Msg.getMsg("MSG_KEY_LICENSE_TOO_MANY_DATA_MANAGER_USERS", actual, allowed));
		}
	}
	
	/**
	 * No ensureLicenseLoaded call is made here, but getMaxUserCount makes it. Zero seats, which is
	 * also the result with no license, means no Data Manager access.
	 */
	public boolean hasDataManagerLicenseSeat() {
		final int allowed = getMaxDataManagerUsers();
		return allowed > 0;
	}
	
	public boolean isWranglerUserLimitReached(){
        ensureLicenseLoaded();
        
		final int actual = wranglerManager.getWorkspaceCount();
		final int allowed = getMaxWranglerUsers();
		
		return actual > allowed;
	}

	public boolean isDataManagerUserLimitReached(){
        ensureLicenseLoaded();
        
		final int actual = dataSetManager.getRecordLimit();
		final int allowed = getMaxDataManagerUsers();
		
		return actual > allowed;
	}

	public int getMajorVersion() {
		ensureLicenseLoaded();

		// get major version of a valid license
		LicenseDescriptor licenseDesc = LicenseManager.getInstance().getValidCloverProductLicense(getCurrentProduct(), false);
		if (licenseDesc != null) {
			CloverProduct product = licenseDesc.getProduct(getCurrentProduct().getProductId());
			if (product != null) {
				return product.getProductVersion().getMajor();
			}
		}
		
		// fall back to the built-in product version
		return PRODUCT_MAJOR_VERSION;
	}
	
	/**
	 * Returns major version in license with given id.
	 * 
	 * @param licenseId Database license id
	 * @return Major version
	 */
	public int getMajorVersion(long licenseId) {
		ensureLicenseLoaded();
		
		// Reads the first product listed in the license, whichever product it is.
		return getLicenseDescriptor(licenseId).getProducts().get(0).getProductVersion().getMajor();
	}

	public int getMinorVersion() {
		ensureLicenseLoaded();
		
		// get minor version of a valid license
		LicenseDescriptor licenseDesc = LicenseManager.getInstance().getValidCloverProductLicense(getCurrentProduct(), false);
		if (licenseDesc != null) {
			CloverProduct product = licenseDesc.getProduct(getCurrentProduct().getProductId());
			if (product != null) {
				return product.getProductVersion().getMinor();
			}
		}
		
		// fall back to the built-in product version
		return PRODUCT_MINOR_VERSION;
	}
	
	/**
	 * Returns minor version in license with given id.
	 * 
	 * @param licenseId Database license id
	 * @return Minor version
	 */
	public int getMinorVersion(long licenseId) {
		ensureLicenseLoaded();
		
		return getLicenseDescriptor(licenseId).getProducts().get(0).getProductVersion().getMinor();
	}

    /**
     * Checks whether current license is valid
     * 
     * @throws CloverLicenseException
     */
	public void checkServerLicense() {
		// Without a loaded license, the error names Server or Runtime depending on which product
		// is current. With a license, version compatibility is checked before expiry, so an
		// incompatible and expired license reports incompatibility.
		if (!isLicenseLoaded()) {
			if (getCurrentProduct().isCompatible(getProductServer()) && !isServerLicensed()) {
				throw new CloverLicenseException(Msg.getMsg("MSG_KEY_LICENSE_NO_ACTIVATED"));
			}

			if (getCurrentProduct().isCompatible(getProductRuntime()) && !isRuntimeLicensed()) {
				throw new CloverLicenseException(Msg.getMsg("MSG_KEY_LICENSE_RUNTIME_NO_ACTIVATED"));
			}
		} else {
			if (!isVersionCompatible()) {
				throw new CloverLicenseException(Msg.getMsg(isRuntimeEmbedded() ?
						"MSG_KEY_LICENSE_RUNTIME_INCOMPATIBLE" : "MSG_KEY_LICENSE_INCOMPATIBLE"));
			}

			if (isExpired()) {
				throw new CloverLicenseException(Msg.getMsg(isRuntimeEmbedded() ?
						"MSG_KEY_LICENSE_RUNTIME_EXPIRED" : "MSG_KEY_LICENSE_EXPIRED"));		
			}
		}
	}

	/**
	 * Checks if the CloverDX Server feature is licensed for the current product.
	 * @return  true if the CloverDX Server feature is licensed
	 */
	public boolean isServerLicensed()
	{
        ensureLicenseLoaded();

        // The feature key is the bare package name, which marks the Server product itself.
        return LicenseManager.getInstance().isFeatureLicensed(getCurrentProduct(), SERVER_PACKAGE +"");
	}

	/**
	 * Checks if CloverDX Runtime is licensed.
	 * @return	true if CloverDX Runtime is licensed
	 */
	public boolean isRuntimeLicensed()
	{
		ensureLicenseLoaded();

        return LicenseManager.getInstance().isFeatureLicensed(getCurrentProduct(), SERVER_PACKAGE + ".runtimeMode");
	}

    public Map<String, String> getLicensedFeatures(long licenseId)
	{
        ensureLicenseLoaded();
        
        return LicenseManager.getInstance().getLicenseDetail(getCurrentProduct(), licenseId);
	}

    public void checkCanUseDataService() {
		if (!isDataService()) {
			throw new CloverLicenseException(Msg.getMsg("MSG_KEY_LICENSE_CANNOT_EXECUTE_DATASERVICE"));
		}
	}

    public void checkCanExecuteSubgraph() {
        if (!isSubgraph()) {
            throw new CloverLicenseException(Msg.getMsg("MSG_KEY_LICENSE_CANNOT_EXECUTE_SUBGRAPH"));
        }
    }
    
    /**
     * @throws CloverLicenseException if clustering is not allowed by any loaded license
     */
    public void checkClustering() {
        ensureLicenseLoaded();

        if (!isClustering()) {
            throw new CloverLicenseException(Msg.getMsg("MSG_KEY_LICENSE_CLUSTERING_NOT_ALLOWED"));
        }
    }

	/**
	 * Computes a number of days until the next valid product license expires. This method does not take into account
	 * licenses that are not active yet (i.e. licenses with activation date set in future), expired or incompatible licenses.
	 * @return The biggest number of days until a valid license expires; Integer.MAX_VALUE if no such license has an expiration date.
	 */
    public int getDaysToLicenseExpiration() {
		ensureLicenseLoaded();

        // -1 is a sentinel for "no qualifying license". A qualifying license can itself yield 0,
        // for example when fewer than 24 hours are left, and 0 still beats -1.
        int maxRemainingDays = -1;
        
        for (LicenseDescriptor desc: LicenseManager.getInstance().getUniqueLicenseDescriptors()) {
        	if (desc.isActiveInFuture() || desc.isExpired() || !desc.isVersionCompatible(getCurrentProduct())) {
        		continue;
        	}
        	final int remainingDays = getDaysUntilExpiry(desc);
        	// The latest expiry among active, unexpired, compatible licenses wins. For example,
        	// licenses with 10 and 200 days left give 200.
        	if (remainingDays > maxRemainingDays) {
        		maxRemainingDays = remainingDays;
        	}
        }
        
        // return the biggest value
		if (maxRemainingDays == -1) {
			return Integer.MAX_VALUE;
		}
		
		return maxRemainingDays;
	}

	/**
	 * Computes a number of days until the given license expires.
	 * @param licenseId
	 * @return A number of days until the given license expires; result less than zero means the license is already expired.
	 */
	public int getDaysToLicenseExpiration(long licenseId) {
		ensureLicenseLoaded();
		final LicenseDescriptor desc = getLicenseDescriptor(licenseId);
		
		return getDaysUntilExpiry(desc);
	}
	
	/**
	 * Days are truncated toward zero by integer division. For example, 36 hours left gives 1 day,
	 * and 12 hours past expiry gives 0 rather than -1. A missing descriptor or a missing
	 * expiration date counts as never expiring, Integer.MAX_VALUE.
	 */
	private int getDaysUntilExpiry(final LicenseDescriptor desc) {
		if (desc != null && desc.getExpirationDate() != null) {
			final long ms = desc.getExpirationDate().getTime() - System.currentTimeMillis();
			long result = ms / (1000 * 60 * 60 * 24);
			if (result > Integer.MAX_VALUE) {
				return Integer.MAX_VALUE;
			}
			return (int)result;
		}
		//no expiration date set, higher priority than already expired licenses
		return Integer.MAX_VALUE;
	}
	
	/**
	 * @return true if the number of days until any valid installed license expires is &lt; EXPIRING_SOON_DAYS
	 */
	public boolean isExpiringSoon() {
		return getDaysToLicenseExpiration() < EXPIRING_SOON_DAYS;
	}

	/**
	 * @return true if the number of days until the given license expires is &lt; EXPIRING_SOON_DAYS
	 */
	public boolean isExpiringSoon(long licenseId) {
		return getDaysToLicenseExpiration(licenseId) < EXPIRING_SOON_DAYS;
	}
	

	public Response<Object> reloadAllNodesLicense() {
		Response<Object> res = new Response<>();
		
		// reload license on current node
		res.addMessages(reloadLicenses());

		// send reload command to the other nodes
		clusterInfoGatherer.reinitAsyncMessaging();
		
		List<NodeInfo> nodes = clusterInfoGatherer.getNodesInfoList();
		
		for(NodeInfo node : nodes) {
			final String nodeId = node.getNodeId();
			
			if (!nodeId.equals(clusterInfoGatherer.getNodeId())) {
				// exclude current node
				res.addMessages(clusterProxy.reloadLicense(nodeId));
			}
		}	
				
		return res;
	}

	/**
	 * Reloads all licenses.
	 */
	public Response<Boolean> reloadLicenses() {
		// Forced, so it bypasses both the initialized flag and the auto-load timeout. The event
		// and the configuration updates are sent whether or not loading succeeded.
		Response<Boolean> res = loadLicenses(true);

		// send reload event
		serverEventCreator.sendReloadLicenseEvent();

		// update configuration (including clients update)
		configurationManager.updateCategoryStatus(ConfigurationCategoryType.LICENCE);
		configurationManager.updateCategoryStatus(ConfigurationCategoryType.CLUSTER);

		return res;
	}
	
	/**
	 * Avoids the load call once licenses are loaded, although loadLicenses would also return early
	 * when already initialized.
	 */
	public void tryToLoadLicense() {
		if (!isLoaded()) {
		    ensureLicenseLoaded();
		}
	}
	
	private Response<Boolean> ensureLicenseLoaded() {
		return loadLicenses(false);
	}
	
	/**
	 * Loads licenses from files and directories set in the server configuration,
	 * environment or system properties, and from the database.
	 * 
	 * @param forceReload reload even if the licenses have been loaded already
	 */
	private Response<Boolean> loadLicenses(boolean forceReload) {
		Response<Boolean> res = new Response<>();	
		List<LicenseSource> licenseSources = new ArrayList<LicenseSource>();
		
		// The first successful pass sets initialized, so later unforced calls skip straight to
		// returning an empty response. A pass that ends in CloverLicenseException leaves
		// initialized false, so the next unforced call tries again until the timeout.
		if (forceReload || !initialized) {
			try {
				if (!forceReload ) {
					if (autoLoadAbandoned) {
						LOG.trace("Skip license initialization");
						res.setBean(false);
						return res;
					}
					// With AUTO_LOAD_TIMEOUT_MS at 5 minutes, an unforced call made 301 seconds
					// after startTime sets autoLoadAbandoned and returns false. Every later
					// unforced call then returns at the check above without touching any source.
					if (System.currentTimeMillis() - startTime > AUTO_LOAD_TIMEOUT_MS) {
						autoLoadAbandoned = true;
				        LOG.warn("Valid license wasn't found. No further attempts for automatic loading will be performed."
				        			+ " When the license is available, it can be loaded by \"Reload License\" button in the Server GUI.");
				        res.setBean(false);
						return res;
					}
				}

				// license file from the configuration, then from the environment, then from system properties
		        String licenseFile = configuration.getProperty(PROPERTY_LICENSE_FILE);
		        String property;
		        String value;

		        // The file location is resolved in this order: configuration property, then
		        // environment variable, then system property. Each fallback runs only while the
		        // value found so far is empty.
		        if (StringUtils.isEmpty(licenseFile)) {
					// Try to get property content from environment.
			        property = CLOVER_PROPERTY_PREFIX + PROPERTY_LICENSE_FILE;
			        value = MiscUtils.getEnvSafe(property);
					LOG.info("license file env property " + property + ":" + value);
			        if (value == null) {								
						// Many shells cannot define variables with dots, so the dotted name
						// "clover.license.file" is retried as "clover_license_file".
						property = property.replaceAll("\\.", "_");
						value = System.getenv(property);
						LOG.info("license file env property " + property + ":" + value);
			        }
			        if (value != null) {
			            LOG.info("external license file (environment property):" + value);
			            licenseFile = value;
			        }
		        }

		        if (StringUtils.isEmpty(licenseFile)) {
		              property = CLOVER_PROPERTY_PREFIX + PROPERTY_LICENSE_FILE;
			          value = System.getProperty(property);
					LOG.info("license file system property " + property + ":" + value);
		              if (value == null) {								
		            	  property = property.replaceAll("\\.", "_");
		            	  value = System.getProperty(property);
				  		  LOG.info("license file system property " + property + ":" + value);
		            }
		            if (value != null) {
		            	LOG.info("external license file (system property):" + value);
		                licenseFile = value;
		            }
		        }
				
				// Several files may be listed with ";". A file that is missing, unreadable or
				// malformed adds an error message to the response and is skipped, so the other
				// files still load.
				if(!StringUtils.isEmpty(licenseFile)) {
					LOG.info("property license.file detected, trying to load license from file " + licenseFile);
					
					// allow loading of multiple license files specified by the ; symbol
					String[] files = licenseFile.split(";");
					for (int i = 0; i < files.length; i++) {
						SingleLicenseSource source = loadLicenseFile(files[i], res);
						if (source != null)	licenseSources.add(source);
					}	
				}
				
				/* License directories, separated by ; symbol, taken from the configuration,
				 * then from the environment, then from system properties
				 */
				String licenseDirs = configuration.getProperty(PROPERTY_LICENSE_DIR);
				if(StringUtils.isEmpty(licenseDirs)) {
					//try to load value from environment
					property = PROPERTY_LICENSE_DIR;
					property = CLOVER_PROPERTY_PREFIX + property;	//add prefix
					// The dotted variable name is kept when it is set. Otherwise the underscore
					// form is tried, and the lookup below reads whichever name was chosen.
					if (MiscUtils.getEnvSafe(property) == null) {	//replace dots by underscores
						property = property.replace('.', '_');		//in order to get correct variable 
					};
					value = MiscUtils.getEnvSafe(property);
					if ( value != null) {
						licenseDirs = value;
						LOG.info("External license directory " + value + " set by variable " + property);	
					}
				}
				if(StringUtils.isEmpty(licenseDirs)) {
					//if processed fails, we try fetch property from system property
					property = PROPERTY_LICENSE_DIR;
					property = CLOVER_PROPERTY_PREFIX + property;	//add prefix
					if (MiscUtils.getSystemPropertySafe(property) == null) {	//replace dots by underscores
						property = property.replace('.', '_');		//in order to get correct variable 
					};		
					value = MiscUtils.getSystemPropertySafe(property);
					if ( value != null) {
						licenseDirs = value;	
						LOG.info("External license directory " + value + " set by property " + property);
					}
				}
				

				//parse list of licenses separated by ;
				//if no license location has been provided, we will not search for the licenses at all
				if (!UnicodeBlanks.isBlank(licenseDirs)) {
					String dirSplit[] = licenseDirs.split(";");
					for (String instanceDir : dirSplit) {
						Response<DirectoryLicenseSource> dirLicLoad = loadLicenseDirectory(instanceDir);
						res.addMessages(dirLicLoad);
						if (dirLicLoad.getBean() != null)
							licenseSources.add(dirLicLoad.getBean());
					}
				}

				// Stored licenses are cleared only on the automatic first load, never on a forced
				// reload. Otherwise every "Reload License" with license.clear set would wipe
				// licenses that were just uploaded.
				boolean licenseClear = configuration.getBooleanProperty(PROPERTY_LICENSE_CLEAR, false);
				if (!forceReload && licenseClear) {
					// Deleting all licenses to prevent any conflicts
					deleteStoredLicenses();
				}

				LOG.info("trying to load licenses from database");
				// The database source is always added, even when it holds nothing. This makes
				// licenseSources non-empty from here on, and the same storage also receives
				// licenses stored later.
				DatabaseLicenseStorage dbStorage = new DatabaseLicenseStorage(persistenceService);
				licenseSources.add(dbStorage);

				// check if we have any license available
				boolean isEmpty = true;
				// The list is non-empty if any source yields at least one license, valid or not.
				// This only drives the loaded flag and a warning; validity is judged below.
				for(LicenseSource source : licenseSources) {
					if(!source.getAllCloverLicenses().isEmpty()) {
						// at least one license was found
						isEmpty = false;
					}
				}
				
				if (isEmpty) {
					// if no licenses were found, send message

					// set bean
					res.addMessage(Message.createKeyMsg(Response.MessageType.warn, "MSG_KEY_LICENSE_NO_AVAILABLE"));
					res.setBean(false);

					// set status state
					loaded = false;
					LOG.info("No license loaded, initializing ...");
				} else {
					// if at least one license was found - continue

					loaded = true;
					LOG.info("license loaded, initializing ...");
				}

				// always set storage and re-init license manager
				LicenseManager manager = LicenseManager.getInstance();
				manager.reinit();
				manager.setLicenseStorage(dbStorage);

				if (!licenseSources.isEmpty()) {
					for(LicenseSource source : licenseSources) {
						manager.addLicenseSource(source);
					}

					// Found licenses do not imply a usable one. The bean becomes true only if
					// getLicenseDescriptor finds a license for the current product, possibly
					// through the compatible-only fallback.
					LicenseDescriptor desc = getLicenseDescriptor();
					if (desc != null) {	
						LOG.info("License: " + desc.getProductsAsString());
						
						String installationName = desc.getLocation();
						
						res.setBean(true);
						res.addMessage(Message.createKeyMsg(Response.MessageType.info, "MSG_KEY_LICENSE_LOADED").addParam(installationName));
					} else {
						res.addMessage(Message.createKeyMsg(Response.MessageType.warn, "MSG_KEY_LICENSE_NO_AVAILABLE_VALID").addParam(clusterInfoGatherer.getNodeId()));
						res.setBean(false);
					}
				}
			
				
				initialized = true;
			} catch (CloverLicenseException ex) {
				// A license failure does not stop the server. The caller gets false with an error
				// message, and loaded is reset.
				LOG.warn("Cannot init license; server will run unlicensed; " + ex.getMessage());
				res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_KEY_LICENSE_INIT_ERROR", ex));
				res.setBean(false);
				
				// set status state
				loaded = false;
				
				return res;
			}
		}
		
		return res;
	}
	
	/**
	 * Reads the license file specified by string file path
	 * @param file String path to a license file
	 * @return new SingleLicenseSource from the file, or null if it can't be loaded
	 */
	private SingleLicenseSource loadLicenseFile(String file, Response<Boolean> res) {
		SingleLicenseSource ret = null;

		if (file != null && file.trim().length() > 0) {
			File source = new File(file);
			
			try {
				// A missing file and an unreadable one give the same message. A security-manager
				// denial is reported the same way instead of propagating.
				if (!source.exists() || !Files.isReadable(source.toPath())) {
					res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_KEY_LICENSE_FILE_NOT_ACCESSIBLE").addParam(file));

					return ret;
				}
			} catch (AccessControlException e) {
				LOG.warn("Can't access license file: " + source + " " + e.getMessage());
				res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_KEY_LICENSE_FILE_NOT_ACCESSIBLE", e).addParam(file));

				return ret;
			}

			byte[] license = null;
			
			try (FileInputStream fis = new FileInputStream(source)) {
				license = IOUtils.toByteArray(fis);
			} catch (IOException ex) {
				res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_KEY_LICENSE_FILE_ERROR", ex).addParam(file));
				return ret;
			}

			if (license != null) {
				ret = parseLicenseSource(license, file, res);
			}
		}

		return ret;
	}

	/**
	 * Creates a {@link DirectoryLicenseSource} for the given directory.
	 * @param licensesDirPath directory path
	 * @return response holding the {@link DirectoryLicenseSource}, or without it and with an error message
	 * if the directory doesn't exist or isn't readable
	 */
	private Response<DirectoryLicenseSource> loadLicenseDirectory(String licensesDirPath) {
		Response<DirectoryLicenseSource> res = new Response<>();
		File licenseDir = new File(licensesDirPath);
		
		try {
			// A missing or unreadable directory yields a response with no bean, which the caller
			// skips. A SecurityException is only logged, with no message added.
			if(licenseDir.exists()) {
				if(Files.isReadable(licenseDir.toPath())) {
					// dir exists and is readable - create source
					res.setBean(new DirectoryLicenseSource(licensesDirPath));
				} else {
					// exists but is not readable - error
					res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_KEY_LICENSE_FILE_NOT_ACCESSIBLE"));
					
					LOG.warn("License directory " + licensesDirPath + " is not readable.");
				}
			} else {
				//exists() returned false - no such directory found
				LOG.warn("License directory " + licensesDirPath + " does not exist.");
				res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_KEY_LICENSE_FILE_NOT_ACCESSIBLE").addParam(licensesDirPath));
			}
		} catch (SecurityException ex) {
			LOG.warn("Error while checking license directory " + licensesDirPath, ex);
		}
		
		return res;
	}

	private void deleteStoredLicenses() throws CloverLicenseException {
		int nofLicenses = persistenceService.deleteAllCloverLicenses();
		LOG.debug("Deleted " + nofLicenses + " licenses from the DB");
	}
	
	/**
	 * The delete happens before the reload, so every node reloads from an emptied database. Any
	 * failure in either step becomes one error message, not an exception.
	 */
	public Response<Object> deleteAllLicensesAndReloadNodes() {
		Response<Object> res = new Response<>();

		try {
			// remove all licenses
			persistenceService.deleteAllCloverLicenses();

			// reload licenses on all nodes
			res.addMessages(reloadAllNodesLicense());
		} catch (Exception ex) {
			LOG.error("Failed to remove licenses", ex);
			res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_ERROR_LICENSE_RELOAD_FAILED", ex));
		}

		return res;
	}

	/**
	 * I/O and format errors are turned into messages, and null is returned, so callers can skip
	 * this source and go on with the others.
	 */
	private SingleLicenseSource parseLicenseSource(byte[] licenseAsStream, String stringLic, Response<Boolean> res) {
		SingleLicenseSource ret = null;

		try {
			ret = new SingleLicenseSource(new ByteArrayInputStream(licenseAsStream), stringLic);
			LOG.info("license initialized: " + stringLic);
		} catch (IOException ex) {
			LOG.warn("Cannot init license " + ex.getMessage());
			res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_KEY_LICENSE_FILE_ERROR", ex).addParam(stringLic));
		} catch (ParseException ex) {
			LOG.info("Wrong license format. Maybe there is other license file available so that this is not a problem.");
			res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_KEY_LICENSE_INVALID_FORMAT", ex).addParam(stringLic));
		}
		
		return ret;
	}
	
    /**
     * Validity here only means the data parses. The empty name and throwaway response keep parse
     * messages out of any caller's response.
     */
    private boolean isValidLicenseData(String data) {
        if (data == null) {
            return false;
        }
        
        SingleLicenseSource licenseSource = parseLicenseSource(data.getBytes(), "", new Response<Boolean>());
        return licenseSource != null;
    }
    
    public boolean canRemoveLicense(long id) {
        return LicenseManager.getInstance().canRemoveLicense(id);
    }
    
    public boolean isLicenseActive(long id) {
        return LicenseManager.getInstance().isLicenseActive(id);
    }
    
    public boolean isLicenseActiveInFuture(long id) {
        return LicenseManager.getInstance().isLicenseActiveInFuture(id);
    }
    
    public boolean isLicenseDuplicate(long id) {
        return LicenseManager.getInstance().isLicenseDuplicate(id);
    }

    
    public Response<LicenseDescriptor> storeLicense(CloverLicense license, boolean removeDuplicate) {
        boolean reloadOnAllNodes = false;
        Response<LicenseDescriptor> res = new Response<>();
        
        try {
            // The data must parse as a license source before the descriptor is built. Unparseable
            // data only gets a short format message.
            if (isValidLicenseData(license.getLicenseData())) {
                LicenseDescriptor licenseDescriptor = LicenseParser.parseLicense(new ByteArrayInputStream(license.getLicenseData().getBytes()))
                        .createLicenseDescriptor();

                // The checks stop at the first failure: evaluation over commercial, then expiry,
                // then version. A rejected license is not stored, and no reload is triggered.
                if (licenseDescriptor.getLicenseType() == LicenseType.EVALUATION && isCommercial()) {
                    res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_KEY_LICENSE_CANNOT_USE_EVALUATION"));
                } else if (licenseDescriptor.isExpired()) {
                    res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_KEY_LICENSE_EXPIRED"));
                } else if (!licenseDescriptor.isVersionCompatible(getCurrentProduct())) {
                    res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_KEY_LICENSE_INCOMPATIBLE"));
                } else {
                    res.setBean(LicenseManager.getInstance().storeLicense(licenseDescriptor, removeDuplicate));
                    res.addMessage(Message.createKeyMsg(MessageType.info, "MSG_LICENSE_UPLOADED"));

                    reloadOnAllNodes = true;
                }
            } else {
                res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_KEY_LICENSE_INVALID_FORMAT_SHORT"));
            }
        } catch (Exception ex) {
            LOG.error("Failed to create license", ex);
            res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_ERROR_LICENSE_UPLOAD_FAILED", ex));
        }
        
        // Reloading runs only after a successful store, and its failure is reported separately, so
        // an upload that succeeded stays reported as uploaded.
        if (reloadOnAllNodes) {
            // reload licenses on all nodes
            try {
                res.addMessages(reloadAllNodesLicense());
            } catch(Exception ex) {
                LOG.error("Failed to reload license", ex);
                res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_ERROR_LICENSE_RELOAD_FAILED", ex));
            }
        }
        
        
        return res;
    }
    
    public Response<LicenseDescriptor> removeLicense(long id) {
        boolean reloadOnAllNodes = false;
        Response<LicenseDescriptor> res = new Response<>();
        
        try {
            LicenseDescriptor ld = getLicenseDescriptor(id);
            final String registrationCode = ld.getLicenseNo();
            // Removal is refused when the manager disallows it. The registration code is still
            // added to the message so the user sees which license was refused.
            if (canRemoveLicense(id)) {
                res.setBean(LicenseManager.getInstance().removeLicense(registrationCode, id));
                res.addMessage(Message.createKeyMsg(MessageType.info, "MSG_LICENSE_REMOVED"));
                
                reloadOnAllNodes = true;
            } else {
                res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_KEY_LICENSE_CANT_REMOVE").addParam(registrationCode));
            }
        } catch(Exception ex) {
            LOG.error("Failed to remove license", ex);
            res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_ERROR_LICENSE_REMOVE_FAILED", ex));
        }
        
        if (reloadOnAllNodes) {
            // reload licenses on all nodes
            try {
                res.addMessages(reloadAllNodesLicense());
            } catch(Exception ex) {
                LOG.error("Failed to reload license", ex);
                res.addMessage(Message.createKeyMsg(MessageType.error, "MSG_ERROR_LICENSE_RELOAD_FAILED", ex));
            }
        }
        
        return res;
    }
	
	/**
	 * The setters are filled by resource injection. The configuration must be set before any query
	 * runs, because getCurrentProduct reads it.
	 */
	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
    @Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

    @Resource(name = "clusterInfoGatherer")
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

    @Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}

    @Resource
    public void setConfigurationManager(ConfigurationService configurationManager) {
		this.configurationManager = configurationManager;
	}

	@Resource
    public void setServerEventCreator(ServerEventCreator serverEventCreator) {
		this.serverEventCreator = serverEventCreator;
	}

	@Resource
	public void setWranglerManager(WranglerService wranglerManager) {
		this.wranglerManager = wranglerManager;
	}

	@Resource
	public void setDataSetManager(DataSetManager dataSetManager) {
		this.dataSetManager = dataSetManager;
	}

	public String getLicenseLocation() {
        ensureLicenseLoaded();
        
        LicenseDescriptor license = getLicenseDescriptor();
        if (license != null)
            return license.getLocation();
        else
            return null;
	}
}
