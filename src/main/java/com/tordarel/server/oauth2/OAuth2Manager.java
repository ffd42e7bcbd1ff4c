/*
 * Handles the OAuth2 authorization flow and access tokens for server connections.
 * generateAuthorizationUrl builds the provider URL, keeps the client config in stateCache under
 * the generated state and announces it to the cluster; handleCallback finds that config by state,
 * trades the code for tokens and saves them. getAccessToken answers from tokensCache when it can;
 * otherwise it takes a per-connection lock on this node and a cluster lock, loads the stored
 * tokens, checks that the connection config still matches them and refreshes them when they are
 * close to expiry. Tokens for SMTP_CONNECTION are kept in the database, and tokens for other
 * connections in a properties file in the sandbox. init must run after the configuration is
 * injected and before any token is served.
 */
package com.tordarel.server.oauth2;

import com.tordarel.commons.collections.TemporaryContainer;
import com.tordarel.commons.utils.TokenLock;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.cluster.event.OAuth2ClusterEvent;
import com.tordarel.server.cluster.synchronizer.Lock;
import com.tordarel.server.cluster.synchronizer.LockableResource;
import com.tordarel.server.cluster.synchronizer.Synchronizer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.OAuth2TokensNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxItemNotFoundException;
import com.tordarel.server.facade.api.exceptions.ServerResourceLockedException;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SmtpOAuth2Tokens;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecureParamEncryptorManager;
import com.tordarel.server.security.SecurityService;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Data;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.exception.OAuth2ConnectionStatus;
import org.jetel.oauth2.OAuth2Utils;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.string.StringUtils;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

public class OAuth2Manager implements ServerEventListener {
	
	public static final String BEAN_NAME = "oAuth2Manager";
	
	/**
	 * Appended to the node's base URL by generateDefaultRedirectUrl to form the default redirect
	 * URL that handleCallback serves.
	 */
	public static final String CALLBACK_SERVLET_PATH = "/oauth2";
	
	/**
	 * Connection reference whose tokens go through persistenceService to the database instead of
	 * to a sandbox file.
	 */
	public static final String SMTP_CONNECTION = "server://smtp";
	
	/**
	 * Tokens with this many seconds or fewer left before expiry count as expired and are refreshed
	 * (see isNearExpiry).
	 */
	public static final String PROPERTY_EAGER_REFRESH_SECONDS = "oauth2.eager.refresh.seconds";
	/**
	 * Number of tries in getAccessToken's loop; with zero the loop never runs and every call
	 * without a cache hit fails.
	 */
	public static final String PROPERTY_CLUSTER_LOCK_ATTEMPTS = "oauth2.cluster.lock.attempts";
	/**
	 * Lower bound of the random wait between cluster lock tries, inclusive; the upper bound is
	 * exclusive and must be greater than this, because the difference is the bound passed to
	 * Random.nextInt, which must be positive.
	 */
	public static final String PROPERTY_CLUSTER_LOCK_BACKOFF_MIN_MS = "oauth2.cluster.lock.backoff.min.ms";
	public static final String PROPERTY_CLUSTER_LOCK_BACKOFF_MAX_MS = "oauth2.cluster.lock.backoff.max.ms";

	private static final Logger log = LogManager.getLogger(OAuth2Manager.class);
	
	/**
	 * Used for every token request; setHttpTransport can replace it.
	 */
	private HttpTransport httpTransport = new NetHttpTransport();
	private static final JsonFactory jsonFactory =  new GsonFactory();
	
	private long eagerRefreshSeconds;
	private static final Random random = new Random();
	private int clusterLockAttempts;
	private int clusterLockBackoffMinMs;
	private int clusterLockBackoffMaxMs;

	private ClusterInfoGatherer clusterInfoGatherer;
	private SandboxManager2 sandboxManager;
	private SecurityService security;
	private Synchronizer synchronizer;
	private SecureParamEncryptorManager encryptor;
	private ClusterEventCreator clusterEventCreator;
	private ServerConfiguration configuration;
	private PersistenceService persistenceService;

