/*
 * Carries a configuration import request: mode switches (dryRun, newOnly, overrideConfiguration),
 * an importAll switch, thirteen per-category flags and an optional sandbox code. All fields are
 * primitive booleans, so every flag starts false except dryRun, which starts true. setImport,
 * selectAll and deselectAll change only the category flags, while isImportDataServicesOnly and the
 * sandbox checks derive their answers from the stored values.
 */
package com.tordarel.server.persistent.jaxb;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationImportOptions implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts true, so a freshly built object asks for a dry run until setDryRun(false) is called.
	 */
	private boolean dryRun = true;
	private boolean newOnly;
	private boolean overrideConfiguration;
	
	/**
	 * Kept apart from the category flags: setImport never changes it, and isImportDataServicesOnly
	 * returns false whenever it is set.
	 */
	private boolean importAll;
	private boolean importDataSets;
	private boolean importUsers;
	private boolean importUserGroups;
	private boolean importSandboxes;
	private boolean importLibraryRepositories;
	private boolean importLibraries;
	private boolean importJobConfigs;
	private boolean importSchedules;
	private boolean importEventListeners;
	private boolean importDataServices;
	private boolean importTempSpaces;
	private boolean importSecretManagers;
	private boolean importOperationsDashboards;
	
	/**
	 * A blank or null value makes the import global; see isImportOfParticularSandbox.
	 */
	private String sandboxCode;
	
	
	public void selectAll() {
		setImport(true);
	}
	
	public void deselectAll() {
		setImport(false);
	}

	/**
	 * Leaves importAll, dryRun, newOnly, overrideConfiguration and sandboxCode as they were.
	 */
	public void setImport(boolean selection) {
		this.importUsers = selection;
		this.importUserGroups = selection;
		this.importSandboxes = selection;
		this.importLibraryRepositories = selection;
		this.importLibraries = selection;
		this.importJobConfigs = selection;
		this.importSchedules = selection;
		this.importEventListeners = selection;
		this.importDataServices = selection;
		this.importDataSets = selection;
		this.importTempSpaces = selection;
		this.importSecretManagers = selection;
		this.importOperationsDashboards = selection;
	}
	
	/**
	 * Example: with only importDataServices true the result is true, and adding importAll or
	 * importUsers makes it false; importDataSets is not among the checked flags, so data services
	 * plus data sets still returns true.
	 */
	public boolean isImportDataServicesOnly() {
		return importDataServices &&
				!importAll &&
				!importEventListeners &&
				!importJobConfigs &&
				!importSandboxes &&
				!importLibraryRepositories &&
				!importSchedules &&
				!importTempSpaces &&
				!importUserGroups &&
				!importUsers &&
				!importSecretManagers &&
				!importLibraries &&
				!importOperationsDashboards;
	}
	
	public boolean isDryRun() {
		return dryRun;
	}
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}
	public boolean isNewOnly() {
		return newOnly;
	}
	public void setNewOnly(boolean newOnly) {
		this.newOnly = newOnly;
	}
	public boolean isImportAll() {
		return importAll;
	}
	public void setImportAll(boolean importAll) {
		this.importAll = importAll;
	}
	public boolean isImportUsers() {
		return importUsers;
	}
	public void setImportUsers(boolean importUsers) {
		this.importUsers = importUsers;
	}
	public boolean isImportUserGroups() {
		return importUserGroups;
	}
	public void setImportUserGroups(boolean importUserGroups) {
		this.importUserGroups = importUserGroups;
	}
	public boolean isImportSandboxes() {
		return importSandboxes;
	}
	public void setImportSandboxes(boolean importSandboxes) {
		this.importSandboxes = importSandboxes;
	}
	public boolean isImportLibraryRepositories() {
		return importLibraryRepositories;
	}
	public void setImportLibraryRepositories(boolean importLibraryRepositories) {
		this.importLibraryRepositories = importLibraryRepositories;
	}
	public boolean isImportLibraries() {
		return importLibraries;
	}
	public void setImportLibraries(boolean importLibraries) {
		this.importLibraries = importLibraries;
	}
	public boolean isImportJobConfigs() {
		return importJobConfigs;
	}
	public void setImportJobConfigs(boolean importJobConfigs) {
		this.importJobConfigs = importJobConfigs;
	}
	public boolean isImportSchedules() {
		return importSchedules;
	}
	public void setImportSchedules(boolean importSchedules) {
		this.importSchedules = importSchedules;
	}
	public boolean isImportEventListeners() {
		return importEventListeners;
	}
	public void setImportEventListeners(boolean importEventListeners) {
		this.importEventListeners = importEventListeners;
	}
	public boolean isImportDataServices() {
		return importDataServices;
	}
	public void setImportDataServices(boolean importDataServices) {
		this.importDataServices = importDataServices;
	}
	public boolean isImportDataSets() {
		return importDataSets;
	}
	public void setImportDataSets(boolean importDataSets) {
		this.importDataSets = importDataSets;
	}
	public boolean isImportTempSpaces() {
		return importTempSpaces;
	}
	public void setImportTempSpaces(boolean importTempSpaces) {
		this.importTempSpaces = importTempSpaces;
	}
	public boolean isImportSecretManagers() {
		return importSecretManagers;
	}
	public void setImportSecretManagers(boolean importSecretManagers) {
		this.importSecretManagers = importSecretManagers;
	}
	
	public boolean isImportOperationsDashboards() {
		return importOperationsDashboards;
	}

	public void setImportOperationsDashboards(boolean importOperationsDashboards) {
		this.importOperationsDashboards = importOperationsDashboards;
	}
	
	public boolean isOverrideConfiguration() {
		return overrideConfiguration;
	}
	
	public void setOverrideConfiguration(boolean overrideConfiguration) {
		this.overrideConfiguration = overrideConfiguration;
	}
	
	public String getSandboxCode() {
		return sandboxCode;
	}
	
	public void setSandboxCode(String sandboxCode) {
		this.sandboxCode = sandboxCode;
	}
	
	/**
	 * StringUtils.isBlank counts null, "" and whitespace-only text as blank, so a code of "  "
	 * gives false here.
	 */
	public boolean isImportOfParticularSandbox() {
		return !StringUtils.isBlank(sandboxCode);
	}

	/**
	 * Always the exact opposite of isImportOfParticularSandbox, so it is true for a null, empty or
	 * whitespace-only sandboxCode.
	 */
	public boolean isGlobalImport() {
		return !isImportOfParticularSandbox();
	}
	
}
