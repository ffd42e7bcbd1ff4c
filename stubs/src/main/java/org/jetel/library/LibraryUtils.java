// Stand-in for the ETL engine's library helpers. A library sandbox code is NAME[_VERSION][~LIBRARY_ID].
package org.jetel.library;

import java.util.regex.Pattern;

public final class LibraryUtils {

	public static final char LIBRARY_ID_SEPARATOR = '~';
	public static final char VERSION_SEPARATOR = '_';

	private static final Pattern VALID_INPUT = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.\\-]*");
	private static final Pattern VERSION = Pattern.compile("\\d[\\w.\\-]*");

	private LibraryUtils() {
	}

	/** The library id of a sandbox code; null when the code has none. */
	public static String getLibraryIdFromSandboxCode(String sandboxCode) {
		if (sandboxCode == null) {
			return null;
		}
		int separator = sandboxCode.lastIndexOf(LIBRARY_ID_SEPARATOR);
		return separator < 0 || separator == sandboxCode.length() - 1 ? null : sandboxCode.substring(separator + 1);
	}

	/** The library name of a sandbox code: without the library id and the version. */
	public static String getLibraryNameFromSandboxCode(String sandboxCode) {
		if (sandboxCode == null) {
			return null;
		}
		String code = sandboxCode;
		int idSeparator = code.lastIndexOf(LIBRARY_ID_SEPARATOR);
		if (idSeparator >= 0) {
			code = code.substring(0, idSeparator);
		}
		int versionSeparator = code.lastIndexOf(VERSION_SEPARATOR);
		if (versionSeparator > 0 && VERSION.matcher(code.substring(versionSeparator + 1)).matches()) {
			code = code.substring(0, versionSeparator);
		}
		return code;
	}

	/** The label, else the library id, else the name. */
	public static String getShortLabel(String label, String libraryId, String name) {
		if (label != null && !label.trim().isEmpty()) {
			return label;
		}
		if (libraryId != null && !libraryId.trim().isEmpty()) {
			return libraryId;
		}
		return name;
	}

	/** The short label followed by the version. */
	public static String getLongLabel(String label, String libraryId, String name, String version) {
		String shortLabel = getShortLabel(label, libraryId, name);
		return version == null || version.trim().isEmpty() ? shortLabel : shortLabel + " " + version;
	}

	/** Whether text may be used as a library id: letters, digits, '_', '.', '-', starting with a letter or digit. */
	public static boolean isValidInput(String input) {
		return input != null && VALID_INPUT.matcher(input).matches();
	}
}
