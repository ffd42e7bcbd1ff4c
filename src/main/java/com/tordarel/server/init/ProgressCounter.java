/*
 * Maps phase weights onto a 0 to 100 progress scale. switchPhase moves the start to the previous
 * phase's end, which is start plus weight times the factor, and resets the sub-step index to -1.
 * switchSubStep then moves through the phase in equal parts, and every result is clamped.
 */
package com.tordarel.server.init;

public class ProgressCounter {

	private static final double MAX_PROGRESS = 100;

	/**
     * Multiplication factor used to convert steps' weights to progress percentages.
     */
	private final double progressPerWeight;
    private double phaseStart;
    /**
     * Index of single phase step.
     */
    private int subStepIndex;
    private double phaseWeight = 0;
    /**
     * How many steps current phase is divided to.
     */
    private int phaseSteps;

    public ProgressCounter(double totalWeight) {
        // With a total weight of 57, the factor is about 1.754 percent per unit of weight.
        progressPerWeight = MAX_PROGRESS / totalWeight;
    }

    public double getProgress() {
        // After a switch with steps above 0 but before any sub-step, index -1 gives one step below
        // the phase start.
        return subStepProgress(subStepIndex);
    }

    public double switchPhase(double weight) {
        return switchPhase(weight, 0);
    }

    public double switchPhase(double weight, int steps) {
        phaseStart = phaseEndProgress();
        phaseWeight = weight;
        phaseSteps = steps;
        subStepIndex = -1;
        
        return phaseStart;
    }

    public double switchSubStep() {
        // Example with start 10, weight 15 and 3 steps: each step is 8.77, so the calls return 10,
        // 18.77 and 27.54, and then the phase end 36.32. With 0 steps, the result is always the
        // phase start.
        if (phaseSteps > 0) {
            subStepIndex++;
            if (subStepIndex < phaseSteps) {
                return subStepProgress(subStepIndex);
            } else {
            	return phaseEndProgress();
            }
        }

        return phaseStart;
    }

    private double phaseEndProgress() {
        return clamp(phaseStart + phaseWeight * progressPerWeight);
    }

    private double subStepProgress(int subStepIndex) {
        if (phaseSteps > 0) {
            return clamp(phaseStart + subStepIndex * (progressPerWeight * phaseWeight / phaseSteps));
        }

        return phaseStart;
    }

    private double clamp(double value) {
    	if (value > MAX_PROGRESS) {
    		value = MAX_PROGRESS;
    	}
    	
    	if (value < 0) {
    		value = 0;
    	}
    	
		return value;
	}

}
