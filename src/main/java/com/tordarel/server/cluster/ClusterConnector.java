package com.tordarel.server.cluster;

import com.tordarel.server.cluster.nodeapi.AuthenticatedRequestExecutor;
import com.tordarel.server.cluster.nodeapi.ClusterNodeApi;
import com.tordarel.server.facade.api.exceptions.NodeUnavailableException;
import com.tordarel.server.facade.api.resp.NodeInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * The task of this class is to communicate with remote cluster nodes:
 * <ul>
 * <li>manages connections between nodes. Connection remains cached for future communications.
 * <li>checks connection status
 * </ul>
 */

public class ClusterConnector implements ApplicationContextAware {

	private static Logger log = Logger.getLogger(ClusterConnector.class);

	public static final String CLUSTER_PROXY_BEAN_NAME = "clusterProxy";

	private ClusterInfoGatherer clusterInfoGatherer;
	// key = node URL, value = client connected to the node
	private Map<URL, ClusterNodeApi> nodeApiByUrl = new HashMap<>();

	private ApplicationContext applicationContext;

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
		// Registers this connector back with the gatherer, so the two are wired to each other as
		// soon as the gatherer is injected.
		this.clusterInfoGatherer.setClusterConnector(this);
	}

	/**
	 * Checks HTTP connection to the given node. A test page at the remote node is accessed using HTTP.
	 * 
	 * @param nodeInfo
	 *            a remote node information to check
	 * @throws HttpException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public void checkHttpConnection(NodeInfo nodeInfo) throws HttpException, IOException, URISyntaxException {

		checkHttpConnection(nodeInfo.getHttpUrl());
	}

	/**
	 * Checks HTTP connection to the given URL. A test page at the remote node is accessed using HTTP; any status
	 * other than 200 causes an {@link IllegalStateException}.
	 * 
	 * @param urlString
	 *            an URL address to check
	 * @throws HttpException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public void checkHttpConnection(String urlString) throws HttpException, IOException, URISyntaxException {

		URL url = new URL(urlString);
		String path = url.getPath();
		if (!path.endsWith("/")) {
			path += "/";
		}
		path += "accessibilityTest.jsp";
		URL testUrl = new URL(url, path);

		// Only the socket read timeout is set to 5000 ms; the connect timeout keeps the client
		// default.
		RequestConfig requestConfig = RequestConfig.custom()
				.setSocketTimeout(5000).build();

		int statusCode = -1;
		// Redirects are not followed, so a 3xx reply counts as a failure rather than reaching some
		// other page.
		try (final CloseableHttpClient client = HttpClientBuilder.create()
				.setDefaultRequestConfig(requestConfig)
				.disableRedirectHandling()
				.build()) {

			final URIBuilder uriBuilder = new URIBuilder(testUrl.toURI());

			final HttpGet request = new HttpGet(uriBuilder.build());
			HttpResponse response = client.execute(request);
			statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200, including 3xx, fails the check; the client is still
			// closed by try-with-resources.
			if (statusCode != 200) {
				throw new IllegalStateException("URL:"+testUrl +" returns HTTP status code:"+statusCode);
			}
		}
	}

	private ClusterNodeApi obtainNodeApi(URL url) {

		// The first lookup is unsynchronized and there is no second lookup inside the lock, so two
		// threads that miss at once each build a proxy and the later put wins.
		ClusterNodeApi api = nodeApiByUrl.get(url);
		if (api == null) {
			synchronized (nodeApiByUrl) {
				try {
					HttpInvokerProxyFactoryBean clientProxy = new HttpInvokerProxyFactoryBean();
					clientProxy.setHttpInvokerRequestExecutor(
							(AuthenticatedRequestExecutor) applicationContext.getBean("invokerRequestExecutor"));
					// The service path is appended to the full URL string, so a base URL ending in
					// "/" yields a double slash.
					clientProxy.setServiceUrl(url.toString() + "/spring-rpc/clusterNodeApi");
					clientProxy.setServiceInterface(ClusterNodeApi.class);
					clientProxy.setBeanClassLoader(getClass().getClassLoader());
					clientProxy.afterPropertiesSet();

					api = (ClusterNodeApi) clientProxy.getObject();
				} catch (NodeUnavailableException e) {
					throw e;
				} catch (Exception e) {
					throw new NodeUnavailableException("unavailable node URL: " + url, null, e);
				}
				// Only successful proxies are cached; a failed attempt leaves no entry, so the
				// next call tries again.
				nodeApiByUrl.put(url, api);
			}
		} else {
			log.debug("using HTTP Invoker:" + api);
		}
		return api;
	}

	/**
	 * Establishes and returns a {@link ClusterNodeApi} connection to the given cluster node.
	 * @param clusterNodeId cluster node ID
	 * @return a ClusterNodeApi to the cluster node or throws {@link NodeUnavailableException}
	 */
	public ClusterNodeApi getClusterNodeApi(String clusterNodeId) {

		if (!clusterInfoGatherer.isClusterEnabled()) {
			throw new NodeUnavailableException("Cluster disabled - cannot connect to the node " + clusterNodeId, clusterNodeId);
		}

		// resolve node ID into URL
		final String nodeHttpUrl = clusterInfoGatherer.getNodeHttpUrl(clusterNodeId);
		// A null URL means the gatherer does not know this node ID.
		if (nodeHttpUrl == null) {
			throw new NodeUnavailableException("invalid nodeId:" + clusterNodeId + "; ", clusterNodeId);
		}
		try {
			return obtainNodeApi(new URL(nodeHttpUrl));
		} catch (MalformedURLException e) {
			throw new NodeUnavailableException("invalid URL: " + nodeHttpUrl + " of nodeID: " + clusterNodeId, clusterNodeId);
		}
	}

	/**
	 * Establishes and returns a {@link ClusterNodeApi} connection to the given cluster node identified by provided URL.
	 * @param nodeBaseUrl URL of the cluster node
	 * @return a ClusterNodeApi to the cluster node or throws {@link NodeUnavailableException}
	 */
	public ClusterNodeApi getClusterNodeApi(URL nodeBaseUrl) {

		return obtainNodeApi(nodeBaseUrl);
	}

	public void removeUnavailableNodeConnection(String nodeId) {
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

}
