/*
 * Checks a parsed list of status codes in two passes and gathers every problem as keyed error
 * messages on one Response. The first pass checks each entry alone: every end must be at least
 * MIN_STATUS_CODE, and a range's first end must be strictly below its second. The second pass
 * compares each pair of entries once and flags equal single codes. Ranges take no part in that
 * comparison, so overlaps and a single code inside a range go unreported. The returned Response
 * carries messages only, with no bean set.
 */
package com.tordarel.server.dataservice;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.List;

public class StatusCodeValidator {
	private final static String ALREADY_PRESENT_ERROR_KEY = "MSG_DATA_SERVICE_HEALTH_FAILURE_STATUS_CODES_ALREADY_PRESENT";
	private final static String OUT_OF_RANGE_ERROR_KEY = "MSG_DATA_SERVICE_HEALTH_FAILURE_STATUS_CODES_OUT_OF_RANGE";
	private final static String INVALID_RANGE_ERROR_KEY = "MSG_DATA_SERVICE_HEALTH_FAILURE_STATUS_CODES_INVALID_RANGE";
	private static final int MIN_STATUS_CODE = 1;

	private static String toStringOrEmpty(Integer i) {
		if (i == null) {
			return "";
		} else {
			return i.toString();
		}
	}
	
	private static Response<IntegerRange> checkDuplicate(IntegerRange a, IntegerRange b) {
		Response<IntegerRange> result = new Response<IntegerRange>();
		// The bean set here is a, but validateStatusCodes reads only the messages.
		result.setBean(a);
		
		// If either entry of the pair is a range, no duplicate is reported.
		if (a.getSecond() != null || b.getSecond() != null) {
			return result;
		}
		// a,b are unranged - compare just first number
		if (a.getFirst().equals(b.getFirst())) {
			result.addMessage(Message.createKeyMsg(MessageType.error, ALREADY_PRESENT_ERROR_KEY).addParam(toStringOrEmpty(a.getFirst())));
		} 
		
		return result;
	}
	
	private static Response<Integer> checkInRange(Integer a) {
		Response<Integer> result = new Response<Integer>();
		result.setBean(a);
		// Unboxes a, so a null end throws NullPointerException; with no upper bound, only 0 and
		// negative values fail.
		if (a < MIN_STATUS_CODE) {
			result.addMessage(Message.createKeyMsg(MessageType.error, OUT_OF_RANGE_ERROR_KEY).addParam(toStringOrEmpty(a)));
		} 
		
		return result;
	}
	
	private static Response<IntegerRange> checkCode(IntegerRange range) {
		Response<IntegerRange> result = new Response<IntegerRange>();
		result.setBean(range);
		
		Response<Integer> rangeCheck = checkInRange(range.getFirst());
		if (!rangeCheck.isOk()) {
			result.addMessages(rangeCheck);
		}
		
		if (range.getSecond() != null) {
			rangeCheck = checkInRange(range.getSecond());
			if (!rangeCheck.isOk()) {
				result.addMessages(rangeCheck);
			}
			
			// The comparison is strict, so "200-200" fails as an invalid range just as "500-400"
			// does; "0-5" gets an out-of-range message for 0 but passes this check.
			if (range.getFirst() >= range.getSecond()) {
				result.addMessage(Message.createKeyMsg(MessageType.error, INVALID_RANGE_ERROR_KEY)
								.addParam(toStringOrEmpty(range.getFirst())).addParam(toStringOrEmpty(range.getSecond())));
			}
		}
		
		return result;
	}
	
	/**
	 * Validates a union of status code ranges. Checks duplicities of single codes.
	 * Does not check range overlapping.
	 */
	public static Response<IntegerRange> validateStatusCodes(List<IntegerRange> codes) {
		Response<IntegerRange> result = new Response<IntegerRange>();
		
		// validate ranges
		for (int i = 0; i < codes.size(); i++) {
			Response<IntegerRange> check = checkCode(codes.get(i));
			if (!check.isOk()) {
				result.addMessages(check);
			}
		}
		
		// check duplicities
		for (int i = 0; i < codes.size() - 1; i++) {
			IntegerRange a = codes.get(i);
			for (int j = i + 1; j < codes.size(); j++) {
				IntegerRange b = codes.get(j);
				
				Response<IntegerRange> check = checkDuplicate(a, b);
				if (!check.isOk()) {
					result.addMessages(check);
				}
			}
		}
		
		return result;
		
	}
	
}
