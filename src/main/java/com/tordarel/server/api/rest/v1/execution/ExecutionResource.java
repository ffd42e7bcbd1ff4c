/*
 * Serves the REST execution endpoints by translating between request models and server facade
 * calls. Requests go through the facade with the current session token. Facade exceptions are
 * mapped to REST exceptions, and each returned RunRecord is converted by toExecution or
 * toExecutionTracking into models whose URIs come from the execution URI classes. Listing goes
 * through findRunRecordsPage, which defaults paging and sort order. Child tracking prefers live
 * child records over stored ones while the parent still runs. The sandbox service and user cache
 * must be injected through the setters before conversions or sandbox filtering are used.
 */
package com.tordarel.server.api.rest.v1.execution;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.api.common.rest.BaseRestController;
import com.tordarel.server.api.common.rest.PagingParams;
import com.tordarel.server.api.common.rest.exception.AccessException;
import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.NotFoundException;
import com.tordarel.server.api.common.rest.exception.RestException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.rest.generated.v1.model.ComponentPort;
import com.tordarel.server.api.rest.generated.v1.model.Execution;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionCollection;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionStatus;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionTracking;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionTrackingCollection;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionType;
import com.tordarel.server.api.rest.generated.v1.model.JobError;
import com.tordarel.server.api.rest.generated.v1.model.JobType;
import com.tordarel.server.api.rest.generated.v1.model.TrackingComponent;
import com.tordarel.server.api.rest.v1.sandboxes.SandboxService;
import com.tordarel.server.api.wrangler.exception.WranglerUserLimitException;
import com.tordarel.server.cache.Cache;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.commands.WranglerExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.NodeUnavailableException;
import com.tordarel.server.facade.api.exceptions.NumberOfWranglerUsersExceededException;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.listing.RunRecordOrder;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.persistent.TrackingNode;
import com.tordarel.server.worker.commons.persistent.TrackingPhase;
import com.tordarel.server.worker.commons.persistent.TrackingPort;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.jetel.graph.Result;
import org.jetel.graph.runtime.jmx.PortTracking;
import org.jetel.util.FileType;
import org.jetel.util.Pair;
import org.jetel.util.string.UnicodeBlanks;

@SuppressWarnings("deprecation")
public class ExecutionResource extends BaseRestController {

    /**
     * Passed as the first constructor argument of every job command built here.
     */
    private static final String REST_API_NAME = "REST API";

    /**
     * Page size used when the request gives none; paired with a start index of 0, an unpaged
     * listing returns rows 0 to 999.
     */
    private static final Integer DEFAULT_PAGE_SIZE = 1000;
    
    private SandboxService sandboxService;
    
    /**
     * Consulted by toExecution when a record carries only a user ID.
     */
    private Cache cache;

    /**
     * Starts a job asynchronously and returns its execution model right after submission, not
     * after completion. Failures map as follows: a security failure becomes ResourceException; an
     * argument or server failure caused by a sandbox security error also becomes
     * ResourceException; one caused by the Wrangler user limit becomes WranglerUserLimitException;
     * any other becomes MessageException. REST exceptions raised inside the try are rethrown
     * unchanged, and anything else becomes AccessException.
     */
    public Execution executeJob(Execution execution, boolean allowSuspendedNode) {
        try {
            JobExecutionCommand command = buildJobCommand(execution);
            command.setAllowSuspendedNode(allowSuspendedNode);
        	Response<RunRecord> response = getServerFacade().executeJobAsync(getSessionToken(), command);
        	
        	// A response without a bean means nothing was submitted, so there is no record to
        	// convert.
        	if (response.getBean() == null) {
        	    throw new MessageException("Could not execute job");
        	}
        	
        	return toExecution(response.getBean());
        	
		} catch (CloverSecurityException e) {
        	throw new ResourceException("Could not execute job", e);
		} catch (IllegalArgumentException | CloverServerException e) {
			if (ExceptionUtils.isCausedBy(e, SandboxSecurityException.class)) {
				throw new ResourceException("Could not execute job", e);
			} else {
				// check for Wrangler user limit
				NumberOfWranglerUsersExceededException wue = ExceptionUtils.getCause(e, NumberOfWranglerUsersExceededException.class);
				if (wue != null) {
					throw new WranglerUserLimitException(wue);
				} else {
					throw new MessageException("Could not execute job", e);					
				}
			}
		} catch (RestException e) {
        	// properly formed REST exception, just rethrow
        	throw e;
        } catch (Exception e) {
        	throw new AccessException("Unexpected error", e);
        }
    }

