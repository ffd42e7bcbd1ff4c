package com.tordarel.server.execution;

import com.tordarel.server.authority.TemporalRunIdGenerator;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.commands.WranglerExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverLicenseException;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.persistent.JobParameter;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.Serialization;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.persistent.TrackingGraph;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.graph.GraphParameter;
import org.jetel.graph.GraphParameters;
import org.jetel.graph.JobType;
import org.jetel.graph.Result;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.jmx.GraphError;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;

/**
 * RunRecordManager is responsible for most of basic functionality
 * around runRecords
 *
 */
public class RunRecordManager {
	
	/**
	 * Prefix for the file with execution log.
	 */
	private static final String LOG_FILE_PREFIX = "log_";
	
	/**
	 * Suffix for the file with execution log.
	 */
	private static final String LOG_FILE_SUFFIX = ".log";
	
	public final static String RUN_RECORD_HELPER_NAME = "runRecordHelper";
	
	/**
	 * This logger is registered under ExecutionHelper's name, so its output appears under that
	 * category.
	 */
	private static Logger log = org.apache.log4j.Logger.getLogger(ExecutionHelper.class);
	
	private TemporalRunIdGenerator idGenerator;
	private PersistenceService persistenceService;
	private ServerConfiguration configuration;
	private SandboxManager2 sandboxManager;
	private ClusterInfoGatherer clusterInfoGatherer;
	private SecurityService security;
	

	/**
	 * Base method for buildingRunRecords
	 * - all types of runRecords depend on this method
	 * 
	 * @param user
	 * @param command
	 * @return
	 */
	private RunRecord buildRunRecord(User user, JobExecutionCommand command) {
		// The sandbox comes from the cache; an unknown code leaves a null sandbox on the record.
		Sandbox sandbox = sandboxManager.getCachedSandboxByCode(command.getSandboxCode());
		
		RunRecord runRecord = new RunRecord();
		runRecord.setNodeId(clusterInfoGatherer.getNodeId());
		runRecord.setJobType(command.getJobType());
		if (command.getExecutionType() != null) {
			runRecord.setExecutionType(command.getExecutionType());
		} else {
			runRecord.setExecutionType(RunRecord.ExecutionType.UNKNOWN);
		}
		// Status starts at N_A until an update sets the real result.
		runRecord.setSubmitTime(DateUtils.getCurrentTime());
		runRecord.setJobFile(command.getJobFile());
		runRecord.setSandbox(sandbox);
		runRecord.setUser(user);
		runRecord.setStatus(Result.N_A);
		runRecord.setParentRunId(command.getParentRunId());
		runRecord.setRootRunId(command.getRootRunId());
		runRecord.setExecutionLabel(command.getExecutionLabel());
		return runRecord;
	}
	
	public RunRecord createRunRecordGraph(User user, GraphExecutionCommand command) {
		RunRecord runRecord = buildRunRecord(user, command);
		// Only MASTER graph executions are marked as having children, while wrangler runs always
		// are.
		runRecord.setHasChildren(command.getExecutionType() == RunRecord.ExecutionType.MASTER);
		runRecord.setExecutionGroup(command.getExecutionGroup());
		return runRecord;
	}
	
	public RunRecord createRunRecordWrangler(User user, WranglerExecutionCommand command) {
		RunRecord runRecord = buildRunRecord(user, command);
		runRecord.setHasChildren(true);
		runRecord.setExecutionGroup(command.getExecutionGroup());
		return runRecord;
	}
	
    /**
     * This method retrieve run record for given id.
     * Exception is thrown if not found.
     *
     * @param runId
     * @return
     */
	public RunRecord getDbRunRecord(long runId) {
		RunRecord runRecord = persistenceService.findRunRecordByRunId(runId);
		if (runRecord == null) {
			throw new IllegalArgumentException("No run record for ID #" + runId);
		}
		// The user is resolved by id because the stored record only holds the user id.
		runRecord.setUser(security.getUserById(runRecord.getUserId()));
		return runRecord;
	}
	
