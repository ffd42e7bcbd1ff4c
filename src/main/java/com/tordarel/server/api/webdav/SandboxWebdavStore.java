/*
 * Adapts the WebDAV library's store interface to sandboxes reached through a server facade. A
 * path's first segment is a sandbox code and the rest is a path inside that sandbox. Each file
 * operation casts the transaction to SessionTransaction, resolves the path with getSandboxItem,
 * then calls the facade with the session token, and most of them turn an error response into a
 * WebdavException. The root path resolves to null and is shown as a synthetic folder whose
 * children are the sandboxes. begin must run first to build the transaction, while commit and
 * rollback only log, so each facade call takes effect on its own.
 */
package com.tordarel.server.api.webdav;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.NodeUnavailableException;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.InputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sf.webdav.ITransaction;
import net.sf.webdav.IWebdavStore;
import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class SandboxWebdavStore implements IWebdavStore {

	private static Logger log = Logger.getLogger(SandboxWebdavStore.class);

	/**
	 * Single back end for every sandbox lookup and change; each call is given the session token
	 * taken from the transaction.
	 */
	private ServerFacade facade;

	public SandboxWebdavStore(ServerFacade facade) {
		this.facade = facade;
	}

	@Override
	public ITransaction begin(Principal principal) throws WebdavException {
		log.debug("SandboxWebdavStore.begin()");
		// Only a SessionPrincipal carries the token the later facade calls need, so any other
		// principal, including null, is rejected.
		if (!(principal instanceof SessionPrincipal)) {
			throw new CloverSecurityException("HTTP request contains wrong principal. " + principal);
		}
		SessionPrincipal sp = (SessionPrincipal) principal;
		return new SessionTransaction(principal, sp.getSessionToken());
	}

	@Override
	public void checkAuthentication(ITransaction transaction) throws SecurityException {
		log.debug("SandboxWebdavStore.checkAuthentication()");
		// authentication is not checked here
	}

	/**
	 * Nothing is buffered, because each facade call has already taken effect; commit and rollback
	 * therefore only log.
	 */
	@Override
	public void commit(ITransaction transaction) throws WebdavException {
		log.debug("SandboxWebdavStore.commit()");
	}

	@Override
	public void rollback(ITransaction transaction) throws WebdavException {
		log.debug("SandboxWebdavStore.rollback()");
	}

	@Override
	public void createFolder(ITransaction transaction, String folderUri) throws WebdavException {
		log.debug("SandboxWebdavStore.createFolder(" + folderUri + ")");
		SessionTransaction st = (SessionTransaction) transaction;
		SandboxItem item = getSandboxItem(st, folderUri);
		// the sandbox does not exist
		if (item.getStorage() == null) {
			throw new WebdavException("Sandbox doesn't exist; " + folderUri);
		}
		Response resp = facade.createSandboxFolder(st.getSessionToken(), item.getStorage().getCode(), item.getPath());
		if (Response.ResponseType.error == resp.getType()) {
			throw new WebdavException("cannot create folder: " + folderUri + " " + resp.getMessages());
		}
	}

	@Override
	public void createResource(ITransaction transaction, String resourceUri) throws WebdavException {
		log.debug("SandboxWebdavStore.createResource(" + resourceUri + ")");
		SessionTransaction st = (SessionTransaction) transaction;
		SandboxItem item = getSandboxItem(st, resourceUri);
		// the sandbox does not exist
		if (item.getStorage() == null) {
			throw new WebdavException("Sandbox doesn't exist; " + resourceUri);
		}
		Response resp = facade.createFile(st.getSessionToken(), item.getStorage().getCode(), item.getPath());
		if (Response.ResponseType.error == resp.getType()) {
			throw new WebdavException("cannot create file: " + resourceUri + " " + resp.getMessages());
		}
	}

	@Override
	public long setResourceContent(ITransaction transaction, String resourceUri, InputStream content, String contentType,
			String characterEncoding) throws WebdavException {
		log.debug("SandboxWebdavStore.setResourceContent(" + resourceUri + ")");
		SessionTransaction st = (SessionTransaction) transaction;
		SandboxItem item = getSandboxItem(st, resourceUri);
		Response resp = facade.uploadFileContent(st.getSessionToken(), item.getStorage(), item.getPath(), content);
		if (Response.ResponseType.error == resp.getType()) {
			throw new WebdavException("cannot update resource " + resourceUri + " " + resp.getMessages());
		}
		// The item is fetched again after the upload so the returned length is the size the facade
		// reports now, not the size before the write.
		return getSandboxItem(st, resourceUri).getSize();
	}

	/**
	 * Called by CopyMethod as the last step of COPY. Source and destination are resolved
	 * separately, each to its own storage and path, before both are passed to the facade.
	 */
	public void copyObject(ITransaction transaction, String sourceUri, String destinationUri) throws WebdavException {
		log.debug("SandboxWebdavStore.copyObject(" + sourceUri + ", " + destinationUri + ")");
		SessionTransaction st = (SessionTransaction) transaction;
		SandboxItem fromItem = getSandboxItem(st, sourceUri);
		SandboxItem toItem = getSandboxItem(st, destinationUri);
		Response resp = facade.copySandboxFile(st.getSessionToken(), fromItem.getStorage(), fromItem.getPath(), toItem.getStorage(),
				toItem.getPath());
		if (Response.ResponseType.error == resp.getType()) {
			throw new WebdavException("cannot copy resource: " + sourceUri + " to " + destinationUri + " " + resp.getMessages());
		}
	}

	/**
	 * Called by MoveMethod in place of copyObject; paths are resolved the same way, but the facade
	 * moves the file.
	 */
	public void moveObject(ITransaction transaction, String sourceUri, String destinationUri) throws WebdavException {
		log.debug("SandboxWebdavStore.moveObject(" + sourceUri + ", " + destinationUri + ")");
		SessionTransaction st = (SessionTransaction) transaction;
		SandboxItem fromItem = getSandboxItem(st, sourceUri);
		SandboxItem toItem = getSandboxItem(st, destinationUri);
		Response resp = facade.moveSandboxFile(st.getSessionToken(), fromItem.getStorage(), fromItem.getPath(), toItem.getStorage(),
				toItem.getPath());
		if (Response.ResponseType.error == resp.getType()) {
			throw new WebdavException("cannot move resource: " + sourceUri + " to " + destinationUri + " " + resp.getMessages());
		}
	}

	@Override
	public String[] getChildrenNames(ITransaction transaction, String folderUri) throws WebdavException {
		log.debug("SandboxWebdavStore.getChildrenNames(" + folderUri + ")");
		List<String> children = new ArrayList<String>();
		SessionTransaction st = (SessionTransaction) transaction;
		SandboxItem item = getSandboxItem(st, folderUri);
		// A null item means the root path, so the children are the codes of the sandboxes that
		// resolve to a folder; a sandbox whose lookup throws is left out.
		if (item == null) {
			// returning list of Sandboxes
			for (Sandbox sandbox : facade.getSandboxesList(st.getSessionToken())) {
				try {
					if (isSandboxFolder(transaction, sandbox)) {
						children.add(sandbox.getCode());
					}
				} catch (SandboxItemException e) { // sandbox is skipped
				} catch (WebdavException e) {
					// sandbox is skipped
				}
			}
		} else if (children.isEmpty()) {
			try {
				// Child names come straight from the facade listing. If the node is unavailable or
				// the call fails, the failure is logged and an empty array is returned rather than
				// an error.
				SandboxItem[] content = facade.getFolderContent(st.getSessionToken(), item.getStorage().getCode(), item.getPath());
				for (SandboxItem child : content) {
					children.add(child.getName());
				}
			} catch (NodeUnavailableException e) {
				log.trace("Failed to get item " + item + " " + e.getMessage(), e);
			} catch (Exception e) {
				log.debug("Failed to get item " + item + " " + e.getMessage(), e);
			}
		}
		return children.toArray(new String[children.size()]);
	}

	private boolean isSandboxFolder(ITransaction transaction, Sandbox sandbox) {
		// Resolves the sandbox as the path "/" plus its code through getStoredObject, so it is
		// listed only when that lookup yields a folder.
		StoredObject stored = getStoredObject(transaction, "/" + sandbox.getCode());
		if (stored != null && stored.isFolder()) {
			return true;
		}
		return false;
	}

	@Override
	public void removeObject(ITransaction transaction, String uri) throws WebdavException {
		log.debug("SandboxWebdavStore.removeObject(" + uri + ")");
		SessionTransaction st = (SessionTransaction) transaction;
		SandboxItem item = getSandboxItem(st, uri);
		Response resp = null;
		// Folders and files use separate facade delete calls, chosen by the resolved item's
		// directory flag.
		if (item.isDirectory()) {
			resp = facade.deleteSandboxFolder(st.getSessionToken(), item.getStorage(), item.getPath());
		} else {
			resp = facade.deleteSandboxFile(st.getSessionToken(), item.getStorage(), item.getPath());
		}
		if (Response.ResponseType.error == resp.getType()) {
			throw new WebdavException("cannot delete object: " + uri);
		}
	}

	@Override
	public InputStream getResourceContent(ITransaction transaction, String resourceUri) throws WebdavException {
		log.debug("SandboxWebdavStore.getResourceContent(" + resourceUri + ")");
		SessionTransaction st = (SessionTransaction) transaction;
		SandboxItem item = getSandboxItem(st, resourceUri);
		return facade.getFileContent(st.getSessionToken(), item.getStorage().getCode(), item.getPath());
	}

	@Override
	public long getResourceLength(ITransaction transaction, String resourceUri) throws WebdavException {
		log.debug("SandboxWebdavStore.getResourceLength(" + resourceUri + ")");
		SessionTransaction st = (SessionTransaction) transaction;
		SandboxItem item = getSandboxItem(st, resourceUri);
		// The root path resolves to a null item and reports length 0.
		return item == null ? 0 : item.getSize();
	}

	/**
	 * Three outcomes: the root path gives a synthetic empty folder, an item that does not exist
	 * gives null (which CopyMethod answers with 404), and any other item is copied into a new
	 * StoredObject.
	 */
	@Override
	public StoredObject getStoredObject(ITransaction transaction, String uri) {
		log.debug("SandboxWebdavStore.getStoredObject(" + uri + ")");

		StoredObject stored = null;
		SessionTransaction st = (SessionTransaction) transaction;
		SandboxItem item = getSandboxItem(st, uri);
		if (item == null) {
			stored = new StoredObject();
			stored.setFolder(true);
			// The root has no item to read dates from, so both dates are the current time on every
			// call.
			stored.setLastModified(new Date());
			stored.setCreationDate(new Date());
			stored.setResourceLength(0L);
			return stored;
		}
		stored = new StoredObject();
		if (!item.exists())
			return null;
		stored.setNullResource(false);
		stored.setFolder(item.isDirectory());
		stored.setLastModified(new Date(item.getLastModified()));
		// The creation date is set from the last-modified time as well.
		stored.setCreationDate(new Date(item.getLastModified()));
		stored.setResourceLength(item.getSize());
		return stored;
	}

	/**
	 * Resolves a path of the form "/sandbox[/path]" to a SandboxItem. Returns null for the root path "/".
	 * 
	 * @param st
	 * @param path
	 *            resource path; the first segment is the sandbox code
	 * @return
	 */
	private SandboxItem getSandboxItem(SessionTransaction st, String path) {
		// Normalises the path: whitespace is trimmed and runs of slashes are collapsed, then one
		// leading and one trailing slash are dropped. For example " //sb//a/b/ " becomes "sb/a/b",
		// which splits into the tokens sb, a and b.
		String trimmedPath = path.trim().replaceAll("/+", "/");
		if (trimmedPath.startsWith("/")) {
			trimmedPath = trimmedPath.substring(1); // eliminating leading slash
		}
		if (trimmedPath.endsWith("/")) {
			trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
		}

		// Both "/" and "" end up empty here; callers read the null as the virtual root that lists
		// the sandboxes.
		if (trimmedPath.length() == 0) {
			return null;
		}

		String[] tokens = trimmedPath.split("/");
		// The first segment is taken as the sandbox code.
		String sandboxId = tokens[0];
		Sandbox sandbox = null;
		try {
			sandbox = facade.getSandbox(st.getSessionToken(), sandboxId);
		} catch (SandboxNotFoundException e) {
			// An unknown sandbox code still yields an item, but with no storage, so callers such
			// as createFolder can detect the missing sandbox instead of getting null.
			return new SandboxItem(null, "", sandboxId, true, 0L, 0L, 0L, false);
		}

		try {

			// A path holding only the sandbox code returns the storage root. If fetching it fails,
			// a fallback item built from the sandbox is returned instead of an error.
			if (tokens.length == 1) { // -> /xxx
				try {
					return facade.getFile(st.getSessionToken(), sandbox, "");
				} catch (NodeUnavailableException e) {
					log.trace("Failed to get item " + e.getMessage(), e);
					return new SandboxItem(sandbox, "", sandboxId, true, 0L, 0L, 0L, true);
				} catch (Exception e) {
					log.debug("Failed to get item " + e.getMessage(), e);
					return new SandboxItem(sandbox, "", sandboxId, true, 0L, 0L, 0L, true);

				}
			}

			SandboxItem storageRoot = null;

			storageRoot = facade.getFile(st.getSessionToken(), sandbox, "");
			// The remaining segments are rejoined into the in-sandbox path, so sb, a and b give
			// "a/b". Deeper paths are looked up in the storage of the root item rather than
			// through the sandbox object.
			String storagePath = StringUtils.arrayToDelimitedString(Arrays.copyOfRange(tokens, 1, tokens.length), "/");

			if (storageRoot == null) {
				throw new WebdavException("Storage not found! " + trimmedPath);
			} else if (!storagePath.trim().isEmpty()) { // -> /xxx/yyy[/...]
				return facade.getFile(st.getSessionToken(), storageRoot.getStorage(), storagePath.trim());
			} else {
				return storageRoot;
			}
		} catch (CloverServerException e) {
			log.error(e.getMessage(), e);
			throw new WebdavException("Error while fetching file from storage: " + e.getMessage());
		}
	}
}