	/**
	 * Validates the request and picks the command type from the job file extension. Blank sandbox
	 * code or job file is rejected before any facade call.
	 */
	private JobExecutionCommand buildJobCommand(Execution execution) throws MessageException {
		String sandboxCode = execution.getSandboxCode();
        if (UnicodeBlanks.isBlank(sandboxCode)) {
        	throw new MessageException("Execution sandboxCode is missing");
        }

        String jobFile = execution.getJobFile();
        if (UnicodeBlanks.isBlank(jobFile)) {
        	throw new MessageException("Execution jobFile is missing");
        }

        // Copied into a fresh Properties so a null parameter map yields an empty set instead of
        // failing putAll.
        Properties inputParameters = new Properties();
        if (execution.getInputParameters() != null) {
        	inputParameters.putAll(execution.getInputParameters());
        }
        
        JobExecutionCommand command = null;
        // Wrangler jobs get a command without input parameters. Every other file becomes a graph
        // command, and only that command receives the copied parameters.
        if (jobFile.endsWith(FileType.WRANGLER_JOB.getExtension())) {
            command = new WranglerExecutionCommand(REST_API_NAME, execution.getNodeId(),
                    sandboxCode, jobFile);
        } else {
            command = new GraphExecutionCommand(REST_API_NAME, execution.getNodeId(),
                    sandboxCode, jobFile, null, null, true, inputParameters, null, null);
        }
        
        // Group and label are set after construction so both command kinds carry them.
        command.setExecutionGroup(execution.getExecutionGroup());
        command.setExecutionLabel(execution.getExecutionLabel());
		return command;
	}

	/**
	 * Both lookups use the facade's current status, so running executions show live state; an
	 * unknown ID ends in ConflictException from getRunRecord.
	 */
	public Execution getExecution(long executionId) {
		return toExecution(getRunRecord(executionId));
	}

	public ExecutionTracking getExecutionTracking(long executionId) {
		return toExecutionTracking(getRunRecord(executionId));
	}

	/**
     * 
     * @param executionId
     * @return InputStream with current content of the log
     */
    public InputStream getExecutionLog(long executionId) {
        // A null log stream and an unknown execution both become ConflictException, while an
        // unreachable node holding the log becomes NotFoundException.
        try {
            InputStream logStream = getServerFacade().getExecutionLogs(getSessionToken(), executionId, 0);
            if (logStream == null) {
                throw new ConflictException("Execution log was not found", new ExecutionLogUri(executionId));
            }
            return logStream;
        } catch (RunRecordNotFoundException e) {
            throw new ConflictException("Execution was not found", new ExecutionUri(executionId), e);
        } catch (NodeUnavailableException e) {
            throw new NotFoundException("Node where the log is located is not available", new ExecutionLogUri(executionId), e);
        }
    }

