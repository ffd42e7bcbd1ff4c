package com.tordarel.server.worker.portpool;

import com.tordarel.commons.utils.StringUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetel.util.Pair;

/**
 * Validates and parses port range expressions into 2 bounding numbers: minimum and maximum port.
 * Accepts valid ranges from 1024 to 65535 with a minimum amount of 3 ports.
 * The ports are inclusive for the range; e.g. 6000-6001 is a 2 - element range, not 1-element range.
 * 
 * Validation rules:
 *  - empty string, null or an unparsable expression is reported as invalid and falls back to the [10500, 10600] range
 *  - 2 numbers separated by a dash, optionally surrounded by whitespaces
 *  - returns named pair [<min-port>,<max-port>]
 *  - numbers outside of [1024-65535] range are invalid 
 *  - the second number must be higher than the first one
 *  - the range must include at least 3 numbers
 *
 */
public class PortRangeParser {

    /**
     * Fallback range used whenever the configured expression is invalid.
     */
    public static final int DEFAULT_MIN_PORT = 10500;
    public static final int DEFAULT_MAX_PORT = 10600;
    
    public static Pair<Integer, Integer> parseRange(String portRangeExpr, List<String> errors) {
        Pair<Integer, Integer> result = parseRangeText(portRangeExpr, errors);
        result = validateRange(result, errors);
        return result;
    }
    
    /**
     * Both numbers must be digits only, so negative numbers never match and -1 is free to mark a
     * parse failure.
     */
    private static final Pattern PORT_RANGE_PATTERN =
            Pattern.compile("(\\d+)\\s*-\\s*(\\d+)");
    
    /**
     * <p>Returns a pair of numbers from the given range string.
     * The range is parsed as is, possibly invalid values are returned.
     * In case of invalid format, (-1, -1) is returned.</p>
     */
    public static Pair<Integer, Integer> parseRangeText(String portRangeExpr, List<String> errors) {
        Pair<Integer, Integer> result;
        Matcher matcher;
        if (StringUtils.isEmpty(portRangeExpr) 
                || (matcher = PORT_RANGE_PATTERN.matcher(portRangeExpr.trim())).matches() == false) {
            errors.add("Port range is not valid, expecting value in the form X-Y.");
            return new Pair<>(Integer.valueOf(-1), Integer.valueOf(-1));
        }
        // Digit strings too long for int make parseInt throw NumberFormatException.
        int minPort;
        int maxPort;
        try {
            minPort = Integer.parseInt(matcher.group(1));
            maxPort = Integer.parseInt(matcher.group(2));
        } catch (NumberFormatException e) {
            errors.add("Port range must be a subset of 1024-65535.");
            return new Pair<>(Integer.valueOf(-1), Integer.valueOf(-1));
        }
        result = new Pair<>(minPort, maxPort);
        return result;
    }
    
    /**
     * <p>Validates the parsed port range pair and fallbacks invalid ranges
     * to the default range
     * </p>
     * @param ports port range pair obtained from {@link #parseRangeText(String, List)}
     * @param errors list of validation errors
     * @return valid port range corresponding to the input pair, or the default range
     */
    public static Pair<Integer, Integer> validateRange(Pair<Integer, Integer> ports, List<String> errors) {
        int minPort = ports.getFirst().intValue();
        int maxPort = ports.getSecond().intValue();
        // The parse-failure marker maps to the default range without a second error, since parsing
        // already reported it.
        if (minPort == -1 && maxPort == -1) {
            //unparsed value, use the default range
            minPort = DEFAULT_MIN_PORT;
            maxPort = DEFAULT_MAX_PORT;
        } else if (minPort < 1024 || minPort > 65535 || maxPort < 1024 || maxPort > 65535) {
            minPort = DEFAULT_MIN_PORT;
            maxPort = DEFAULT_MAX_PORT;
            errors.add("Port range must be a subset of 1024-65535.");
        } else if (maxPort <= minPort) {
            minPort = DEFAULT_MIN_PORT;
            maxPort = DEFAULT_MAX_PORT;
            errors.add("Port range beginning must be lower than the end.");
        } else if (maxPort - minPort < 2) {
            minPort = DEFAULT_MIN_PORT;
            maxPort = DEFAULT_MAX_PORT;
            errors.add("Port range must contain at least 3 numbers.");
        }
        //else: range is OK
        return new Pair<>(Integer.valueOf(minPort), Integer.valueOf(maxPort));
    }

    /**
     * <p>Checks whether the given range expression resolves to a range different from the current port range.</p>
     * 
     * To check for range validity only, use {@link PortRangeParser#validateRange(Pair, List)} directly.
     * If a range is invalid, {@link PortRangeParser#validateRange(Pair, List)} always returns the default range.
     * 
     * @param portRange current port range
     * @param newRangeExpr new range expression
     * @param errors list of parsing and validation errors
     * 
     * @return true if the new range is valid and differs from portRange.
     * False means that the new range is same as portRange, or the new range is invalid (values are replaced by the default range)
     */
    public static boolean isRangeChanged(Pair<Integer, Integer> portRange, String newRangeExpr, List<String> errors) {
        Pair<Integer, Integer> newParsedRange = PortRangeParser.parseRangeText(newRangeExpr, errors);
        // Identical numbers mean no change even without validation, since the current range was
        // validated when set.
        if (newParsedRange.equals(portRange)) {
            //the new range has the same form and is valid (validate not needed)
            //RANGE NOT CHANGED
            return false;
        }
        Pair<Integer, Integer> newRange = PortRangeParser.validateRange(newParsedRange, errors);
        if (newRange.equals(portRange)) {
            //new range has different form but is valid and valid in the same numbers
            //RANGE NOT CHANGED
            return false;
        }
        // An invalid expression that falls back to the default range counts as changed only if the
        // current pool differs from the default.
        if (!newRange.equals(newParsedRange) && errors.size() > 0) {
            //is not valid and it is mapped to default range
            Pair<Integer, Integer> defaultRange = new Pair<Integer,Integer>(Integer.valueOf(DEFAULT_MIN_PORT), Integer.valueOf(DEFAULT_MAX_PORT));
            if (newRange.equals(defaultRange)) {
                //pool not changed
                //RANGE NOT CHANGED
                return false;
            }
            //default pool, but different from current pool
            //RANGE CHANGED
        }
        //valid as is, 
        //RANGE CHANGED
        return true;
    }
}
