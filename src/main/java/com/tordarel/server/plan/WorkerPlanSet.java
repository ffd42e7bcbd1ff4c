/*
 * Groups worker plans in insertion order together with an int array of plan indexes, which is
 * stored as given and never checked against the list.
 */
package com.tordarel.server.plan;

import com.tordarel.server.worker.commons.cluster.WorkerPlan;

import java.util.ArrayList;
import java.util.List;

public class WorkerPlanSet {

	private List<WorkerPlan> plans = new ArrayList<WorkerPlan>();
	private int[] planIndexes;

	public List<WorkerPlan> getPlans() {
		return plans;
	}

	public void addPlan(WorkerPlan plan) {
		this.plans.add(plan);
	}

	public void setPlanIndexes(int[] planIndexes) {
		this.planIndexes = planIndexes;
	}

	public int[] getPlanIndexes() {
		return planIndexes;
	}
}
