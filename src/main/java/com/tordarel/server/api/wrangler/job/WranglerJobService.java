/*
 * Serves REST operations on Wrangler jobs kept in sandboxes: listing, creating, reading, updating,
 * deleting, importing, exporting and executing them through the server facade with the caller's
 * session token. Incoming Job models are validated and turned into the internal WJob tree of
 * sources, targets, stages of step groups and steps, target mappers and a format table by the
 * toWrangler* methods. Facade results go back to REST models through the to* methods. Source and
 * target references are delegated to the injected SourceService and TargetService, which must be
 * set before any conversion runs. Facade and parse failures are rethrown as REST exceptions such
 * as ConflictException, ValidationException or MessageException.
 */
package com.tordarel.server.api.wrangler.job;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.api.common.rest.PagingParams;
import com.tordarel.server.api.common.rest.TempFileInputStream;
import com.tordarel.server.api.common.rest.exception.AccessException;
import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.RestException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.common.rest.exception.ValidationException;
import com.tordarel.server.api.rest.v1.sandboxes.SandboxResource;
import com.tordarel.server.api.wrangler.base.WranglerResourceBase;
import com.tordarel.server.api.wrangler.exception.WranglerUserLimitException;
import com.tordarel.server.api.wrangler.generated.v1.model.ColumnFormatProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.Job;
import com.tordarel.server.api.wrangler.generated.v1.model.JobCollection;
import com.tordarel.server.api.wrangler.generated.v1.model.JobImportResult;
import com.tordarel.server.api.wrangler.generated.v1.model.JobImportResult.ResultEnum;
import com.tordarel.server.api.wrangler.generated.v1.model.NamedIdentity;
import com.tordarel.server.api.wrangler.generated.v1.model.Stage;
import com.tordarel.server.api.wrangler.generated.v1.model.StageElement;
import com.tordarel.server.api.wrangler.generated.v1.model.StageElementCondition;
import com.tordarel.server.api.wrangler.generated.v1.model.StageElementConditionType;
import com.tordarel.server.api.wrangler.generated.v1.model.StageElementType;
import com.tordarel.server.api.wrangler.generated.v1.model.Step;
import com.tordarel.server.api.wrangler.generated.v1.model.StepGroup;
import com.tordarel.server.api.wrangler.generated.v1.model.TargetColumnMappedValue;
import com.tordarel.server.api.wrangler.generated.v1.model.TargetColumnMappedValueType;
import com.tordarel.server.api.wrangler.source.SourceService;
import com.tordarel.server.api.wrangler.target.TargetService;
import com.tordarel.server.facade.api.commands.WranglerExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.NumberOfWranglerUsersExceededException;
import com.tordarel.server.facade.api.exceptions.SandboxItemAlreadyExistsException;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.wrangler.WranglerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.util.string.UnicodeBlanks;
import org.jetel.wrangler.job.model.WJob;
import org.jetel.wrangler.job.model.WStage;
import org.jetel.wrangler.job.model.WStageElement;
import org.jetel.wrangler.job.model.WStageElementCondition;
import org.jetel.wrangler.job.model.WStageElementCondition.ConditionType;
import org.jetel.wrangler.job.model.WStepGroup;
import org.jetel.wrangler.job.model.format.ColumnIdentification;
import org.jetel.wrangler.job.model.format.WFormatTable;
import org.jetel.wrangler.job.model.format.WPrimitiveType;
import org.jetel.wrangler.job.model.source.WSourceReference;
import org.jetel.wrangler.job.model.step.WStep;
import org.jetel.wrangler.job.model.target.WTargetMapper;
import org.jetel.wrangler.job.model.target.WTargetMapper.WTargetColumnMappedValue;
import org.jetel.wrangler.job.model.target.WTargetMapper.WTargetColumnMappedValueType;
import org.jetel.wrangler.job.model.target.WTargetReference;

public class WranglerJobService extends WranglerResourceBase {

    /**
     * Used only to log a failed deletion of the temporary export file.
     */
    private static final Logger logger = LogManager.getLogger(WranglerJobService.class);