	/**
	 * Persistent records get their id from the database. Non-persistent ones draw a temporary id
	 * from the generator and are never stored.
	 */
	public RunRecord createRunRecordWithId(JobExecutionCommand command, RunRecord graphRunRecord) {
		if (command.isPersistentRunRecord()) {
			try {
                graphRunRecord = persistenceService.createRunRecord(graphRunRecord);
            } catch (Exception ex) {
                // An id above zero means the insert got far enough to assign an id, so the record
                // is kept and not inserted again.
                if (graphRunRecord.getId() > 0) {
                    log.warn("Run record created with runID=" + graphRunRecord.getId() + "; however an exception occured: "
                            + ex.getMessage(), ex);
                } else {
                	log.warn("Could not insert run record: " + ex.getMessage(), ex);
                	log.info("Trying one more time ...");
                	// try once more
                	graphRunRecord.setId(0);
                	graphRunRecord = persistenceService.createRunRecord(graphRunRecord);
                }
            }
		} else {
			graphRunRecord.setId(idGenerator.nextId());
		}
		return graphRunRecord;
	}
	
    /**
     * Creation of the run record in the database. If the creation of the the run record fails, the run record may remain non-persistent.
     *
     * @param runRecord
     * @return
     */
    public RunRecord createDbRunRecord(RunRecord runRecord) {
        try {
            runRecord = persistenceService.createRunRecord(runRecord);
        } catch (Exception e) {
            // Couldn't insert the run record
            log.warn("Could not insert run record; " + e.getMessage(), e);
        }
        return runRecord;
    }
    
    /**
     * Update run record with the result and the exception, if any.
     * @param runRecord
     * @return
     */
    public RunRecord updateRunRecord(RunRecord runRecord, Result result, Throwable exception) {
        //set stopTime/status
        runRecord.setStopTime(DateUtils.getCurrentTime());
        runRecord.setStatus(result);

        // set error and message
        if (exception != null) {
        	// Invalid XML characters are stripped, presumably so the text can later be written as
        	// XML.
        	runRecord.setErrException(Utils.stripInvalidXmlChars(ExceptionUtils.stackTraceToString(exception)));
        	runRecord.setErrMessage(Utils.stripInvalidXmlChars(ExceptionUtils.getMessage(null, exception)));
        }
        return runRecord;
    }
    
    /**
     * Update run record with status and errors of another run record.
     * @param runRecord
     * @return
     */
    public RunRecord updateRunRecord(RunRecord runRecord, RunRecord tmp) {
        //set stopTime/status
        runRecord.setStopTime(DateUtils.getCurrentTime());
        runRecord.setStatus(tmp.getStatus());

        // set error and message
        String jtmp = tmp.getErrException();
        // Empty error fields in tmp never overwrite existing errors on runRecord.
        if (!StringUtils.isEmpty(jtmp)) {
        	runRecord.setErrException(jtmp);
        }
        jtmp = tmp.getErrMessage();
        if (!StringUtils.isEmpty(jtmp)) {
        	runRecord.setErrMessage(jtmp);
        }
        return runRecord;
    }
    
    
    /**
     * Update run record with info from graph tracker.
     * 
     * @param runRecord
     * @param result
     * @param error
     * @param graphTracker 
     * @return
     */
    public RunRecord updateRunRecord(RunRecord runRecord, Result result, GraphError error, TrackingGraph graphTracker) {
    	runRecord.setStopTime(DateUtils.getCurrentTime());
    	
    	//set error and message
    	if (error != null) {
    		
    		Throwable e = error.getCauseException();
    		// License exceptions leave the error text unset, but the error node and type are still
    		// recorded.
    		if (e != null && !(e instanceof CloverLicenseException)) {
			    runRecord.setErrException(Utils.stripInvalidXmlChars(ExceptionUtils.stackTraceToString(e)));
			    runRecord.setErrMessage(Utils.stripInvalidXmlChars(ExceptionUtils.getMessage(null, e)));
    		}
			runRecord.setErrNode(error.getCauseGraphElementId());
			runRecord.setErrNodeType(error.getCauseComponentType());
		}
		
		//set graph tracking
		runRecord.setTrackingGraph(graphTracker);
	
		//set status
		runRecord.setStatus(result);
		if (log.isTraceEnabled()) {
			log.trace("Changed RunRecord " + runRecord.getId() + " " + runRecord.getStatus());
		}
		return runRecord;

	}

