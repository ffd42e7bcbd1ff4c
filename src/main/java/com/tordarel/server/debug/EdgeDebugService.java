/*
 * Serves edge debug data recorded while jobs run. It locates the debug file for an edge and opens
 * it as a stream that applies paging, filtering and field selection. When clustering is on, it
 * routes the request to the cluster node that holds the file. getEdgeDebugData finds that node
 * from the reader run record or the running job info, tries partition workers one after another
 * for master runs, and ends in getLocalEdgeDebugData or a cluster proxy call. Listing works the
 * same way, reading file names from the reader's local debug directory and recursing into
 * partition workers. Results come back as Response objects carrying either a stream, which the
 * caller must close, or keyed error messages.
 */
package com.tordarel.server.debug;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.facade.api.commands.EdgeDebugOptions;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.misc.JobInfo;
import com.tordarel.server.facade.api.resp.EdgeDebugInfo;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.RunRecord.ExecutionType;
import com.tordarel.server.persistent.User;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.stream.TempFileInputStream;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.data.parser.CloverDebugParser;
import org.jetel.graph.DebugDataStream;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.EdgeDebugUtils;
import org.jetel.util.string.UnicodeBlanks;

public class EdgeDebugService {
	
	private static Logger log = Logger.getLogger(EdgeDebugService.class);
	
	// error messages keys
	private final static String ERROR_ACCESSING_DEBUG_FILE_MSG = "MSG_ERROR_ACCESSING_DEBUG_FILE";
	/**
	 * These keys and the one above are passed to Message.createKeyMsg, not shown as text;
	 * EDGE_DEBUG_RUNNING_MSG is attached as an info message on success, not as an error.
	 */
	private final static String EDGE_DEBUG_RUNNING_MSG = "MSG_EDGE_DEBUG_RUNNING";
	private final static String CANNOT_READ_DEBUG_FILE_MSG = "MSG_CANNOT_READ_DEBUG_FILE";
	private final static String CANNOT_PROCESS_DEBUG_DATA_MSG = "MSG_CANNOT_PROCESS_DEBUG_DATA";
	
	/**
	 * See {@link ClusterInfoGatherer}.
	 */
	private ClusterInfoGatherer clusterInfoGatherer;
	
	/**
	 * See {@link PersistenceService}.
	 */
	private PersistenceService persistenceService;
	
	/**
	 * See {@link ClusterProxy}.
	 */
	private ClusterProxy clusterProxy;
	
	/**
	 * Resolves the debug data directory for a reader run id; a null directory means there is no
	 * debug data for that run on this node.
	 */
	private ExecutionHelper executionHelper; 
	
	/**
	 * Record count threshold below which filtered output is buffered in memory rather than written
	 * to a temp file.
	 */
	private static final int IN_MEMORY_RECORD_LIMIT = 512;
	
	/**
	 * See {@link JobManager}.
	 */
	private JobManager executionManager;
	