    /**
     * The kill response may list several aborted records, for example related runs. The one
     * matching executionId is returned when present; otherwise, or when the list is empty or the
     * response not OK, the current status is fetched so the caller still gets the execution's
     * state.
     */
    public Execution abortExecution(long executionId) {
        ExecutionUri executionUri = new ExecutionUri(executionId);
        try {
        	Response<List<RunRecord>> response = getServerFacade().killJob(getSessionToken(), executionId);
        	if (response.isOk() && response.getBean() != null && !response.getBean().isEmpty()) {
        		// no exception was thrown, execution aborted 
        		// return the updated execution
        		for (RunRecord record : response.getBean()) {
        			if (record.getId() == executionId) {
        				return toExecution(record);
        			}
        		}
        		
                // the aborted record was not returned, query its current status
                RunRecord record = getServerFacade().getExecutionCurrentStatus(getSessionToken(), executionId).getBean();
        		return toExecution(record);
        	} else {
        		// no aborted records returned, query the current status
                RunRecord record = getServerFacade().getExecutionCurrentStatus(getSessionToken(), executionId).getBean();
        		return toExecution(record);
        	}
        } catch (RunRecordNotFoundException e) {
            throw new ConflictException("Execution not found", executionUri);
        } catch (CloverSecurityException e) {
            throw new ResourceException("Could not abort execution", e);
        }
    }

    /**
     * Aborts runs selected by sandbox and job file; a null argument imposes no constraint on that
     * field. The result is a single page starting at 0, whose total equals the number of records
     * kept, so total and page counts match.
     */
    public ExecutionCollection abortExecutions(String sandboxCode, String jobFile) {
        try {
            Response<List<RunRecord>> response = getServerFacade().killJobsByName(getSessionToken(), sandboxCode, jobFile);
            
            // keep only runs matching the requested sandbox and job file
            List<RunRecord> filteredRuns = new ArrayList<>();
            if (response.isOk() && response.getBean() != null) {
                for (RunRecord record : response.getBean()) {
                    // Records are filtered again by exact sandbox code and job file, so only runs
                    // matching the request appear in the response.
                    if (sandboxCode == null || record.getSandboxCode().equals(sandboxCode)) {
                        if (jobFile == null || record.getJobFile().equals(jobFile)) {
                            filteredRuns.add(record);
                        }
                    }
                }
            }
            
	        return fillExecutionCollection(new ExecutionUri().newExecutionCollection(), filteredRuns, 
	                filteredRuns.size(), new PagingParams(0, null, null));
        } catch (IllegalArgumentException e) {
            throw new MessageException("Invalid request", e);
        } catch (SandboxNotFoundException e) {
            throw new ConflictException("Sandbox not found", e);
        } catch (CloverSecurityException e) {
            throw new ResourceException("Could not abort executions", e);
        }
    }

	private ExecutionCollection listExecutionsPage(ExecutionCollection collection, RunRecordFilter filter, PagingParams pagingParams) {
		// The page and the total count come from the same filter, so the collection can report
		// both.
		Pair<List<RunRecord>, Integer> found = findRunRecordsPage(filter, pagingParams);
		return fillExecutionCollection(collection, found.getFirst(), found.getSecond(), pagingParams);
	}

	/**
	 * Returns the requested page with the filter's total count. With no paging values, start is 0
	 * and count is 1000; with start 20 and page size 10, rows 20 to 29 are fetched while the total
	 * still counts every match.
	 */
	private Pair<List<RunRecord>, Integer> findRunRecordsPage(RunRecordFilter filter, PagingParams pagingParams) {
		int start = getStartIndex(pagingParams);
		int count = getPageSize(pagingParams);
		RunRecordOrder order = toRunRecordOrder(pagingParams);
		try {
			int totalCount = getServerFacade().findRunRecordsCount(getSessionToken(), filter);
            List<RunRecord> runRecords = getServerFacade().findRunRecords(getSessionToken(), filter, order, start,
		    		count);
            return Pair.of(runRecords, totalCount);
		} catch (CloverSecurityException e) {
            throw new ResourceException("Could not list executions", e);
		}
	}

	public ExecutionCollection listExecutions(JobExecutionInfo filterParams, PagingParams pagingParams) {
		RunRecordFilter filter = toRunRecordFilter(filterParams);
		return listExecutionsPage(new ExecutionUri().newExecutionCollection(), filter, pagingParams);
	}

	public ExecutionCollection listChildExecutions(long runId, PagingParams pagingParams) {
		// Called only for its check: an unknown parent raises ConflictException instead of
		// producing an empty list.
		getRunRecord(runId); // to check whether runId is valid
		
		RunRecordFilter filter = new RunRecordFilter();
		filter.setParentRunId(runId);
		return listExecutionsPage(new ExecutionChildrenUri(runId).newExecutionCollection(), filter, pagingParams);
	}