	/**
	 * Keys under which format, locale and time-zone values are stored per column in WFormatTable.
	 * toFormatTable switches on the same keys to read them back, so both directions must use these
	 * constants.
	 */
	private static final String FORMAT_KEY = "format";
	private static final String LOCALE_KEY = "locale";
	private static final String TIME_ZONE_KEY = "timeZone";

	/**
	 * Joins column name and type name in format table keys, e.g. column "amount" with a type named
	 * "T" becomes "amount|T". The parser splits on it through Pattern.quote because a bare '|'
	 * would be regex alternation.
	 */
	private static final String KEY_SEPARATOR = "|";

	/**
	 * Sort orders accepted by listJobs, keyed by the exact sortBy value. Names compare
	 * case-insensitively, the two timestamps by their natural order. The map is filled once in the
	 * static block and only read afterwards.
	 */
	private static final Map<String, Comparator<? super Job>> COMPARATORS = new HashMap<>();

    static {
        COMPARATORS.put("name", Comparator.comparing(NamedIdentity::getName, String.CASE_INSENSITIVE_ORDER));
        COMPARATORS.put("created", Comparator.comparing(Job::getCreated));
        COMPARATORS.put("modified", Comparator.comparing(Job::getModified));
	}

	/**
	 * Lookup is case-sensitive, so "Name" or any unknown key fails with a MessageException instead
	 * of falling back to a default order.
	 */
	private static Comparator<? super Job> comparatorFor(final String orderBy) {
		if (COMPARATORS.containsKey(orderBy)) {
			return COMPARATORS.get(orderBy);
		} else {
            throw new MessageException("Order by \"" + orderBy + "\" is not supported");
		}
	}

	private SourceService sourceService;
	private TargetService targetService;


	/**
     * Returns all job resources with their descriptions from a given sandbox.
     *
     * @param sandboxCode code of the sandbox
     * @param params sorting and paging parameters
     *
	 * @return collection of job resources with their descriptions
	 */
    public JobCollection listJobs(final String sandboxCode, final String params) {
		final JobCollection collection;
		try {
            // The facade returns jobs grouped by sandbox. Each job is built with the code of the
            // sandbox it is listed under, while the collection itself is built for sandboxCode.
            collection = toJobCollection(sandboxCode, getServerFacade().listWranglerJobs(getSessionToken(), sandboxCode));
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Could not list jobs", e);
		}

		// Only sorting is read from params. No slicing is applied anywhere here, so every job is
		// returned.
		final PagingParams paging = new PagingParams(null, null, params);
		// A missing direction counts as ascending; only an explicit false reverses the order.
		final boolean ascending = paging.getAscending() == null || paging.getAscending() ? true : false;
		// Without sortBy, jobs are sorted by name.
		final String orderBy = paging.getSortBy() == null ? "name" : paging.getSortBy();

		// sorting
		Collections.sort(collection.getMembers(), comparatorFor(orderBy));
		// Descending order comes from reversing the stable ascending sort. Jobs with equal keys
		// therefore also appear in reverse of their ascending order.
		if (ascending == false) {
			Collections.reverse(collection.getMembers());
		}

		return collection;
	}

    /**
     * Creates a new Wrangler job from a given model and returns it.
     *
     * @param sandboxCode code of a sandbox to create job in
     * @param jobModel model of a job used for initialization
     *
     * @return new Wrangler job initialized from given JSON.
     */
    public Job createJob(final String sandboxCode, final Job jobModel) {
        // The model is validated and converted before the facade is called, so a malformed model
        // fails with a MessageException without changing the sandbox.
        final WJob wJob = toWranglerJob(jobModel);
		final WJob result;
		try {
            result = getServerFacade().createWranglerJob(getSessionToken(), sandboxCode, wJob);
		} catch (SandboxItemAlreadyExistsException e) {
			throw new ValidationException("Could not create job", e);
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Could not create job", e);
		}
		// A null return from the facade counts as a failed creation.
		if (result == null) {
			throw new MessageException("Could not create job");
		}

        // The response is built from the job the facade returned, not from the input model.
        return toJob(sandboxCode, result);
	}

    /**
     * Finds and returns a Wrangler job resource with a given ID un a given sandbox.
     *
     * @param sandboxCode code of a sandbox job is located in
     * @param jobId ID of a job to find
     *
     * @return job resource
     */
    public Job getJob(final String sandboxCode, final String jobId) {
        // Never null: findWranglerJob throws a ConflictException when either the job or the
        // sandbox is not found.
        final WJob wJob = findWranglerJob(sandboxCode, jobId);

        return toJob(sandboxCode, wJob);
	}