	/**
	 * Gets edge debug data.
	 * @param user
	 * @param options edge debug options
	 * @return edge debug data input stream
	 */
	public Response<InputStream> getEdgeDebugData(User user, EdgeDebugOptions options) {
		long readerRunId = options.getReaderRunId();
		Response<InputStream> resp = new Response<InputStream>();
		// A negative reader run id skips cluster routing and reads straight from this node's debug
		// directory.
		if (!clusterInfoGatherer.isClusterEnabled() || readerRunId < 0) {
			// single node or local debug data 
			return getLocalEdgeDebugData(user, options);
		}
		// handle delegation in the cluster
		
		// find reader run recrod first
		RunRecord readerRunRecord = executionManager.tryToFindRunRecord(readerRunId);

		// The node comes from the persisted run record first and otherwise from the cluster's
		// running job info; if neither knows the run, an error response with no stream is
		// returned.
		String targetNodeId = null;
		if (readerRunRecord != null) {
			targetNodeId = readerRunRecord.getNodeId();
		} else {
			// fall back to the running job info
			JobInfo ji = clusterInfoGatherer.getRunningJobInfo(readerRunId);
			if (ji != null) {
				targetNodeId = ji.getNodeId();
			}
		}
		if (targetNodeId == null) {
			// job info not found
			resp.addMessage(Message.createKeyMsg(MessageType.error, "MSG_RUN_RECORD_NOT_FOUND", new RunRecordNotFoundException(readerRunId)));
			return resp;
		}
		// resolve target node id for parent run record 
		if (readerRunRecord != null && readerRunRecord.getExecutionType() == ExecutionType.MASTER) {
			// parent execution -> find partition workers
			RunRecordFilter rrf = new RunRecordFilter();
			// For a master run the data is fetched from its child runs instead, which are looked
			// up by parent run id; no children gives the same not-found error.
			rrf.setParentRunId(readerRunId);
			@SuppressWarnings("unchecked")
			List<RunRecord> children = persistenceService.findRunRecords(rrf, null, 0, -1);
			if (children == null || children.size() == 0) {
				resp.addMessage(Message.createKeyMsg(MessageType.error, "MSG_RUN_RECORD_NOT_FOUND", new RunRecordNotFoundException(readerRunId)));
				return resp;
			}
			// visited holds the ids of children already asked; each pass takes the first child not
			// in it, so every child is tried at most once, in list order.
			Set<Long> visited = new HashSet<Long>();
			do {
				RunRecord rr = null;
				if (rr == null) {
					for (RunRecord child : children) {
						if (visited.contains(child.getId())) {
							continue;
						} else {
							rr = child;
							break;
						}
					}
				}
				targetNodeId = rr.getNodeId();
				visited.add(rr.getId());
				// The child's id becomes both writer and reader run id, while sandbox, graph,
				// edge, paging, filter and field selection carry over. For example, with a master
				// run 40 and children 41 and 42, run 41 is asked first and 42 only if 41's
				// response is of error type.
				options = new EdgeDebugOptions(
						options.getSandbox(),
						options.getGraphPath(),
						rr.getId(),
						rr.getId(),
						options.getEdgeID(),
						options.getStartRecord(),
						options.getRecordCount(),
						options.getFilterExpression(),
						options.getFieldSelection());
				if (log.isDebugEnabled()) {
					log.debug("getEdgeDebugData delegated to worker " + options);
				}
				// The loop stops at the first response that is not of error type, or after the
				// last child, in which case the last error response is returned.
				resp = getEdgeDebugDataFromNode(user, options, targetNodeId);
			} while (ResponseType.error == resp.getType() && visited.size() < children.size());
		} else {
			// Non-master runs, and runs found only through running job info, go straight to the
			// resolved node.
			resp = getEdgeDebugDataFromNode(user, options, targetNodeId);
		}
		return resp;
	}
	
	/**
	 * Reads locally when nodeId matches this node, otherwise asks the cluster proxy; a proxy
	 * exception or a null stream becomes an error message instead of being thrown.
	 */
	private Response<InputStream> getEdgeDebugDataFromNode(User user, EdgeDebugOptions options, String nodeId) {
		Response<InputStream> resp = new Response<InputStream>();
		String localNodeId = clusterInfoGatherer.getNodeId();
		InputStream is;
		if (nodeId.equals(localNodeId)) {
			// debug data on current node
			// delegate to local node
			return getLocalEdgeDebugData(user, options);
		} else {
			// delegate to another cluster node
			try {
				is = clusterProxy.getEdgeDebugData(nodeId, user, options);
			} catch (CloverServerException cse) {
				resp.addMessage(Message.createKeyMsg(MessageType.error, ERROR_ACCESSING_DEBUG_FILE_MSG, cse).addParam(cse.getMessage()));
				return resp;
			}
				
			if (is == null) {
				resp.addMessage(Message.createKeyMsg(MessageType.error, CANNOT_READ_DEBUG_FILE_MSG));
				return resp;
			}
			
			resp.setBean(is);
			// A remote success carries the stream plus the same info message as the local path.
			resp.addMessage(Message.createKeyMsg(MessageType.info, EDGE_DEBUG_RUNNING_MSG));
			return resp;
		}
	}
	
	/**
	 * List all available edge debug data info.
	 * @return edge debug info list.
	 */
	public List<EdgeDebugInfo> listEdgeDebugInfo(RunRecord runRecord, String sourceNodeId) {
		List<EdgeDebugInfo> ret = new ArrayList<EdgeDebugInfo>();
		// The run's own debug files are listed on the node that ran it: locally when clustering is
		// off or the node ids match, otherwise through the proxy.
		if (!clusterInfoGatherer.isClusterEnabled() || clusterInfoGatherer.getNodeId().equals(runRecord.getNodeId())){
			// single node instance or local node
			ret.addAll(listLocalEdgeDebugInfo(runRecord.getId(), sourceNodeId));
		} else {
			// ask the node running the job
			ret.addAll(clusterProxy.getEdgeDebugInfo(runRecord.getNodeId(), runRecord.getId(), sourceNodeId));
		}
		// Only master runs with children add their partition workers' entries. Because the filter
		// keeps only PARTITION_WORKER records, the recursive call lists each worker's files
		// without passing this check again.
		if (runRecord.isHasChildren() && runRecord.getExecutionType() == ExecutionType.MASTER) {
			RunRecordFilter rrf = new RunRecordFilter();
			rrf.setParentRunId(runRecord.getId());
			rrf.setExecutionTypeList(ExecutionType.PARTITION_WORKER);
			@SuppressWarnings("unchecked")
			List<RunRecord> workers = persistenceService.findRunRecords(rrf, null, 0, -1);
			for (RunRecord worker : workers) {
				ret.addAll(listEdgeDebugInfo(worker, sourceNodeId));
			}
		}
		return ret;
	}
	