	/**
	 * Tracking for one page of child executions. Paging and total count come from stored records.
	 * Which record is converted depends on the parent: stopped parents use stored records, and
	 * running parents use live children where the facade provides them.
	 */
	public ExecutionTrackingCollection listChildExecutionTracking(long runId, PagingParams pagingParams) {
	    RunRecord parentRunRecord = getRunRecord(runId); // throws if runId is invalid
	    
        ExecutionTrackingCollection collection = new ExecutionChildrenTrackingUri(runId).newExecutionTrackingCollection();
	    collection.setAtStartIndex(getStartIndex(pagingParams));
	    RunRecordFilter filter = new RunRecordFilter();
        filter.setParentRunId(runId);
        Pair<List<RunRecord>, Integer> queryResult = findRunRecordsPage(filter, pagingParams);
        List<RunRecord> runRecords = queryResult.getFirst();
        collection.setAtTotalItems(queryResult.getSecond());
        
        List<ExecutionTracking> members = new ArrayList<>();
        
        // When the page query returns null, members stay empty and the page item count is left
        // unset.
        if (runRecords != null) {
            // Once the parent has stopped, stored child records are taken as final.
            if (parentRunRecord.getStatus().isStop()) {
                // parent finished, use the listed records as they are
                for (RunRecord record : runRecords) {
                    members.add(toExecutionTracking(record));
                }
            } else {
                if (parentRunRecord.getChildren() != null) {
                    // parent is still running and children are available from Facade
                    Map<Long, RunRecord> liveChildren = parentRunRecord.getChildren().stream().collect(Collectors.toMap(RunRecord::getId, Function.identity()));

                    for (RunRecord record : runRecords) {
                        // use the live record of children known to the parent
                        RunRecord liveRecord = liveChildren.get(record.getId());
                        if (liveRecord != null) {
                            members.add(toExecutionTracking(liveRecord));
                        }
                    }
                } else {
                    // children not available, check each child run
                    for (RunRecord record : runRecords) {
                        if (record.getStatus().isStop()) {
                            // use database record for finished executions
                            members.add(toExecutionTracking(record));
                        } else {
                            // ask Facade for the current state of the running child
                            RunRecord liveRd = getRunRecord(record.getId());
                            if (liveRd != null) {
                                members.add(toExecutionTracking(liveRd));
                            }
                        }
                    }
                }
            }
            
            // Counts converted members, which may differ from the query's row count in the
            // live-children case.
            collection.setAtPageItems(members.size());
        }
        
        collection.setMembers(members);
        return collection;
	}

	private RunRecordFilter toRunRecordFilter(JobExecutionInfo filterParams) {
		RunRecordFilter filter = new RunRecordFilter();
		if (filterParams.getExecutionStatus() != null) {
			filter.setStatus(Result.valueOf(filterParams.getExecutionStatus().toString()));
		}
		if (filterParams.getSandboxCode() != null) {
			// The sandbox code is resolved to its ID through the sandbox service, which the filter
			// uses instead of the code.
			filter.setSandboxId(sandboxService.findSandbox(filterParams.getSandboxCode()).getId());
		}
		filter.setJobFile(filterParams.getJobFile());
		
		if (filterParams.getExecutionId() != null) {
		    filter.setDateFrom(parseDate(filterParams.getExecutionId()));
		}
		if (filterParams.getGraphFile() != null) {
		    filter.setDateTo(parseDate(filterParams.getGraphFile()));
		}
		if (filterParams.getLogFile() != null) {
		    filter.setStopDateFrom(parseDate(filterParams.getLogFile()));
		}
		if (filterParams.getErrorMessage() != null) {
            filter.setStopDateTo(parseDate(filterParams.getErrorMessage()));
        }
		return filter;
	}

