/*
 * A base class for blocking servlet output streams: isReady and setWriteListener from the
 * non-blocking API throw UnsupportedOperationException.
 */
package com.tordarel.server.worker.commons.io;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public abstract class ServletOutputStreamBase extends ServletOutputStream {

	@Override
	public boolean isReady() {
		throw new UnsupportedOperationException();
	}

    @Override
	public void setWriteListener(WriteListener writeListener) {
    	throw new UnsupportedOperationException();
	}
    
}