	public RunRecord updateDbRunRecord(RunRecord runRecord) {
		return updateDbRunRecord(runRecord,false);
	}

	public RunRecord updateDbRunRecord(RunRecord runRecord, boolean statusOnly) {
		runRecord = persistRunRecord(runRecord, statusOnly);
		return runRecord;
	}
	
	/**
	 * Ensures that run record dictionary is serializable, 
	 * sets dictionary to null otherwise.
	 * 
	 * @param runRecord
	 * @return
	 */
	public static RunRecord checkWhetherDictionarySerializable(RunRecord runRecord) {
		//check whether the dictionary is serializable
		boolean dictionaryInRemoved = false;
		//dictionary IN
		try {
			DictionaryValuesContainer dictionary = runRecord.getDictionaryIn();
			if (dictionary != null) {
				Serialization.toByteArray(dictionary);
			}
		} catch (Throwable t) {
			log.warn("Cannot serialize dictionary IN for RunRecord:" + runRecord.getId(), t);
			log.info("Removing dictionary IN from RunRecord:" + runRecord.getId());
			runRecord = runRecord.createCopy();
			dictionaryInRemoved = true;
			runRecord.setDictionaryIn(null);
		}
		//dictionary OUT
		try {
			DictionaryValuesContainer dictionary = runRecord.getDictionaryOut();
			if (dictionary != null) {
				Serialization.toByteArray(dictionary);
			}					
		} catch (Throwable t) {
			log.warn("Cannot serialize dictionary OUT for RunRecord:" + runRecord.getId(), t);
			log.info("Removing dictionary OUT from RunRecord:" + runRecord.getId());
			if (!dictionaryInRemoved) {
				runRecord = runRecord.createCopy();				
			}
			runRecord.setDictionaryOut(null);
		}
		return runRecord;
	}
	
