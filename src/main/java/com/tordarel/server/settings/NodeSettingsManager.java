/*
 * Stores settings for the current cluster node as string rows keyed by owner and name, where every
 * accessor passes the node id from ClusterInfoGatherer as the owner. Typed accessors for the
 * suspended flag and the job queue load step convert values through the base class helpers. Reads
 * go through getSettingValue and writes go through saveSetting to the PersistenceService. Write
 * failures are logged and reported as error messages carrying the node id instead of being thrown;
 * reads have no such catch.
 */
package com.tordarel.server.settings;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.facade.api.listing.SettingsNodeFilter;
import com.tordarel.server.persistent.SettingsNode;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * General manager for per-node settings stored in the CloverDX DB. Each setting stored has a "key" and a "value" - name
 * and string representation of the value.
 *
 */
public class NodeSettingsManager extends SettingsManagerBase<String> {

	private static final Logger LOG = Logger.getLogger(NodeSettingsManager.class);
	private static final String UNABLE_TO_PERSIST_SUSPENDED_STATE_MSG_KEY = "MSG_UNABLE_TO_PERSIST_SUSPENDED_STATE";
	private static final String UNABLE_TO_PERSIST_LOAD_STEP_MSG_KEY = "MSG_UNABLE_TO_PERSIST_JOB_QUEUE_LOAD_STEP";

	public static final String BEAN_NAME = "settingsNodeManager";

	public static final String SUSPENDED_PROPERTY = "node.suspended";
	public static final String JOB_QUEUE_LOAD_STEP_PROPERTY = "node.job.queue.load.step";

	protected ClusterInfoGatherer clusterInfoGatherer;

	/**
	 * An absent row means not suspended, and any stored text other than true, ignoring case, also
	 * reads as false.
	 */
	public boolean isNodeSuspended() {
		return getBooleanSetting(getNodeId(), SUSPENDED_PROPERTY, false);
	}

	/**
	 * The Response is empty on success; on failure it carries one error message whose parameter is
	 * the node id.
	 */
	public Response<Void> setNodeSuspended(boolean suspended) {
		final Response<Void> response = new Response<Void>();

		try {
			saveSetting(getNodeId(), SUSPENDED_PROPERTY, booleanToString(suspended));
		} catch (Exception e) {
			LOG.error("Unable to persist the suspended state of the node", e);
			response.addMessage(Message.createKeyMsg(MessageType.error, UNABLE_TO_PERSIST_SUSPENDED_STATE_MSG_KEY).addParam(clusterInfoGatherer.getNodeId()));
		}
		return response;
	}

	public Response<Void> setJobQueueLoadStep(int step) {
		final Response<Void> response = new Response<Void>();

		try {
			saveSetting(getNodeId(), JOB_QUEUE_LOAD_STEP_PROPERTY, intToString(step));
		} catch (Exception e) {
			LOG.error("Unable to persist the Job Queue load step", e);
			response.addMessage(Message.createKeyMsg(MessageType.error, UNABLE_TO_PERSIST_LOAD_STEP_MSG_KEY).addParam(clusterInfoGatherer.getNodeId()));
		}
		return response;
	}

	/**
	 * Returns null rather than a number when no step is stored, so callers must handle the unset
	 * case; stored non-numeric text raises IllegalArgumentException from the base class.
	 */
	public Integer getJobQueueLoadStep() {
		return getIntegerSetting(getNodeId(), JOB_QUEUE_LOAD_STEP_PROPERTY, null);
	}

	private String getNodeId() {
		return clusterInfoGatherer.getNodeId();
	}

	@Override
	protected String getSettingValue(String owner, String setting) {
		return findSettingValue(owner, setting);
	}

	/**
	 * Only the first matching row is used, and a null or empty result list counts as no setting
	 * and yields null.
	 */
	protected String findSettingValue(String owner, String name) {
		final List<SettingsNode> persistedSettings = persistenceService.findSettingsNode(new SettingsNodeFilter(owner, name));

		return persistedSettings != null && !persistedSettings.isEmpty() ? persistedSettings.get(0).getValue() : null;
	}

	/**
	 * Builds a new SettingsNode on every save without looking up an existing row, so whether
	 * repeated saves overwrite a row or add one is left to saveSettingsNode.
	 */
	private void saveSetting(String owner, String name, String value) {
		persistenceService.saveSettingsNode(new SettingsNode(owner, name, value));
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

}
