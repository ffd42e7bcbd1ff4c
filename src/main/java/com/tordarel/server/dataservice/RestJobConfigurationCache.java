/*
 * Keeps REST job configurations keyed by job id in a ConcurrentHashMap. Every read through get,
 * values or entrySet refreshes the configurations it returns: the current DataServiceJob is taken
 * from the shared Cache and its name is rebuilt from the endpoint settings. Each refresh runs
 * under the lock passed to the constructor, so threads sharing that lock refresh one at a time.
 * Writes, removals and clearing go straight to the map without the lock.
 */
package com.tordarel.server.dataservice;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.utils.dataservicejob.DataServiceJobUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import org.jetel.graph.rest.jaxb.EndpointSettings;

public class RestJobConfigurationCache {

	private final Cache cache;

	private final Map<Long, RestJobConfiguration> configurations = new ConcurrentHashMap<Long, RestJobConfiguration>();

	private final Lock lock;

	public RestJobConfigurationCache(Cache cache, Lock lock) {
		this.cache = cache;
		this.lock = lock;
	}

	public int size() {
		return configurations.size();
	}

	public boolean isEmpty() {
		return configurations.isEmpty();
	}

	public void remove(Long key) {
		configurations.remove(key);
	}

	public void put(Long key, RestJobConfiguration value) {
		configurations.put(key, value);
	}

	public void clear() {
		configurations.clear();
	}

	public boolean containsKey(Long key) {
		return configurations.containsKey(key);
	}

	/**
	 * A missing key gives null, because refresh passes null through.
	 */
	public RestJobConfiguration get(long key) {
		final RestJobConfiguration restJobConfiguration = configurations.get(key);
		return refresh(restJobConfiguration);
	}

	/**
	 * Refreshes each configuration in place, then returns the map's own values view rather than a
	 * snapshot.
	 */
	public Collection<RestJobConfiguration> values() {
		final Collection<RestJobConfiguration> restJobConfigurations = configurations.values();
		for (RestJobConfiguration configuration : restJobConfigurations) {
			refresh(configuration);
		}
		return restJobConfigurations;
	}

	/**
	 * Refreshes each value in place, then returns the map's live entry set.
	 */
	public Set<Entry<Long, RestJobConfiguration>> entrySet() {
		final Set<Entry<Long,RestJobConfiguration>> entrySet = configurations.entrySet();
		for (Entry<Long, RestJobConfiguration> entry : entrySet) {
			refresh(entry.getValue());
		}
		return entrySet;
	}

	/**
	 * Replaces the data service job attached to the given configuration with
	 * the instance currently held by the cache, and updates its name from the
	 * endpoint settings. If the job is no longer found, the configuration is
	 * returned unchanged.
	 */
	protected RestJobConfiguration refresh(RestJobConfiguration restJobConfiguration) {

		if (restJobConfiguration == null) {
			return null;
		}

		DataServiceJob dataService = restJobConfiguration.getJob();
		// A configuration without a job is returned as is, without taking the lock.
		if (dataService == null) {
			return restJobConfiguration;
		}

		try {
			lock.lock();

			DataServiceJob dataServiceById = cache.getDataServiceById(dataService.getId());

			// When the cache no longer has a job with this id, the configuration keeps its old job
			// instance and name.
			if (dataServiceById != null) {
				EndpointSettings settings = restJobConfiguration.getSettings();
				// The rebuilt name is set on the instance held by the cache before that instance
				// is attached to this configuration.
				String name = DataServiceJobUtils.buildJobName(dataServiceById, settings);
				dataServiceById.setName(name);
				restJobConfiguration.setJob(dataServiceById);
			}

			return restJobConfiguration;

		} finally {
			lock.unlock();
		}

	}
}
