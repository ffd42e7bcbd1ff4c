/*
 * Reports the status of the sandbox home settings. computeStatus always reads the plain home key,
 * and reads the local and partitioned keys only when the cluster is enabled. It resolves property
 * references in each non-blank value through resolvePath. It then marks the status ERROR, with a
 * message naming the path, when isPathWritable finds the nearest existing ancestor unwritable.
 * checkPathWritable is a separate static check that fills a Response instead of a Status and adds
 * info messages when verbose.
 */
package com.tordarel.server.sandbox;

import com.tordarel.server.config.AbstractConfigurationCategory;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.Status;
import com.tordarel.server.config.Status.StatusType;
import com.tordarel.server.utils.PropertyResolver;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Sandboxes configuration category.
 */
public class SandboxConfiguration extends AbstractConfigurationCategory {
	
	private static final String PATH_NOT_WRITABLE_MSG = "MSG_PATH_IS_NOT_WRITABLE_1";
	private static final String PATH_ACCESSIBLE_MSG = "MSG_PATH_IS_ACCESSIBLE_1"; 
	private static final String PATH_ANCESTOR_WRITABLE_MSG = "MSG_PATH_1_NOT_EXISTS_ANCESTOR_2_WRITABLE"; 
	private static final String PATH_NO_WRITABLE_ANCESTOR_MSG = "MSG_PATH_1_NOT_EXISTS_NO_WRITABLE_ANCESTOR";
	
