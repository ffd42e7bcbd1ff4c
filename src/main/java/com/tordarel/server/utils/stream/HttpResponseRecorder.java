/*
 * Stands in for a servlet response by keeping the status, headers and body in memory, so the whole
 * response can be dumped afterwards as HTTP text. Headers live in a case-insensitive, sorted map
 * from each name to a list of values: set methods replace the first value and add methods append.
 * The body goes into one RecordingOutputStream that is created lazily by the subclass. A caller
 * may use either the raw stream or a writer wrapping it, but not both. The charset for the writer
 * and for the dump is parsed from the Content-Type header, with ISO-8859-1 as the fallback. Buffer
 * sizing, locale, cookies, URL encoding, redirect and reset throw UnsupportedOperationException.
 */
package com.tordarel.server.utils.stream;

import com.tordarel.server.utils.HttpStatusUtils;
import com.tordarel.server.utils.http.HttpErrorResponder;
import com.tordarel.server.utils.http.RecordingOutputStream;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A HttpServletResponse implementation which buffers response contents.
 */
public abstract class HttpResponseRecorder implements HttpServletResponse {

	private static final String CRLF = "\r\n";

	/**
	 * A table with all headers. There can be more values associated with one key.
	 */
	private Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * The status starts as 200, with its text looked up from HttpStatusUtils.
	 */
	private int statusCode = SC_OK;
	private String statusText = HttpStatusUtils.getStatusText(SC_OK);
	/**
	 * Stays null until getRecordingStream, getOutputStream or getWriter is first called.
	 */
	private RecordingOutputStream buffer;
	private PrintWriter writer;

	/**
	 * The type and the charset are kept apart so that either setter can rebuild the full
	 * Content-Type header. Because of the default charset, setContentType("text/html") gives
	 * "text/html; charset=ISO-8859-1".
	 */
	private String contentType;
	private String encoding = "ISO-8859-1";

	/**
	 * Set to true when a method indicates the committed state to be true.
	 */
	protected boolean committed;

	/**
	 * Creates a buffer for this object.
	 */
	public abstract RecordingOutputStream createRecordingStream();

	/**
	 * Returns a HTTP header section, followed by buffer contents.
	 */
	public String getResponseDump() {
		// The output is the status line, then one line per header name with its values joined by
		// ", ", then the body bytes.
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ");
		sb.append(statusCode);
		sb.append(' ');
		sb.append(statusText);
		sb.append(CRLF);
		// TreeMap yields header names in case-insensitive alphabetical order, not in the order
		// they were added.
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			sb.append(header.getKey());
			sb.append(": ");
			for (Iterator<String> i = header.getValue().iterator(); i.hasNext();) {
				sb.append(i.next());
				if (i.hasNext()) {
					sb.append(", ");
				}
			}
			sb.append(CRLF);
		}

		// No body is appended when neither a stream nor a writer was ever obtained.
		if (buffer != null) {
			Charset charset = StandardCharsets.ISO_8859_1;
			if (getCharacterEncoding() != null) {
				charset = Charset.forName(getCharacterEncoding());
			}
			sb.append(new String(buffer.toByteArray(), charset));
		}