	// temporary map for exchange of data between authorization server and callback server
	// the client config data for pending OAuth flows are kept here
	private TemporaryContainer<String, OAuth2ClientConfig> stateCache = new TemporaryContainer<>(TimeUnit.MINUTES.toMillis(10)); 
	// this caches the tokens in memory for some time - to avoid loading the token file for each execution
	private TemporaryContainer<OAuth2ClientConfig, OAuth2Tokens> tokensCache = new TemporaryContainer<>(TimeUnit.MINUTES.toMillis(30));
	// this ensures that getAccessToken method is synchronized on string key (connection id)
	private TokenLock<String> tokenLock = new TokenLock<>();

	/**
	 * Reads the four settings from the configuration, so setConfiguration must have been called
	 * before this runs.
	 */
	public void init() {
		eagerRefreshSeconds = configuration.getIntProperty(PROPERTY_EAGER_REFRESH_SECONDS);
		clusterLockAttempts = configuration.getIntProperty(PROPERTY_CLUSTER_LOCK_ATTEMPTS);
		clusterLockBackoffMinMs = configuration.getIntProperty(PROPERTY_CLUSTER_LOCK_BACKOFF_MIN_MS);
		clusterLockBackoffMaxMs = configuration.getIntProperty(PROPERTY_CLUSTER_LOCK_BACKOFF_MAX_MS);
	}

	/**
	 * Status starts as not authorized, with no refresh token and Instant.MAX expiry, and stays
	 * that way when no tokens are stored. The connection counts as authorized only when the
	 * signature of the current properties equals the one saved with the tokens, so editing the
	 * connection makes it unauthorized even though tokens exist. Token expiry does not affect the
	 * authorized flag. Load failures other than OAuth2TokensNotFoundException propagate.
	 */
	public OAuth2ConnectionStatus isConnectionAuthorized(String connectionReference, Properties connectionProperties) {
		OAuth2ConnectionStatus status = new OAuth2ConnectionStatus();
		status.setAuthorized(false);
		status.setRefreshTokenAvailable(false);
		status.setExpirationTime(Instant.MAX);
		
		OAuth2ClientConfig clientConfig = OAuth2ClientConfig.fromProperties(connectionProperties);
	
		try {
			OAuth2Tokens tokens = loadTokens(connectionReference);
			status.setAuthorized(clientConfig.buildSignature().equals(tokens.getConnectionSignature()));
			status.setRefreshTokenAvailable(!StringUtils.isEmpty(tokens.getRefreshToken()));
			status.setExpirationTime(tokens.getExpireTime());
		} catch(OAuth2TokensNotFoundException ex) {
			// not authorized
		}
		
		return status;
	}

	public String generateAuthorizationUrl(String connectionReference, Properties connectionProperties) throws NoSuchAlgorithmException {
		OAuth2ClientConfig clientConfig = OAuth2ClientConfig.fromProperties(connectionProperties);
		
		OAuth2AuthorizationUrl authUrl = new OAuth2AuthorizationUrl(clientConfig.getAuthorizationServerUrl(), clientConfig.getClientId(), clientConfig.getProvider(), clientConfig.isPromptConsent());
		authUrl.setScopes(clientConfig.getScopes());
		
		// An empty configured redirect URL falls back to this node's default callback URL.
		String redirectUri = clientConfig.getRedirectUrl();
		if (StringUtils.isEmpty(redirectUri)) {
			redirectUri = generateDefaultRedirectUrl();
		}
		authUrl.setRedirectUri(redirectUri);
		
		// With PKCE, the challenge is sent in the URL and the verifier stays in the client config
		// as its authorization state; executeTokenRequest later adds it to the code exchange as
		// code_verifier.
		if (clientConfig.isUsePKCE()) {
			String pkceVerifier = OAuth2Utils.generatePKCEVerifier();
			
			authUrl.setCodeChallengeMethod("S256");
			authUrl.setCodeChallenge(OAuth2Utils.generatePKCEChallenge(pkceVerifier));

			clientConfig.setAuthorizationState(pkceVerifier);
		}
		
		// state needs to be sent out to user and back to the server
		// we will use it to transfer the connection id so that we can use a single OAuth2 client application for all connections
		String state = OAuth2State.create(connectionReference, redirectUri, encryptor);
		// The state carries the connection reference and redirect URL back through the user's
		// browser, so one OAuth2 client application can serve every connection.
		authUrl.setState(state);
		
		// Cached and announced to the cluster so that whichever node receives the callback can
		// find the config, including the PKCE verifier.
		cacheConnection(state, clientConfig, true);
		
		String authUrlStr = authUrl.build();
		log.debug("Starting authorization flow, generated authorization url: {}", authUrlStr);
		return authUrlStr;
	}
	
