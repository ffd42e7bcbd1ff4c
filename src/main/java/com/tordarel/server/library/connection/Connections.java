/*
 * Holds the library's OAuth2 connections, marshalled to XML as a wrapped list of oAuth2Connection
 * elements. getAllConnections offers them as the base connection type, and isIdentic compares two
 * containers by their connection lists alone.
 */
package com.tordarel.server.library.connection;

import com.tordarel.server.persistent.IdentitySupport;
import com.tordarel.server.persistent.IdentitySupport.IdentityTestSupport;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * With XmlAccessType.NONE only annotated members are bound, so the getter carrying XmlElement is
 * the one mapped member.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="connections", propOrder = {"OAuth2Connections"})
public class Connections implements IdentityTestSupport, Serializable {

	private static final long serialVersionUID = 1L;
	
	private List<OAuth2Connection> oAuth2Connections = new ArrayList<>();

	@XmlElementWrapper(name="oAuth2Connections")
	@XmlElement(name="oAuth2Connection") 
	public List<OAuth2Connection> getOAuth2Connections() {
		return oAuth2Connections;
	}

	public void setOAuth2Connections(List<OAuth2Connection> oAuth2Connections) {
		this.oAuth2Connections = oAuth2Connections;
	}
	
	@JsonIgnore
	public List<AbstractConnection> getAllConnections() {
		// Builds a fresh list on each call, so adding to the result leaves the stored OAuth2 list
		// untouched.
		List<AbstractConnection> results = new ArrayList<>();
		results.addAll(getOAuth2Connections());
		return results;
	}



	@Override
	public boolean isIdentic(IdentityTestSupport other) {
		// Anything other than a Connections, null included, is never identical.
		if (! (other instanceof Connections)) {
			return false;
		}
		Connections oLib = (Connections) other;
		if (!IdentitySupport.areIdentic(oAuth2Connections, oLib.oAuth2Connections)) {
			return false;
		}
		return true;
	}
	
}
