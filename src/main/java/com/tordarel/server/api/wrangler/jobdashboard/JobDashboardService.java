/*
 * Turns wrangler jobs and their most recent run records, fetched through the server facade, into
 * dashboard elements for the REST layer. listJobs flattens the per-sandbox map of jobs to runs
 * through toCollection, then sorts it by a named comparator or, by default, newest run first.
 * getJob looks up one job and asks for detailed tracking. toElement describes each job's first
 * source, first target and last run. toTracking converts the run tracking and sets a flag that
 * toElement reads to decide whether the run's own error message is shown, and facade failures over
 * a missing sandbox become conflict errors.
 */
package com.tordarel.server.api.wrangler.jobdashboard;

import com.tordarel.server.api.common.rest.PagingParams;
import com.tordarel.server.api.common.rest.exception.AccessException;
import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.wrangler.generated.v1.model.FileFormat;
import com.tordarel.server.api.wrangler.generated.v1.model.JobDashboardElement;
import com.tordarel.server.api.wrangler.generated.v1.model.JobDashboardElementCollection;
import com.tordarel.server.api.wrangler.generated.v1.model.JobDashboardElementSourceTarget;
import com.tordarel.server.api.wrangler.generated.v1.model.JobRun;
import com.tordarel.server.api.wrangler.generated.v1.model.JobRunSource;
import com.tordarel.server.api.wrangler.generated.v1.model.JobRunStage;
import com.tordarel.server.api.wrangler.generated.v1.model.JobRunStatus;
import com.tordarel.server.api.wrangler.generated.v1.model.JobRunStep;
import com.tordarel.server.api.wrangler.generated.v1.model.JobRunTarget;
import com.tordarel.server.api.wrangler.generated.v1.model.JobRunTracking;
import com.tordarel.server.api.wrangler.generated.v1.model.JobRunTrackingDetailed;
import com.tordarel.server.api.wrangler.generated.v1.model.SourceType;
import com.tordarel.server.api.wrangler.generated.v1.model.TargetType;
import com.tordarel.server.api.wrangler.generated.v1.model.TrackingType;
import com.tordarel.server.api.wrangler.base.WranglerResourceBase;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.job.wrangler.WranglerTracking;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.commons.utils.DateUtils;
import com.tordarel.server.wrangler.WranglerService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jetel.graph.Result;
import org.jetel.util.stream.MergeFunctions;
import org.jetel.wrangler.job.model.WJob;
import org.jetel.wrangler.job.model.source.WCSVSource;
import org.jetel.wrangler.job.model.source.WConnectorSource;
import org.jetel.wrangler.job.model.source.WExcelSource;
import org.jetel.wrangler.job.model.source.WFileSource;
import org.jetel.wrangler.job.model.source.WSourceReference;
import org.jetel.wrangler.job.model.target.WCSVTarget;
import org.jetel.wrangler.job.model.target.WConnectorTarget;
import org.jetel.wrangler.job.model.target.WExcelTarget;
import org.jetel.wrangler.job.model.target.WFileTarget;
import org.jetel.wrangler.job.model.target.WTarget;
import org.jetel.wrangler.job.model.target.WTargetReference;

public class JobDashboardService extends WranglerResourceBase {

	/*
	 * Name and type reported for a source or target that is not loaded.
	 */
	private static final String INVALID_VALUE = "INVALID";
	
	/**
	 * Sort keys accepted in the order-by parameter, filled once by the static block below. The
	 * descending last-run comparator is not registered, so descending order by any key comes from
	 * reversing the ascending sort.
	 */
	private static final Map<String, Comparator<? super JobDashboardElement>> sortersByName = new HashMap<>();
	