    /**
     * Updates a Wrangler job to match a given job model.
     *
     * @param sandboxCode code of a sandbox job is located in
     * @param jobId ID of a job to update
     * @param jobModel job model used for update
     *
     * @return the updated job
     */
    public Job updateJob(final String sandboxCode, final String jobId, final Job jobModel) {
        final WJob wJob = toWranglerJob(jobModel);
		// The ID from the path is always used. toWranglerJob never copies an id from the model.
		wJob.setId(jobId);
		final WJob result;
		try {
            result = getServerFacade().updateWranglerJob(getSessionToken(), sandboxCode, wJob);
		} catch (SandboxItemAlreadyExistsException e) {
			throw new ValidationException("Could not update job", e);
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Could not update job", e);
		}
		// Unlike createJob, a null result here is reported as a ConflictException rather than a
		// MessageException.
		if (result == null) {
			throw new ConflictException("Could not update job");
		}

        return toJob(sandboxCode, result);
	}

    /**
     * Deletes a Wrangler job by ID in a given sandbox.
     *
     * @param sandboxCode code of a sandbox job is located in
     * @param jobId ID of a job to be deleted
     */
    public void deleteJob(final String sandboxCode, final String jobId) {
		try {
            // A null return means no job had that ID. The ConflictException thrown here is not
            // caught by the SandboxNotFoundException handler and reaches the caller unchanged.
            if (getServerFacade().deleteWranglerJob(getSessionToken(), sandboxCode, jobId) == null) {
				throw new ConflictException("Job with id " + jobId + " was not found");
			}
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Could not delete job", e);
		}
	}

    /**
     * Import a wrangler job from a zip file.
     *
     * @param sandboxCode     code of a sandbox to import job to
     * @param zipInput        input stream of a zip file
     * @param overwrite       if <code>true</code>, import will overwrite existing job with the same name
     * @return result JSON document of the job import with messages included
     */
    public JobImportResult importJob(final String sandboxCode, final InputStream zipInput, final boolean overwrite) {
        Response<WJob> response = null;
        try {
            // The Response carries both the imported job, if any, and the messages gathered during
            // import. toJobImportResult turns both into the result.
            response = getServerFacade().importWranglerJob(getSessionToken(), sandboxCode, zipInput, overwrite);
        } catch (SandboxNotFoundException e) {
            throw new ConflictException("Workspace was not found", new SandboxResource(sandboxCode), e);
        } catch (CloverSecurityException | ResourceException e) {
            throw new ResourceException("Could not import job", e);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from the facade becomes a MessageException.
            throw new MessageException("Could not import job", e);
        }

        return toJobImportResult(sandboxCode, response);
    }

	/**
     * Exports a job as a .zip archive into a temporary file.
     *
     * @param sandboxCode     code of a sandbox to export job from
     * @param jobId           job identification
     * @param exportSources   passed to the export of the job
     * @return stream of the exported zip file
     */
    public TempFileInputStream exportJob(final String sandboxCode, final String jobId, final boolean exportSources) {
        // path and moveFile drive the cleanup in finally. The temporary file is deleted on every
        // failure, but not once it has been handed to the returned stream.
        Path path = null;
        boolean moveFile = false;
        try {
            final WJob wJob = findWranglerJob(sandboxCode, jobId);
            // The file is created before the export, so any later failure leaves a file for the
            // finally block to remove.
            path = Files.createTempFile("wrangler-job-" + wJob.getName(), ".download");
			// The output stream is closed before Files.size is read, so the size covers the
			// complete archive.
			try (OutputStream out = Files.newOutputStream(path)) {
				getServerFacade().exportWranglerJob(getSessionToken(), sandboxCode, wJob, out, exportSources);
			}

			// The download name is the job name with ".zip" appended. From here on the temporary
			// file belongs to the returned stream.
			final TempFileInputStream fis = new TempFileInputStream(path, Files.size(path), wJob.getName() + ".zip");
			// Set only after the stream exists, so any exception before this point leaves moveFile
			// false and the file gets deleted.
			moveFile = true;
			return fis;
		} catch (SandboxNotFoundException e) {
			// The sandbox is reported as the affected resource. I/O and sandbox item errors become
			// AccessException; security and resource errors become ResourceException.
			throw new ConflictException("Workspace was not found", new SandboxResource(sandboxCode), e);
		} catch (IOException | SandboxItemException e) {
			throw new AccessException("Could not export job", e);
		} catch (CloverSecurityException | ResourceException e) {
			throw new ResourceException("Could not export job", e);
		} catch (IllegalArgumentException e) {
			throw new MessageException("Could not export job", e);
		} finally {
			// Runs on every exit. A failed delete is only logged, so it cannot replace the
			// exception that is already propagating.
			if (moveFile == false && path != null) {
				try {
					Files.deleteIfExists(path);
				} catch (IOException e) {
					logger.error("Cannot delete ZIP file", e);
				}
			}
		}
	}