	/**
	 * These are the keys checked by computeStatus; the list is unmodifiable because getKeyPrefixes
	 * hands out this same instance.
	 */
	private static final List<String> SANDBOX_HOME_KEYS = Collections.unmodifiableList(
			Arrays.asList("sandboxes.home", "sandboxes.home.local", "sandboxes.home.partitioned"));

	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.SANDBOX;
	}

	@Override
	public String getName() {
		return "Sandboxes";
	}

	@Override
	public boolean isServerRestartRequired() {
		return false;
	}
	
	@Override
	public boolean isUsingDefaults() {
		return !hasChangedProperties(getCurrentProperties());
	}

	@Override
	protected Map<String,String> getCurrentProperties() {
		// Current values are the configuration's user properties, not the merged set that
		// resolvePath builds.
		return configuration.getUserProperties();
	}

	@Override
	public Status computeStatus(Map<String, String> properties) {
		Status result = new Status();
		// Starts as OK; each failing path switches it to ERROR and adds one message, so several
		// failures give several messages under one ERROR status.
		result.setStatusType(StatusType.OK);

		// When no key has changed, no path is checked and the status stays OK.
		if (hasChangedProperties(properties)) {
			String sandboxesHome = properties.get("sandboxes.home");
			// A blank or missing value is skipped rather than reported.
			if (!UnicodeBlanks.isBlank(sandboxesHome)) {
				Path sandboxesHomePath = resolvePath(sandboxesHome, properties);
				if (!isPathWritable(sandboxesHomePath)) {
					result.setStatusType(StatusType.ERROR);
					result.getMessages().add(Message.createKeyMsg(MessageType.error, PATH_NO_WRITABLE_ANCESTOR_MSG)
							.addParam(sandboxesHomePath.toString()));
				}
			}
			
			// The local and partitioned homes are checked only on a cluster-enabled server.
			if (clusterInfoGatherer.isClusterEnabled()) {
				String localSandboxesHome = properties.get("sandboxes.home.local");
				if (!UnicodeBlanks.isBlank(localSandboxesHome)) {
					Path localSandboxesHomePath = resolvePath(localSandboxesHome, properties);
					if (!isPathWritable(localSandboxesHomePath)) {
						result.setStatusType(StatusType.ERROR);
						result.getMessages().add(Message.createKeyMsg(MessageType.error, PATH_NO_WRITABLE_ANCESTOR_MSG)
								.addParam(localSandboxesHomePath.toString()));
					}
				}
				
				String partitionedSandboxesHome = properties.get("sandboxes.home.partitioned");
				if (!UnicodeBlanks.isBlank(partitionedSandboxesHome)) {
					Path partitionedSandboxesHomePath = resolvePath(partitionedSandboxesHome, properties);
					if (!isPathWritable(partitionedSandboxesHomePath)) {
						result.setStatusType(StatusType.ERROR);
						result.getMessages().add(Message.createKeyMsg(MessageType.error, PATH_NO_WRITABLE_ANCESTOR_MSG)
								.addParam(partitionedSandboxesHomePath.toString()));
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Checks a sandbox home directly. An existing path gives an error if it is unwritable, or an
	 * info message when verbose. A missing path passes when some existing ancestor is writable.
	 * Example: for /a/b/c where only /a exists and is writable, the loop skips /a/b, stops at /a
	 * and adds no error. Messages go into the returned Response; nothing is thrown.
	 */
	public static Response<Object> checkPathWritable(Path sandboxesHomePath, boolean verboseOutput) {
		Response<Object> response = new Response<Object>();
		if (Files.exists(sandboxesHomePath)) {
			if (!Files.isWritable(sandboxesHomePath)) {
				response.addMessage(Message.createKeyMsg(MessageType.error, PATH_NOT_WRITABLE_MSG).addParam(sandboxesHomePath.toString()));
			} else if (verboseOutput) {
				response.addMessage(Message.createKeyMsg(MessageType.info, PATH_ACCESSIBLE_MSG).addParam(sandboxesHomePath.toString()));
			}
		} else {
			Path parentPath = sandboxesHomePath.getParent();
			// A path with no parent, such as a root or a single-name relative path, cannot have a
			// writable ancestor, so it is reported at once and the loop below does not run.
			if (parentPath == null) {
				response.addMessage(Message.createKeyMsg(MessageType.error, PATH_NO_WRITABLE_ANCESTOR_MSG).addParam(sandboxesHomePath.toString()));
			}
			while (parentPath != null) {
				// An existing but unwritable ancestor does not stop this walk; the search goes on
				// upward, unlike in isPathWritable.
				if (Files.exists(parentPath) && Files.isWritable(parentPath)) {
					if (verboseOutput) {
						response.addMessage(Message.createKeyMsg(MessageType.info, PATH_ANCESTOR_WRITABLE_MSG)
								.addParam(sandboxesHomePath.toString()).addParam(parentPath.toString()));
					}
					break;
				}
				parentPath = parentPath.getParent();
				// Reaching the top without finding a writable ancestor adds the error exactly
				// once.
				if (parentPath == null) {
					response.addMessage(Message.createKeyMsg(MessageType.error, PATH_NO_WRITABLE_ANCESTOR_MSG).addParam(sandboxesHomePath.toString()));
				}
			}
		}
		return response;
	}
	
	/**
	 * Property references are resolved against the stored configuration properties overlaid by the
	 * given ones. Values under validation therefore win over saved values with the same key.
	 */
	private Path resolvePath(String pathString, Map<String, String> properties) {
		PropertyResolver resolver = new PropertyResolver();
		Map<String,String> allProperties = new HashMap<String,String>();
		allProperties.putAll(configuration.getProperties());
		allProperties.putAll(properties);
		resolver.setProperties(allProperties);
		pathString = resolver.resolve(pathString);
		return Paths.get(pathString);
	}
	
	/**
	 * Walks up from the path to its nearest existing ancestor and returns that ancestor's
	 * writability; a path with no existing ancestor at all counts as unwritable. Example: for
	 * /data/sbx where only /data exists, the result is Files.isWritable(/data).
	 */
	private boolean isPathWritable(Path path) {
		Path parentPath = path;
		while (parentPath != null) {
			if (Files.exists(parentPath)) {
				return Files.isWritable(parentPath);
			}
			parentPath = parentPath.getParent();
		}
		return false;
	}

	@Override
	public void init() {
		// nothing to do
	}

	@Override
	protected List<String> getKeyPrefixes() {
		return SANDBOX_HOME_KEYS;
	}

}