	/**
	 * Orders by name ignoring case, then by job id, so jobs named "Load" and "load" still get a
	 * fixed order.
	 */
	private static final Comparator<? super JobDashboardElement> nameComparator = (jde1, jde2) -> {
		int compare = jde1.getName().compareToIgnoreCase(jde2.getName());
		if (compare != 0) {
			return compare;
		}
		return jde1.getJobId().compareTo(jde2.getJobId()); // tie-breaker on job id
	};
	/**
	 * Newest start time first; elements that never ran go after all that did, and two never-run
	 * elements fall back to name order. It is used only as the default sort in listJobs.
	 */
	private static final Comparator<? super JobDashboardElement> lastRunComparator = (jde1, jde2) -> {
		if (jde1.getLastRun() == null && jde2.getLastRun() == null) {
			return nameComparator.compare(jde1, jde2);
		}
		if (jde1.getLastRun() == null) {
			return 1;
		}
		if (jde2.getLastRun() == null) {
			return -1;
		}
		return jde2.getLastRun().getStarted().compareTo(jde1.getLastRun().getStarted());
	};
	/**
	 * Mirror of the comparator above: oldest start first and never-run elements first. Reversing a
	 * list sorted with it puts the newest runs first and never-run elements last, like the
	 * default, but with names reversed among the never-run ones.
	 */
	private static final Comparator<? super JobDashboardElement> lastRunAscComparator = (jde1, jde2) -> {
		if (jde1.getLastRun() == null && jde2.getLastRun() == null) {
			return nameComparator.compare(jde1, jde2);
		}
		if (jde1.getLastRun() == null) {
			return -1;
		}
		if (jde2.getLastRun() == null) {
			return 1;
		}
		return jde1.getLastRun().getStarted().compareTo(jde2.getLastRun().getStarted());
	};
	/**
	 * Elements without a source go last. An unloaded source is named INVALID by toElement, so it
	 * sorts among the other names by that string.
	 */
	private static final Comparator<? super JobDashboardElement> sourceNameComparator = (jde1, jde2) -> {
		if (jde1.getSource() == null && jde2.getSource() == null) {
			return nameComparator.compare(jde1, jde2);
		}
		if (jde1.getSource() == null) {
			return 1;
		}
		if (jde2.getSource() == null) {
			return -1;
		}
		int compare = jde1.getSource().getName().compareToIgnoreCase(jde2.getSource().getName());
		if (compare != 0) {
			return compare;
		}
		return jde1.getJobId().compareTo(jde2.getJobId()); // tie-breaker on job id
	};
	/**
	 * Same rules as the source comparator, applied to the first target.
	 */
	private static final Comparator<? super JobDashboardElement> targetNameComparator = (jde1, jde2) -> {
		if (jde1.getTarget() == null && jde2.getTarget() == null) {
			return nameComparator.compare(jde1, jde2);
		}
		if (jde1.getTarget() == null) {
			return 1;
		}
		if (jde2.getTarget() == null) {
			return -1;
		}
		int compare = jde1.getTarget().getName().compareToIgnoreCase(jde2.getTarget().getName());
		if (compare != 0) {
			return compare;
		}
		return jde1.getJobId().compareTo(jde2.getJobId()); // tie-breaker on job id
	};
	
	static {
		sortersByName.put("name", nameComparator);
		sortersByName.put("lastRun", lastRunAscComparator);
		sortersByName.put("sourceName", sourceNameComparator);
		sortersByName.put("targetName", targetNameComparator);
	}
	
	/**
	 * Returns the comparator registered for a sort key. Any key outside the four registered ones,
	 * such as "lastRunDesc", is rejected with a message exception rather than ignored.
	 */
	private static Comparator<? super JobDashboardElement> comparatorFor(String orderBy) {
		if (sortersByName.containsKey(orderBy)) {
			return sortersByName.get(orderBy);
		}
		throw new MessageException("Order by \"" + orderBy + "\" is not supported");
	}
	
	public JobDashboardElementCollection listJobs(String workspaceId, String orderBy) {
		JobDashboardElementCollection dashboardElementCollection;
		try {
			// Jobs come back grouped by sandbox, each mapped to its last run record; toElement
			// treats a null record as a job that never ran.
			Map<Sandbox, Map<WJob, RunRecord>> jobsAndRuns = getServerFacade().listWranglerJobsLastRuns(getSessionToken(), workspaceId);
			dashboardElementCollection = toCollection(jobsAndRuns);
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Could not list job executions", e);
		}
		if (orderBy != null) {
			// sort by client criteria
			PagingParams params = new PagingParams(null, null, orderBy);
			String sortBy = params.getSortBy();
			// Reverses only when a direction is given and it is descending; a missing direction
			// counts as ascending.
			boolean reverse = params.getAscending() != null ? !params.getAscending() : false;
			Collections.sort(dashboardElementCollection.getMembers(), comparatorFor(sortBy));
			if (reverse) {
				// Reversing after the sort also flips the tie-breakers, so equal names end up in
				// descending job id order.
				Collections.reverse(dashboardElementCollection.getMembers());
			}
		} else {
			// default: most recent run first
			Collections.sort(dashboardElementCollection.getMembers(), lastRunComparator);
		}
		return dashboardElementCollection;
	}

