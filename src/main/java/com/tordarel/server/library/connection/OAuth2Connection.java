/*
 * Connection whose OAuth2 settings live in the inherited Properties, with the provider resolved
 * lazily from the "provider" property. It supplies a copy with its own Properties, a display label
 * built from the path and provider label, and identity by path alone.
 */
package com.tordarel.server.library.connection;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.IdentitySupport;
import com.tordarel.server.persistent.IdentitySupport.IdentityTestSupport;
import com.fasterxml.jackson.annotation.JsonIgnore;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jetel.oauth2.OAuth2Utils;

@XmlAccessorType(XmlAccessType.NONE)
public class OAuth2Connection extends AbstractConnection implements CopySupport<OAuth2Connection>, IdentityTestSupport {

	private static final long serialVersionUID = 1L;		

	@SuppressFBWarnings(value="SE_TRANSIENT_FIELD_NOT_RESTORED")
	private transient Optional<OAuth2Utils.OAuth2Provider> provider = Optional.empty();
	
	@Override
	public OAuth2Connection createCopy() {
		try {
			OAuth2Connection result = (OAuth2Connection) super.clone();
			// Clones the Properties as well, so editing the copy's settings leaves the source's
			// untouched.
			result.setProperties((Properties) result.getProperties().clone());
			return result;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}


	@JsonIgnore
	public Optional<OAuth2Utils.OAuth2Provider> getProvider() {
		// the transient field is null after deserialization
		if (provider == null || provider.isEmpty()) {
			provider = Optional.ofNullable(OAuth2Utils.OAuth2Provider.valueOfLabel(properties.getProperty("provider")));
		}
		return provider;
	}
	
	/**
	 * @return Label with path and brief description, not including details like host, user, etc
	 */
	@JsonIgnore
	@Override
	public String getLabel() {
		if (getProvider().isPresent()) {
			return stripConnPrefix(getPath()) + " (" + getProvider().get().getLabel() + ")";
		} else {
			return stripConnPrefix(getPath());
		}
	}
	
	private String stripConnPrefix(String path) {
		if (path == null) {
			return "";
		} else {
			// Removes every "conn/" occurrence, e.g. path conn/drive.cfg labels as drive.cfg.
			return path.replace("conn/", "");
		}
	}
	
	@Override
	public boolean isIdentic(IdentityTestSupport other) {
		if (! (other instanceof OAuth2Connection)) {
			return false;
		}
		OAuth2Connection oConnection = (OAuth2Connection) other;
		// Only paths are compared; differing properties still count as identical.
		if (!IdentitySupport.areIdentic(this.getPath(), oConnection.getPath())) {
			return false;
		}
		return true;
	}

	

	
	
}