		return sb.toString();
	}

	/**
	 * Returns the first value associated with the key given.
	 */
	public String getHeader(String name) {
		List<String> value = headers.get(name);
		// Lists are created only by addHeader and setHeader, each with one value, so a stored list
		// is never empty.
		return value != null ? value.get(0) : null;
	}

	@Override
	public void flushBuffer() throws IOException {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public int getBufferSize() {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public String getCharacterEncoding() {
		// The charset comes from parsing the current header, not from the encoding field.
		String value = getHeader("Content-Type");
		return value != null ? HttpErrorResponder.getCharset(value) : null;
	}

	@Override
	public String getContentType() {
		String value = getHeader("Content-Type");
		return value != null ? HttpErrorResponder.getMimeType(value) : null;
	}

	@Override
	public Locale getLocale() {
		throw new UnsupportedOperationException("not implemented");
	}

	public RecordingOutputStream getRecordingStream() throws IOException {
		if (writer != null) {
			throw new IllegalStateException("writer is open already");
		}
		// The stream is created once; later calls and the writer share the same buffer.
		if (buffer == null) {
			buffer = createRecordingStream();
		}
		return buffer;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			if (buffer != null) {
				throw new IllegalStateException("stream is open already");
			}
			// The charset is fixed when the writer is created; later Content-Type changes do not
			// affect it.
			Charset charset = StandardCharsets.ISO_8859_1;
			if (getCharacterEncoding() != null) {
				charset = Charset.forName(getCharacterEncoding());
			}
			// The writer field is still null while getRecordingStream runs, so that call passes its
			// own check. Assigning the writer first would make it throw.
			writer = new PrintWriter(new OutputStreamWriter(getRecordingStream(), charset));
		}
		return writer;
	}

	@Override
	public boolean isCommitted() {
		return committed;
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public void resetBuffer() {
		// Only the recorded bytes are cleared; the status and headers stay.
		if (buffer != null) {
			buffer.reset();
		}
	}

	@Override
	public void setBufferSize(int size) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public void setCharacterEncoding(String charset) {
		encoding = charset;
		StringBuilder sb = new StringBuilder();
		sb.append(contentType);
		if (charset != null) {
			sb.append("; charset=");
			sb.append(charset);
		}
		setHeader("Content-Type", sb.toString());
	}

	@Override
	public void setContentLength(int len) {
		setHeader("Content-Length", Integer.toString(len));
	}

	@Override
	public void setContentType(String type) {
		contentType = type;
		StringBuilder sb = new StringBuilder();
		sb.append(contentType);
		if (encoding != null) {
			sb.append("; charset=");
			sb.append(encoding);
		}
		setHeader("Content-Type", sb.toString());
	}

	@Override
	public void setLocale(Locale loc) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public void addCookie(Cookie cookie) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public void addDateHeader(String name, long date) {
		addHeader(name, HttpErrorResponder.formatDate(date));
	}

	@Override
	public void addHeader(String name, String value) {
		// The map is case-insensitive, so "content-type" and "Content-Type" share one list.
		List<String> list = headers.get(name);
		if (list != null) {
			list.add(value);
		} else {
			list = new LinkedList<String>();
			list.add(value);
			headers.put(name, list);
		}
	}

	@Override
	public void addIntHeader(String name, int value) {
		addHeader(name, Integer.toString(value));
	}

	@Override
	public boolean containsHeader(String name) {
		return headers.containsKey(name);
	}

	@Override
	public String encodeRedirectURL(String url) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public String encodeRedirectUrl(String url) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public String encodeURL(String url) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public String encodeUrl(String url) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public void sendError(int code) throws IOException {
		// The status text is left unchanged, unlike setStatus(int), which looks it up again.
		statusCode = code;
		committed = true;
	}

	@Override
	public void sendError(int code, String msg) throws IOException {
		statusCode = code;
		statusText = msg;
		committed = true;
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public void setDateHeader(String name, long date) {
		setHeader(name, HttpErrorResponder.formatDate(date));
	}

	@Override
	public void setHeader(String name, String value) {
		List<String> list = headers.get(name);
		if (list != null) {
			// Only the first value is replaced. Values added through addHeader stay, e.g. add "a",
			// add "b", set "c" gives [c, b].
			list.set(0, value);
		} else {
			list = new LinkedList<String>();
			list.add(value);
			headers.put(name, list);
		}
	}

	@Override
	public void setIntHeader(String name, int value) {
		setHeader(name, Integer.toString(value));
	}

	@Override
	public void setStatus(int code) {
		statusCode = code;
		statusText = HttpStatusUtils.getStatusText(statusCode);
	}

	@Override
	public void setStatus(int code, String msg) {
		statusCode = code;
		// A null message keeps the previous status text.
		if (msg != null) {
			statusText = msg;
		}
	}

	@Override
	public Collection<String> getHeaderNames() {
		// A read-only view of the live key set, so it reflects later header changes.
		return Collections.unmodifiableSet(headers.keySet());
	}

	@Override
	public Collection<String> getHeaders(String name) {
		List<String> header = headers.get(name);
		return header != null ? Collections.unmodifiableList(header) : Collections.<String> emptyList();
	}

	@Override
	public int getStatus() {
		return statusCode;
	}

	@Override
	public void setContentLengthLong(long length) {
		setHeader("Content-Length", Long.toString(length));
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// This is the same buffer as getRecordingStream, so it is refused once a writer is open.
		return getRecordingStream();
	}

}