	/**
	 * Get edge debug metadata for edge writen by writerRunId and read by readerRunId.
	 * @param user
	 * @param edgeDebugInfo
	 * @return edge metadata
	 * @throws CloverServerException
	 */
	public DataRecordMetadata getEdgeMetadata(User user, EdgeDebugInfo edgeDebugInfo) {
		// Metadata is read from the debug data itself, so the reader run record supplies the
		// sandbox and job file needed to build a request.
		RunRecord runRecord = persistenceService.findRunRecordByRunId(edgeDebugInfo.getReaderRunId());
		if (runRecord != null) {
			// TODO: do we really need to read the debug data here?
			@SuppressWarnings("deprecation")
			Response<InputStream> edgeDataResp = getEdgeDebugData(user, new EdgeDebugOptions(
					runRecord.getSandbox(),
					runRecord.getJobFile(),
					edgeDebugInfo.getWriterRunId(),
					edgeDebugInfo.getReaderRunId(),
					edgeDebugInfo.getEdgeId(),
					1,
					0, null, null));
			// With start record 1, record count 0 and no filter, the stream is returned without an
			// in-memory or temp-file copy; a missing stream raises an exception rather than
			// returning null.
			if (edgeDataResp.getBean() == null) {
				throw new CloverServerException("No edge debug data available.");
			}
			
			InputStream edgeDataInputStream = edgeDataResp.getBean();
			
			try {
				return CloverDebugParser.getExternalMetadata(edgeDataInputStream);
			} catch (Exception e) {
				throw new CloverServerException("Metadata extraction from debug file failed.", e);
			} finally {
				// The stream is closed whether extraction succeeds or fails.
				IOUtils.closeQuietly(edgeDataInputStream);
			}
		} else {
			throw new CloverServerException("No run record found for the edge debug info " + edgeDebugInfo);
		}
	}

	/**
	 * Gets edge debug data on local node.
	 * @param user
	 * @param options edge debug options
	 * @return edge debug data input stream
	 */
	public Response<InputStream> getLocalEdgeDebugData(User user, EdgeDebugOptions options) {
		String edgeID = options.getEdgeID();
		long writerRunId = options.getWriterRunId();
		long readerRunId = options.getReaderRunId();
		
		Response<InputStream> resp = new Response<InputStream>();
		
		// A null file means the helper has no debug directory for the reader run; that case and an
		// absent or unreadable file give the same error key.
		File debugFile = getDebugFile(edgeID, writerRunId, readerRunId);
		
		if(debugFile == null || !Files.isReadable(debugFile.toPath())) {
			resp.addMessage(Message.createKeyMsg(MessageType.error, CANNOT_READ_DEBUG_FILE_MSG));
			return resp;
		}
		
		InputStream in;
		try {
			in = openDebugDataStream(debugFile.getAbsolutePath(), options);
		} catch (FileNotFoundException fnfe) {
			// Failures to open the file and failures to process the debug data map to different
			// message keys.
			resp.addMessage(Message.createKeyMsg(MessageType.error, ERROR_ACCESSING_DEBUG_FILE_MSG, fnfe).addParam(fnfe.getMessage()));
			return resp;
		} catch (CloverServerException e) {
			resp.addMessage(Message.createKeyMsg(MessageType.error, CANNOT_PROCESS_DEBUG_DATA_MSG, e));
			return resp;
		}

		resp.setBean(in);
		resp.addMessage(Message.createKeyMsg(MessageType.info, EDGE_DEBUG_RUNNING_MSG));
		return resp;
	}

