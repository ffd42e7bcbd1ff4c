/*
 * Adds cluster authentication headers and HTTP timeouts to each outgoing Spring HTTP invoker
 * request. prepareConnection lets the Spring base class set up the connection first, then
 * applyHeaders adds three headers: a token generated from the current millisecond timestamp, the
 * timestamp itself and this node's id, which NodeApiTokenFilter checks on the receiving node.
 * Default timeouts are read from configuration on first use and cached in instance fields. A
 * caller can override them for its own thread by calling setThreadTimeouts before the remote call
 * and clearThreadTimeouts afterwards.
 */
package com.tordarel.server.cluster.nodeapi;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.security.SecurityService;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.annotation.Resource;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

public class AuthenticatedRequestExecutor extends SimpleHttpInvokerRequestExecutor {
	public static final String INVOKER_BEAN_NAME = "invokerRequestExecutor";
	
	public static final String READ_TIMEOUT_PROPERTY = "cluster.sync.connection.readTimeout";
	public static final String CONNECT_TIMEOUT_PROPERTY = "cluster.sync.connection.connectTimeout";
	
	private SecurityService security;
	private ClusterInfoGatherer clusterInfoGatherer;
	private ServerConfiguration configuration;
	
	/**
	 * Kept per thread, so concurrent threads sharing this executor bean each get their own
	 * override without changing the cached defaults.
	 */
	private static ThreadLocal<TimeoutSettings> THREAD_TIMEOUTS = new ThreadLocal<>();
	
	/*
	 * Defaults are loaded from configuration when first used, and the values are cached for later use.
	 */ 
	int readTimeout = -1;
	int connectTimeout = -1;
	
	public static class TimeoutSettings {
		private int readTimeout;
		private int connectTimeout;
		
		public int getReadTimeout() {
			return readTimeout;
		}
		
		public void setReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
		}
		
		public int getConnectTimeout() {
			return connectTimeout;
		}
		
		public void setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
		}
	}
	
	public static void setThreadTimeouts(TimeoutSettings timeouts) {
		THREAD_TIMEOUTS.set(timeouts);
	}
	
	public static void clearThreadTimeouts() {
		THREAD_TIMEOUTS.remove();
	}
	
	
	@Override
	protected void prepareConnection(HttpURLConnection connection, int contentLength) throws IOException {
		super.prepareConnection(connection, contentLength);
	    applyHeaders(connection);
	}

	/**
	 * sets security, timestamp and sender header.
	 */
	private void applyHeaders(HttpURLConnection connection) {
		String timestamp = Long.toString(System.currentTimeMillis());
		// The token and the timestamp header carry the same string, because the filter accepts a
		// request only when the timestamp recovered from the token equals that header.
		connection.setRequestProperty(NodeApiTokenFilter.NODE_API_TOKEN_HEADER, security.generateClusterToken(timestamp));
		connection.setRequestProperty(NodeApiTokenFilter.TIMESTAMP_HEADER, timestamp);
		connection.setRequestProperty(NodeApiTokenFilter.SENDER_NODE_ID_HEADER, clusterInfoGatherer.getNodeId());
		if (readTimeout < 0) {
			readTimeout = this.configuration.getIntProperty(READ_TIMEOUT_PROPERTY);
		}
		connection.setReadTimeout(readTimeout);
		if (connectTimeout < 0) {
			connectTimeout = this.configuration.getIntProperty(CONNECT_TIMEOUT_PROPERTY);
		}
		connection.setConnectTimeout(connectTimeout);
		// Only positive override values are applied: for example, readTimeout 0 and connectTimeout
		// 5000 keep the configured read timeout and set the connect timeout to 5000 ms.
		TimeoutSettings threadSettings = THREAD_TIMEOUTS.get();
		if (threadSettings != null) {
			if (threadSettings.getReadTimeout() > 0) {
				connection.setReadTimeout(threadSettings.getReadTimeout());
			}
			if (threadSettings.getConnectTimeout() > 0) {
				connection.setConnectTimeout(threadSettings.getConnectTimeout());
			}
		}
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
	
}
