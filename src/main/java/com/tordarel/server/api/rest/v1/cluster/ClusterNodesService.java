/*
 * Serves the cluster-node REST operations by calling the server facade and turning its status
 * objects into generated REST models. Each node lookup reads the current cluster status and picks
 * the holder by id through findNodeInfoHolder. fillNode then builds the model, with a
 * ServerReference for the local node and a per-id ClusterNodesResource for nodes addressed by id
 * or listed in a collection. Suspend, resume and worker restart run first, and the node or
 * collection is read again afterwards, so the result reflects the status reported after the
 * command. Facade failures are translated into the REST exception types.
 */
package com.tordarel.server.api.rest.v1.cluster;

import com.tordarel.server.Msg;
import com.tordarel.server.api.common.rest.BaseRestController;
import com.tordarel.server.api.common.rest.TempFileInputStream;
import com.tordarel.server.api.common.rest.exception.AccessException;
import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.common.rest.exception.ValidationException;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNode;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNodeCollection;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNodeStatus;
import com.tordarel.server.api.rest.generated.v1.model.Worker;
import com.tordarel.server.api.rest.v1.server.ServerReference;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.resp.ClusterInternalStatus;
import com.tordarel.server.facade.api.resp.LocalInternalStatus;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.facade.api.resp.SupportPackageOptions;
import com.tordarel.server.worker.WorkerStatus;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ClusterNodesService extends BaseRestController {

	/**
	 * The local node is found by the cluster node id in the local status and described through a
	 * ServerReference, so its links sit under the server resource rather than the nodes
	 * collection.
	 */
	public ClusterNode getLocalNode() {
		LocalInternalStatus localInternalStatus = getServerFacade().getLocalInternalStatus();
		return describeNode(findNodeInfoHolder(localInternalStatus.getClusterNodeId()), localInternalStatus.getClusterGroupName());
	}

	/**
	 * The group name is taken from the status read before the command runs; only the node itself
	 * is looked up again afterwards.
	 */
	public ClusterNode setLocalSuspended(boolean suspended) {
		LocalInternalStatus localInternalStatus = getServerFacade().getLocalInternalStatus();
		String nodeId = localInternalStatus.getClusterNodeId();
		SuspendCommand command = SuspendCommand.createCommandClusterNode(nodeId, suspended, true);
		invokeSuspend(command);
		return describeNode(findNodeInfoHolder(nodeId), localInternalStatus.getClusterGroupName());
	}

	/**
	 * Passes false as the suspend flag but goes through invokeResume, which calls the facade's
	 * resume and maps MSG_NODE_IS_NOT_SUSPENDED.
	 */
	public ClusterNode resumeLocalNode() {
		LocalInternalStatus localInternalStatus = getServerFacade().getLocalInternalStatus();
		String nodeId = localInternalStatus.getClusterNodeId();
		SuspendCommand command = SuspendCommand.createCommandClusterNode(nodeId, false, true);
		invokeResume(command);
		return describeNode(findNodeInfoHolder(nodeId), localInternalStatus.getClusterGroupName());
	}

	public void clearLookupCache() {
		getServerFacade().resetLookupCache(getSessionToken());
	}

	/**
	 * Restarts the local node's first worker; a node without a reported worker fails with
	 * MessageException.
	 */
	public ClusterNode restartLocalNode(boolean immediately) {
		LocalInternalStatus localInternalStatus = getServerFacade().getLocalInternalStatus();
		String nodeId = localInternalStatus.getClusterNodeId();
		restartNodeWorker(nodeId, immediately);
		return describeNode(findNodeInfoHolder(nodeId), localInternalStatus.getClusterGroupName());
	}

	/**
	 * Every node in the cluster status becomes a /cluster/nodes member, and the members are sorted
	 * by id.
	 */
	public ClusterNodeCollection getClusterNodes2() {
		ClusterInternalStatus clusterInternalStatus = getServerFacade().getClusterInternalStatus();
		LocalInternalStatus localInternalStatus = getServerFacade().getLocalInternalStatus();
		return buildNodeCollection(clusterInternalStatus.getClusterNodes(), localInternalStatus.getClusterGroupName());
	}

	public ClusterNode getNode(String nodeId) {
		LocalInternalStatus localInternalStatus = getServerFacade().getLocalInternalStatus();
		return describeNodeResource(findNodeInfoHolder(nodeId), localInternalStatus.getClusterGroupName());
	}

	/**
	 * An unknown id surfaces as the ConflictException from findNodeInfoHolder inside getNode,
	 * which runs only after the command.
	 */
	public ClusterNode setNodeSuspended(String nodeId, boolean suspend) {
		SuspendCommand command = SuspendCommand.createCommandClusterNode(nodeId, suspend, true);
		invokeSuspend(command);
		return getNode(nodeId);
	}

	public ClusterNode resumeNode(String nodeId) {
		SuspendCommand command = SuspendCommand.createCommandClusterNode(nodeId, false, true);
		invokeResume(command);
		return getNode(nodeId);
	}

	public ClusterNode restartNode(String nodeId, boolean immediately) {
		restartNodeWorker(nodeId, immediately);
		return getNode(nodeId);
	}

	/**
	 * createCommandAll targets every node instead of one; the result is a freshly built
	 * collection.
	 */
	public ClusterNodeCollection setAllSuspended(boolean suspended) {
		SuspendCommand command = SuspendCommand.createCommandAll(suspended, true);
		invokeSuspend(command);
		return getClusterNodes2();
	}

	public ClusterNodeCollection resumeAll() {
		SuspendCommand command = SuspendCommand.createCommandAll(false, true);
		invokeResume(command);
		return getClusterNodes2();
	}

	/**
	 * Asks the facade to assemble a support package, then wraps the returned File in a
	 * TempFileInputStream with its size and file name. A non-ok response becomes AccessException
	 * with the response's first exception, and so does an IOException while reading the size.
	 */
	@SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
	public TempFileInputStream collectSupportPackage2(boolean includeServerConfiguration, boolean limitPackageSize) {
		SupportPackageOptions options = createSupportPackageOptions(includeServerConfiguration, limitPackageSize);
		Response response = getServerFacade().collectSupportPackage(getSessionToken(), options);
		if (!response.isOk()) {
			throw new AccessException("Unexpected error", Msg.getFirstException(response));
		}
		Path path = ((File) response.getBean()).toPath();
		try {
			return new TempFileInputStream(path, Files.size(path), path.getFileName().toString());
		} catch (IOException ex) {
			throw new AccessException("Could not create support package", ex);
		}
	}

	/**
	 * Same flow as collectSupportPackage2, but the facade gathers the cluster nodes' packages into
	 * the single file in its response.
	 */
	@SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
	public TempFileInputStream collectClusterSupportPackages2(boolean includeServerConfiguration, boolean limitPackageSize) {
		SupportPackageOptions options = createSupportPackageOptions(includeServerConfiguration, limitPackageSize);
		Response response = getServerFacade().collectClusterSupportPackages(getSessionToken(), options);
		if (!response.isOk()) {
			throw new AccessException("Unexpected error", Msg.getFirstException(response));
		}
		Path path = ((File) response.getBean()).toPath();
		try {
			return new TempFileInputStream(path, Files.size(path), path.getFileName().toString());
		} catch (IOException ex) {
			throw new AccessException("Could not create support package", ex);
		}
	}

	public boolean isClusterEnabled() {
		return getServerFacade().isCluster();
	}

	/**
	 * Maps a failed suspend by the key of its first message. MSG_NODE_UNAVAILABLE becomes
	 * ConflictException and MSG_NODE_IS_ALREADY_SUSPENDED becomes ValidationException. Any other
	 * key, or an empty message list, falls through to AccessException. A CloverSecurityException
	 * from the facade is rethrown as ResourceException.
	 */
	private void invokeSuspend(SuspendCommand command) {
		try {
			Response<?> response = getServerFacade().suspend(getSessionToken(), command);
			if (!response.isOk()) {
				Message message = response.getMessages().size() > 0 ? response.getMessages().get(0) : null;
				if (message != null) {
					String msg = Msg.getMsg(message);
					if ("MSG_NODE_UNAVAILABLE".equals(message.getMessageKey())) {
						throw new ConflictException("Could not suspend: " + msg, message.getException());
					} else if ("MSG_NODE_IS_ALREADY_SUSPENDED".equals(message.getMessageKey())) {
						throw new ValidationException("Could not suspend: " + msg, message.getException());
					}
				}
				throw new AccessException("Unexpected error", Msg.getFirstException(response));
			}
		} catch (CloverSecurityException ex) {
			throw new ResourceException("Could not suspend", ex);
		}
	}

	/**
	 * Mirrors invokeSuspend; only the facade call, the message prefix and the validation key,
	 * MSG_NODE_IS_NOT_SUSPENDED, differ.
	 */
	private void invokeResume(SuspendCommand command) {
		try {
			Response<?> response = getServerFacade().resume(getSessionToken(), command);
			if (!response.isOk()) {
				Message message = response.getMessages().size() > 0 ? response.getMessages().get(0) : null;
				if (message != null) {
					String msg = Msg.getMsg(message);
					if ("MSG_NODE_UNAVAILABLE".equals(message.getMessageKey())) {
						throw new ConflictException("Could not resume: " + msg, message.getException());
					} else if ("MSG_NODE_IS_NOT_SUSPENDED".equals(message.getMessageKey())) {
						throw new ValidationException("Could not resume: " + msg, message.getException());
					}
				}
				throw new AccessException("Unexpected error", Msg.getFirstException(response));
			}
		} catch (CloverSecurityException ex) {
			throw new ResourceException("Could not resume", ex);
		}
	}

	/**
	 * Restarts the node's first worker: it calls restartWorkerNow when immediately is set and
	 * restartWorker otherwise, then returns the WorkerState from the response bean. A missing node
	 * or worker raises ConflictException, which the catch turns into MessageException. Security
	 * failures become ResourceException.
	 */
	private WorkerLifeCycleImpl.WorkerState restartNodeWorker(String nodeId, boolean immediately) {
		try {
			// The node lookup is inside the try, so its not-found ConflictException is rewrapped
			// as well.
			WorkerStatus status = findWorkerStatus(findNodeInfoHolder(nodeId));
			if (status == null) {
				throw new ConflictException("Worker is not present");
			}
			long workerId = status.getId();
			Response response;
			if (immediately) {
				response = getServerFacade().restartWorkerNow(getSessionToken(), nodeId, workerId);
			} else {
				response = getServerFacade().restartWorker(getSessionToken(), nodeId, workerId);
			}
			if (!response.isOk()) {
				throw new AccessException("Unexpected error", Msg.getFirstException(response));
			}
			return (WorkerLifeCycleImpl.WorkerState) response.getBean();
		} catch (ConflictException ex) {
			throw new MessageException("Could not restart worker", ex);
		} catch (CloverSecurityException ex) {
			throw new ResourceException("Could not restart worker", ex);
		}
	}

	/**
	 * Linear scan of a fresh cluster status that returns the first holder whose id equals nodeId,
	 * and throws ConflictException when none matches.
	 */
	public NodeInfoHolder findNodeInfoHolder(String nodeId) {
		ClusterInternalStatus clusterInternalStatus = getServerFacade().getClusterInternalStatus();
		for (NodeInfoHolder nodeInfoHolder : clusterInternalStatus.getClusterNodes()) {
			if (nodeInfoHolder.getNodeId().equals(nodeId)) {
				return nodeInfoHolder;
			}
		}
		throw new ConflictException("Node with id " + nodeId + " was not found");
	}

	/**
	 * Returns a status only when node info exists, the worker is enabled and at least one status
	 * is listed. Otherwise it returns null, which callers treat as no worker.
	 */
	private WorkerStatus findWorkerStatus(NodeInfoHolder nodeInfoHolder) {
		NodeInfo nodeInfo = nodeInfoHolder.getNodeInfo();
		if (nodeInfo != null && nodeInfo.isWorkerEnabled()) {
			List<WorkerStatus> workerStatus = nodeInfo.getWorkerStatus();
			if (workerStatus.size() > 0) {
				return workerStatus.get(0);
			}
		}
		return null;
	}

	private SupportPackageOptions createSupportPackageOptions(boolean includeServerConfiguration, boolean limitPackageSize) {
		SupportPackageOptions options = new SupportPackageOptions();
		options.setIncludeServerConfiguration(includeServerConfiguration);
		options.setLimitPackageSize(limitPackageSize);
		return options;
	}

	public ClusterNode describeNode(NodeInfoHolder nodeInfoHolder, String clusterGroupName) {
		return fillNode(new ServerReference(), nodeInfoHolder, clusterGroupName);
	}

	public ClusterNode describeNodeResource(NodeInfoHolder nodeInfoHolder, String clusterGroupName) {
		return fillNode(new ClusterNodesResource(nodeInfoHolder.getNodeId()), nodeInfoHolder, clusterGroupName);
	}

	/**
	 * The group name is set only when the node's run info reports clustering enabled. The status
	 * is the node status that includes the worker. A worker with a restart link is attached only
	 * when findWorkerStatus finds one.
	 */
	private ClusterNode fillNode(ClusterNodeResource resource, NodeInfoHolder nodeInfoHolder, String clusterGroupName) {
		ClusterNode node = resource.createNodeWithLinks();
		if (nodeInfoHolder.getNodeRun().isClusterEnabled()) {
			node.setClusterGroupName(clusterGroupName);
		}
		node.setNodeId(nodeInfoHolder.getNodeId());
		node.setStatus(ClusterNodeStatus.fromValue(nodeInfoHolder.getNodeStatusWithWorker()));
		node.setHttpUrl(nodeInfoHolder.getHttpUrl());
		WorkerStatus status = findWorkerStatus(nodeInfoHolder);
		if (status != null) {
			Worker worker = resource.createWorker();
			worker.setName(status.getName());
			// Fully qualified because the imported WorkerStatus is the server-side worker type,
			// not the generated REST model.
			worker.setStatus(com.tordarel.server.api.rest.generated.v1.model.WorkerStatus.fromValue(status.getStateDisplayName()));
			node.setWorker(worker);
		}
		return node;
	}

	/**
	 * The collection's self URL comes from an id-less ClusterNodesResource. Sorting by node id
	 * makes the member order independent of the status order. The total equals the member count,
	 * so an empty input gives an empty collection with zero items.
	 */
	public ClusterNodeCollection buildNodeCollection(List<NodeInfoHolder> clusterNodes, String clusterGroupName) {
		ClusterNodeCollection collection = new ClusterNodesResource().createCollection();
		List<ClusterNode> nodes = new ArrayList<>();
		for (NodeInfoHolder nodeInfoHolder : clusterNodes) {
			nodes.add(describeNodeResource(nodeInfoHolder, clusterGroupName));
		}
		nodes.sort((node1, node2) -> node1.getNodeId().compareTo(node2.getNodeId()));
		collection.setMembers(nodes);
		collection.setAtTotalItems(nodes.size());
		return collection;
	}

}