    /**
     * Executes a wrangler job asynchronously. It is possible to just dry-run it.
     *
     * @param sandboxCode code of a sandbox to execute job in
     * @param jobId job identification
     * @param dryRun <code>true</code> if the job is to be dry-run
     */
    public void executeJob(final String sandboxCode, final String jobId, final boolean dryRun) {
        String jobFile;
		try {
			final WJob wJob = findWranglerJob(sandboxCode, jobId);
			// The facade is given the path that WranglerService.jobFilePath derives from the job,
			// together with the sandbox code, not the job ID.
			jobFile = WranglerService.jobFilePath(wJob);

			WranglerExecutionCommand cmd = new WranglerExecutionCommand("Wrangler API", null, sandboxCode, jobFile);
            // A dry run is requested through the command flag. The execution is started
            // asynchronously, so this method returns without waiting for the job to finish.
            cmd.setDryRun(dryRun);
            getServerFacade().executeJobAsync(getSessionToken(), cmd);
        } catch (CloverSecurityException e) {
            throw new ResourceException("Could not execute job", e);
        } catch (CloverServerException e) {
            // When ExceptionUtils finds a NumberOfWranglerUsersExceededException for e, it becomes
            // the cause of a WranglerUserLimitException. Otherwise a sandbox security cause gives
            // a ResourceException, and any other server error an AccessException.
            NumberOfWranglerUsersExceededException limitException = ExceptionUtils.getCause(e, NumberOfWranglerUsersExceededException.class);
            if (limitException != null) {
                throw new WranglerUserLimitException(limitException);
            } else if (ExceptionUtils.isCausedBy(e, SandboxSecurityException.class)) {
                throw new ResourceException("Could not execute job", e);
            } else {
    			throw new AccessException("Could not execute job", e);
            }
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            // Any other exception, checked or unchecked, becomes an AccessException.
            throw new AccessException("Unexpected server error", e);
        }
   }

    /**
     * Shared by getJob, exportJob and executeJob. A missing job and a missing sandbox both surface
     * as a ConflictException, so callers never receive null.
     */
    public WJob findWranglerJob(final String sandboxCode, final String jobId) {
		try {
            final WJob wJob = getServerFacade().getWranglerJob(getSessionToken(), sandboxCode, jobId);
            if (wJob == null) {
                throw new ConflictException("Job with id " + jobId + " was not found");
			}

            return wJob;
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Could not read job", e);
		}
	}

    /*************************************************
     * Model -> Internal data model
     */

    private WJob toWranglerJob(final Job jobModel) {
        // checkName is applied to the name before anything else is converted. Each section is then
        // converted only when present, and null sections are simply not added. The model's id,
        // created and modified values are not carried over.
        checkName(jobModel.getName(), "name");

        WJob wJob = new WJob(jobModel.getName());

        if (jobModel.getSources() != null) {
            wJob.addSources(sourceService.toSourceReferences(jobModel.getSources()).toArray(new WSourceReference[0]));
        }
        if (jobModel.getTargets() != null) {
            wJob.addTargets(targetService.toTargetReferences(jobModel.getTargets()).toArray(new WTargetReference[0]));
        }
        if (jobModel.getStages() != null) {
            wJob.addStages(toWranglerStages(jobModel.getStages()).toArray(new WStage[0]));
        }
        if (jobModel.getTargetMappers() != null) {
            wJob.addTargetMappers(toWranglerTargetMappers(jobModel.getTargetMappers()).toArray(new WTargetMapper[0]));
        }

        // A null format table is accepted and becomes an empty WFormatTable.
        wJob.setFormatTable(toWranglerFormatTable(jobModel.getFormatTable()));

		return wJob;
	}

