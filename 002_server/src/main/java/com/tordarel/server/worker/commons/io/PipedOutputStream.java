package com.tordarel.server.worker.commons.io;

public class PipedOutputStream extends java.io.OutputStream {
}