    /**
     * An unknown sortBy value, such as "foo", makes valueOf throw IllegalArgumentException, which
     * becomes MessageException "Unsupported order property foo". The second constructor argument
     * is the negation of the ascending flag. Without sortBy, ordering is by id with that argument
     * true.
     */
    private RunRecordOrder toRunRecordOrder(PagingParams pagingParams) {
        RunRecordOrder.OrderBy orderBy = null;
        if (pagingParams.getSortBy() != null) {
            try {
                orderBy = RunRecordOrder.OrderBy.valueOf(pagingParams.getSortBy());
                return new RunRecordOrder(orderBy, !pagingParams.getAscending());
            } catch (IllegalArgumentException e) {
                throw new MessageException("Unsupported order property " + pagingParams.getSortBy(), e);
            }
        } 
        return new RunRecordOrder(RunRecordOrder.OrderBy.id, true);
    }

	/**
	 * Turns both a null bean and RunRecordNotFoundException into ConflictException, so callers
	 * either get a record or an exception.
	 */
	public RunRecord getRunRecord(long executionId) {
		ExecutionUri executionUri = new ExecutionUri(executionId);
		try {
			Response<RunRecord> response = getServerFacade().getExecutionCurrentStatus(getSessionToken(), executionId);
			if (response.getBean() == null) {
				throw new ConflictException("Execution was not found", executionUri);
			}
			return response.getBean();
		} catch (RunRecordNotFoundException e) {
			throw new ConflictException("Execution was not found", executionUri, e);
		}
	}
	
	/**
	 * Converts a record into the full execution model with links. Optional fields are filled only
	 * when the record supports them, so absent data stays unset rather than being guessed.
	 */
	public Execution toExecution(RunRecord runRecord) {
		ExecutionUri executionUri = new ExecutionUri(runRecord.getId());
        
        // Unlike the bare root and parent references below, this model includes tracking, log,
        // children and children-tracking links.
        Execution execution = executionUri.newExecutionWithLinks();
        execution.setSandboxCode(runRecord.getSandboxCode());
        execution.setJobFile(runRecord.getJobFile());
        execution.setJobType(JobType.fromValue(runRecord.getJobType().toString()));
        
        // fall back to the cached user when the record carries only the user ID
        if (runRecord.getUser() != null) {
        	execution.setUsername(runRecord.getUser().getUsername());
        } else if (runRecord.getUserId() != null) {
        	// The cache lookup may miss, in which case the username stays unset instead of failing
        	// the conversion.
        	User user = cache.getUserById(runRecord.getUserId());
        	if (user != null) {
        		execution.setUsername(user.getUsername());
        	}
        }
        
        if (!runRecord.getStatus().equals(Result.N_A)) {
        	// only set nodeId if not N_A
        	execution.setNodeId(runRecord.getNodeId());
        }
        
        if (runRecord.getStatus().isRunningOrFinished()) {
            // runOnWorker is only set for running or finished jobs
            execution.setRunOnWorker(runRecord.isRunOnWorker());
        }
        
        execution.setExecutionGroup(runRecord.getExecutionGroup());
        execution.setExecutionLabel(runRecord.getExecutionLabel());
        execution.setExecutionType(ExecutionType.fromValue(runRecord.getExecutionType().name()));
        
        if (runRecord.getRootRunId() != null) {
        	// Root and parent are bare references built with newExecution: only self reference and
        	// type, without links or other fields.
        	execution.setRoot(new ExecutionUri(runRecord.getRootRunId()).newExecution());
        }
        if (runRecord.getParentRunId() != null) {
        	execution.setParent(new ExecutionUri(runRecord.getParentRunId()).newExecution());
        }
		
		execution.setRunId(runRecord.getId());
		execution.setStatus(ExecutionStatus.fromValue(runRecord.getStatus().name()));
		
		execution.setSubmitTime(toOffsetDateTime(runRecord.getSubmitTime()));
		execution.setStartTime(toOffsetDateTime(runRecord.getStartTime()));
		execution.setStopTime(toOffsetDateTime(runRecord.getStopTime()));
		
		// Duration is copied only for records that have started; a submitted but not started run
		// keeps no duration.
		if (runRecord.getStartTime() != null) {
            execution.setDuration(runRecord.getDuration());
            execution.setDurationString(runRecord.getDurationString());
        }
		
		if (runRecord.getParametersIn() != null) {
            // Stored parameters are converted to Properties, then each key and value is cast to
            // String to build the model's string map.
            execution.setInputParameters(JobParameterConverter
                    .toProperties(runRecord.getParametersIn()).entrySet().stream()
                    .collect(Collectors.toMap(kv -> (String) kv.getKey(), kv -> (String) kv.getValue())));
        }
        
        // An error object is attached only if at least one error field is present, so successful
        // runs carry none.
        if (runRecord.getErrException() != null || runRecord.getErrMessage() != null || 
        		runRecord.getErrNode() != null || runRecord.getErrNodeType() != null) {
        	execution.setJobError(toJobError(runRecord));
        }
		return execution;
	}
	
