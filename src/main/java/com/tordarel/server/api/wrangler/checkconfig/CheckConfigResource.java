/*
 * Serves the check-configuration view of a wrangler job: it fetches a WranglerCheckConfig from the
 * server facade for the caller's session, then copies it into the generated REST model. Sources,
 * targets, flattened stage elements and mapping errors each go through a small converter that
 * keeps list order and nesting, and nested error objects stay null when the source has none. A
 * missing job and a missing workspace are both reported as NotFoundException, with different
 * messages.
 */
package com.tordarel.server.api.wrangler.checkconfig;

import com.tordarel.server.api.common.rest.exception.NotFoundException;
import com.tordarel.server.api.wrangler.base.WranglerResourceBase;
import com.tordarel.server.api.wrangler.generated.v1.model.CheckConfig;
import com.tordarel.server.api.wrangler.generated.v1.model.CheckConfigConditionError;
import com.tordarel.server.api.wrangler.generated.v1.model.CheckConfigMappingError;
import com.tordarel.server.api.wrangler.generated.v1.model.CheckConfigSource;
import com.tordarel.server.api.wrangler.generated.v1.model.CheckConfigStage;
import com.tordarel.server.api.wrangler.generated.v1.model.CheckConfigStep;
import com.tordarel.server.api.wrangler.generated.v1.model.CheckConfigStepError;
import com.tordarel.server.api.wrangler.generated.v1.model.CheckConfigTarget;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.jetel.wrangler.job.model.JobModelConverter;
import org.jetel.wrangler.job.model.WranglerCheckConfig;
import org.jetel.wrangler.job.model.exception.TargetMapperConversionException;

public class CheckConfigResource extends WranglerResourceBase {
	
    public CheckConfig getCheckConfig(String sandboxCode, String jobId) {
		try {
	    	// The session token scopes the lookup; a null result means the workspace was found but
	    	// holds no job with this id.
	    	WranglerCheckConfig checkConfig = getServerFacade().getWranglerCheckConfig(getSessionToken(), sandboxCode, jobId);
	    	if (checkConfig == null) {
				// Thrown inside the try but not caught by it, since the catch handles only
				// SandboxNotFoundException.
				throw new NotFoundException("Job with id " + jobId + " was not found");
	    	}
	    	
	    	return convertCheckConfig(checkConfig);
		} catch (SandboxNotFoundException e) {
			throw new NotFoundException("Workspace with id " + sandboxCode + " was not found", e);
		}
    }

	/**
	 * Public so a caller that already holds a WranglerCheckConfig can convert it directly; each of
	 * the four lists is rebuilt as a new ArrayList in source order.
	 */
	public CheckConfig convertCheckConfig(WranglerCheckConfig checkConfig) {
		CheckConfig responseConfig = new CheckConfig();
		responseConfig.setSources(convertSources(checkConfig.getSources()));
		responseConfig.setTargets(convertTargets(checkConfig.getTargets()));
		responseConfig.setStages(convertStages(checkConfig.getStages()));
		responseConfig.setMappingErrors(convertMappingErrors(checkConfig.getMappingErrors()));
		return responseConfig;
	}
	
	private List<CheckConfigSource> convertSources(List<WranglerCheckConfig.Source> wranglerSources) {
		List<CheckConfigSource> sources = new ArrayList<>();
		for (WranglerCheckConfig.Source source : wranglerSources) {
			sources.add(convertSource(source));
		}
		return sources;
	}

	private List<CheckConfigTarget> convertTargets(List<WranglerCheckConfig.Target> wranglerTargets) {
		List<CheckConfigTarget> targets = new ArrayList<>();
		for (WranglerCheckConfig.Target target : wranglerTargets) {
			targets.add(convertTarget(target));
		}
		return targets;
	}

	/**
	 * Sources and targets share one shape, the id plus the error message, and the message is
	 * passed through even when it is null.
	 */
	private CheckConfigSource convertSource(WranglerCheckConfig.Source source) {
		CheckConfigSource result = new CheckConfigSource();
		result.setId(source.getId());
		result.setError(source.getErrorMessage());
		return result;
	}

