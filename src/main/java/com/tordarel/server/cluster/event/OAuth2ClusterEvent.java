package com.tordarel.server.cluster.event;

import com.tordarel.server.oauth2.OAuth2ClientConfig;

public class OAuth2ClusterEvent extends ClusterEvent {

    /**
     * Serialized across nodes, so OAuth2ClientConfig must also be serializable.
     */
    private static final long serialVersionUID = -5234302035783538373L;

    private String token;
    private OAuth2ClientConfig credentials;

    /**
     * Constructs OAuth2-related cluster event.
     * @param sourceName
     * @param token
     * @param credentials
     */
    public OAuth2ClusterEvent(String sourceName, String token, OAuth2ClientConfig credentials) {
        // The token is stored as plain text in a serializable field and travels with the event.
        super(sourceName);
        this.token = token;
        this.credentials = credentials;
    }

    /**
     * @return OAuth2 token
     */
    public String getToken() {
        return token;
    }

    /**
     * @return OAuth2 credentials
     */
    public OAuth2ClientConfig getCredentials() {
        return credentials;
    }
}