	/**
	 * Entries live in stateCache, which was built with a ten-minute span. When notifyCluster is
	 * true, a cluster event carries the state and config to the other nodes, whose notifyListener
	 * adds them with notifyCluster false.
	 */
	private void cacheConnection(String state, OAuth2ClientConfig clientConfig, boolean notifyCluster) {
		stateCache.put(state, clientConfig);
		if (notifyCluster) {
			clusterEventCreator.startOAuth2ConnectionAuthorization(state, clientConfig);
		}
		log.debug("Connection added to auth cache with state: {}", state);
	}
	
	/**
	 * Returns null when the state is unknown. In a cluster a missing entry may not have arrived
	 * from the announcing node yet, so the lookup is repeated once after five seconds. An
	 * interrupt during that wait is swallowed and the second lookup runs at once.
	 */
	private OAuth2ClientConfig findConnectionByState(String state) {
		OAuth2ClientConfig clientConfig = stateCache.get(state);
		
		// if connection is not found in the cache and cluster is enabled, it might be still in the process of being synchronized
		// in this case let's wait and try again (once)
		if (clusterInfoGatherer.isClusterEnabled() && clientConfig == null) {
			try {
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
			}
			clientConfig = stateCache.get(state);
		}
		
		if (clientConfig != null) {
			log.debug("Connection found in auth cache under state: {}", state);
		} else {
			log.debug("Connection not found in auth cache under state: {}", state);
		}
		
		return clientConfig;
	}
	
	/**
	 * Uses the node URL from the cluster info when it is set. Otherwise it uses the context path
	 * of the current servlet request, which needs a request bound to the thread. The URL is
	 * trimmed, one trailing slash is removed and the callback path is appended, so a base URL
	 * ending in "/ctx/" gives one ending in "/ctx/oauth2".
	 */
	public String generateDefaultRedirectUrl() {
		// in cluster this builds the url for a specific node
		String hostHttpUrl = clusterInfoGatherer.getNodeHttpUrl();
		if (StringUtils.isEmpty(hostHttpUrl)) {
			hostHttpUrl = ServletUriComponentsBuilder.fromCurrentContextPath().build().toUriString();
		}
		hostHttpUrl = hostHttpUrl.trim();
		// remove trailing slash
		if (hostHttpUrl.endsWith("/")) {
			hostHttpUrl = hostHttpUrl.substring(0, hostHttpUrl.length() - 1);
		}
		
		String redirectUrl = hostHttpUrl + CALLBACK_SERVLET_PATH;
		
		return redirectUrl;
	}
	
