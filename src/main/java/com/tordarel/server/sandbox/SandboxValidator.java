/*
 * Checks a sandbox definition before it is stored and collects every finding as warn/error/info
 * messages in a Response instead of throwing. validateSandbox is the entry point: it checks the
 * code, its uniqueness, location codes, duplicate permissions, and then the root paths for the
 * sandbox's distribution type. Root paths on the local node are resolved through the property
 * resolver and checked locally, including overlap with other sandboxes' paths. Paths on other
 * cluster nodes go through the cluster proxy. checkLocationCodes may write node ids and generated
 * codes into the sandbox's locations, so validation also changes the sandbox it checks.
 */
package com.tordarel.server.sandbox;

import static com.tordarel.server.worker.commons.facade.api.Message.createKeyMsg;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.exceptions.NodeUnavailableException;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

public class SandboxValidator {

	private static final Logger logger = LogManager.getLogger(SandboxValidator.class);

	private ClusterInfoGatherer clusterInfoGatherer;

	private PersistenceService persistenceService;

	private SandboxManager2 sandboxManager;

	private SandboxManager localSandboxManager;

	private ClusterProxy clusterProxy;

	private PropertyResolverHelper propertyResolverHelper;

	private ServerConfiguration cloverConfiguration;

	private StoragesInfoProvider storagesInfoProvider;

	/**
	 * Capitalised type labels used as message parameters; getSandboxTypeForMessage returns the
	 * lower-case forms.
	 */
	private final String libraryName = "Library";
	private final String sandboxName = "Sandbox";
	private final String workspaceName = "Workspace";