	/**
	 * Wraps the file in a DebugDataStream that applies the start record, record count, filter and
	 * field selection. Without a filter, the stream is returned as is and reads lazily from the
	 * file. With a filter, the whole result is copied out first, so the file handle is released
	 * before the caller reads.
	 */
	private InputStream openDebugDataStream(String debugFileName, EdgeDebugOptions options) throws FileNotFoundException {
		FileInputStream fin = new FileInputStream(debugFileName);
		DebugDataStream dis = null;
		try {
			dis = new DebugDataStream(fin, options.getStartRecord(), options.getRecordCount(), options.getFilterExpression(), options.getFieldSelection());
			dis.init();
			if (UnicodeBlanks.isBlank(options.getFilterExpression())) {
				return dis;
			}
			// Only a positive count below IN_MEMORY_RECORD_LIMIT is buffered in memory. A count of
			// 100 goes to a byte array, while 512, 0 or a negative count goes to a temp file.
			if (options.getRecordCount() > 0 && options.getRecordCount() < IN_MEMORY_RECORD_LIMIT) {
				// small result is filtered into memory
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					IOUtils.copy(dis, baos);
					return new ByteArrayInputStream(baos.toByteArray());
				} catch (Exception e) {
					throw new CloverServerException(e);
				} finally {
					IOUtils.closeQuietly(dis);
				}
			} else {
				// larger result is filtered into a temporary file
				FileOutputStream fout = null;
				File tmpFile = null;
				try {
					// The temp file is created in the server temp directory and handed to
					// TempFileInputStream; if the copy fails, the file is deleted so no partial
					// output remains.
					Path tmp = Files.createTempFile(Paths.get(Utils.getTempDirectory()), "debug-data-", ".bin");
					tmpFile = tmp.toFile();
					fout = new FileOutputStream(tmpFile);
					IOUtils.copy(dis, fout);
					return new TempFileInputStream(tmpFile);
				} catch (Exception e) {
					FileUtils.deleteQuietly(tmpFile);
					throw new CloverServerException(e);
				} finally {
					IOUtils.closeQuietly(dis);
					IOUtils.closeQuietly(fout);
				}
			}
		} catch (Exception e) {
			IOUtils.closeQuietly(fin);
			IOUtils.closeQuietly(dis);
			throw new CloverServerException(e);
		}
	}
	
	/**
	 * Builds the path from the reader run's debug directory and a file name derived from the
	 * writer run id, reader run id and edge id; returns null when the helper has no directory for
	 * the run.
	 */
	private File getDebugFile(String edgeID, long writerRunId, long readerRunId) {
		File debugDir = executionHelper.getDebugDataDir(readerRunId);
		if(debugDir != null) {
			return new File(debugDir, EdgeDebugUtils.getDebugFileName(writerRunId, readerRunId, edgeID));
		}
		return null;
	}
	
	/**
	 * List all available edge debug data info on current node.
	 * @return edge debug info list.
	 */
	public List<EdgeDebugInfo> listLocalEdgeDebugInfo(final long readerRunId, String sourceNodeId) {
		// A missing debug directory yields an empty list rather than null.
		File debugDataDir = executionHelper.getDebugDataDir(readerRunId);
		if (debugDataDir == null) {
			return new ArrayList<EdgeDebugInfo>();
		} else {
			File[] debugFiles = debugDataDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Files are kept when their names match the reader run id and source node id;
					// the writer run id and edge id are then parsed back out of each kept name.
					return EdgeDebugUtils.isDebugFileName(name, readerRunId, sourceNodeId);
				}
			});
			List<EdgeDebugInfo> ret = new ArrayList<EdgeDebugInfo>();
			for(File debugFile : debugFiles) {
				final long writerRunId = EdgeDebugUtils.extractWriterRunId(debugFile.getName());
				
				// The writer's node id is looked up in persistence and left null when there is no
				// run record for the writer.
				RunRecord writerRR = persistenceService.findRunRecordByRunId(writerRunId);
				String writerNodeId = writerRR != null ? writerRR.getNodeId() : null;
				
				final EdgeDebugInfo edgeDebugInfo = new EdgeDebugInfo();
				edgeDebugInfo.setAvailable(true);
				edgeDebugInfo.setEdgeId(EdgeDebugUtils.extractUniqueEdgeId(debugFile.getName()));
				edgeDebugInfo.setWriterRunId(writerRunId);
				edgeDebugInfo.setReaderRunId(readerRunId);
				
				final String thisNodeId = clusterInfoGatherer.getNodeId(); 
				// The reader node is always this node, because the files were found in the local
				// debug directory.
				edgeDebugInfo.setReaderNodeId(thisNodeId);
				edgeDebugInfo.setWriterNodeId(writerNodeId);
				
				ret.add(edgeDebugInfo);
			}
			return ret;
		}
	}

	/**
	 * Each collaborator is set by resource injection, and none is checked for null before use, so
	 * all must be set before any public method runs.
	 */
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	/**
	 * Injected by the explicit resource name rather than by type.
	 */
	@Resource(name="persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}
	
	@Resource
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}
	
	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}
}