	/**
	 * Fails when no config is found for the state, which covers an unknown state or one cached on
	 * a node that has not shared it in time.
	 */
	public void handleCallback(String state, String code) {
		OAuth2ClientConfig clientConfig = findConnectionByState(state);
		
		if (clientConfig == null) {
			// there is nothing to connect with
			throw new CloverServerException("Unknown OAuth callback, try to authorize your connection again");
		}
		
		// decode state to get redirectUri that we sent to the authorization server
		OAuth2State oAuth2State = OAuth2State.load(state, encryptor);

		AuthorizationCodeTokenRequest tokenReq = new AuthorizationCodeTokenRequest(
				httpTransport,
				jsonFactory,
				new GenericUrl(clientConfig.getTokenServerUrl()), code);
		// The code exchange sends the same redirect URL that went out in the authorization
		// request, decoded from the state rather than rebuilt, since OAuth2 token servers compare
		// the two.
		tokenReq.setRedirectUri(oAuth2State.getRedirectUrl());
		
		TokenResponse response = executeTokenRequest(tokenReq, clientConfig);
				
		// The value decoded from the state is the storage id, so the SMTP database branch and the
		// token file naming in saveTokens apply to it.
		saveTokens(oAuth2State.getState(), clientConfig, OAuth2Tokens.fromTokenResponse(response, clientConfig));
		log.info("OAuth2 connection has been authorized: {}", oAuth2State.getState());
	}
	
	public void logCallbackFailure(String error, String errorDescription, String errorUri) {
		log.info("OAuth2 connection authorization failed, type: {}, description: {}, uri: {}", error, errorDescription, errorUri);
	}
	
	/**
	 * Returns null when nothing is cached or the cached tokens fall within the eager refresh
	 * window, which sends the caller to the locked path.
	 */
	protected String cachedAccessToken(OAuth2ClientConfig clientConfig) {
		OAuth2Tokens cachedTokens = tokensCache.get(clientConfig);
		if (cachedTokens == null || isNearExpiry(cachedTokens)) {
			return null;
		} else {
			return cachedTokens.getAccessToken();
		}
	}
	
	/**
	 * With forceRefresh false, a cached token is returned without locking. Otherwise each try
	 * locks the connection on this node, then on the cluster, loads tokens and either returns them
	 * or refreshes them. With forceRefresh true the cache is skipped and a refresh always happens.
	 * If the cluster lock is busy on every try, the call fails.
	 */
	public String getAccessToken(String connectionReference, Properties connectionProperties, boolean forceRefresh) {
		OAuth2ClientConfig clientConfig = OAuth2ClientConfig.fromProperties(connectionProperties);
		
		// let's use cached value if we have any (to reduce number of synchronized calls)
		// but only if this is the first access for given request (not after refreshing)
		if (!forceRefresh) {
			String cachedAccessToken = cachedAccessToken(clientConfig);
			if (cachedAccessToken != null) {
				log.trace("Provided cached access token for {}, forceRefresh: {}", connectionReference, forceRefresh);
				return cachedAccessToken;
			}
		}
		
		// since the locks do not provide fair access, the first processes to get the lock in a cluster may be
		// reserving the lock by constantly re-requesting it, blocking the other processes from getting it indefinitely
		// to prevent this, we will attempt locking several times and then give up with an exception, so that the graph using the lock can be aborted
		// and resolve the conflict by itself
		for (int i = 0; i < clusterLockAttempts; i++) {
			// The connection reference is the key for both the local and the cluster lock, so
			// different connections never block each other.
			String renewRefreshTokenLockKey = connectionReference;
			Lock cl = null; 
			
			try {
				// lock semaphore for this connection
				tokenLock.lock(renewRefreshTokenLockKey);
				
				// Checked again after the local lock, because a thread that held the lock
				// meanwhile may have refreshed and cached the tokens; this avoids a second refresh
				// request.
				if (!forceRefresh) {
					// since entering the protected area, let's check cached value once more
					String cachedAccessToken = cachedAccessToken(clientConfig);
					if (cachedAccessToken != null) {
						log.trace("Provided recently cached access token for {}, forceRefresh: {}", connectionReference, forceRefresh);
						return cachedAccessToken;
					}
				}
				
				// lock tokens for this connection
				cl = synchronizer.lock(new LockableResource(renewRefreshTokenLockKey));
				
				// OAuth2TokensNotFoundException is not caught here and reaches the caller when the
				// connection was never authorized.
				OAuth2Tokens tokens = loadTokens(connectionReference);
				
				if (!clientConfig.buildSignature().equals(tokens.getConnectionSignature())) {
					// connection has changed, user should re-authorize
					throw new CloverServerException("Connection configuration changed after it was authorized. It needs to be re-authorized: " + connectionReference);
				}
				
				String accessToken;
				// Still-valid tokens are cached here; the refresh branch caches through
				// saveTokens.
				if (!isNearExpiry(tokens) && !forceRefresh) {
					// provide non-cached access token
					tokensCache.put(clientConfig, tokens);
					accessToken = tokens.getAccessToken();
				} else {
					// need to refresh access token
					accessToken = refreshAccessToken(connectionReference, clientConfig, tokens.getRefreshToken());
				}
				log.trace("Provided non-cached access token for {}, forceRefresh: {}", connectionReference, forceRefresh);
				return accessToken;
				
			} catch (InterruptedException e) {
				throw new CloverServerException("Interrupted while awaiting oauth token file lock for " + renewRefreshTokenLockKey, e);
			} catch (ServerResourceLockedException e) {
				// A random wait spreads out competing nodes. For example, with min 100 and max
				// 500, each wait is 100 to 499 ms, and with three attempts the third failure ends
				// the loop and leads to the exception below.
				int randomWaitTime = clusterLockBackoffMinMs + random.nextInt(clusterLockBackoffMaxMs - clusterLockBackoffMinMs);
				log.debug("Attempt {}/{} failed to obtain cluster lock for oauth connection {}, waiting {} ms", i + 1, clusterLockAttempts, connectionReference, randomWaitTime);
				try {
					Thread.sleep(randomWaitTime);
				} catch (InterruptedException e1) {
					throw new CloverServerException("Interrupted while obtaining cluster lock for oauth connection " + renewRefreshTokenLockKey);
				}
			} finally {
				// The cluster lock is released only if it was obtained, and the local lock is
				// unlocked on every path, including early returns and the backoff path.
				if (cl != null) {
					this.synchronizer.release(cl);				
				}

				tokenLock.unlock(renewRefreshTokenLockKey);
			}
		}
		
		throw new CloverServerException("Could not provide access token for oauth connection " + connectionReference + ". Cluster lock is taken.");
	}
	
