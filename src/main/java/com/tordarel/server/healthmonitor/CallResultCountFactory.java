package com.tordarel.server.healthmonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A factory for {@link CallResultCount} objects. 
 *
 *
 */
public class CallResultCountFactory implements Serializable {

	private static final long serialVersionUID = 1L;
	private short statusCode = 0;
	private int totalCount = 0;
	private Map<String, IPInvocationCount> countsByIp = new HashMap<String, IPInvocationCount>(); //ip based call counts for each status code
	
	public CallResultCountFactory(short statusCode) {
		this.statusCode = statusCode; 
	}
	
	public CallResultCountFactory(short statusCode, String ip) {
		this.statusCode = statusCode;
		countRecord(ip);
	}

	/**
	 * Count multiple records for the same status code contained in a bunch object (same count numbers for the same IP) 
	 * 
	 * @param ip execution IP	
	 * @param count number of records having this IP
	 */
	public void countRecords(String ip, Integer count) {
		IPInvocationCount ipCount = countsByIp.get(ip);
		if (ipCount == null) {
			countsByIp.put(ip, new IPInvocationCount(ip, count));
		} else {
			ipCount.increaseCount(count);
		}
		totalCount += count;
	}
	
	
	/**
	 * Count a single record with the same status code and (possibly) the same IP as previous calls for this object   
	 * 
	 * @param ip invocation IP	
	 */
	public void countRecord(String ip) {
		IPInvocationCount ipCount = countsByIp.get(ip);
		if (ipCount == null) {
			countsByIp.put(ip, new IPInvocationCount(ip));
		} else {
			ipCount.increaseCount();
		}
		totalCount++;
	}

	/**
	 * Returns a {@link CallResultCount} object containing the data counted by this factory
	 * @param sumInvocationCount sum invocation count for all status codes within given time period
	 * @return {@link CallResultCount} object containing the data counted by this factory
	 */
	public CallResultCount getResult(int sumInvocationCount) {
		
		List<IPInvocationCount> irRecs = new ArrayList<>(countsByIp.values());
		// Sorted descending so the busiest IPs come first and survive the merge.
		Collections.sort(irRecs, Collections.reverseOrder());
		for (IPInvocationCount invCount : irRecs) {
			invCount.calculatePercentage(totalCount);
		}

		//make inner table smaller by merging several last rows to one row
		List<IPInvocationCount> invCountList = null;
		// With more than three IPs, the first two are kept and all the rest fold into one summary
		// row, so the table never shows more than three rows.
		if (irRecs.size() > 3) {
			// Copied into a new list because the view from subList would be broken by the
			// removeAll on the backing list below.
			invCountList = new ArrayList<>(irRecs.subList(0, 2));
			irRecs.removeAll(invCountList);
			int sum = 0;
			for (IPInvocationCount ipCount : irRecs) {
				sum += ipCount.getInvocationCount();
			}
			// The merged row's label is the number of IPs folded into it, not an address.
			String remaining = String.valueOf(irRecs.size());
			// The merged row takes what is left of 100 after the kept rows' rounded percents, so
			// the shown column always sums to 100; e.g. 40 and 35 leave 25.
			int lastRowPercent = 100;
			for (IPInvocationCount ipCount : invCountList) {
				lastRowPercent -= ipCount.getPercent();
			}
			invCountList.add(new IPInvocationCount(remaining, sum, lastRowPercent, true));
		} else {
			invCountList = irRecs;
		}
		
		// A zero sumInvocationCount gives NaN or Infinity here, and Math.round turns those into 0
		// or a huge long before the int cast.
		double percentage = (double) totalCount * 100 / sumInvocationCount;
		
		
		return new CallResultCount(statusCode, totalCount, (int) Math.round(percentage), invCountList);
	}

	public int getSize() {
		return totalCount;
	}
	
	public short getStatusCode() {
		return statusCode;
	}
	
}
