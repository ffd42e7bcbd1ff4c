/*
 * Closes the innermost stream beneath a chain of wrapping streams, found by reflectively following
 * each stream's field named in.
 */
package com.tordarel.server.worker.commons.utils.io;

import com.tordarel.server.worker.commons.utils.ReflectionUtils;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	
	public static boolean closeUnderlyingStream(InputStream in) throws IOException {
		InputStream stream = unwindInputStream(in);
		if(stream != null) {
			stream.close();
			return true;
		}
		return false;
	}
	
	// follows the "in" fields of wrapping streams down to the innermost stream
	private static InputStream unwindInputStream(InputStream in) {
		Object child = ReflectionUtils.getField(in, "in");
		// Recursion stops at the first stream whose in value is not an InputStream, and that
		// stream is the result.
		if (child instanceof InputStream) {
			return unwindInputStream((InputStream) child);
		}
		return in;
	}

}
