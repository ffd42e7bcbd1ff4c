/*
 * Holds one job with the sources, targets and raw data files read from an import archive. Sources
 * and targets are keyed by id, and a repeated id is rejected. The rename methods re-key an entry
 * and then rewrite the references that point at the old id. A job must be set before either rename
 * method is called, because both walk the job's references.
 */
package com.tordarel.server.wrangler.archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetel.wrangler.job.model.WJob;
import org.jetel.wrangler.job.model.WStage;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.job.model.source.WSourceReference;
import org.jetel.wrangler.job.model.step.WStep;
import org.jetel.wrangler.job.model.target.WTarget;
import org.jetel.wrangler.job.model.target.WTargetReference;

public class JobArchive {
	
	private WJob job;
	
	/**
	 * Keyed by source id; addSource refuses a second source with the same id instead of replacing
	 * the first.
	 */
	private Map<String, WSource> sources = new HashMap<>();
	
	private Map<String, WTarget> targets = new HashMap<>();
	
	private List<String> importedFiles = new ArrayList<>();
	
	public JobArchive() {
	}
	
	public WJob getJob() {
		return job;
	}
	
	public void setJob(WJob job) {
		this.job = job;
	}
	
	public List<WSource> getSources() {
		// Returns an unmodifiable snapshot in HashMap order, so callers may rename sources while
		// iterating it without disturbing the loop.
		return List.copyOf(sources.values());
	}
	
	public List<WTarget> getTargets() {
		return List.copyOf(targets.values());
	}
	
	/**
	 * Raw source files imported into the sandbox.
	 * 
	 * @return relative paths of the imported raw source files
	 */
	public List<String> getImportedFiles() {
		// Returns the live list, which readArchive appends to directly as it writes each raw file.
		return importedFiles;
	}
	
	public void addSource(WSource source) {
		if (sources.containsKey(source.getId())) {
			throw new IllegalArgumentException("Duplicate source id '" + source.getId() + "'.");
		}
		
		sources.put(source.getId(), source);
	}
	
	public void addTarget(WTarget target) {
		if (targets.containsKey(target.getId())) {
			throw new IllegalArgumentException("Duplicate target id '" + target.getId() + "'.");
		}
		
		targets.put(target.getId(), target);
	}
	
	public void renameSource(String oldId, String newId) {
		// If oldId is not in the map, the map is left unchanged, but references to oldId are still
		// rewritten below.
		WSource source = sources.remove(oldId);
		if (source != null) {
			source.setId(newId);
			sources.put(newId, source);
		}
		
		for (WSourceReference sourceReference : job.getSources()) {
			if (sourceReference.getId().equals(oldId)) {
				sourceReference.setId(newId);
			}
		}
		
		// Steps inside each stage are also visited through their flattened list, so a step-level
		// reference to the old id gets the new id too.
		for (WStage stage : job.getStages()) {
			for (WStep step : stage.getFlattenedSteps()) {
				if (step.usesSources()) {
					for (WSourceReference sourceReference : step.asSourceStep().getSourceReferences()) {
						if (sourceReference.getId().equals(oldId)) {
							sourceReference.setId(newId);
						}
					}
				}
			}
		}
	}
	
	public void renameTarget(String oldId, String newId) {
		WTarget target = targets.remove(oldId);
		if (target != null) {
			target.setId(newId);
			targets.put(newId, target);
		}
		
		// Only the job's own target references are rewritten here; steps are not visited.
		for (WTargetReference targetReference : job.getTargets()) {
			if (targetReference.getId().equals(oldId)) {
				targetReference.setId(newId);
			}
		}
	}

}
