/*
 * Implements WebDAV MOVE by reusing the whole COPY flow inherited from CopyMethod: destination
 * parsing, lock checks, Overwrite handling and the temporary destination lock. Only the final
 * store step is replaced, so the store moves the source instead of copying it.
 */
package com.tordarel.server.api.webdav;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.webdav.ITransaction;
import net.sf.webdav.exceptions.WebdavException;
import net.sf.webdav.locking.ResourceLocks;
import net.sf.webdav.methods.DoDelete;

/**
 * MOVE method
 * 
 */
public class MoveMethod extends CopyMethod {

	public MoveMethod(SandboxWebdavStore store, ResourceLocks resourceLocks, DoDelete doDelete, boolean readOnly) {
		super(store, resourceLocks, doDelete, readOnly);
	}

	@Override
	protected void copyObject(ITransaction transaction, String sourcePath, String destinationPath, Hashtable<String, Integer> errorList, HttpServletRequest req, HttpServletResponse resp) throws WebdavException, IOException {
		// moving the resource in the store
		this.store.moveObject(transaction, sourcePath, destinationPath);
		return;
	}
}
