/*
 * Holds the number of invocations from one IP address and that number as a rounded percentage of a
 * total. A summary flag marks an entry that covers all addresses. Counts start at 1 with the
 * single-argument constructor and grow through increaseCount. The percentage is set only by
 * calculatePercentage, setPercent or the full constructor.
 */
package com.tordarel.server.healthmonitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

@SuppressFBWarnings("EQ_COMPARETO_USE_OBJECT_EQUALS")
public class IPInvocationCount implements Serializable, Comparable<IPInvocationCount> {
    
	private static final long serialVersionUID = -2995022129493453112L;
	
	private final String ipAddress;
    private int invocationCount;
    private int percent;
    /** Signals that this provides information for invocations by all IP addresses */
    private boolean summary;
    
    public IPInvocationCount(String ipAddress) {
        this.ipAddress = ipAddress;
        invocationCount = 1;
    }

    public IPInvocationCount(String ipAddress, int invocationCount) {
        this.ipAddress = ipAddress;
        this.invocationCount = invocationCount;
    }
    
    public IPInvocationCount(String ipAddress, int invocationCount, int percent, boolean summary) {
        this.ipAddress = ipAddress;
        this.invocationCount = invocationCount;
        this.percent = percent;
        this.summary = summary;
    }

    /**
     * Rounds half up. For example, 3 invocations out of 8 gives 300/8 = 37.5, which becomes 38.
     */
    public void calculatePercentage(int invocationsCount) {
        this.percent = (int)Math.round(this.invocationCount * 100d / invocationsCount);
    }

    public void increaseCount() {
        invocationCount++;
    }
    
    public void increaseCount(int n) {
        invocationCount += n;
    }
    
    /**
     * Orders by count alone. Entries for different addresses with equal counts compare as 0, while
     * equals is not overridden.
     */
    @Override
    public int compareTo(IPInvocationCount o) {
        return Integer.compare(invocationCount, o.invocationCount);
    }
    
    public String getIpAddress() {
        return ipAddress;
    }

    public int getInvocationCount() {
        return invocationCount;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
    
    public boolean isSummary() {
        return summary;
    }

}
