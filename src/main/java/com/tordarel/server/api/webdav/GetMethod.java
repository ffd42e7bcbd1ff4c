/*
 * Serves WebDAV GET requests through the library's DoGet, but first asks the store for the
 * requested path and answers 404 when the store marks it as a null resource. A missing object
 * (null) is not rejected here. Any exception during this pre-check is only logged as a warning,
 * and the request falls through to the inherited handling.
 */
package com.tordarel.server.api.webdav;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.webdav.IMimeTyper;
import net.sf.webdav.ITransaction;
import net.sf.webdav.IWebdavStore;
import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.LockFailedException;
import net.sf.webdav.locking.ResourceLocks;
import net.sf.webdav.methods.DoGet;

import org.apache.log4j.Logger;

public class GetMethod extends DoGet {

	private static Logger log = Logger.getLogger(GetMethod.class);

	public GetMethod(IWebdavStore webdavStore, String dftIndexFile, String insteadOf404, ResourceLocks resLocks, IMimeTyper mimeTyper, int contentLength) {
		super(webdavStore, dftIndexFile, insteadOf404, resLocks, mimeTyper, contentLength);
	}

	@Override
	public void execute(ITransaction transaction, HttpServletRequest req, HttpServletResponse resp) throws IOException, LockFailedException {
		try {
			String path = getRelativePath(req);
			StoredObject so = _store.getStoredObject(transaction, path);
			if ((so != null) && (so.isNullResource())) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		} catch (Exception ex) {
			log.warn(ex);
		}
		super.execute(transaction, req, resp);
	}
}
