/*
 * Collects import log rows in thirteen lists, one per kind of configuration entity, from users and
 * user groups through sandboxes, libraries, schedulers and data services to secret managers and
 * dashboards. Each getter returns the list itself rather than a copy, so callers record rows by
 * adding to what they get.
 */
package com.tordarel.server.utils;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationImportRecordLog {
	
	private List<LogRow> users;
	private List<LogRow> usersGroups;
	private List<LogRow> sandboxes;
	private List<LogRow> libraryRepositories;
	private List<LogRow> libraries;
	private List<LogRow> jobsConfigs;
	private List<LogRow> eventsListeners;
	private List<LogRow> schedulers;
	private List<LogRow> dataServices;
	private List<LogRow> dataSets;
	private List<LogRow> tempSpaces;
	private List<LogRow> secretManagers;
	private List<LogRow> dashboards;
	
	/**
	 * Every list starts empty here and no other code assigns them, so no getter returns null. An
	 * entity kind with no rows shows as an empty list.
	 */
	public ConfigurationImportRecordLog() {
		this.users = new ArrayList<LogRow>();
		this.usersGroups = new ArrayList<LogRow>();
		this.sandboxes = new ArrayList<LogRow>();
		this.libraryRepositories = new ArrayList<LogRow>();
		this.libraries = new ArrayList<LogRow>();
		this.jobsConfigs = new ArrayList<LogRow>();
		this.eventsListeners = new ArrayList<LogRow>();
		this.schedulers = new ArrayList<LogRow>();
		this.dataServices = new ArrayList<LogRow>();
		this.dataSets = new ArrayList<LogRow>();
		this.tempSpaces = new ArrayList<LogRow>();
		this.secretManagers = new ArrayList<LogRow>();
		this.dashboards = new ArrayList<LogRow>();
	}

	public List<LogRow> getUsers() {
		return users;
	}

	public List<LogRow> getUsersGroups() {
		return usersGroups;
	}

	public List<LogRow> getSandboxes() {
		return sandboxes;
	}

	public List<LogRow> getLibraryRepositories() {
		return libraryRepositories;
	}

	public List<LogRow> getLibraries() {
		return libraries;
	}

	public List<LogRow> getJobsConfigs() {
		return jobsConfigs;
	}

	public List<LogRow> getEventsListeners() {
		return eventsListeners;
	}

	public List<LogRow> getSchedulers() {
		return schedulers;
	}

	public List<LogRow> getDataServices() {
		return dataServices;
	}

	public List<LogRow> getDataSets() {
		return dataSets;
	}

	public List<LogRow> getTempSpaces() {
		return tempSpaces;
	}

	public List<LogRow> getSecretManagers() {
		return secretManagers;
	}

	public List<LogRow> getDashboards() {
		return dashboards;
	}


}