	private JobError toJobError(RunRecord runRecord) {
        JobError err = new JobError();
        err.setComponentId(runRecord.getErrNode());
        err.setComponentType(runRecord.getErrNodeType());
        err.setMessage(runRecord.getErrMessage());
        err.setException(runRecord.getErrException());
        return err;
    }
	
	/**
	 * Builds the tracking model from status, times and the record's tracking graph. A record
	 * without a graph or phase list yields an empty phase list rather than no list.
	 */
	public ExecutionTracking toExecutionTracking(RunRecord runRecord) {
	    ExecutionTracking tracking = new ExecutionTrackingUri(runRecord.getId()).newExecutionTracking();
	    tracking.setStatus(ExecutionStatus.fromValue(runRecord.getStatus().name()));
        tracking.setStartTime(toOffsetDateTime(runRecord.getStartTime()));
        tracking.setStopTime(toOffsetDateTime(runRecord.getStopTime()));
        List<com.tordarel.server.api.rest.generated.v1.model.TrackingPhase> phases = new ArrayList<>();
        if (runRecord.getTrackingGraph() != null && runRecord.getTrackingGraph().getTrackingPhases() != null) {
                    for (TrackingPhase phase : runRecord.getTrackingGraph().getTrackingPhases() ) {
                        phases.add(toTrackingPhase(phase));
                    }
        }
        tracking.setPhases(phases);
	    
	    return tracking;
	}

	private com.tordarel.server.api.rest.generated.v1.model.TrackingPhase toTrackingPhase(TrackingPhase trackingPhase) {
		com.tordarel.server.api.rest.generated.v1.model.TrackingPhase phaseModel = new com.tordarel.server.api.rest.generated.v1.model.TrackingPhase();
		phaseModel.setPhaseNumber(trackingPhase.getPhaseNum());
		
		// Result is mapped by its toString value here, while other conversions use name().
		phaseModel.setResult(ExecutionStatus.valueOf(trackingPhase.getResult().toString()));
		
		// Timing and memory data are set only for phases that have a result other than N_A. Stop
		// time additionally requires a positive end time, so a running phase with end time 0 has a
		// start but no stop.
		if (trackingPhase.getResult() != Result.N_A) {
			phaseModel.setStartTime(toOffsetDateTime(trackingPhase.getStartTimeDate()));
			if (trackingPhase.getEndTime() > 0) {
				phaseModel.setStopTime(toOffsetDateTime(trackingPhase.getEndTimeDate()));
			}
			phaseModel.setDuration(trackingPhase.getExecutionTime());
			phaseModel.setMemoryUtilization(trackingPhase.getMemoryUtilization());
		}
		
		List<TrackingComponent> componentModels = new ArrayList<>();
		if (trackingPhase.getTrackingNodes() != null) {
    		for (TrackingNode component : trackingPhase.getTrackingNodes()) {
    			componentModels.add(toTrackingComponent(component));
    		}
		} 
		phaseModel.setComponents(componentModels);
		return phaseModel;
	}

