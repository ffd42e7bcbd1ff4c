package com.tordarel.server.worker.commons.io;

public class PipedInputStream extends java.io.InputStream {
}
