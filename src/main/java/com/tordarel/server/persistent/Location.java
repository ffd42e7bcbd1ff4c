/*
 * Accessors for where a resource is read from and how to authenticate to it: the remote flag and
 * URL, protocol, local observed path, auth type and credentials, as implemented by
 * LibraryRepository.
 */
package com.tordarel.server.persistent;

public interface Location {

	public String getProtocol();

	public void setProtocol(String protocol);

	public String getRemoteUrl();

	public void setRemoteUrl(String remoteUrl);

	public Boolean getRemote();

	public void setRemote(Boolean remote);

	public String getClientId();

	public void setClientId(String clientId);

	public String getUsername();

	public void setUsername(String username);

	public String getTenantId();

	public void setTenantId(String tenantId);

	public String getPassword();

	public void setPassword(String password);

	public String getObservedFilePath();

	public void setObservedFilePath(String observedFilePath);

	public FileEventListener.AuthType getAuthType();

	public void setAuthType(FileEventListener.AuthType authType);

	/**
	 * Gives the user part for a URL, which LibraryRepository builds from tenant id and client id.
	 */
	public String getUsernameForURL();

	public String getCertPath();

	public User getOwner();
}
