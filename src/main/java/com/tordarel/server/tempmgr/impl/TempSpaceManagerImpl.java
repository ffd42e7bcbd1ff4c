package com.tordarel.server.tempmgr.impl;

import com.tordarel.server.Msg;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.TempspaceUsedException;
import com.tordarel.server.facade.api.exceptions.TempspaceUsedException.UsedBy;
import com.tordarel.server.facade.api.listing.ServerTempSpaceFilter;
import com.tordarel.server.facade.api.misc.TempSpaceInfo;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.lifecycle.cluster.ClusterDelegatingLifecycleAware;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.tempmgr.TempSpaceChangesListener;
import com.tordarel.server.tempmgr.TempSpaceDirectories;
import com.tordarel.server.tempmgr.TempSpaceManager;
import com.tordarel.server.tempmgr.TempSpaceUsageInfoProvider;
import com.tordarel.server.utils.PropertyResolver;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Implementation of TempSpaceManager interface
 */
public final class TempSpaceManagerImpl implements TempSpaceManager {
	final static Logger logger = Logger.getLogger(TempSpaceManagerImpl.class);
	public static final String BEAN_NAME = "tempSpaceManager";
	private PersistenceService persistenceService;
	private ClusterProxy clusterProxy;
	private ClusterInfoGatherer clusterInfoGatherer;
	
	private List<ServerTempSpace> tempSpaces;
	private List<ServerTempSpace> activeTempSpaces;
	
	private TempSpaceChangesListener tempSpaceChangesListener;
	
	private TempSpaceUsageInfoProvider usageInfoProvider;
	
	private ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware;

	private ServerConfiguration configuration;
	
	private Object lock = new Object();

	@Override
	public void initialize() {
		initTempSpaces();
	}
	
