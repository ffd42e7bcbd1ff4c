/*
 * Writes a DataSource's content like any DataHandler. When the copy fails with an IOException that
 * SandboxFileServlet.isConnectionReset accepts, it quietly closes the stream from
 * source.getInputStream() and returns normally; any other IOException is rethrown.
 */
package com.tordarel.server.api.webservice;

import com.tordarel.server.api.sandbox.SandboxFileServlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.apache.commons.io.IOUtils;

public class ResetByPeerCloseDataHandler extends DataHandler {
	
	protected final DataSource source;

	public ResetByPeerCloseDataHandler(DataSource dataSource) {
		super(dataSource);
		this.source = dataSource;
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		try {
			super.writeTo(os);
		} catch (IOException e) {
			if (SandboxFileServlet.isConnectionReset(e)) {
				IOUtils.closeQuietly(source.getInputStream());
			} else {
				throw e;
			}
		}
	}

}
