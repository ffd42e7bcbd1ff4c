/*
 * Root object of the configuration XML for export and import. Five header values are bound as
 * attributes of the root element. Each list of configured objects is bound as a wrapper element
 * that holds one child element per item, such as users holding user. Only annotated getters are
 * bound because the accessor type is NONE. The class only holds data; it neither checks nor orders
 * the items it carries.
 */
package com.tordarel.server.persistent.jaxb;

import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.DataSetXml;
import com.tordarel.server.persistent.JobConfig;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of the server configuration XML (export and import): who exported it, when and from which
 * server version and node, and the configured objects by kind.
 */
@XmlRootElement(name = "cloverServerConfiguration")
@XmlType(name = "cloverServerConfiguration")
@XmlAccessorType(XmlAccessType.NONE)
public class CloverServerConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Header values, each written as an attribute named after its property; all may be null, and a
	 * null attribute is left out of the XML.
	 */
	private String cloverVersion;
	/**
	 * Kept as plain text; nothing here parses it or applies it to timestamp.
	 */
	private String timeZone;
	/**
	 * Bound with the default JAXB mapping of Date, an XML dateTime value.
	 */
	private Date timestamp;
	private String exporter;
	private String nodeId;

	/**
	 * Each list starts empty, so on a fresh object the getters return a list that can be filled in
	 * place. After a setter is passed null, that getter returns null and the wrapper element is
	 * left out, while an empty list gives an empty wrapper element.
	 */
	private List<User> usersList = new ArrayList<>();
	private List<UserGroup> userGroupsList = new ArrayList<>();
	private List<Sandbox> sandboxesList = new ArrayList<>();
	private List<LibraryRepository> libraryRepositoriesList = new ArrayList<>();
	private List<JobConfig> jobConfigsList = new ArrayList<>();
	private List<Schedule> schedulesList = new ArrayList<>();
	/**
	 * Declared with an abstract element type. Which concrete class each item is written as and
	 * read back into depends on how that type and its subclasses are mapped.
	 */
	private List<AbstractEventListener> eventListenersList = new ArrayList<>();
	private List<DataServiceJob> dataServicesList = new ArrayList<>();
	private List<DataSetXml> dataSetsList = new ArrayList<>();
	private List<ServerTempSpace> tempSpacesList = new ArrayList<>();
	private List<Dashboard> operationsDashboardsList = new ArrayList<>();
	private List<SecretManager> secretManagersList = new ArrayList<>();

	@XmlAttribute
	public String getCloverVersion() {
		return cloverVersion;
	}

	public void setCloverVersion(String cloverVersion) {
		this.cloverVersion = cloverVersion;
	}

	@XmlAttribute
	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	@XmlAttribute
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	@XmlAttribute
	public String getExporter() {
		return exporter;
	}

	public void setExporter(String exporter) {
		this.exporter = exporter;
	}

	@XmlAttribute
	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * The wrapper and item names fixed here are the names an imported file must use.
	 */
	@XmlElementWrapper(name = "users")
	@XmlElement(name = "user")
	public List<User> getUsersList() {
		return usersList;
	}

	/**
	 * Replaces the list object itself, so a list obtained earlier from the getter is no longer the
	 * one that is written.
	 */
	public void setUsersList(List<User> usersList) {
		this.usersList = usersList;
	}

	/**
	 * Groups are written through the group's own mapping, which covers id, code, name, description
	 * and assigned operations but not members.
	 */
	@XmlElementWrapper(name = "userGroups")
	@XmlElement(name = "userGroup")
	public List<UserGroup> getUserGroupsList() {
		return userGroupsList;
	}

	public void setUserGroupsList(List<UserGroup> userGroupsList) {
		this.userGroupsList = userGroupsList;
	}

	@XmlElementWrapper(name = "sandboxes")
	@XmlElement(name = "sandbox")
	public List<Sandbox> getSandboxesList() {
		return sandboxesList;
	}

	public void setSandboxesList(List<Sandbox> sandboxesList) {
		this.sandboxesList = sandboxesList;
	}

	@XmlElementWrapper(name = "libraryRepositories")
	@XmlElement(name = "libraryRepository")
	public List<LibraryRepository> getLibraryRepositoriesList() {
		return libraryRepositoriesList;
	}

	public void setLibraryRepositoriesList(List<LibraryRepository> libraryRepositoriesList) {
		this.libraryRepositoriesList = libraryRepositoriesList;
	}

	@XmlElementWrapper(name = "jobConfigs")
	@XmlElement(name = "jobConfig")
	public List<JobConfig> getJobConfigsList() {
		return jobConfigsList;
	}

	public void setJobConfigsList(List<JobConfig> jobConfigsList) {
		this.jobConfigsList = jobConfigsList;
	}

	@XmlElementWrapper(name = "schedules")
	@XmlElement(name = "schedule")
	public List<Schedule> getSchedulesList() {
		return schedulesList;
	}

	public void setSchedulesList(List<Schedule> schedulesList) {
		this.schedulesList = schedulesList;
	}

	@XmlElementWrapper(name = "eventListeners")
	@XmlElement(name = "eventListener")
	public List<AbstractEventListener> getEventListenersList() {
		return eventListenersList;
	}

	public void setEventListenersList(List<AbstractEventListener> eventListenersList) {
		this.eventListenersList = eventListenersList;
	}

	@XmlElementWrapper(name = "dataServices")
	@XmlElement(name = "dataService")
	public List<DataServiceJob> getDataServicesList() {
		return dataServicesList;
	}

	public void setDataServicesList(List<DataServiceJob> dataServicesList) {
		this.dataServicesList = dataServicesList;
	}

	@XmlElementWrapper(name = "dataSets")
	@XmlElement(name = "dataSet")
	public List<DataSetXml> getDataSetsList() {
		return dataSetsList;
	}

	public void setDataSetsList(List<DataSetXml> dataSetsList) {
		this.dataSetsList = dataSetsList;
	}

	@XmlElementWrapper(name = "tempSpaces")
	@XmlElement(name = "tempSpace")
	public List<ServerTempSpace> getTempSpacesList() {
		return tempSpacesList;
	}

	public void setTempSpacesList(List<ServerTempSpace> tempSpacesList) {
		this.tempSpacesList = tempSpacesList;
	}

	@XmlElementWrapper(name = "operationsDashboards")
	@XmlElement(name = "operationsDashboard")
	public List<Dashboard> getOperationsDashboardsList() {
		return operationsDashboardsList;
	}

	public void setOperationsDashboardsList(List<Dashboard> operationsDashboardsList) {
		this.operationsDashboardsList = operationsDashboardsList;
	}

	/**
	 * Any further kind of object needs the same pair of annotations on its getter; without them
	 * the NONE accessor type leaves the property out of the XML.
	 */
	@XmlElementWrapper(name = "secretManagers")
	@XmlElement(name = "secretManager")
	public List<SecretManager> getSecretManagersList() {
		return secretManagersList;
	}

	public void setSecretManagersList(List<SecretManager> secretManagersList) {
		this.secretManagersList = secretManagersList;
	}
}