	public void initTempSpaces() {
		synchronized (lock) { // each thread might call this method so make sure that it is not executed more than once
			if (tempSpaces != null) // already initialized
				return;
			tempSpaces = new CopyOnWriteArrayList<ServerTempSpace>(); // cache for faster access
			activeTempSpaces = new CopyOnWriteArrayList<ServerTempSpace>();
			
			// get all (non-disabled) temp spaces from given node
			
			ServerTempSpaceFilter filter = new ServerTempSpaceFilter();
			filter.setDisabled(Boolean.FALSE);
			filter.setNodeId(clusterInfoGatherer.getNodeId());
			
			// Counts only records that are not disabled. One disabled record for this node is
			// still "empty" here and triggers creation of a fallback temp space.
			List<ServerTempSpace> found = persistenceService.findServerTempSpace(filter);
			
			if (found.isEmpty()) { // no temp space found  => try to be smart and create on our own
				int i = 0;
				String path = null;
				// The loop stops at the first candidate path with no record for this node. Example
				// with node "n1": ".../clover_temp_n1", then ".../clover_temp_1_n1", then
				// ".../clover_temp_2_n1". The check ignores the disabled flag, so a disabled
				// record still blocks its path.
				do {
					ServerTempSpaceFilter filterF = new ServerTempSpaceFilter();
					filterF.setNodeId(clusterInfoGatherer.getNodeId());
					// first try configuredDirectory, then configuredDirectory_# with increasing # 
					String p = configuration.getProperty("tempspaces.dir") + "/clover_temp" + (i == 0 ? "" : "_" + i);
					// and append cluster node id to differentiate temp directories
					p = p + "_" + clusterInfoGatherer.getNodeId();
					filterF.setPath(p);
					List<ServerTempSpace> foundTs = persistenceService.findServerTempSpace(filterF);
					if (foundTs.isEmpty()) { // directory available
						path = p;
					}
					i++;
				} while (path == null);
				
				ServerTempSpace tempSpace = new ServerTempSpace();
				tempSpace.setPath(path);
				tempSpace.setNodeId(clusterInfoGatherer.getNodeId());
				// The fallback is given the local node id, so createTempSpace takes the
				// single-node branch. The tempSpaces cache has already been assigned before this
				// call, which createSingleLocalTempSpace needs because it synchronizes on that
				// list.
				Response createResult = createTempSpace(tempSpace);
				// Unboxing assumes createTempSpace always sets a non-null bean; that method ends
				// by setting one in every branch.
				if ((Boolean) createResult.getBean() == false) {
					logger.error("Error occured when creating default temp-space: " + path + " " + createResult);
					throw new CloverServerException("Failed to add default temp space: " + path);
				}
				logger.info("No temp. space was configured; fall-back temp. space " + tempSpace + " created and persisted");
				
			} else { // default case => load them from DB and create the appropriate structs for fast access
				// This second query drops the disabled filter, so disabled records are loaded into
				// tempSpaces too. Only the enabled ones go into activeTempSpaces.
				ServerTempSpaceFilter filterF = new ServerTempSpaceFilter();
				filterF.setNodeId(clusterInfoGatherer.getNodeId());
				List<ServerTempSpace> tempSpaceList = persistenceService.findServerTempSpace(filterF);
				for (ServerTempSpace temp : tempSpaceList) {
					tempSpaces.add(temp);
					// A directory denied by the security manager stays in tempSpaces but is
					// skipped from activeTempSpaces, even if its record is enabled.
					try {
						File tempSpaceDirectory = TempSpaceDirectories.getDirectory(temp);
						// The return value of mkdirs is ignored. A directory that cannot be
						// created is still listed and counted as active.
						if (!tempSpaceDirectory.exists())
							tempSpaceDirectory.mkdirs();
					} catch (AccessControlException e) {
						logger.warn("Can't access temp dir: " + temp + " " + e.getMessage());
						continue;
					}
					if (!(temp.isDisabled())) {
						activeTempSpaces.add(temp);
					}
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Temp. space %s configured based on database record", temp));
					}
				}
			}
		}
	}
	
	@Override
	public List<TempSpaceInfo> allTempSpacesInfo() {
		
		// The local entries come first, followed by each remote node in the order getNodeIds
		// returns them.
		List<TempSpaceInfo> res = new LinkedList<TempSpaceInfo>();
		res.addAll(localTempSpacesInfo());
		final List<String> remoteNodesIds = getNodeIds();
		for (String nodeId : remoteNodesIds) {
			if (nodeId.equals(clusterInfoGatherer.getNodeId())) // skip local node
				continue;
			// A remote node that fails only drops its own entries. The partial list is still
			// returned instead of failing the whole call.
			try {
				final List<TempSpaceInfo> tempSpaces = clusterProxy.getLocalTempSpaces(nodeId);
				res.addAll(tempSpaces);
			} catch (Exception e) {
				logger.warn("Failed to fetch temp spaces from " + nodeId, e);
			}
		}
		return res;
	}
	
	@Override
	public List<TempSpaceInfo> localTempSpacesInfo() {
		// Before initialization this returns an empty list, whereas localTempSpaces throws in the
		// same state.
		if (tempSpaces == null) { // no temp space ... return empty
			return new ArrayList<TempSpaceInfo>();
		}
		List<TempSpaceInfo> res = new ArrayList<TempSpaceInfo>(tempSpaces.size());
		for (ServerTempSpace temp: tempSpaces)
			try {
				res.add(toTempSpaceInfo(temp));
			} catch (AccessControlException e) {
				logger.warn("Can't access temp directory: " + temp + " " + e.getMessage());
			}
		return res;
	}

	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	private TempSpaceInfo toTempSpaceInfo(ServerTempSpace temp) {
		TempSpaceInfo res = new TempSpaceInfo();
		res.setPath(temp.getPath());
		res.setId(temp.getId());
		final File resolvedTempSpaceDir = TempSpaceDirectories.getDirectory(temp);
		res.setResolvedPath(resolvedTempSpaceDir.getAbsolutePath());
		res.setFreeSpace(resolvedTempSpaceDir.getFreeSpace());
		res.setTotalSpace(resolvedTempSpaceDir.getTotalSpace());
		// The disabled flag comes from the in-memory active list, not from the record's own
		// disabled field.
		res.setDisabled(!activeTempSpaces.contains(temp));
		res.setAccessible(Files.isWritable(resolvedTempSpaceDir.toPath()));
		res.setNodeId(temp.getNodeId());

		return res;
	}

	@Override
	public List<ServerTempSpace> localTempSpaces() {
		if (tempSpaces == null) {
			throw new IllegalStateException("Temp Space Manager not initialized");
		}
		// The view is read-only, but it still reflects later additions and removals made by this
		// manager.
		return Collections.unmodifiableList(tempSpaces);
	}
	
	@Override
	public List<ServerTempSpace> activeLocalTempSpaces() {
		if (activeTempSpaces == null) {
			throw new IllegalStateException("Temp Space Manager not initialized");
		}
		return Collections.unmodifiableList(activeTempSpaces);
	}

	@Override
	public Response<Boolean> deleteTempSpace(ServerTempSpace tempSpace, boolean checkOnly, boolean ignoreFinished, boolean deleteFiles) throws TempspaceUsedException {
		Response<Boolean> response = new Response<Boolean>(false);

		// validation, get the matching ServerTempSpace records
		
		List<ServerTempSpace> toDelete = findTempSpaces(tempSpace);
		if (toDelete.isEmpty()) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_NO_RELEVANT_RECORD_FOUND"));
			return response;
		}
		
		// delete

		boolean allDeleted = true; // true if all records were deleted
		for (ServerTempSpace temp : toDelete) {
			try {
				// This test always holds inside the loop. It only keeps the progress message per
				// record.
				if (toDelete.size() > 0) {
					if (clusterInfoGatherer.isClusterEnabled()){
						response.addMessage(Message.createTextMsg(MessageType.info, Msg.getMsg("MSG_TEMP_SPACE_DELETING_ON_NODE", temp.getPath(), temp.getNodeId())));
					}else{
						response.addMessage(Message.createTextMsg(MessageType.info, Msg.getMsg("MSG_TEMP_SPACE_DELETING", temp.getPath())));
					}
				}
				
				if (isLocalNode(temp)) {			
					Response<Boolean> delRes = deleteSingleLocalTempSpace(temp, checkOnly, ignoreFinished, deleteFiles);
					
					response.addMessages(delRes);
					// The overall result is true only if every record reports TRUE. A null bean
					// counts as failure.
					allDeleted = allDeleted && Boolean.TRUE.equals(delRes.getBean());
				} else {
					final Response<Boolean> delRes = clusterProxy.deleteTempSpace(temp, checkOnly, ignoreFinished, deleteFiles);
					
					response.addMessages(delRes);
					allDeleted = allDeleted && Boolean.TRUE.equals(delRes.getBean());
				}

			} catch (TempspaceUsedException e) {
				if (!checkOnly) // do not flood log if only check was wanted
					logger.error("MSG_TEMP_SPACE_DELETE_ERROR", e);
				// A temp space in use aborts the whole batch. Records earlier in the list may
				// already have been deleted.
				throw(e);
			} catch (Exception e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_DELETE_ERROR", e));
				logger.error("MSG_TEMP_SPACE_DELETE_ERROR", e);
				// Any other failure stops processing the remaining records. The bean stays false,
				// even for records that were already deleted.
				return response; // response bean = false
			}
		}
		response.setBean(allDeleted);
		return response;
	}

	/**
	 * Checks run in this order: running jobs, then finished jobs (unless ignoreFinished is set),
	 * then checkOnly. Usage errors are thrown before anything is touched.
	 */
	public Response<Boolean> deleteSingleLocalTempSpace(ServerTempSpace tempSpace, boolean checkOnly, boolean ignoreFinished, boolean deleteFiles) throws TempspaceUsedException {
		Response<Boolean> response = new Response<Boolean>(false);
		
		// exists any run using this tempspace?
		
		Set<Long> runIds = usageInfoProvider.getUsingGraphRunIds(tempSpace, true);
		
		if (!runIds.isEmpty()) {
			throw new TempspaceUsedException(tempSpace.getId(), UsedBy.ALSO_RUNNING, runIds);
		}
		
		// ignore also finished runs?
		
		if (!ignoreFinished) {
			runIds = usageInfoProvider.getUsingGraphRunIds(tempSpace, false);
			
			if (!runIds.isEmpty()) {
				throw new TempspaceUsedException(tempSpace.getId(), UsedBy.ONLY_FINISHED, runIds);
			}
		}
		
		// no other reason not to delete => do delete
		
		if (checkOnly) {
			response.setBean(true);
			return response;
		}
		
		// The database record and cache entries are removed in finally. So even if the files fail
		// to delete, the temp space is unregistered.
		try {
			if (deleteFiles) {
				FileUtils.deleteDirectory(TempSpaceDirectories.getDirectory(tempSpace));
			}
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_DELETE_ERROR", e));
			logger.error("MSG_TEMP_SPACE_DELETE_ERROR", e);
		} finally {
			// delete from DB
			try {
				persistenceService.deleteServerTempSpace(tempSpace);
				// must be also removed from internal structures! (cache)
				boolean removed = tempSpaces.remove(tempSpace);
				activeTempSpaces.remove(tempSpace);
	
				if (removed) {
					response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_TEMP_SPACE_DELETED").addParam(tempSpace.getPath()));
					
					logger.info("temp space deleted: " + tempSpace);
					if (tempSpaceChangesListener != null) // notify
						tempSpaceChangesListener.tempSpaceDeleted(tempSpace);
					response.setBean(true);
				} else {
					response.addMessage(Message.createKeyMsg(MessageType.warn, "MSG_TEMP_SPACE_NOT_DELETED"));
					logger.warn("temp space not deleted (already not present): #" + tempSpace);
				}
				
			} catch (Exception e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_DELETE_ERROR", e));
			}
		}
		
		return response;
	}
	
	@Override
	public Response<Collection<Long>> getRunIdsUsingTempSpace(ServerTempSpace tempSpace) {
		Response<Collection<Long>> response = new Response<Collection<Long>>(new HashSet<Long>());

		List<ServerTempSpace> toProcess = findTempSpaces(tempSpace);
		if (toProcess.isEmpty()) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_NO_RELEVANT_RECORD_FOUND"));
			return response;
		}
		
		Set<Long> allRuns = new HashSet<Long>();
		
		for (ServerTempSpace temp : toProcess) {
			try {
				if (isLocalNode(temp)) {			
					// This passes the looked-up temp and
					// queries only running jobs.
					Set<Long> runIds = usageInfoProvider.getUsingGraphRunIds(temp, true);
					allRuns.addAll(runIds);
				} else {
					final Response<Collection<Long>> runsUsingRes = clusterProxy.getRunIdsUsingTempSpace(temp.getNodeId(), temp);
					// If a remote node returns a null bean, addAll throws. The catch below then
					// ends the whole call with the runs gathered so far.
					allRuns.addAll(runsUsingRes.getBean());
				}

			} catch( Exception e){
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_ERROR", e));
				logger.error("MSG_TEMP_SPACE_ERROR", e);
				return response;
			}
		}
		response.setBean(allRuns);
		return response;
	}

	@Override
	public Response<Boolean> createTempSpace(ServerTempSpace tempSpace) {
		if (tempSpace == null) {
			throw new NullPointerException("tempSpace");
		}
		Response<Boolean> response = new Response<Boolean>(false);
		boolean success = true;
		
		// With no node id, a separate copy with the same path is created per known node. With an
		// id, only that node is targeted.
		if (tempSpace.getNodeId() == null){
			// create tempSpace on all nodes
			final List<String> nodeIds = getNodeIds();
			for (String nodeId : nodeIds) {
				ServerTempSpace tmpTempSpace = new ServerTempSpace();
				tmpTempSpace.setNodeId(nodeId);
				tmpTempSpace.setPath(tempSpace.getPath());
				
				if (clusterInfoGatherer.isClusterEnabled()){
					// notify all processors
					Response<Object> created = clusterDelegatingLifecycleAware.preCreate(tmpTempSpace);
					response.addMessages(created);
					// In a cluster, a preCreate error on any node stops the loop. Nodes created
					// earlier stay created, and the bean stays false.
					if (created.getType().equals(ResponseType.error)) {
						return response;
					}
				}
				final Response<Boolean> createRes = createTempSpaceOnNode(tmpTempSpace);
				response.addMessages(createRes);
				// Unboxing assumes createTempSpaceOnNode always sets a non-null bean; a null bean
				// would throw here.
				success = success && createRes.getBean();
			}
		}
		else{
			final Response<Boolean> createRes = createTempSpaceOnNode(tempSpace);		
			response.addMessages(createRes);
			success = createRes.getBean();
		}
		response.setBean(success);
		return response;
	}

	private Response<Boolean> createTempSpaceOnNode(ServerTempSpace tempSpace) {
		Response<Boolean> response = new Response<Boolean>(false);
		if (clusterInfoGatherer.isClusterEnabled()){
			response.addMessage(Message.createTextMsg(MessageType.info, Msg.getMsg("MSG_TEMP_SPACE_CREATING_ON_NODE", tempSpace.getPath(), tempSpace.getNodeId())));
		}else{
			response.addMessage(Message.createTextMsg(MessageType.info, Msg.getMsg("MSG_TEMP_SPACE_CREATING", tempSpace.getPath())));
		}
		try {				
			
			// check parameters and put into DB
			ServerTempSpaceFilter filter = new ServerTempSpaceFilter();
			filter.setPath(tempSpace.getPath());
			filter.setNodeId(tempSpace.getNodeId());
			// A record with the same path and node id counts as a duplicate, disabled or not.
			List<ServerTempSpace> found = persistenceService.findServerTempSpace(filter);
			
			if (!found.isEmpty()) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_EXISTS"));
				return response;
			} else {
				Response<Boolean> createResponse;
				if(!isLocalNode(tempSpace)){
					 // The remote response is returned as is, so the local "creating" message
					 // added above is dropped.
					 createResponse = clusterProxy.createSingleLocalTempSpace(tempSpace);
					 return createResponse;
				}else{
					createResponse = createSingleLocalTempSpace(tempSpace);
					return createResponse;
				}
			}
		} catch (RuntimeException e) { // better notify something is wrong in cluster;
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_CREATION_ERROR", e));
			logger.error("MSG_TEMP_SPACE_CREATION_ERROR", e);
		}
		return response;
	}

	@Override
	public Response<Boolean> createSingleLocalTempSpace(ServerTempSpace tempSpace) {
		Response<Boolean> response = new Response<Boolean>(false);
		Response<Object> prepared = prepareDirectory(tempSpace);
		response.addMessages(prepared);
		if (prepared.getType().equals(ResponseType.error)) {
			response.addMessages(prepared);
			return response; // error occurred
		}
		// The lock is the cache list, so this throws NullPointerException if called before
		// initTempSpaces. The method persists the record but does not add it to the cache. The
		// cache is filled later, through tempSpaceCreated and registerTempSpace.
		synchronized (tempSpaces) {
			if (!tempSpaces.contains(tempSpace)) {
				persistenceService.createServerTempSpace(tempSpace);
				response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_TEMP_SPACE_CREATED").addParam(tempSpace.getPath()));
				response.setBean(true);
			} else {
				logger.warn("Temp space already registered: " + tempSpace);
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_EXISTS"));
			}
			// Only the duplicate branch makes the response an error. That case returns before the
			// processors are notified.
			if (response.getType().equals(ResponseType.error)) {
				return response;
			}
		}
		// notify processors
		response.addMessages(clusterDelegatingLifecycleAware.created(tempSpace));
		return response;
	}
	
	/**
	 * Just register the temp space e.g. after being synchronized ({@link #tempSpaceCreated(ServerTempSpace)})
	 * @param tempSpace
	 */
	private Response<Boolean> registerTempSpace(ServerTempSpace tempSpace) {
		Response<Boolean> response = new Response<Boolean>(false);
		synchronized (tempSpaces) {
			if (!tempSpaces.contains(tempSpace)) {
				tempSpaces.add(tempSpace);
				if (!tempSpace.isDisabled()) {
					activeTempSpaces.add(tempSpace);
				}
				
				if (tempSpaceChangesListener != null) { // notify
					tempSpaceChangesListener.tempSpaceCreated(tempSpace);
				}
				
				if (logger.isInfoEnabled()){
					logger.info("Temp space registered: " + tempSpace);
				}
				response.setBean(true);
			} else {
				logger.warn("Temp space already registered: " + tempSpace);
				response.addMessage(Message.createKeyMsg(MessageType.warn, "MSG_TEMP_SPACE_EXISTS"));
			}
		}
		return response;
	}
	
	/**
	 * Make sure the file path is there for the directory and that it is writable.
	 * @param tempSpace
	 */
	private Response<Object> prepareDirectory(ServerTempSpace tempSpace) {
		Response<Object> response = new Response<Object>();
		final File tempSpaceFile = TempSpaceDirectories.getDirectory(tempSpace);
		if (!tempSpaceFile.exists()) // create missing parent directories
			try {
				// createDirectories also creates missing parents. If another process creates the
				// directory first, this still succeeds.
				Files.createDirectories(tempSpaceFile.toPath());
				response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_TEMP_SPACE_DIRECTORY_CREATED").addParam(tempSpaceFile));
			} catch (IOException e) {
				logger.error("Failed to create directory path " + tempSpaceFile, e);
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_DIRECTORY_NOT_CREATED").addParam(tempSpaceFile));
				return response;
			}
		// else directory already exists, nothing to do
		
		// check that it is writable
		
		if (!Files.isWritable(tempSpaceFile.toPath())) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_PATH_NOT_WRITABLE").addParam(tempSpaceFile));
			return response;
		}
		return response;
	}

	@Override
	public Response<Boolean> disableTempSpace(ServerTempSpace tempSpace) {
		Response<Boolean> response = new Response<Boolean>(false);
		// validate params, get IDs
		
		List<ServerTempSpace> toDisable = findTempSpaces(tempSpace);
		if (toDisable.isEmpty()) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_NO_RELEVANT_RECORD_FOUND"));
			return response;
		}
		
		// disable
		boolean allDisabled = true; // true if all records were disabled
		
		for (ServerTempSpace temp : toDisable) {
			try {
				if (toDisable.size() > 0) {
					if (clusterInfoGatherer.isClusterEnabled()){
						response.addMessage(Message.createTextMsg(MessageType.info, Msg.getMsg("MSG_TEMP_SPACE_DISABLING_ON_NODE", temp.getPath(), temp.getNodeId())));
					}else{
						response.addMessage(Message.createTextMsg(MessageType.info, Msg.getMsg("MSG_TEMP_SPACE_DISABLING", temp.getPath())));
					}
				}
				
				if (isLocalNode(temp)) {			
					Response<Boolean> repo = disableSingleLocalTempSpace(temp); 
					response.addMessages(repo);
					allDisabled = allDisabled && Boolean.TRUE.equals(repo.getBean());
				} else {
					final Response<Boolean> disableTempSpace = clusterProxy.disableTempSpace(temp);
					response.addMessages(disableTempSpace);
					allDisabled = allDisabled && Boolean.TRUE.equals(disableTempSpace.getBean());
				}

			}catch (Exception e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_DISABLING_ERROR", e));
				logger.error("MSG_TEMP_SPACE_DISABLING_ERROR", e);
			}
		}
		response.setBean(allDisabled);
		return response;
	}

	public Response<Boolean> disableSingleLocalTempSpace(ServerTempSpace tempSpace) {
		Response<Boolean> response = new Response<Boolean>(false);
		// Counts all active temp spaces on this node, whether or not tempSpace itself is among
		// them. This keeps at least one active, and may refuse disabling an already disabled one.
		if (activeTempSpaces.size() < 2) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_DISABLING_ERROR_ONLY_ONE_TEMPSPACE_FOR_NODE"));
			logger.error("MSG_TEMP_SPACE_DISABLING_ERROR_ONLY_ONE_TEMPSPACE_FOR_NODE");
			return response;
		}
		// The record is persisted as disabled even when it was not in the active list. The bean
		// then reports false.
		tempSpace.setDisabled(true);
		
		persistenceService.updateServerTempSpace(tempSpace);
		boolean removed = activeTempSpaces.remove(tempSpace);
		if (removed) { // notify
			if (tempSpaceChangesListener != null)
				tempSpaceChangesListener.tempSpaceDisabled(tempSpace);
			logger.info("Temp space disabled: " + tempSpace);
			
			response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_TEMP_SPACE_DISABLED").addParam(tempSpace.getPath()));
		} else {
			logger.warn("Temp space wasn't disabled: " + tempSpace);
			response.addMessage(Message.createKeyMsg(MessageType.warn, "MSG_TEMP_SPACE_NOT_DISABLED"));
		}
		response.setBean(removed);
		return response;
	}

	@Override
	public Response<Boolean> enableTempSpace(ServerTempSpace tempSpace) {
		Response<Boolean> response = new Response<Boolean>(false);

		// validate params, get IDs
		
		List<ServerTempSpace> toEnable = findTempSpaces(tempSpace);
		if (toEnable.isEmpty()) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_NO_RELEVANT_RECORD_FOUND"));
			return response;
		}
		
		// enable
		boolean allEnabled = true; // true if all records were enabled
		
		for (ServerTempSpace temp : toEnable) {
			try {
				if (toEnable.size() > 0) {
					if (clusterInfoGatherer.isClusterEnabled()){
						response.addMessage(Message.createTextMsg(MessageType.info, Msg.getMsg("MSG_TEMP_SPACE_ENABLING_ON_NODE", temp.getPath(), temp.getNodeId())));
					}else{
						response.addMessage(Message.createTextMsg(MessageType.info, Msg.getMsg("MSG_TEMP_SPACE_ENABLING", temp.getPath())));
					}
				}
				
				if (isLocalNode(temp)) {			
					Response<Boolean> repo = enableSingleLocalTempSpace(temp); 
					response.addMessages(repo);
					allEnabled = allEnabled && Boolean.TRUE.equals(repo.getBean());
				} else {
					final Response<Boolean> enableTempSpaceRes = clusterProxy.enableTempSpace(temp);
					response.addMessages(enableTempSpaceRes);
					allEnabled = allEnabled && Boolean.TRUE.equals(enableTempSpaceRes.getBean());
				}

			}catch (Exception e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_ENABLING_ERROR", e));
				logger.error("MSG_TEMP_SPACE_ENABLING_ERROR", e);
			}
		}
		response.setBean(allEnabled);
		return response;
	}

	public Response<Boolean> enableSingleLocalTempSpace(ServerTempSpace tempSpace) {
		Response<Boolean> response = new Response<Boolean>(false);
		// Updates the database before checking the cache, so a temp space that is already active
		// is rewritten without changes.
		tempSpace.setDisabled(false);
		
		persistenceService.updateServerTempSpace(tempSpace);
		boolean added = false;
		if (!activeTempSpaces.contains(tempSpace)) {
			activeTempSpaces.add(tempSpace);
			added = true;
		}
		if (added) {
			if (tempSpaceChangesListener != null) // notify		
				tempSpaceChangesListener.tempSpaceEnabled(tempSpace);
			if (logger.isInfoEnabled())
				logger.info("Temp space enabled: " + tempSpace);
			response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_TEMP_SPACE_ENABLED").addParam(tempSpace.getPath()));
		} else {
			response.addMessage(Message.createKeyMsg(MessageType.warn, "MSG_TEMP_SPACE_NOT_ENABLED"));
			logger.warn("Temp space already active: " + tempSpace);
		}
		response.setBean(added);
		return response;
	}

	@Override
	public Response<Object> tempSpaceUpdated(ServerTempSpace tempSpace) {
		Response<Object> response = new Response<Object>();
		
		try {
			if (!isLocalNode(tempSpace)) {
				return response;
			}
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_INVALID", e));
			return response;
		}
		
		if (tempSpace.isDisabled()) {
			try {
				// Passes the record into the id/path lookup. That lookup may match the same path
				// on other nodes and fan out to them.
				final Response<Boolean> disableTempSpace = disableTempSpace(tempSpace);
				response.addMessages(disableTempSpace);
			} catch (Exception e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_ERROR_PROCESSING_UPDATED_TEMP_SPACE", e));
			}
		} else {
			try {
				final Response<Boolean> enableTempSpace = enableTempSpace(tempSpace);
				response.addMessages(enableTempSpace);
			} catch (Exception e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_ERROR_PROCESSING_UPDATED_TEMP_SPACE", e));
			}
		}
		return response;
	}
	
	@Override
	public Response<Object> tempSpaceCreated(ServerTempSpace tempSpace) {
		Response<Object> response = new Response<Object>();
		try {
			if (!isLocalNode(tempSpace)) {
				return response;
			}
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_INVALID", e));
			return response;
		}

		try {
			final Response<Object> prepared = prepareDirectory(tempSpace);
			// On a directory error the caller receives only the directory messages, and the temp
			// space is not registered.
			if (prepared.getType().equals(ResponseType.error)) {
				return prepared;
			}
			final Response<Boolean> register = registerTempSpace(tempSpace);
			response.addMessages(register);
			// registerTempSpace reports a duplicate only as a warning, so this error branch is not
			// reached for duplicates.
			if (register.getType() == ResponseType.error) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_ERROR_PROCESSING_CREATED_TEMP_SPACE"));
			}
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_ERROR_PROCESSING_CREATED_TEMP_SPACE", e));
		}
		return response;
	}
	
	@Override
	public Response<Object> validateTempSpace(ServerTempSpace tempSpace) {
		Response<Object> response = new Response<Object>();

		try {
			if (!isLocalNode(tempSpace)) { // only validate locally
				return response;
			}
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_INVALID", e));
			return response;
		}
		
		// A blank path skips both the file checks and the database check.
		if (UnicodeBlanks.isBlank(tempSpace.getPath())) { // check not empty
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_EMPTY_PATH"));
		} else {
			// path property resolving
			File tempDir = new File((new PropertyResolver()).resolve(tempSpace.getPath()));
			// verify path existence
			if (!tempDir.exists()) {
				// A missing directory is only a warning because creation makes it later. A path
				// that exists as a non-directory is an error.
				response.addMessage(Message.createKeyMsg(MessageType.warn, "MSG_TEMP_SPACE_PATH_DOESNT_EXIST").addParam(tempDir.getPath()));
			} else if (!tempDir.isDirectory()) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_PATH_NOT_DIRECTORY").addParam(tempDir.getPath()));
			} else {
				if (!Files.isReadable(tempDir.toPath())) // verify path readability
					response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_PATH_NOT_READABLE").addParam(tempDir.getPath()));
				if (!Files.isWritable(tempDir.toPath())) { // verify path writability
					response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_PATH_NOT_WRITABLE").addParam(tempDir.getPath()));
				}
			}
			
			// check DB consistency
			
			ServerTempSpaceFilter filter = new ServerTempSpaceFilter();
			if (tempSpace.getNodeId() != null){
				filter.setNodeId(tempSpace.getNodeId());
			}
			else{
				// A record without a node id is matched explicitly against null node ids, not
				// against every node.
				filter.setNodeIdNull(true);
			}
			filter.setPath(tempSpace.getPath()); 
			List<ServerTempSpace> found = persistenceService.findServerTempSpace(filter);

			// Only the first match is compared. Changing an active record to disabled through an
			// update is rejected.
			if (!found.isEmpty() && tempSpace.isDisabled() && !found.get(0).isDisabled()) { 
				// for some reason tries to set in DB already active tempspace to disabled. This is not allowed => remove tempspace and create again
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_TEMP_SPACE_UPDATE_WHILE_ACTIVE"));
			}
			
		}
		return response;
	}

	/**
	 * @param tempSpace
	 * @return true if given tempSpace is located on the local node.
	 * @throws IllegalArgumentException
	 */
	private boolean isLocalNode(ServerTempSpace tempSpace) throws IllegalArgumentException {
		// Both ids are required. Callers such as tempSpaceCreated turn this exception into a
		// MSG_TEMP_SPACE_INVALID message.
		if (clusterInfoGatherer.getNodeId() == null){
			throw new IllegalArgumentException("NodeId is not set");
		}
		if (tempSpace.getNodeId() == null){
			throw new IllegalArgumentException("cluster enabled but tempSpace has no nodeId set");
		}
		return clusterInfoGatherer.getNodeId().equals(tempSpace.getNodeId());
	}

	private List<String> getNodeIds() {
		List<String> tempSpacesNodeIds = new ArrayList<String>();
		for(NodeInfo ni : clusterInfoGatherer.getNodesInfoList()){
			tempSpacesNodeIds.add(ni.getNodeId());
		}
		return tempSpacesNodeIds;
	}

	
	/**
	 * Finds the stored temp space records by id, or by path on all known nodes.
	 */
	private List<ServerTempSpace> findTempSpaces(ServerTempSpace tempSpace) {
		List<ServerTempSpace> found = new ArrayList<ServerTempSpace>();
		if (tempSpace.getId() != null) {
			// If there is no record with that id, a null element is added. The list is then not
			// empty, and callers fail later when reading it.
			found.add(persistenceService.findServerTempSpaceById(tempSpace.getId()));
		} else { // gets TempSpace(s) by path
			if (tempSpace.getPath() == null)
				throw new IllegalArgumentException("path is null");

			ServerTempSpaceFilter filter = new ServerTempSpaceFilter();			
			filter.setPath(tempSpace.getPath());
			final List<String> tempSpacesNodeIds = getNodeIds();
			// An empty node list leaves the node filter unset, so the path is matched across all
			// nodes.
			if(!tempSpacesNodeIds.isEmpty()){
				filter.setNodeIdList(tempSpacesNodeIds);
			}
			found.addAll(persistenceService.findServerTempSpace(filter));
		}
		return found;
	}
	
	@Resource(name="persistenceService")
	public void setPersistenceService(PersistenceService persistenceService){
		this.persistenceService = persistenceService;
	}
	
	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy){
		this.clusterProxy = clusterProxy;
	}
	
	@Override
	public void setTempSpaceChangesListener(TempSpaceChangesListener listener) {
		this.tempSpaceChangesListener = listener;
	}
	
	@Override
	public void setTempSpaceUsageInfoProvider(TempSpaceUsageInfoProvider usageInfoProvider) {
		this.usageInfoProvider = usageInfoProvider;
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterEnvironment) {
		this.clusterInfoGatherer = clusterEnvironment;
	}
	
	@Resource
	public void setClusterDelegatingLifecycleAware(
			ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware) {
		this.clusterDelegatingLifecycleAware = clusterDelegatingLifecycleAware;
	}
	
	@Resource
	public void setCloverConfiguration(ServerConfiguration config) {
			this.configuration = config;
	}
	
}
