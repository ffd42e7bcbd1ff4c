/*
 * Stores, updates, deletes and looks up Sandbox entities through JPA, and looks up Storage by
 * code. create and update first rewrite each location root path with forward slashes. update
 * reconciles the incoming sandbox against the stored copy (locations, permissions and, for library
 * sandboxes, data connectors and their permissions) before merging it. findByCode, getSandboxes,
 * create and update pass each sandbox through loadLazyRelations, which uses the injected UserDao,
 * UserGroupDao and ScheduleDao, so those setters must run before any of these calls.
 */
package com.tordarel.server.dao;

import com.tordarel.server.persistent.DataConnectorPermission;
import com.tordarel.server.persistent.DataConnectorPersistence;
import com.tordarel.server.persistent.EntityUtils;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.security.SystemUsers;
import com.tordarel.server.utils.Utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.jetel.util.Pair;

/**
 * Sandbox DAO
 */
public class SandboxDao extends AbstractDao<Sandbox> {
	public final static String BEAN_NAME = "sandboxDao";
	public final static String DEFAULT_SANDBOX_CODE = "default";
	public final static String TESTSANDBOX_CODE = "testsandbox";
	public final static String TESTSANDBOX_CACHED_CODE = "testsandbox-cached";
	
	private UserDao userDao;
	private UserGroupDao userGroupDao;
	private ScheduleDao scheduleDao;
	
	@Resource
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
	
	@Resource
	public void setUserGroupDao(UserGroupDao userGroupDao) {
		this.userGroupDao = userGroupDao;
	}
	
	@Resource
	public void setScheduleDao(ScheduleDao scheduleDao) {
		this.scheduleDao = scheduleDao;
	}
	
	@Override
	public void delete(Sandbox sandbox) {
		// Reloads by id because remove needs a managed instance, not the caller's possibly
		// detached one; an unknown id does nothing.
		Sandbox sandboxPers = findById(sandbox.getId());
		if (sandboxPers != null) {
			getEntityManager().remove(sandboxPers);
		}
	}
	
	private void deleteSandboxLocation(Long id) {
		// Fetches the managed location, since remove rejects detached entities.
		SandboxLocation location = getEntityManager().find(SandboxLocation.class, id);
		getEntityManager().remove(location);
	}
	
	@Override
	public Sandbox create(Sandbox sandbox) {
		for (SandboxLocation location: sandbox.getLocations()) {
			// replace windows slashes with slashes:
			location.setRootPath(Utils.convertSlashes(location.getRootPath()));
		}
		getEntityManager().persist(sandbox);
		loadLazyRelations(sandbox);
		return sandbox;
	}
	
	@Override
	public Sandbox update(Sandbox sandbox) {
		for (SandboxLocation location: sandbox.getLocations()) {
			// replace windows slashes with slashes:
			location.setRootPath(Utils.convertSlashes(location.getRootPath()));
		}
		// The stored state, compared below against the incoming sandbox.
		final Sandbox persSandbox = findById(sandbox.getId());
		
		// set all location codes to temporary values derived from their ids, so that the update
		// of location codes cannot violate the unique constraint
		for (SandboxLocation location: persSandbox.getLocations()) {
			SandboxLocation persLocation = getEntityManager().find(SandboxLocation.class, location.getId());
			persLocation.setCode("tempcode_" + persLocation.getId());
			getEntityManager().merge(persLocation);
			// Flushing inside the loop writes every temporary code before the final merge assigns
			// the new ones. Two locations swapping codes "a" and "b" would otherwise collide on
			// the unique constraint.
			flush(); // flush managed entities - not ideal...
		}
		
		// delete removed sandbox locations:
		Set<Long> persistentLocationIds = new HashSet<>(persSandbox.getLocations().size());
		for (SandboxLocation persistentLocation: persSandbox.getLocations()) {
			persistentLocationIds.add(persistentLocation.getId());
		}
		Set<Long> newLocationIds = new HashSet<>();
		for (SandboxLocation newLocation: sandbox.getLocations()) {
			newLocationIds.add(newLocation.getId());
		}
		// Stored ids missing from the incoming set are deleted. For example, stored {1, 2, 3} and
		// incoming {1, 3, null} removes only location 2.
		for (Long persistentLocationId: persistentLocationIds) {
			if (!newLocationIds.contains(persistentLocationId)) {
				deleteSandboxLocation(persistentLocationId);
			}
		}

		// clear detached ids for permissions and merge them:
		mergeEntityIds(
				permission -> Pair.of(permission.getUserGroupId(), permission.getPermission()), 
				persSandbox.getPermissions(), 
				sandbox.getPermissions()
		);
		
		// Library data connectors are matched by path. Any stored connector without a match aborts
		// the update with IllegalStateException.
		if (sandbox.isLibrary()) {
			EntityUtils.MatchedEntities dataConnectors = 
					EntityUtils.matchEntities(
							DataConnectorPersistence::getPath, 
							persSandbox.getDataConnectors(), 
							sandbox.getDataConnectors());

			if (dataConnectors.getDeleted().size() > 0) {
				throw new IllegalStateException("Some data connectors were removed which is illegal: " + 
						dataConnectors.getDeleted());
			}
			mergeEntityIds(dataConnectors);
			
			// For each matched connector pair, permissions are matched by user group and
			// permission type. Stored permissions with no incoming match are removed explicitly.
			for (Pair pair : (Collection<Pair>) dataConnectors.getUpdated()) {
				// match data connector permissions:
				EntityUtils.MatchedEntities dataConnectorPermissions = EntityUtils.matchEntities(
						permission -> Pair.of(permission.getUserGroup(), permission.getPermissionType()), 
						((DataConnectorPersistence) pair.getFirst()).getDataConnectorPermissions(), 
						((DataConnectorPersistence) pair.getSecond()).getDataConnectorPermissions());
				
				mergeEntityIds(dataConnectorPermissions);
				for (DataConnectorPermission toDelete : (Collection<DataConnectorPermission>) dataConnectorPermissions.getDeleted()) {
					getEntityManager().remove(toDelete);
				}
			}
		}
		// merge returns the managed copy, which is the one that gets initialised and returned.
		sandbox = getEntityManager().merge(sandbox);
		loadLazyRelations(sandbox);
		return sandbox;
	}