	/**
	 * Returns one job with detailed tracking, which adds stages and per-column and per-step error
	 * counts. A null lookup result becomes a conflict error naming the job id.
	 */
	public JobDashboardElement getJob(String workspaceId, String jobId) {
		JobDashboardElement dashboardElement;
		try {
			WranglerService.JobLookupResult jobLookupResult = getServerFacade().getWranglerJobLastRun(getSessionToken(), workspaceId, jobId);
			if (jobLookupResult == null) {
				throw new ConflictException("Job with id " + jobId + " was not found");
			}
			dashboardElement = toElement(jobLookupResult.job, jobLookupResult.runRecord, jobLookupResult.sandbox, true);
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Could not get job execution", e);
		}
		return dashboardElement;
	}
	
	/**
	 * Flattens the per-sandbox job maps into one list whose order follows the maps' iteration;
	 * listJobs sorts it in both branches afterwards. The total counts across all sandboxes, e.g. 3
	 * jobs in one sandbox and 2 in another give 5.
	 */
	private JobDashboardElementCollection toCollection(Map<Sandbox, Map<WJob, RunRecord>> jobsAndRuns) {
		JobDashboardElementCollection jobsCollection = new JobDashboardResource().newCollection();

		List<JobDashboardElement> jobsList = new ArrayList<>();
		
		for (Map.Entry<Sandbox, Map<WJob, RunRecord>> sandboxEntry : jobsAndRuns.entrySet()) {
			Sandbox sandbox = sandboxEntry.getKey();
			
			for (Map.Entry<WJob, RunRecord> jobEntry : sandboxEntry.getValue().entrySet()) {				
				WJob job = jobEntry.getKey();
				RunRecord jobRun = jobEntry.getValue();
				
				jobsList.add(toElement(job, jobRun, sandbox, false));
			}
		}
		
		jobsCollection.setMembers(jobsList);
		jobsCollection.setAtTotalItems(jobsList.size());

		return jobsCollection;
	}

