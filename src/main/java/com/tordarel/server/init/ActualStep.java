/*
 * Pairs a step index with an InitStep and exposes that step's text and progress through delegating
 * getters.
 */
package com.tordarel.server.init;

public class ActualStep {

	private final int index;
	
	private final InitStep step;

    public ActualStep(int index, InitStep step) {
		this.index = index;
		this.step = step;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	public Object getText() {
		return step.getText();
	}
	
	public long getProgress() {
		return step.getProgress();
	}

}
