/*
 * Classifies storages (sandboxes and sandbox locations) by type and distribution, and tells
 * whether their content lies on the local node, on other nodes, or both. storageAccessibility is
 * the core: with clustering off every storage is LOCAL. Otherwise it compares location node ids
 * with the local node id from the gatherer. Other helpers use these answers to pick the nodes that
 * hold a whole storage, to compare node ids, or to expand a sandbox into the storages an operation
 * affects.
 */
package com.tordarel.server.sandbox;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Sandbox.DistributionType;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.Storage.StorageType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Resource;

/**
 * Provides additional information about storages.
 *
 */
public class StoragesInfoProvider {

	private ClusterInfoGatherer clusterInfoGatherer;

	/**
	 * ONLY_REMOTE means no content on this node, PARTIALLY_REMOTE means content both here and
	 * elsewhere, and LOCAL means all content is reachable here.
	 */
	public enum StorageAccessibility {
		ONLY_REMOTE,
		PARTIALLY_REMOTE,
		LOCAL;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	public boolean isAccessibleLocally(Storage s) {
		return storageAccessibility(s) != StorageAccessibility.ONLY_REMOTE;
	}

	/**
	 * Returns <code>true</code> if s represents {@link SandboxLocation} which is not local.
	 */
	public boolean isRemoteLocation(Storage s) {
		return s.getStorageType() == StorageType.sandbox_location &&
				storageAccessibility(s) != StorageAccessibility.LOCAL;
	}

	public boolean isPartitionedSandbox(Storage s) {
		return s.getStorageType() == StorageType.sandbox && ((Sandbox) s).getDistributionType() == DistributionType.partitioned;
	}

	public boolean isSharedSandbox(Storage s) {
		return s.getStorageType() == StorageType.sandbox && ((Sandbox) s).getDistributionType() == DistributionType.shared;
	}

	public boolean isLocalSandbox(Storage s) {
		return s.getStorageType() == StorageType.sandbox && ((Sandbox) s).getDistributionType() == DistributionType.local;
	}

	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	public boolean isWorkspaceSandbox(Storage s) {
		return s.getStorageType() == StorageType.sandbox && ((Sandbox) s).getDistributionType() == DistributionType.workspace;
	}

	public boolean isLibrary(Storage s) {
		// Unlike the sibling checks, this one tests instanceof before casting, so a storage typed
		// sandbox that is not a Sandbox yields false instead of a ClassCastException.
		return s.getStorageType() == StorageType.sandbox && s instanceof Sandbox && ((Sandbox)s).isLibrary();
	}

	public StorageAccessibility storageAccessibility(Storage storage) {
		if (clusterInfoGatherer.isClusterEnabled()) {
			final String localNodeId = clusterInfoGatherer.getNodeId();

			if (StorageType.sandbox == storage.getStorageType()) {
				Sandbox sandbox = (Sandbox) storage;
				// Example: locations on node1 and node2 with local node node1 gives
				// PARTIALLY_REMOTE; if all locations are on node1, the result is LOCAL.
				if (sandbox.getDistributionType() == DistributionType.partitioned) {
					if (null == sandbox.getStorageForNode(localNodeId)) {
						return StorageAccessibility.ONLY_REMOTE;
					}
					boolean localFound = false;
					boolean remoteFound = false;
					for (SandboxLocation l : sandbox.getLocations()) {
						boolean isLocalLocation = l.getNodeId().equals(localNodeId);
						// The flags only accumulate, so after the loop they say whether any local
						// and any remote location exists.
						localFound |= isLocalLocation;
						remoteFound |= !isLocalLocation;
					}
					if (localFound) {
						return remoteFound ? StorageAccessibility.PARTIALLY_REMOTE : StorageAccessibility.LOCAL;
					} else if (remoteFound) {
						return StorageAccessibility.ONLY_REMOTE;
					} else {
						throw new IllegalArgumentException(
								String.format("sandbox %s has neither local nor remote locations - most probably it's because it has no locations", storage));
					}
				} else if (sandbox.isSharedDistribution() || sandbox.isLibrary()) {
					return StorageAccessibility.LOCAL;
				} else if (sandbox.getDistributionType() == DistributionType.local) {
					return sandbox.getStorageForNode(localNodeId) != null ?
								StorageAccessibility.LOCAL :
								StorageAccessibility.ONLY_REMOTE;
				} else {
					throw new IllegalStateException("Unknown sandbox distribution type:" + sandbox.getDistributionType());
				}
			} else if (StorageType.sandbox_location == storage.getStorageType()) {
				if (((SandboxLocation) storage).getNodeId().equals(localNodeId)) {
					return StorageAccessibility.LOCAL;
				} else {
					return StorageAccessibility.ONLY_REMOTE;
				}
			} else {
				throw new IllegalArgumentException("Unknown storage type:" + storage.getStorageType() + " " + storage);
			}
		} else {
			return StorageAccessibility.LOCAL;
		}
	}

