package com.tordarel.server.oauth2;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetel.oauth2.OAuth2Utils.OAuth2Provider;

/**
 *
 * Provides custom building of OAuth authorization url to make it fit to other providers
 * than is defined by OAuth spec.
 * 
 * <p>
 * E.g. Azure requires offline_access scope to make refresh token work so it needs to be appended into scopes
 * 
 */
public class OAuth2AuthorizationUrl extends AuthorizationCodeRequestUrl {
	
	protected static final String OFFLINE_ACCESS_SCOPE = "offline_access";
	
	private static final String ACCESS_TYPE_PARAM = "access_type";
	private static final String ACCESS_TYPE_OFFLINE_VALUE = "offline";
	
	private static final String TOKEN_ACCESS_TYPE_PARAM = "token_access_type";
	private static final String TOKEN_ACCESS_TYPE_OFFLINE_VALUE = "offline";
	
	private static final String PROMPT_PARAM = "prompt";
	private static final String PROMPT_CONSENT_VALUE = "consent";
	
	private OAuth2Provider provider;
	
	public OAuth2AuthorizationUrl(String authorizationServerUrl, String clientId, OAuth2Provider provider, boolean promptConsent) {
		super(authorizationServerUrl, clientId);
		this.provider = provider;
		
		// prompt=consent makes the authorization server show the consent screen even if consent
		// was already given.
		if (promptConsent) {
			set(PROMPT_PARAM, PROMPT_CONSENT_VALUE);
		}
		
		// provider must not be null, or this switch throws NullPointerException. The offline
		// parameters ask GOOGLE and DROPBOX for a refresh token; other providers get nothing added
		// here.
		switch(provider) {
		    case GOOGLE:
		    	set(ACCESS_TYPE_PARAM, ACCESS_TYPE_OFFLINE_VALUE);
		    	break;
		    case DROPBOX:
		    	set(TOKEN_ACCESS_TYPE_PARAM, TOKEN_ACCESS_TYPE_OFFLINE_VALUE);
		    	break;
		    default:
		    	// do nothing
		}		
	}
	
	/**
	 * Sets scopes that need to be requested in authorization
	 * For Azure, it adds also 'offline_access' that is necessary for it to provide refresh token
	 */
	@Override
	public AuthorizationCodeRequestUrl setScopes(Collection<String> scopes) {
		if (provider == OAuth2Provider.AZURE) {
			// Copies into a new set, so the caller's collection is not changed. Duplicates
			// collapse and scope order is not kept.
			Set<String> scopesSet = new HashSet<>(scopes);
			scopesSet.add(OFFLINE_ACCESS_SCOPE);
			scopes = scopesSet;
		}
		return super.setScopes(scopes);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// provider takes part in equality, so two URLs that differ only in provider are not equal.
		result = prime * result + ((provider == null) ? 0 : provider.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof OAuth2AuthorizationUrl))
			return false;
		OAuth2AuthorizationUrl other = (OAuth2AuthorizationUrl) obj;
		if (provider != other.provider)
			return false;
		return true;
	}
	
}