	/**
	 * Stages keep their order. The first invalid stage aborts the whole conversion with its
	 * MessageException.
	 */
	private List<WStage> toWranglerStages(final List<Stage> jobStages) {
		final List<WStage> wStages = new ArrayList<>();
		for (Stage jobStage : jobStages) {
			wStages.add(toWranglerStage(jobStage));
		}

		return wStages;
	}

	private WStage toWranglerStage(final Stage jobStage) {
        // Name and elements are required. A null element list is rejected, but an empty list is
        // accepted and yields a stage with no elements.
        if (UnicodeBlanks.isBlank(jobStage.getName())) {
            throw new MessageException("Missing property: Stage.name");
		}
		WStage wStage = new WStage(jobStage.getName());

        if (jobStage.getElements() == null) {
            throw new MessageException("Missing property: Stage.elements");
		}
		wStage.addElements(toWranglerStageElements(jobStage.getElements()).toArray(new WStageElement[0]));

		return wStage;
	}

	private List<WStageElement> toWranglerStageElements(final List<StageElement> jobStageElements) {
		final List<WStageElement> wStageElements = new ArrayList<>();
		for (StageElement jobStageElement : jobStageElements) {
			wStageElements.add(toWranglerStageElement(jobStageElement));
		}

		return wStageElements;
	}

	private WStageElement toWranglerStageElement(final StageElement jobStageElement) {
        // The declared elementType and the runtime class must agree. A Step whose elementType says
        // GROUP, or an element with no elementType, is rejected as an invalid elementType.
        if (jobStageElement.getElementType() == StageElementType.GROUP && jobStageElement instanceof StepGroup) {
			return toWranglerStepGroup((StepGroup) jobStageElement);
        } else if (jobStageElement.getElementType() == StageElementType.STEP && jobStageElement instanceof Step) {
			return toWranglerStep((Step) jobStageElement);
		} else {
            throw new MessageException("Invalid property: elementType");
		}
	}

	private WStageElement toWranglerStepGroup(final StepGroup stepGroup) {
        // Name and enabled are required, while the condition may be null. An empty step list
        // yields a group with no steps.
        if (UnicodeBlanks.isBlank(stepGroup.getName())) {
            throw new MessageException("Missing property: StepGroup.name");
		}
		if (stepGroup.getEnabled() == null) {
            throw new MessageException("Missing property: StepGroup.enabled");
		}
		final WStepGroup wStepGroup = new WStepGroup();
		wStepGroup.setName(stepGroup.getName());
		wStepGroup.setEnabled(stepGroup.getEnabled());
		wStepGroup.setCondition(toWranglerCondition(stepGroup.getCondition()));
		wStepGroup.addSteps(toWranglerSteps(stepGroup.getSteps()).toArray(new WStep[0]));

		return wStepGroup;
	}

	private List<WStep> toWranglerSteps(final List<Step> steps) {
		final List<WStep> wSteps = new ArrayList<>();
		for (Step step : steps) {
			wSteps.add(toWranglerStep(step));
		}

		return wSteps;
	}

	private WStep toWranglerStep(final Step step) {
        // type, enabled and a non-empty properties map are all required. An empty map is rejected
        // exactly like a missing one.
        if (UnicodeBlanks.isBlank(step.getType())) {
            throw new MessageException("Missing property: Step.type");
		}
		if (step.getEnabled() == null) {
            throw new MessageException("Missing property: Step.enabled");
		}
		if (step.getProperties() == null || step.getProperties().isEmpty()) {
            throw new MessageException("Missing property: Step.properties");
		}

		try {
			// The properties are copied into a TreeMap, so WStep.fromProperties receives them
			// sorted by key whatever the order of the model's map.
			return WStep.fromProperties(step.getType(), step.getEnabled(), toWranglerCondition(step.getCondition()), new TreeMap<>(step.getProperties()));
		} catch (IllegalArgumentException e) {
            throw new MessageException("Could not understand step type", e);
		} catch (JetelRuntimeException e) {
			if (ExceptionUtils.isCausedBy(e, IllegalArgumentException.class)) {
                throw new MessageException("Could not initialize step from properties", e);
			} else {
				throw e;
			}
		}
	}

