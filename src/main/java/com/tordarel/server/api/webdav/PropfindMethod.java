package com.tordarel.server.api.webdav;

import javax.servlet.http.HttpServletRequest;

import net.sf.webdav.IMimeTyper;
import net.sf.webdav.IWebdavStore;
import net.sf.webdav.locking.ResourceLocks;
import net.sf.webdav.methods.DoPropfind;

/**
 * PROPFIND Method.
 * 
 */
public class PropfindMethod extends DoPropfind {

	/**
	 * Configuration key whose value is expected to be passed in as defaultDepth.
	 */
	public static final String MAX_DEPTH_KEY = "webDav.method.propfind.maxDepth";

	/**
	 * Maximum allowed value of the Depth request header.
	 */
	protected int maxDepth;

	public PropfindMethod(IWebdavStore store, ResourceLocks resLocks, IMimeTyper mimeTyper, int defaultDepth) {
		super(store, resLocks, mimeTyper);
		this.maxDepth = defaultDepth;
	}

	/**
	 * Return the request depth. Checks <code>maxDepth</code>, if request depth > <code>maxDepth</code> - <code>maxDepth</code> is returned
	 * 
	 * @param req
	 * @return <code>int</code> corresponding to depth request header or maximum allowed depth (whichever is smaller)
	 */
	@Override
	protected int getDepth(HttpServletRequest req) {
		// A missing Depth header means the maximum depth is used.
		int depth = this.maxDepth;

		String depthStr = req.getHeader("Depth");
		if (depthStr != null) {
			try {
				depth = Integer.parseInt(depthStr);
			} catch (NumberFormatException e) {
				// e.g. "infinity"
				depth = this.maxDepth;
			}
			// A negative value or one above the limit is clamped; for example, with maxDepth 2 a
			// header of 5 gives 2 and -1 gives 2.
			if (depth < 0 || depth > this.maxDepth)
				depth = this.maxDepth;
		}
		return depth;
	}
}
