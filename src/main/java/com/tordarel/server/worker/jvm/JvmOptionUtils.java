package com.tordarel.server.worker.jvm;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JvmOptionUtils {
	
	private final static Logger log = LogManager.getLogger(JvmOptions.class);
	
	/**
	 * @param options String options to be checked.
	 * @param optPrefix array of possible prefixes
	 * @return true if any of the optPrefix elements is a prefix of at least one of the options
	 */
	public static boolean containsOptionPrefix(List<String> options, String... optPrefix) {
		// Nested order means the first option with any matching prefix ends the search; an empty
		// options or prefix list gives false.
		for (String opt: options) {
			for (String prefix: optPrefix) {
				if (opt.startsWith(prefix)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * @param options
	 * @param regex 
	 * @return true if any option matches the regex expression, false otherwise
	 */
	public static boolean hasOptionMatching(List<String> options, String regex) {
		// Compiled on each call; matches() needs the whole option to match, not just a substring.
		Pattern pattern = Pattern.compile(regex);
		for (String opt: options) {
			if (pattern.matcher(opt).matches()) {
				log.trace("findFirstOption('{}'): MATCHES option [{}]", regex, opt);
				return true;
			}
		}
		
		log.trace("findFirstOption('{}'): option not found", regex);
		return false;
	}
}
