// Stand-in for the ETL engine's CTL repository of the CTL functions contributed by plugins (extension point "ctlfunction").
package org.jetel.ctl.extensions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetel.plugin.Extension;
import org.jetel.plugin.Plugins;

public final class TLFunctionPluginRepository {

	public static final String EXTENSION_POINT_ID = "ctlfunction";

	private TLFunctionPluginRepository() {
	}

	/** The functions usable in wrangler jobs, by library. */
	public static Map<String, List<TLFunctionDescriptor>> getAllWranglerFunctions() {
		Map<String, List<TLFunctionDescriptor>> result = new LinkedHashMap<>();
		for (Extension extension : Plugins.getExtensions(EXTENSION_POINT_ID)) {
			for (TLFunctionDescriptor function : TLFunctionLibraryReader.read(extension, true)) {
				result.computeIfAbsent(function.getLibrary(), k -> new ArrayList<>()).add(function);
			}
		}
		return result;
	}

	/** All functions, by library. */
	public static Map<String, List<TLFunctionDescriptor>> getAllFunctions() {
		Map<String, List<TLFunctionDescriptor>> result = new LinkedHashMap<>();
		for (Extension extension : Plugins.getExtensions(EXTENSION_POINT_ID)) {
			for (TLFunctionDescriptor function : TLFunctionLibraryReader.read(extension, false)) {
				result.computeIfAbsent(function.getLibrary(), k -> new ArrayList<>()).add(function);
			}
		}
		return result;
	}
}
