// Stand-in for the ETL engine's CTL repository of custom wrangler functions (extension point "wtlfunction"), loaded on first
// use; a failure while loading is kept for the caller to report.
package org.jetel.ctl.extensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetel.plugin.Extension;
import org.jetel.plugin.Plugins;

public final class WTLFunctionRepository {

	public static final String EXTENSION_POINT_ID = "wtlfunction";

	private static List<TLFunctionDescriptor> customFunctions;
	private static Exception initializationException;

	private WTLFunctionRepository() {
	}

	private static synchronized void load() {
		if (customFunctions != null) {
			return;
		}
		List<TLFunctionDescriptor> functions = new ArrayList<>();
		try {
			for (Extension extension : Plugins.getExtensions(EXTENSION_POINT_ID)) {
				functions.addAll(TLFunctionLibraryReader.read(extension, false));
			}
		} catch (RuntimeException e) {
			initializationException = e;
		}
		customFunctions = Collections.unmodifiableList(functions);
	}

	public static List<TLFunctionDescriptor> getCustomFunctions() {
		load();
		return customFunctions;
	}

	/** The failure met while loading the functions, or null. */
	public static synchronized Exception getInitializatianException() {
		load();
		return initializationException;
	}
}