	/**
	 * A missing or empty refresh token stops the refresh with an error, because there is nothing
	 * to send to the token server.
	 */
	private String refreshAccessToken(String connectionReference, OAuth2ClientConfig clientConfig, String refreshToken) {
		if (StringUtils.isEmpty(refreshToken)) {
			throw new CloverServerException("Cannot refresh access token because refresh token is missing. Check if your provider supports refreh tokens or re-authorize your connection");
		}
		
		TokenResponse tokenResponse = executeTokenRequest(new RefreshTokenRequest(
				httpTransport,
				jsonFactory,
				new GenericUrl(clientConfig.getTokenServerUrl()),
				refreshToken), clientConfig);
		
		// Some token servers do not send a new refresh token, so the old one is kept; otherwise
		// the saved tokens would lose it and the next refresh would fail.
		if (tokenResponse.getRefreshToken() == null) {
			// reuse the original refresh token
			tokenResponse.setRefreshToken(refreshToken);
		}
				
		// Saving persists the tokens and also puts them in tokensCache, so other threads then get
		// the fresh access token from the cache.
		saveTokens(connectionReference, clientConfig, OAuth2Tokens.fromTokenResponse(tokenResponse, clientConfig));
		log.debug("Refreshed tokens for {}", connectionReference);
		
		return tokenResponse.getAccessToken();
	}
	
	/**
	 * Sets the Accept header to JSON on each token request so the server answers in a form
	 * jsonFactory can parse.
	 */
	private static class AcceptJsonInitializer implements HttpRequestInitializer {
		@Override
		public void initialize(HttpRequest t) throws IOException {
			t.getHeaders().setAccept("application/json");
		}
	}
	