	/**
	 * Low level method for updating runRecord in the DB
	 * 
	 * @param runRecord
	 * @param statusOnly
	 * @return
	 */
	private RunRecord persistRunRecord(RunRecord runRecord, boolean statusOnly) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Updating run record " + runRecord.getId() + " " + runRecord.getStatus());
				log.debug("Status only flag: " + statusOnly);					
			} 
			//update runrecord in DB
			if (statusOnly) {
				runRecord = persistenceService.updateRunRecordStatus(runRecord);
			} else {
				runRecord = persistenceService.updateRunRecord(runRecord);
			}
			if (log.isDebugEnabled()) {
				log.debug("Updated run record " + runRecord.getId() + " " + runRecord.getStatus());					
			} 
		} catch (Exception e) {
			log.warn("Could not update run record", e);
			log.info("Trying one more time...");
			if (log.isDebugEnabled()) {
				log.debug("Looking up run record in DB: " + runRecord.getId() + " " + runRecord.getStatus());
				log.debug("Run record as string:" + runRecord.toStringComplete());
			} 
			
			RunRecord storedRunRecord = persistenceService.findRunRecordByRunId(runRecord.getId());
			if (storedRunRecord != null) {
				log.info("Run record exists");
			} else {
				log.warn("Run record " + runRecord.getId() + " is not persistent - creating substitute...");
				long executionId = runRecord.getId();
				RunRecord tmpRecord = runRecord.createCopy();
				tmpRecord.setId(0L);
				runRecord = persistenceService.createRunRecord(tmpRecord);
				log.info("Run record created with runID=" + runRecord.getId() + " substitution for runID=" + executionId);
			}
			// try once more
			//update runrecord in DB
			if (statusOnly) {
				runRecord = persistenceService.updateRunRecordStatus(runRecord);
			} else {
				runRecord = persistenceService.updateRunRecord(runRecord);
			}
			log.info("Run record updated");
		}
		return runRecord;
	}
	
    public void setGraphLogPath(String graphLogPath) {
    	// A blank path falls back to "<logsPath>/graph".
    	if ((graphLogPath == null) || (graphLogPath.trim().isEmpty()))
		{
			graphLogPath = configuration.getLogsPath() + "/graph";
		}

		log.info("Executions logs will be stored in:" + graphLogPath);
		this.graphLogPath = graphLogPath;
	}
    
    public String getGraphLogPath() {
		return graphLogPath;
	}
    
    private String graphLogPath;
    
	/**
	 * Every property becomes a parameter. Flags and texts come from the matching graph parameter;
	 * without one the flags are false and the texts null.
	 */
	public static Map<String, JobParameter> createJobParametersMap(Properties params, GraphParameters gParameters) {
		Map<String, JobParameter> map = new HashMap<>();
		if (params != null) {
			for (String name : params.stringPropertyNames()) {
				String value = params.getProperty(name);
				boolean secure = false;
				boolean pub = false;
				boolean req = false;
				String desc = null;
				String label = null;
				if (gParameters != null) {
					GraphParameter gParam = gParameters.getGraphParameter(name);
					if (gParam != null) {
						secure = gParam.isSecure();
						pub = gParam.isPublic();
						req = gParam.isRequired();
						desc = gParam.getDescription();
						label = gParam.getLabel();
					}
				}
				JobParameter joParam = new JobParameter(name, value, secure, pub, req, desc, label);
				map.put(name, joParam);
			}
		}
		return map;
	}
	
	/**
	 * This method returns the location of the log file of the given run record, depending on how the server is configured.
	 *
	 * The location is either stored in the persisted run record (see RunRecord.logLocation) or
	 *  generated from configuration and run record id (by default: [logs-root]/graph/log_[runId].log).
	 *
	 * Note that the file in the file system may not exist.
	 *
	 *
	 * @param runRecord
	 * @return location of the log file of the run record; null if the run record is null
	 */
	public String getLogLocation(RunRecord runRecord) {
		if (runRecord == null) {
			return null;
		}
		if (!UnicodeBlanks.isBlank(runRecord.getLogLocation())) {
			return runRecord.getLogLocation();
		} else {
			return getDefaultLogLocation(runRecord.getId());
		}
	}
	
    /**
     * Returns actual location of provided job execution log file. Returns <b>null</b> if log file is not found or is not accessible.
     *
     * @param execution run record
     *
     * @return
     */
    public Path getReadableLogFile(RunRecord execution) {
    	// Returns the file only if it is a readable regular file. A blank stored location falls
    	// back to the default name.
    	if (execution == null) return null;
        if (!UnicodeBlanks.isBlank(execution.getLogLocation())) {
            Path file = Paths.get(execution.getLogLocation());
            if(Files.isRegularFile(file) && Files.isReadable(file))
            	return file;
        } else {
        	Path file = Paths.get(getDefaultLogLocation(execution.getId()));
        	if(Files.isRegularFile(file) && Files.isReadable(file))
        		return file;
        }
        return null;
    }
    
    public Path getArchivedWranglerSubgraphFile(RunRecord execution) {
    	if (execution == null) return null;
    	// Wrangler subgraph archives are keyed by the root run id when one is present.
    	Path file = Paths.get(composeWranglerArchivedGraphPath((execution.getRootRunId() != null ? execution.getRootRunId() : execution.getId())));
    	if(Files.isRegularFile(file) && Files.isReadable(file))
    		return file;
    	else return null;
    }
    
	public Response<Integer> deleteJobLogFiles(Long sandboxId) {
		Response<Integer> result = new Response<Integer>();
		String sandboxCode = String.valueOf(sandboxId);
		
		try {
			Sandbox sandbox = sandboxManager.getCachedSandboxById(sandboxId);
			if (sandbox != null) {
				sandboxCode = sandbox.getCode();
	        }
			RunRecordFilter filter = new RunRecordFilter();
			
			// Only records that are finished, on this node and in this sandbox are handled, so
			// logs of active runs are kept.
			filter.setNotStatusList(
					Result.RUNNING,
					Result.READY,
					Result.ENQUEUED,
					Result.N_A,
					Result.WAITING);
			filter.setSandboxId(sandboxId);
			filter.setNodeId(clusterInfoGatherer.getNodeId());
			int count = persistenceService.findRunRecordsCount(filter);
			if (count > 0) {
				int batchSize = configuration.getIntProperty("task.archivator.batch_size");
				int archived = 0;
				try {
	                // Paging advances by offset. Rows added or removed between pages can shift it,
	                // and an empty page ends the loop early. A batch size of 0 or less would loop
	                // forever or stop at once.
	                for (int i = 0; i < count; i += batchSize) {
	                	List<RunRecord> records = persistenceService.findRunRecords(
	                			filter, null, i, batchSize);

	                	if (records.isEmpty()) {
	                        // stop when there are no more records in the DB
	                        break;
	                    }

	                    int deleted = deleteLogFiles(records);
	                    archived += deleted;
	                }
				} finally {
					result.setBean(archived);
		            result.addMessage(Message.createTextMsg(Response.MessageType.info,
		            		String.format("Sandbox %s: deleted %d job log files", sandboxCode, archived)));
				}
			}
		} catch (Exception e) {
			String message = String.format("Sandbox %s: failed to delete job log files", sandboxCode);
			log.error(message, e);
			result.addMessage(Message.createTextMsg(Response.MessageType.error, message, e));
		}
		return result;
	}
    
    /**
     * Deletes execution log files for given executions.
     *
     * @param execs
     * @return
     */
    public int deleteLogFiles(List<RunRecord> execs) {
        int count = 0;
        for (RunRecord execution : execs) {
            if (deleteLogFile(execution)) ++count;
        }
        return count;
    }

    /**
     * Counts as deleted only if the main log was removed. For wrangler jobs the subgraph archive
     * named by the run's own id is removed too.
     */
    private boolean deleteLogFile(RunRecord exec) {
		Path file = getReadableLogFile(exec);
		if (file != null) {
			try {
				if (Files.exists(file)) {
					Files.delete(file);
					if(JobType.WRANGLER_JOB == exec.getJobType()) {
						Path subfile = Paths.get(composeWranglerArchivedGraphPath(exec.getId()));
						if(Files.exists(subfile)) {
							Files.delete(subfile);
							return true;
						} else return true;
					} else {
						return true;
					}
				} else {
					log.warn("Log file " + file + " does not exist and could not be deleted");
					return false;
				}
			} catch (IOException ex) {
				log.warn("Log file " + file + " could not be deleted", ex);
				return false;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Could not delete execution log file for " + exec
                    + " - file not found.");
        }
		return false;
	}

    /**
     * Returns default location of log file derived from the graph log path and given run record id.
     * Does not guarantee that the file exists.
     *
     * @param runId
     * @return
     */
	private String getDefaultLogLocation(final long runId) {
		// For example, path "/logs/graph" and run 42 give "/logs/graph/log_42.log".
		return getGraphLogPath() + "/" + LOG_FILE_PREFIX + runId + LOG_FILE_SUFFIX;
	}
	
	public String composeWranglerArchivedGraphPath(final long runId) {
		return getGraphLogPath() + "/" + LOG_FILE_PREFIX + runId + "." + JobType.SUBGRAPH.getFileType().getExtension();
	}
	
	@Resource
	public void setTemporalRunIdGenerator(TemporalRunIdGenerator idGenerator) {
		this.idGenerator = idGenerator;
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
	public void setCloverConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
	
	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
}
