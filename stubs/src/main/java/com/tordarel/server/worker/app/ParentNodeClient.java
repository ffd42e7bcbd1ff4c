/*
 * Stand-in for the worker program's connection to its parent server node: Spring HttpInvoker
 * proxies of the APIs the server exports for its worker on its embedded HTTP server
 * (serverAuthorityProxyApi, sandboxOperationHandlerApi, serverHttpContextApi, jmxProxyApi), each
 * call carrying the worker process sequence ID header the server checks.
 */
package com.tordarel.server.worker.app;

import com.tordarel.server.worker.commons.api.JmxProxyApi;
import com.tordarel.server.worker.commons.api.SandboxOperationHandlerApi;
import com.tordarel.server.worker.commons.api.ServerAuthorityProxyApi;
import com.tordarel.server.worker.commons.api.ServerHttpContextApi;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

public class ParentNodeClient {

	private final WorkerSettings settings;

	private final ServerAuthorityProxyApi serverAuthorityProxyApi;
	private final ServerAuthorityProxyApi heartbeatApi;
	private final SandboxOperationHandlerApi sandboxOperationHandlerApi;
	private final ServerHttpContextApi serverHttpContextApi;
	private final JmxProxyApi jmxProxyApi;

	public ParentNodeClient(WorkerSettings settings) {
		this.settings = settings;
		SimpleHttpInvokerRequestExecutor executor = createExecutor(settings.getConnectTimeout(), settings.getReadTimeout());
		this.serverAuthorityProxyApi = createProxy(ServerAuthorityProxyApi.class, "/serverAuthorityProxyApi", executor);
		// heartbeats have their own timeouts, so a slow job call never delays them
		this.heartbeatApi = createProxy(ServerAuthorityProxyApi.class, "/serverAuthorityProxyApi",
				createExecutor(settings.getHeartbeatConnectTimeout(), settings.getHeartbeatReadTimeout()));
		this.sandboxOperationHandlerApi = createProxy(SandboxOperationHandlerApi.class, "/sandboxOperationHandlerApi", executor);
		this.serverHttpContextApi = createProxy(ServerHttpContextApi.class, "/serverHttpContextApi", executor);
		this.jmxProxyApi = createProxy(JmxProxyApi.class, "/jmxProxyApi", executor);
	}

	private SimpleHttpInvokerRequestExecutor createExecutor(int connectTimeout, int readTimeout) {
		final String seqId = Long.toString(settings.getProcessSeqId());
		SimpleHttpInvokerRequestExecutor executor = new SimpleHttpInvokerRequestExecutor() {
			@Override
			protected void prepareConnection(HttpURLConnection connection, int contentLength) throws IOException {
				super.prepareConnection(connection, contentLength);
				connection.setRequestProperty(WorkerSettings.PROCESS_SEQ_ID_HEADER, seqId);
			}
		};
		executor.setConnectTimeout(connectTimeout);
		executor.setReadTimeout(readTimeout);
		executor.setBeanClassLoader(ParentNodeClient.class.getClassLoader());
		return executor;
	}

	private <T> T createProxy(Class<T> serviceInterface, String path, SimpleHttpInvokerRequestExecutor executor) {
		HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
		factory.setServiceUrl(settings.getParentNodeUrl() + path);
		factory.setServiceInterface(serviceInterface);
		factory.setBeanClassLoader(ParentNodeClient.class.getClassLoader());
		factory.setHttpInvokerRequestExecutor(executor);
		factory.afterPropertiesSet();
		return serviceInterface.cast(factory.getObject());
	}

	public ServerAuthorityProxyApi getServerAuthorityProxyApi() {
		return serverAuthorityProxyApi;
	}

	/** The authority API with the heartbeat timeouts. */
	public ServerAuthorityProxyApi getHeartbeatApi() {
		return heartbeatApi;
	}

	public SandboxOperationHandlerApi getSandboxOperationHandlerApi() {
		return sandboxOperationHandlerApi;
	}

	public ServerHttpContextApi getServerHttpContextApi() {
		return serverHttpContextApi;
	}

	public JmxProxyApi getJmxProxyApi() {
		return jmxProxyApi;
	}
}
