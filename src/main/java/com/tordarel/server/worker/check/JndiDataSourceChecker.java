package com.tordarel.server.worker.check;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.resp.JndiNode;
import com.tordarel.server.worker.commons.jndi.JndiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Resource;

/**
 * Reports data sources found in JNDI that are not configured for the embedded worker.
 */
public class JndiDataSourceChecker extends AbstractWorkerChecker {

	private static final String missingDataSourceKey = "MSG_JNDI_CHECKER_MISSING_DATASOURCE";
	/**
	 * Matched with find(), so the key may contain this text anywhere. ".*" takes any index between
	 * the brackets.
	 */
	private static final String jndiDataSourcePattern = "worker\\.jndi\\.datasource\\[.*\\]\\.";
	private static final String jndiNameKey = "jndiName";
	private static final String urlKey = "url";
	private static final String driverClassNameKey = "driverClassName";

	private ServerConfiguration configuration;
	private JndiHelper jndiHelper;

	@Override
	public void validateOnStartup() {
		checkMissingDataSources();
	}

	@Override
	public void onConfigChanged() {
		checkMissingDataSources();
	}

	private void checkMissingDataSources() {
		// The warning is cleared first and set again only if something is still missing. A
		// resolved configuration therefore removes it.
		clearMessages(missingDataSourceKey);

		// find JNDI nodes that don't have corresponding configuration
		List<String> jndiNodes = getJndiNodeNames(JndiNode.NodeType.DATA_SOURCE);
		// A name that appears several times in JNDI is removed completely if configured once,
		// because removeAll drops every equal element.
		List<String> missingConfigs = subtractNames(jndiNodes, getConfiguredDataSourceNames(JndiNode.NodeType.DATA_SOURCE));

		if (!missingConfigs.isEmpty()) { // report warning
			// Parameters are the count and a comma-separated list, e.g. 2 and "java:comp/env/a,
			// java:comp/env/b".
			final Message warnMsg = Message.createKeyMsg(Response.MessageType.warn, missingDataSourceKey)
					.addParam(missingConfigs.size())
					.addParam(String.join(", ", missingConfigs))
					.setDismissibleId(new Message.DismissibleId(missingDataSourceKey, "workerModuleId"));

			checkerManager.setMessage(missingDataSourceKey, warnMsg);
		}
	}

	/**
	 * Returns full names of JNDI nodes of the specified type, without the data sources used by the server itself.
	 *
	 * @param type
	 * @return
	 */
	private List<String> getJndiNodeNames(JndiNode.NodeType type) {
		final List<String> nodeNames = new ArrayList<>();

		for (final JndiNode node : jndiHelper.fetchJndiObjectsList(type)) {
			nodeNames.add(node.getFullName());
		}

		// Only the first equal entry is removed from the list for each name.
		if (type == JndiNode.NodeType.DATA_SOURCE) {
			// skip data sources used internally by TordaRel Server
			if ("JNDI".equals(configuration.getProperty("datasource.type"))) {
				final String sqlDsName = configuration.getProperty("datasource.jndiName");
				if (sqlDsName != null) {
					nodeNames.remove(sqlDsName);
				}
			}
			if ("JNDI".equals(configuration.getProperty("datamanager.datasource.type"))) {
				final String dataManagerDsName = configuration.getProperty("datamanager.datasource.jndiName");
				if (dataManagerDsName != null) {
					nodeNames.remove(dataManagerDsName);
				}
			}
		}

		return nodeNames;
	}

	/**
	 * Returns list of names of data sources configured in server configuration.
	 *
	 * @param type
	 * @return
	 */
	private List<String> getConfiguredDataSourceNames(JndiNode.NodeType type) {
		final List<String> configuredDs = new ArrayList<>();

		if (type == JndiNode.NodeType.DATA_SOURCE) {
			// "java:comp/env" is taken as the JNDI root
			final Map<String, String> configProps = findPropertiesMatching(jndiDataSourcePattern + jndiNameKey);
			for (final Map.Entry<String, String> jndiDs : configProps.entrySet()) { // the key includes parameter name, we need just prefix
				// Cuts "jndiName" off the key, e.g. "worker.jndi.datasource[0].jndiName" becomes
				// "worker.jndi.datasource[0].". Sibling keys such as "...url" are then looked up.
				final String dsPrefix = jndiDs.getKey().substring(0, jndiDs.getKey().length() - jndiNameKey.length());
				// if some of the parameters is not set, the data source is not considered as configured
				if (!StringUtils.isEmpty(configuration.getProperty(dsPrefix + urlKey)) &&
							!StringUtils.isEmpty(configuration.getProperty(dsPrefix + driverClassNameKey))) {
					// The prefix makes configured names comparable with the full names that JNDI
					// returns.
					configuredDs.add("java:comp/env/" + jndiDs.getValue());
				}
			}
		}

		return configuredDs;
	}

	/**
	 * Returns elements from <code>from</code> list that are not present in <code>minus</code> list.
	 *
	 * @param from
	 * @param minus
	 * @return
	 */
	private List<String> subtractNames(List<String> from, List<String> minus) {
		final List<String> remaining = new ArrayList<>(from);
		remaining.removeAll(minus);

		return remaining;
	}

	/**
	 * Return map with all properties in the configuration that have keys matching the given regexp.
	 *
	 * @param regexp
	 * @return
	 */
	private Map<String, String> findPropertiesMatching(final String regexp) {
		final Pattern pat = Pattern.compile(regexp);
		final Map<String, String> foundProps = new HashMap<>();

		for (final Map.Entry<?, ?> dsPropEntry : configuration.getProperties().entrySet()) {
			// Keys and values are cast to String. A non-String entry matching the pattern would
			// fail here.
			if (pat.matcher((CharSequence) dsPropEntry.getKey()).find()) {
				foundProps.put((String) dsPropEntry.getKey(), (String) dsPropEntry.getValue());
			}
		}

		return foundProps;
	}

	// ============ Bean Setters ==============

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setJndiHelper(JndiHelper jndiHelper) {
		this.jndiHelper = jndiHelper;
	}

}