	public Sandbox findByCode(String code) {
		// getSingleResult yields null here when nothing matches. More than one match is not
		// caught.
		Query query = getEntityManager().createQuery("SELECT r FROM Sandbox r WHERE code=:code");
		query.setParameter("code", code);
		Sandbox sandbox;
		try {
			sandbox = (Sandbox) query.getSingleResult();
			loadLazyRelations(sandbox);
			return sandbox;
		} catch (NoResultException e) {
			return null;
		}
	}
	
	public List<Long> findSandboxesIdsByName(String s) {
		Query query = getEntityManager().createQuery("SELECT s.id FROM Sandbox s WHERE s.name LIKE :name");
		// Wrapping in % gives a substring match, so "dev" finds "my-dev-box". A % or _ inside s
		// also acts as a wildcard.
		query.setParameter("name", "%" + s + "%");
		try {
			return query.getResultList();
		} catch (NoResultException e) {
			return null;
		}		
	}

	public Storage findStorageBycode(String code) {
		// Same lookup pattern as findByCode, but a Storage has no relations to load.
		Query query = getEntityManager().createQuery("SELECT r FROM Storage r WHERE code=:code ");
		query.setParameter("code", code);
		Storage storage;
		try {
			storage = (Storage) query.getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
		return storage;
	}
	
	public List<Sandbox> getSandboxes() {
		List<Sandbox> sandboxes = getEntityManager().createQuery("SELECT r FROM Sandbox r ").getResultList();
		// Each sandbox triggers its own owner, group and schedule lookups.
		for (Sandbox sandbox: sandboxes) {
			loadLazyRelations(sandbox);
		}
		return sandboxes;
	}
	
	@Override
	@SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT")
	protected void loadLazyRelations(Sandbox sandbox) {
		if (sandbox != null) {
			// A sandbox without an owner id gets the system dummy user, so owner is never left
			// null here.
			if (sandbox.getOwnerId() != null) {
				sandbox.setOwner(userDao.findById(sandbox.getOwnerId()));
			} else {
				sandbox.setOwner(SystemUsers.SYSTEM_DUMMY_USER);
			}
			if (sandbox.getPermissions() != null) {
				// Calling size() forces the lazy collection to load. The unused result is why the
				// FindBugs warning is suppressed.
				sandbox.getPermissions().size();
				for (SandboxPermission permission: sandbox.getPermissions()) {
					permission.setUserGroup(userGroupDao.findById(permission.getUserGroupId()));
				}
			}
			// initialize the lazy collection of locations
			sandbox.getLocations().size();
			
			if (sandbox.isLibrary() && sandbox.getDataConnectors() != null) {
				for (DataConnectorPersistence connector : sandbox.getDataConnectors()) {
					for (DataConnectorPermission permission : connector.getDataConnectorPermissions()) {
						// Touches each permission's user group permissions so they are loaded too.
						permission.getUserGroup().getPermissions().size();
					}
					// Copies the connector permissions into a plain ArrayList, replacing the
					// collection the entity held.
					connector.setDataConnectorPermissions(new ArrayList<>(connector.getDataConnectorPermissions()));
				}
				sandbox.setDataConnectors(new ArrayList<>(sandbox.getDataConnectors()));
			}
			
			// The health check schedule is resolved only for library sandboxes that reference one.
			if (sandbox.isLibrary() && sandbox.getHealthCheckScheduleId() != null) {
				sandbox.setHealthCheckSchedule(scheduleDao.findById(sandbox.getHealthCheckScheduleId()));
			}
		}
	}
	
}