	private WStageElementCondition toWranglerCondition(final StageElementCondition condition) {
		// A null condition stays null. Otherwise the REST type is mapped to ConditionType by
		// constant name, so both enums must share constant names, or valueOf throws
		// IllegalArgumentException.
		if (condition == null) {
			return null;
		}
		final WStageElementCondition wCondition = new WStageElementCondition();
		wCondition.setType(ConditionType.valueOf(condition.getType().name()));
		wCondition.setValue(condition.getValue());

		return wCondition;
	}

	/**
	 * Mapper order is preserved. A null entry in the list becomes an empty WTargetMapper, so
	 * positions stay aligned with the model.
	 */
	private List<WTargetMapper> toWranglerTargetMappers(final List<Map<String, TargetColumnMappedValue>> targetMappers) {
		final List<WTargetMapper> wTargetMappers = new ArrayList<>();

		for (Map<String, TargetColumnMappedValue> targetMapper : targetMappers) {
			wTargetMappers.add(toWranglerTargetMapper(targetMapper));
		}

		return wTargetMappers;
	}

    private WTargetMapper toWranglerTargetMapper(final Map<String, TargetColumnMappedValue> targetMapper) {
		final WTargetMapper wTargetMapper = new WTargetMapper();
		if (targetMapper == null) {
			return wTargetMapper;
		}

        for (Entry<String, TargetColumnMappedValue> entry : targetMapper.entrySet()) {
			final TargetColumnMappedValue targetValue = entry.getValue();
			final WTargetColumnMappedValue wTargetValue = new WTargetColumnMappedValue();
			// The REST type's getValue() string is looked up as an internal constant name, while
			// toTargetMapper goes back through name() and fromValue. Round trips therefore need
			// the REST values to equal the internal constant names.
			wTargetValue.setType(WTargetColumnMappedValueType.valueOf(targetValue.getType().getValue()));
			wTargetValue.setValue(targetValue.getValue());

			wTargetMapper.addMapping(entry.getKey(), wTargetValue);
		}

		return wTargetMapper;
	}

	private WFormatTable toWranglerFormatTable(final Map<String, ColumnFormatProperties> jobFormatTable) {
		// A null table yields an empty WFormatTable.
		final WFormatTable formatTable = new WFormatTable();
		if (jobFormatTable == null) {
			return formatTable;
		}

        for (Entry<String, ColumnFormatProperties> entry : jobFormatTable.entrySet()) {
			// A key needs exactly two parts: "a|b" gives [a, b], while "a", "a|b|c" and "a|"
			// (split drops trailing empty strings, leaving [a]) are rejected.
			final String[] parts = entry.getKey().split(Pattern.quote(KEY_SEPARATOR));
			if (parts.length != 2) {
                throw new MessageException("Invalid format table key: '" + entry.getKey() + "'");
			}

			final String columnName = parts[0];
			final WPrimitiveType columnType;
			try {
				// An unknown type name becomes a MessageException.
				columnType = WPrimitiveType.fromName(parts[1]);
			} catch (IllegalArgumentException e) {
                throw new MessageException("Could not understand column type", e);
			}

            final ColumnFormatProperties formatProperties = entry.getValue();
            // Only non-null properties are added. A ColumnFormatProperties with all three fields
            // null therefore adds no formatting property for its column.
            if (formatProperties.getFormat() != null) {
                formatTable.addFormattingProperty(columnName, columnType, FORMAT_KEY, formatProperties.getFormat());
            }
            if (formatProperties.getLocale() != null) {
                formatTable.addFormattingProperty(columnName, columnType, LOCALE_KEY, formatProperties.getLocale());
			}
            if (formatProperties.getTimezone() != null) {
                formatTable.addFormattingProperty(columnName, columnType, TIME_ZONE_KEY, formatProperties.getTimezone());
			}
		}

		return formatTable;
	}

