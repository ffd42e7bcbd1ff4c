/*
 * Turns a comma-separated list of status codes and ranges, such as "200, 300-399", into
 * IntegerRange values and back again. parseStatusCodes splits the text, trims each piece and
 * passes it to parseCode. parseCode reports an empty piece, sends a piece containing a hyphen to
 * parseRange and sends any other piece to parseSingleCode. Errors are gathered as keyed messages
 * on one Response while valid pieces are still collected, so the list may be partial alongside
 * errors. Only syntax is checked here, not bounds or duplicates.
 */
package com.tordarel.server.dataservice;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StatusCodeParser {
	private static final String VALUE_ERROR_KEY = "MSG_DATA_SERVICE_HEALTH_FAILURE_STATUS_CODES_VALUE";
	private static final String EMPTY_VALUE_ERROR_KEY = "MSG_DATA_SERVICE_HEALTH_FAILURE_STATUS_CODES_EMPTY_VALUE";
	private static final String EMPTY_RANGE_ERROR_KEY = "MSG_DATA_SERVICE_HEALTH_FAILURE_STATUS_CODES_EMPTY_RANGE";
	private static final String RANGE_FROM_ERROR_KEY = "MSG_DATA_SERVICE_HEALTH_FAILURE_STATUS_CODES_RANGE_FROM_VALUE";
	private static final String RANGE_TO_ERROR_KEY = "MSG_DATA_SERVICE_HEALTH_FAILURE_STATUS_CODES_RANGE_TO_VALUE";
	private static final String RANGE_SEPARATOR = "-";
	private static final String VALUE_SEPARATOR_REGEX = "\\s*,\\s*";
	/**
	 * Java's \d matches ASCII digits only by default, so signs, inner spaces and decimals all
	 * fail.
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+$");
	
	private static boolean isNumeric(String str) {
		if (str == null) {
			return false;
		}
		// Trimming lets range halves with spaces, as in "300 - 399" split into "300 " and " 399",
		// still count as digits.
		str = str.trim();
		return NUMBER_PATTERN.matcher(str).matches();
	}
	
	private static Response<IntegerRange> parseSingleCode(String code) {
		Response<IntegerRange> result = new Response<IntegerRange>();
		if (!isNumeric(code)) {
			result.addMessage(Message.createKeyMsg(MessageType.error, VALUE_ERROR_KEY).addParam(code));
			return result;
		}
		
		// A digit run too long for an int, such as "99999999999", still passes isNumeric, so
		// the NumberFormatException from parseInt is reported as a value error.
		try {
			int parsedCode = Integer.parseInt(code);
			result.setBean(new IntegerRange(parsedCode));
		} catch (NumberFormatException e) {
			result.addMessage(Message.createKeyMsg(MessageType.error, VALUE_ERROR_KEY).addParam(code));
		}
		return result;
	}

	private static Response<IntegerRange> parseRange(String code) {
		Response<IntegerRange> result = new Response<IntegerRange>();
		
		// split drops trailing empty strings, so "300-" gives one part and "1-2-3" gives three;
		// both get the empty-range message, while "-5" gives "" and "5" and fails on its from
		// half.
		String[] parts = code.split(RANGE_SEPARATOR);
		if (parts == null || parts.length != 2) {
			result.addMessage(Message.createKeyMsg(MessageType.error, EMPTY_RANGE_ERROR_KEY));
			return result;
		}
		
		String from = parts[0];
		// Both halves are checked before returning so that one bad range can report a from error
		// and a to error together.
		if (!isNumeric(from)) {
			result.addMessage(Message.createKeyMsg(MessageType.error, RANGE_FROM_ERROR_KEY).addParam(from)
												.addParam(code));
		}
		String to = parts[1];
		if (!isNumeric(to)) {
			result.addMessage(Message.createKeyMsg(MessageType.error, RANGE_TO_ERROR_KEY).addParam(to)
												.addParam(code));
		}
		
		if (result.isOk()) {
			int fromInt = 0;
			int toInt = 0;
			// Reached only when both halves are digit runs; parseInt can still overflow on long
			// runs, which is reported with the same from or to message.
			try {
				fromInt = Integer.parseInt(from.trim());
			} catch (NumberFormatException e) {
				result.addMessage(Message.createKeyMsg(MessageType.error, RANGE_FROM_ERROR_KEY).addParam(from)
													.addParam(code));
			}
			try {
				toInt = Integer.parseInt(to.trim());
			} catch (NumberFormatException e) {
				result.addMessage(Message.createKeyMsg(MessageType.error, RANGE_TO_ERROR_KEY).addParam(to)
													.addParam(code));
			}
			if (result.isOk()) {
				result.setBean(new IntegerRange(fromInt, toInt));
			}
		}
		
		return result;
	}
	
	private static Response<IntegerRange> parseCode(String code) {
		Response<IntegerRange> result = null;
		
		if (StringUtils.isTrimedEmpty(code)) {
			result = new Response<IntegerRange>();
			result.addMessage(Message.createKeyMsg(MessageType.error, EMPTY_VALUE_ERROR_KEY));
			return result;
		}
		
		// Any hyphen, even a leading one, means a range, so a negative code like "-5" is parsed as
		// a range with an empty from half.
		if (!code.contains(RANGE_SEPARATOR)) {
			result = parseSingleCode(code);
		} else {
			result = parseRange(code);
		}
		
		return result;
	}
	
	public static Response<List<IntegerRange>> parseStatusCodes(String statusCodes) {
		Response<List<IntegerRange>> result = new Response<List<IntegerRange>>();
		// A null string yields a Response with no bean and no messages, unlike an empty string,
		// which splits into one empty piece and yields an empty-value error.
		if (statusCodes == null) {
			return result;
		}
		
		List<IntegerRange> codes = new ArrayList<IntegerRange>();
		// The regex absorbs spaces around each comma, and split drops trailing empty pieces, so
		// "200," parses as just 200, while ",200" reports an empty value for its first piece.
		for (String code: statusCodes.split(VALUE_SEPARATOR_REGEX)) {
			// Trimming removes whitespace at the start or end of the whole string, which the
			// separator regex leaves in place; parseSingleCode depends on this because its
			// parseInt does not trim.
			Response<IntegerRange> parsedCode = parseCode(code.trim());
			if (!parsedCode.isOk()) {
				result.addMessages(parsedCode);
			} else {
				codes.add(parsedCode.getBean());
			}
		}
		
		// The bean is set even when messages were added, and it holds only the pieces that parsed.
		result.setBean(codes);
		return result;
	}
	
	public static String formatStatusCodes(List<IntegerRange> codes) {
		StringBuilder sb = new StringBuilder();

		// codes must not be null; an empty list gives the empty string.
		for (IntegerRange range : codes) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			// A null second end marks a single code; for example 200 and 300-399 format as
			// "200,300-399", which parseStatusCodes reads back to the same ranges.
			if (range.getSecond() == null) {
				sb.append(range.getFirst());
			} else {
				sb.append(range.getFirst() + "-" + range.getSecond());
			}
		}
		
		return sb.toString();
	}
}