	/**
	 * Executes the request for new tokens using given {@link OAuth2ClientConfig}
	 */
	private TokenResponse executeTokenRequest(TokenRequest tokenRequest, OAuth2ClientConfig clientConfig) {
		try {
			tokenRequest.setRequestInitializer(new AcceptJsonInitializer());
			
			HttpExecuteInterceptor clientAuthentication = createClientAuthentication(clientConfig.getProvider(), clientConfig.getClientId(),  clientConfig.getClientSecret());
			
			// For PKCE code exchanges the client authentication is wrapped: the normal credentials
			// are applied first, then code_verifier is added to the form body of the same request.
			// Without a stored verifier the plain authentication is used.
			if(clientConfig.isUsePKCE() && clientConfig.getAuthorizationState() != null) {
				tokenRequest.setClientAuthentication(new HttpExecuteInterceptor() {
					
					@Override
					public void intercept(HttpRequest request) throws IOException {
						clientAuthentication.intercept(request);
						
						UrlEncodedContent content = UrlEncodedContent.getContent(request);
						Data.mapOf(content.getData()).put("code_verifier", clientConfig.getAuthorizationState());
					}
				});
			} else {
				tokenRequest.setClientAuthentication(clientAuthentication);
			}
			
			TokenResponse response = tokenRequest.execute();
			// A response that parsed but holds an error field is turned into a failure with the
			// whole response as its message.
			if (response.get("error") != null) {
				throw new CloverServerException(response.toPrettyString());
			}
			return response;
		} catch (TokenResponseException e) {
			// HTTP 401 points to wrong client credentials; other error statuses suggest
			// re-authorizing. Transport failures become the generic error below.
			if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
				throw new CloverServerException("Token server refused authentication, check that 'Client ID' and 'Client Secret' are correct.", e);
			} else {
				throw new CloverServerException("Token server refused to provide new tokens for OAuth2 connection. You may need to re-authorize the connection.", e);
			}
		} catch (IOException e) {
			throw new CloverServerException("Cannot retrieve tokens from OAuth token server", e);
		}
	}
	
	/**
	 * For example, with eagerRefreshSeconds 60, tokens that expire in 45 seconds give 45 <= 60 and
	 * count as near expiry; tokens that already expired give a negative duration and count too.
	 */
	protected boolean isNearExpiry(OAuth2Tokens tokens) {
		Instant expireTime = tokens.getExpireTime();
		Duration duration = Duration.between(Instant.now(), expireTime);
		return duration.getSeconds() <= eagerRefreshSeconds; 
	}
	
    /**
     * OAuth2Utils chooses per provider between sending the client id and secret in an HTTP Basic
     * header and sending them as form parameters.
     */
    private static HttpExecuteInterceptor createClientAuthentication(OAuth2Utils.OAuth2Provider provider, String clientId, String clientSecret) {
        if (OAuth2Utils.useBasicAuthentication(provider)) {
        	return new BasicAuthentication(clientId, clientSecret);
        } else {
        	return new ClientParametersAuthentication(clientId, clientSecret);
        }
    }
	
    /**
     * Synchronized with loadTokens, so on this node a file is never read while it is being
     * written. SMTP tokens are converted to a database entity; other tokens are written as a
     * properties file to the sandbox path from tokenFileName, as the system user. Both branches
     * update tokensCache.
     */
    private synchronized void saveTokens(String id, OAuth2ClientConfig clientConfig, OAuth2Tokens tokens) {
    	if (SMTP_CONNECTION.equals(id)) {
    		persistenceService.updateSmtpOAuth2Tokens(tokens.toSmtpOAuth2Tokens(encryptor));
    	} else {
    		Properties props = tokens.toProperties(encryptor);
    		
    		ByteArrayOutputStream os = new ByteArrayOutputStream();
    		try {
				props.store(os, "DO NOT MODIFY THIS FILE");
			} catch (IOException e) {
				throw new CloverServerException("Cannot save OAuth tokens for " + id, e);
			}
    		
    		ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
    		
    		String tokenFileName = tokenFileName(id);
    		Sandbox sandbox = this.sandboxManager.getCachedSandboxByCode(SandboxUrlUtils.getSandboxCode(tokenFileName));
    		String relativePath = SandboxUrlUtils.getRelativeUrl(tokenFileName);
    		
    		this.sandboxManager.updateSandboxFile(security.getSystemUser(), sandbox, relativePath, is);
    		log.trace("Tokens saved to file {}", tokenFileName);
    	}
    	// add tokens into cache
    	tokensCache.put(clientConfig, tokens);
    }
    
    /**
     * Reads from the database for SMTP_CONNECTION and from the sandbox token file otherwise. It
     * reports a missing database row or a missing file as OAuth2TokensNotFoundException and read
     * errors as CloverServerException. It does not use tokensCache.
     */
    private synchronized OAuth2Tokens loadTokens(String id) throws OAuth2TokensNotFoundException {
    	if (SMTP_CONNECTION.equals(id)) {
    		SmtpOAuth2Tokens tokensEntity = persistenceService.getSmtpOAuth2Tokens();
    		if (tokensEntity == null) {
    			throw new OAuth2TokensNotFoundException("SMTP connection is not authorized. It must be authorized before it is used.");
    		}
    		OAuth2Tokens tokens = OAuth2Tokens.fromSmtpOAuth2Tokens(tokensEntity, encryptor);
    		log.trace("Tokens loaded from db");
    		return tokens;
    	} else {
    		String tokenFileName = tokenFileName(id);
    		String sandbox = SandboxUrlUtils.getSandboxCode(tokenFileName);
    		String relativePath = SandboxUrlUtils.getRelativeUrl(tokenFileName);
    		
    		try (InputStream is = sandboxManager.getFileContent(security.getSystemUser(), sandbox, relativePath).getInputStream()) {
    			Properties props = new Properties();
    			props.load(is);
    			OAuth2Tokens tokens = OAuth2Tokens.fromProperties(props, encryptor);
    			log.trace("Tokens loaded from file {}", tokenFileName);
    			return tokens;
    		} catch (IOException e) {
    			throw new CloverServerException("Cannot load OAuth tokens: " + tokenFileName, e);
    		} catch (SandboxItemNotFoundException e) {
    			throw new OAuth2TokensNotFoundException("OAuth connection is not authorized. It must be authorized before it is used.", e);
    		}
    	}
    }
    
    /**
     * Only the last extension is replaced, so "conn/mail.cfg" gives "conn/mail.tokens", "a.b.cfg"
     * gives "a.b.tokens", and a name without an extension just gets ".tokens" added.
     */
    protected static String tokenFileName(String connectionReference) {
    	return FilenameUtils.removeExtension(connectionReference) + ".tokens";
    }

	/**
	 * Only OAuth2ClusterEvent is handled. Its state and config are cached without notifying the
	 * cluster, so the event is not announced again.
	 */
	@Override
	public void notifyListener(IServerEvent event) {
		if (event instanceof OAuth2ClusterEvent) {
			OAuth2ClusterEvent e = (OAuth2ClusterEvent) event;
			cacheConnection(e.getToken(), e.getCredentials(), false);
		}
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		return null;
	}

	/**
	 * Runs the cleanup of both in-memory caches; nothing in this class calls it.
	 */
	public void cleanupCache() {
		stateCache.cleanup();
		tokensCache.cleanup();
	}
	
	public void setHttpTransport(HttpTransport httpTransport) {
		this.httpTransport = httpTransport;
	}
	
	/**
	 * The security service and sandbox manager are read inside the synchronized saveTokens and
	 * loadTokens, while these setters are not synchronized; the annotation silences that warning.
	 */
	@Resource
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC")
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC")
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setSynchronizer(Synchronizer synchronizer) {
		this.synchronizer = synchronizer;
	}
	
	@Resource
	public void setEncryptor(SecureParamEncryptorManager encryptor) {
		this.encryptor = encryptor;
	}
	
	@Resource
	public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
		this.clusterEventCreator = clusterEventCreator;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Resource
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
}