    /*************************************************
     * Internal data model -> Model
     */

    public JobCollection toJobCollection(final String sandboxCode, final Map<Sandbox, List<WJob>> wJobs) {
		// Flattens the per-sandbox job lists into one member list, in the map's iteration order.
		// listJobs sorts the list afterwards. The total is the full member count, since nothing is
		// paged here.
		final JobCollection collection = new JobResource(sandboxCode).newJobCollection();

		final List<Job> members = new ArrayList<>();
        for (Entry<Sandbox, List<WJob>> entry : wJobs.entrySet()) {
            final Sandbox sandbox = entry.getKey();
            for (WJob wJob : entry.getValue()) {
                members.add(toJob(sandbox.getCode(), wJob));
			}
		}
		collection.setMembers(members);
		collection.setAtTotalItems(members.size());

		return collection;
	}

    public Job toJob(final String sandboxCode, final WJob wJob) {
        // Converts in the opposite direction to toWranglerJob and also carries id, created and
        // modified from the WJob. The job is created through a JobResource for this sandbox code
        // and job ID.
        final Job job = new JobResource(sandboxCode, wJob.getId()).newJob();
		job.setName(wJob.getName());
		job.setCreated(wJob.getCreated());
		job.setModified(wJob.getModified());
		job.setSources(sourceService.toReferences(wJob.getSources()));
		job.setTargets(targetService.toReferences(wJob.getTargets()));
		job.setStages(toStages(wJob.getStages()));
		job.setTargetMappers(toTargetMappers(wJob.getTargetMappers()));
		job.setFormatTable(toFormatTable(wJob.getFormatTable()));

		return job;
	}

	private List<Stage> toStages(final List<WStage> wStages) {
		// Lists from the WJob are streamed directly and keep their order, so they must not be
		// null.
		return wStages.stream().map(wStage -> toStage(wStage)).collect(Collectors.toList());
	}

	private Stage toStage(final WStage wStage) {
		return new Stage()
				.name(wStage.getName())
				.elements(toStageElements(wStage.getElements()));
	}

	private List<StageElement> toStageElements(final List<WStageElement> wStageElements) {
		return wStageElements.stream().map(wStageElement -> toStageElement(wStageElement)).collect(Collectors.toList());
	}

	private StageElement toStageElement(final WStageElement wStageElement) {
		// Groups are checked first. Any other element subtype is rejected with an AccessException.
		if (wStageElement instanceof WStepGroup) {
			return toStepGroup((WStepGroup) wStageElement);
		} else if (wStageElement instanceof WStep){
			return toStep((WStep) wStageElement);
		} else {
            throw new AccessException("Unknown stage element type");
		}
	}

	private StepGroup toStepGroup(final WStepGroup wStepGroup) {
		final StepGroup stepGroup = new StepGroup();
		// elementType is set explicitly so that the REST discriminator matches what
		// toWranglerStageElement checks when the job is sent back.
		stepGroup.setElementType(StageElementType.GROUP);
		stepGroup.setName(wStepGroup.getName());
		stepGroup.setEnabled(wStepGroup.isEnabled());
		stepGroup.setCondition(toCondition(wStepGroup.getCondition()));
		stepGroup.setSteps(toSteps(wStepGroup.getSteps()));

		return stepGroup;
	}

	private List<Step> toSteps(final List<WStep> wSteps) {
		return wSteps.stream().map(wStep -> toStep(wStep)).collect(Collectors.toList());
	}

	private Step toStep(final WStep wStep) {
		final Step step = new Step();
		step.setElementType(StageElementType.STEP);
		step.setType(wStep.getType());
		// The step's enabled flag comes from isEnabledStepOnly, whereas groups use isEnabled.
		step.setEnabled(wStep.isEnabledStepOnly());
		step.setCondition(toCondition(wStep.getCondition()));
		// Properties round-trip through toProperties here and WStep.fromProperties in
		// toWranglerStep.
		step.setProperties(wStep.toProperties());

		return step;
	}

	private StageElementCondition toCondition(final WStageElementCondition wCondition) {
		if (wCondition == null) {
			return null;
		}
		final StageElementCondition condition = new StageElementCondition();
		// Mapped back by constant name through fromValue, the reverse of valueOf in
		// toWranglerCondition.
		condition.setType(StageElementConditionType.fromValue(wCondition.getType().name()));
		condition.setValue(wCondition.getValue());

		return condition;
	}

