/*
 * Decides whether a library's allowed product version range (min and max) includes a server
 * version, and builds localized messages describing the range or the mismatch. Versions are parsed
 * with CloverVersion, and message texts come from Msg with the short product name filled in. The
 * shorter getIncompatibleMessage overload uses the running server's version.
 */
package com.tordarel.server.web.gui;

import com.tordarel.commons.CloverVersion;
import com.tordarel.server.CloverVersionInfo;
import com.tordarel.server.Msg;
import com.tordarel.server.resource.BrandingSupport;

import org.jetel.util.string.UnicodeBlanks;

public class LibraryCompatibility {

	public static final String MSG_INCOMPATIBLE_WITH_SERVER = "library_incompatible_with_server";
	private static final String MSG_INCOMPATIBLE_MAX = "library_incompatible_max";
	private static final String MSG_INCOMPATIBLE_MIN = "library_incompatible_min";
	private static final String MSG_INCOMPATIBLE_RANGE = "library_incompatible_range";
	private static final String MSG_INCOMPATIBLE_WITH_SERVER_LABEL = "library_incompatible_with_server_include_label";

	private static final String MSG_COMPATIBLE_FROM_AND_NEWER = "library_compatible_from_and_newer";
	private static final String MSG_COMPATIBLE_UP_TO = "library_compatible_up_to";
	private static final String MSG_COMPATIBLE_FROM_TO = "library_compatible_from_to";
	private static final String MSG_COMPATIBLE_IN = "library_compatible_in";

	/**
	 * Checks compatibility between certain server and library.
	 *
	 * @param currentVersion the currently installed version of server
	 * @return <code>true</code> if the given library is compatible with given server version.
	 */
	public static boolean hasLibraryValidProductVersionRange(String currentVersion, String minVersion, String maxVersion) {
		if (UnicodeBlanks.isBlank(currentVersion)) {
			// unknown server version is treated as compatible
			return true;
		}

		CloverVersion clv = CloverVersion.fromString(currentVersion);
		// Blank bounds are passed to fromString as null instead of as the blank string.
		return clv.isInRange(CloverVersion.fromString(UnicodeBlanks.isBlank(minVersion) ? null : minVersion),
				CloverVersion.fromString(UnicodeBlanks.isBlank(maxVersion) ? null : maxVersion));
	}

	/**
	 * Returns description of potential incompatibility between server and given library.
	 *
	 * @param min min product version
	 * @param max max product version
	 *
	 * @return description of potential incompatibility, <code>null</code> when library is compatible
	 */
	public static String getIncompatibleMessage(String min, String max, String libraryName, boolean onlyEE) {
		// Uses the version reported by CloverVersionInfo for the running server.
		return getIncompatibleMessage(CloverVersionInfo.getInstance().getVersion(), min, max, libraryName, onlyEE);
	}

	public static String getIncompatibleMessage(String serverVersion, String min, String max, String libraryName, boolean onlyEE) {
		if (!hasLibraryValidProductVersionRange(serverVersion, min, max)) {

			// With onlyEE the prefix message includes the library name; otherwise a generic prefix
			// is used.
			String msg = onlyEE ? Msg.getMsg(MSG_INCOMPATIBLE_WITH_SERVER_LABEL, libraryName)
					: Msg.getMsg(MSG_INCOMPATIBLE_WITH_SERVER);
			// Picks the detail by which bounds are set: both give the range message, only max
			// gives the max message, otherwise the min message. The range message takes product,
			// server, min, max, while the single-bound messages put the bound first.
			if (UnicodeBlanks.isNotBlank(min) && UnicodeBlanks.isNotBlank(max)) {
				return msg + " " + Msg.getMsg(MSG_INCOMPATIBLE_RANGE, BrandingSupport.getShortProductName(), serverVersion, min, max);
			}
			if (UnicodeBlanks.isBlank(min)) {
				return msg + " " + Msg.getMsg(MSG_INCOMPATIBLE_MAX, max, BrandingSupport.getShortProductName(), serverVersion);
			}
			return msg + " " + Msg.getMsg(MSG_INCOMPATIBLE_MIN, min, BrandingSupport.getShortProductName(), serverVersion);
		}

		return null;
	}

	/**
	 * Returns message describing library compatibility.
	 *
	 * @return
	 */
	public static String getCompatibleInfo(String min, String max) {

		if (UnicodeBlanks.isBlank(min) && UnicodeBlanks.isBlank(max)) {
			return null;
		}

		// Only a min bound gives "from and newer", and only a max bound gives "up to".
		if (UnicodeBlanks.isBlank(max)) {
			return Msg.getMsg(MSG_COMPATIBLE_FROM_AND_NEWER, BrandingSupport.getShortProductName(), min);
		}

		if (UnicodeBlanks.isBlank(min)) {
			return Msg.getMsg(MSG_COMPATIBLE_UP_TO, BrandingSupport.getShortProductName(), max);
		}

		// When the bounds compare equal, the shorter spelling is shown. For example, if "5.2" and
		// "5.2.0" compare equal, "5.2" is used.
		if (CloverVersion.fromString(min).compareToWithMicro(CloverVersion.fromString(max)) == 0) {
			String version = min.length() < max.length() ? min : max;
			return Msg.getMsg(MSG_COMPATIBLE_IN, BrandingSupport.getShortProductName(), version);
		}

		return Msg.getMsg(MSG_COMPATIBLE_FROM_TO, BrandingSupport.getShortProductName(), min, max);
	}
}