	/**
	 * @return set of node ids, which contain whole content of s, or empty set, if neither of available nodes
	 * can accommodate whole content of s.
	 */
	public Set<String> wholeContentAvailabilityNodes(Storage s) {
		// A location is held whole by its own node. A shared sandbox is held whole by every node
		// in the gatherer's list. A local sandbox is held whole by its single node. With no
		// locations, null is added.
		Set<String> ret = new HashSet<String>();
		if (s.getStorageType() == StorageType.sandbox_location) {
			SandboxLocation sl = (SandboxLocation) s;
			ret.add(sl.getNodeId());
		} else if (s.getStorageType() == StorageType.sandbox) {
			Sandbox sbx = (Sandbox) s;
			if (sbx.isSharedDistribution()) {
				for (NodeInfo n : clusterInfoGatherer.getNodesInfoList()) {
					ret.add(n.getNodeId());
				}
			} else if (sbx.getDistributionType() == DistributionType.local) {
				String nodeId = null;
				for(SandboxLocation l : sbx.getLocations()) {
					if (nodeId == null) {
						nodeId = l.getNodeId(); //in local sandbox there should be only 1 location
					} else if (!nodeId.equals(l.getNodeId())) {
						throw new IllegalArgumentException(
								String.format("unexcepted situation: given local sandbox %s has locations on (at least) two nodes: %s and %s",
										s, nodeId, l.getNodeId()));
					}
				}
				ret.add(nodeId);
			} else if (sbx.getDistributionType() == DistributionType.partitioned) {
				Set<String> nodeIdSet = new HashSet<String>();
				for(SandboxLocation l: sbx.getLocations()) {
					nodeIdSet.add(l.getNodeId());
				}
				// A partitioned sandbox is held whole only when all its locations are on one node;
				// otherwise the set stays empty.
				if (nodeIdSet.size() == 1) {
					ret.addAll(nodeIdSet);
				}
			} else {
				throw new IllegalArgumentException(
						"Unknown sandbox distribution type:" + sbx.getDistributionType() + " " + sbx);
			}
		} else {
			throw new IllegalArgumentException(
					"Unknown storage type:" + s.getStorageType() + " " + s);
		}
		return ret;
	}


	/**
	 * <b>Warning:</b> - this methods supports only 1 locations <b>per</b>  sandbox.
	 */
	public static boolean sameNodeId(Storage s1, Storage s2) {
		if (s1 == null) {
			throw new IllegalArgumentException("param. s1 can not be null");
		}
		if (s2 == null) {
			throw new IllegalArgumentException("param. s2 can not be null");
		}
		// Sandboxes with more than one location are rejected, because their node id would not
		// describe all of their content.
		if (s1.getStorageType() == StorageType.sandbox && ((Sandbox)s1).getLocations().size() > 1 ) {
			throw new IllegalArgumentException(
					String.format("sandbox s1 (%s) has more than one location (%d), operation not supported",
							s1, ((Sandbox) s1).getLocations().size()));
		}
		if (s2.getStorageType() == StorageType.sandbox && ((Sandbox)s2).getLocations().size() > 1) {
			throw new IllegalArgumentException(
					String.format("sandbox s2 (%s) has more than one location (%d), operation not supported",
							s2, ((Sandbox) s2).getLocations().size()));
		}
		String id1 = s1.getNodeId();
		String id2 = s2.getNodeId();
		// Null node ids become the text "null", so two storages without node ids compare equal
		// instead of throwing.
		if (id1 == null) {
			id1 = "null";
		}
		if (id2 == null) {
			id2 = "null";
		}
		return id1.equals(id2);
	}

	/**
	 * Non-shared, non-library sandboxes are expanded into a read-only view of their locations.
	 * Shared and library sandboxes, and plain locations, are returned as a one-element list.
	 */
	public Collection<Storage> getAffectedStorages(Storage storage) {
		if (storage == null) {
			throw new IllegalArgumentException("storage is null");
		}

		if (storage instanceof Sandbox) {
			Sandbox sandbox = (Sandbox)storage;
			if (!sandbox.isSharedDistribution() && !sandbox.isLibrary()) {
				return Collections.unmodifiableCollection(sandbox.getLocations());
			}
		}

		return Collections.singletonList(storage);
	}

	public boolean isLocalLocation(SandboxLocation sl) {
		// Uses equals, so only a location whose node id matches the local node id exactly is
		// local.
		return clusterInfoGatherer.getNodeId().equals(sl.getNodeId());
	}
}
