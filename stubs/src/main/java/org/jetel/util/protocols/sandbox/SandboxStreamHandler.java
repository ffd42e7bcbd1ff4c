/*
 * Stand-in for the ETL engine's SandboxStreamHandler: the handler of "sandbox://code/path"
 * URLs. Their content is read and written through the authority proxy of the job the current
 * thread runs (or the default proxy), which is how the server gives the engine its sandboxes.
 */
package org.jetel.util.protocols.sandbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.channels.Channels;

import org.jetel.graph.ContextProvider;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.IAuthorityProxy;

public class SandboxStreamHandler extends URLStreamHandler {

	public SandboxStreamHandler() {
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new SandboxConnection(url);
	}

	private static IAuthorityProxy authorityProxy() throws IOException {
		IAuthorityProxy proxy = null;
		TransformationGraph graph = ContextProvider.getGraph();
		if (graph != null) {
			proxy = graph.getAuthorityProxy();
		}
		if (proxy == null) {
			proxy = IAuthorityProxy.getDefaultProxy();
		}
		if (proxy == null) {
			throw new IOException("Sandbox URLs cannot be opened: no authority proxy is available");
		}
		return proxy;
	}

	private static URI toURI(URL url) throws IOException {
		try {
			return new URI(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), url.getRef());
		} catch (URISyntaxException e) {
			throw new IOException("Invalid sandbox URL: " + url, e);
		}
	}

	/** A connection to one sandbox file. */
	private static class SandboxConnection extends URLConnection {

		SandboxConnection(URL url) {
			super(url);
		}

		@Override
		public void connect() throws IOException {
			connected = true;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			return Channels.newInputStream(authorityProxy().getSandboxResourceInput(toURI(url)));
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			connect();
			return Channels.newOutputStream(authorityProxy().getSandboxResourceOutput(toURI(url), true));
		}
	}
}