	/**
	 * Copies the node's identity, result and CPU and memory figures, then sorts its ports by type.
	 * INPUT ports go to the input list and every other type to the output list.
	 */
	private TrackingComponent toTrackingComponent(TrackingNode node) {
		TrackingComponent componentModel = new TrackingComponent();
		componentModel.setComponentId(node.getNodeID());
		componentModel.setComponentName(node.getNodeName());
		componentModel.setComponentType(node.getNodeType());
	
		componentModel.setResult(ExecutionStatus.fromValue(node.getResult().name()));
	
		componentModel.setCpuUsage(node.getUsageCPU());
		componentModel.setPeakCpuUsage(node.getPeakUsageCPU());
		componentModel.setTotalCpuTime(node.getTotalCPUTime());
		componentModel.setUserUsage(node.getUsageUser());
		componentModel.setPeakUserUsage(node.getPeakUsageUser());
		componentModel.setTotalUserTime(node.getTotalUserTime());
		componentModel.setLifetimeMemoryAllocation(node.getLifetimeMemoryAllocation());
	
		if (node.getTrackingPorts() != null) {
			List<ComponentPort> inputPortModels = new ArrayList<>();
			List<ComponentPort> outputPortModels = new ArrayList<>();
			for (TrackingPort port : node.getTrackingPorts()) {
				ComponentPort portModel  = toComponentPort(port);
				if (port.getType() == PortTracking.PortType.INPUT) {
					inputPortModels.add(portModel);
				} else {
					outputPortModels.add(portModel);
				}
			}
			// Empty lists are not assigned, so a component with no ports of a kind leaves that
			// field unset.
			if (!inputPortModels.isEmpty()) componentModel.setInputPorts(inputPortModels);
			if (!outputPortModels.isEmpty()) componentModel.setOutputPorts(outputPortModels);
		}
		return componentModel;
	}

	private ComponentPort toComponentPort(TrackingPort port) {
		ComponentPort portModel = new ComponentPort();
		portModel.setIndex(port.getIndex());
		portModel.setByteFlow(port.getByteFlow());
		portModel.setBytePeak(port.getBytePeak());
		portModel.setTotalBytes(port.getTotalBytes());
		portModel.setRecordFlow(port.getRecordFlow());
		portModel.setRecordPeak(port.getRecordPeak());
		portModel.setTotalRecords(port.getTotalRecords());
		// A remote run ID of 0 is treated as absent and left unset.
		if (port.getRemoteRunId() != 0) {
			portModel.setRemoteRunId(port.getRemoteRunId());
		}
		return portModel;		
	}

    /**
     * Converts each record with toExecution and fills the paging fields. Start index defaults to 0
     * and page items equal the converted count; the total is passed in, because it can exceed the
     * page.
     */
    public ExecutionCollection fillExecutionCollection(ExecutionCollection collection, List<RunRecord> runRecords, int totalItems, PagingParams pagingParams) {
        List<Execution> members = new ArrayList<>();
        for (RunRecord runRecord : runRecords) {
        	members.add(toExecution(runRecord));
        }
        collection.setMembers(members);
        collection.setAtTotalItems(totalItems);
        collection.setAtStartIndex(pagingParams.getStartIndex() != null ? pagingParams.getStartIndex() : 0);
        collection.setAtPageItems(members.size());
        return collection;
    }
    
    private Integer getPageSize(PagingParams pagingParams) {
        return pagingParams.getPageSize() != null ? pagingParams.getPageSize() : DEFAULT_PAGE_SIZE;
    }
    
    private int getStartIndex(PagingParams pagingParams) {
        return pagingParams.getStartIndex() != null ? pagingParams.getStartIndex() : 0;
    }

    /**
     * Injected; toRunRecordFilter uses it to resolve sandbox codes.
     */
    @Resource
    public void setSandboxService(SandboxService sandboxService) {
        this.sandboxService = sandboxService;
    }

    /**
     * Injected; toExecution uses it to look up usernames.
     */
    @Resource
    public void setCache(Cache cache) {
        this.cache = cache;
    }
}