	private List<Map<String, TargetColumnMappedValue>> toTargetMappers(final List<WTargetMapper> wTargetMappers) {
		return wTargetMappers.stream().map(wTargetMapper -> toTargetMapper(wTargetMapper)).collect(Collectors.toList());
	}

	private SortedMap<String, TargetColumnMappedValue> toTargetMapper(final WTargetMapper wTargetMapper) {
		// The TreeMap orders the column mappings by column name in the response, whatever order
		// getAllMappings uses.
		final SortedMap<String, TargetColumnMappedValue> targetMapper = new TreeMap<>();
        for (Entry<String, WTargetColumnMappedValue> entry : wTargetMapper.getAllMappings().entrySet()) {
			final TargetColumnMappedValue value = new TargetColumnMappedValue();
			final WTargetColumnMappedValue wValue = entry.getValue();
			value.setType(TargetColumnMappedValueType.fromValue(wValue.getType().name()));
			value.setValue(wValue.getValue());
			targetMapper.put(entry.getKey(), value);
		}

		return targetMapper;
	}

	private Map<String, ColumnFormatProperties> toFormatTable(final WFormatTable wFormatTable) {
		final SortedMap<String, ColumnFormatProperties> formatTable = new TreeMap<>();

        for (Entry<ColumnIdentification, SortedMap<String, String>> entry : wFormatTable.getAllFormats().entrySet()) {
			// Keys are rebuilt as "columnName|typeName" so that toWranglerFormatTable can parse
			// them back. The TreeMap sorts them by that string.
			final String key = entry.getKey().getColumnName() + KEY_SEPARATOR + entry.getKey().getColumnType().getName();

            final ColumnFormatProperties formatProperties = new ColumnFormatProperties();

            for (Entry<String, String> formatEntry : entry.getValue().entrySet()) {
                // Property keys other than the three known ones match no case and are left out of
                // the REST form.
                switch (formatEntry.getKey()) {
                    case FORMAT_KEY: {
                        formatProperties.setFormat(formatEntry.getValue());
                        break;
                    }
                    case LOCALE_KEY: {
                        formatProperties.setLocale(formatEntry.getValue());
                        break;
                    }
                    case TIME_ZONE_KEY: {
                        formatProperties.setTimezone(formatEntry.getValue());
                        break;
                    }
                }
            }

            formatTable.put(key, formatProperties);
		}

		return formatTable;
	}

    public JobImportResult toJobImportResult(final String sandboxCode, final Response<WJob> response) {
        final JobImportResult result = new JobImportResult();
        // The overall result is ERROR if any message is an error, otherwise WARN if any is a
        // warning, otherwise OK. For example, messages [info, warn, info] give WARN.
        result.setResult(ResultEnum.OK);

        // set status
        for (Message message : response.getMessages()) {
            if (message.getType() == MessageType.warn && result.getResult() == ResultEnum.OK) {
                result.setResult(ResultEnum.WARN);
            } else if (message.getType() == MessageType.error) {
                result.setResult(ResultEnum.ERROR);
                // ERROR cannot be lowered, so scanning stops at the first error.
                break;
            }
        }

        // messages
        for (Message message : response.getMessages()) {
            // Only messages of the winning severity are kept. With [info, warn, error] only the
            // error text is returned, while an import with only info messages returns every info
            // text.
            if (result.getResult() == ResultEnum.OK && message.getType() == MessageType.info ||
                    result.getResult() == ResultEnum.WARN && message.getType() == MessageType.warn ||
                    result.getResult() == ResultEnum.ERROR && message.getType() == MessageType.error) {
                result.addMessagesItem(message.getMessageText());
            }
        }

		// job
        WJob wJob = response.getBean();
		// A null bean leaves the job unset in the result.
		if (wJob != null) {
            result.setJob(toJob(sandboxCode, wJob));
		}

		return result;
	}

	@Resource
	public void setSourceService(final SourceService sourceService) {
		this.sourceService = sourceService;
	}

	@Resource
	public void setTargetService(final TargetService targetService) {
		this.targetService = targetService;
	}

}