	private CheckConfigTarget convertTarget(WranglerCheckConfig.Target target) {
		CheckConfigTarget result = new CheckConfigTarget();
		result.setId(target.getId());
		result.setError(target.getErrorMessage());
		return result;
	}

	private List<CheckConfigStage> convertStages(List<WranglerCheckConfig.Stage> stages) {
		List<CheckConfigStage> result = new ArrayList<>();
		for (WranglerCheckConfig.Stage stage : stages) {
			result.add(convertStage(stage));
		}
		return result;
	}

	private CheckConfigStage convertStage(WranglerCheckConfig.Stage stage) {
		CheckConfigStage checkConfigStage = new CheckConfigStage();
		// Each flattened element becomes exactly one step in the response, so step positions
		// follow the flattened order, not any nesting inside the stage.
		for (WranglerCheckConfig.StageElement element : stage.getFlattenedElements()) {
			checkConfigStage.addStepsItem(convertStageElement(element));
		}
		return checkConfigStage;
	}

	private CheckConfigStep convertStageElement(WranglerCheckConfig.StageElement element) {
		CheckConfigStep result = new CheckConfigStep();
		// Every element can carry a condition error, so it is set before the type check.
		result.setConditionError(convertConditionError(element.getConditionError()));
		// Only real steps have input columns, source names and a step error; other element kinds
		// leave those response fields unset.
		if (element instanceof WranglerCheckConfig.Step) {
			WranglerCheckConfig.Step step = (WranglerCheckConfig.Step) element;
			result.setInputColumnLabels(step.getInputColumnLabels());
			result.setSourceNames(step.getSourceNames());
			result.setError(convertStepError(step.getError()));
		}
		return result;
	}

	private CheckConfigConditionError convertConditionError(
			JobModelConverter.JobConversionResult.CheckConfigConditionError conditionError) {
		// Null means the condition had no error; returning null keeps the field absent instead of
		// sending an empty error object.
		if (conditionError == null) {
			return null;
		}
		CheckConfigConditionError result = new CheckConfigConditionError();
		result.setErrorMessage(conditionError.errorMessage);
		return result;
	}

	private CheckConfigStepError convertStepError(
			JobModelConverter.JobConversionResult.CheckConfigStepError stepError) {
			
		// Same null pass-through as for condition errors; the property name tells the client which
		// step setting caused the error.
		if (stepError == null) {
			return null;
		}
		CheckConfigStepError result = new CheckConfigStepError();
		result.setErrorMessage(stepError.errorMessage);
		result.setStepPropertyName(stepError.stepPropertyName);
		return result;
	}
	
	/**
	 * Keeps the two-level shape with one inner list per row, so [[e1, e2], []] becomes two
	 * converted rows, and the empty row is preserved.
	 */
	private List<List<CheckConfigMappingError>> convertMappingErrors(
			List<List<TargetMapperConversionException.MappingError>> wranglerMappingErrors) {
		List<List<CheckConfigMappingError>> mappingErrors = new ArrayList<>();
		for (List<TargetMapperConversionException.MappingError> errorRow : wranglerMappingErrors) {
			mappingErrors.add(convertMappingErrorRow(errorRow));
		}
		return mappingErrors;
	}

	private List<CheckConfigMappingError> convertMappingErrorRow(
			List<TargetMapperConversionException.MappingError> wranglerMappingErrors) {
		List<CheckConfigMappingError> errors = new ArrayList<>();
		for (TargetMapperConversionException.MappingError mappingError : wranglerMappingErrors) {
			CheckConfigMappingError error = new CheckConfigMappingError();
			// Names change for the API: targetField becomes targetColumn and jobField becomes
			// jobColumn.
			error.setTargetColumn(mappingError.targetField);
			error.setJobColumn(mappingError.jobField);
			error.setErrorMessage(mappingError.errorMessage);
			errors.add(error);
		}
		return errors;
	}
}
