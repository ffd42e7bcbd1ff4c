/*
 * Builds a client for a worker's BaseWorkerApi that calls it over Spring HTTP invoker on
 * localhost. createWorkerApi() first creates a request executor backed by its own pooled Apache
 * HTTP client with the configured connect and read timeouts, and hands that pool's connection
 * manager to the given worker life cycle. It then wraps the executor in a proxy factory and
 * returns the proxy the factory produces. Each call creates a new pool and client.
 */
package com.tordarel.server.worker;

import com.tordarel.server.worker.commons.api.BaseWorkerApi;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;

import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;

public class WorkerApiClientFactory {
	/**
	 * Pooled connections older than this are not reused.
	 */
	private static final int CONNECTION_TTL_SECONDS = 60;

	/**
	 * Creates new api client.
	 *
	 * @param config worker configuration
	 * @return api client
	 */
	public BaseWorkerApi createWorkerApi(WorkerConfiguration config, WorkerLifeCycleImpl workerLifeCycle) {
		final HttpComponentsHttpInvokerRequestExecutor defRequestExecutor = createRequestExecutor(config.getConnectTimeout(),
				config.getReadTimeout(), workerLifeCycle);
				
		return (BaseWorkerApi) createInvokerProxyFactory(BaseWorkerApi.class, config, defRequestExecutor).getObject();
	}

	private HttpInvokerProxyFactoryBean createInvokerProxyFactory(Class<?> serviceInterface, WorkerConfiguration config,
			HttpInvokerRequestExecutor executor) {
		final HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
		factory.setServiceUrl("http://localhost:" + config.getApiPort() + "/workerApi");
		factory.setBeanClassLoader(getClass().getClassLoader());
		factory.setHttpInvokerRequestExecutor(executor);
		factory.setServiceInterface(serviceInterface);
		// Creates the service proxy; getObject() returns it only after this call.
		factory.afterPropertiesSet();
		return factory;
	}
	/**
	 * Creates new request executor with given timeouts
	 *
	 * @param connectTimeoutMillis connection timeout
	 * @param readTimeout read timeout
	 * @return http request executor
	 */
	private HttpComponentsHttpInvokerRequestExecutor createRequestExecutor(int connectTimeoutMillis,
			int readTimeout, final WorkerLifeCycleImpl workerLifeCycle) {
		PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(CONNECTION_TTL_SECONDS, TimeUnit.SECONDS);
		// With both limits at Integer.MAX_VALUE the pool does not cap concurrent connections in
		// practice.
		poolingHttpClientConnectionManager.setMaxTotal(Integer.MAX_VALUE);
		poolingHttpClientConnectionManager.setDefaultMaxPerRoute(Integer.MAX_VALUE);
		// disable validation after inactivity
		poolingHttpClientConnectionManager.setValidateAfterInactivity(-1);

		// The life cycle keeps this same manager, which the client built below also uses.
		workerLifeCycle.setConnectionManager(poolingHttpClientConnectionManager);

		CloseableHttpClient closeableHttpClient = HttpClientBuilder.create().setConnectionManager(poolingHttpClientConnectionManager).disableContentCompression().build();

		HttpComponentsHttpInvokerRequestExecutor requestExecutor = new HttpComponentsHttpInvokerRequestExecutor(closeableHttpClient);
		// Both timeouts are in milliseconds, as the Spring executor takes them.
		requestExecutor.setConnectTimeout(connectTimeoutMillis);
		requestExecutor.setReadTimeout(readTimeout);
		return requestExecutor;
	}
}