	/**
	 * Gives three outcomes: a warning if the path already exists (file or directory alike), an
	 * error if mkdirs fails, and an info message once the directories are created.
	 */
	public static void validateSandboxPath(Response<Sandbox> response,
			String operation,
			String sandboxName, String errorMEssageKey,
			File f) {
		if (f.exists()) {
			response.addMessage(createKeyMsg(MessageType.warn, "MSG_SANDBOX_ROOT_PATH_EXISTS")).addParams(new Serializable[]{sandboxName, errorMEssageKey});
		} else if (!f.mkdirs()) {
			if (logger.isTraceEnabled()) {
				logger.trace("create {} {} Root: {} not created", sandboxName,
						operation, f);
			}
			response.addMessage(createKeyMsg(MessageType.error, "MSG_SANDBOX_ROOT_PATH_CANNOT_CREATE")).addParams(new Serializable[]{operation, errorMEssageKey});
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("create {} {} Root: {} created", sandboxName,
						operation, f);
			}
			response.addMessage(createKeyMsg(MessageType.info, "MSG_SANDBOX_DIR_CREATED").addParam(f));
		}
	}

	/**
	 * Library is tested first, so a sandbox that is both a library and a workspace is labelled
	 * "library"; anything else is "sandbox".
	 */
	public String getSandboxTypeForMessage(Sandbox sandbox) {
		return storagesInfoProvider.isLibrary(sandbox) ? "library"
				: storagesInfoProvider.isWorkspaceSandbox(sandbox) ? "workspace" : "sandbox";
	}

	public String getCamelSandboxTypeForMessage(Sandbox sandbox) {
		return storagesInfoProvider.isLibrary(sandbox) ? libraryName
				: storagesInfoProvider.isWorkspaceSandbox(sandbox) ? workspaceName : sandboxName;
	}

	public Response<Sandbox> validateSandbox(Sandbox sandbox, boolean checkRootPath) {
		Response<Sandbox> response = new Response<>();
		String sandboxTypeForMessage = getSandboxTypeForMessage(sandbox);
		String camelSandboxTypeForMessage = getCamelSandboxTypeForMessage(sandbox);

		// A blank code is an error, and it skips the uniqueness and location-code checks below,
		// since those look sandboxes and storages up by code.
		if (UnicodeBlanks.isBlank(sandbox.getCode())) {
			response.addMessage(createKeyMsg(MessageType.error, "MSG_SANDBOX_CODE_IS_EMPTY")).addParam(sandboxTypeForMessage);
		}

		Sandbox s;
		if (Response.ResponseType.error != response.getType()) {
			checkLocationCodes(response, sandbox);
			// Another sandbox with the same code but a different id is a clash. The message
			// depends on whether both share a distribution type. When the id matches, it is the
			// same sandbox being updated, and its distribution type must not change.
			if (null != (s = persistenceService.findSandboxByCode(sandbox.getCode())) ) {
				if (s.getId() != sandbox.getId()) {
					if (s.getDistributionType().equals(sandbox.getDistributionType())) {
						response.addMessage(createKeyMsg(MessageType.error, "msg_sandbox_code_is_not_unique")).addParams(
								new Serializable[]{camelSandboxTypeForMessage, s.getCode()});
					} else {
						response.addMessage(createKeyMsg(MessageType.error, "MSG_SANDBOX_ALREADY_EXISTS")).addParams(
								new Serializable[]{storagesInfoProvider.isLibrary(s) ? libraryName : sandboxName, s.getCode()});
					}
				} else {
					if (sandbox.getDistributionType() != s.getDistributionType()) { // NOSONAR
						response.addMessage(createKeyMsg(MessageType.error, "MSG_SANDBOX_DIST_TYPE_CANT_BE_CHANGED"));
					}
				}
			}
		}


		// Permissions are deduplicated by SandboxPermissionKey; only the first duplicate is
		// reported, then the loop stops.
		Set<SandboxPermissionKey> permissionSet = new HashSet<>();
		for (SandboxPermission p : sandbox.getPermissions()) {
			SandboxPermissionKey key = SandboxPermissionKey.forSandboxPermission(p);
			if (permissionSet.contains(key)) {
				response.addMessage(createKeyMsg(MessageType.error, "MSG_SANDBOX_PERMISSIONS_NOT_UNIQE").addParams(
						new Serializable[]{camelSandboxTypeForMessage, sandbox.getCode(), p.getPermission(), p.getUserGroupCode()}));
				break;
			} else {
				permissionSet.add(key);
			}
		}

		// A local sandbox needs exactly one location. Shared, workspace and library sandboxes keep
		// no locations but need a root path. Partitioned sandboxes need at least one location, and
		// each location is checked.
		switch (sandbox.getDistributionType()) {
		case local:
			if (sandbox.getLocations().size() != 1) {
				response.addMessage(createKeyMsg(MessageType.error, "MSG_LOCAL_LOCATION_IS_NOT_SINGLE"));
			} else {
				response.addMessages(validateLocationRoot(sandbox.getLocations().get(0)));
			}
			break;
		case shared:
		case workspace:
		case library:
			if (!sandbox.getLocations().isEmpty()) {
				response.addMessage(createKeyMsg(MessageType.error, "MSG_SANDBOX_INVALID_STATE").addParams(
						new Serializable[]{camelSandboxTypeForMessage, sandbox.getCode(), sandbox.getDistributionType()}));
			}
			if (UnicodeBlanks.isBlank(sandbox.getRootPath())) {
				response.addMessage(createKeyMsg(MessageType.error, "MSG_SANDBOX_ROOT_PATH_IS_EMPTY").addParam(sandboxTypeForMessage));
			} else if (!cloverConfiguration.getBooleanProperty("runtime.embedded.enabled")) {
				response.addMessages(validateSandboxOnNodes(sandbox));
			}
			break;
		case partitioned:
			if (sandbox.getLocations().isEmpty()) {
				response.addMessage(createKeyMsg(MessageType.error, "MSG_SANDBOX_LOCATIONS_ARE_EMPTY"));
			} else {
				for (SandboxLocation l : sandbox.getLocations()) {
					response.addMessages(validateLocationRoot(l));
				}
			}
			break;
		default:
			break;
		}
		return response;
	}

	/**
	 * The location is validated where it lives. On the local node its resolved root path and its
	 * overlap with other storages are checked. On another node the check goes to the cluster
	 * proxy, except while this node is still starting, when nothing is checked and the response
	 * stays empty.
	 */
	public Response<Object> validateLocationRoot(SandboxLocation sandboxLocation) {
		Response<Object> response = new Response<>();
		if (sandboxLocation.getNodeId() == null) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_SANDBOX_LOCATION_MISSING_NODE_ID"));
		} else if (sandboxLocation.getNodeId().equals(clusterInfoGatherer.getNodeId())) {
			final String rootPath;
			final String resolvedRootPath;
			if (UnicodeBlanks.isBlank(sandboxLocation.getRootPath())) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_LOCATION_MISSING_ROOT_PATH"));
				// Returns early so checkStoragePaths never resolves a blank root path.
				return response;
			} else {
				rootPath = sandboxLocation.getRootPath();
				resolvedRootPath = propertyResolverHelper.resolvePlaceholders(rootPath);
				response.addMessages(localSandboxManager.validateSandboxRootPath(resolvedRootPath));
			}
			checkStoragePaths(sandboxLocation, response);
		} else if (!clusterInfoGatherer.isStartingNode()) {
			try {
				response.addMessages(clusterProxy.validateStorageRoot(sandboxLocation.getNodeId(), sandboxLocation));
			} catch (NodeUnavailableException ex) {
				response.addMessage(createKeyMsg(MessageType.warn, "MSG_NODE_UNAVAILABLE").addParam(sandboxLocation.getNodeId()));
			} catch (Exception ex) {
				if (clusterInfoGatherer.isStartingNode() && ExceptionUtils.isCausedBy(ex, NodeUnavailableException.class)) {
					response.addMessage(createKeyMsg(MessageType.warn, "MSG_UNKNOWN_CALLING_NODE")
							.addParam(sandboxLocation.getNodeId()).addParam(clusterInfoGatherer.getNodeId()));
				} else {
					logger.info("Can't validate sandbox location " + sandboxLocation, ex);
					response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_SANDBOX_LOCATION_VALIDATION_ERROR", ex)
							.addParam(sandboxLocation.getNodeId()));
				}
			}
		}
		return response;
	}

	/**
	 * Validate sandbox's root on all nodes.
	 */
	private Response<Object> validateSandboxOnNodes(Sandbox sandbox) {
		Response<Object> response = new Response<>();
		response.addMessages(validateSandboxRoot(sandbox));

		if (clusterInfoGatherer.isClusterEnabled() && !clusterInfoGatherer.isStartingNode()) {
			for (NodeInfo n : clusterInfoGatherer.getNodesInfoList()) {
				if (!clusterInfoGatherer.getNodeId().equals(n.getNodeId())) {
					try {
						response.addMessages(clusterProxy.validateStorageRoot(n.getNodeId(), sandbox));
					} catch (NodeUnavailableException ex) {
						response.addMessage(Message.createKeyMsg(MessageType.warn, "MSG_NODE_UNAVAILABLE").addParam(n.getNodeId()));
					} catch (Exception ex) {
						response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_SANDBOX_LOCATION_VALIDATION_ERROR", ex)
								.addParam(n.getNodeId()));
					}
				}
			}
		}
		return response;
	}

	/**
	 * Validates the root of a shared sandbox on the local node.
	 */
	public Response<Object> validateSandboxRoot(Sandbox sandbox) {
		Response<Object> response = new Response<>();
		if (sandbox.isSharedDistribution()) {
			final String rootPath = sandbox.getRootPath();
			final String resolvedRootPath = propertyResolverHelper.resolvePlaceholders(rootPath);
			response.addMessages(localSandboxManager.validateSandboxRootPath(resolvedRootPath));
			checkStoragePaths(sandbox, response);
		}

		return response;
	}


	/**
	 * Fills in and checks location codes. codeSet starts with the sandbox's own code, so no
	 * location may reuse it. Shared and library sandboxes, and sandboxes without locations, are
	 * left alone.
	 */
	private void checkLocationCodes(Response<Sandbox> response, Sandbox sandbox)  {
		Set<String> codeSet = new HashSet<>();
		codeSet.add(sandbox.getCode());

		if (sandbox.isSharedDistribution() || sandbox.isLibrary()) {
			return;
		}
		if (sandbox.getLocations().isEmpty()) {
			return;
		}
		boolean isMoreLocationsOnSingleNodeForLocalSbx = sandbox.hasMoreLocationsOnSingleNode();
		for (SandboxLocation l : sandbox.getLocations()) {
			// In cluster mode a location without a node id gets an error and is skipped, so its
			// code is not added to codeSet. Without a cluster it is bound to the local node.
			if (l.getNodeId() == null) {
				if (clusterInfoGatherer.isClusterEnabled()) {
					response.addMessage(createKeyMsg(MessageType.error, "MSG_STORAGE_CODE_IS_NOT_UNIQUE"));
					continue;
				} else {
					l.setNodeId(clusterInfoGatherer.getNodeId());
				}
			}
			String locCode = null;
			// A blank code is generated from the sandbox code. Example with a cluster: sandbox
			// "data" on node "node1" starts as "data_node1". If that is taken, or several
			// locations sit on one node (forceIndex), it tries "data_node1_1", "data_node1_2" and
			// so on. Without a cluster the start is "data", which is already in codeSet, so it
			// becomes "data_1".
			if (l.getCode() == null || l.getCode().trim().length() <= 0) {
				boolean forceIndex = isMoreLocationsOnSingleNodeForLocalSbx;

				locCode = sandbox.getCode();
				boolean endsWithNodeId = locCode.contains(l.getNodeId());
				if (!endsWithNodeId) {
					if(clusterInfoGatherer.isClusterEnabled()) {
						locCode += "_" + l.getNodeId();
					}
				} else {
					locCode += "_loc";
				}
				String originalCode = locCode;
				int loop = 1;
				do {
					// The code is set, then read back from the location, so the checks below use
					// the value the location actually holds.
					l.setCode(locCode);
					locCode = l.getCode();
					final Storage s = sandboxManager.getCachedStorageByCode(locCode);

					// A code counts as taken if it is already used in this sandbox, belongs to a
					// cached storage of another sandbox, or belongs to a persisted storage of
					// another sandbox. forceIndex adds an index only on the first pass.
					if (forceIndex || codeSet.contains(locCode) || (s != null && s.getSandbox().getId() != sandbox.getId())
							|| isCodeUsedByOtherSandbox(locCode, sandbox.getId())) {
						locCode = originalCode +"_" + loop++;
						forceIndex = false;
					} else {
						break;
					}
				} while (true);
			} else {
				locCode = l.getCode();
				final Storage s = sandboxManager.getCachedStorageByCode(locCode);
				// An explicit code is not renamed; a clash is reported as an error and the code is
				// kept.
				if (codeSet.contains(locCode) || (s != null && s.getSandbox().getId() != sandbox.getId()) || isCodeUsedByOtherSandbox(locCode, sandbox.getId())) {
					response.addMessage(createKeyMsg(MessageType.error, "MSG_STORAGE_CODE_IS_NOT_UNIQUE")).addParam(locCode);
				}

			}
			codeSet.add(locCode);
			l.setCode(locCode);
		}
	}

	/**
	 * Collects the resolved root paths of every other sandbox that could share this node's file
	 * system and rejects equal or nested paths. Local and partitioned locations count only with
	 * clustering on and only on this node. Shared and workspace sandboxes always count; any other
	 * type is ignored.
	 */
	private void checkStoragePaths(Storage storage, Response<?> response) {
		List<Path> pathes = new ArrayList<Path>();

		for (Sandbox s : sandboxManager.getSandboxes()) {
			if (s.getId() == storage.getId()) {
				continue;
			}

			switch (s.getDistributionType()) {
			case partitioned:
			case local:
				if (clusterInfoGatherer.isClusterEnabled()) {
					for (SandboxLocation sandboxLocation : s.getLocations()) {
						if (sandboxLocation.getId() != storage.getId() && clusterInfoGatherer.getNodeId().equals(sandboxLocation.getNodeId())) {
							pathes.add(getStoragePath(sandboxLocation));
						}
					}
				}
				break;
			case shared:
			case workspace:
				pathes.add(getStoragePath(s));
				break;
			default:
				break;
			}
		}

		Path path= getStoragePath(storage);
		// Path.startsWith compares whole name elements, so "/data/a" is nested in "/data" but
		// "/database" is not. Only the first conflict is reported.
		for (Path p : pathes) {
			if (path.equals(p)) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_STORAGE_PATH_ALREADY_USED").addParam(path.toString()));
				break;
			} else if (p.startsWith(path)) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_STORAGE_PATH_PREFIX_OF_OTHER_PATH")
						.addParam(path.toString()));
				break;
			} else if (path.startsWith(p)) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_STORAGE_OTHER_PATH_PREFIX_OF_PATH")
						.addParam(path.toString()));
				break;
			}
		}
	}

	private Path getStoragePath(Storage storage) {
		return Paths.get(propertyResolverHelper.resolvePlaceholders(storage.getRootPath()));
	}

	/**
	 * Looks in persistence rather than the cache. A code with no stored owner, or owned by this
	 * sandbox, is free.
	 */
	private boolean isCodeUsedByOtherSandbox(String locCode, long sandboxId) {
		Storage s = persistenceService.findStorageByCode(locCode);
		if (s == null || sandboxId == s.getSandboxId()) {
			return false;
		}
		return true;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource(name="persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

	@Resource
	public void setLocalSandboxManager(SandboxManager localSandboxManager) {
		this.localSandboxManager = localSandboxManager;
	}

	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}

	@Resource(name = "propertyResolverHelper")
	public void setPropertyResolverHelper(PropertyResolverHelper propertyResolverHelper) {
		this.propertyResolverHelper = propertyResolverHelper;
	}

	@Resource
	public void setCloverConfiguration(ServerConfiguration cloverConfiguration) {
		this.cloverConfiguration = cloverConfiguration;
	}

	@Resource
	public void setStoragesInfoProvider(StoragesInfoProvider storagesInfoProvider) {
		this.storagesInfoProvider = storagesInfoProvider;
	}
}
