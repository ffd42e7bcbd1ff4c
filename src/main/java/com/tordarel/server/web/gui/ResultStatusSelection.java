/*
 * Mirrors the execution tree's detail filter as a per-status checkbox map. actionReadSelection
 * copies the controller's filter states into the map, the view edits the map's Boolean values, and
 * actionSetSelection writes the checked statuses back and reruns the filter.
 */
package com.tordarel.server.web.gui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.jetel.graph.Result;

public class ResultStatusSelection {
	
	private ExecutionTreeController executionTreeController;
	private Map<Result, Boolean> statusSelection = new HashMap<>();
	
	public String actionSetSelection() {
		Set<Result> selectedStates = new HashSet<>();
		
		for (Map.Entry<Result, Boolean> singleSelection : statusSelection.entrySet()) {
			// Unboxing a null value would throw, so every entry should first be filled by
			// actionReadSelection.
			if (singleSelection.getValue()) {
				selectedStates.add(singleSelection.getKey());
			}
		}
		
		executionTreeController.setDetailTreeFilterStates(selectedStates);
		executionTreeController.actionFilter();
		return "success";
	}
	
	public String actionReadSelection() {
		Set<Result> selectedStates = executionTreeController.getDetailTreeFilterStates();
		
		statusSelection.clear();
		// Adds one entry per Result constant, true only when the controller's filter set contains
		// it.
		for (Result status : Result.values()) {
			statusSelection.put(status, selectedStates.contains(status));
		}
		
		return "success";
	}
	
	public Result[] getStatuses() {
		return Result.values();
	}
	
	public Map<Result, Boolean> getStatusSelection() {
		return statusSelection;
	}
	
	@Resource
	public void setExecutionTreeController(ExecutionTreeController executionTreeController) {
		this.executionTreeController = executionTreeController;
	}
}
