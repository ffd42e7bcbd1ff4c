/*
 * Ordered initialization phases, each with a progress weight that defaults to 1. The static block
 * sums all the weights once when the class loads, giving 57 here. A phase's share of the bar is
 * weight/57, so DB_PATCHES_APPLY is about 52.6 percent.
 */
package com.tordarel.server.init;

public enum InitPhase {

    STARTING,

    APP_CONTEXT(5),
    
    WAITING_FOR_LOCK(0),
    
    DB_PATCHES_APPLY(30),
    
    APP_CONTEXT2(15),
    
    ENGINE,
    
    INSTALLATORS,
    
    UNRESOLVED_TASKS,
    
    TEMP_SPACES,
    
    JOB_EXECUTOR,
    
    MULTI_JVM,
    
    INITIALIZED(0);
	
    private static final double TOTAL_WEIGHT;

    static {
        double sum = 0;
        for (InitPhase phase: values()) {
            sum += phase.getWeight();
        }
        TOTAL_WEIGHT = sum;
    }
    
    public static double getWeightsSum() {
        return TOTAL_WEIGHT;
    }
		
	private final double weight;
	
	private InitPhase(double weight) {
		this.weight = weight;
	}
	
	private InitPhase() {
	    this(1);
	}

    public double getWeight() {
        return weight;
    }

}
