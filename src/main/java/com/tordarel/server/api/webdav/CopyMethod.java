package com.tordarel.server.api.webdav;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.webdav.ITransaction;
import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.LockFailedException;
import net.sf.webdav.exceptions.WebdavException;
import net.sf.webdav.locking.ResourceLocks;
import net.sf.webdav.methods.DeterminableMethod;
import net.sf.webdav.methods.DoCopy;
import net.sf.webdav.methods.DoDelete;

/**
 * WebDAV COPY that delegates the actual transfer to the sandbox store; subclasses override
 * copyObject to change what the transfer does.
 */
public class CopyMethod extends DoCopy {

	private ResourceLocks _resourceLocks;
	private DoDelete _doDelete;
	private boolean _readOnly;
	/**
	 * Kept as the concrete store type because copyObject and moveObject exist only on
	 * SandboxWebdavStore, not on IWebdavStore.
	 */
	protected SandboxWebdavStore store;

	public CopyMethod(SandboxWebdavStore webdavStore, ResourceLocks resourceLocks, DoDelete doDelete, boolean readOnly) {
		super(webdavStore, resourceLocks, doDelete, readOnly);
		this.store = webdavStore;
		this._resourceLocks = resourceLocks;
		this._doDelete = doDelete;
		this._readOnly = readOnly;
	}

	public boolean copyResource(ITransaction transaction, HttpServletRequest req, HttpServletResponse resp) throws WebdavException, IOException, LockFailedException {
		// Parsing destination header
		String destinationPath = parseDestination(req, resp);
		// A null destination means the header was rejected and the response has already been
		// written, so nothing more is sent here.
		if (destinationPath == null)
			return false;

		String path = getRelativePath(req);
		if (path.equals(destinationPath)) { // Source and destination are the same URL
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return false;
		}

		Hashtable<String, Integer> errorList = new Hashtable<String, Integer>();

		// The parent is checked as well as the destination itself, because a lock on the parent
		// folder also blocks creating a child in it.
		String destinationParent = getParentPath(getCleanPath(destinationPath));

		// Check parents locks (423 Locked)
		if (!checkLocks(transaction, req, resp, _resourceLocks, destinationParent)) {
			errorList.put(destinationParent, 423);
			sendReport(req, resp, errorList);
			return false;
		}

		// Check destination locks (423 Locked)
		if (!checkLocks(transaction, req, resp, _resourceLocks, destinationPath)) {
			errorList.put(destinationPath, 423);
			sendReport(req, resp, errorList);
			return false;
		}

		// Overwriting the destination or not
		boolean overwritten = true;

		String overwriteHeader = req.getHeader("Overwrite");

		if (overwriteHeader != null) {
			// Only "T" in any case enables overwrite; "F" or any other value disables it, and a
			// missing header keeps the default of true.
			overwritten = overwriteHeader.equalsIgnoreCase("T");
		}

		// The owner string only has to be unique per request so the finally block releases this
		// lock and no other.
		String tempLockOwner = "copyResource" + System.currentTimeMillis() + req.toString();
		// temporary lock with a timeout of 10
		if (_resourceLocks.lock(transaction, destinationPath, tempLockOwner, false, 0, 10, true)) {
			StoredObject source = null;
			try {
				source = store.getStoredObject(transaction, path);
				if (source == null) {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
					return false;
				} else if (source.isNullResource()) {
					// methods allowed on a null resource
					resp.addHeader("Allow", getMethodsAllowed(source));
					resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
					return false;
				}

				Hashtable<String, Integer> errorDeleteList = new Hashtable<String, Integer>();

				// Looked up before deciding on overwrite; this store returns null only when the
				// item does not exist.
				StoredObject destinationSO = store.getStoredObject(transaction, destinationPath);
				if (overwritten) {
					// Delete destination resource, if it exists
					if (destinationSO != null) {
						// Failures during the delete are collected in errorDeleteList and reported
						// after the copy, not as an immediate abort.
						_doDelete.deleteResource(transaction, destinationPath, errorDeleteList, req, resp);
					} else {
						resp.setStatus(HttpServletResponse.SC_CREATED);
					}
				} else {
					// If the destination exists, then it's a conflict
					if (destinationSO != null) {
						resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
						return false;
					} else {
						resp.setStatus(HttpServletResponse.SC_CREATED);
					}
				}

				// Runs for both outcomes of the overwrite branch; for MoveMethod this call
				// performs the move.
				this.copyObject(transaction, path, destinationPath, errorDeleteList, req, resp);

				if (!errorDeleteList.isEmpty()) {
					sendReport(req, resp, errorDeleteList);
				}

			} finally {
				// Runs on every exit from the try, including the early returns for 404, 405 and
				// 412, so the temporary lock never outlives the request.
				_resourceLocks.unlockTemporaryLockedObjects(transaction, destinationPath, tempLockOwner);
			}

		} else {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return false;
		}

		return true;
	}

	/**
	 * copies the specified resource(s) to the specified destination.
	 * 
	 * @param sourcePath
	 *            path from which the resource will be copied
	 * @param destinationPath
	 *            path to which the resource will be copied
	 * @param errorList
	 *            contains the paths of all resources to which copying failed
	 */
	protected void copyObject(ITransaction transaction, String sourcePath, String destinationPath, Hashtable<String, Integer> errorList, HttpServletRequest req, HttpServletResponse resp) throws WebdavException, IOException {
		// copying the resource in the store
		this.store.copyObject(transaction, sourcePath, destinationPath);
		return;
	}

	/**
	 * Invokes the private DeterminableMethod.determineMethodsAllowed via reflection.
	 * 
	 * @param so
	 */
	private String getMethodsAllowed(StoredObject so) {
		try {
			java.lang.reflect.Method m = DeterminableMethod.class.getDeclaredMethod("determineMethodsAllowed", StoredObject.class);
			m.setAccessible(true);
			String allowed = (String) m.invoke(null, so);
			m.setAccessible(false);
			return allowed;
		} catch (Exception e) {
			// Reflection failures, such as a renamed library method, turn into a runtime
			// WebdavException rather than a checked error.
			throw new WebdavException(e);
		}
	}

	/** Invokes the private DoCopy.parseDestinationHeader via reflection. */
	private String parseDestination(HttpServletRequest req, HttpServletResponse resp) throws WebdavException {
		try {
			Method m = DoCopy.class.getDeclaredMethod("parseDestinationHeader", HttpServletRequest.class, HttpServletResponse.class);
			m.setAccessible(true);
			String allowed = (String) m.invoke(this, req, resp);
			m.setAccessible(false);
			return allowed;
		} catch (Exception e) {
			throw new WebdavException(e);
		}
	}
}
