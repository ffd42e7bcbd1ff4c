/*
 * Replaces the request body with a gunzipped stream when the Content-Encoding header mentions
 * gzip. doFilter marks the request with an attribute and wraps it in GzipRequestWrapper, which
 * hands out either a GzipServletInputStream or a reader over it, never both. On OpenLiberty the
 * stream is built with ArchiveUtils.unGzipIfNecessary instead of a plain GZIPInputStream. The
 * container type comes from the containerInfo bean, which is looked up once.
 */
package com.tordarel.server.filter;

import com.tordarel.server.ContainerInfoProvider;
import com.tordarel.server.ContainerInfoProvider.ContainerType;
import com.tordarel.server.worker.commons.filter.HttpFilterBase;
import com.tordarel.server.worker.commons.io.ServletInputStreamBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.jetel.util.file.ArchiveUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Servlet request filter which unGZIPs request data if the <code>Content-Encoding</code>
 * request header contains <code>gzip</code>.
 */
public class GzipInputFilter extends HttpFilterBase {
	
	/**
	 * Request attribute set once a request is wrapped, so a second pass of the same request
	 * through this filter does not decompress twice.
	 */
	protected static final String WRAPPED_ATTR = GzipInputFilter.class.getCanonicalName();
	
	private ServletContext servletContext;
	private ContainerInfoProvider containerInfoProvider;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.servletContext = filterConfig.getServletContext();
	}
	
	private ContainerType getContainerType() {
		if (containerInfoProvider == null) {
			WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
			containerInfoProvider = wac.getBean("containerInfo", ContainerInfoProvider.class);
		}
		
		return containerInfoProvider.getContainer();
	}
	
	/**
	 * @return true if we're running in OpenLiberty
	 */
	private boolean isOpenLiberty() {
		return getContainerType() == ContainerType.OPENLIBERTY;
	}
	
	@Override
	public void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
		// isOpenLiberty, and with it the first bean lookup, runs only for requests that actually
		// get wrapped.
		if (!Boolean.TRUE.equals(req.getAttribute(WRAPPED_ATTR)) && isGzipEncoded(req)) {
			// wrap request
			req.setAttribute(WRAPPED_ATTR, Boolean.TRUE);
			req = new GzipRequestWrapper(req, isOpenLiberty());
		}
		
		chain.doFilter(req, resp);
	}
	
	protected boolean isGzipEncoded(HttpServletRequest req) {
		final String contentEncoding = req.getHeader("Content-Encoding");
		
		// Substring match on the lowercased value, so "GZIP", "x-gzip" and "gzip, deflate" all
		// count.
		return contentEncoding != null && contentEncoding.toLowerCase().contains("gzip");
	}
	
	protected static class GzipRequestWrapper extends HttpServletRequestWrapper {
		
		private final boolean openLiberty;
		private GzipServletInputStream gzipInputStream;
		private BufferedReader gzipReader;

		public GzipRequestWrapper(HttpServletRequest request, boolean openLiberty) {
			super(request);
			
			this.openLiberty = openLiberty;
		}
		
		@Override
		public ServletInputStream getInputStream() throws IOException {
			// Mirrors the servlet rule that a body is read either as a stream or as a reader.
			// Repeated getInputStream calls return the same stream.
			if (gzipReader != null) {
				throw new IllegalStateException("getReader() called already");
			}
			
			if (gzipInputStream == null) {
				gzipInputStream = new GzipServletInputStream(super.getInputStream(), openLiberty);
			}
			
			return gzipInputStream;
		}
		
		@Override
		public BufferedReader getReader() throws IOException {
			if (gzipReader != null) {
				return gzipReader;
			}
			
			if (gzipInputStream != null) {
				throw new IllegalStateException("getInputStream() called already");
			}
			
			// Setting gzipInputStream here also makes a later getInputStream call fail through the
			// gzipReader check.
			gzipInputStream = new GzipServletInputStream(super.getInputStream(), openLiberty);
			String encoding = getCharacterEncoding();
			// ISO-8859-1 is the servlet default when the request declares no charset.
			if (encoding == null) {
				encoding = StandardCharsets.ISO_8859_1.name();
			}
			gzipReader = new BufferedReader(new InputStreamReader(gzipInputStream, encoding));
			
			return gzipReader;
		}

	}
	
	protected static class GzipServletInputStream extends ServletInputStreamBase {
		
		private final InputStream wrappedStream;
		
		protected GzipServletInputStream(InputStream wrappedStream, boolean detectContentEncoding) throws IOException {
			// GZIPInputStream reads the gzip header in its constructor, so a body that is not gzip
			// fails here with an IOException from getInputStream or getReader.
			this.wrappedStream = detectContentEncoding ? ArchiveUtils.unGzipIfNecessary(wrappedStream) : new GZIPInputStream(wrappedStream);
		}

		@Override
		public int read() throws IOException {
			return wrappedStream.read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return wrappedStream.read(b, off, len);
		}
		
		@Override
		public int read(byte[] b) throws IOException {
			// Routed through the three-argument read so both array forms share one delegation.
			return read(b, 0, b.length);
		}

		@Override
		public long skip(long n) throws IOException {
			return wrappedStream.skip(n);
		}
		
		@Override
		public void close() throws IOException {
			wrappedStream.close();
		}
		
		@Override
		public int available() throws IOException {
			return wrappedStream.available();
		}
		
		@Override
		public synchronized void mark(int readlimit) {
			wrappedStream.mark(readlimit);
		}
		
		/**
		 * GZIPInputStream reports no mark support, so mark and reset work only if the stream
		 * returned by unGzipIfNecessary supports them.
		 */
		@Override
		public boolean markSupported() {
			return wrappedStream.markSupported();
		}
		
		@Override
		public synchronized void reset() throws IOException {
			wrappedStream.reset();
		}
		
	}
	
}
