package com.tordarel.server.dao;

import com.tordarel.server.persistent.EntityUtils;
import com.tordarel.server.persistent.HasLongId;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.jetel.util.Pair;

/**
 * Base of the DAOs: basic CRUD operations of one entity type on the shared (transaction bound)
 * entity manager. The entity type is taken from the type argument of the subclass.
 *
 * @param <T> the entity type
 */
public abstract class AbstractDao<T> {

	/**
	 * Injected by the container through the setter below; it is null until then.
	 */
	private EntityManager entityManager;

	private final Class<T> entityClass;

	@SuppressWarnings("unchecked")
	protected AbstractDao() {
		// Walks up from the runtime class until it reaches AbstractDao with its type argument. For
		// DashboardDao the first superclass already matches and gives Dashboard. The chain must
		// reach AbstractDao with a concrete class as the argument.
		Type type = getClass().getGenericSuperclass();
		while (!(type instanceof ParameterizedType) || ((ParameterizedType) type).getRawType() != AbstractDao.class) {
			if (type instanceof ParameterizedType) {
				type = ((Class<?>) ((ParameterizedType) type).getRawType()).getGenericSuperclass();
			} else {
				type = ((Class<?>) type).getGenericSuperclass();
			}
		}
		Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
		// A parameterized entity type such as Foo<Bar> is reduced to its raw class Foo.
		if (arg instanceof ParameterizedType) {
			arg = ((ParameterizedType) arg).getRawType();
		}
		this.entityClass = (Class<T>) arg;
	}

	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}

	protected Class<T> getEntityClass() {
		return entityClass;
	}

	/**
	 * Persists a new entity.
	 * @return the persisted entity (with its generated id)
	 */
	public T create(T entity) {
		getEntityManager().persist(entity);
		loadLazyRelations(entity);
		return entity;
	}

	/**
	 * Writes the state of a (possibly detached) entity.
	 * @return the managed instance holding the state
	 */
	public T update(T entity) {
		T merged = getEntityManager().merge(entity);
		loadLazyRelations(merged);
		return merged;
	}

	/**
	 * Removes the entity; an entity that is no longer in the database is ignored.
	 */
	public void delete(T entity) {
		// remove accepts only managed instances, so a detached entity is merged first.
		T managed = getEntityManager().contains(entity) ? entity : getEntityManager().merge(entity);
		getEntityManager().remove(managed);
	}

	/**
	 * @return the entity with the id, or null when there is none
	 */
	public T findById(long id) {
		T entity = getEntityManager().find(entityClass, id);
		if (entity != null) {
			loadLazyRelations(entity);
		}
		return entity;
	}

	/**
	 * @return all entities of the type
	 */
	public List<T> findAll() {
		// JPQL needs the entity name, which @Entity(name) can make different from the class name,
		// so it is taken from the metamodel.
		List<T> result = getEntityManager()
				.createQuery("SELECT e FROM " + getEntityManager().getMetamodel().entity(entityClass).getName() + " e", entityClass)
				.getResultList();
		for (T entity : result) {
			loadLazyRelations(entity);
		}
		return result;
	}

	/**
	 * Runs the JPQL query with the named parameters, returning the results from first (negative:
	 * from the start) and at most max of them (negative: all).
	 */
	@SuppressWarnings("unchecked")
	protected <E> List<E> list(String jpql, Map<String, ?> params, int first, int max) {
		Query query = getEntityManager().createQuery(jpql);
		DaoHelper.addQueryParams(query, params);
		// A value of 0 and a negative value both start at the first row.
		if (first > 0) {
			query.setFirstResult(first);
		}
		// A max of 0 returns no rows; only a negative value means all of them.
		if (max > -1) {
			query.setMaxResults(max);
		}
		return query.getResultList();
	}

	/**
	 * Runs a JPQL count query with the named parameters.
	 */
	protected int count(String jpql, Map<String, ?> params) {
		Query query = getEntityManager().createQuery(jpql);
		DaoHelper.addQueryParams(query, params);
		Object result = query.getSingleResult();
		// JPA count queries return a Long; a result that is not a number gives 0.
		return result instanceof Number ? ((Number) result).intValue() : 0;
	}

	/**
	 * Runs a JPQL update or delete statement with the named parameters.
	 * @return the number of rows changed
	 */
	protected int execute(String jpql, Map<String, ?> params) {
		Query query = getEntityManager().createQuery(jpql);
		DaoHelper.addQueryParams(query, params);
		return query.executeUpdate();
	}

	/**
	 * Appends "ORDER BY" with the chain of orders, each key prefixed by the alias.
	 */
	protected static void appendOrder(StringBuilder jpql, String alias, List<String> keys, List<Boolean> descending) {
		for (int i = 0; i < keys.size(); i++) {
			// keys and descending are paired by index. An empty keys list appends no ORDER BY at
			// all.
			jpql.append(i == 0 ? " ORDER BY " : ", ").append(alias).append('.').append(keys.get(i)).append(descending.get(i) ? " DESC" : " ASC");
		}
	}

	/**
	 * Tells whether a full-text search term stands for the keyword: the keyword starts with the
	 * term, ignoring case and surrounding blanks (e.g. "enab" stands for "enabled"). An empty term
	 * stands for nothing.
	 */
	protected static boolean match(String term, String keyword) {
		if (term == null || keyword == null) {
			return false;
		}
		// A fixed locale keeps case folding independent of the server default, for example the
		// Turkish dotless i.
		String t = term.trim().toLowerCase(java.util.Locale.ENGLISH);
		return !t.isEmpty() && keyword.toLowerCase(java.util.Locale.ENGLISH).startsWith(t);
	}

	public void flush() {
		getEntityManager().flush();
	}

	/**
	 * Loads the lazy relations that callers read after the entity manager is closed. Does nothing
	 * by default; subclasses with lazy relations override it. Called for found entities only.
	 */
	protected void loadLazyRelations(T entity) {
		// no lazy relations by default
	}

	/**
	 * Matches the incoming (detached) entities with the persisted ones by the key and carries the
	 * ids over, see {@link #mergeEntityIds(EntityUtils.MatchedEntities)}.
	 */
	protected <E extends HasLongId, K> void mergeEntityIds(Function<E, K> keyExtractor, Collection<E> persisted, Collection<E> incoming) {
		mergeEntityIds(EntityUtils.matchEntities(keyExtractor, persisted, incoming));
	}

	/**
	 * Gives each incoming entity that matches a persisted one the persisted id, so that merge updates
	 * the row instead of inserting a new one; incoming entities without a match get id 0 so that
	 * they are inserted.
	 */
	protected <E extends HasLongId> void mergeEntityIds(EntityUtils.MatchedEntities<E> matched) {
		for (Pair<E, E> pair : matched.getUpdated()) {
			// The first element of the pair is the persisted entity and the second is the incoming
			// one.
			pair.getSecond().setId(pair.getFirst().getId());
		}
		for (E created : matched.getCreated()) {
			created.setId(0);
		}
	}
}