	private JobDashboardElement toElement(WJob job, RunRecord runRecord, Sandbox sandbox, boolean withTrackingDetail) {
		JobDashboardElement element = new JobDashboardResource().newElement();
		// The workspace id comes from the code of the job's own sandbox.
		element.setWorkspaceId(sandbox.getCode());
        element.setJobId(job.getId());
        element.setName(job.getName());
        
        // Only the first source is described, so further sources of the job do not appear on the
        // dashboard.
        if (job.getSources().size() > 0) {
	        WSourceReference source = job.getSources().get(0);
	        JobDashboardElementSourceTarget sourceElement = new JobDashboardElementSourceTarget();
	        element.setSource(sourceElement);
	
	        // A file source must be CSV or Excel; any other file subtype aborts the whole listing
	        // or lookup with an access exception.
	        if (source instanceof WFileSource) {
	        	sourceElement.setName(((WFileSource) source).getName());
	        	sourceElement.setType(SourceType.FILE.getValue());
	        	
	        	if (source instanceof WCSVSource) {
	        		sourceElement.setFileFormat(FileFormat.CSV);
	        	} else if (source instanceof WExcelSource) {
	        		sourceElement.setFileFormat(FileFormat.EXCEL);
	        	} else {
	        		throw new AccessException("Unknown file source format");
	        	}
        	} else if (source instanceof WConnectorSource) {
	        	WConnectorSource connectorSource = (WConnectorSource) source;
        		sourceElement.setName(connectorSource.getName());
        		sourceElement.setType(SourceType.DATACONNECTOR.getValue());
        		sourceElement.setLibraryCode(connectorSource.getLibraryCode());
        		sourceElement.setConnectorPath(connectorSource.getConnectorPath());
	        } else {
	        	// An unrecognised source type is an error only if it is loaded. An unloaded
	        	// reference is reported with name and type INVALID, so the job still appears.
	        	if (source.isLoaded()) {
	        		throw new AccessException("Unknown source type");
	        	} else {
	        		sourceElement.setName(INVALID_VALUE);
	        		sourceElement.setType(INVALID_VALUE);
	        	}
	        }
        }
        
        // Targets follow the same rules as sources: first one only, file formats limited to CSV
        // and Excel, and unloaded references shown as INVALID.
        if (job.getTargets().size() > 0) {
        	WTargetReference target = job.getTargets().get(0);
        	JobDashboardElementSourceTarget targetElement = new JobDashboardElementSourceTarget();
        	element.setTarget(targetElement);

	        if (target instanceof WFileTarget) {
	        	targetElement.setName(((WTarget) target).getName());
	        	targetElement.setType(TargetType.FILE.getValue());

	        	if (target instanceof WCSVTarget) {
	        		targetElement.setFileFormat(FileFormat.CSV);
	        	} else if (target instanceof WExcelTarget) {
	        		targetElement.setFileFormat(FileFormat.EXCEL);
	        	} else {
	        		throw new AccessException("Unknown file target format");
	        	}
        	} else if (target instanceof WConnectorTarget) {
	        	WConnectorTarget connectorTarget = (WConnectorTarget) target;
	        	targetElement.setName(connectorTarget.getName());
	        	targetElement.setType(TargetType.DATACONNECTOR.getValue());
	        	targetElement.setLibraryCode(connectorTarget.getLibraryCode());
	        	targetElement.setConnectorPath(connectorTarget.getConnectorPath());
	        } else {
	        	if (target.isLoaded()) {
	        		throw new AccessException("Unknown target type");
	        	} else {
	        		targetElement.setName(INVALID_VALUE);
	        		targetElement.setType(INVALID_VALUE);
	        	}
	        }
        }
        
        // Jobs that never ran keep a null lastRun, which each last-run comparator places at one
        // end of the list.
        if (runRecord != null) {
			JobRun lastRun = new JobRun();
        	
        	lastRun.setStatus(toStatus(runRecord.getStatus()));
        	
        	// The submit time is reported as the start and also begins the duration interval,
        	// which ends at the stop time.
        	Date runDate = runRecord.getSubmitTime();
			lastRun.setStarted(toOffsetDateTime(runDate));
        	String duration = DateUtils.getDurationString(runDate, runRecord.getStopTime());
        	lastRun.setDuration(duration);

        	// Starts false and stays false when there is no tracking, so the run record's message
        	// is then used; toTracking sets it when a tracked item carries an error.
        	MutableBoolean hasError = new MutableBoolean();
        	if (runRecord.getWranglerTracking() != null) {
        		lastRun.setTracking(toTracking(runRecord.getWranglerTracking(), withTrackingDetail, hasError));
        	}
        	// the run's own error message is used only when tracking reports no error
        	if (hasError.isFalse()) {
            	lastRun.setError(runRecord.getErrMessage());
        	}
        	element.setLastRun(lastRun);
        }  
		
		return element;
	}
	
	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	private JobRunTracking toTracking(WranglerTracking wTracking, boolean withTrackingDetail, MutableBoolean hasError) {
		// Resets the flag so that only errors found in this call count.
		hasError.setFalse();
		
    	JobRunTracking tracking;
    	// The detailed subtype is chosen under the same flag that guards the cast below, so that
    	// cast holds.
    	if (withTrackingDetail) {
    		tracking = new JobRunTrackingDetailed();
    		tracking.setTrackingType(TrackingType.DETAILED);
    	} else {
    		tracking = new JobRunTracking();
    		tracking.setTrackingType(TrackingType.BASIC);
    	}
    	tracking.setDryRun(wTracking.isDryRun());
    	
    	for (WranglerTracking.SourceTracking sourceTrackings : wTracking.getSources()) {
    		JobRunSource source = new JobRunSource();
    		
	    	source.setSourceType(SourceType.fromValue(sourceTrackings.getSourceType()));
    		source.setError(sourceTrackings.getErrorMessage());
    		if (sourceTrackings.getErrorMessage() != null) {
    			hasError.setTrue();
    		}
    		source.setRecordCount(sourceTrackings.getReadRecords());
    		
	    	tracking.addSourcesItem(source);
    	}
    	for (WranglerTracking.TargetTracking targetTrackings : wTracking.getTargets()) {
    		JobRunTarget target = new JobRunTarget();
    		target.setTargetType(TargetType.fromValue(targetTrackings.getTargetType()));
    		target.setError(targetTrackings.getErrorMessage());
    		if (targetTrackings.getErrorMessage() != null) {
    			hasError.setTrue();
    		}
    		target.setWrittenRecords(targetTrackings.getWrittenRecords());

    		// Dry-run passed counts are copied only for dry runs; otherwise the field stays unset.
    		if (wTracking.isDryRun()) {
    			target.setDryRunPassedRecords(targetTrackings.getDryRunPassedRecords());
    		}
    		
    		target.setRejectedRecords(targetTrackings.getRejectedRecords());
    		target.setOutputFile(targetTrackings.getOutputFilePath());
    		target.setRejectsFile(targetTrackings.getRejectsFilePath());
    		
    		tracking.addTargetsItem(target);
    	}
    	
    	if (withTrackingDetail) {
    		JobRunTrackingDetailed detail = ((JobRunTrackingDetailed) tracking);
    		// Stages and their steps are keyed by their integer index as a string, e.g. stage 2
    		// becomes "2".
    		for (Map.Entry<Integer, WranglerTracking.StageTracking> stagesTrackings : wTracking.getStages().entrySet()) {
    			
    			Integer stageIdx = stagesTrackings.getKey();
    			WranglerTracking.StageTracking stageTracking = stagesTrackings.getValue();
        		JobRunStage stage = new JobRunStage();
        		
        		for (Map.Entry<Integer, WranglerTracking.StepTracking> stepsTrackings : stageTracking.getSteps().entrySet()) {
        			Integer stepIdx = stepsTrackings.getKey();
					WranglerTracking.StepTracking stepTracking = stepsTrackings.getValue();
                    JobRunStep step = new JobRunStep();
                    
                    step.setStepType(stepTracking.getStepType());
                    step.setError(stepTracking.getErrorMessage());
                    if (stepTracking.getErrorMessage() != null) {
            			hasError.setTrue();
            		}
                    step.setInputColumnLabels(stepTracking.getInputColumnLabels());
                    step.setSourceNames(stepTracking.getSourceNames());
                    step.setProperties(stepTracking.getProperties());

            		stage.putStepsItem(stepIdx.toString(), step);
        		}
        		
				detail.putStagesItem(stageIdx.toString(), stage);
    		} 
    		
    		// error counts, highest first
    		detail.setErrorsByColumn(wTracking.getErrorsByColumn().entrySet().stream()
					.sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, MergeFunctions::useFirstElement, LinkedHashMap::new)));
    		// Step indexes become string keys, and because distinct integers give distinct strings
    		// the keep-first merge never has to choose. The LinkedHashMap keeps the sorted order,
    		// e.g. counts {1=3, 4=7} yield "4" before "1".
    		detail.setErrorsByStep(wTracking.getErrorsByStep().entrySet().stream()
					.sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
					.collect(Collectors.toMap(entry -> entry.getKey().toString(), Map.Entry::getValue, MergeFunctions::useFirstElement, LinkedHashMap::new)));
    	}
    	return tracking;
    }
	
	/**
	 * N_A, ENQUEUED, READY, RUNNING and WAITING all report RUNNING, while ERROR, UNKNOWN and
	 * TIMEOUT report ERROR.
	 */
	private JobRunStatus toStatus(Result result) {
		switch (result) {
		case   N_A:
		case   ENQUEUED:
		case   READY:
		case   RUNNING:
		case   WAITING:
			return JobRunStatus.RUNNING;
			
		case   FINISHED_OK:
			return JobRunStatus.FINISHED_OK;
			
		case   ERROR:
		case   UNKNOWN:
		case   TIMEOUT:
			return JobRunStatus.ERROR;			
			
		case   ABORTED:
			return JobRunStatus.ABORTED;
			
		// Any other result constant throws. A null result fails before this, because switching on
		// a null enum throws a NullPointerException.
		default:
			throw new IllegalArgumentException("Illegal run result '" + result + "'.");
		}
	}
	
}
